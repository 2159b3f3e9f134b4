/*
 * Fetches the modules' data from the back end and hands each registered module the part under its
 * name, keeping the last part of each in the activity's private preferences. Register adds a
 * module and at once replays any cached part with its wall-clock and uptime save times. Refresh
 * posts one request through the Connection. Once the answer is validated, it stores and delivers
 * each module's part. The copy-on-write list means a module that registers during delivery does
 * not disturb the loop, and that module waits for the next answer.
 */
package com.obvovel.adsystem;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the back end for the modules' data and hands each registered module its part, keeping a
 * copy in the activity's preferences for the next start.
 */
@Keep
public class Communicator {

    @NonNull
    private final Connection connection;
    @NonNull
    private final List<Module> modules = new CopyOnWriteArrayList<>();
    /**
     * Counts answers that parsed as JSON objects, starting at 1. All modules fed from one answer
     * see the same id.
     */
    private int refreshId = 0;

    @Keep
    public Communicator(@NonNull Connection connection) {
        this.connection = connection;
    }

    void Register(@NonNull Module module) {
        modules.add(module);
        SharedPreferences cache = GetCache();
        // Cache keys are the module name plus .data, .time and .uptime; a module named Foo uses
        // Foo.data, Foo.time and Foo.uptime.
        String data = cache.getString(module.name + ".data", null);
        if (data == null)
            return;
        // A cached part that no longer parses is skipped silently. A missing time reads as 0.
        try {
            module.RefreshFromCache(new JSONObject(data),
                    cache.getLong(module.name + ".time", 0), cache.getLong(module.name + ".uptime", 0));
        } catch (JSONException ignore) {
        }
    }

    @Keep
    public void Refresh() {
        Request request = new Request(new Request.Data(), connection);
        request.SetListener(new Request.Listener() {
            @Override
            protected void OnResponseValidated(@NonNull String data) {
                JSONObject parts;
                try {
                    parts = new JSONObject(data);
                } catch (JSONException e) {
                    // An answer that is not a JSON object is dropped without touching refreshId or
                    // the cache.
                    return;
                }
                int id = ++refreshId;
                for (Module module : modules) {
                    JSONObject part = parts.optJSONObject(module.name);
                    if (part == null)
                        continue;
                    // The cache is written before the module sees the part; apply() commits in the
                    // background.
                    GetCache().edit()
                            .putString(module.name + ".data", part.toString())
                            .putLong(module.name + ".time", System.currentTimeMillis())
                            .putLong(module.name + ".uptime", SystemClock.elapsedRealtime())
                            .apply();
                    module.Refresh(id, part);
                }
            }
        });
        request.Start();
    }

    @NonNull
    private SharedPreferences GetCache() {
        return AdSystem.GetInstance().GetActivity().getSharedPreferences("AdSystem.Communicator", Context.MODE_PRIVATE);
    }
}
