/*
 * Gives tests a fresh Robolectric activity and an AdSystem started on it once static state left by
 * earlier tests is cleared. It also provides a polling wait that keeps the main looper running.
 */
package com.obvovel.adsystem;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/**
 * Starts an AdSystem on a Robolectric activity as a game does, once the process-wide state an
 * earlier test left (cached providers, the device snapshot) is cleared.
 */
class TestSupport {

    static Activity NewActivity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static AdSystem Start(Activity activity, AdSystem.EMarket market, Map<Integer, Object> parameters,
                          LinearLayout bannersLayout) throws Exception {
        Provider.ClearInstances();
        // deviceIdGenerated is private, so reflection resets it. With GENERATED_DEVICE_ID also
        // emptied, Start can wait for a newly generated id.
        Field announced = Provider.class.getDeclaredField("deviceIdGenerated");
        announced.setAccessible(true);
        announced.setBoolean(null, false);
        Device.GENERATED_DEVICE_ID = "";
        Device.DEVICE_NAME = "Unknown device";
        AdSystem adSystem = new AdSystem(activity, market, parameters, bannersLayout);
        // Returns only once a device id is set, so callers can rely on it straight away.
        WaitFor(() -> !Device.GENERATED_DEVICE_ID.isEmpty());
        return adSystem;
    }

    /** Runs what other threads posted to the UI thread until the condition holds. */
    static void WaitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds. Each round idles the main looper so
        // posted work runs, and sleeps so other threads can progress.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
