/*
 * Base class for ad providers, plus a static registry that builds and caches them. Factories are
 * registered per integer provider id, either directly or through RegisterDefault, which loads
 * factory classes by name and skips any that are absent. Build and BuildAll check a flags entry in
 * the settings map, reuse instances held by soft reference until they are collected, and hook each
 * new instance into AdSystem listeners and the generated device ID. Instances read shared device
 * details from Device and their AdSystem through the getters below.
 */
package com.obvovel.adsystem;

import android.content.pm.ApplicationInfo;
import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.obvovel.adsystem.AdSystem.EMarket;
import com.obvovel.adsystem.AdSystem.IAdSystemNotification;
import com.obvovel.adsystem.Parameters.EProviders;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import static com.obvovel.adsystem.Device.APP_VERSION;
import static com.obvovel.adsystem.Device.GENERATED_DEVICE_ID;
import static com.obvovel.adsystem.Device.MARKET;
import static com.obvovel.adsystem.Parameters.EProviders.ADCOLONY;
import static com.obvovel.adsystem.Parameters.EProviders.ADDUPLEX;
import static com.obvovel.adsystem.Parameters.EProviders.ADMOB;
import static com.obvovel.adsystem.Parameters.EProviders.ADWORDS;
import static com.obvovel.adsystem.Parameters.EProviders.AMAZON;
import static com.obvovel.adsystem.Parameters.EProviders.CHARTBOOST;
import static com.obvovel.adsystem.Parameters.EProviders.FLURRY;
import static com.obvovel.adsystem.Parameters.EProviders.IAD;
import static com.obvovel.adsystem.Parameters.EProviders.INMOBI;
import static com.obvovel.adsystem.Parameters.EProviders.MILLENNIAL;
import static com.obvovel.adsystem.Parameters.EProviders.OBVOVEL;
import static com.obvovel.adsystem.Parameters.EProviders.SPONSORPAY;
import static com.obvovel.adsystem.Parameters.EProviders.TAPJOY;
import static com.obvovel.adsystem.Parameters.EProviders.TUNE;

public abstract class Provider {

    /**
     * Receives the whole settings map plus the key base, id << 8, under which this provider's
     * entries start.
     */
    public interface Factory {
        Provider Build(@NonNull Map<Integer, Object> data, int keyBase);
    }

    // --------

    @NonNull
    private final static Map<Integer, Factory> types = new HashMap<>();
    /**
     * Soft references let unused providers be collected. A cleared entry is removed and rebuilt on
     * the next Build.
     */
    @NonNull
    private final static Map<Integer, SoftReference<Provider>> instances = new HashMap<>();

    /**
     * Set once by AnnaunceGeneratedDeviceId, after which providers built in Build get the ID
     * straight away.
     */
    private static boolean deviceIdGenerated = false;

    // --------

    @Keep
    public static void Register(int providerType, @NonNull Factory builder) {
        // Registering again under the same id replaces the factory, but a cached instance is still
        // returned until it is collected or ClearInstances runs.
        types.put(providerType, builder);
    }

    @CheckResult
    protected static <Type> List<Type> BuildAll(int flag, @NonNull Map<Integer, Object> data, @NonNull Class<Type> type) {
        List<Type> out = new LinkedList<>();
        // Ids 0 to 31 are tried in order, so a factory under a higher id is never built here.
        for (int i = 0; i < 32; ++i) {
            Type provider = Build(i, flag, data, type);
            if (provider != null)
                out.add(provider);
        }
        return out;

    }

    @CheckResult
    @Nullable
    protected static <Type> Type Build(int id, int flag, @NonNull Map<Integer, Object> data, @NonNull Class<Type> type) {
        // Settings for a provider id live under the key id << 8, e.g. id 3 gives 768. The same key
        // is passed to the factory.
        final int keyBase = id << 8;
        try {
            // The flags entry must be present and be an Integer. A missing key unboxes null and
            // throws, and a wrong type fails the cast, so both return null. For example, flags
            // 0b101 pass flag 0b100 but fail flag 0b110.
            int flags = (Integer) data.get(keyBase);
            if ((flags & flag) != flag)
                return null;
        } catch (Exception ignore) {
            return null;
        }

        Provider provider = null;
        SoftReference<Provider> ref = instances.get(id);
        if (ref != null) {
            provider = ref.get();
            if (provider == null)
                instances.remove(id);
        }

        if (provider == null) {
            Factory builder = types.get(id);
            if (builder == null)
                return null;
            try {
                // A factory that returns null makes SetId throw, which the catch turns into a null
                // result with nothing cached.
                provider = builder.Build(data, keyBase);
                provider.SetId(id);
                try {
                    // A provider that does not implement IAdSystemNotification fails this cast and
                    // is simply not added as a listener.
                    provider.GetAdSystem().AddListener((IAdSystemNotification) provider);
                } catch (Exception ignore) {
                }
                if (deviceIdGenerated)
                    provider.OnDeviceIdGenerated(provider.GetDeviceId());
                instances.put(id, new SoftReference<>(provider));
            } catch (Exception ignore) {
                return null;
            }
        }
        Type value = null;
        // The instance stays cached even when it is not of the requested type; the caller just
        // gets null.
        if (type.isAssignableFrom(provider.getClass()))
            value = (Type) provider;
        return value;
    }

