/*
 * Exposes native image routines through one shared instance. The class loads its native libraries
 * when it is initialized and forwards each call unchanged to a matching private native method.
 * Work uses two kinds of int handles. A bitmap manager from createBitmapManager holds bitmaps
 * keyed by item ID. An engine from createVPEngine is given a manager handle and is then enhanced,
 * rotated, cropped, rectified or saved. destroyVPEngine and destroyBitmapManager release the two
 * handles.
 */
package com.arcsoft.arcnote.jni;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.arcsoft.arcnote.Log;

public class Native {
	private final static String tag = "Native";
	static {
		Log.d(tag, "System.loadLibrary begin!!!");
		System.loadLibrary("arcplatform");
		System.loadLibrary("arcimgutilsbase");
		System.loadLibrary("arcimgutils");
		System.loadLibrary("arcpdfcreator");
		System.loadLibrary("native");
		Log.d(tag, "System.loadLibrary end!!!");
	}
	
	private static Native instance = null;
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static Native getInstance() {
		if( instance == null ) 
			instance = new Native();
		return instance;
	}
	
	private Native() { }
	
	/**
	 * Returns the engine handle that every method below taking vpEng or vpEngine expects;
	 * bitmapMgr is a handle from createBitmapManager and itemID names an entry in that manager.
	 */
	public int createVPEngine(String picPath, String vpCachePath, 
	        							int vpCacheWidth, int vpCacheHeight, 
	        							boolean newPic, int bitmapMgr, 
	        							int itemID, int rotateDegree) {
		return native_createVPEngine(picPath, vpCachePath, vpCacheWidth, vpCacheHeight, newPic, bitmapMgr, itemID, rotateDegree);
	}
	
	public void enhance(int mode, int vpEng) {
		Log.d(tag, "enhance("+mode+","+vpEng+")");
		native_enhance(mode, vpEng);		
	}
	
	public void destroyVPEngine(int vpEng) {
		native_destroyVPEngine(vpEng);
	}
	
	public Object[] findCardVertex(int vpEng) {
		return native_findCardVertex(vpEng);
	}
	
	/**
	 * The four points x1,y1 to x4,y4 are forwarded in the order given, and the int[] result comes
	 * straight from native code.
	 */
	public int[] prepareToRectify(int vpEngine, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		return native_prepareToRectify(vpEngine, x1, y1, x2, y2, x3, y3, x4, y4);
	}
	
	/**
	 * Takes the same four points plus a target width and height; the int[] result is returned
	 * exactly as the native side produced it.
	 */
	public int[] rectifyArea(int vpEngine, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int width, int height) {
		return native_rectifyArea(vpEngine, x1, y1, x2, y2, x3, y3, x4, y4, width, height);
	}
	
	public void rectifyOneFrameOfAnimation(int vpEngine, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int width, int height) {
		native_rectifyOneFrameOfAnimation(vpEngine, x1, y1, x2, y2, x3, y3, x4, y4, width, height);
	}
	
	/**
	 * Forwards to native_clearFrameBitmap; the public name is spelled differently from the native
	 * one.
	 */
	public void clearFrameBitamp(int vpEngine) {
		native_clearFrameBitmap(vpEngine);
	}
	
	public void rotate(int vpEngine, int degree, int destWidth, int destHeigh) {
		native_rotate(vpEngine, degree, destWidth, destHeigh);
	}
	
	public void autoCrop(int vpEngine) {
		native_autoCrop(vpEngine);
	}
	
	public void applyEnhance(int vpEngine) {
		native_applyEnhance(vpEngine);
	}
	
	public void save(int vpEng, String filename) {
		native_saveBitmap(vpEng, filename);
	}
	
	/**
	 * Fills a Bitmap supplied by the caller, whereas fillBitmap2, fillBitmapRGB5656 and
	 * getOneFrameBitmap return the object produced by native code cast to Bitmap; a non-Bitmap
	 * result throws ClassCastException, while null passes the cast.
	 */
	public void fillBitmap(int vpEng, Bitmap bmp) {
		native_fillBitmap(vpEng, bmp);
	}
	
	public Bitmap fillBitmap2(int vpEng, int lW, int lH) {
		return (Bitmap)native_fillBitmap2(vpEng, lW, lH);
	}

