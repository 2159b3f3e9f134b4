/*
 * Builds ExampleActivity with the backend system property in its intent, refreshes its
 * Communicator, and waits while idling the main looper until an offer callback arrives. It then
 * loads and shows an interstitial, refreshes and shows banners, and prints the banner layout's
 * child count and each provider's parameters. Finally it takes the Activity through pause, stop
 * and destroy.
 */
package com.obvovel.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs ExampleActivity against the back end at -Dbackend= (see README); not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class,
                new Intent().putExtra("backend", System.getProperty("backend"))).setup();
        ExampleActivity game = controller.get();

        game.communicator.Refresh();
        // Up to 1000 rounds of 10 ms. Idling lets callbacks posted to the main looper reach the
        // Activity.
        for (int i = 0; i < 1000 && !game.offersHeard; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no offers from " + System.getProperty("backend"), game.offersHeard);

        game.interstitials.Load();
        game.interstitials.Show();
        game.banners.Refresh();
        // The looper is idled before Show so the banner refresh can finish first.
        shadowOf(Looper.getMainLooper()).idle();
        game.banners.Show();
        System.out.println("Banner views in the layout: " + game.adSystem.GetBannersLayout().getChildCount());
        for (String name : new String[]{"AdColony", "Chartboost", "InMobi"})
            System.out.println(name + ": " + game.adSystem.GetProviderParameters(name));
        // Each step runs the Activity's overrides, which pass pause, stop and destroy on to the
        // AdSystem.
        controller.pause().stop().destroy();
    }
}
