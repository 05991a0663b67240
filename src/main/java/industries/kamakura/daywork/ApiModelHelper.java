/*
 * Two static pass-throughs: one gets a system service from the activity by class, the other builds
 * a notification channel from an id, a name and an importance.
 */
package industries.kamakura.daywork;

import android.app.NotificationChannel;

// API 26以上でのみ呼び出す
public final class ApiModelHelper
{
    public static Object getSystemService(MainActivity activity, Class serviceClass) {
        return activity.getSystemService(serviceClass);
    }

    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
