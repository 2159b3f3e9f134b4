/*
 * Shows how a game wires the library into an Activity. onCreate builds the settings map, the
 * AdSystem over a banner layout, a Communicator to the back end named in the intent, and Offers,
 * Interstitials and Banners with this Activity as their listener, then calls OnCreate. Every
 * lifecycle step and every activity or permission result is passed on to the AdSystem. The
 * listener methods print each event, and the two offer callbacks set offersHeard, which ExampleRun
 * polls.
 */
package com.obvovel.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Banners;
import com.obvovel.adsystem.Communicator;
import com.obvovel.adsystem.Connection;
import com.obvovel.adsystem.Interstitials;
import com.obvovel.adsystem.Offers;
import com.obvovel.adsystem.Parameters.EFlags;
import com.obvovel.adsystem.Parameters.EKey;
import com.obvovel.adsystem.Parameters.EProviders;

import java.util.HashMap;
import java.util.Map;

/**
 * A game's Activity using the library as the README tells: the back end's address comes in the
 * intent's "backend" extra, and each call the library makes is printed.
 */
public class ExampleActivity extends Activity implements Offers.IOffers, Interstitials.IInterstitials, Banners.IBanners {

    AdSystem adSystem;
    Communicator communicator;
    Interstitials interstitials;
    Banners banners;
    /**
     * Volatile because ExampleRun reads it while offer callbacks may set it from another thread.
     */
    volatile boolean offersHeard = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is both the content view and the banners layout handed to the AdSystem.
        LinearLayout bannersLayout = new LinearLayout(this);
        setContentView(bannersLayout);

        Map<Integer, Object> settings = new HashMap<>();
        // AdColony gets flags 0 and its app and video zone ids. Chartboost is enabled for
        // interstitials and InMobi for banners, each with the ids the tests show it needs.
        settings.put(EProviders.ADCOLONY.asInt() << 8, 0);
        settings.put(EKey.ADCOLONY_APP_ID, "example-app");
        settings.put(EKey.ADCOLONY_VIDEO_ZONE_ID, "example-zone");
        settings.put(EProviders.CHARTBOOST.asInt() << 8, EFlags.INTERSTITIALS);
        settings.put(EKey.CHARTBOOST_ID, "example-id");
        settings.put(EKey.CHARTBOOST_SIGNATURE, "example-signature");
        settings.put(EProviders.INMOBI.asInt() << 8, EFlags.BANNERS);
        settings.put(EKey.INMOBI_APP_ID, "example-account");
        settings.put(EKey.INMOBI_PLACEMENT_ID, "1234567890");
        adSystem = new AdSystem(this, AdSystem.EMarket.GOOGLE, settings, bannersLayout);

        // The address comes from the backend extra, which ExampleRun fills from the backend system
        // property.
        communicator = new Communicator(new Connection(getIntent().getStringExtra("backend")));
        new Offers(communicator, this);
        interstitials = new Interstitials();
        interstitials.AddListener(this);
        banners = new Banners();
        banners.AddListener(this);
        // OnCreate comes last, once the Communicator, the modules and every listener are in place.
        adSystem.OnCreate();
    }

    // The lifecycle and permission results, forwarded to the AdSystem
    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onStart() {
        super.onStart();
        adSystem.OnStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adSystem.OnResume();
    }

    @Override
    protected void onPause() {
        // Pause, stop and destroy reach the AdSystem before super runs, while start and resume
        // reach it after super.
        adSystem.OnPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        adSystem.OnStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        adSystem.OnDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        adSystem.OnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        adSystem.OnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // What the library tells the game
    // ---------------------------------------------------------------------------------------------

    public void OnOffersUpdate(int offerId, int type, int time, String offerData) {
        // time is printed as minutes left, matching the way Offers reduces cached times by whole
        // minutes.
        System.out.println("Offer " + offerId + ": type " + type + ", " + time + " minutes left, " + offerData);
        offersHeard = true;
    }

    public void OnOffersExpired() {
        System.out.println("Offer expired");
        offersHeard = true;
    }

    public void OnOffersUpdateNext(int offerType, int offerStart) {
        // Leaves offersHeard alone, so only an update or an expiry ends ExampleRun's wait.
        System.out.println("Next offer: type " + offerType + " in " + offerStart + " minutes");
    }

    public void OnInterstitialsLoadStarted(EProviders provider) { System.out.println("Interstitial load started: " + provider); }
    public void OnInterstitialsLoadCompleted(EProviders provider) { System.out.println("Interstitial loaded: " + provider); }
    public void OnInterstitialsLoadFailed(EProviders provider) { System.out.println("Interstitial load failed: " + provider); }
    public void OnInterstitialsShow(EProviders provider) { System.out.println("Interstitial shown: " + provider); }
    public void OnInterstitialsHide(EProviders provider) { System.out.println("Interstitial hidden: " + provider); }
    public void OnBannersLoaded(EProviders provider) { System.out.println("Banner loaded: " + provider); }
    public void OnBannersLoadFailed(EProviders provider) { System.out.println("Banner load failed: " + provider); }
    public void OnBannersOpen(EProviders provider) { System.out.println("Banner opened: " + provider); }
    public void OnBannersClose(EProviders provider) { System.out.println("Banner closed: " + provider); }
}
