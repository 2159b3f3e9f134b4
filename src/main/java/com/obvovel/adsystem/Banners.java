/*
 * Gives the game one front for every provider that serves banners. The constructor builds, from
 * the current AdSystem's parameters, the providers whose flags include BANNERS and that implement
 * IBannersService, so an AdSystem must exist first. Listener, refresh and hide calls go to every
 * provider, while Show puts a single provider's view into the shared layout.
 */
package com.obvovel.adsystem;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.widget.LinearLayout;

import com.obvovel.adsystem.Parameters.EFlags;
import com.obvovel.adsystem.Parameters.EProviders;
import com.obvovel.adsystem.modulesservices.IBannersService;

import java.util.List;

/**
 * Banners of every provider built with the BANNERS flag, shown in the AdSystem's banners layout.
 */
@Keep
public class Banners {

    /**
     * Each callback names its source provider, because the same listener is added to every
     * provider.
     */
    @Keep
    public interface IBanners {
        void OnBannersLoaded(@NonNull EProviders provider);

        void OnBannersLoadFailed(@NonNull EProviders provider);

        void OnBannersOpen(@NonNull EProviders provider);

        void OnBannersClose(@NonNull EProviders provider);
    }

    // ---------------------------------------------------------------------------------------------

    @NonNull
    private final List<IBannersService> providers;

    @Keep
    public Banners() {
        providers = Provider.BuildAll(EFlags.BANNERS, AdSystem.GetInstance().GetParameters(), IBannersService.class);
    }

    @Keep
    public void AddListener(@NonNull IBanners listener) {
        for (IBannersService provider : providers)
            provider.BannersAddListener(listener);
    }

    @Keep
    public void RemoveListener(@NonNull IBanners listener) {
        for (IBannersService provider : providers)
            provider.BannersRemoveListener(listener);
    }

    @Keep
    public void Refresh() {
        for (IBannersService provider : providers)
            provider.BannersRefresh();
    }

    /**
     * The first provider with a banner gets the banners layout to itself. A banner is only ever
     * available where the layout was given.
     */
    @Keep
    public void Show() {
        LinearLayout layout = AdSystem.GetInstance().GetBannersLayout();
        for (IBannersService provider : providers) {
            if (provider.BannersAvailable()) {
                // Any earlier banner view is cleared first. List order decides priority: a later
                // provider shows only when every earlier one reports no banner.
                layout.removeAllViews();
                layout.addView(provider.BannersGetView());
                provider.BannersShow();
                return;
            }
        }
    }

    @Keep
    public void Hide() {
        for (IBannersService provider : providers)
            provider.BannersHide();
        // Cleared after every provider has hidden. The null check covers an AdSystem built without
        // a layout.
        LinearLayout layout = AdSystem.GetInstance().GetBannersLayout();
        if (layout != null)
            layout.removeAllViews();
    }
}
