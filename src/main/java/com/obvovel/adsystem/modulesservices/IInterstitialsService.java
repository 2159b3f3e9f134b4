/*
 * A provider meets this contract to serve Interstitials. Load and the listener calls reach every
 * provider, while InterstitialShow reaches only the first one built.
 */
package com.obvovel.adsystem.modulesservices;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.obvovel.adsystem.Interstitials;

/**
 * What a provider serving interstitials does for the Interstitials module.
 */
@Keep
public interface IInterstitialsService {
    void InterstitialShow();

    void InterstitialLoad();

    void InterstitialAddListener(@NonNull Interstitials.IInterstitials listener);

    void InterstitialRemoveListener(@NonNull Interstitials.IInterstitials listener);
}
