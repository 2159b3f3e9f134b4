/*
 * Gathers device, telephony, package and locale details into static fields that other classes
 * read, for example Provider through MARKET and APP_VERSION. Init first fetches the telephony
 * manager, the package info and the default locale, each in its own try block, so one failed
 * source stays null and the others still run. It then fills every field from those sources or
 * leaves a fallback string. The subscriber ID waits on a READ_PHONE_STATE grant through
 * AdSystem.RequestPermission, and the advertising ID is read on a new thread that then runs the
 * caller's Runnable. Errors are logged only when AdSystem reports debug mode.
 */
package com.obvovel.adsystem;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings.Secure;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obvovel.adsystem.AdSystem.EMarket;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

import static com.obvovel.adsystem.AdSystem.EMarket.GOOGLE;

/**
 * All state is static, so each Init call overwrites the results of the previous one, and a field
 * whose source is unavailable keeps whatever value it already had.
 */
class Device {

    // ---------------------------------------------------------------------------------------------

    @Nullable
    public static String IMEI = null;
    /**
     * Written by the worker thread in Init, so it is null until that thread finishes or when the
     * lookup fails. Read it only after onAdvertisingIdReceived has run.
     */
    @Nullable
    public static String ADVERTISING_ID = null;
    /**
     * Null when the settings lookup throws.
     */
    @Nullable
    public static String ANDROID_ID = null;
    @Nullable
    public static String DEVICE_ID = null;
    /**
     * True when the build tags contain test-keys or the Superuser.apk file exists.
     */
    public static boolean ROOTED = false;
    /**
     * The "-" value stands for unknown and also replaces an empty string from the telephony
     * manager.
     */
    @NonNull
    public static String OPERATOR_NAME = "-";
    @NonNull
    public static String NETWORK_COUNTRY_ISO = "-";
    @NonNull
    public static String DEVICE_NAME = "Unknown device";
    @NonNull
    public static String APP_VERSION = "Unknown app version";
    /**
     * Stays 0 if the package info could not be read on the first Init.
     */
    public static int APP_CODE = 0;
    /**
     * Assigned last in Init, after the advertising ID thread has already started.
     */
    @NonNull
    public static EMarket MARKET = GOOGLE;
    /**
     * Empty when the default locale has no country or could not be read.
     */
    @NonNull
    public static String LOCALE_COUNTRY = "";
    @NonNull
    public static String LOCALE_LANG = "";
    @NonNull
    public static String GENERATED_DEVICE_ID = "";

    // ---------------------------------------------------------------------------------------------

