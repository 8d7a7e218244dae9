/*
 * Stand-in for the phone's input-method picker, which Robolectric doesn't show: each request to
 * show it is counted. Named in robolectric.properties.
 */
package standin;

import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

@Implements(InputMethodManager.class)
public class InputMethodPicker extends ShadowInputMethodManager {
    private static int shown;

    public static int timesShown() {
        return shown;
    }

    public static void reset() {
        shown = 0;
    }

    @Implementation
    protected void showInputMethodPicker() {
        shown++;
    }
}
