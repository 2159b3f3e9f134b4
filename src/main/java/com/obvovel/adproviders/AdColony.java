/*
 * Wraps the AdColony SDK as an ad-system provider that reports status but serves no ad service.
 * The factory builds an instance only when an app ID is present. The constructor then configures
 * the SDK on the UI thread with an app-version and store string. Activity resume and pause are
 * passed on to the SDK. GetParameters reads the video zone's status from the SDK when a zone ID is
 * set, and otherwise falls back to the initialized flag that the configure runnable sets.
 */
package com.obvovel.adproviders;

import android.content.Intent;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import com.obvovel.adsystem.AdSystem;
import com.obvovel.adsystem.Parameters;
import com.obvovel.adsystem.Provider;
import com.obvovel.adsystem.Utils;

import java.util.Map;

import org.json.JSONObject;

@Keep
class AdColony extends Provider implements AdSystem.IAdSystemNotification {
  /**
   * Set to true only inside the UI-thread runnable, after configure returns. GetParameters reads
   * it only when no video zone ID is configured.
   */
  private boolean initialized = false;
  /**
   * Parameters keyed by Parameters.EKey constants. The field holds the caller's map, and
   * GetParameters reads it again on each call.
   */
  @NonNull private final Map<Integer, Object> parameters;
  
  //==========================================================================
  @Keep
  public static class Factory implements Provider.Factory {
    @Keep @Override
    public Provider Build(@NonNull Map<Integer, Object> parameters, int keyBase) {
      // With no app ID this returns null, so no instance is made and the SDK is never configured.
      // A missing video zone ID does not block construction.
      return parameters.get(Parameters.EKey.ADCOLONY_APP_ID) != null ? new AdColony(parameters) : null;
    }
  }
  
  //==========================================================================
  @Override
  public void OnCreate() {}

  //==========================================================================
  @Override
  public void OnStart() {}

  //==========================================================================
  @Override
  public void OnResume() {
    // Resume needs the ad system's current activity, but pause takes no argument.
    com.jirbo.adcolony.AdColony.resume(GetAdSystem().GetActivity());
  }

  //==========================================================================
  @Override
  public void OnPause() {
    com.jirbo.adcolony.AdColony.pause();
  }

  //==========================================================================
  @Override
  public void OnStop() {}

  //==========================================================================
  @Override
  public void OnDestroy() {}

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
    // Trims the request and ignores case, so " adcolony " matches the name "AdColony", while
    // "AdColony Video" does not.
    return request.trim().compareToIgnoreCase(GetName()) == 0;}

  //==========================================================================
  @NonNull
  @Override
  public JSONObject GetParameters(@NonNull JSONObject results) {
    // Every put below acts on the object returned by Utils.JSONEmptyIfNull, and that object is
    // what the method returns.
    results = Utils.JSONEmptyIfNull(results);
    Utils.JSONPut(results, "App ID", parameters.get(Parameters.EKey.ADCOLONY_APP_ID));
    // Cast to String, so a non-String value stored under this key throws ClassCastException here.
    String videoZoneId = (String)parameters.get(Parameters.EKey.ADCOLONY_VIDEO_ZONE_ID);
    if (videoZoneId != null) {
      Utils.JSONPut(results, "Video Zone ID", videoZoneId);}
    // With a zone ID, the SDK's status for that zone is reported. With no zone ID, the result is
    // "advertiser-only" after configure has run and "not-initialized" before.
    Utils.JSONPut(results, "Status",
      videoZoneId != null ? com.jirbo.adcolony.AdColony.statusForZone(videoZoneId) : (initialized ? "advertiser-only" : "not-initialized"));
    return results;}
      
  //==========================================================================
  private AdColony(@NonNull final Map<Integer, Object> parameters) {
    super("AdColony");
    this.parameters = parameters;
    // Produces "version:<app version>,store:google" for the GOOGLE market; every other market is
    // written as store:amazon.
    final String settings =
          "version:"+GetAplicationVersion()
        + ",store:"+(GetDeviceMarket() == AdSystem.EMarket.GOOGLE ? "google" : "amazon");
    Utils.RunOnUiThreadSync(
      GetAdSystem().GetActivity(),
      new Runnable() {
        @Override
        public void run() {
          // The zone ID may be null here, because the factory checks only the app ID.
          com.jirbo.adcolony.AdColony.configure(
            GetAdSystem().GetActivity(),
            settings,
            (String)parameters.get(Parameters.EKey.ADCOLONY_APP_ID),
            (String)parameters.get(Parameters.EKey.ADCOLONY_VIDEO_ZONE_ID));
          AdColony.this.initialized = true;
        }
      });}} // class AdColony
