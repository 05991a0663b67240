/*
 * Turns incoming push data messages into system notifications, except messages whose worker or
 * farmer id equals the one stored on this device. The payload's importance field chooses between a
 * silent channel and a default channel. On Android 8.0 and later each channel is created on first
 * use; on older versions a silent message is dropped. Every notification opens MainActivity with
 * the payload's url as an extra, and all of them share one notification id. A refreshed
 * registration token is passed on to MainActivity.setupDevice.
 */
package industries.kamakura.daywork;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Fetched lazily on the first message and reused for later ones.
     */
    private NotificationManager notificationManager;

    private String TAG = "CustomFirebaseMessagingService";

    /**
     * The token argument is not used; registration is left to setupDevice, reached through
     * MainActivity.context.
     */
    @Override
    public void onNewToken(String token) {
        ((MainActivity)MainActivity.context).setupDevice();
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {

        Uri defaultNotificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if (notificationManager == null){
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // メッセージ受信のスキップ変数
        SharedPreferences data = getSharedPreferences("DATA", Context.MODE_PRIVATE);
        // With an empty default, an id that was never stored cannot match, because empty message
        // ids are excluded below.
        String storedFarmerId = data.getString("farmerId", "");
        String storedWorkerId = data.getString("workerId", "");

        Map<String, String> dataMessage = message.getData();

        String messageTitle = dataMessage.get("title");
        String messageBody = dataMessage.get("body");
        String messageUrl = dataMessage.get("url");
        String messageImportance = dataMessage.get("importance");

        // Only the exact string "min" selects the silent channel; a missing or any other value
        // uses the default channel with high importance.
        boolean importanceMin = messageImportance != null && messageImportance.equals("min");

        // 通知のチャンネルを分けるかどうか min:サイレントモード
        String channelName = getString( (importanceMin) ? R.string.silent_notification_channel_name : R.string.default_notification_channel_name);
        // Silent and default messages need separate channel ids because the system fixes a
        // channel's importance once it is created.
        String channelId = getString( (importanceMin) ? R.string.silent_notification_channel_id : R.string.default_notification_channel_id);
        String channelDescription = getString( (importanceMin) ? R.string.silent_notification_channel_description : R.string.default_notification_channel_description);
        // 通知の優先順位(Android 8.0<)
        int importance = (importanceMin) ? NotificationManager.IMPORTANCE_MIN : NotificationManager.IMPORTANCE_HIGH;

        String messageFarmerId = dataMessage.get("farmerId");
        String messageWorkerId = dataMessage.get("workerId");

        // Example: a stored workerId "w1" and a message with workerId "w1" returns here with
        // nothing shown; a message with empty workerId and farmerId never matches.
        if (
                (!TextUtils.isEmpty(messageWorkerId) && messageWorkerId.equals(storedWorkerId))
                || (!TextUtils.isEmpty(messageFarmerId) && messageFarmerId.equals(storedFarmerId))
        ) {
            // 通知を受信しない
            return;
        }

        NotificationCompat.Builder notificationCompatBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Each id is created only once, so existing installs keep the name, description and
            // vibration from the channel's first creation even if those values change here.
            if (notificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                notificationChannel.setDescription(channelDescription);
                // Values alternate off and on durations in milliseconds, starting with a 100 ms
                // delay before the first vibration.
                notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                notificationManager.createNotificationChannel(notificationChannel);
            }
            notificationCompatBuilder = new NotificationCompat.Builder(this, channelId).setSmallIcon(R.drawable.ic_daywork_logo);
        } else {
            // The builder without a channel is used only below Android 8.0; there importance only
            // decides whether anything is shown at all.
            notificationCompatBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher_small)
                    .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher_round));

            // サイレントモードの場合、通知センターにコンテンツを配信しない
            if (importanceMin) return;

        }

        // 通知押下時のタスク
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already on top, it receives this intent in onNewIntent instead of
        // being recreated; activities above it are cleared.
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("url", messageUrl);

        // Request code 0 makes all notifications share one PendingIntent, and FLAG_UPDATE_CURRENT
        // replaces its extras, so a tap on any of them carries the latest message's url. Apps
        // targeting Android 12 and later must state mutability, hence FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // 通知のデザインセット
        notificationCompatBuilder
                // 共通
                .setContentTitle(messageTitle)
                .setContentText(messageBody)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setColor(Color.argb(255, 0, 153, 68))
                .setTicker(messageBody)
                .setSound(defaultNotificationSoundUri)
                .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent);

        // 通知の表示
        notificationManager.notify(getResources().getInteger(R.integer.notification_id), notificationCompatBuilder.build());

    }
}
