/*
 * A provider meets this contract to serve Banners. Show asks BannersAvailable in list order, puts
 * the first available provider's BannersGetView into the layout, then calls BannersShow.
 */
package com.obvovel.adsystem.modulesservices;

import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.obvovel.adsystem.Banners;

/**
 * What a provider serving banners does for the Banners module.
 */
@Keep
public interface IBannersService {
    void BannersShow();

    void BannersHide();

    void BannersRefresh();

    boolean BannersAvailable();

    @Nullable
    View BannersGetView();

    void BannersAddListener(@NonNull Banners.IBanners listener);

    void BannersRemoveListener(@NonNull Banners.IBanners listener);
}
