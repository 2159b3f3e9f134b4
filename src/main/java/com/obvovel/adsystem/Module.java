/*
 * Base for a part of the library that gets its data from the back end through a Communicator. The
 * constructor captures the current AdSystem and the name under which the module's data is looked
 * up and cached. A subclass must call PostInit last, once its own fields are set, because
 * registering may call RefreshFromCache synchronously.
 */
package com.obvovel.adsystem;

import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import org.json.JSONObject;

/**
 * A part of the back end's answer, named after the module, is handed to it through Refresh, or
 * from the cache through RefreshFromCache.
 */
@Keep
public abstract class Module {

    @NonNull
    private final Communicator communicator;
    /**
     * This is both the key of this module's part in the back end's answer and the prefix of its
     * cache keys. Two modules with the same name share both.
     */
    @NonNull
    final String name;
    @NonNull
    private final AdSystem adSystem;

    protected Module(@NonNull Communicator communicator, @NonNull String name) {
        this.communicator = communicator;
        this.name = name;
        adSystem = AdSystem.GetInstance();
    }

    /**
     * Called at the end of a subclass's constructor: the communicator hands the module its cached
     * data at once.
     */
    protected void PostInit() {
        communicator.Register(this);
    }

    /**
     * refreshId goes up by one with each parsed answer and is the same for every module fed from
     * it.
     */
    protected abstract void Refresh(int refreshId, @NonNull JSONObject data);

    /**
     * @param saveTime    System.currentTimeMillis() when the data was saved
     * @param savedUptime SystemClock.elapsedRealtime() when the data was saved
     */
    protected abstract void RefreshFromCache(@NonNull JSONObject data, long saveTime, long savedUptime);

    @CheckResult
    protected @NonNull
    AdSystem GetAdSystem() {
        return adSystem;
    }
}
