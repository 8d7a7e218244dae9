/*
 * Stand-in for the phone's system camera app, which Robolectric lacks: a system package whose
 * activity answers the still-image camera intents; taking a photo stores it the way a camera app
 * does, which tells the MediaStore's image observers.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

public class CameraApp {
    public static final String PACKAGE = "com.android.camera";

    public static void install() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = PACKAGE;
        activity.name = PACKAGE + ".Camera";
        activity.applicationInfo = info.applicationInfo;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(info);
        shadowOf(pm).addOrUpdateActivity(activity);
        ComponentName camera = new ComponentName(PACKAGE, activity.name);
        IntentFilter filter = new IntentFilter(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE);
        filter.addAction(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        filter.addCategory("android.intent.category.DEFAULT");
        shadowOf(pm).addIntentFilterForActivity(camera, filter);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(camera, launcher);
    }

    private static long photos;

    /** A new photo in the MediaStore's images, reported on its own item URI. */
    public static void takePhoto() {
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ++photos), null);
    }
}
