/*
 * Builds the one status-bar notification that reflects the device's UI state and battery band,
 * using custom RemoteViews layouts. getNotification reads the UI state and battery level, stores
 * them in static fields, and hands a shared NotificationCompat builder to one setup method per
 * state. Each setup method fills a layout with an icon, title, text, a right-hand battery icon
 * (usually through displayBattery) and click PendingIntents. isTheSameLatestState compares the
 * current readings with the stored ones so callers can skip a rebuild. A static counter lets the
 * hardware-keyboard heads-up appear once until a disconnect or incomplete connection resets it.
 */
package com.velnenor.android.hostapp.sbh56.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationCompat.Builder;
import android.view.View;
import android.widget.RemoteViews;

import com.velnenor.android.hostapp.sbh56.R;
import com.velnenor.android.hostapp.sbh56.activity.RootActivity;
import com.velnenor.android.hostapp.sbh56.activity.SWKeySettingActivity;
import com.velnenor.android.hostapp.sbh56.receiver.RequestUpdateFWReceiver;
import com.velnenor.android.hostapp.sbh56.util.BatteryUtil.BatteryState;
import com.velnenor.android.hostapp.sbh56.util.NotificationUIUtil.UIState;

import java.util.HashMap;

public class NotificationUtils {

    private final static String TAG = "[NotificationUtil] ";

    /**
     * Pairs each battery band with its right-hand drawable. The lowest band uses an alert icon
     * rather than a plain level icon. The constants are linked to BatteryState values only through
     * sBatteryResourceMapping.
     */
    private static enum BatteryResourceType {
        FULL_81_TO_100(R.drawable.host_rosemary_notifi_battery_100_icon),
        NORMAL_61_TO_80(R.drawable.host_rosemary_notifi_battery_80_icon),
        NORMAL_41_TO_60(R.drawable.host_rosemary_notifi_battery_60_icon),
        NORMAL_21_TO_40(R.drawable.host_rosemary_notifi_battery_40_icon),
        NORMAL_16_TO_20(R.drawable.host_rosemary_notifi_battery_20_icon),
        LOW_0_TO_15(R.drawable.host_rosemary_notifi_low_battery_alert_icon);
        /**
         * Read directly by displayBattery and setupCameraShutterDisableCase to pick the drawable
         * for a band.
         */
        private int batteryResource;

        private BatteryResourceType(int resource) {
            this.batteryResource = resource;
        }
    }

    /**
     * The state and band recorded by the most recent getNotification call, which
     * isTheSameLatestState compares against. Both stay null until getNotification first runs.
     */
    private static UIState sState = null;
    private static BatteryState sBatteryState = null;
    /**
     * Maps a BatteryState to its icon. The static block adds six entries and none for NO_BATTERY,
     * so a lookup for that state returns null; both readers check NO_BATTERY before looking up.
     */
    private static HashMap<BatteryState, BatteryResourceType> sBatteryResourceMapping;
    /**
     * Counts keyboard heads-up notifications built since the last reset. getNotification raises it
     * after building one, and the DISCONNECT and INCOMPLETE_CONNECTION cases set it back to 0.
     */
    private static int sw_notification_sended;
    /**
     * Lets other classes see whether the keyboard heads-up has already gone out since the last
     * reset.
     */
    public static int get_sw_notification_sended() {
        return sw_notification_sended;
    }

    static {
        // Filled once when the class loads, so every static method can rely on the mapping without
        // setting it up first.
        sBatteryResourceMapping = new HashMap<BatteryState, NotificationUtils.BatteryResourceType>();
        sBatteryResourceMapping.put(BatteryState.LOW_0_TO_15, BatteryResourceType.LOW_0_TO_15);
        sBatteryResourceMapping.put(BatteryState.NORMAL_16_TO_20,
                BatteryResourceType.NORMAL_16_TO_20);
        sBatteryResourceMapping.put(BatteryState.NORMAL_21_TO_40,
                BatteryResourceType.NORMAL_21_TO_40);
        sBatteryResourceMapping.put(BatteryState.NORMAL_41_TO_60,
                BatteryResourceType.NORMAL_41_TO_60);
        sBatteryResourceMapping.put(BatteryState.NORMAL_61_TO_80,
                BatteryResourceType.NORMAL_61_TO_80);
        sBatteryResourceMapping.put(BatteryState.FULL_81_TO_100,
                BatteryResourceType.FULL_81_TO_100);

        // Starts at zero so the first CONNECTED_HARDWARE_KEYBOARD_ON state after launch can
        // produce a heads-up.
        sw_notification_sended = 0;
    }

