/*
 * Loads an animated GIF from a file item into a single process-wide Movie and draws its current
 * frame on request. initAGIF chooses the MIME type. For gif types, loadGIF reads the file into
 * memory, decodes it and stores the movie, its start time and its loop length in static fields.
 * The PhotoView is then told whether AGIF mode is on. updateAGIF is called repeatedly after that:
 * it reads the shared state, renders the frame for the elapsed time into a bitmap, hands it to the
 * adapter and invalidates the view. Because the state is static, loading a new GIF replaces the
 * one any caller is animating.
 */
package com.arcsoft.gallery.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;

import com.arcsoft.gallery.common.Log;
import com.arcsoft.gallery.data.FileItem;
import com.arcsoft.gallery.ui.PhotoView;
import com.arcsoft.gallery.ui.TileImageViewAdapter;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class GifUtils {

    private static final String TAG = GifUtils.class.getSimpleName();

    public static final long DECODING_STARTTIME_MS = 1000L;

    /**
     * Cap of 10 MiB (10,485,760 bytes) on how much of a GIF file is read into memory for decoding.
     */
    public static final int MAXSUPPORTAGIFSIZE = 10 * 1024 * 1024;
    /**
     * Fallback loop length in milliseconds used by loadGIF, which keeps mDuration nonzero so
     * updateAGIF still draws the frame.
     */
    private static final int DURATION = 100;

    public static boolean AGIF_MODE = true;
    /**
     * Frame last drawn by updateAGIF; a new bitmap replaces it on every successful update.
     */
    public static Bitmap mBeforBitmap = null;
    /**
     * Decoded animation shared by every caller; loadGIF replaces it and updateAGIF reads it.
     */
    private static Movie mMovie = null;
    /**
     * Uptime in milliseconds treated as time zero of the animation; updateAGIF treats 0 as "start
     * now".
     */
    private static long mMovieStart = 0;
    /**
     * Loop length in milliseconds; zero means no playable animation is loaded, which makes
     * updateAGIF do nothing.
     */
    private static long mDuration = 0;
    private static int index = 0;
    
    private static InputStream streamMaxBound(InputStream _streamAgif) {
        BufferedInputStream bs = null;
        int availableCount = 0;
        try {
            availableCount = _streamAgif.available();

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        if (_streamAgif != null && availableCount != 0) {
            if (availableCount > MAXSUPPORTAGIFSIZE)
                availableCount = MAXSUPPORTAGIFSIZE;
            bs = new BufferedInputStream(_streamAgif, availableCount);
        }

        return bs;
    }
    
    private static InputStream streamMaxBound(byte[] _byAgif) {
        ByteArrayInputStream bs = null;
        if (_byAgif != null && _byAgif.length != 0) {
            int availableCount = _byAgif.length;
            if (availableCount > MAXSUPPORTAGIFSIZE)
                availableCount = MAXSUPPORTAGIFSIZE;
            bs = new ByteArrayInputStream(_byAgif, 0, availableCount);
        }
        return bs;
    }

    /**
     * Relies on one read call filling the buffer: if the read throws, hits end of stream or
     * returns fewer bytes, null is returned instead of partial data. With size 0 the read returns
     * 0, so an empty array comes back.
     */
    private static byte[] streamToBytes(InputStream is, int size){
        byte[] buffer = new byte[size];
        int bytesRead = -1;
        try {
            bytesRead = is.read(buffer, 0, size);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if(bytesRead != size){
            buffer = null;
        }
        return buffer; 
    }
    
    /**
     * Falls back to the item's own MIME type when none is passed and loads only types containing
     * "gif". It ends by telling the view whether AGIF mode is on, except when item is null, where
     * the view is left untouched.
     */
    public static void initAGIF(Context ctx, FileItem item, PhotoView gv,
            int index, int curIndex, String mimeType) {
        // Load AGIF
        String mMimeType = mimeType;
        boolean isGIF = false;

        if (item != null) {
            if (mMimeType == null || mMimeType.isEmpty()) {
                mMimeType = item.mMimeType;
            }
            boolean loadGIF = false;
            // Case-sensitive substring test, so a type such as image/gif qualifies.
            if (mMimeType != null && mMimeType.contains("gif")) {
                loadGIF = true;
            }

            if (loadGIF) {
                try {
                    isGIF = loadGIF(ctx, item, index, curIndex, mMimeType);
                } catch (Exception e) {

                    Log.d(TAG, "Load agif fail" + e);
                    gv.resetAgifMode(false);
                    return;
                }
            }
            // isGIF stays false for non-gif types, so the view is taken out of AGIF mode in that
            // case too.
            gv.resetAgifMode(isGIF);
        } else {
            Log.d(TAG, "AGIF item is null");
        }
    }

    /**
     * Returns true only when decoding recorded a nonzero loop length in mDuration; the static
     * fields hold the result for updateAGIF.
     */
    private static boolean loadGIF(Context ctx, FileItem item, int index,
            int curIndex, String mimeType) {
        boolean isGIF = false;
        if (item != null) {
            if (mimeType.contains("gif")) {
                isGIF = true;
            }
        }

        if (isGIF) {
            InputStream mis = null;
            // The previous animation is cleared first, so a failed load leaves updateAGIF nothing
            // to draw rather than the old GIF.
            mMovie = null;
            mMovieStart = 0;
            mDuration = 0;
            int size = 0;
            try {
                mis = new FileInputStream(item.mLocalPath);
            } catch (FileNotFoundException noFile) {
                Log.e(TAG, "AGIF IO Exception cautch while opening stream");
            } finally {
                // This finally block also runs after a FileNotFoundException; a null stream there
                // means the file could not be opened.
                if (mis == null) {
                    return false;
                }
                try {
                    // The remaining byte count from the file stream becomes the read size; if the
                    // call throws, size stays 0.
                    size = mis.available();
                } catch (IOException e) {
                }
                // Larger files are read only up to their first MAXSUPPORTAGIFSIZE bytes.
                if (size > MAXSUPPORTAGIFSIZE)
                    size = MAXSUPPORTAGIFSIZE;
                byte[] gifBytes = null;
                try {
                    gifBytes = streamToBytes(mis, size);
                } catch (OutOfMemoryError e) {
                    Log.d(TAG, "low memory - force GC");
                    e.printStackTrace();
                    System.gc();
                    try {
                        mis.close();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                    return false;
                }
                if (gifBytes != null) {
                    mMovieStart = SystemClock.uptimeMillis();
                    try {
                        mis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Decoding works from the in-memory copy; the file stream was closed above, so
                    // the closing block below closes this byte stream.
                    mis = new ByteArrayInputStream(gifBytes);
                    mis.mark(0);
                    mMovie = Movie.decodeStream(mis);
                    if (mMovie == null) {
                        Log.e(TAG, "Decode AGIF Failed");
                    } else {
                        int duration = mMovie.duration();
                        // Single-frame GIFs report no duration; give them a default loop length
                        if (duration == 0) {
                            duration = DURATION;
                        }
                        Log.d(TAG, "Decode Agif  Success");
                        // The start time is taken again after decoding so decode time does not
                        // count as elapsed playback.
                        mMovieStart = SystemClock.uptimeMillis();
                        mDuration = duration;
                    }
                } else {
                    Log.e(TAG, "AGIF stream is null");
                }
                if (mis != null) {
                    try {
                        mis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Catches every failure path: an open, read or decode failure leaves mDuration at 0.
            if (mDuration == 0) {
                isGIF = false;
            }
        }
        return isGIF;
    }

    private static boolean setGIFtoMovie(InputStream mis, int index,
            int curindex) {
        boolean isGIF = true;

        if (isGIF && index == curindex) {
            mMovie = null;
            mMovieStart = 0;
            mDuration = 0;

            if (mis != null) {
                mMovieStart = SystemClock.uptimeMillis();
                mis.mark(0);
                mMovie = Movie.decodeStream(mis);
                if (mMovie == null) {
                    Log.e(TAG, "Decode AGIF Failed");
                } else if (mMovie.duration() > 0) {
                    Log.d(TAG, "Decode Agif  Success");
                    mMovieStart = SystemClock.uptimeMillis();
                    mDuration = mMovie.duration();
                }

            } else {
                Log.e(TAG, "AGIF stream is null");
            }
            if (mDuration <= 0) {
                isGIF = false;
            }
        }
        return isGIF;
    }

    /**
     * Elapsed uptime since mMovieStart, modulo the loop length, picks the frame time. For example,
     * start 1000, now 3500 and duration 1000 give movieTime 500. Nothing happens until loadGIF has
     * stored a movie with nonzero duration.
     */
    public static void updateAGIF(TileImageViewAdapter gvadapter, PhotoView gv) {
        // AGIF
        long start = mMovieStart;
        long duration = mDuration;
        long now = SystemClock.uptimeMillis();
        long movieTime = 0;
        if (mMovie != null && mDuration != 0) {
            // A zero start means none was recorded, so playback begins from now.
            if (start == 0) {
                start = now;
            }
            movieTime = (now - start) % duration;
            // movieTime is below a duration that came from an int, so the cast keeps its value.
            boolean isSuccess = mMovie.setTime((int) movieTime);
            if (isSuccess) {
                int nWidth = mMovie.width();
                int nHeight = mMovie.height();
                // A new bitmap is allocated on every call and the previous one is dropped from
                // mBeforBitmap.
                mBeforBitmap = Bitmap.createBitmap(nWidth, nHeight,
                        Bitmap.Config.RGB_565);
                Canvas mCanvas = new Canvas(mBeforBitmap);

                mMovie.draw(mCanvas, 0, 0);

                gvadapter.setBackupImage(mBeforBitmap, mBeforBitmap.getWidth(),
                        mBeforBitmap.getHeight());
                gv.notifyImageInvalidated(0);
            }
        }
    }
}
