/*
 * Adapts the InMobi SDK to the ad system as a banner service. The factory requires an app ID and a
 * placement ID that parses as a long. The constructor initializes the SDK on the UI thread. If a
 * banners layout exists at that point, it also builds a single banner sized to the largest
 * standard slot that fits, with auto-refresh off. The banner's listener keeps the available flag
 * up to date and notifies weakly held listeners. Loads happen only through BannersRefresh, which
 * posts to the layout. BannersGetView hands the banner to the ad system, and show and hide do
 * nothing here.
 */
package com.obvovel.adproviders;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.inmobi.ads.InMobiAdRequestStatus;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.sdk.InMobiSdk;
import com.obvovel.adsystem.Banners;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.modulesservices.IBannersService;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

@Keep
class InMobi extends Provider implements IBannersService {
  /**
   * Weakly held banner listeners shared by the add and remove methods and the banner's callbacks;
   * iteration order is unspecified.
   */
  @NonNull private final Set<WeakReference<Banners.IBanners>> bannersListeners
    = new HashSet<WeakReference<Banners.IBanners>>();
  /**
   * Stays null when no banners layout existed during construction; then BannersGetView returns
   * null and refreshes do nothing.
   */
  @Nullable private InMobiBanner adView = null;
  @NonNull private final Map<Integer, Object> parameters;
  /**
   * available becomes true after a successful load and false after a failure other than an
   * early-refresh or pending-request status.
   */
  private boolean initialized = false, available = false;
  //==========================================================================
  @Keep
  public static class Factory implements Provider.Factory {
    @Keep @Override
    public Provider Build(@NonNull Map<Integer, Object> parameters, int keyBase) {
        InMobi result = null;
        if (parameters.get(Parameters.EKey.INMOBI_APP_ID) != null && parameters.get(Parameters.EKey.INMOBI_PLACEMENT_ID) != null) {
            // The parse only validates here; the constructor parses again. "12345" passes, while
            // "abc" or "" throws and yields null. A non-String value fails the cast and is caught
            // the same way.
            try { Long.parseLong((String)parameters.get(Parameters.EKey.INMOBI_PLACEMENT_ID)); }
            catch (Exception ex) {
                Log.e("AdSystem: Banners", "InMobi: Bad Placement ID value!");
                return null;
            }
            result = new InMobi(parameters);
        }
        return result;
    }
  }
      
  //==========================================================================
  @Override
  public void BannersShow() {}

  //==========================================================================
  @Override
  public void BannersHide() {}

  //==========================================================================
  @Override
  public void BannersRefresh() {
    // The load is posted to the layout's message queue rather than run directly. If there is no
    // layout, the refresh is dropped.
    LinearLayout adsLayout = GetAdSystem().GetBannersLayout();
    if (adsLayout != null) {
      adsLayout.post(
        new Runnable() {
          @Override
          public void run() {
            // Checked inside the runnable, because adView is null whenever no layout existed at
            // construction.
            if (adView != null) {
              adView.load();
            }
          }});}}

  //==========================================================================
  @Override
  public boolean BannersAvailable() {
    // Stays false until the first successful load.
    return available;}
  @Override
  public View BannersGetView() {
    return adView;
  }

  //==========================================================================
  @Override
  public void BannersAddListener(@NonNull final Banners.IBanners listener) {
    // A new WeakReference is made on each call, so duplicates are possible, and the set does not
    // keep listeners alive.
    bannersListeners.add(new WeakReference<Banners.IBanners>(listener));}

  //==========================================================================
  @Override
  public void BannersRemoveListener(@NonNull final Banners.IBanners listener) {
    // Entries are matched by identity with ==, not equals.
    Utils.ForEach(
      bannersListeners,
      new Utils.Action<Banners.IBanners>() {
        @Override
        public boolean perform(Banners.IBanners value) {
          return value == listener;}});}

  //==========================================================================
  @Override
  protected void OnDeviceIdGenerated(@NonNull String deviceId) {}

  //==========================================================================
  @Override
  public boolean RespondsTo(@NonNull String request) {
    return request.trim().compareToIgnoreCase(GetName()) == 0;}
    
  //==========================================================================
  @NonNull @Override
  public JSONObject GetParameters(@NonNull JSONObject results) {
    results = Utils.JSONEmptyIfNull(results);
    Utils.JSONPut(results, "App ID", parameters.get(Parameters.EKey.INMOBI_APP_ID));
    Utils.JSONPut(results, "Placement ID", parameters.get(Parameters.EKey.INMOBI_PLACEMENT_ID));
    Utils.JSONPut(results, "Version", InMobiSdk.getVersion());
    // The status is "initialized" once a banner view exists, "advertisers-only" when the SDK is
    // initialized but no layout allowed a banner, and "not-initialized" before the constructor's
    // runnable has run.
    Utils.JSONPut(
      results, "Status",
      adView != null ? "initialized" : (initialized ? "advertisers-only" : "not-initialized"));
    return results;}

