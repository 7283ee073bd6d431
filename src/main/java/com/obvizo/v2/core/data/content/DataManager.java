package com.obvizo.v2.core.data.content;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.obvizo.v2.core.common.utils.GBLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class DataManager {

    private static final String TAG = DataManager.class.getSimpleName();

    /**
     * The image that the url names where it can be read, else the colour.
     */
    public static Drawable getDefaultDrawable(String url, int color) {
        Bitmap bitmap = url == null ? null : readBitmap(url);
        return bitmap != null ? new BitmapDrawable(Resources.getSystem(), bitmap) : new ColorDrawable(color);
    }

    /**
     * The image that the url names, or null where it can't be read. Blocks while it reads.
     */
    public static Bitmap readBitmap(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            GBLog.d(TAG, "No image at " + url + ": " + e);
            return null;
        }
    }
}
