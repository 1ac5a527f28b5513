/*
 * Gives image region decoding one interface backed either by the platform BitmapRegionDecoder for
 * a file or by an IRegionDecoder registered through setUserDecoder. newInstance picks the backing,
 * and each accessor checks the static user decoder on every call, so instances follow whichever
 * decoder is registered at that moment.
 */
package com.arcsoft.gallery.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import java.io.IOException;

public class RegionDecoder {

    /**
     * Process-wide user decoder; while it is non-null, every instance delegates to it.
     */
    private static IRegionDecoder mRegionDecoder = null;
    /**
     * Platform decoder, set only when no user decoder was registered at creation.
     */
    BitmapRegionDecoder mBitmapRegionDecoder = null;

    public interface IRegionDecoder {
        Bitmap decodeRegion(Rect rect, BitmapFactory.Options options);

        int getWidth();

        int getHeight();

    }
    /**
     * Also writes the static field; newInstance passes null here only when that field is already
     * null.
     */
    private RegionDecoder(IRegionDecoder iDecoder, BitmapRegionDecoder bitmapRegionDecoder) {
        mRegionDecoder = iDecoder;
        mBitmapRegionDecoder = bitmapRegionDecoder;
    }

    public static void setUserDecoder(IRegionDecoder decoder) {
        mRegionDecoder = decoder;
    }

    /**
     * Returns null when the file cannot be opened as a region decoder. When a user decoder is
     * registered, pathName and isShareable are not used.
     */
    public static RegionDecoder newInstance(String pathName,
            boolean isShareable) {
        BitmapRegionDecoder decoder = null;
        RegionDecoder regionDecoder = null;
        if (mRegionDecoder == null) {
            try {
                decoder = BitmapRegionDecoder.newInstance(pathName, isShareable);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (decoder != null) {
                regionDecoder = new RegionDecoder(null, decoder);
            }
        }else{
            regionDecoder = new RegionDecoder(mRegionDecoder, null);
        }
        return regionDecoder;
    }

    public Bitmap decodeRegion(Rect rect, BitmapFactory.Options option) {
        if (mRegionDecoder == null) {
            return mBitmapRegionDecoder.decodeRegion(rect, option);
        }
        return mRegionDecoder.decodeRegion(rect, option);
    }

    public int getWidth() {
        if (mRegionDecoder == null) {
            return mBitmapRegionDecoder.getWidth();
        }
        return mRegionDecoder.getWidth();
    }

    public int getHeight() {
        if (mRegionDecoder == null) {
            return mBitmapRegionDecoder.getHeight();
        }
        return mRegionDecoder.getHeight();
    }

    /**
     * Releases only the platform decoder; a registered user decoder is left as it is.
     */
    public void recycle() {
        if (mBitmapRegionDecoder != null) {
            mBitmapRegionDecoder.recycle();
            mBitmapRegionDecoder = null;
        }
    }
}
