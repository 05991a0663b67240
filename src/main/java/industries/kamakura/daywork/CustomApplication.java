/*
 * Tracks whether any of the app's activities are visible by counting activity starts and stops in
 * lifecycle callbacks registered at startup. The same callbacks forward each pause and resume to
 * JavaScript functions in MainActivity's web view. They also clear all of the app's notifications
 * on every resume. The mobile base URL is picked once from the PRODUCTION flag.
 */
package industries.kamakura.daywork;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

public class CustomApplication extends Application {
    public Boolean PRODUCTION = true;
    public String MOBILE_URL_PRO = "https://mobile.example";
    public String MOBILE_URL_DEV = "http://192.168.1.14:10110";
    /**
     * Evaluated once at construction from the fields above it, so changing PRODUCTION later does
     * not change MOBILE_URL; initializers run top to bottom, so this line must stay below the
     * fields it reads.
     */
    public String MOBILE_URL = (PRODUCTION) ? MOBILE_URL_PRO : MOBILE_URL_DEV;

    /**
     * Starts as FOREGROUND before any activity has started; only the start and stop counters below
     * change it.
     */
    private AppStatus mAppStatus = AppStatus.FOREGROUND;

    /**
     * Declaration order matters: isForeground treats every constant after BACKGROUND as being in
     * the foreground.
     */
    public enum AppStatus {
        BACKGROUND,
        RETURNED_TO_FOREGROUND,
        FOREGROUND
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new MyActivityLifecycleCallbacks());
    }

    public class MyActivityLifecycleCallbacks
            implements ActivityLifecycleCallbacks {

        /**
         * Number of activities currently between onActivityStarted and onActivityStopped.
         */
        private int running = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        public void onActivityDestroyed(Activity activity) {
        }

        public void onActivityPaused(Activity activity) {
            ((MainActivity) MainActivity.context).webView.loadUrl("javascript:onPause()");
        }

        public void onActivityResumed(Activity activity) {
            ((MainActivity) MainActivity.context).webView.loadUrl("javascript:onResume()");
            // Runs on every activity resume, so any notification the app posted is removed once
            // the user is back in the app.
            cancelNotification();
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        //アプリがフォースグランドとバックグラウンドの処理を判断するコード
        public void onActivityStarted(Activity activity) {
            // Example: the first activity starts with running 0, giving RETURNED_TO_FOREGROUND and
            // running 1; a second one starting before the first stops sees 1, sets FOREGROUND, and
            // running becomes 2.
            if (running == 0) {
                mAppStatus = AppStatus.RETURNED_TO_FOREGROUND;
            } else if (running > 0) {
                mAppStatus = AppStatus.FOREGROUND;
            }
            running++;
        }

        public void onActivityStopped(Activity activity) {
            // Pre-decrement: only the stop that takes the count from 1 to 0 marks the app as in
            // the background; stopping both activities above moves it 2, 1, 0.
            if (--running == 0) {
                mAppStatus = AppStatus.BACKGROUND;
            }
        }

        private void cancelNotification() {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        }
    }

    public void init(){
    }

    public CustomApplication get(Context context) {
        return (CustomApplication) context.getApplicationContext();
    }

    public AppStatus getAppStatus() {
        return mAppStatus;
    }

    public boolean isForeground() {
        // True for both RETURNED_TO_FOREGROUND and FOREGROUND.
        return mAppStatus.ordinal() > AppStatus.BACKGROUND.ordinal();
    }
}