  //==========================================================================
  private InMobi(@NonNull final Map<Integer, Object> parameters) {
    super("InMobi");
    this.parameters = parameters;
    final Activity activity = GetAdSystem().GetActivity();
    Utils.RunOnUiThreadSync(
      activity,
      new Runnable() {
      @Override
      public void run() {
        InMobiSdk.init(
          activity,
          (String)parameters.get(Parameters.EKey.INMOBI_APP_ID));
        InMobiSdk.setLogLevel(IsInDebugMode() ? InMobiSdk.LogLevel.DEBUG : InMobiSdk.LogLevel.NONE);
        initialized = true;
        // The banner is created only if the layout exists now; a layout that appears later never
        // gets a banner from this instance.
        LinearLayout adsLayout = GetAdSystem().GetBannersLayout();
        if (adsLayout != null) {
          adView = new InMobiBanner(
            activity,
              Long.parseLong((String)parameters.get(Parameters.EKey.INMOBI_PLACEMENT_ID)));
          // The size depends on the layout's current width. A layout not yet measured has width 0,
          // which falls through to the 320x50 slot.
          adView.setLayoutParams(GetOptimalSlotSize(activity, adsLayout));
          // Auto-refresh is off, so new ads load only when BannersRefresh calls load.
          adView.setEnableAutoRefresh(false);
          adView.setListener(new InMobiBanner.BannerAdListener() {
            @Override
            public void onAdLoadSucceeded(InMobiBanner adView) {
              available = true;
              Utils.ForEach(
                bannersListeners,
                new Utils.SimpleAction<Banners.IBanners>() {
                  @Override
                  public void simplePerform(Banners.IBanners value) {
                    value.OnBannersLoaded(Parameters.EProviders.INMOBI);
                  }});}
            
            @Override
            public void onAdLoadFailed(InMobiBanner adView, InMobiAdRequestStatus status) {
              // EARLY_REFRESH_REQUEST and REQUEST_PENDING are ignored, so a refresh the SDK turns
              // down leaves a loaded banner available and sends no failure event.
              if (status.getStatusCode() != InMobiAdRequestStatus.StatusCode.EARLY_REFRESH_REQUEST
                  && status.getStatusCode() != InMobiAdRequestStatus.StatusCode.REQUEST_PENDING)
              {
                available = false;
                Utils.ForEach(
                  bannersListeners,
                  new Utils.SimpleAction<Banners.IBanners>() {
                    @Override
                    public void simplePerform(Banners.IBanners value) {
                      value.OnBannersLoadFailed(Parameters.EProviders.INMOBI);
                    }});
              }
            }

            @Override
            public void onAdInteraction(InMobiBanner adView, Map<Object, Object> params) {}

            @Override
            public void onUserLeftApplication(InMobiBanner adView) {}

            // Displayed and dismissed events map to the listeners' OnBannersOpen and
            // OnBannersClose.
            @Override
            public void onAdDisplayed(InMobiBanner adView) {
              Utils.ForEach(
                bannersListeners,
                new Utils.SimpleAction<Banners.IBanners>() {
                  @Override
                  public void simplePerform(Banners.IBanners value) {
                    value.OnBannersOpen(Parameters.EProviders.INMOBI);
                  }});
            }

            @Override
            public void onAdDismissed(InMobiBanner adView) {
              Utils.ForEach(
                bannersListeners,
                new Utils.SimpleAction<Banners.IBanners>() {
                  @Override
                  public void simplePerform(Banners.IBanners value) {
                    value.OnBannersClose(Parameters.EProviders.INMOBI);
                  }});
            }

            @Override
            public void onAdRewardActionCompleted(InMobiBanner adView, Map<Object, Object> params) {}
          });
        }
      }});}
        
  //==========================================================================
  /**
   * Picks the largest standard slot size (728x90, 468x60, 320x50) that fits the banners layout width.
  */
  @NonNull
  private static ViewGroup.LayoutParams GetOptimalSlotSize(@NonNull Activity activity, @NonNull LinearLayout adsLayout) {
    // Screen density converts dp slot sizes into pixels for comparison with the layout's pixel
    // width.
    Display display = ((WindowManager)activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    DisplayMetrics outMetrics = new DisplayMetrics();
    display.getMetrics(outMetrics);
    double  dp = outMetrics.density,
            width = adsLayout.getWidth();
    // Example: density 2.0 and width 1000 px. 728 dp needs 1456 px and does not fit, while 468 dp
    // needs 936 px and fits, so the slot is 936x120 px.
    if (728.0 * dp <= width) { // ideal 728x90
      return new ViewGroup.LayoutParams(
        (int)(728.0 * dp),
        (int)(90.0 * dp));
    } else if (468.0 * dp <= width) { // --> 468x60
      return new ViewGroup.LayoutParams(
        (int)(468.0 * dp),
        (int)(60.0 * dp));
    } else { // --> 320x50
      // The fallback is returned without a width check, so it is used even when the layout is
      // narrower than 320 dp.
      return new ViewGroup.LayoutParams(
        (int)(320.0 * dp),
        (int)(50.0 * dp));}}
} // class InMobi
