/*
 * Gives the game one front for every provider that serves interstitials. Like Banners, it builds
 * its providers from the current AdSystem's parameters, here with the INTERSTITIALS flag and
 * IInterstitialsService, so an AdSystem must exist first. Listeners and Load reach every provider,
 * but Show is passed to the first one only.
 */
package com.obvovel.adsystem;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.obvovel.adsystem.Parameters.EFlags;
import com.obvovel.adsystem.Parameters.EProviders;
import com.obvovel.adsystem.modulesservices.IInterstitialsService;

import java.util.List;

/**
 * Interstitials of every provider built with the INTERSTITIALS flag.
 */
@Keep
public class Interstitials {

    /**
     * Each callback names its source provider, because the same listener is added to every
     * provider.
     */
    @Keep
    public interface IInterstitials {
        void OnInterstitialsLoadStarted(@NonNull EProviders provider);

        void OnInterstitialsLoadCompleted(@NonNull EProviders provider);

        void OnInterstitialsLoadFailed(@NonNull EProviders provider);

        void OnInterstitialsShow(@NonNull EProviders provider);

        void OnInterstitialsHide(@NonNull EProviders provider);
    }

    // ---------------------------------------------------------------------------------------------

    @NonNull
    private final List<IInterstitialsService> providers;

    @Keep
    public Interstitials() {
        providers = Provider.BuildAll(EFlags.INTERSTITIALS, AdSystem.GetInstance().GetParameters(), IInterstitialsService.class);
    }

    @Keep
    public void AddListener(@NonNull IInterstitials listener) {
        for (IInterstitialsService provider : providers)
            provider.InterstitialAddListener(listener);
    }

    @Keep
    public void RemoveListener(@NonNull IInterstitials listener) {
        for (IInterstitialsService provider : providers)
            provider.InterstitialRemoveListener(listener);
    }

    @Keep
    public void Load() {
        for (IInterstitialsService provider : providers)
            provider.InterstitialLoad();
    }

    @Keep
    public void Show() {
        // Only the first provider in build order is asked to show. With none built, nothing
        // happens.
        if (!providers.isEmpty())
            providers.get(0).InterstitialShow();
    }
}
