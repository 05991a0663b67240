/*
 * Launches MainActivity once, after planting a notification channel under an older ID and two
 * cache files of different ages. It then checks the effects of startup: the stored device id, the
 * notification permission request, an analytics log entry, the channel swap, the WebView client,
 * the debugging switch, the start URL and the pruning of the cache. The WebViewDebugging shadow
 * records in a static field what the app passes to the debugging switch.
 */
package industries.kamakura.daywork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LaunchTest.WebViewDebugging.class)
public class LaunchTest {
    /** Keeps the app's switch for remote debugging of its WebViews, which Robolectric drops. */
    @Implements(WebView.class)
    public static class WebViewDebugging extends ShadowWebView {
        /**
         * Null until the app calls the setter, so the FALSE assertion proves a call with false
         * rather than no call.
         */
        static Boolean enabled;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            WebViewDebugging.enabled = enabled;
        }
    }

    @Test
    public void launchKeepsDeviceIdMakesChannelLoadsStartUrlAndClearsOldCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        // Created before launch so the test can see that startup deletes the channel under this
        // ID.
        notificationManager.createNotificationChannel(new NotificationChannel(
                "day_work_channel_201907080436", "old", NotificationManager.IMPORTANCE_HIGH));
        File cacheDir = new File(app.getFilesDir(), "cache");
        cacheDir.mkdirs();
        File oldFile = new File(cacheDir, "old.pdf");
        File newFile = new File(cacheDir, "new.pdf");
        oldFile.createNewFile();
        newFile.createNewFile();
        // Four days is 345,600,000 ms and two days is half that; launch deletes the older file and
        // keeps the newer one, so its cutoff lies between the two ages. The L keeps the product in
        // long arithmetic.
        oldFile.setLastModified(System.currentTimeMillis() - 4 * 24 * 60 * 60 * 1000L);
        newFile.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L);

        // Phone.launch sets ANDROID_ID and clears FileProvider's path cache before building and
        // starting the activity.
        MainActivity activity = Phone.launch(new Intent()).get();

        // The stored id must equal the ANDROID_ID that Phone.launch wrote into secure settings.
        assertEquals("9774d56d682e549c", app.getSharedPreferences("DATA", Context.MODE_PRIVATE).getString("deviceId", ""));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Only the first log entry under this tag is checked.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").get(0).msg.startsWith("event send_text"));
        assertNull(notificationManager.getNotificationChannel("day_work_channel_201907080436"));
        NotificationChannel channel = notificationManager.getNotificationChannel(activity.getString(R.string.default_notification_channel_id));
        assertNotNull(channel);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        assertTrue(shadowOf(activity.webView).getWebViewClient() instanceof CustomViewClient);
        assertEquals(Boolean.FALSE, WebViewDebugging.enabled);
        // With a network present, the WebView's last load is the start URL from CustomApplication.
        assertEquals(((CustomApplication) app).MOBILE_URL, shadowOf(activity.webView).getLastLoadedUrl());
        assertFalse(oldFile.exists());
        assertTrue(newFile.exists());
    }
}
