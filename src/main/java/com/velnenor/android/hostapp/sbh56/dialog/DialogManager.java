package com.velnenor.android.hostapp.sbh56.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;

import com.velnenor.android.hostapp.sbh56.R;
import com.velnenor.android.hostapp.sbh56.util.LogUtil;
import com.velnenor.android.hostapp.sbh56.util.StringUtil;

/**
 * Manage dialog
 *
 */
public class DialogManager {

    private static final String TAG = "[" + DialogManager.class.getSimpleName() + "]";

    /**
     * Only static helpers, so this class is never instantiated.
     */
    private DialogManager() {
    }

    /**
     * Show single button alert dialog
     *
     * @param context
     *            the context
     * @param title
     *            the title
     * @param msg
     *            the message
     * @param btnLabel
     *            the button label
     * @param canCancel
     *            flag whether the dialog can be canceled
     * @param listener
     *            the click listener
     * @return the alert dialog, or null if it could not be shown.
     */
    public static AlertDialog showSingleBtnAlertDlg(Context context, String title, String msg,
                                                    String btnLabel, boolean canCancel, final SingleBtnAlertDlgListener listener) {
        // This dialog uses R.style.Dialog. The twin-button dialog below uses the caller's context
        // theme instead.
        AlertDialog.Builder dlg = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.Dialog));
        // A null or empty title leaves the dialog without a title bar text.
        if (!StringUtil.isEmpty(title)) {
            dlg.setTitle(title);
        }
        dlg.setMessage(msg);

        dlg.setPositiveButton(btnLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClick();
                }
            }
        });
        // No cancel listener is set here, so a back press or outside tap on a cancelable dialog
        // does not reach the listener.
        dlg.setCancelable(canCancel);
        AlertDialog dialog = null;
        // show() throws BadTokenException when the context's window is no longer valid, for
        // example when the activity has finished. Null is returned instead, so callers must check
        // for it.
        try {
            dialog = dlg.show();
        } catch (WindowManager.BadTokenException e) {
            LogUtil.error(TAG + "showSingleBtnAlertDlg: WindowManager.BadTokenException " + e);
        }
        return dialog;
    }

    /**
     * Show twin buttons alert dialog with the custom view.
     *
     * @param context the context
     * @param title the title
     * @param msg the message
     * @param positiveBtnLabel the label of positive button
     * @param negativeBtnLabel the label of negative button
     * @param customView the custom view
     * @param cancelable the flag whether use canceling the dialog
     * @param listener the click listener that has onCancel callback invoked when canceling the dialog as well
     * @return the alert dialog, or null if it could not be shown.
     */
    public static AlertDialog showTwinBtnAlertCustomDlg(Context context, String title, String msg, String positiveBtnLabel,
            String negativeBtnLabel, View customView, boolean cancelable, TwinBtnAlertDlgListenerWithCancel listener) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(context);
        if (!StringUtil.isEmpty(title)) {
            dlg.setTitle(title);
        }
        dlg.setMessage(msg);
        // The custom view is shown together with the message, not in place of it.
        dlg.setView(customView);
        handleOnClickTwinBtnAlertCustomDlg(dlg, positiveBtnLabel, negativeBtnLabel, cancelable, listener);
        AlertDialog dialog = null;
        try {
            dialog = dlg.show();
        } catch (WindowManager.BadTokenException e) {
            LogUtil.error(TAG + "showTwinBtnAlertDlg: WindowManager.BadTokenException " + e);
        }
        return dialog;
    }

    /**
     * Handle the click event when two buttons were clicked in the dialog.
     *
     * @param dlg
     *            the builder of dialog
     * @param positiveBtnLabel
     *            the label of positive button
     * @param negativeBtnLabel
     *            the label of negative button
     * @param cancelable
     *            flag whether use canceling the dialog
     * @param listener
     *            the click listener
     */
    private static void handleOnClickTwinBtnAlertCustomDlg(AlertDialog.Builder dlg, String positiveBtnLabel,
            String negativeBtnLabel, boolean cancelable, final TwinBtnAlertDlgListenerWithCancel listener) {
        dlg.setPositiveButton(positiveBtnLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClick();
                }
            }
        });
        // The negative button and cancelling both call onCancel, so the listener cannot tell them
        // apart.
        dlg.setNegativeButton(negativeBtnLabel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        // When cancelable is false, only the two buttons can close the dialog, and onCancel fires
        // only from the negative button.
        dlg.setCancelable(cancelable);
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    /**
     * There is a single abstract method, so callers can pass a lambda.
     */
    @FunctionalInterface
    public interface SingleBtnAlertDlgListener {
        /**
         * Notify when clicking the button in the dialog.
         */
        void onClick();
    }

    /**
     * There are two abstract methods, so this needs an anonymous class or implementing class
     * rather than a lambda.
     */
    public interface TwinBtnAlertDlgListenerWithCancel {
        /**
         * Notify when clicking the positive button in the dialog.
         */
        void onClick();

        /**
         * Notify when clicking negative button or canceling the dialog as well.
         */
        void onCancel();
    }
}
