/*
 * Static helpers for an Android app: waiting for a view to get a size, blocking a second tap on a
 * view, package lookups (whether a TTS package is installed, which camera app is a system app), a
 * clickable underlined span in a TextView, byte-reversing a UUID, finding the Toolbar navigation
 * button, rounding down to a Fibonacci number, and local broadcasts. The TTS version parser
 * (convert_TTS_version) and its number helper (convert_TTS_String) share the static
 * mtts_version_type. The helper may set that field to unknown, and the parser reads it after each
 * step to decide whether to go on.
 */
package com.velnenor.android.hostapp.sbh56.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class Utils {
    private static final String TAG = "[Utils]";

    private static final HashMap<Integer, Long> map = new HashMap<>();
    /**
     * Shared by convert_TTS_version and convert_TTS_String: the parser sets it to the number of
     * dot-separated parts found, and any failure sets it to unknown. It is static, so it keeps its
     * value between calls.
     */
    private static tts_version_type mtts_version_type = tts_version_type.TTS_VER_TYPE_UNKNOWN;

    /**
     * Ascending table for getNearestFibonacci; 1 appears once and 89 is the largest value
     * returned.
     */
    static final int[] fibonacciNum = { 0, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89 };

    /**
     * Convenient methods to find views by ID.
     *
     * @param view View as a parent of the view to be found.
     * @param id ID of the view to look for.
     * @param <T> Type of the target view.
     * @return Target view or {@code null} if the view was not found.
     */
    public static <T extends View> T findViewById(View view, int id) {
        return view.findViewById(id);
    }

    /**
     * Convenient methods to find views by ID.
     *
     * @param activity Activity for which UI hierarchy to be search.
     * @param id ID of the view to look for.
     * @param <T> Type of the target view.
     * @return Target view or {@code null} if the view was not found.
     */
    public static <T extends View> T findViewById(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * If the view already has a positive width and height, the callback runs at once on the
     * calling thread. Otherwise it runs later, from the first pre-draw that sees a size.
     */
    public static void waitForMeasure(View view, final OnMeasuredCallback callback) {
        int width = view.getWidth();
        int height = view.getHeight();

        if (width > 0 && height > 0) {
            callback.onMeasured(view, width, height);
        } else {
            final ViewTreeObserver observer = view.getViewTreeObserver();
            observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    // The observer is fetched again here because the one captured at registration
                    // can stop being alive. Calling removeOnPreDrawListener on a dead observer
                    // throws IllegalStateException, hence the isAlive check.
                    ViewTreeObserver vto = view.getViewTreeObserver();

                    int width = view.getWidth();
                    int height = view.getHeight();

                    // The listener stays until a pre-draw sees a size, so the callback runs once
                    // the view is measured.
                    if (width > 0 && height > 0) {
                        if (vto.isAlive()) {
                            vto.removeOnPreDrawListener(this);
                        }
                        callback.onMeasured(view, width, height);
                    }

                    // Returning true lets the current draw pass go ahead whether or not the view
                    // is measured yet.
                    return true;
                }
            });

        }
    }

    /**
     * Only config.keyboard decides the result; hardKeyboardHidden is logged but ignored, so a
     * physical keyboard that is present but hidden still returns true.
     */
    public static boolean isHardwareKeyboardAvailable(Context context) {
        Configuration config = context.getResources().getConfiguration();
        LogUtil.debug(TAG + "isHardwareKeyboardAvailable>> hardKeyboardHidden: "
                + config.hardKeyboardHidden);
        LogUtil.debug(TAG + "isHardwareKeyboardAvailable>> keyboard: " + config.keyboard);
        return config.keyboard != Configuration.KEYBOARD_NOKEYS;
    }

    /* Prevent a 2nd click on the view:
     * the clicked view is disabled and becomes clickable again after 500 ms.
     * */
    public static boolean startClickView(final View view) {
        // Returns true only when this call disabled the view. A null view, or one still
        // unclickable from a tap within the delay, returns false, so callers can drop that click.
        boolean stateValue = false;
        if (view != null && view.isClickable()) {
            view.setClickable(false);
            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one, such as the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setClickable(true);
                }
            }, Constants.DURATION_CLICKABLE_FOR_VIEW);
            stateValue = true;
        }
        return stateValue;
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    /**
     * True only when the package is installed and reports a non-empty versionName. A missing
     * package is logged and gives false.
     */
    public static boolean isTTSPackageExisted(Context context, String targetPackage) {
        PackageManager packageManager = context.getPackageManager();

        try {
            PackageInfo info = packageManager.getPackageInfo(targetPackage,
                        PackageManager.GET_META_DATA);
            return StringUtil.isNotEmpty(info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.error(e);
            return false;
        }
    }

    /**
     * Packs "a.b" into a*1000000+b*1000 and "a.b.c" into a*1000000+b*1000+c, or returns -1.
     * Example "12.3.45_x": the parts are "12" and "3", ptL=4, then "45" is cut at the '_' at index
     * 7, giving 12003045. Because every part is limited to 0..999, the largest result is
     * 999999999, which fits in an int.
     */
    private static int convert_TTS_version(String _s) {
        ArrayList<String> nume = new ArrayList<String>();
        int pt0 = _s.indexOf(".");
        int pt1 = -1;
        int n1 = 0, n2 = 0, n3 = 0;
        int ptL = 0;
        // A do/while(false) block that ends early: break skips the rest of the block. The first
        // block finds the first two dots and records how many it found.
        do {
            if (pt0 > 0) {
                mtts_version_type = tts_version_type.TTS_VER_TYPE_0;
                nume.add(_s.substring(0, pt0));
                ptL = pt0;
            } else
                break;
            pt1 = _s.indexOf(".", pt0 + 1);
            if (pt1 > 0) {
                mtts_version_type = tts_version_type.TTS_VER_TYPE_1;
                nume.add(_s.substring(pt0 + 1, pt1));
                ptL = pt1;
            } else
                break;
        } while (false);

        // Takes the text after the last dot found, up to the next '_' or '.', or to the end of the
        // string. For "5.2" this adds "2", and the result is 5002000.
        do {
            if (mtts_version_type == tts_version_type.TTS_VER_TYPE_UNKNOWN)
                break;
            int ptu = _s.indexOf("_", ptL + 1);
            int ptm = _s.indexOf(".", ptL + 1);
            if ((ptu == -1) && (ptm == -1)) {
                nume.add(_s.substring(ptL + 1, _s.length()));
                break;
            }
            if (ptu != -1) {
                if (ptu > ptL)
                    nume.add(_s.substring(ptL + 1, ptu));
                else {
                    mtts_version_type = tts_version_type.TTS_VER_TYPE_UNKNOWN;
                    break;
                }
            }
            if (ptm != -1) {
                if (ptm > ptL)
                    nume.add(_s.substring(ptL + 1, ptm));
                else {
                    mtts_version_type = tts_version_type.TTS_VER_TYPE_UNKNOWN;
                    break;
                }
            }
        } while (false);

        // Turns the collected parts into numbers. A -1 from any part marks the version as unknown.
        do {
            if (mtts_version_type == tts_version_type.TTS_VER_TYPE_UNKNOWN)
                break;
            n1 = convert_TTS_String(nume.get(0));
            if (n1 != -1) {
                n2 = convert_TTS_String(nume.get(1));
            } else {
                mtts_version_type = tts_version_type.TTS_VER_TYPE_UNKNOWN;
                break;
            }
            if (n1 == -1 || n2 == -1) {
                mtts_version_type = tts_version_type.TTS_VER_TYPE_UNKNOWN;
                break;
            }
            try {
                if (mtts_version_type == tts_version_type.TTS_VER_TYPE_0)
                    n1 = n1 * 1000000 + n2 * 1000;
                if (mtts_version_type == tts_version_type.TTS_VER_TYPE_1) {
                    n3 = convert_TTS_String(nume.get(2));
                    if (n3 != -1) {
                        n1 = n1 * 1000000 + n2 * 1000 + n3;
                    } else {
                        mtts_version_type = tts_version_type.TTS_VER_TYPE_UNKNOWN;
                        break;
                    }
                }
            } catch (Exception ex) {
                mtts_version_type = tts_version_type.TTS_VER_TYPE_UNKNOWN;
                break;
            }
        } while (false);
        // Every failure path ends here and turns the result into -1.
        if (mtts_version_type == tts_version_type.TTS_VER_TYPE_UNKNOWN)
            n1 = -1;
        return n1;
    }

    /**
     * Returns -1 for text that is not a number or is outside 0..999. Only the
     * NumberFormatException path also sets the shared type to unknown; callers check for the -1
     * themselves.
     */
    private static int convert_TTS_String(String _s) {
        int ret = -1;
        try {
            ret = Integer.parseInt(_s);
        } catch (NumberFormatException e) {
            ret = -1;
            mtts_version_type = tts_version_type.TTS_VER_TYPE_UNKNOWN;
        }
        if (ret > 999 || ret < 0) /* Must be a number of at most 3 digits */
            ret = -1;
        return ret;
    }

    /**
     * Styles the last occurrence of needUnderlineText: clickable, underlined, bold, and in color
     * unless color is -1. If the text is not found, the method logs and returns before setText, so
     * the TextView keeps its old text.
     */
    public static void setUnderLineTextView(TextView textView, final String textContent, final String needUnderlineText, final int color,
            final View.OnClickListener underlineTextClickCallback) {
        SpannableString myString = new SpannableString(textContent);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                underlineTextClickCallback.onClick(textView);
            }
        };

        int startIndex = textContent.lastIndexOf(needUnderlineText);
        int lastIndex = startIndex + needUnderlineText.length();

        if (startIndex < 0 || lastIndex > textContent.length()) {
            LogUtil.info("[Utils] can not set UnderLine = " + needUnderlineText
                    + " for " + textContent);
            return;
        }

        myString.setSpan(clickableSpan, startIndex, lastIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        myString.setSpan(new UnderlineSpan(), startIndex, lastIndex, 0);
        myString.setSpan(new StyleSpan(Typeface.BOLD), startIndex, lastIndex, 0);
        if (color != -1) {
            myString.setSpan(new ForegroundColorSpan(color), startIndex, lastIndex, 0);
        }
        textView.setText(myString);
        // Without LinkMovementMethod, taps never reach the ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Returns the first app that handles the secure still-image camera intent and has FLAG_SYSTEM,
     * or null if there is none.
     */
    public static String getSystemCameraPackageName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent captureSecureIntent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE);
        List<ResolveInfo> captureResolveInfoList = packageManager
                .queryIntentActivities(captureSecureIntent, 0);

        String packageName = null;
        for (ResolveInfo resolveInfo : captureResolveInfoList) {
            if (isSystemPackage(resolveInfo)) {
                packageName = resolveInfo.activityInfo.packageName;
                break;
            }
        }
        return packageName;
    }

    private static boolean isSystemPackage(ResolveInfo resolveInfo) {
        return ((resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    /**
     * Returns a fixed string; it does not read the installed package's versionName.
     */
    public static String getApplicationVersionName() {
        return "1.0.A.0.6";
    }

    public interface OnMeasuredCallback {
        void onMeasured(View view, int width, int height);
    }

    /*
     * used to swap between big-endian and little-endian byte order of a UUID.
     */
    public static UUID byteSwappedUuid(UUID toSwap) {
        // The least significant half is written first, then both halves are read back
        // little-endian. This reverses all 16 bytes end to end, and applying it twice gives back
        // the original UUID.
        ByteBuffer buffer = ByteBuffer.allocate(16);
        buffer.putLong(toSwap.getLeastSignificantBits()).putLong(toSwap.getMostSignificantBits());
        // rewind moves the position back to 0 for reading. The byte order set next only affects
        // the getLong calls.
        buffer.rewind();
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        return new UUID(buffer.getLong(), buffer.getLong());
    }

    /**
     * Finds the navigation button by its content description. If none is set, a temporary
     * description is set for the search and cleared afterwards. Returns the first match, or null
     * when nothing matches.
     */
    public static View getToolbarNavigationIcon(Toolbar toolbar)
    {
        boolean hadContentDescription = TextUtils.isEmpty(toolbar.getNavigationContentDescription());
        CharSequence contentDescription = hadContentDescription ? "navigationIcon" : toolbar.getNavigationContentDescription();
        toolbar.setNavigationContentDescription(contentDescription);
        ArrayList<View> potentialViews = new ArrayList<>();
        toolbar.findViewsWithText(potentialViews, contentDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        View navIcon = null;

        if (Utils.isNotEmpty(potentialViews)) {
            navIcon = potentialViews.get(0);
        }

        if (hadContentDescription) {
            toolbar.setNavigationContentDescription(null);
        }

        return navIcon;
    }

    public static boolean isNotNull(Object obj){
        return obj != null;
    }

    /**
     * Rounds down to the largest table entry not above number; values of 89 or more give 89.
     * Example 50: the loop stops at index 9 (55 > 50) and returns fibonacciNum[8] = 34. The guard
     * for number <= 0 means index is at least 2 when the loop ends, so index - 1 is a valid
     * position.
     */
    public static int getNearestFibonacci(int number){
        if (number <= 0) {
            return 0;
        }

        int index = 0;
        for (; index < fibonacciNum.length && number >= fibonacciNum[index]; ++index){
        }
        return fibonacciNum[index - 1];
    }

    /**
     * TTS_VER_TYPE_0 means two version parts, TTS_VER_TYPE_1 means three, and unknown means
     * parsing failed.
     */
    private enum tts_version_type{
        TTS_VER_TYPE_UNKNOWN, TTS_VER_TYPE_0, TTS_VER_TYPE_1,
    }

    public static void sendLocalBroadcast(Context context, Intent intent){
        // Goes through the LocalBroadcastManager, so only this app's local receivers get it.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Receivers registered here get intents from sendLocalBroadcast that match their filter.
     */
    public static void registerLocalBroadcastReceiver(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, intentFilter);
    }

    /**
     * Pass the same receiver instance that was registered.
     */
    public static void unregisterLocalBroadcastReceiver(Context context, BroadcastReceiver broadcastReceiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
    }
}
