/*
 * Robolectric tests that start AdSystem through TestSupport.Start on a fresh activity, with a
 * recording provider registered under ID so that factory calls can be counted. They cover the
 * device snapshot and the IDs in the default request data, the phone-state permission path,
 * lifecycle relays as seen in the AdColony and Chartboost classes' static fields, the provider
 * registry's flag matching, caching and retry, provider status by name, and two Utils helpers.
 */
package com.obvovel.adsystem;

import static com.obvovel.adsystem.AdSystem.EMarket.AMAZON;
import static com.obvovel.adsystem.AdSystem.EMarket.GOOGLE;
import static com.obvovel.adsystem.TestSupport.NewActivity;
import static com.obvovel.adsystem.TestSupport.Start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.obvovel.adsystem.Parameters.EKey;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Start, lifecycle, the provider registry, AdColony and a provider's status by name. */
@RunWith(RobolectricTestRunner.class)
public class AdSystemTest {

    /** Records the device ID it is told of. */
    static class RecordingProvider extends Provider {
        /**
         * Every ID passed to OnDeviceIdGenerated, in order; the start test expects exactly one.
         */
        final List<String> deviceIds = new ArrayList<>();

        RecordingProvider() {
            super("Recording");
        }

        @Override
        protected void OnDeviceIdGenerated(String deviceId) {
            deviceIds.add(deviceId);
        }

        @Override
        protected JSONObject GetParameters(JSONObject event) {
            // Echoes the given object, so this provider's status is always empty.
            return event;
        }

        @Override
        protected boolean RespondsTo(String propertyName) {
            // Never answers to a name, so GetProviderParameters always skips it.
            return false;
        }
    }

    /**
     * The registry id of the recording provider; its flags key is ID << 8, which is 7936.
     */
    private static final int ID = 31;

    private Activity activity;
    private final Map<Integer, Object> parameters = new HashMap<>();
    /**
     * Counts factory calls. Build hands back the cached instance, so repeated builds for ID must
     * leave this at 1.
     */
    private int builds = 0;

    @Before
    public void setUp() {
        activity = NewActivity();
        // Registered before every test, so each Start can build the recording provider through
        // BuildAll with mask 0.
        Provider.Register(ID, (data, keyBase) -> {
            ++builds;
            return new RecordingProvider();
        });
        // A flags value of 0 holds no bits, so only a mask of 0 accepts it.
        parameters.put(ID << 8, 0);
    }

    private void PutChartboost() {
        // Chartboost is ordinal 5, so its flags go under 1280. The value INTERSTITIALS (2) lets
        // the Interstitials module build it as well.
        parameters.put(Parameters.EProviders.CHARTBOOST.asInt() << 8, Parameters.EFlags.INTERSTITIALS);
        parameters.put(EKey.CHARTBOOST_ID, "cb-id");
        parameters.put(EKey.CHARTBOOST_SIGNATURE, "cb-signature");
    }

    // Start
    // ---------------------------------------------------------------------------------------------

    @Test
    public void startTakesTheDeviceSnapshotAndAnnouncesTheDeviceId() throws Exception {
        // The permission is granted before Start, so the subscriber ID set on the shadow
        // TelephonyManager is expected to show up as DEVICE_NAME.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("subscriber-1");

        Start(activity, GOOGLE, parameters, null);

        // This is the default data that every request carries: the snapshot plus the IDs added
        // later.
        JSONObject sent = new JSONObject(new Request.Data().Build());
        assertEquals("subscriber-1", sent.getString("DEVICE_NAME"));
        assertEquals("GOOGLE", sent.getString("MARKET"));
        assertEquals(Device.GENERATED_DEVICE_ID, sent.getString("GENERATED_DEVICE_ID"));
        // Build with mask 0 returns the instance cached by Start rather than a new one, so its
        // list shows what Start announced.
        RecordingProvider provider = Provider.Build(ID, 0, parameters, RecordingProvider.class);
        assertEquals(List.of(Device.GENERATED_DEVICE_ID), provider.deviceIds);
    }

