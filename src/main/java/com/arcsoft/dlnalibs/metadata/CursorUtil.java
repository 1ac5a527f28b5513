/*
 * Reads typed column values from Android cursors with fallback defaults, converts between media
 * store content URIs and file paths, formats second-based timestamps as dates, and builds
 * thumbnails for media files. The path-based GetThumbnail first resolves the path to an image or
 * video row through getUri. On SDK levels below 5 it decodes the file itself, capturing a video
 * frame or downsampling an image. On newer levels it passes the row id taken from the URI's last
 * segment to MediaThumbnail. The id-based GetThumbnail instead reads a cached mini thumbnail
 * through MiniThumbFile.
 */
package com.arcsoft.dlnalibs.metadata;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CursorUtil {
    /**
     * Returns the default when the cursor is null, the column is absent (index -1), or the cursor
     * is not on a row, so it can be called before moveToFirst or after moving past the end.
     */
    public static int getIntValue(Cursor cursor, String strColName, int iDefValue){
    	if (cursor != null) {
			int iColIdx = cursor.getColumnIndex(strColName);
			if (iColIdx >= 0 && !cursor.isBeforeFirst() && !cursor.isAfterLast()) {
				iDefValue = cursor.getInt(iColIdx);
			}
		}
    	return iDefValue;
    }
    /**
     * Same fallback rules as getIntValue; a matching row can still give null if the stored value
     * is SQL NULL.
     */
    public static String getStringValue(Cursor cursor, String colName, String defValue){
    	if (cursor != null) {
			int iColIdx = cursor.getColumnIndex(colName);
			if (iColIdx >= 0 && !cursor.isBeforeFirst() && !cursor.isAfterLast()) {
				defValue = cursor.getString(iColIdx);
			}
		}
    	return defValue;
    }
    
    /**
     * Gives false only for a null cursor; an open cursor is returned as usable unchanged, and a
     * closed one reports whether requery succeeded.
     */
    public static boolean openCursor(Cursor cursor){
		if (cursor == null) {
			return false;
		}
		// Only requery a cursor that has been closed
		if (cursor.isClosed()) {
			return cursor.requery();
		}
		return true;
    }
    
    /**
     * False means there was nothing to close.
     */
    public static boolean closeCursor(Cursor mCursor){
    	if (mCursor == null) {
			return false;
		}
    	mCursor.close();
    	return true;
    }

    /**
     * Same fallback rules as getIntValue, reading the column as a long.
     */
    public static long getLongValue(Cursor cursor, String colName,long iDefValue){
    	if (cursor != null) {
			int iColIdx = cursor.getColumnIndex(colName);
			if (iColIdx >= 0 && !cursor.isBeforeFirst() && !cursor.isAfterLast()) {
				iDefValue = cursor.getLong(iColIdx);
			}
		}
    	return iDefValue;
    }
    /**
     * Only content URIs whose authority is "media" are looked up; any other scheme or authority
     * yields null.
     */
    public static String getFilePathByMediaUri(Context context,Uri uri) {
    	String retFilePath = null;
    	// The DATA column holds the absolute file path of the row.
    	String strFilePath = MediaStore.Audio.Media.DATA;
    	if (uri == null || uri.getScheme() == null
    			|| !uri.getScheme().equals("content")) {
    		return null;
    	}

    	Cursor cursor = null;
    	try {
    		String authority = uri.getAuthority();
    		if (authority.equals("media")) {
    			ContentResolver cr = context.getContentResolver();
    			cursor = cr.query(uri, new String[] { strFilePath }, null,
    					null, null);
    			if (cursor != null && cursor.moveToFirst()) {
    				// Only the first matching row is used; the cursor is closed in the finally
    				// block even if the query throws.
    				retFilePath = cursor.getString(0);
    			}
    		}
    	} finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
    	return retFilePath;
    }

    /**
     * The input is in seconds, not milliseconds; zero or negative values give null.
     */
    public static String getDateFromLong(long lDate) {
    	String dateStr = null;
    	if (lDate > 0) {
    		// Example: 1,000,000,000 seconds becomes 1,000,000,000,000 ms and is formatted in the
    		// device's default time zone.
    		Date date = new Date(lDate*1000);
    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    		dateStr = sdf.format(date);
    	}
    	return dateStr;
    }


    /**
     * Searches external images first, then external videos, matching the stored path exactly;
     * bVideo[0] ends true whenever the image search misses, even if the video search also misses
     * and null is returned.
     */
    public static Uri getUri(ContentResolver cr,String path,boolean bVideo[]){
        Uri uri = null;
        String columns[] = new String[] {BaseColumns._ID};
        Cursor cursor = null;
        Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        cursor = cr.query(baseUri, columns, "_data=?", new String[] { path },null);
        if (cursor != null){
        	if (cursor.moveToFirst()){
        		String uriString = cursor.getString(0);
        		// The row's _ID is appended to the table URI, so the id can later be read back as
        		// the last path segment.
        		uri = Uri.parse(baseUri + "/" + uriString);
        	}
        	cursor.close();
        }
        
        if (bVideo != null){
        	bVideo[0] = false;
        }
        if (uri == null){
            baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            cursor = cr.query(baseUri, columns, "_data=?", new String[] { path },null);
            if (cursor != null){
            	if (cursor.moveToFirst()){
            		String uriString = cursor.getString(0);
            		uri = Uri.parse(baseUri + "/" + uriString);
            	}
            	cursor.close();
            }
            
            if (bVideo != null){
            	bVideo[0] = true;
            }
        	
        }
        return uri;
    }

    /**
     * Returns null for a missing file; runtime errors from the retriever are swallowed, and
     * release runs in every case.
     */
    private static Bitmap createVideoThumbnail(String filePath){
        Bitmap bitmap = null;
        File file = new File(filePath);
        if (!file.exists()){
        	return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try{
        	retriever.setMode(MediaMetadataRetriever.MODE_CAPTURE_FRAME_ONLY);
        	retriever.setDataSource(filePath);
        	bitmap = retriever.captureFrame();
        } catch(RuntimeException e) {
        }finally {
            try {
                retriever.release();
            } catch(RuntimeException e) {
            }
        }
        return bitmap;
    }
    
    private static Bitmap createImageThumbnail(String filePath,int width, int height){
        Bitmap bitmap = null;
        File file = new File(filePath);
        if (!file.exists()){
        	return null;
        }
        // Files over 1,048,576 bytes are skipped without decoding.
        if (file.length() > 1024*1024){
        	return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // The first pass reads only the dimensions, so no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        // An outWidth or outHeight of -1 means the header could not be decoded.
        if (!options.mCancel && options.outWidth != -1 && options.outHeight != -1) {
            int sampleSize = computeSampleSize(options, width, height);
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            options.inDither = false;
            // RGB_565 uses two bytes per pixel, half of ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeFile(filePath, options);
        }
        return bitmap;
    }
    /**
     * Starts from the larger integer ratio and steps down once per axis that would end up smaller
     * than its bound. Example: a 1024x1536 image with bounds 512x384 gives ratios 2 and 4;
     * 1024/4=256 is below 512, so size drops to 3; 1536/3=512 stays above 384, so 3 is returned.
     * An image smaller than both bounds gives 0, which becomes 1.
     */
    private static int computeSampleSize(BitmapFactory.Options options, int w, int h) {
    	int iw = options.outWidth;
    	int ih = options.outHeight;

    	int size = 1;
    	int isize = iw / w;
    	int jsize = ih / h;

    	size = Math.max(isize, jsize);
    	if (size == 0){
    		return 1;
    	}
    	if (size > 1
    			&& iw > w
    			&& iw / size < w) {
    		size -= 1;
    	}
    	if (size > 1
    			&& ih > h
    			&& ih / size < h) {
    		size -= 1;
    	}

    	return size;
    }

    /**
     * Parses the legacy string form of the SDK level.
     */
    public static int GetSDKVertion(){
        return Integer.valueOf(android.os.Build.VERSION.SDK).intValue();
    }
    
    /**
     * Returns a thumbnail for the media file at the given path, or null if the
     * file is not known to the media store.
     */
    public static Bitmap GetThumbnail(ContentResolver cr,String filePath){
        Bitmap bitmap = null;
        boolean bVideo[] = new boolean[1];
        Uri uri = getUri(cr,filePath,bVideo);
        
        if (uri==null){
        	return null;
        }
        // Bounds used for the downsampled image decode and set on the options for the newer path.
        int MAX_WIDTH  = 512;
        int MAX_HEIGHT = 384;
        if (GetSDKVertion() < 5){
			boolean bDecodeFromOrg = true;
			if (bDecodeFromOrg){
                if (bVideo[0]){
                    bitmap = createVideoThumbnail(filePath);
                } else {
                    bitmap = createImageThumbnail(filePath,MAX_WIDTH,MAX_HEIGHT);
                }
			}
			else{
				List<String> segs = uri.getPathSegments();
				String originId  = segs.get(segs.size() - 1);
				bitmap = GetThumbnail(cr, Long.valueOf(originId).longValue(), bVideo[0]);
			}
		}
        else{
        	List<String> segs = uri.getPathSegments();
        	// This is the _ID that getUri appended.
        	String originId  = segs.get(segs.size() - 1);

        	BitmapFactory.Options options = new BitmapFactory.Options();

        	options.inDither = false;
        	options.inPreferredConfig = Bitmap.Config.RGB_565;

        	options.outWidth = MAX_WIDTH;
        	options.outHeight = MAX_HEIGHT;
        	if (bVideo[0]){
        		// bVideo[0] from getUri picks the video or image mini thumbnail.
        		bitmap = MediaThumbnail.GetVideoThumbnail(cr,Long.valueOf(originId).longValue(),MediaStore.Images.Thumbnails.MINI_KIND,options);
        	} else {
        		bitmap = MediaThumbnail.GetImageThumbnail(cr,Long.valueOf(originId).longValue(),MediaStore.Images.Thumbnails.MINI_KIND,options);
        	}
        }
        return bitmap;
    }
    
    /**
     * Chooses the external video or image table, reads the cached mini thumbnail bytes for origId
     * into a 10000-byte buffer, and decodes them. Returns null when no cached entry is found or
     * decoding fails, logging a warning in the latter case.
     */
    public static Bitmap GetThumbnail(ContentResolver cr,long origId,boolean bVideo){
        Bitmap bitmap = null;
        Uri baseUri;
        if (bVideo){
             baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        }else{
             baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        MiniThumbFile thumbFile = MiniThumbFile.instance(baseUri);
        byte[] thumbdata = new byte[10000];
        if ( thumbFile.getMiniThumbFromFile(origId, thumbdata) != null ){
            bitmap = BitmapFactory.decodeByteArray(thumbdata, 0, thumbdata.length);
            if (bitmap == null) {
                Log.w("", "couldn't decode byte array.");
            }
        }
        return bitmap;
    }
}
