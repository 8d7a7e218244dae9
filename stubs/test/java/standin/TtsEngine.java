/*
 * Stand-in for the phone's text-to-speech engine package, which Robolectric lacks: the engine's
 * package is installed with a version, speaks the phone's language, and finishes starting up
 * (its init callback) when told, as the engine does once the app has bound it; then each text it
 * is given is synthesised to its file.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.speech.tts.TextToSpeech;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

public class TtsEngine {
    public static final String PACKAGE = "com.google.android.tts";

    /** Installs the engine; withLanguage says whether it has a voice for the phone's language. */
    public static void install(boolean withLanguage) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionName = "3.11.12";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ShadowTextToSpeech.reset();
        if (withLanguage)
            ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
    }

    /** The engine the app bound last has started; what it synthesises to a file completes. */
    public static void started() {
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        engine.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }
}
