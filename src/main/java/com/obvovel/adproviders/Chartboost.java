/*
 * Adapts the Chartboost SDK to the ad system as an interstitial service. The factory needs both an
 * ID and a signature. The constructor starts the SDK on the UI thread, installs the delegate, sets
 * logging from debug mode, and calls onCreate and onStart. Each activity lifecycle callback is
 * forwarded to the SDK on the UI thread. Interstitials use only the "Default" location:
 * InterstitialLoad notifies listeners and then caches it, and the delegate relays cache, display,
 * failure and dismissal events for that location to weakly held listeners.
 */
package com.obvovel.adproviders;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Libraries.CBLogging;
import com.chartboost.sdk.Model.CBError;
import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Interstitials;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;
import com.obvovel.adsystem.modulesservices.IInterstitialsService;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

@Keep
class Chartboost extends Provider implements IInterstitialsService, AdSystem.IAdSystemNotification {
  /**
   * Parameters keyed by Parameters.EKey constants; used by the constructor and by GetParameters.
   */
  @NonNull private final Map<Integer, Object> parameters;
  /**
   * Becomes true as the last step of the constructor's UI-thread startup; read only for the Status
   * entry.
   */
  private boolean initialized = false;
  //==========================================================================
  @Keep
  public static class Factory implements Provider.Factory {
    @Keep @Override
    public Provider Build(@NonNull Map<Integer, Object> parameters, int keyBase) {
      // Both keys must be non-null, because the constructor passes both to startWithAppId.
      return (
        parameters.get(Parameters.EKey.CHARTBOOST_ID) != null &&
        parameters.get(Parameters.EKey.CHARTBOOST_SIGNATURE) != null) ?
          new Chartboost(parameters) : null;}}
      
  //==========================================================================
  @Override
  public void OnCreate() {}

  //==========================================================================
  @Override
  public void OnStart() {
    // The constructor has already called onStart once, so this forwards later start events.
    Utils.RunOnUiThreadSync(
      GetAdSystem().GetActivity(),
      new Runnable() {
        @Override
        public void run() {
          com.chartboost.sdk.Chartboost.onStart(GetAdSystem().GetActivity());
        }});}
    
  //==========================================================================
  @Override
  public void OnResume() {
    // Like the other lifecycle forwarders, this reads the activity again inside the runnable, so
    // it uses whichever activity the ad system holds at that moment.
    Utils.RunOnUiThreadSync(
      GetAdSystem().GetActivity(),
      new Runnable() {
        @Override
        public void run() {
          com.chartboost.sdk.Chartboost.onResume(GetAdSystem().GetActivity());
        }});}

  //==========================================================================
  @Override
  public void OnStop() {
    Utils.RunOnUiThreadSync(
      GetAdSystem().GetActivity(),
      new Runnable() {
        @Override
        public void run() {
          com.chartboost.sdk.Chartboost.onStop(GetAdSystem().GetActivity());
        }});}

  //==========================================================================
  @Override
  public void OnPause() {
    Utils.RunOnUiThreadSync(
      GetAdSystem().GetActivity(),
      new Runnable() {
        @Override
        public void run() {
          com.chartboost.sdk.Chartboost.onPause(GetAdSystem().GetActivity());
        }});}

  //==========================================================================
  @Override
  public void OnDestroy() {
    Utils.RunOnUiThreadSync(
      GetAdSystem().GetActivity(),
      new Runnable() {
        @Override
        public void run() {
          com.chartboost.sdk.Chartboost.onDestroy(GetAdSystem().GetActivity());
        }});}

  //==========================================================================
  @Override
  public void OnActivityResult(int requestCode, int resultCode, Intent data) {}

  //==========================================================================
  @Override
  public void OnAdvertisingIdReceived() {}

  //==========================================================================
  @Override
  protected void OnDeviceIdGenerated(@NonNull String deviceId) {}
 
  //==========================================================================
  @Override
  public boolean RespondsTo(@NonNull String request) {
    // Trims the request and ignores case, so " CHARTBOOST" matches the name "Chartboost".
    return request.trim().compareToIgnoreCase(GetName()) == 0;}
    
  //==========================================================================
  @NonNull @Override
  public JSONObject GetParameters(@NonNull JSONObject results) {
    results = Utils.JSONEmptyIfNull(results);
    Utils.JSONPut(results, "ID", parameters.get(Parameters.EKey.CHARTBOOST_ID));
    Utils.JSONPut(results, "Signature", parameters.get(Parameters.EKey.CHARTBOOST_SIGNATURE));
    // Reports "initialized" once the constructor's UI-thread startup has finished, and
    // "not-initialized" otherwise.
    Utils.JSONPut(results, "Status", initialized ? "initialized" : "not-initialized");
    return results;}

  //==========================================================================
  //region Implementation: IInterstitialsService
  //==========================================================================
  @Override
  public void InterstitialShow() {
    // Shows the same "Default" location that InterstitialLoad caches; the delegate's
    // shouldDisplayInterstitial approves only that location.
    com.chartboost.sdk.Chartboost.showInterstitial("Default");}

