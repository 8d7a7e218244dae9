/*
 * The start: runs the app the way Android does, under Robolectric, as the host. The Application
 * comes from the manifest, the headset stand-in is paired and switched on, the launcher activity
 * is started, and each screen it opens in turn is started too; the screen reached is printed with
 * the texts it shows. Run: mvn -q test -Dtest=AppStart (README).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Headset.install("8C:DE:52:00:56:01").pair();

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = follow(intent);
        System.out.println(describe(screen));
    }

    /**
     * Starts the activity the intent names, then each one it starts while it finishes, and returns
     * the one that stays.
     */
    public static Activity follow(Intent intent) throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        while (true) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            Class<? extends Activity> type =
                    Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null || !activity.isFinishing())
                return activity;
            intent = next;
        }
    }

    /** The activity's name and the texts its shown views hold, one a line. */
    public static String describe(Activity activity) {
        return activity.getClass().getSimpleName() + "\n"
                + describe(activity.getWindow().getDecorView());
    }

    /** The texts the shown views hold, one a line. */
    public static String describe(View view) {
        StringBuilder out = new StringBuilder();
        texts(view, out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append("  ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts(((ViewGroup) view).getChildAt(i), out);
    }
}