    @Test
    public void refusedPhoneStateLeavesTheDeviceNameUntilGrantedLater() throws Exception {
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("subscriber-2");
        // Without READ_PHONE_STATE, the name stays at its fallback and a permission request is
        // left pending on the activity.
        AdSystem adSystem = Start(activity, GOOGLE, parameters, null);
        assertEquals("Unknown device", Device.DEVICE_NAME);

        // Answering with the request code AdSystem chose runs the saved onGranted, which the test
        // expects to refill DEVICE_NAME.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        adSystem.OnRequestPermissionsResult(requestCode, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("subscriber-2", Device.DEVICE_NAME);
    }

    // Lifecycle
    // ---------------------------------------------------------------------------------------------

    @Test
    public void lifecycleReachesTheBuiltProviders() throws Exception {
        // ADCOLONY is ordinal 0, so its flags key is 0 and its app ID key is 1.
        parameters.put(Parameters.EProviders.ADCOLONY.asInt() << 8, 0);
        parameters.put(EKey.ADCOLONY_APP_ID, "app");
        PutChartboost();
        AdSystem adSystem = Start(activity, GOOGLE, parameters, null);

        adSystem.OnResume();
        // AdColony holds the activity only between resume and pause, while Chartboost records each
        // lifecycle step by name.
        assertSame(activity, com.jirbo.adcolony.AdColony.activity);
        assertEquals("resume", com.chartboost.sdk.Chartboost.state);
        adSystem.OnPause();
        assertNull(com.jirbo.adcolony.AdColony.activity);
        assertEquals("pause", com.chartboost.sdk.Chartboost.state);
        adSystem.OnStop();
        assertEquals("stop", com.chartboost.sdk.Chartboost.state);
        adSystem.OnStart();
        assertEquals("start", com.chartboost.sdk.Chartboost.state);
        adSystem.OnDestroy();
        assertEquals("destroy", com.chartboost.sdk.Chartboost.state);
    }

    // Provider registry
    // ---------------------------------------------------------------------------------------------

    @Test
    public void registeredFactoryIsBuiltOnceForItsIdWhenEveryFlagBitIsSet() throws Exception {
        Start(activity, GOOGLE, parameters, null);
        // Flags 0b0100 lack the 0b0010 bit of mask 0b0110, so null comes back even though Start
        // cached an instance: the flags are read from the map on every call.
        parameters.put(ID << 8, 0b0100);
        assertNull(Provider.Build(ID, 0b0110, parameters, Provider.class));
        parameters.put(ID << 8, 0b0110);
        // With both bits present, the instance cached by Start comes back, which is why builds
        // ends at 1.
        Provider provider = Provider.Build(ID, 0b0110, parameters, Provider.class);
        assertEquals(ID, provider.GetId());
        // A mask that is a subset of the flags also matches, and BuildAll includes the same
        // instance.
        assertSame(provider, Provider.Build(ID, 0b0010, parameters, Provider.class));
        assertTrue(Provider.BuildAll(0b0010, parameters, Provider.class).contains(provider));
        assertEquals(1, builds);
    }

    @Test
    public void missingOrNonIntegerFlagsBuildNothing() throws Exception {
        // With no flags key, the provider is skipped both at Start and by Build.
        parameters.remove(ID << 8);
        Start(activity, GOOGLE, parameters, null);
        assertNull(Provider.Build(ID, 0, parameters, Provider.class));
        // The String "0" is not an Integer, so it counts as missing flags.
        parameters.put(ID << 8, "0");
        assertNull(Provider.Build(ID, 0, parameters, Provider.class));
        assertEquals(0, builds);
    }

    @Test
    public void failingFactoryYieldsNullAndIsTriedAgain() throws Exception {
        Start(activity, GOOGLE, parameters, null);
        // Clearing the cache and registering again makes Build call the new factory instead of
        // returning the instance from Start.
        Provider.ClearInstances();
        final int[] calls = {0};
        Provider.Register(ID, (data, keyBase) -> {
            // The first call throws and the second returns null. Both make Build answer null
            // without caching anything, so the third call runs the factory again and succeeds.
            if (++calls[0] == 1)
                throw new IllegalStateException("first");
            return calls[0] == 2 ? null : new RecordingProvider();
        });
        assertNull(Provider.Build(ID, 0, parameters, Provider.class));
        assertNull(Provider.Build(ID, 0, parameters, Provider.class));
        assertNotNull(Provider.Build(ID, 0, parameters, Provider.class));
        assertEquals(3, calls[0]);
    }

