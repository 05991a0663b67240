/*
 * Delivers data messages straight to CustomFirebaseMessagingService as the messaging event intent,
 * then checks the notification it posts. The checks cover the channel chosen by the importance
 * key, the title and text taken from the extras, and a tap intent that opens MainActivity at the
 * message's url. Messages that carry the worker or farmer id stored in DATA are dropped without a
 * notification.
 */
package industries.kamakura.daywork;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 10: a data message that the push service delivers to CustomFirebaseMessagingService. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = app.getSystemService(NotificationManager.class);

    /**
     * Takes key and value pairs: six arguments make three extras, and an odd count throws on the
     * missing value.
     */
    private void deliver(String... keysAndValues) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        for (int i = 0; i < keysAndValues.length; i += 2) intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        // Checks that the manifest routes this action to the service before the test calls the
        // service directly.
        assertEquals(CustomFirebaseMessagingService.class.getName(),
                app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        Robolectric.buildService(CustomFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private Notification posted() {
        // Exactly one notification must be present at each call, so earlier ones must be gone by
        // then.
        assertEquals(1, shadowOf(notificationManager).size());
        return shadowOf(notificationManager).getAllNotifications().get(0);
    }

    @Test
    public void messagesPostNotificationsThatOpenTheirUrl() throws Exception {
        deliver("title", "新しいお仕事", "body", "明日 8:00 から", "url", "https://mobile.example/jobs/41");
        Notification notification = posted();
        String channelId = app.getString(R.string.default_notification_channel_id);
        assertEquals(channelId, notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notificationManager.getNotificationChannel(channelId).getImportance());
        assertEquals("新しいお仕事", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("明日 8:00 から", notification.extras.getString(Notification.EXTRA_TEXT));

        // The intent saved in the content PendingIntent, which is what a tap would start.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // Launching with that intent loads the message's url instead of the start URL.
        MainActivity activity = Phone.launch(tap).get();
        assertEquals("https://mobile.example/jobs/41", shadowOf(activity.webView).getLastLoadedUrl());

        // An importance of min sends the message to the silent channel, created with
        // IMPORTANCE_MIN.
        deliver("title", "お知らせ", "body", "静かに", "url", "https://mobile.example/news", "importance", "min");
        notification = posted();
        String silentId = app.getString(R.string.silent_notification_channel_id);
        assertEquals(silentId, notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_MIN, notificationManager.getNotificationChannel(silentId).getImportance());
        assertEquals("静かに", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void messagesFromTheStoredIdsAreDropped() throws Exception {
        SharedPreferences data = app.getSharedPreferences("DATA", Context.MODE_PRIVATE);
        // With w-3 stored, a message naming w-3 is dropped, while empty ids match nothing and the
        // message is posted.
        data.edit().putString("workerId", "w-3").commit();
        deliver("title", "t", "body", "b", "workerId", "w-3");
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        deliver("title", "t", "body", "b", "workerId", "", "farmerId", "");
        posted();

        // Clears the count so posted() sees only the next message.
        notificationManager.cancelAll();
        data.edit().remove("workerId").putString("farmerId", "f-9").commit();
        deliver("title", "t", "body", "b", "farmerId", "f-9");
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
        // w-3 is no longer stored, so a message naming it is posted.
        deliver("title", "t", "body", "b", "workerId", "w-3");
        posted();
    }
}
