/*
 * Drives the ad classes end to end on a Robolectric activity. Each test starts an AdSystem through
 * TestSupport.Start with a parameter map that enables Chartboost for interstitials and InMobi for
 * banners. It then builds Interstitials or Banners, attaches a Recorder, and checks the recorded
 * callbacks and the children of the banner layout. JUnit builds a fresh map and recorder for every
 * test, so a test may remove or overwrite entries before it calls Start. Banner results are
 * checked only after the main looper is idled, which is why refreshing goes through the Refresh
 * helper.
 */
package com.obvovel.adsystem;

import static com.obvovel.adsystem.TestSupport.NewActivity;
import static com.obvovel.adsystem.TestSupport.Start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.inmobi.sdk.InMobiSdk;
import com.obvovel.adsystem.Parameters.EFlags;
import com.obvovel.adsystem.Parameters.EKey;
import com.obvovel.adsystem.Parameters.EProviders;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Chartboost interstitials through Interstitials and InMobi banners through Banners. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Turns each interstitial and banner callback into the event name followed by the provider, in
     * call order, so a whole sequence can be compared with one List.of. Banner failures use the
     * prefix BannersLoadFailed so they cannot be confused with the interstitial LoadFailed.
     */
    static class Recorder implements Interstitials.IInterstitials, Banners.IBanners {
        final List<String> calls = new ArrayList<>();

        public void OnInterstitialsLoadStarted(EProviders provider) { calls.add("LoadStarted " + provider); }
        public void OnInterstitialsLoadCompleted(EProviders provider) { calls.add("LoadCompleted " + provider); }
        public void OnInterstitialsLoadFailed(EProviders provider) { calls.add("LoadFailed " + provider); }
        public void OnInterstitialsShow(EProviders provider) { calls.add("Show " + provider); }
        public void OnInterstitialsHide(EProviders provider) { calls.add("Hide " + provider); }
        public void OnBannersLoaded(EProviders provider) { calls.add("Loaded " + provider); }
        public void OnBannersLoadFailed(EProviders provider) { calls.add("BannersLoadFailed " + provider); }
        public void OnBannersOpen(EProviders provider) { calls.add("Open " + provider); }
        public void OnBannersClose(EProviders provider) { calls.add("Close " + provider); }
    }

    /**
     * Keys are either a provider's asInt shifted left by 8 (a provider whose asInt is 2 would get
     * key 512), mapped to its EFlags, or an EKey constant mapped to a string setting.
     */
    private final Map<Integer, Object> parameters = new HashMap<>();
    private final Recorder recorder = new Recorder();
    private Activity activity;
    private LinearLayout layout;

    @Before
    public void setUp() {
        // The layout becomes the content view so its children can be inspected; StartBanners also
        // passes it to the AdSystem as the banners layout.
        activity = NewActivity();
        layout = new LinearLayout(activity);
        activity.setContentView(layout);
        // Chartboost is enabled for interstitials only and InMobi for banners only, each with the
        // ids it needs; tests remove or replace entries to check when a provider is left unbuilt.
        parameters.put(EProviders.CHARTBOOST.asInt() << 8, EFlags.INTERSTITIALS);
        parameters.put(EKey.CHARTBOOST_ID, "cb-id");
        parameters.put(EKey.CHARTBOOST_SIGNATURE, "cb-signature");
        parameters.put(EProviders.INMOBI.asInt() << 8, EFlags.BANNERS);
        parameters.put(EKey.INMOBI_APP_ID, "account");
        parameters.put(EKey.INMOBI_PLACEMENT_ID, "12345");
    }

    /**
     * The layout is passed so InMobi banners have a place to go, and the recorder is attached only
     * after Start, so only calls made by this Banners instance are recorded.
     */
    private Banners StartBanners() throws Exception {
        Start(activity, AdSystem.EMarket.GOOGLE, parameters, layout);
        Banners banners = new Banners();
        banners.AddListener(recorder);
        return banners;
    }

    /**
     * Idling the main looper runs the work the refresh posted there, so callbacks reach the
     * recorder before the caller asserts.
     */
    private static void Refresh(Banners banners) {
        banners.Refresh();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Interstitials
    // ---------------------------------------------------------------------------------------------

    @Test
    public void interstitialLoadsShowsAndHides() throws Exception {
        // No banners layout is needed for interstitials. With no looper idling after Load and
        // Show, the expected four entries must arrive during those two calls: Load reports start
        // and completion, and Show reports both show and hide.
        Start(activity, AdSystem.EMarket.GOOGLE, parameters, null);
        Interstitials interstitials = new Interstitials();
        interstitials.AddListener(recorder);
        interstitials.Load();
        interstitials.Show();
        assertEquals(List.of("LoadStarted CHARTBOOST", "LoadCompleted CHARTBOOST", "Show CHARTBOOST", "Hide CHARTBOOST"),
                recorder.calls);
    }

    @Test
    public void showingWithNothingCachedFailsAndARemovedListenerHearsNothing() throws Exception {
        Start(activity, AdSystem.EMarket.GOOGLE, parameters, null);
        Interstitials interstitials = new Interstitials();
        interstitials.AddListener(recorder);
        // Show with nothing loaded is reported as a load failure, not as a show.
        interstitials.Show();
        assertEquals(List.of("LoadFailed CHARTBOOST"), recorder.calls);
        // After removal, a full Load and Show must add nothing, so the earlier failure stays the
        // only entry.
        interstitials.RemoveListener(recorder);
        interstitials.Load();
        interstitials.Show();
        assertEquals(1, recorder.calls.size());
    }

    @Test
    public void aMissingSignatureBuildsNoChartboost() throws Exception {
        // Without the signature, Chartboost gets no provider parameters at all, and
        // GetProviderParameters returns null.
        parameters.remove(EKey.CHARTBOOST_SIGNATURE);
        assertNull(Start(activity, AdSystem.EMarket.GOOGLE, parameters, null).GetProviderParameters("chartboost"));
    }

    // Banners
    // ---------------------------------------------------------------------------------------------

    @Test
    public void bannerRefreshesAndShowsAloneInTheLayout() throws Exception {
        Banners banners = StartBanners();
        // An unrelated view is added first so the test can check that Show leaves the banner as
        // the layout's only child.
        layout.addView(new View(activity));
        Refresh(banners);
        assertEquals(List.of("Loaded INMOBI"), recorder.calls);
        banners.Show();
        assertEquals(1, layout.getChildCount());
        assertTrue(layout.getChildAt(0) instanceof com.inmobi.ads.InMobiBanner);
        // Hide removes the banner, and the layout stays empty because Show already dropped the
        // unrelated view.
        banners.Hide();
        assertEquals(0, layout.getChildCount());
    }

    @Test
    public void aFailedLoadMakesTheBannerUnavailableAndAnEarlyRefreshChangesNothing() throws Exception {
        Banners banners = StartBanners();
        // The second refresh follows the first at once, and the recorder still holds a single
        // Loaded, so a refresh this early neither reloads nor reports.
        Refresh(banners);
        Refresh(banners);
        assertEquals(List.of("Loaded INMOBI"), recorder.calls);
        banners.Show();
        assertEquals(1, layout.getChildCount());

        banners.Hide();
        // Re-initialising the InMobi SDK with a null account makes the next refresh report
        // BannersLoadFailed, after which Show adds no view.
        InMobiSdk.init(activity, null);
        Refresh(banners);
        assertEquals(List.of("Loaded INMOBI", "BannersLoadFailed INMOBI"), recorder.calls);
        banners.Show();
        assertEquals(0, layout.getChildCount());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theSlotSizeFollowsTheLayoutWidth() throws Exception {
        // The layout is 1000 pixels wide before Start. At xhdpi (density 2) the expected slot of
        // 936 by 120 pixels is 468 by 60 dp.
        layout.layout(0, 0, 1000, 200);
        Banners banners = StartBanners();
        Refresh(banners);
        banners.Show();
        assertEquals(936, layout.getChildAt(0).getLayoutParams().width);
        assertEquals(120, layout.getChildAt(0).getLayoutParams().height);
    }

    @Test
    public void aBadPlacementBuildsNoInMobiAndNoLayoutLeavesItAdvertisersOnly() throws Exception {
        // Without a layout, InMobi is still built but its parameters report the Status
        // advertisers-only. With a layout, a placement id that is not numeric leaves InMobi
        // unbuilt.
        assertEquals("advertisers-only",
                Start(activity, AdSystem.EMarket.GOOGLE, parameters, null).GetProviderParameters("inmobi").getString("Status"));
        parameters.put(EKey.INMOBI_PLACEMENT_ID, "abc");
        assertNull(Start(activity, AdSystem.EMarket.GOOGLE, parameters, layout).GetProviderParameters("inmobi"));
    }
}
