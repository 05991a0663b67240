package industries.kamakura.daywork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Jobs 3 to 6: what the page sends to the app through its WebViewClient, and what comes back. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;
    private SharedPreferences data;

    @Before
    public void launch() throws Exception {
        activity = Phone.launch(new Intent()).get();
        webView = activity.webView;
        client = shadowOf(webView).getWebViewClient();
        data = activity.getSharedPreferences("DATA", Context.MODE_PRIVATE);
        // Drops intents started during launch, so getNextStartedActivity sees only what each test
        // causes.
        shadowOf(activity).clearNextStartedActivities();
    }

    /**
     * Loads about:blank as a marker, then runs the main looper for the given time. If the result
     * is still about:blank, nothing was loaded in that window; otherwise the app loaded something
     * new.
     */
    private String loadedAfter(Duration duration) {
        webView.loadUrl("about:blank");
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void registersDeviceAndSendsTokenUntilPageAnswers() throws Exception {
        data.edit().putString("farmerId", "f-31").putString("workerId", "w-8").commit();
        String setToken = "javascript:setToken('" + FirebaseMessaging.getInstance().getToken().getResult() + "')";

        // Finishing a page load makes the app send setDeviceInfo at once, built from the stored
        // ids and device details.
        client.onPageFinished(webView, "https://mobile.example/");

        assertEquals("javascript:setDeviceInfo('9774d56d682e549c','" + Build.MANUFACTURER + " " + Build.MODEL
                + "',2," + Build.VERSION.SDK_INT + ",'f-31','w-8','16')", shadowOf(webView).getLastLoadedUrl());
        // setToken is sent right away and again two seconds later, so the app repeats it until the
        // page answers.
        assertEquals(setToken, loadedAfter(Duration.ZERO));
        assertEquals(setToken, loadedAfter(Duration.ofSeconds(2)));

        // The page's completion URL is consumed, and after it nothing more is loaded even ten
        // seconds on.
        assertTrue(client.shouldOverrideUrlLoading(webView, "set-token-completed://"));
        assertEquals("about:blank", loadedAfter(Duration.ofSeconds(10)));

        Intent newToken = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t2");
        // A new-token event delivered to the messaging service makes the app send setToken to the
        // page again.
        Robolectric.buildService(CustomFirebaseMessagingService.class, newToken).create().startCommand(0, 1);
        assertEquals(setToken, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pageCommandsSetPageAndKeepOneIdAtATime() throws Exception {
        NotificationManager notificationManager = activity.getSystemService(NotificationManager.class);
        String channelId = activity.getString(R.string.default_notification_channel_id);

        // A handled command returns true, so the WebView does not try to load the command URL.
        assertTrue(Phone.page(activity, "set-current-page", "{\"page\":\"room\"}"));
        assertEquals("room", activity.currentPage);
        Phone.page(activity, "set-current-page", "{\"page\":\"job-list\"}");
        assertEquals("job-list", activity.currentPage);

        Phone.page(activity, "save-farmer-id", "{\"farmerId\":\"f-12\"}");
        assertEquals("f-12", data.getString("farmerId", null));
        // Saving a worker id removes the farmer id, so at most one of the two is stored.
        Phone.page(activity, "save-worker-id", "{\"workerId\":\"w-5\"}");
        assertEquals("w-5", data.getString("workerId", null));
        assertNull(data.getString("farmerId", null));
        Phone.page(activity, "remove-worker-id", "{}");
        assertNull(data.getString("workerId", null));
        // Removing the worker id also deletes the default notification channel.
        assertNull(notificationManager.getNotificationChannel(channelId));

        // The reverse order holds too: saving a farmer id clears the worker id.
        Phone.page(activity, "save-worker-id", "{\"workerId\":\"w-6\"}");
        Phone.page(activity, "save-farmer-id", "{\"farmerId\":\"f-13\"}");
        assertNull(data.getString("workerId", null));
        Phone.page(activity, "remove-farmer-id", "{}");
        assertNull(data.getString("farmerId", null));

        // A command without URL-encoded JSON is still consumed, but it saves nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView, "save-farmer-id://f-14"));
        assertNull(data.getString("farmerId", null));
    }

    @Test
    public void linksOpenOutsideAppsAndAppPagesStay() throws Exception {
        // tel: links open the dialer with ACTION_DIAL rather than ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0120000000"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(Uri.parse("tel:0120000000"), dial.getData());

        for (String url : new String[]{"mailto:info@example.com", "paypay://pay?x=1"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }

        // Outside web pages start from the application context with FLAG_ACTIVITY_NEW_TASK, which
        // is why the application's shadow is read. The second URL holds the app's address only in
        // its query string and still counts as outside.
        for (String url : new String[]{"https://www.example.org/news", "https://www.example.org/?back=https://mobile.example"}) {
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(url, browser.getDataString());
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        // URLs under MOBILE_URL return false, so the WebView loads them itself and no activity
        // starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, ((CustomApplication) activity.getApplication()).MOBILE_URL + "/jobs/3"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backKeyGoesBackInPageExceptOnRoom() throws Exception {
        Phone.page(activity, "set-current-page", "{\"page\":\"job-list\"}");
        // On any page but room, the back key is handled by telling the page to go back, and the
        // activity stays open.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:goBack()", shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());

        Phone.page(activity, "set-current-page", "{\"page\":\"room\"}");
        // The marker shows that on room the back key loads nothing into the page. Down and up are
        // dispatched as a pair so the default back handling runs and finishes the activity.
        webView.loadUrl("about:blank");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
        assertTrue(activity.isFinishing());
    }
}