    /**
     * Returns true when a fresh notification would show nothing new compared with the last
     * getNotification call. It reads the current state and never updates the stored fields, so
     * calling it repeatedly has no side effects. Before the first build, sState is null: a
     * DISCONNECT state then reports true, and any other state reports false because null differs
     * from it.
     */
    public static boolean isTheSameLatestState(Context context) {
        boolean result = true;
        UIState state = UIState.getUIState(context);

        // The disconnected notification hides the battery icon, so only a change of UI state
        // matters here. Battery is not read at all in this branch.
        if(state == UIState.DISCONNECT) {
            // only check UIState
            if(sState != null && state != sState) {
                result = false;
            }
        }
        else {
            // Compares the band, not the raw level, so a level change that stays inside the same
            // BatteryState returns true and avoids a rebuild.
            int battery = BatteryUtil.getDeviceBattery(context);
            BatteryState batteryState = BatteryState.getBatteryStateBy(battery);
            if(sState != state || sBatteryState != batteryState) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Builds the notification for the current UI state and battery band. Returns null when the
     * keyboard heads-up is suppressed, so callers must handle null.
     */
    public static Notification getNotification(Context context) {
        Notification notification = null;
        // This first reading is used only for the log line below. The value actually used is read
        // again after the state lookup.
        int battery = BatteryUtil.getDeviceBattery(context);
        LogUtil.info(TAG + "getNotification>> battery: " + battery);
        UIState state = UIState.getUIState(context);
        // The state and band are recorded before any case runs. They are therefore updated even
        // when the keyboard case returns null, and isTheSameLatestState will then treat that state
        // as already shown.
        sState = state;
        battery = BatteryUtil.getDeviceBattery(context);
        // This second battery reading drives both the stored band and every setup method below, so
        // the notification and the stored band agree.
        sBatteryState = BatteryState.getBatteryStateBy(battery);
        LogUtil.info(TAG + "getNotification>> DeviceState: " + state);
        Builder notificationBuilder = new NotificationCompat.Builder(context);

        // Every state is shown at minimum priority except the keyboard heads-up, which raises it
        // to maximum below.
        int priority = Notification.PRIORITY_MIN;

        // Each case fills the shared builder. Any state without a case falls to default, which
        // adds nothing, so only the priority is set before build.
        switch (state) {
            case CONNECTED:
                setupConnectedCase(context, battery, notificationBuilder);
                break;
            case CONNECTED_CHARGING:
                setupChargingCase(context, notificationBuilder);
                break;
            case DISCONNECT:
                LogUtil.debug(TAG + "setupDisconnectedCase call");
                setupDisconnectedCase(context, notificationBuilder);
                // Resetting on disconnect lets the keyboard heads-up appear again after the next
                // connection.
                sw_notification_sended = 0;
                break;
            case CONNECTED_HAS_NEW_FW_VERSION:
                setupFWUpdateCase(context, battery, notificationBuilder);
                break;
            // Both the updating state and the data-transfer state share one presentation.
            case CONNECTED_NEW_FW_UPDATING:
            case CONNECTED_NEW_FW_DATA_TRANSFERRING:
                setupFWUpdatingCase(context, battery, notificationBuilder);
                break;
            case CONNECTED_NEW_FW_UPDATE_COMPLETE:
                setupFWUpdateCompleteCase(context, battery, notificationBuilder);
                break;
            case CONNECTED_NEW_FW_UPDATE_FAILURE:
                setupFWUpdateFailureCase(context, battery, notificationBuilder);
                break;
            case CONNECTED_HARDWARE_KEYBOARD_ON:
                // When this stored preference is true, the keyboard heads-up is never built and
                // the method returns null.
                boolean isSetShowDialog = PreferenceUtils.getBoolean(context,
                        "com.velnenor.android.hostapp.sbh56.KEY_CAMERA_SETTING_SHOW_DIALOG");
                /* This heads-up notification is sent at most once; the counter is reset
                 * on disconnect or incomplete connection.
                 */
                if(!isSetShowDialog && (sw_notification_sended < 1)){
                    setupConnectedHardwareKeyboardOnCase(context, battery, notificationBuilder);
                    // DEFAULT_ALL turns on default sound, vibration and lights. Together with
                    // PRIORITY_MAX this is what lets the notification pop up as a heads-up.
                    notificationBuilder.setDefaults(Notification.DEFAULT_ALL);
                    priority = Notification.PRIORITY_MAX;
                    // For example, the first call in this state sees 0, builds the notification
                    // and leaves 1. A later call sees 1 < 1 is false and returns null until a
                    // reset.
                    sw_notification_sended++;
                }else
                    return notification;
                break;
            case CONNECTED_CAMERA_SHUTTER_DISABLE:
                setupCameraShutterDisableCase(context, notificationBuilder);
                break;
            case INCOMPLETE_CONNECTION:
                setupIncompleteConnectionCase(context, battery, notificationBuilder);
                // An incomplete connection also resets the counter, like a disconnect does.
                sw_notification_sended = 0;
                break;
            default:
        }
        notificationBuilder.setPriority(priority);
        // Reached in every case except a suppressed keyboard heads-up, so a non-null notification
        // is returned for every other state.
        notification = notificationBuilder.build();

        return notification;
    }

    /**
     * Builds the expanded form of the firmware-available notification: description, reboot tip, a
     * read-more action that opens RootActivity with the landing extra, and an update-now action
     * that broadcasts to RequestUpdateFWReceiver. setupFWUpdateCase and setupFWChargingCase call
     * it after setting a collapsed view.
     */
    private static void setupFWUpdateExpandView(Context context, int battery, Builder notificationBuilder) {
        RemoteViews expandViews = new RemoteViews(context.getPackageName(),
                R.layout.notification_fw_update_expand_view);
        BatteryState batteryState = BatteryState.getBatteryStateBy(battery);
        LogUtil.info(TAG+"====================================");
        LogUtil.info(TAG + "setupFWUpdateCase>> batteryState: " + batteryState);
        // Small Icon
        notificationBuilder.setSmallIcon(R.drawable.host_rosemary_notifi_icon);
        LogUtil.debug(TAG + "setupFWUpdateCase>> no display ticker icon");
        // Show Texts when show up HeadsUp
        LogUtil.debug(TAG + "setupFWUpdateCase>> no display ticker text");
        // Big Icon
        expandViews.setImageViewResource(R.id.noti_icon_image_view,
                R.drawable.host_rosemary_notifi_icon);
        // Big View Title
        String contentTitle = context.getString(R.string.host_rosemary_app_name_txt);
        expandViews.setTextViewText(R.id.noti_title_textview, contentTitle);
        // Big View Content
        String contentText = context
                .getString(R.string.host_rosemary_strings_notifi_firmware_descip_txt);
        expandViews.setTextViewText(R.id.noti_content_textview, contentText);
        // Big View Content 2
        String contentText2 = context
                .getString(R.string.host_rosemary_strings_notifi_firmware_reboot_tips_txt);
        expandViews.setTextViewText(R.id.noti_content_2_textview, contentText2);
        // ReadMore Button
        String readMore = context.getString(R.string.host_rosemary_strings_notifi_firmware_readmore_txt);
        expandViews.setTextViewText(R.id.noti_readmore_textview, readMore);
        Intent intent = new Intent(context, RootActivity.class);
        intent.putExtra("com.velnenor.android.hostapp.sbh56.START_FROM_NOTI_TO_OPEN_LANDING_VIEW", true);
        // With request code 0 and no flags, the system hands back an existing matching
        // PendingIntent as is. Matching is by Intent.filterEquals, which ignores extras and launch
        // flags.
        PendingIntent landingPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        expandViews.setOnClickPendingIntent(R.id.noti_readmore_textview, landingPendingIntent);
        // The read-more text and the whole layout share one PendingIntent, so tapping either opens
        // the landing view.
        expandViews.setOnClickPendingIntent(R.id.noti_main_layout, landingPendingIntent);
        // UpdateNow Button
        String updateNow = context.getString(R.string.host_rosemary_strings_notifi_firmware_update_txt);
        expandViews.setTextViewText(R.id.noti_updatenow_textview, updateNow);
        Intent updateIntent = new Intent(context, RequestUpdateFWReceiver.class);
        // An explicit component plus a fixed action string lets RequestUpdateFWReceiver tell this
        // request apart from other broadcasts.
        updateIntent.setAction("com.velnenor.android.hostapp.sbh56.UPDATE_FW_ACTION");
        // A broadcast PendingIntent starts the update without opening any activity.
        PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, 0);
        expandViews.setOnClickPendingIntent(R.id.noti_updatenow_textview, updatePendingIntent);
        displayBattery(expandViews, batteryState);
        // Used when the notification is expanded. The collapsed view is set separately with
        // setCustomContentView.
        notificationBuilder.setCustomBigContentView(expandViews);
    }

    /**
     * Builds the collapsed form of the firmware-available notification: title, description and
     * battery icon. A tap opens the landing view.
     */
    private static void setupFWUpdateCollapseView(Context context, int battery, Builder notificationBuilder) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.notification_fw_update_collapse_view);
        BatteryState batteryState = BatteryState.getBatteryStateBy(battery);
        LogUtil.info(TAG+"====================================");
        LogUtil.info(TAG + "setupFWUpdateCase>> batteryState: " + batteryState);
        // Small Icon
        notificationBuilder.setSmallIcon(R.drawable.host_rosemary_notifi_icon);
        LogUtil.debug(TAG + "setupFWUpdateCase>> no display ticker icon");
        // Show Texts when show up HeadsUp
        LogUtil.debug(TAG + "setupFWUpdateCase>> no display ticker text");
        // Big Icon
        views.setImageViewResource(R.id.noti_icon_image_view,
                R.drawable.host_rosemary_notifi_icon);
        // Big View Title
        String contentTitle = context.getString(R.string.host_rosemary_app_name_txt);
        views.setTextViewText(R.id.noti_title_textview, contentTitle);
        // Big View Content
        String contentText = context
                .getString(R.string.host_rosemary_strings_notifi_firmware_descip_txt);
        views.setTextViewText(R.id.noti_content_textview, contentText);
        // Right Battery Icon
        displayBattery(views, batteryState);

