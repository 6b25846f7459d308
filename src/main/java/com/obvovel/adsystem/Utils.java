/*
 * Static helpers for the ad system: reading, merging and copying org.json objects, moving work
 * onto the Android main thread, rounding bitmaps, converting bytes and streams to text, and
 * pruning collections of weak references. JSONCopy and JSONExtend provide the default-filling used
 * for request bodies, in which keys already present always win. The JSON helpers swallow
 * JSONException and return null or false instead, so callers check the result rather than
 * catching. No state is kept between calls.
 */
package com.obvovel.adsystem;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"SameParameterValue", "unused"})
@Keep
public class Utils
{
    // Returning true asks ForEach to remove the entry.
    @SuppressWarnings("EmptyMethod")
    @Keep
    public interface Action<T> { boolean perform(T is); }

    @SuppressWarnings("EmptyMethod")
    @Keep
    public static abstract class SimpleAction<T> implements Action<T> {
        /**
         * perform always returns false, so in ForEach a SimpleAction never removes an entry and
         * only cleared references go.
         */
        @Override public final boolean perform(T is) { simplePerform(is); return false; }
        protected abstract void simplePerform(T is);
    }

    // Writes two lowercase hex digits per byte, zero-padded, so bytes {0x0A, (byte)0xFF} give
    // "0aff". Masking with 0xFF keeps negative bytes from printing as negative numbers.
    @CheckResult
    protected static String AsHex(byte[] input) {
        StringBuilder result = new StringBuilder(input.length * 2);
        for (byte b : input) {
            int unsignedValue = b & 0xFF;
            if(unsignedValue < 16) result.append("0");
            result.append(Long.toString(unsignedValue, 16));
        }
        return result.toString();
    }

