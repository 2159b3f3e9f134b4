/*
 * Sets up the ad library around the game's Activity and relays what the Activity hands it. The
 * constructor stores itself as the static instance first, then puts the device snapshot into the
 * default request data and builds every provider the parameters enable. Modules and providers
 * built later reach the activity, the parameters and the banners layout through GetInstance.
 * Lifecycle calls and activity results go out to listeners in the order they were added.
 * Permission results are matched to the callbacks saved under their request code. Once the
 * callback given to Device.Init runs, a device ID is derived and passed to the request data, the
 * providers and the listeners.
 */
package com.obvovel.adsystem;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The start of the library: the game's Activity creates one, forwards its lifecycle and permission
 * results to it, and then creates the modules.
 */
@Keep
public class AdSystem {

    @Keep
    public enum EMarket {GOOGLE, AMAZON}

    /**
     * AdSystem calls these in the order listeners were added. OnAdvertisingIdReceived comes only
     * after the generated device ID has been set and pushed to the default request data and to the
     * providers.
     */
    @Keep
    public interface IAdSystemNotification {
        void OnCreate();

        void OnStart();

        void OnResume();

        void OnPause();

        void OnStop();

        void OnDestroy();

        void OnActivityResult(int requestCode, int resultCode, Intent data);

        void OnAdvertisingIdReceived();
    }

    // ---------------------------------------------------------------------------------------------

    @Nullable
    private static AdSystem instance = null;

    /**
     * Null until the first AdSystem is constructed; each new AdSystem replaces the last. Module
     * reads this once in its constructor, so modules must be built after the AdSystem they belong
     * to.
     */
    @CheckResult
    @Keep
    public static AdSystem GetInstance() {
        return instance;
    }

    // ---------------------------------------------------------------------------------------------

    @NonNull
    private final Activity activity;
    /**
     * May be null; Hide checks for that before clearing it.
     */
    @Nullable
    private final LinearLayout bannersLayout;
    /**
     * Kept by reference, not copied. Banners and Interstitials read it when they are built, so
     * entries changed in the map after construction reach later builds, as the tests rely on.
     */
    @NonNull
    private final Map<Integer, Object> parameters;
    @NonNull
    private final List<IAdSystemNotification> listeners = new LinkedList<>();
    /**
     * Maps a request code to the (onGranted, onDenied) pair. An entry lives from
     * requestPermissions until its result arrives and is then removed, so a second result for the
     * same code finds nothing.
     */
    @NonNull
    private final Map<Integer, Pair<Runnable, Runnable>> permissionRequests = new HashMap<>();
    /**
     * Pre-incremented, so the first real request uses code 1, the next 2, and so on for this
     * AdSystem.
     */
    private int lastRequestCode = 0;
    @NonNull
    private final List<Provider> providers;

    @Keep
    public AdSystem(@NonNull Activity activity, @NonNull EMarket market,
                    @NonNull Map<Integer, Object> parameters, @Nullable LinearLayout bannersLayout) {
        // Set before Device.Init and the provider builds, so anything they run that calls
        // GetInstance already sees this object.
        instance = this;
        this.activity = activity;
        this.parameters = parameters;
        this.bannersLayout = bannersLayout;
        // The runnable given to Device.Init does not handle the ID itself. It hands
        // OnAdvertisingIdReceived to AddCallback, so the ID work and the listener calls run on the
        // UI thread whatever thread invokes it.
        Device.Init(this, activity, market, new Runnable() {
            @Override
            public void run() {
                AddCallback(new Runnable() {
                    @Override
                    public void run() {
                        OnAdvertisingIdReceived();
                    }
                });
            }
        });
        // Every request to the back end carries the device snapshot, one key per Device field.
        JSONObject device = new JSONObject();
        // Each public field is read with get(null) as a static value. A field that cannot be read
        // is skipped, and its key is left out of the snapshot.
        for (Field field : Device.class.getFields()) {
            try {
                Utils.JSONPut(device, field.getName(), field.get(null));
            } catch (IllegalAccessException ignore) {
            }
        }
        // The snapshot goes in here; OnAdvertisingIdReceived later adds the two IDs with
        // ApplyDefaultData.
        Request.Data.ResetDefaultData(device);
        Provider.RegisterDefault();
        // Mask 0 asks for no particular flag bit, so, as the registry tests show, every registered
        // provider whose flags key holds an Integer is built.
        providers = Provider.BuildAll(0, parameters, Provider.class);
    }