    public static void Init(@NonNull final AdSystem adSystem,
                            @NonNull final Activity activity,
                            @NonNull final EMarket marketType,
                            @NonNull final Runnable onAdvertisingIdReceived) {

        // Get telephony manager
        TelephonyManager tm = null;
        // The three sources fetched below are null on failure, and each later step checks for null
        // before using them.
        try {
            tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        } catch (Exception e) {
            if (adSystem.IsInDebugMode())
                Log.e("AdSystem: Device", "Error getting telephony manager instance (" + e.getMessage() + ")");
        }

        // Get package info
        PackageInfo pi = null;
        try {
            pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (Exception e) {
            if (adSystem.IsInDebugMode())
                Log.e("AdSystem: Device", "Error getting packet info from package manager (" + e.getMessage() + ")");
        }

        // Get locale
        Locale locale = null;
        try {
            locale = Locale.getDefault();
        } catch (Exception e) {
            if (adSystem.IsInDebugMode())
                Log.e("AdSystem: Device", "Error getting locale (" + e.getMessage() + ")");
        }

        // Get android ID
        try {
            ANDROID_ID = Secure.getString(activity.getContentResolver(), Secure.ANDROID_ID);
        } catch (Exception e) {
            ANDROID_ID = null;
            if (adSystem.IsInDebugMode())
                Log.e("AdSystem: Device", "Error getting android ID (" + e.getMessage() + ")");
        }

        // Get Network Country ISO
        try {
            if (tm != null)
                NETWORK_COUNTRY_ISO = tm.getNetworkCountryIso();
            // If tm is null the field keeps its current value. A null ISO from the telephony
            // manager makes length() throw, and the catch then stores "-".
            if (NETWORK_COUNTRY_ISO.length() == 0)
                NETWORK_COUNTRY_ISO = "-";
        } catch (Exception e) {
            NETWORK_COUNTRY_ISO = "-";
            if (adSystem.IsInDebugMode())
                Log.e("AdSystem: Device", "Error getting country ISO code (" + e.getMessage() + ")");
        }

        // Get Operator Name
        try {
            if (tm != null)
                OPERATOR_NAME = tm.getNetworkOperatorName();
            // Same fallback rules as the country ISO above.
            if (OPERATOR_NAME.length() == 0)
                OPERATOR_NAME = "-";
        } catch (Exception e) {
            OPERATOR_NAME = "-";
            if (adSystem.IsInDebugMode())
                Log.e("AdSystem: Device", "Error getting operator name (" + e.getMessage() + ")");
        }

        // Get Device name (subscriber ID)
        final TelephonyManager ftm = tm;
        // DEVICE_NAME holds the subscriber ID and is read only after READ_PHONE_STATE is granted.
        // If the permission is denied or there is no subscriber ID it keeps "Unknown device".
        adSystem.RequestPermission(
                "android.permission.READ_PHONE_STATE", new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // tm is reassigned above and so cannot be captured by the anonymous
                            // class. ftm is the final copy the callback reads, and when ftm is
                            // null DEVICE_NAME is left unchanged.
                            if (ftm != null)
                                DEVICE_NAME = ftm.getSubscriberId();
                            if (DEVICE_NAME == null)
                                DEVICE_NAME = "Unknown device";
                        } catch (Exception e) {
                            DEVICE_NAME = "Unknown device";
                            if (adSystem.IsInDebugMode())
                                Log.e("AdSystem: Device", "Error getting device name (" + e.getMessage() + ")");
                        }
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // Denial only logs and leaves DEVICE_NAME as it was.
                        if (adSystem.IsInDebugMode())
                            Log.e("AdSystem: Device", "Error getting device name: android.permission.READ_PHONE_STATE permission required");
                    }
                }
        );

        // Get Application version
        try {
            // If pi is null the version fields keep their current values.
            if (pi != null)
                APP_VERSION = pi.versionName;
        } catch (Exception e) {
            APP_VERSION = "Unknown app version";
            if (adSystem.IsInDebugMode())
                Log.e("AdSystem: Device", "Error getting application version (" + e.getMessage() + ")");
        }

        // Get Application code
        try {
            if (pi != null)
                APP_CODE = pi.versionCode;
        } catch (Exception e) {
            APP_CODE = 0;
            if (adSystem.IsInDebugMode())
                Log.e("AdSystem: Device", "Error getting application code (" + e.getMessage() + ")");
        }

        // Set Locale REGION
        try {
            if (locale != null)
                LOCALE_COUNTRY = locale.getCountry();
        } catch (Exception e) {
            LOCALE_COUNTRY = "";
            if (adSystem.IsInDebugMode())
                Log.e("AdSystem: Device", "Error getting country (" + e.getMessage() + ")");
        }

        // Set Locale LANGUAGE
        try {
            if (locale != null)
                LOCALE_LANG = locale.getLanguage();
        } catch (Exception e) {
            LOCALE_LANG = "";
            if (adSystem.IsInDebugMode())
                Log.e("AdSystem: Device", "Error getting language (" + e.getMessage() + ")");
        }

        // Is Rooted
        String tags = Build.TAGS;
        // Build.TAGS containing test-keys marks a build signed with test keys. Otherwise the
        // presence of Superuser.apk decides, and any Throwable from the file check leaves ROOTED
        // unchanged.
        if (tags != null && tags.contains("test-keys"))
            ROOTED = true;
        else {
            try {
                ROOTED = new File("/system/app/Superuser.apk").exists();
            } catch (Throwable ignored) {
            }
        }

        // Get Advertising ID
        Thread t = new Thread(new Runnable() {
            // The lookup runs on its own thread because getAdvertisingIdInfo blocks and may not be
            // called on the main thread.
            @Override
            public void run() {
                // Reflection makes Play Services a run-time dependency only. If the class or
                // method is missing, the exception lands in the catch and ADVERTISING_ID becomes
                // null.
                try {
                    Class<?> clazz;
                    Method getAdvertisingIdInfo;
                    Object info = null;
                    clazz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                    getAdvertisingIdInfo = clazz.getMethod("getAdvertisingIdInfo", Context.class);
                    // getAdvertisingIdInfo is static, so the receiver is null and the activity
                    // serves as the Context.
                    info = getAdvertisingIdInfo.invoke(null, activity);
                    clazz = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient$Info");
                    Method getId = clazz.getMethod("getId");
                    ADVERTISING_ID = (String) getId.invoke(info);
                } catch (Exception e) {
                    ADVERTISING_ID = null;
                    // Failures are logged only for the GOOGLE market.
                    if (marketType == GOOGLE && adSystem.IsInDebugMode())
                        Log.e("AdSystem: Device", "Error getting advertising ID (" + e.getMessage() + ")");
                }
                // Runs on this worker thread after success and failure alike, so the callback sees
                // ADVERTISING_ID either set or null, and it is not on the UI thread.
                onAdvertisingIdReceived.run();
            }
        });
        t.start();

        MARKET = marketType;
    }
}