    public static void RunOnUiThreadSync(Activity from, final Runnable what) {
        // On the main thread the runnable runs directly, because waiting for a post to the same
        // thread would never finish.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            what.run();
            return;
        }
        final AtomicBoolean completed = new AtomicBoolean(false);
        Runnable toRun = new Runnable() {
            @Override
            public void run() {
                what.run();
                completed.set(true);
                // Here this is toRun, the same monitor the caller waits on.
                synchronized (this) {
                    notify();
                }
            }
        };
        // The caller holds toRun's monitor from before posting until wait releases it, so the
        // notify cannot run first and be lost, and completed guards against spurious wakeups. On
        // interrupt the wait stops and the method returns, possibly before what has run.
        synchronized (toRun) {
            from.runOnUiThread(toRun);
            try {
                while (!completed.get()) toRun.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static void RunOnUiThreadAsync(Activity from, final @NonNull Runnable what) {
        // On the main thread the runnable runs at once instead of being queued behind pending
        // work.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) { what.run(); return; }
        from.runOnUiThread(what);
    }

    @CheckResult @NonNull
    public static Bitmap GetRoundedCornerBitmap(@NonNull Bitmap bitmap, int width, int height) {
        // The bitmap is scaled first, so the 12-pixel corner radius applies to output pixels
        // rather than source pixels.
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawRoundRect(rectF, 12, 12, paint);

        // SRC_IN keeps bitmap pixels only where the rounded rectangle was painted. The grey counts
        // only through its full alpha, and the corners stay transparent from drawARGB.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    @CheckResult
    public static boolean IsInternetAvailable(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Checks only that some active network exists, not that it is connected.
        return cm.getActiveNetworkInfo() != null;
    }

    @CheckResult
    public static int OptIntFormJson(@NonNull JSONObject json, @NonNull String key, int orDefault) {
        try {
            return json.getInt(key);
        } catch (JSONException ignore) {
            // Fallback for values getInt rejects. An absent or null key gives orDefault, while a
            // present non-numeric value throws NumberFormatException.
            String value = json.isNull(key) ? null : json.optString(key, null);
            //noinspection ConstantConditions
            return value == null ? orDefault : Integer.valueOf(value);
        }
    }

    @CheckResult
    public static long OptLongFormJson(@NonNull JSONObject json, @NonNull String key, long orDefault) {
        try {
            return json.getLong(key);
        } catch (JSONException ignore) {
            // Same fallback as OptIntFormJson, parsed with Long.valueOf.
            String value = json.isNull(key) ? null : json.optString(key, null);
            //noinspection ConstantConditions
            return value == null ? orDefault : Long.valueOf(value);
        }
    }

    // Returns null instead of throwing on malformed text, and JSONParseArray does the same for
    // arrays.
    @CheckResult @Nullable
    public static JSONObject JSONParse(@NonNull String source) {
        try {
            return new JSONObject(source);
        } catch (JSONException ignore) { return null; }
    }
    @CheckResult @Nullable
    public static JSONArray JSONParseArray(@NonNull String source) {
        try {
            return new JSONArray(source);
        } catch (JSONException ignore) { return null; }
    }

    // Returns false when org.json rejects the pair, such as a non-finite number.
    public static boolean JSONPut(@NonNull JSONObject json, @NonNull String key, @Nullable Object value) {
        try {
            json.put(key, value);
            return true;
        } catch (JSONException ignore) { return false; }
    }

    @CheckResult @NonNull
    public static JSONObject JSONEmptyIfNull(@Nullable JSONObject object) {
        return object == null ? new JSONObject() : object;
    }

    // When json already has a providers object, entries are written straight into it, so providers
    // handled before a failing one keep their entries even though false is returned. The put at
    // the end matters only for a newly created object. Each element is cast to Provider.
    public static <Type> boolean JSONExtendParams(@NonNull JSONObject json, @NonNull Type[] forProviders) {
        JSONObject providersParams = json.optJSONObject("providers");
        if(providersParams == null) providersParams = new JSONObject();

        for(Type provider : forProviders)
            if(!JSONExtendProviderParams(providersParams, (Provider)provider))
                return false;

        return JSONPut(json, "providers", providersParams);
    }

    public static boolean JSONExtendProviderParams(@NonNull JSONObject json, @NonNull Provider provider) {
        try {
            // Each provider receives its current sub-object, or null if it has none, and its
            // result replaces that sub-object under its name.
            json.put(provider.GetName(), provider.GetParameters(json.optJSONObject(provider.GetName())));
            return true;
        } catch (JSONException ignore) { return false; }
    }

    @CheckResult @NonNull
    public static String[] GetJSONNames(@NonNull JSONObject json) {
        JSONArray namesArray = json.names();
        // names() is null for an empty object, and that becomes an empty array here.
        if(namesArray == null) return new String[0];

        String[] result = new String[namesArray.length()];
        for(int x = 0; x < result.length; ++x)
            result[x] = namesArray.opt(x).toString();
        return result;
    }

    @CheckResult @Nullable
    public static JSONObject JSONCopy(@NonNull JSONObject from) {
        // A shallow copy, so nested objects and arrays are shared with from.
        try { return new JSONObject(from, GetJSONNames(from)); } catch (JSONException ignore) { return null; }
    }

    @CheckResult @NonNull
    public static JSONObject JSONExtend(@NonNull JSONObject source, @NonNull JSONObject destination, boolean applyToDestination) {
        // With applyToDestination true, destination itself is changed and returned; otherwise a
        // shallow copy is. Source {a:1,b:2} into destination {b:3} gives {b:3,a:1}.
        JSONObject mergedJSON = applyToDestination ? destination : JSONCopy(destination);
        Assert.assertNotNull(mergedJSON);

        Iterator<String> jsonKeys = source.keys();
        while(jsonKeys.hasNext()) {
            String key = jsonKeys.next();
            // has is true for a key holding JSONObject.NULL, so an explicit null in destination
            // also blocks the source value.
            if(!mergedJSON.has(key))
                JSONPut(mergedJSON, key, source.opt(key));
        }
        return mergedJSON;
    }
    @CheckResult @NonNull
    public static JSONObject JSONExtend(@NonNull JSONObject source, @NonNull JSONObject destination) { return JSONExtend(source, destination, false); }

    @CheckResult @NonNull
    public static String InputStreamToString(@NonNull InputStream inputStream) throws IOException {
        // Decodes as UTF-8 in 512-char chunks until end of stream, and the stream is not closed
        // here.
        InputStreamReader reader = new InputStreamReader(inputStream, "UTF8");
        StringWriter writer = new StringWriter();
        char[] buffer = new char[512];
        int charactersRead;
        while ((charactersRead = reader.read(buffer)) != -1) writer.write(buffer, 0, charactersRead);
        return writer.toString();
    }

    // Walks the collection once, removes each entry whose referent was collected or whose action
    // returns true, and returns the removed references. The iterator must support remove. With
    // refs to x, a cleared one, and y, and an action true only for y, x stays and the set holds
    // the other two.
    public static <T> Set<WeakReference<T>> ForEach(Collection<WeakReference<T>> collection, Action<T> action) {
        Set<WeakReference<T>> set = new HashSet<>();
        Iterator<WeakReference<T>> iter = collection.iterator();
        while(iter.hasNext()) {
            WeakReference<T> ref = iter.next();
            T value = ref.get();
            if(value == null || action.perform(value)) {
                iter.remove();
                set.add(ref);
            }
        }
        return set;
    }

}