	public Bitmap fillBitmapRGB5656(int vpEng, int lW, int lH) {
	    return (Bitmap)native_fillBitmapRGB565(vpEng, lW, lH);
	}

	public Bitmap getOneFrameBitmap(int vpEng, int lW, int lH){
	    return (Bitmap)native_getOneFrameBitmap(vpEng, lW, lH);
	}

	/**
	 * Returns a manager handle to pass to createVPEngine and to the upload, get and clear methods
	 * keyed by itemID.
	 */
	public int createBitmapManager(int memorySize, int maxMemorySize, int pageCount) {
	    return native_createBitmapManager(memorySize, maxMemorySize, pageCount);
	}
		
	public int getLoadBitmapH(int vpEngine) {
		return native_getLoadBitmapH(vpEngine);
	}
	
	public int getLoadBitmapW(int vpEngine) {
		return native_getLoadBitmapW(vpEngine);
	}
	
	public int getLoadOrgBitmapH(int vpEngine) {
		return native_getLoadOrgBitmapH(vpEngine);
	}
	
	public int getLoadOrgBitmapW(int vpEngine) {
		return native_getLoadOrgBitmapW(vpEngine);
	}
		
	public void destroyBitmapManager(int bitmapMgr) {
	    native_destroyBitmapManager(bitmapMgr);
	}
	
	/**
	 * The file paths are passed through without any check here, and the native boolean is returned
	 * as is.
	 */
	public boolean UpLoadCacheBitmap(int bitmapMgr, int itemID, String filePath, String thumFilePath,
	        								String cacheFilePath, boolean rotate) {
		return native_upLoadCacheBitmap(bitmapMgr, itemID, filePath, thumFilePath, cacheFilePath, rotate);
	}
	
	public boolean upLoadEditCacheBitmap(int bitmapMgr, int itemID, String cacheFilePath, String cacheFilePath2, int cachedBitmapW, int cachedBitmapH) {
	    return native_uploadEditCacheBitmap(bitmapMgr, itemID, cacheFilePath, cacheFilePath2, cachedBitmapW, cachedBitmapH);
	}
	
	public boolean uploadEditThumbCacheBitmap(int bitmapMgr, int itemID, String cacheFilePath, int cachedBitmapW, int cachedBitmapH) {
	    return native_uploadEditThumbCacheBitmap(bitmapMgr, itemID, cacheFilePath, cachedBitmapW, cachedBitmapH);
	}
		
	/**
	 * Returns whatever the manager holds for itemID, cast to Bitmap; a null result passes the cast
	 * unchanged.
	 */
	public Bitmap getBitmapByID(int bitmapMgr, int itemID) {
		return (Bitmap)native_getBitmapByID(bitmapMgr, itemID);
	}
	
    public Bitmap getEditThumbBitmapByID(int bitmapMgr, int itemID) {
        return (Bitmap)native_getEditThumbBitmapByID(bitmapMgr, itemID);
    }
    
	public void clearBitmapByID(int bitmapMgr, int itemID) {
	    native_clearBitmapByID(bitmapMgr, itemID);
	}
	
	public void clearEditCacheBitmapByID(int bitmapMgr, int itemID) {
	    native_clearEditCacheBitmapByID(bitmapMgr, itemID);
	}
	
	public void clearEditThumbCacheBitmapByID(int bitmapMgr, int itemID) {
	    native_clearEditThumbCacheBitmapByID(bitmapMgr, itemID);
	}
	
	public void clearAllEditThumbCacheBitmap(int bitmapMgr) {
	    native_clearAllEditThumbCacheBitmap(bitmapMgr);
	}
	
	/**
	 * Nothing is returned; the result is written into the caller's outstr array, so the caller
	 * decides its size.
	 */
	public void Utils_stringTostring(String inputstr, byte[] outstr) {
		native_utilsstringtostring(inputstr, outstr);
	}
	
	public Bitmap getFitOutBitmap(String imagePath, int width, int height, boolean fitOut) {
		return (Bitmap)native_getFitBitmap(imagePath, width, height, fitOut);
	}
	
	public Bitmap getClippedEnhancedBitmap(int vpEngine, Rect rect) {
		// The Rect is unpacked into left, top, right and bottom; a null rect throws
		// NullPointerException here, before native code is reached.
		return (Bitmap)native_getClippdEnhancedBitmap(vpEngine, rect.left, rect.top, rect.right, rect.bottom);
	}
	
