/*
 * Holds three tests of MainActivity. One covers network loss: a no-connection view shows, and a
 * later check restores the page. One covers the WebChromeClient file chooser: it asks for
 * permissions, then offers documents and a camera photo, and returns the chosen URIs to the page.
 * One covers lifecycle steps: they call page hooks, move CustomApplication's status, and clear
 * notifications. The system's part is played through shadows that set the network state and return
 * activity results.
 */
package industries.kamakura.daywork;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.Arrays;

/** Jobs 2, 9 and 11: the network state, a file input in the page, and the app going behind and back. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void noConnectionScreenUntilNetworkComesBack() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A null active network means offline from before launch.
        shadowOf(cm).setActiveNetworkInfo(null);
        ActivityController<MainActivity> controller = Phone.launch(new Intent());
        MainActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noConnectView).getVisibility());
        assertEquals(View.GONE, activity.webView.getVisibility());
        // Even offline, startup loads onResume into the hidden WebView.
        assertEquals("javascript:onResume()", shadowOf(activity.webView).getLastLoadedUrl());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Five seconds of looper time is enough for the app's recheck to see the network and load
        // the start URL.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, activity.findViewById(R.id.noConnectView).getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        assertEquals(((CustomApplication) app).MOBILE_URL, shadowOf(activity.webView).getLastLoadedUrl());

        // After destroy, a dropped network changes nothing, so rechecking stops with the activity.
        controller.pause().stop().destroy();
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, activity.findViewById(R.id.noConnectView).getVisibility());
    }

    /** The user's answer to the system's permission dialog that the activity opened. */
    private static String[] answerPermissionDialog(Activity activity, int grant) {
        // Robolectric records a permission request as an activity started for result; this takes
        // the next one.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, dialog.getAction());
        String[] names = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The same grant value is given for every permission asked.
        int[] results = new int[names.length];
        Arrays.fill(results, grant);
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return names;
    }

    @Test
    public void fileInputGetsPickedDocumentsOrPhotoAfterPermissions() throws Exception {
        MainActivity activity = Phone.launch(new Intent()).get();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        Uri[][] answer = new Uri[1][];
        boolean[] answered = new boolean[1];

        // Answers the notification permission request from launch first, so the next request is
        // the file chooser's.
        answerPermissionDialog(activity, PackageManager.PERMISSION_GRANTED);
        chrome.onShowFileChooser(activity.webView, uris -> { answer[0] = uris; answered[0] = true; }, null);
        // Denying the permissions answers the page's callback with null, closing its file input
        // with no files.
        String[] asked = answerPermissionDialog(activity, PackageManager.PERMISSION_DENIED);
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.CAMERA));
        assertTrue(answered[0]);
        assertNull(answer[0]);

        // A camera app is installed so a capture intent resolves and is offered beside documents.
        Phone.install("org.example.camera", MediaStore.ACTION_IMAGE_CAPTURE, null);

        chrome.onShowFileChooser(activity.webView, uris -> answer[0] = uris, null);
        answerPermissionDialog(activity, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The chooser wraps a GET_CONTENT intent for any type, and offers a capture intent whose
        // output is a provider URI under pictures/.
        Intent documents = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, documents.getAction());
        assertEquals("*/*", documents.getType());
        Intent photo = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photoUri = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(photoUri.toString().startsWith("content://industries.kamakura.daywork.provider/pictures/JPEG_"));

        Uri picked = Uri.parse("content://org.example.docs/document/12");
        // A single picked document arrives as the result's data and is returned as a one-element
        // array.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, answer[0]);

        // With the permissions now granted, the next chooser opens with no permission dialog.
        shadowOf(app).grantPermissions(asked);

        chrome.onShowFileChooser(activity.webView, uris -> answer[0] = uris, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        Uri other = Uri.parse("content://org.example.docs/document/13");
        Intent both = new Intent();
        // Several picks arrive as ClipData, and the page gets them in the same order.
        both.setClipData(new ClipData("docs", new String[]{"*/*"}, new ClipData.Item(picked)));
        both.getClipData().addItem(new ClipData.Item(other));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, both);
        assertArrayEquals(new Uri[]{picked, other}, answer[0]);

        chrome.onShowFileChooser(activity.webView, uris -> answer[0] = uris, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        photoUri = ((Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0])
                .getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // OK with no data means the camera was used, so the page gets the photo URI that was set
        // before the chooser opened.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photoUri}, answer[0]);

        chrome.onShowFileChooser(activity.webView, uris -> answer[0] = uris, null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // Cancelling answers the page with null.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(answer[0]);
    }

    @Test
    public void pageHearsPauseAndResumeAndAppStatusFollows() throws Exception {
        CustomApplication application = (CustomApplication) app;
        ActivityController<MainActivity> controller = Phone.launch(new Intent());
        MainActivity activity = controller.get();
        NotificationManager notificationManager = app.getSystemService(NotificationManager.class);
        // Posts a notification so the test can see that resume clears it.
        notificationManager.notify(7, new Notification());

        controller.pause();
        assertEquals("javascript:onPause()", shadowOf(activity.webView).getLastLoadedUrl());
        controller.stop();
        // Stopping the only activity moves the app to BACKGROUND.
        assertEquals(CustomApplication.AppStatus.BACKGROUND, application.getAppStatus());
        assertFalse(application.isForeground());

        controller.restart();
        // Restart marks the app as returned to the foreground before resume runs.
        assertEquals(CustomApplication.AppStatus.RETURNED_TO_FOREGROUND, application.getAppStatus());
        assertTrue(application.isForeground());
        controller.resume();
        assertEquals("javascript:onResume()", shadowOf(activity.webView).getLastLoadedUrl());
        // Resume cleared the notification posted earlier.
        assertEquals(0, shadowOf(notificationManager).size());

        Phone.launch(new Intent());
        // A fresh launch sets the plain FOREGROUND status.
        assertEquals(CustomApplication.AppStatus.FOREGROUND, application.getAppStatus());
        assertTrue(application.isForeground());
    }
}
