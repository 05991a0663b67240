package industries.kamakura.daywork;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Plays the phone's part that Robolectric lacks: every phone has an ANDROID_ID from its first boot,
 * and keeps its data dirs, which FileProvider caches; Robolectric gives each test new ones. Also
 * plays the other apps on the phone, and the page's navigation to a command URL.
 */
final class Phone {
    static ActivityController<MainActivity> launch(Intent intent) throws ReflectiveOperationException {
        // FileProvider keeps its paths in a static cache keyed by authority. Cleared here, so it
        // reads this test's data dirs again; renaming the field makes this throw.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // A fixed ANDROID_ID, which the tests compare with the stored deviceId.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // setup() runs the activity through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Installs an app whose activity handles intents of that action (and data scheme, if given). */
    static void install(String packageName, String action, String scheme) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(action);
        // startActivity with an implicit intent only matches filters that carry CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (scheme != null) filter.addDataScheme(scheme);
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packageManager.addActivityIfNotPresent(component);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    /** The page navigates to command://json, with the JSON URL-encoded as a page sends it. */
    static boolean page(MainActivity activity, String command, String json) throws Exception {
        // URLEncoder does form encoding, so {"page":"room"} becomes %7B%22page%22%3A%22room%22%7D
        // and spaces become '+'.
        return shadowOf(activity.webView).getWebViewClient()
                .shouldOverrideUrlLoading(activity.webView, command + "://" + URLEncoder.encode(json, "UTF-8"));
    }
}
