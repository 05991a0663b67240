package industries.kamakura.daywork;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Random;

/**
 * The README's start command (not part of the test run): launches the app as a phone's launcher
 * does, with Robolectric as its host, and prints what the screen holds. -Durl=… puts a "url" extra
 * on the launch intent.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A phone has an ANDROID_ID from its first boot; Robolectric's has none.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new Random().nextLong()));
        // Resolves the activity the manifest marks as launcher, the one a home screen would start.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (System.getProperty("url") != null) intent.putExtra("url", System.getProperty("url"));
        // The class comes from the manifest's component, so the cast below needs it to be
        // MainActivity or a subclass.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and visible, so the screen is in its shown state
        // before it is read.
        MainActivity activity = (MainActivity) Robolectric.buildActivity(launcher, intent).setup().get();

        if (activity.webView.getVisibility() == View.VISIBLE) {
            System.out.println("WebView loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
        } else {
            View noConnectView = activity.findViewById(R.id.noConnectView);
            // The first child of noConnectView must stay a TextView, or this cast fails.
            System.out.println("No connection: " + ((TextView) ((ViewGroup) noConnectView).getChildAt(0)).getText());
        }
    }
}
