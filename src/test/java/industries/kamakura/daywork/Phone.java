package industries.kamakura.daywork;

import android.content.Intent;
import android.provider.Settings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays the phone's part that Robolectric lacks: every phone has an ANDROID_ID from its first boot. */
final class Phone {
    static ActivityController<MainActivity> launch(Intent intent) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }
}