	public boolean loadOriginalFile(int vpEng, String file) {
		return native_loadOriginalFile(vpEng, file);
	}
	
	public boolean replaceBitmapWithOrg(int vpEng) {
		return native_replaceBitmapWithOrg(vpEng);
	}
	
	public int[] getImageSize(String imageFile, int rDegree) {
		return native_getImageSize(imageFile, rDegree);
	}
	
	/**
	 * Each native method below is bound by JNI at run time to a function in the loaded libraries
	 * named after this class and method; if none exists, the first call throws
	 * UnsatisfiedLinkError.
	 */
	private native int native_forTest(int prop);

	private native int  native_createVPEngine(String picPath, String vpCachePath, 
	        int vpCacheWidth, int vpCacheHeight, 
	        boolean newPic, int bitmapMgr, int itemID, int rotateDegree);

	private native void native_enhance(int mode, int vpEng);

	private native void native_saveBitmap(int vpEng, String filename);

	/**
	 * Declared with Object instead of Bitmap, so the public wrappers do the typing: fillBitmap
	 * passes a Bitmap in, and the getters cast the returned Object.
	 */
	private native void native_fillBitmap(int vpEng, Object bmp);

	private native Object native_getBitmap(int vpEngine);

	private native Object[] native_findCardVertex(int vpEng);

	private native int[] native_prepareToRectify(int vpEngine, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4);

	private native int[] native_rectifyArea(int vpEngine, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int width, int height);

	private native void native_rectifyOneFrameOfAnimation(int vpEngine, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int width, int height);

	private native void native_clearFrameBitmap(int vpEngine);

	private native void native_rotate(int vpEngine, int degree, int destWidth, int destHeigh);

	private native void native_autoCrop(int vpEngine);

	private native void native_applyEnhance(int vpEngine);

	private native Object native_fillBitmap2(int vpEng, int lW, int lH);

	private native Object native_fillBitmapRGB565(int vpEng, int lW, int lH);

	private native Object native_getOneFrameBitmap(int vpEng, int lW, int lH);

	private native int native_createBitmapManager(int memorySize, int maxMemorySize, int pageCount);

	private native int native_getLoadBitmapW(int vpEngine);

	private native int native_getLoadBitmapH(int vpEngine);  
	
	private native int native_getLoadOrgBitmapW(int vpEngine);
	
	private native int native_getLoadOrgBitmapH(int vpEngine);
	
	private native void native_destroyVPEngine(int vpEng);

	private native void native_destroyBitmapManager(int bitmapMgr);

	private native boolean native_upLoadCacheBitmap(int bitmapMgr, int itemID, String filePath, String thumFilePath,
	        String cacheFilePath, boolean bRotate);

	private native boolean native_uploadEditCacheBitmap(int bitmapMgr, int itemID, String cacheFilePath, String cacheFilePath2, int cachedBitmapW, int cachedBitmapH);

	private native boolean native_uploadEditThumbCacheBitmap(int bitmapMgr, int itemID, String cacheFilePath, int cachedBitmapW, int cachedBitmapH);
	
	private native Object native_getBitmapByID(int bitmapMgr, int itemID);

	private native Object native_getEditThumbBitmapByID(int bitmapMgr, int itemID);
	
	private native void native_clearBitmapByID(int bitmapMgr, int itemID);

	private native void native_clearEditCacheBitmapByID(int bitmapMgr, int itemID);
	
	private native void native_clearEditThumbCacheBitmapByID(int bitmapMgr, int itemID);
	
	private native void native_clearAllEditThumbCacheBitmap(int bitmapMgr); 
	
	private native void native_utilsstringtostring(String inputstr, byte[] outstr);

	private native Object native_getFitBitmap(String imagePath, int width, int height, boolean fitOut);

	/**
	 * Spelled differently from getClippedEnhancedBitmap, which is its only caller here.
	 */
	private native Object native_getClippdEnhancedBitmap(int vpEngine, int left, int top, int right, int bottom);

	private native boolean native_loadOriginalFile(int vpEng, String file);

	private native boolean native_replaceBitmapWithOrg(int vpEng);

	private native int[] native_getImageSize(String imageFile, int rDegree);
}
