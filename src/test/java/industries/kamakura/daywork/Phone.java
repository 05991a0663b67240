package industries.kamakura.daywork;

import android.content.Intent;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Plays the phone's part that Robolectric lacks: every phone has an ANDROID_ID from its first boot,
 * and keeps its data dirs, which FileProvider caches; Robolectric gives each test new ones.
 */
final class Phone {
    static ActivityController<MainActivity> launch(Intent intent) throws ReflectiveOperationException {
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }
}