    /**
     * The device ID is a name-based (version 3) UUID of the advertising ID, or of ANDROID_ID when
     * that is null, so the same source gives the same ID on every start. Only when both are null
     * is a random UUID used, and that changes every start.
     */
    private void OnAdvertisingIdReceived() {
        String source = (Device.ADVERTISING_ID != null) ? Device.ADVERTISING_ID : Device.ANDROID_ID;
        Device.GENERATED_DEVICE_ID = (source != null)
                ? UUID.nameUUIDFromBytes(source.getBytes(StandardCharsets.UTF_8)).toString()
                : UUID.randomUUID().toString();
        JSONObject ids = new JSONObject();
        Utils.JSONPut(ids, "GENERATED_DEVICE_ID", Device.GENERATED_DEVICE_ID);
        // ADVERTISING_ID may be null here; JSONObject.put with a null value removes the key
        // instead of storing it.
        Utils.JSONPut(ids, "ADVERTISING_ID", Device.ADVERTISING_ID);
        Request.Data.ApplyDefaultData(ids);
        // Providers hear of the ID before the listeners are told.
        Provider.AnnaunceGeneratedDeviceId(Device.GENERATED_DEVICE_ID);
        for (IAdSystemNotification listener : listeners)
            listener.OnAdvertisingIdReceived();
    }

    // ---------------------------------------------------------------------------------------------

    @CheckResult
    @Keep
    public @NonNull
    Activity GetActivity() {
        return activity;
    }

    @CheckResult
    @Keep
    public @Nullable
    LinearLayout GetBannersLayout() {
        return bannersLayout;
    }

    @CheckResult
    @NonNull
    Map<Integer, Object> GetParameters() {
        return parameters;
    }

    @Keep
    public void AddListener(@NonNull IAdSystemNotification listener) {
        // There is no duplicate check: a listener added twice is called twice for every event.
        listeners.add(listener);
    }

    @Keep
    public void AddCallback(@NonNull Runnable callback) {
        // Activity.runOnUiThread runs the callback at once when already on the UI thread, and
        // otherwise posts it.
        activity.runOnUiThread(callback);
    }

    @CheckResult
    @Keep
    public boolean IsInDebugMode() {
        // Reads the application flags on each call; true when the build is marked debuggable.
        return (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    // Permissions
    // ---------------------------------------------------------------------------------------------

    @Keep
    public void RequestPermission(@NonNull String permission, @NonNull Runnable onGranted, @NonNull Runnable onDenied) {
        // When the permission is already granted, onGranted runs synchronously on the caller's
        // thread and no request code is used up.
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            onGranted.run();
            return;
        }
        int requestCode = ++lastRequestCode;
        permissionRequests.put(requestCode, Pair.create(onGranted, onDenied));
        activity.requestPermissions(new String[]{permission}, requestCode);
    }

    @Keep
    public void OnRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Removing first means an unknown or already answered code is dropped. Only the first
        // result is read, which fits RequestPermission asking for a single permission. An empty
        // grantResults counts as denied.
        Pair<Runnable, Runnable> request = permissionRequests.remove(requestCode);
        if (request == null)
            return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            request.first.run();
        else
            request.second.run();
    }

    // Lifecycle, forwarded by the game's Activity
    // ---------------------------------------------------------------------------------------------

    @Keep
    public void OnCreate() {
        // Each lifecycle relay calls the listeners in the order they were added. They fire only if
        // the game's Activity forwards its own callback.
        for (IAdSystemNotification listener : listeners)
            listener.OnCreate();
    }

    @Keep
    public void OnStart() {
        for (IAdSystemNotification listener : listeners)
            listener.OnStart();
    }

    @Keep
    public void OnResume() {
        for (IAdSystemNotification listener : listeners)
            listener.OnResume();
    }

    @Keep
    public void OnPause() {
        for (IAdSystemNotification listener : listeners)
            listener.OnPause();
    }

    @Keep
    public void OnStop() {
        for (IAdSystemNotification listener : listeners)
            listener.OnStop();
    }

    @Keep
    public void OnDestroy() {
        for (IAdSystemNotification listener : listeners)
            listener.OnDestroy();
    }

    @Keep
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        for (IAdSystemNotification listener : listeners)
            listener.OnActivityResult(requestCode, resultCode, data);
    }

    // ---------------------------------------------------------------------------------------------

    /**
     * The status of the built provider that answers to the name, e.g. " chartboost ", or null.
     */
    @CheckResult
    @Keep
    public @Nullable
    JSONObject GetProviderParameters(@NonNull String name) {
        // Walks the providers in build order and answers with the first whose RespondsTo accepts
        // the name. Case and padding rules belong to each provider. The status is whatever
        // GetParameters writes into a fresh empty object.
        for (Provider provider : providers) {
            if (provider.RespondsTo(name))
                return provider.GetParameters(new JSONObject());
        }
        return null;
    }
}
