package testutil;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;

import com.velnenor.android.hostapp.sbh56.activity.LandingViewActivity;
import com.velnenor.android.hostapp.sbh56.util.BatteryUtil;
import com.velnenor.android.hostapp.sbh56.util.BluetoothUtils;
import com.velnenor.android.hostapp.sbh56.util.PreferenceUtils;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import standin.Headset;
import standin.Host;

/**
 * Tests on a phone where the app has been started and the headset paired before: a new process,
 * the headset stand-in bonded, and what the first start and the first pairing left behind.
 */
public abstract class PairedPhone {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected Headset headset;

    @Before
    public void setUpPairedPhone() throws Exception {
        Host.reset();
        headset = Headset.install("8C:DE:52:00:56:01");
        headset.pair();
        PreferenceUtils.writeBoolean(app, "com.velnenor.android.hostapp.sbh56.KEY_START_THE_FIRST_TIME", false);
        PreferenceUtils.writeInt(app, "KEY_FOTA_TRANS_STATUS_CARD", 0);
        PreferenceUtils.writeBoolean(app,
                "com.velnenor.android.hostapp.sbh56.KEY_IS_CONNECTED_AT_PREVIOUS_TIME", true);
    }

    /**
     * Landing connects the paired headset, as a start after an earlier connection does; returns
     * once the headset's battery and firmware version have come in.
     */
    protected LandingViewActivity connect() throws Exception {
        LandingViewActivity landing = Robolectric.setupActivity(LandingViewActivity.class);
        soon(() -> BluetoothUtils.isConnected(app) && BatteryUtil.getDeviceBattery(app) >= 0
                && BluetoothUtils.getFWVersion(app) != null);
        Host.settle(500);
        assertTrue(headset.isLinked() && BluetoothUtils.isConnected(app));
        return landing;
    }

    public static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Lets the app run until the condition holds, for up to 10 s; true when it does. */
    public static boolean soon(BooleanSupplier condition) throws InterruptedException {
        for (int t = 0; t < 10000 && !condition.getAsBoolean(); t += 100)
            Host.settle(100);
        return condition.getAsBoolean();
    }

    public static boolean showsSoon(Activity activity, int id) throws InterruptedException {
        return soon(() -> shown(activity, id));
    }
}
