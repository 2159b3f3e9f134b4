/*
 * Static helpers that keep no state of their own. The JSON helpers turn org.json's checked
 * JSONException into a null result or a silent no-op, so callers never catch it. JSONExtend builds
 * on JSONCopy, JSONEmptyIfNull and JSONPut. RunOnUiThreadSync makes a background caller wait until
 * the activity's UI thread has run the work.
 */
package com.obvovel.adsystem;

import android.app.Activity;
import android.os.Looper;
import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class Utils {

    @Keep
    public interface Action<T> {
        /**
         * Return true to remove the value from the set being walked.
         */
        boolean perform(T value);
    }

    /**
     * For actions that never remove anything: perform is final and always answers false.
     */
    @Keep
    public static abstract class SimpleAction<T> implements Action<T> {
        public abstract void simplePerform(T value);

        @Override
        public final boolean perform(T value) {
            simplePerform(value);
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------------

    @Keep
    public static <T> void ForEach(@NonNull Set<WeakReference<T>> set, @NonNull Action<T> action) {
        // Entries whose referent is gone are dropped on the way.
        Iterator<WeakReference<T>> it = set.iterator();
        // The set must support Iterator.remove. A cleared reference is removed before the action
        // is reached, so the action never receives null.
        while (it.hasNext()) {
            T value = it.next().get();
            if (value == null || action.perform(value))
                it.remove();
        }
    }

    @Keep
    public static void RunOnUiThreadSync(@NonNull Activity activity, @NonNull final Runnable runnable) {
        // Already on the main thread, the runnable simply runs inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    // Counted down in finally, so a runnable that throws still releases the
                    // waiting caller. The exception itself surfaces on the UI thread.
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // After an interrupt the wait ends early, possibly before the runnable has run, and
            // the interrupt flag is restored for the caller.
            Thread.currentThread().interrupt();
        }
    }

    // JSON
    // ---------------------------------------------------------------------------------------------

    @CheckResult
    @Keep
    public static int OptIntFormJson(@NonNull JSONObject json, @NonNull String name, int fallback) {
        // optInt also converts numbers and numeric strings, so "7" or 7.9 give 7; anything else,
        // or a missing key, gives fallback.
        return json.optInt(name, fallback);
    }

    @CheckResult
    @Keep
    public static @Nullable
    JSONObject JSONCopy(@NonNull JSONObject json) {
        try {
            // Makes a deep copy by round trip through text. The result is null only if the text
            // fails to parse back.
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    @CheckResult
    @Keep
    public static @NonNull
    JSONObject JSONExtend(@NonNull JSONObject base, @NonNull JSONObject extension) {
        return JSONExtend(base, extension, false);
    }

    /**
     * A new object with base's keys and the extension's over them; neither argument is changed.
     * With deep, nested objects that both hold are merged the same way.
     */
    @CheckResult
    @Keep
    public static @NonNull
    JSONObject JSONExtend(@NonNull JSONObject base, @NonNull JSONObject extension, boolean deep) {
        JSONObject out = JSONEmptyIfNull(JSONCopy(base));
        Iterator<String> keys = extension.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = extension.opt(key);
            JSONObject inBase = out.optJSONObject(key);
            // The merge recurses only when deep is set and both sides hold an object under the
            // key. Otherwise the extension's value, of any type, replaces the base's. For example,
            // n {x:1,y:1} extended by n {y:2} gives {x:1,y:2} when deep and {y:2} when shallow.
            if (deep && inBase != null && value instanceof JSONObject)
                value = JSONExtend(inBase, (JSONObject) value, true);
            // Values are put by reference, so a nested object taken from the extension is the same
            // instance in the result, and later edits to it show in both.
            JSONPut(out, key, value);
        }
        return out;
    }

    @CheckResult
    @Keep
    public static @NonNull
    JSONObject JSONEmptyIfNull(@Nullable JSONObject json) {
        return (json != null) ? json : new JSONObject();
    }

    @Keep
    public static void JSONPut(@NonNull JSONObject json, @NonNull String name, @Nullable Object value) {
        try {
            // A failing put, such as one with a NaN number, is dropped silently and leaves json as
            // it was.
            json.put(name, value);
        } catch (JSONException ignore) {
        }
    }

    // ---------------------------------------------------------------------------------------------

    @CheckResult
    @Keep
    public static @NonNull
    String InputStreamToString(@NonNull InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = stream.read(buffer)) != -1)
            out.write(buffer, 0, read);
        // The bytes are gathered whole and decoded once, so a multi-byte UTF-8 character split
        // across two 4096-byte reads still decodes correctly. The stream is left open.
        return out.toString("UTF-8");
    }
}
