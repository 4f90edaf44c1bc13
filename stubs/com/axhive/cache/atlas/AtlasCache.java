// Stand-in for com.axhive.cache.atlas.AtlasCache (not served by a reachable registry): HTTP image loader with a memory cache.
package com.axhive.cache.atlas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Downloads images on worker threads, keeps them in memory by logical name, answers on the caller's Handler. */
public class AtlasCache {

    public interface LoadDrawableCallback {
        void loaded(Drawable drawable, Object obj);
    }

    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "AtlasCache");
            t.setDaemon(true);
            return t;
        }
    });

    private final Context context;
    private final String logTag;
    private final LruCache<String, Object[]> memory = new LruCache<String, Object[]>(
            (int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 16)) {
        @Override
        protected int sizeOf(String key, Object[] entry) {
            return ((Bitmap) entry[0]).getByteCount();
        }
    };
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean active = true;
    private int generation;

    public AtlasCache(Context context, String name) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        logTag = "AtlasCache/" + name;
    }

    /**
     * Calls back with the image of url (null when it cannot be loaded). logicalName (default url) is the memory key;
     * a different md5 or reload fetches again; width/height (0 or null: any) bound the decoded size; tag is handed back.
     */
    public void loadOrGetDrawable(final String url, Object logicalName, Object md5, final int width, Object height,
                                  boolean reload, final Object tag, final LoadDrawableCallback callback,
                                  final Handler handler) {
        final String key = logicalName != null ? logicalName.toString() : url;
        final String hash = md5 == null ? null : md5.toString();
        final int maxHeight = height instanceof Number ? ((Number) height).intValue() : 0;
        Object[] entry = key == null ? null : memory.get(key);
        if (entry != null && !reload && (hash == null || hash.equals(entry[1]))) {
            deliver((Bitmap) entry[0], tag, callback, handler, currentGeneration());
            return;
        }
        final int gen = currentGeneration();
        Runnable load = new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = download(url, width, maxHeight);
                if (bitmap != null && key != null) {
                    memory.put(key, new Object[] {bitmap, hash});
                }
                deliver(bitmap, tag, callback, handler, gen);
            }
        };
        synchronized (this) {
            if (active) {
                WORKERS.execute(load);
            } else {
                waiting.add(load);
            }
        }
    }

    /** Drops the answers of pending loads; new loads wait until activate(). */
    public synchronized void cancelAll() {
        generation++;
        active = false;
        waiting.clear();
    }

    public synchronized void activate() {
        active = true;
        for (Runnable r : waiting) {
            WORKERS.execute(r);
        }
        waiting.clear();
    }

    private synchronized int currentGeneration() {
        return generation;
    }

    private void deliver(final Bitmap bitmap, final Object tag, final LoadDrawableCallback callback, Handler handler,
                         final int gen) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gen == currentGeneration()) {
                    callback.loaded(bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap), tag);
                }
            }
        });
    }

    private Bitmap download(String url, int width, int height) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        try {
            URLConnection conn = new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) != -1; ) {
                    bytes.write(buf, 0, n);
                }
            }
            byte[] data = bytes.toByteArray();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            while (width > 0 && options.outWidth / (options.inSampleSize * 2) >= width
                    && options.outHeight / (options.inSampleSize * 2) >= height) {
                options.inSampleSize *= 2;
            }
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            android.util.Log.w(logTag, "cannot load " + url, e);
            return null;
        }
    }
}
