/*
 * Represents a media file stored at a local path and hands out background jobs that decode it.
 * requestImage builds a LocalImageRequest from the item's identity, path and current update flag.
 * requestLargeImage builds a job that opens a region decoder over the same file. The update flag
 * is copied into each request when it is built, so needUpdatePic must be called before
 * requestImage to take effect. Blur requests are ignored.
 */
package com.arcsoft.gallery.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Log;

import com.arcsoft.gallery.app.AbstractActivityIn;
import com.arcsoft.gallery.common.BitmapUtils;
import com.arcsoft.gallery.util.DecodeUtils;
import com.arcsoft.gallery.util.RegionDecoder;
import com.arcsoft.gallery.util.ThreadPool;

public class LocalFileItem extends FileItem {
    private final static String TAG = LocalFileItem.class.getSimpleName();
    /**
     * Returned as is by getMediaId.
     */
    public int mMediaId;

    /**
     * Read only when requestImage builds a job, so changing it later does not affect jobs already
     * created.
     */
    private boolean mNeedUpdatePic = false;

    public LocalFileItem(AbstractActivityIn activityIn) {
        super(activityIn);
    }

    @Override
    public int getMediaId() {
        return mMediaId;
    }

    @Override
    public String getItemId() {
        // Local files have no item id, so this always returns null.
        return null;
    }

    @Override
    public ThreadPool.Job<Bitmap> requestImage(int type) {
        return new LocalImageRequest(mActivityIn, mIdentity, type, mLocalPath, mNeedUpdatePic);
    }

    @Override
    public ThreadPool.Job<RegionDecoder> requestLargeImage() {
        return new LocalLargeImageRequest(mLocalPath);
    }

    @Override
    public void needUpdatePic(boolean needUpdate) {
        mNeedUpdatePic = needUpdate;
    }

    @Override
    public void needBlurPic(boolean needBlur) {
    }

    /**
     * Image job for a local file that passes the size for its type to the cache request and
     * decodes from the file path.
     */
    public static class LocalImageRequest extends ImageCacheRequest {
        private String mLocalFilePath;

        LocalImageRequest(AbstractActivityIn application, String identity, int type, String localFilePath,
                          boolean bUpdatePic) {
            super(application, identity, type,
                    FileItem.getTargetSize(type), bUpdatePic);
            mLocalFilePath = localFilePath;
        }

        /**
         * For type 2 the EXIF thumbnail is tried first and used only if decodeIfBigEnough returns
         * a bitmap. Otherwise, and for every other type, the file itself is decoded at the target
         * size.
         */
        @Override
        public Bitmap onDecodeOriginal(ThreadPool.JobContext jc, int type) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = BitmapUtils.BITMAP_CONFIG;
            int targetSize = FileItem.getTargetSize(type);

            Bitmap bitmap = null;
            // For type 2, try the thumbnail embedded in the EXIF data first
            if (type == 2) {
                byte[] jpegData = null;
                // Any failure while reading EXIF, such as an unreadable file, is only logged and
                // counts as no thumbnail, so decoding falls back to the full file.
                try {
                    ExifInterface exif = new ExifInterface(mLocalFilePath);
                    if (exif != null) {
                        jpegData = exif.getThumbnail();
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "fail to get exif thumb", t);
                }
                if (jpegData != null) {
                    bitmap = DecodeUtils.decodeIfBigEnough(
                            jc, jpegData, options, targetSize);
                    if (bitmap != null) {
                        return bitmap;
                    }
                }
            }

            // Fallback path, reached when no usable embedded thumbnail was found.
            bitmap = DecodeUtils
                    .decodeThumbnail(jc, mLocalFilePath, options, targetSize, type);
            return bitmap;
        }
    }


    /**
     * Job that opens a region decoder on the local file for large images.
     */
    public static class LocalLargeImageRequest implements ThreadPool.Job<RegionDecoder> {
        String mLocalFilePath;

        public LocalLargeImageRequest(String localFilePath) {
            mLocalFilePath = localFilePath;
        }

        @Override
        public RegionDecoder run(ThreadPool.JobContext jc) {
            return DecodeUtils.createBitmapRegionDecoder(jc, mLocalFilePath,
                    false);
        }
    }

}