    // AdColony
    // ---------------------------------------------------------------------------------------------

    @Test
    public void adColonyIsConfiguredWithVersionAndStore() throws Exception {
        parameters.put(Parameters.EProviders.ADCOLONY.asInt() << 8, 0);
        parameters.put(EKey.ADCOLONY_APP_ID, "app");
        // With app ID and video zone ID under keys 1 and 2, AdColony reports itself active.
        parameters.put(EKey.ADCOLONY_VIDEO_ZONE_ID, "zone");
        AdSystem adSystem = Start(activity, AMAZON, parameters, null);
        // The client options join the app version with the market in lowercase.
        assertEquals("version:" + Device.APP_VERSION + ",store:amazon", com.jirbo.adcolony.AdColony.clientOptions);
        assertEquals("active", adSystem.GetProviderParameters("AdColony").getString("Status"));

        // Without a zone ID, the provider is still built but reports advertiser-only and leaves
        // the zone out of its status.
        parameters.remove(EKey.ADCOLONY_VIDEO_ZONE_ID);
        adSystem = Start(activity, GOOGLE, parameters, null);
        assertTrue(com.jirbo.adcolony.AdColony.clientOptions.endsWith(",store:google"));
        // Lookups by AdColony and by adcolony both reach the provider.
        JSONObject status = adSystem.GetProviderParameters("adcolony");
        assertEquals("advertiser-only", status.getString("Status"));
        assertFalse(status.has("Video Zone ID"));

        parameters.remove(EKey.ADCOLONY_APP_ID);
        // Without an app ID, no AdColony provider answers at all.
        assertNull(Start(activity, GOOGLE, parameters, null).GetProviderParameters("adcolony"));
    }

    // A provider's status by name
    // ---------------------------------------------------------------------------------------------

    @Test
    public void providerParametersAnswerByName() throws Exception {
        PutChartboost();
        AdSystem adSystem = Start(activity, GOOGLE, parameters, null);
        // The Chartboost provider accepts a padded lowercase name.
        JSONObject status = adSystem.GetProviderParameters(" chartboost ");
        assertEquals("cb-id", status.getString("ID"));
        assertEquals("cb-signature", status.getString("Signature"));
        assertEquals("initialized", status.getString("Status"));
        // An unknown name gives null rather than an empty object.
        assertNull(adSystem.GetProviderParameters("nobody"));
    }

    // Utils
    // ---------------------------------------------------------------------------------------------

    @Test
    public void jsonExtendLeavesItsArgumentsAndDeepMergesNestedObjects() throws Exception {
        // A deep merge keeps x from the base and takes y from the extension; a shallow one
        // replaces n outright. Afterwards both inputs print unchanged.
        JSONObject base = new JSONObject("{\"a\":1,\"n\":{\"x\":1,\"y\":1}}");
        JSONObject extension = new JSONObject("{\"b\":2,\"n\":{\"y\":2}}");
        assertEquals("{\"x\":1,\"y\":2}", Utils.JSONExtend(base, extension, true).getJSONObject("n").toString());
        JSONObject shallow = Utils.JSONExtend(base, extension);
        assertEquals("{\"y\":2}", shallow.getJSONObject("n").toString());
        assertEquals(2, shallow.getInt("b"));
        assertEquals("{\"a\":1,\"n\":{\"x\":1,\"y\":1}}", base.toString());
        assertEquals("{\"b\":2,\"n\":{\"y\":2}}", extension.toString());
    }

    @Test
    public void forEachDropsEntriesTheActionAnswersTrueFor() {
        Set<WeakReference<String>> set = new HashSet<>();
        // Both values are string literals, so their weak references never clear, and only the
        // action's answer decides what is removed.
        String keep = "keep", drop = "drop";
        set.add(new WeakReference<>(keep));
        set.add(new WeakReference<>(drop));
        Utils.ForEach(set, new Utils.Action<String>() {
            @Override
            public boolean perform(String value) {
                return value.equals(drop);
            }
        });
        assertEquals(1, set.size());
        assertSame(keep, set.iterator().next().get());
    }
}
