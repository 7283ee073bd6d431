package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.LruCache;

import com.obvizo.v2.core.data.content.DataManager;

/**
 * Album art by url: a big image and an icon of each, downloaded off the main thread and kept in
 * memory.
 */
public class AlbumArtCache {

    private static final int MAX_ART_ENTRIES = 20;
    private static final int ICON_SIZE = 128;

    private static final AlbumArtCache sInstance = new AlbumArtCache();

    private final LruCache<String, Bitmap[]> mCache = new LruCache<>(MAX_ART_ENTRIES);

    public static AlbumArtCache getInstance() {
        return sInstance;
    }

    public Bitmap getBigImage(String artUrl) {
        Bitmap[] art = mCache.get(artUrl);
        return art == null ? null : art[0];
    }

    /**
     * Calls the listener on the main thread once the art is there, at once when it is cached; an
     * url that can't be read calls nothing.
     */
    public void fetch(final String artUrl, final FetchListener listener) {
        Bitmap[] cached = mCache.get(artUrl);
        if (cached != null) {
            listener.onFetched(artUrl, cached[0], cached[1]);
            return;
        }
        new AsyncTask<Void, Void, Bitmap[]>() {
            @Override
            protected Bitmap[] doInBackground(Void... none) {
                Bitmap bitmap = DataManager.readBitmap(artUrl);
                return bitmap == null ? null
                        : new Bitmap[] {bitmap, Bitmap.createScaledBitmap(bitmap, ICON_SIZE, ICON_SIZE, false)};
            }

            @Override
            protected void onPostExecute(Bitmap[] art) {
                if (art != null) {
                    mCache.put(artUrl, art);
                    listener.onFetched(artUrl, art[0], art[1]);
                }
            }
        }.execute();
    }

    public interface FetchListener {
        void onFetched(String artUrl, Bitmap bitmap, Bitmap icon);
    }
}