    // ---------------------------------------------------------------------------------------------

    protected static void RegisterDefault() {

        //noinspection unchecked
        Pair<EProviders, String>[] list = new Pair[]{
                Pair.create(ADCOLONY, "AdColony"),
                Pair.create(ADDUPLEX, "AdDuplex"),
                Pair.create(ADMOB, "AdMob"),
                Pair.create(ADWORDS, "AdWords"),
                Pair.create(AMAZON, "Amazon"),
                Pair.create(CHARTBOOST, "Chartboost"),
                Pair.create(FLURRY, "Flurry"),
                Pair.create(IAD, "IAd"),
                Pair.create(INMOBI, "InMobi"),
                Pair.create(MILLENNIAL, "Millennial"),
                Pair.create(OBVOVEL, "Obvovel"),
                Pair.create(SPONSORPAY, "Sponsorpay"),
                Pair.create(TAPJOY, "Tapjoy"),
                Pair.create(TUNE, "Tune")
        };

        for (Pair<EProviders, String> x : list) {
            try {
                // Each name is turned into a nested Factory class under com.obvovel.adproviders. A
                // missing class or a failed instantiation skips only that entry.
                String classPath = String.format("com.obvovel.adproviders.%s$Factory", x.second);
                Factory builder = (Factory) Class.forName(classPath).newInstance();
                Register(x.first.asInt(), builder);
            } catch (Exception ignore) {
            }
        }
    }

    static void UnregisterDefault() {
        // Removes factories only; cached instances stay until ClearInstances runs.
        types.clear();
    }

    static void ClearInstances() {
        instances.clear();
    }

    protected static void AnnaunceGeneratedDeviceId(@NonNull String deviceId) {
        // Acts on the first call only, and later calls with another ID are ignored. Collected
        // entries are purged while the cache is walked.
        if (!deviceIdGenerated) {
            deviceIdGenerated = true;
            Iterator<Map.Entry<Integer, SoftReference<Provider>>> it = instances.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, SoftReference<Provider>> i = it.next();
                Provider provider = i.getValue().get();
                if (provider == null)
                    it.remove();
                else
                    provider.OnDeviceIdGenerated(deviceId);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------

    @CheckResult
    protected boolean IsInDebugMode() {
        // Debug mode follows the host app's debuggable flag, read through the AdSystem's activity
        // on each call.
        return (GetAdSystem().GetActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    @CheckResult
    @NonNull
    protected String GetDeviceId() {
        // Returns whatever Device.GENERATED_DEVICE_ID holds at call time, which is empty until a
        // value is stored there.
        return GENERATED_DEVICE_ID;
    }

    @CheckResult
    @NonNull
    protected String GetAplicationVersion() {
        return APP_VERSION;
    }

    @CheckResult
    @NonNull
    protected EMarket GetDeviceMarket() {
        return MARKET;
    }

    @CheckResult
    @NonNull
    protected AdSystem GetAdSystem() {
        return adSystem;
    }

    // ---------------------------------------------------------------------------------------------

    private int providerId = 0;
    @NonNull
    private final String name;
    @NonNull
    private final AdSystem adSystem;

    public Provider(@NonNull String name) {
        this.name = name;
        // The AdSystem singleton is captured at construction, so it has to exist before any
        // provider is built.
        adSystem = AdSystem.GetInstance();
    }

    /**
     * Called only from Build, right after the factory returns.
     */
    private void SetId(int id) {
        providerId = id;
    }

    @CheckResult
    protected int GetId() {
        return providerId;
    }

    // ---------------------------------------------------------------------------------------------

    protected abstract void OnDeviceIdGenerated(@NonNull String deviceId);

    @NonNull
    protected abstract JSONObject GetParameters(@NonNull JSONObject event);

    @CheckResult
    protected abstract boolean RespondsTo(@NonNull String propertyName);

    // ---------------------------------------------------------------------------------------------

    @CheckResult
    protected @NonNull
    String GetName() {
        return name;
    }

}