  //==========================================================================
  @Override
  public void InterstitialLoad() {
    // Listeners are told the load started before the cache request is issued.
    Utils.ForEach(
      interstitialsListeners,
      new Utils.SimpleAction<Interstitials.IInterstitials>() {
        @Override
        public void simplePerform(Interstitials.IInterstitials value) {
          value.OnInterstitialsLoadStarted(Parameters.EProviders.CHARTBOOST);}});
    com.chartboost.sdk.Chartboost.cacheInterstitial("Default");}

  //==========================================================================
  @Override
  public void InterstitialAddListener(@NonNull final Interstitials.IInterstitials listener) {
    // Each call wraps the listener in a new WeakReference, which compares by identity, so adding
    // the same listener twice leaves two entries in the set. The set does not keep listeners
    // alive.
    interstitialsListeners.add(new WeakReference<Interstitials.IInterstitials>(listener));}

  //==========================================================================
  @Override
  public void InterstitialRemoveListener(@NonNull final Interstitials.IInterstitials listener) {
    // The action returns true only for the entry whose referent is this very listener, compared
    // with == rather than equals.
    Utils.ForEach(
      interstitialsListeners,
      new Utils.Action<Interstitials.IInterstitials>() {
        @Override
        public boolean perform(Interstitials.IInterstitials value) {
          return value == listener;}});}
  //endregion

  //==========================================================================
  //region Private Section:
  //==========================================================================
  @NonNull final private ChartboostDelegate chartboostDelegate = new ChartboostDelegate() {
    @Override
    public boolean shouldRequestInterstitial(String location) {
      // The location match is exact and case-sensitive, so "default" is refused.
      return location.compareTo("Default") == 0;}
    
    @Override
    public void didCacheInterstitial(String location) {
      if (location.compareTo("Default") == 0) {
        Utils.ForEach(
          interstitialsListeners,
          new Utils.SimpleAction<Interstitials.IInterstitials>() {
            @Override
            public void simplePerform(Interstitials.IInterstitials value) {
              value.OnInterstitialsLoadCompleted(Parameters.EProviders.CHARTBOOST);
            }});}}
        
    @Override
    public boolean shouldDisplayInterstitial(String location) {
      return location.compareTo("Default") == 0;}
      
    @Override
    public void didDisplayInterstitial(String location) {
      if (location.compareTo("Default") == 0) {
    	Utils.ForEach(
    	  interstitialsListeners,
    	  new Utils.SimpleAction<Interstitials.IInterstitials>() {
    	    @Override
    	    public void simplePerform(Interstitials.IInterstitials value) {
    	      value.OnInterstitialsShow(Parameters.EProviders.CHARTBOOST);
    	    }});}}
    	    
    @Override
    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
      // An IMPRESSION_ALREADY_VISIBLE error is not reported as a load failure, so listeners are
      // not told a load failed while an interstitial is already on screen.
      if (location.compareTo("Default") == 0 && error != CBError.CBImpressionError.IMPRESSION_ALREADY_VISIBLE) {
        Utils.ForEach(
          interstitialsListeners,
          new Utils.SimpleAction<Interstitials.IInterstitials>() {
            @Override
            public void simplePerform(Interstitials.IInterstitials value) {
              value.OnInterstitialsLoadFailed(Parameters.EProviders.CHARTBOOST);
            }});}}

    @Override
    public void didDismissInterstitial(String location) {
      // Listeners hear OnInterstitialsHide when a "Default" interstitial is dismissed, pairing
      // with OnInterstitialsShow from didDisplayInterstitial.
      if (location.compareTo("Default") == 0) {
        Utils.ForEach(
          interstitialsListeners,
          new Utils.SimpleAction<Interstitials.IInterstitials>() {
            @Override
            public void simplePerform(Interstitials.IInterstitials value) {
              value.OnInterstitialsHide(Parameters.EProviders.CHARTBOOST);
            }});}}};
  
  //==========================================================================
  @NonNull final private Set<WeakReference<Interstitials.IInterstitials>> interstitialsListeners
    = new HashSet<WeakReference<Interstitials.IInterstitials>>();

  //==========================================================================
  private Chartboost(@NonNull final Map<Integer, Object> parameters) {
    // Field initializers run after this super call and before the rest of the body, so
    // chartboostDelegate and interstitialsListeners already exist when the runnable uses them.
    super("Chartboost");
    this.parameters = parameters;
    // The activity is captured once, so every startup call below gets the same activity.
    final Activity activity = GetAdSystem().GetActivity();
    Utils.RunOnUiThreadSync(
      activity,
      new Runnable() {
        @Override
        public void run() {
          com.chartboost.sdk.Chartboost.startWithAppId(
            activity,
            (String)parameters.get(Parameters.EKey.CHARTBOOST_ID),
            (String)parameters.get(Parameters.EKey.CHARTBOOST_SIGNATURE));
          // The delegate is installed right after startWithAppId and before onCreate and onStart,
          // so it is in place for the lifecycle calls that follow.
          com.chartboost.sdk.Chartboost.setDelegate(chartboostDelegate);
          // Full SDK logging in debug mode; otherwise none.
          com.chartboost.sdk.Chartboost.setLoggingLevel(IsInDebugMode() ? CBLogging.Level.ALL : CBLogging.Level.NONE);
          com.chartboost.sdk.Chartboost.onCreate(activity);
          com.chartboost.sdk.Chartboost.onStart(activity);
          initialized = true;
        }
      });}
      
  //endregion
 }