        Intent intent = new Intent(context, RootActivity.class);
        intent.putExtra("com.velnenor.android.hostapp.sbh56.START_FROM_NOTI_TO_OPEN_LANDING_VIEW", true);
        // SINGLE_TOP with CLEAR_TOP reuses an existing RootActivity instead of stacking a new one
        // on top of it.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent landingPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.noti_main_layout, landingPendingIntent);

        notificationBuilder.setCustomContentView(views);
    }

    /**
     * Offers a firmware update only above the LOW_0_TO_15 band. At low battery it shows the
     * ordinary connected notification, which carries the low-battery text.
     */
    private static void setupFWUpdateCase(Context context, int battery, Builder notificationBuilder){
        BatteryState batteryState = BatteryState.getBatteryStateBy(battery);
        if(batteryState == BatteryState.LOW_0_TO_15){
            LogUtil.info(TAG + "setupFWUpdatingCase>> Low battery state...");
            setupConnectedCase(context, battery, notificationBuilder);
        }else {
            // The collapsed and expanded views go onto the same builder, so the user sees the
            // short form first and the update actions after expanding.
            setupFWUpdateCollapseView(context, battery, notificationBuilder);
            setupFWUpdateExpandView(context, battery, notificationBuilder);
        }
    }

    /**
     * Reads the UI state a second time. getNotification calls this only for the two updating
     * states, so the charging branch is taken only when this second read gives a different value
     * from the one that chose the case.
     */
    private static void setupFWUpdatingCase(Context context, int battery, Builder notificationBuilder) {
        UIState state = UIState.getUIState(context);
        if(state == UIState.CONNECTED_CHARGING){
            LogUtil.info(TAG + "setupFWUpdatingCase>> Charging state...");
            setupFWChargingCase(context, battery, notificationBuilder);
        }else {
            BatteryState batteryState = BatteryState.getBatteryStateBy(battery);
            // The low-battery fallback matches setupFWUpdateCase, so the low-battery text replaces
            // update progress.
            if(batteryState == BatteryState.LOW_0_TO_15){
                LogUtil.info(TAG + "setupFWUpdatingCase>> Low battery state...");
                setupConnectedCase(context, battery, notificationBuilder);
            }else{
                LogUtil.info(TAG + "setupFWUpdatingCase>> normal state...");
                setupFWUpdatingNormalCase(context, battery, notificationBuilder);
            }
        }
    }

    /**
     * Shows the reboot tip while an update is in progress, using the plain layout and the landing
     * click.
     */
    private static void setupFWUpdatingNormalCase(Context context, int battery, Builder notificationBuilder){
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_view);
        BatteryState batteryState = BatteryState.getBatteryStateBy(battery);
        LogUtil.info(TAG+"====================================");
        LogUtil.info(TAG + "setupFWUpdateCase>> batteryState: " + batteryState);
        // Small Icon
        notificationBuilder.setSmallIcon(R.drawable.host_rosemary_notifi_icon);
        LogUtil.debug(TAG + "setupFWUpdateCase>> no display ticker icon");
        // Show Texts when show up HeadsUp
        LogUtil.debug(TAG + "setupFWUpdateCase>> no display ticker text");

        // Big Icon
        views.setImageViewResource(R.id.noti_icon_image_view,
                R.drawable.host_rosemary_notifi_icon);
        // Big View Title
        String contentTitle = context.getString(R.string.host_rosemary_app_name_txt);
        views.setTextViewText(R.id.noti_title_textview, contentTitle);
        // Big View Content
        String content = context
                .getString(R.string.host_rosemary_strings_notifi_firmware_reboot_tips_txt);
        views.setTextViewText(R.id.noti_content_textview, content);
        // Right Battery Icon
        displayBattery(views, batteryState);

        setUpIntentOpenLandingView(context, views);

        // setContent sets only the ordinary content view. No expanded view is attached for this
        // state.
        notificationBuilder.setContent(views);
    }

    /**
     * Reports a finished update. The small status-bar icon switches to the completion image, while
     * the large icon inside the layout stays the app icon.
     */
    private static void setupFWUpdateCompleteCase(Context context, int battery, Builder notificationBuilder) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.notification_complete_view);
        BatteryState batteryState = BatteryState.getBatteryStateBy(battery);
        LogUtil.info(TAG+"====================================");
        LogUtil.info(TAG + "setupFWUpdateCase>> batteryState: " + batteryState);
        // Small Icon
        notificationBuilder.setSmallIcon(R.drawable.host_rosemary_firmware_update_complete_image);
        LogUtil.debug(TAG + "setupFWUpdateCase>> no display ticker icon");
        // Show Texts when show up HeadsUp
        LogUtil.debug(TAG + "setupFWUpdateCase>> no display ticker text");
        // Big Icon
        views.setImageViewResource(R.id.noti_icon_image_view,
                R.drawable.host_rosemary_notifi_icon);
        // Big View Title
        String contentTitle = context.getString(R.string.host_rosemary_app_name_txt);
        views.setTextViewText(R.id.noti_title_textview, contentTitle);
        // Big View Content
        String content = context
                .getString(R.string.host_rosemary_strings_notifi_firmware_complete_txt);
        views.setTextViewText(R.id.noti_content_textview, content);
        // Right Battery Icon
        displayBattery(views, batteryState);

        setUpIntentOpenLandingView(context, views);

        notificationBuilder.setContent(views);
    }

    /**
     * Reports a failed update in the same way, with the failure image as the small icon and
     * failure text in the layout.
     */
    private static void setupFWUpdateFailureCase(Context context, int battery, Builder notificationBuilder) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.notification_view);
        // Small Icon
        notificationBuilder.setSmallIcon(R.drawable.host_rosemary_firmware_update_failure_image);
        LogUtil.debug(TAG + "setupFWUpdateCompleteCase>> no display ticker icon");
        // Show Texts when show up HeadsUp
        LogUtil.debug(TAG + "setupFWUpdateCompleteCase>> no display ticker text");
        // Big Icon
        views.setImageViewResource(R.id.noti_icon_image_view,
                R.drawable.host_rosemary_notifi_icon);
        // Big View Title
        String contentTitle = context.getString(R.string.host_rosemary_app_name_txt);
        views.setTextViewText(R.id.noti_title_textview, contentTitle);
        // Big View Content
        String content = context
                .getString(R.string.host_rosemary_strings_notifi_firmware_failure_txt);
        views.setTextViewText(R.id.noti_content_textview, content);
        // Right Battery Icon
        BatteryState batteryState = BatteryState.getBatteryStateBy(battery);
        displayBattery(views, batteryState);

        setUpIntentOpenLandingView(context, views);

        notificationBuilder.setContent(views);
    }

    /**
     * Charging during an update shows the firmware-available collapsed layout with a landing
     * click, plus the expanded update view. The expanded view lets the update-now action be used
     * from this state too.
     */
    private static void setupFWChargingCase(Context context, int battery, Builder notificationBuilder) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.notification_fw_update_collapse_view);
        BatteryState batteryState = BatteryState.getBatteryStateBy(battery);
        LogUtil.info(TAG+"====================================");
        LogUtil.info(TAG + "setupFWUpdateCase>> batteryState: " + batteryState);
        // Small Icon
        notificationBuilder.setSmallIcon(R.drawable.host_rosemary_notifi_icon);
        LogUtil.debug(TAG + "setupFWUpdateCase>> no display ticker icon");
        // Show Texts when show up HeadsUp
        LogUtil.debug(TAG + "setupFWUpdateCase>> no display ticker text");
        // Big Icon
        views.setImageViewResource(R.id.noti_icon_image_view,
                R.drawable.host_rosemary_notifi_icon);
        // Big View Title
        String contentTitle = context.getString(R.string.host_rosemary_app_name_txt);
        views.setTextViewText(R.id.noti_title_textview, contentTitle);
        // Big View Content
        String contentText = context
                .getString(R.string.host_rosemary_strings_notifi_firmware_descip_txt);
        views.setTextViewText(R.id.noti_content_textview, contentText);
        // Right Battery Icon
        displayBattery(views, batteryState);

        setUpIntentOpenLandingView(context, views);

        notificationBuilder.setCustomContentView(views);
        // This sets the same small icon again and adds the expanded view on top of the collapsed
        // one set just above.
        setupFWUpdateExpandView(context, battery, notificationBuilder);
    }

    /**
     * Charging ignores the battery level. The right-hand icon is always the 100 drawable, and no
     * BatteryState is looked up.
     */
    private static void setupChargingCase(Context context, Builder notificationBuilder) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_view);
        // Small Icon
        notificationBuilder.setSmallIcon(R.drawable.host_rosemary_notifi_icon);
        // Big Icon
        views.setImageViewResource(R.id.noti_icon_image_view,
                R.drawable.host_rosemary_notifi_icon);
        // Big View Title
        String contentTitle = context.getString(R.string.host_rosemary_app_name_txt);
        views.setTextViewText(R.id.noti_title_textview, contentTitle);
        // Big View Content
        String content = context.getString(R.string.host_rosemary_strings_landing_status_txt);
        views.setTextViewText(R.id.noti_content_textview, content);
        // Right Battery Icon
        views.setViewVisibility(R.id.noti_right_icon_imageview, View.VISIBLE);
        views.setImageViewResource(R.id.noti_right_icon_imageview,
                R.drawable.host_rosemary_notifi_battery_100_icon);

        setUpIntentOpenLandingView(context, views);
        notificationBuilder.setContent(views);
    }

    /**
     * Builds the keyboard heads-up. Unlike the other states, tapping it opens SWKeySettingActivity
     * instead of the landing view.
     */
    private static void setupConnectedHardwareKeyboardOnCase(Context context, int battery,
            Builder notificationBuilder){
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.notification_hard_ware_keyboard_on_view);
        BatteryState batteryState = BatteryState.getBatteryStateBy(battery);
        LogUtil.info(TAG + "====================================");
        LogUtil.info(TAG + "setupConnectedCase>> batteryState: " + batteryState);
       // Small Icon
        notificationBuilder.setSmallIcon(R.drawable.host_rosemary_notifi_icon);
        // This check only decides whether a debug line is logged. The notification is the same for
        // every band.
        if (batteryState != BatteryState.LOW_0_TO_15) {
            LogUtil.debug(TAG + "setupConnectedCase>> no display ticker icon");
        }
        // Show Texts when show up HeadsUp
        String tickerText = "SBH56 is connected";
        LogUtil.debug(TAG + "setupConnectedCase>> tickerText: " + tickerText);
        notificationBuilder.setTicker(tickerText);
        // Big Icon
        views.setImageViewResource(R.id.noti_icon_image_view,
                R.drawable.host_rosemary_notifi_icon);
        // Big View Title
        String contentTitle = context.getString(R.string.host_rosemary_app_name_txt);
        views.setTextViewText(R.id.noti_title_textview, contentTitle);
        // Big View Content
        String content = context.getString(R.string.host_rosemary_strings_headsup_txt);
        views.setTextViewText(R.id.noti_content_textview, content);
        // Right Battery Icon
        displayBattery(views, batteryState);

        // Main View
        Intent intent = new Intent(context, SWKeySettingActivity.class);
        // NEW_TASK is needed to start an activity outside an activity context. CLEAR_TOP removes
        // any activities above an existing SWKeySettingActivity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentPendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        views.setOnClickPendingIntent(R.id.noti_main_layout, contentPendingIntent);

        notificationBuilder.setContent(views);

    }

    /**
     * Builds the ordinary connected notification. The firmware cases also use it as their
     * low-battery fallback, so changing it affects those states.
     */
    private static void setupConnectedCase(Context context, int battery, Builder notificationBuilder) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_view);
        BatteryState batteryState = BatteryState.getBatteryStateBy(battery);
        LogUtil.info(TAG+"====================================");
        LogUtil.info(TAG + "setupConnectedCase>> batteryState: " + batteryState);
        // Small Icon
        notificationBuilder.setSmallIcon(R.drawable.host_rosemary_notifi_icon);
        if (batteryState != BatteryState.LOW_0_TO_15) {
            LogUtil.debug(TAG + "setupConnectedCase>> no display ticker icon");
        }
        // Show Texts when show up HeadsUp
        String tickerText = "SBH56 is connected";
        LogUtil.debug(TAG + "setupConnectedCase>> tickerText: " + tickerText);
        notificationBuilder.setTicker(tickerText);
        // Big Icon
        views.setImageViewResource(R.id.noti_icon_image_view,
                R.drawable.host_rosemary_notifi_icon);

        setUpIntentOpenLandingView(context, views);

        // Big View Title
        String contentTitle = context.getString(R.string.host_rosemary_app_name_txt);
        views.setTextViewText(R.id.noti_title_textview, contentTitle);
        // Big View Content
        String content = null;
        // NO_BATTERY, LOW_0_TO_15 and FULL_81_TO_100 get fixed strings. Every other band passes
        // its batteryLevel value as the single argument to the status format string.
        switch (batteryState) {
            case NO_BATTERY:
                content = context.getString(R.string.host_rosemary_strings_landing_status_txt);
                break;
            case LOW_0_TO_15:
                content = context.getString(R.string.host_rosemary_strings_notifi_lowbattery_txt);
                break;
            case FULL_81_TO_100:
                content = context.getString(R.string.host_rosemary_strings_notifi_fullbattery_txt);
                break;
            default:
                content = String.format(
                        context.getString(R.string.host_rosemary_strings_notifi_status_txt),
                        String.valueOf(batteryState.batteryLevel));
        }
        views.setTextViewText(R.id.noti_content_textview, content);
        // Right Battery Icon
        displayBattery(views, batteryState);

        notificationBuilder.setContent(views);
    }

    /**
     * Shows the incomplete-connection text with the battery icon and the landing click. The caller
     * resets the heads-up counter for this state.
     */
    private static void setupIncompleteConnectionCase(Context context, int battery, Builder notificationBuilder) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_view);
        BatteryState batteryState = BatteryState.getBatteryStateBy(battery);
        LogUtil.info(TAG+"====================================");
        LogUtil.info(TAG + "setupConnectedCase>> batteryState: " + batteryState);
        // Small Icon
        notificationBuilder.setSmallIcon(R.drawable.host_rosemary_notifi_icon);

        // Big Icon
        views.setImageViewResource(R.id.noti_icon_image_view, R.drawable.host_rosemary_notifi_icon);
        // Big View Title
        String contentTitle = context.getString(R.string.host_rosemary_app_name_txt);
        views.setTextViewText(R.id.noti_title_textview, contentTitle);
        // Big View Content
        String content = context
                .getString(R.string.host_rosemary_strings_notifi_incomplete_connection_txt);
        views.setTextViewText(R.id.noti_content_textview, content);

        // Right Battery Icon
        displayBattery(views, batteryState);
        setUpIntentOpenLandingView(context, views);
        notificationBuilder.setContent(views);
    }

    /**
     * Uses the disconnect icons and does not read the battery, because the right-hand battery view
     * is hidden in this state.
     */
    private static void setupDisconnectedCase(Context context, Builder notificationBuilder) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_view);
        LogUtil.info(TAG+"====================================");
        LogUtil.info(TAG + "setupDisconnectedCase>> setup");
        // Small Icon
        notificationBuilder
                .setSmallIcon(R.drawable.host_rosemary_notifi_disconnect_icon);
        // Show Texts when show up HeadsUp
        LogUtil.debug(TAG + "setupDisconnectedCase>> no display ticker icon");
        String tickerText = "SBH56 is disconnected";
        LogUtil.debug(TAG + "setupDisconnectedCase>> tickerText: " + tickerText);
        notificationBuilder.setTicker(tickerText);
        // Big Icon
        views.setImageViewResource(R.id.noti_icon_image_view,
                R.drawable.host_rosemary_notifi_disconnect_icon);
        // Big View Title
        String contentTitle = context.getString(R.string.host_rosemary_app_name_txt);
        views.setTextViewText(R.id.noti_title_textview, contentTitle);
        // Big View Content
        String content = context.getString(R.string.host_rosemary_strings_notifi_disconnect_txt);
        views.setTextViewText(R.id.noti_content_textview, content);
        // Right Battery Icon
        views.setViewVisibility(R.id.noti_right_icon_imageview, View.GONE);

        notificationBuilder.setContent(views);
    }

    /**
     * Shows that the camera shutter is disabled. The caller passes no battery value, so the
     * battery is read here, and the icon is drawn as a faded bitmap instead of a drawable
     * resource.
     */
    private static void setupCameraShutterDisableCase(Context context, Builder notificationBuilder) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_view);
        LogUtil.info(TAG+"====================================");
        LogUtil.info(TAG + "setupCameraShutterDisableCase>> setup");
        // Small Icon
        notificationBuilder
                .setSmallIcon(R.drawable.host_rosemary_notifi_2_device_icon);
        // Show Texts when show up HeadsUp
        LogUtil.debug(TAG + "setupCameraShutterDisableCase>> no display ticker icon");
        LogUtil.debug(TAG + "setupCameraShutterDisableCase>> no display ticker text");
        // Big Icon
        views.setImageViewResource(R.id.noti_icon_image_view,
                R.drawable.host_rosemary_notifi_2_device_icon);
        // Big View Title
        String contentTitle = context.getString(R.string.host_rosemary_app_name_txt);
        views.setTextViewText(R.id.noti_title_textview, contentTitle);
        // Big View Content
        String content = context.getString(R.string.host_rosemary_strings_notifi_2_device_status_txt);
        views.setTextViewText(R.id.noti_content_textview, content);
        // Right Battery Icon

        int battery = BatteryUtil.getDeviceBattery(context);
        BatteryState batteryState = BatteryState.getBatteryStateBy(battery);
        // The check comes before the mapping lookup because NO_BATTERY has no entry in
        // sBatteryResourceMapping.
        if(batteryState == BatteryState.NO_BATTERY){
            views.setViewVisibility(R.id.noti_right_icon_imageview, View.GONE);
        }else {
            views.setViewVisibility(R.id.noti_right_icon_imageview, View.VISIBLE);

            Bitmap originalBitmap = BitmapFactory.decodeResource(context.getResources(),
                    sBatteryResourceMapping.get(batteryState).batteryResource);
            // Alpha 90 out of 255 keeps about 35% of each pixel's opacity, which dims the battery
            // icon compared with the other states.
            Bitmap noti_icon = adjustOpacity(originalBitmap, 90);

            // The bitmap itself is placed into the RemoteViews, rather than a resource id, because
            // the dimmed image exists only in memory.
            views.setImageViewBitmap(R.id.noti_right_icon_imageview, noti_icon);
        }

        // Tapping still opens the landing view, as in the connected states.
        setUpIntentOpenLandingView(context, views);

        notificationBuilder.setContent(views);
    }

    /**
     * Shared by most states to set the right-hand battery icon. NO_BATTERY hides the view; any
     * other band is made visible and shows its mapped drawable. A band missing from the mapping
     * would make type null.
     */
    private static void displayBattery(RemoteViews views, BatteryState batteryState) {
        if (batteryState == BatteryState.NO_BATTERY) {
            views.setViewVisibility(R.id.noti_right_icon_imageview, View.GONE);
        } else {
            views.setViewVisibility(R.id.noti_right_icon_imageview, View.VISIBLE);
            BatteryResourceType type = sBatteryResourceMapping.get(batteryState);
            views.setImageViewResource(R.id.noti_right_icon_imageview, type.batteryResource);
        }
    }

    /**
     * Gives the layout's main view a tap that opens RootActivity with the landing extra and no
     * launch flags.
     */
    private static void setUpIntentOpenLandingView(Context context, RemoteViews views) {
        Intent intent = new Intent(context, RootActivity.class);
        intent.putExtra("com.velnenor.android.hostapp.sbh56.START_FROM_NOTI_TO_OPEN_LANDING_VIEW", true);
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                    0, intent, 0);
        views.setOnClickPendingIntent(R.id.noti_main_layout, contentIntent);
    }

    /**
     * Scales every pixel's alpha to opacity/255. An immutable bitmap, such as one from
     * decodeResource, is first copied as ARGB_8888, which gives a writable image with an alpha
     * channel; a mutable input is changed in place.
     */
    private static Bitmap adjustOpacity(Bitmap bitmap, int opacity) {
        Bitmap mutableBitmap;

        if (bitmap.isMutable()) {
            mutableBitmap = bitmap;
        } else {
            mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }

        Canvas canvas = new Canvas(mutableBitmap);
        // Masking to 0–255 and shifting into the alpha byte gives a colour with zero RGB. For 90
        // that is 0x5A000000.
        int colour = (opacity & 0xFF) << 24;
        // DST_IN keeps the bitmap's colours and multiplies each pixel's alpha by the source alpha.
        // An opaque pixel becomes alpha 90, and a fully transparent one stays 0.
        canvas.drawColor(colour, PorterDuff.Mode.DST_IN);

        return mutableBitmap;
    }

}
