/*
 * Wraps a native image-processing handle to load a page photo, find and rectify its four card
 * corners, enhance, rotate, render and save it. Three coordinate spaces are involved: the original
 * image (orgBmpWidth by orgBmpHeight), the engine's working bitmap (bmpWith by bmpHeight), and a
 * fit-in display bitmap whose coordinates equal working coordinates divided by mresize. The map
 * methods convert corner points between these spaces, and each operation that changes the working
 * size re-reads sizes and calls calculateResize so that later conversions and renders stay
 * consistent. The constructor must run first, and destroy ends use of the handle; methods that
 * check the handle do nothing once it is 0.
 */
package com.arcsoft.arcnote;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.arcsoft.arcnote.jni.Native;

import java.io.File;

public class EditEngine {
	private final String tag = "EditEngine";
	private String savePath = null;
	/**
	 * Native engine handle; 0 means no engine, and destroy resets it to 0.
	 */
	private int mVPEngine = 0;
	/**
	 * Working bitmap size inside the engine; rectification and rotation overwrite it.
	 */
	private int bmpWith = 0;
	private int bmpHeight = 0;
	private int orgBmpWidth;
	private int orgBmpHeight;
	private Bitmap curBmp = null;
	private Bitmap oldBmp = null;
	private int rotateNum = 0;
	private boolean bForEditor = false;
	/**
	 * Divisor from working-bitmap coordinates to fit-in coordinates; 1.0 when the bitmap already
	 * fits.
	 */
	private double mresize = 1.0;
	private int mFitInWidth;//The width of rectangle into which to fit the bitmap
	private int mFitInHeight;//The height of rectangle into which to fit the bitmap
	private int mSaveWidth;//The max width to be saved
	private int mSaveHeight;//The max height to be saved
	private boolean isFilllRGB565 = true;
	private PageListManager mPhotoMgr = null;
	/**
	 * Index of this photo in the page list, used to read and store its crop points.
	 */
	private int mCurItemIndex = -1;
	private Point[] mCropPoints = null;//Coordinate based on the original bitmap
	private String mworkSpaceName = null;
	/**
	 * Corners of the last rectification, compared to skip repeating the same one; starts as four
	 * (0,0) points.
	 */
	private Point[] mRectifyPoints = null;

	public EditEngine(String orgPath,String cachePath,String editCachePath,int fitinW,int fitinH, boolean useOrgPath, boolean bCreateHandle, 
			boolean bUsePageManager,int SaveW,int SaveH,String workSpaceName,int itemIndex,int rotateDegree) {
		if (bUsePageManager) {
			mworkSpaceName = workSpaceName;
			mPhotoMgr = PageListManager.instanceNotCount(workSpaceName,null);
		} else {
			mPhotoMgr = null;
		}
		initRectifyPoints();
		mCurItemIndex = itemIndex;
		savePath = cachePath;
		String path = orgPath;
		// An existing cache file is loaded instead of the original unless useOrgPath forces the
		// original, so saved edits are picked up.
		if (!useOrgPath && (savePath != null) && (new File(savePath).exists())) {
			path = savePath;
		}
		if ((editCachePath != null) && (editCachePath.trim().length() == 0)) {
			editCachePath = null;
		}

		if (mPhotoMgr != null) {
			int itemID = -1;
			// An out-of-range index passes item ID -1 to the engine.
			if ((itemIndex >= 0) && (itemIndex < mPhotoMgr.getPageNum())) {
				itemID = mPhotoMgr.getPageItemByIndex(itemIndex).getID();
			}
			mVPEngine = Native
					.getInstance()
					.createVPEngine(path, editCachePath, SaveW,
							SaveH, bCreateHandle,
							mPhotoMgr.getBitmapManager(), itemID,rotateDegree);
		} else {
			mVPEngine = Native
					.getInstance()
					.createVPEngine(path, editCachePath, SaveW,
							SaveH, bCreateHandle, 0, -1,rotateDegree);
		}
		bmpWith = Native.getInstance().getLoadBitmapW(mVPEngine);
		bmpHeight = Native.getInstance().getLoadBitmapH(mVPEngine);
		Log.d(tag," EditEngine create Width = " + bmpWith + ",Height=" + bmpHeight);
		orgBmpWidth = Native.getInstance().getLoadOrgBitmapW(mVPEngine);
		orgBmpHeight = Native.getInstance().getLoadOrgBitmapH(mVPEngine);
		mFitInWidth = fitinW;
		mFitInHeight = fitinH;
		mSaveWidth = SaveW;
		mSaveHeight = SaveH;
		
		// Must run after the sizes above are read, since it depends on all of them.
		calculateResize();
	}
	private void calculateResize(){
		Log.d(tag,"calculateResize begin!fitInW="+mFitInWidth+",fitInH="+mFitInHeight+",bmpW="+bmpWith+",bmpH="+bmpHeight);
		// Example: fit 800x600, bitmap 2000x1500, save 1600x1200 gives sizeSave = max(2, 2) = 2
		// and sizeFit = max(2.5, 2.5) = 2.5, so mresize = 2 and the fit-in bitmap is 1000x750.
		if(mFitInWidth>=bmpWith && mFitInHeight>=bmpHeight){
			mresize=1.0;
		}else{
			double size1=(double)mSaveWidth/(double)mFitInWidth;
			double size2=(double)mSaveHeight/(double)mFitInHeight;
			double sizeSave=(size1>size2)?size1:size2;
			
			size1=(double)bmpWith/(double)mFitInWidth;
			size2=(double)bmpHeight/(double)mFitInHeight;
			double sizeFit=(size1>size2)?size1:size2;
			
			// The smaller factor wins, so the fit-in bitmap is never scaled down further than the
			// save limits require.
			if(sizeSave>sizeFit){
				mresize=sizeFit;
			}
			else{
				mresize=sizeSave;
			}
		}
		Log.d(tag,"calculateResize end!mresize="+mresize+",saveW="+mSaveWidth+",saveH="+mSaveHeight);
	}

	// Maps an EXIF orientation value to a rotation in degrees.
	private static float exifOrientationToDegrees(int exifOrientation) {
		if (exifOrientation == 6) {
			return 90.0f;
		} else if (exifOrientation == 3) {
			return 180.0f;
		} else if (exifOrientation == 8) {
			return 270.0f;
		}
		return 0.0f;
	}

	/**
	 * Returns null when the image already fits and its width is a multiple of 4; otherwise returns
	 * the fitted size with a width that is a multiple of 4. Example: 1000x750 into 500x500 gives
	 * scale min(0.5, 0.667) = 0.5, width 500, height 750*500/1000 = 375.
	 */
	private Size getFitinSize(int size1, int size2, int dWidth, int dHeight) {
		float wScale = (float) dWidth / size1;
		float hScale = (float) dHeight / size2;
		float scale;
		if (wScale > hScale) {
			scale = hScale;
		} else {
			scale = wScale;
		}
		if (scale >= 1.0) {
			if (size1 % 4 == 0) {
				return null;
			}
			// Fitting images are never enlarged; only their width is adjusted to a multiple of 4.
			scale = 1.0f;
		}
		int width = (int) (size1 * scale);
		// Round the width to a multiple of 4
		while(width%4!=0){
			// Widths below 4 step up toward 4 (2 becomes 4); larger widths step down (1002 becomes
			// 1000).
			if(width < 4)
				width+=1;
			else
				width-=1;
		}
		// Height keeps the aspect ratio from the adjusted width, using integer division.
		int height = size2 * width / size1;
		Size size = new Size(width, height);
		return size;
	}

	/**
	 * Frees the bitmap that getCurrentBitmap replaced.
	 */
	public void recycleOldBmp() {
		if (oldBmp != null) {
			oldBmp.recycle();
		}
	}

	/**
	 * Crop points are looked up in order: the cached field, the page item's stored points, then
	 * native detection. Points are kept in original-image coordinates and returned in fit-in
	 * coordinates, or null when detection finds nothing.
	 */
	public Point[] getCardVertexOnFitInBmp() {
		if (mCropPoints == null) {
			if (mPhotoMgr != null) {
				PageListItem item = mPhotoMgr.getPageItemByIndex(mCurItemIndex);
				if ((item != null) && (item.isCroped())) {
					mCropPoints = item.getCropPoints();
					Log.d(tag,"Already cropped before, Just use it!ItemIndex="+mCurItemIndex);
				}
			}
		}
		
		if(mCropPoints == null){
			// The native result is an array of four int pairs {x, y}.
			Object pt = Native.getInstance().findCardVertex(mVPEngine);
			if(pt == null) return null;
			mCropPoints = new Point[4];
			int[] point = (int[]) (((Object[])pt)[0]);
			mCropPoints[0] = new Point(point[0],point[1]);
			point = (int[]) (((Object[])pt)[1]);
			mCropPoints[1] = new Point(point[0],point[1]);
			point = (int[]) (((Object[])pt)[2]);
			mCropPoints[2] = new Point(point[0],point[1]);
			point = (int[]) (((Object[])pt)[3]);
			mCropPoints[3] = new Point(point[0],point[1]);
			
			if (mPhotoMgr != null) {
				// Detected corners are written back to the page item so the next engine for this
				// page reuses them.
				mPhotoMgr.updateCropPointsToPhotoItem(mCurItemIndex, mCropPoints);
			}
		}
		Point[] cropPointsOnFitin = mapPointsOnOriginalBmpToFitInBmp(mCropPoints);
		Log.d(tag,"getCardVertexOnScreen!Crop Points on fitin bitmap:pt1:"+cropPointsOnFitin[0]+",pt2:"+cropPointsOnFitin[1]+",pt3:"+cropPointsOnFitin[2]+",pt4:"+cropPointsOnFitin[3]);
		return cropPointsOnFitin;
	}
	public Point[] getCardVertexBaseOnOriginalBmp(){
		return mCropPoints;
	}
	
	public Point[] mapPointsOnOriginalBmpToFitInBmp(Point[] bitmapPoints) {
		if(bitmapPoints != null){
			double ratio = 1.0;
			// Example: original 4000 wide, working 2000, mresize 2: x = 1000 maps to 1000 * 0.5 /
			// 2 = 250. The width ratio scales both axes.
			if(orgBmpWidth > 0) ratio = (double)bmpWith/(double)orgBmpWidth;
			Point[] pointArr = new Point[bitmapPoints.length];
			for (int i = 0; i < bitmapPoints.length; i++) {
				// A single null point makes the whole result null.
				if(bitmapPoints[i] == null) return null;
				pointArr[i] = new Point((int)(bitmapPoints[i].x*ratio/mresize),(int)(bitmapPoints[i].y*ratio/mresize));
			}
			return pointArr;
		}
		return null;
	}
	
	/**
	 * Divides by the caller's factor only, with no original-to-working ratio.
	 */
	private Point[] mapPointsOnOriginalBmpToFitInBmpByResize(Point[] bitmapPoints,double resize) {
		if(bitmapPoints != null){
			Point[] pointArr = new Point[bitmapPoints.length];
			for (int i = 0; i < bitmapPoints.length; i++) {
				if(bitmapPoints[i] == null) return null;
				pointArr[i] = new Point((int)(bitmapPoints[i].x/resize),(int)(bitmapPoints[i].y/resize));
			}
			return pointArr;
		}
		return null;
	}

	/**
	 * Multiplying by mresize turns fit-in coordinates into working-bitmap coordinates.
	 */
	public Point[] mapPointsOnFitInBmpToThumbBmp(Point[] screenPoints) {
		if(screenPoints != null){
			Point[] pointArr = new Point[screenPoints.length];
			for (int i = 0; i < screenPoints.length; i++) {
				if(screenPoints[i] == null) return null;
				pointArr[i] = new Point((int)(screenPoints[i].x*mresize),(int)(screenPoints[i].y*mresize));
			}
			return pointArr;
		}
		return null;
	}
	
	/**
	 * Inverse of mapPointsOnOriginalBmpToFitInBmp: with ratio 2 and mresize 2, x = 250 maps back
	 * to 1000; truncation can lose a pixel on each trip.
	 */
	public Point[] mapPointsOnFitInBmpToOriginalBmp(Point[] screenPoints) {
		if(screenPoints != null){
			double ratio = 1.0;
			if(bmpWith>0) ratio = (double)orgBmpWidth/(double)bmpWith;
			Point[] pointArr = new Point[screenPoints.length];
			for (int i = 0; i < screenPoints.length; i++) {
				if(screenPoints[i] == null) return null;
				pointArr[i] = new Point((int)(screenPoints[i].x*ratio*mresize),(int)(screenPoints[i].y*ratio*mresize));
			}
			return pointArr;
		}
		return null;
	}

	
   /**
    * Takes fit-in coordinates, scales them to working coordinates, and asks the engine for the
    * rectified output size as {width, height}.
    */
   private Point getRectifySize(int x0,int y0,int x1,int y1,int x2,int y2,int x3,int y3){
	  int sx0 = (int)(mresize * x0);
	   int sy0 = (int)(mresize * y0);
	   int sx1 = (int)(mresize * x1);
	   int sy1 = (int)(mresize * y1);
	   int sx2 = (int)(mresize * x2);
	   int sy2 = (int)(mresize * y2);
	   int sx3 = (int)(mresize * x3);
	   int sy3 = (int)(mresize * y3);
	   int[] arr = Native.getInstance().prepareToRectify(mVPEngine, sx0, sy0, sx1, sy1, sx2, sy2, sx3, sy3);
	   Log.d(tag,"getRectifySize width:"+arr[0]+",height:"+arr[1]);
	   return new Point(arr[0],arr[1]);
  }
   /**
    * Non-null points replace the stored corners and must be in original-image coordinates. Returns
    * null when no corners exist or UTILS.checkInvalidArea rejects the sorted quadrilateral.
    */
   public Point prepareToRectify(Point[] cropPoints){
	   if(cropPoints != null) mCropPoints = cropPoints;
	   Point[] pointAttr = getCardVertexOnFitInBmp();
		if (pointAttr != null) {
			// The four points are reordered in place by UTILS.sortPoints before validation and
			// use.
			for (int i = 1; i <= pointAttr.length; i++) {
				UTILS.sortPoints(i, pointAttr[0], pointAttr[1], pointAttr[2],
						pointAttr[3]);
			}
			if (UTILS.checkInvalidArea(pointAttr[0], pointAttr[1], pointAttr[2],
					pointAttr[3]) == 0) {
				return getRectifySize(pointAttr[0].x, pointAttr[0].y, pointAttr[1].x,
						pointAttr[1].y, pointAttr[2].x, pointAttr[2].y,
						pointAttr[3].x, pointAttr[3].y);
			}
		}
		return null;
   }
   
   /**
    * Moves each corner toward the matching bitmap corner in the order top-left, bottom-left,
    * bottom-right, top-right: fPercent 1 keeps the points and 0 gives the full frame. Example:
    * W=1000, H=800, point 2 at (900, 700), fPercent 0.5 gives (950, 750).
    */
   private int[] getCloserPoints(int x0,int y0,int x1,int y1,int x2,int y2,int x3,int y3,int bmpWidth,int bmpHeight, float fPercent ){
	   int[] result = new int[8];
	   
	   result[0] = (int) (x0 * fPercent) ;
	   result[1] = (int) (y0 * fPercent) ;
	   result[2] = (int) (x1 * fPercent) ;
	   result[3] = (int) (bmpHeight - (bmpHeight -y1)* fPercent );
	   result[4] = (int) (bmpWidth - (bmpWidth - x2) * fPercent) ;
	   result[5] = (int) (bmpHeight -(bmpHeight - y2)* fPercent) ;
	   result[6] = (int) (bmpWidth -(bmpWidth - x3) * fPercent) ;
	   result[7] = (int) (y3 * fPercent) ;
	   
	   return result;
   }
   
   private void rectifyCloserImage(int x0,int y0,int x1,int y1,int x2,int y2,int x3,int y3,int width,int height,double resize,
		   int bmpWidth,int bmpHeight,float fPercent ){
	   // Points are first multiplied back by resize, undoing the division in rectifyOneFrame.
	   int[] closerPoint = getCloserPoints((int)(x0*resize),(int)(y0*resize),(int)(x1*resize),(int)(y1*resize),(int)(x2*resize),(int)(y2*resize),(int)(x3*resize),(int)(y3*resize),bmpWidth,bmpHeight,fPercent);
	   Native.getInstance().rectifyOneFrameOfAnimation(mVPEngine, closerPoint[0],closerPoint[1], closerPoint[2], closerPoint[3], closerPoint[4], closerPoint[5], closerPoint[6], closerPoint[7], width, height);
   }
   /**
    * Takes fit-in coordinates; a 0x0 requested size lets the engine choose the output size. The
    * working size changes but mresize does not, so callers recompute it.
    */
   public void rectifyArea(int x0,int y0,int x1,int y1,int x2,int y2,int x3,int y3,int rectifiedImageWidth,int rectifiedImageHeight){
			   int sx0 = (int)(mresize * x0);
			   int sy0 = (int)(mresize * y0);
			   int sx1 = (int)(mresize * x1);
			   int sy1 = (int)(mresize * y1);
			   int sx2 = (int)(mresize * x2);
			   int sy2 = (int)(mresize * y2);
			   int sx3 = (int)(mresize * x3);
			   int sy3 = (int)(mresize * y3);
			   int width = rectifiedImageWidth;
			   int height = rectifiedImageHeight;
			   if(rectifiedImageWidth == 0 && rectifiedImageHeight == 0){
				   int[] arr = Native.getInstance().prepareToRectify(mVPEngine, sx0, sy0, sx1, sy1, sx2, sy2, sx3, sy3);
				   width = arr[0];
				   height = arr[1];
			   }
			   Native.getInstance().rectifyArea(mVPEngine, sx0, sy0, sx1, sy1, sx2, sy2, sx3, sy3,width, height);
			   this.bmpWith = width;
			   this.bmpHeight = height;
	}
	public Bitmap rectifyAreaAndGetBuffer(int x0,int y0,int x1,int y1,int x2,int y2,int x3,int y3){
		   int sx0 = (int)(mresize * x0);
		   int sy0 = (int)(mresize * y0);
		   int sx1 = (int)(mresize * x1);
		   int sy1 = (int)(mresize * y1);
		   int sx2 = (int)(mresize * x2);
		   int sy2 = (int)(mresize * y2);
		   int sx3 = (int)(mresize * x3);
		   int sy3 = (int)(mresize * y3);
		   // Points are compared in working coordinates; a match returns a fresh render without
		   // rectifying again.
		   if(isSameRectifyPoints(sx0, sy0, sx1, sy1, sx2, sy2, sx3, sy3)){
			   Log.d(tag,"Already rectified before!");
			   return getCurrentBitmap2();
		   }
		   
		   int[] arr = Native.getInstance().prepareToRectify(mVPEngine, sx0, sy0, sx1, sy1, sx2, sy2, sx3, sy3);
		   Native.getInstance().rectifyArea(mVPEngine, sx0, sy0, sx1, sy1, sx2, sy2, sx3, sy3,arr[0], arr[1]);
		   this.bmpWith = arr[0];
		   this.bmpHeight = arr[1];
		   setRectifyPoints(sx0, sy0, sx1, sy1, sx2, sy2, sx3, sy3);
		   // The working size has just changed, so the fit-in divisor is recomputed before
		   // rendering.
		   calculateResize();
		   return getCurrentBitmap2();
	}

	/**
	 * Selects the mode without applying it; enhance and autoEdit_Enhance also apply it.
	 */
	public void setEnhanceMode(int mode) {
		Native.getInstance().enhance(mode, mVPEngine);
	}

	public Bitmap enhance(int mode) {
		Native.getInstance().enhance(mode, mVPEngine);
		Native.getInstance().applyEnhance(mVPEngine);
		return getCurrentBitmap2();
	}

	public Bitmap rotate(int degree) {
		// Width and height are swapped for every call, whatever the degree.
		int width = this.bmpHeight;
		this.rotateNum += 1;
		int height = this.bmpWith;
		Native.getInstance().rotate(mVPEngine, degree, width, height);
		this.bmpWith = width;
		this.bmpHeight = height;
		// The engine's original size is re-read, then mresize is recomputed for the new
		// orientation.
		orgBmpWidth = Native.getInstance().getLoadOrgBitmapW(mVPEngine);
		orgBmpHeight = Native.getInstance().getLoadOrgBitmapH(mVPEngine);
		calculateResize();
		return getCurrentBitmap2();
	}

	/**
	 * Renders one animation frame between the crop quadrilateral and the full frame. cropPoints
	 * are divided by resize for sorting and validation, then multiplied back in
	 * rectifyCloserImage, e.g. x = 1001 with resize 2 becomes 500 and then 1000.
	 */
	public void rectifyOneFrame(Point[] cropPoints,int width,int height,double resize,int bmpWidth,int bmpHeight,float fPercent) {
		if (cropPoints == null) {
			Log.e(tag,"rectifyOneFrame cropPoints==null!");
		} else {
			Point[] pointAttr = mapPointsOnOriginalBmpToFitInBmpByResize(cropPoints, resize);
			if (pointAttr != null) {
				for (int i = 1; i <= pointAttr.length; i++) {
					UTILS.sortPoints(i, pointAttr[0], pointAttr[1], pointAttr[2],pointAttr[3]);
				}
				if (UTILS.checkInvalidArea(pointAttr[0], pointAttr[1], pointAttr[2],pointAttr[3]) == 0) {
					rectifyCloserImage(pointAttr[0].x, pointAttr[0].y, pointAttr[1].x,pointAttr[1].y, pointAttr[2].x, pointAttr[2].y,pointAttr[3].x, pointAttr[3].y,width,height,resize,bmpWidth,bmpHeight,fPercent);
				}
			}
		}
	}

	// Crop and rectify with the card vertex.
	public void autoEdit_Crop(Point[] cropPoints,int rectifiedWidth,int rectifiedHeight) {
		if(cropPoints != null){
			if(isSameRectifyPoints(cropPoints[0].x, cropPoints[0].y, cropPoints[1].x, cropPoints[1].y, cropPoints[2].x, cropPoints[2].y, cropPoints[3].x, cropPoints[3].y)){
				Log.d(tag,"rectified before!");
				return;
			}
			mCropPoints = cropPoints;
		}
		if(cropPoints != null) Log.d(tag,"autoEdit_Crop CropPoinsOnBitmap:pt1="+cropPoints[0]+",pt2="+cropPoints[1]+",pt3="+cropPoints[2]+",pt4="+cropPoints[3]);
		Point[] pointAttr = getCardVertexOnFitInBmp();
		if (pointAttr != null){
			Log.d(tag,"autoEdit_Crop CropPoinsOnFitInBmp:resize="+mresize+".pt1="+pointAttr[0]+",pt2="+pointAttr[1]+",pt3="+pointAttr[2]+",pt4="+pointAttr[3]);
		}
		Log.d(tag, "rectified Width=" + rectifiedWidth + ",Height=" + rectifiedHeight);
		if (pointAttr != null) {
			for (int i = 1; i <= pointAttr.length; i++) {
				UTILS.sortPoints(i, pointAttr[0], pointAttr[1], pointAttr[2],pointAttr[3]);
			}
			if (UTILS.checkInvalidArea(pointAttr[0], pointAttr[1], pointAttr[2],pointAttr[3]) == 0) {
				rectifyArea(pointAttr[0].x, pointAttr[0].y, pointAttr[1].x,pointAttr[1].y, pointAttr[2].x, pointAttr[2].y,pointAttr[3].x, pointAttr[3].y,rectifiedWidth,rectifiedHeight);
			}
			// The given points are recorded even when the area check fails, so a later call with
			// the same points is skipped.
			if(cropPoints != null) setRectifyPoints(cropPoints[0].x, cropPoints[0].y, cropPoints[1].x, cropPoints[1].y, cropPoints[2].x, cropPoints[2].y, cropPoints[3].x, cropPoints[3].y);
			calculateResize();
		}
	}

	public void autoEdit_Enhance(int enhanceMode) {
		Log.d(tag,"autoEdit_Enhance enhanceMode="+enhanceMode);
		Native.getInstance().enhance(enhanceMode, mVPEngine);
		Native.getInstance().applyEnhance(mVPEngine);
	}

	/**
	 * A second call finds the handle at 0 and skips the native release.
	 */
	public void destroy() {
		if (mVPEngine > 0) {
			Native.getInstance().destroyVPEngine(mVPEngine);
		}
		mVPEngine = 0;
		mPhotoMgr = null;
		mCropPoints = null;
		mRectifyPoints = null;
	}

	public void save() {
		if (mVPEngine > 0) {
			// Writes to the cache path, which the constructor loads in preference to the original
			// when it exists.
			Native.getInstance().save(mVPEngine, savePath);
		}
	}
	public void save(String path) {
		if (mVPEngine > 0) {
			Native.getInstance().save(mVPEngine, path);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		destroy();
		super.finalize();
	}

	/**
	 * Plain width and height pair returned by getFitinSize.
	 */
	protected class Size {
		public int width = 0;
		public int height = 0;

		public Size(int w, int h) {
			width = w;
			height = h;
		}
	}
	//Get the current bitmap to be displayed on screen
	public Bitmap getCurrentBitmap() {
		Bitmap bitmap = null;
		if (mVPEngine != 0) {
			oldBmp = curBmp;
			Log.d(tag, "..getCurrentBitmap.bmpWith:" + bmpWith+",bmpHeight:"+bmpHeight);
			// Allocated at the working size, not the fit-in size; the previous bitmap is kept in
			// oldBmp for recycleOldBmp.
			curBmp = Bitmap.createBitmap(bmpWith, bmpHeight,Bitmap.Config.ARGB_8888);
			
			if (curBmp != null) {
				Native.getInstance().fillBitmap(mVPEngine, curBmp);
				bitmap = curBmp;
			}
		}
		return bitmap;
	}
	
	/**
	 * Renders at fit-in size: working 2000x1500 with mresize 2 gives 1000x750. The format follows
	 * isFilllRGB565, which starts true. The result is stored in curBmp, so getBitmapWidth reports
	 * it.
	 */
	public Bitmap getCurrentBitmap2() {
		Bitmap bitmap = null;
		if (mVPEngine != 0) {
			Log.d(tag, "..getCurrentBitmap2.bmpWith:" + bmpWith/mresize+",bmpHeight:"+bmpHeight/mresize + ",isFilllRGB565: " + isFilllRGB565);
			if(isFilllRGB565)
				curBmp = Native.getInstance().fillBitmapRGB5656(mVPEngine, (int) (bmpWith/mresize) , (int) (bmpHeight/mresize));
			else
				curBmp = Native.getInstance().fillBitmap2(mVPEngine, (int) (bmpWith/mresize) , (int) (bmpHeight/mresize));
			System.gc();
			bitmap = curBmp;
		}
		return bitmap;
	}
	
	/**
	 * Returns the frame prepared by rectifyOneFrame.
	 */
	public Bitmap getAnimationFrameBitmap(int width,int height) {
		Bitmap bitmap = null;
		if (mVPEngine != 0) {
			bitmap = Native.getInstance().getOneFrameBitmap(mVPEngine,width,height);
		}
		return bitmap;
	}
	public void clearFrameBitmap() {
		if (mVPEngine != 0) {
			Native.getInstance().clearFrameBitamp(mVPEngine);
		}
	}
	
	/**
	 * Same rendering as getCurrentBitmap2, but curBmp is left unchanged.
	 */
	public Bitmap getCurrentBitmap3() {
		Bitmap bitmap = null;
		if (mVPEngine != 0) {
			Log.d(tag, "..getCurrentBitmap3.bmpWith:" + bmpWith/mresize+",bmpHeight:"+bmpHeight/mresize);
			bitmap = isFilllRGB565?Native.getInstance().fillBitmapRGB5656(mVPEngine, (int) (bmpWith/mresize) , (int) (bmpHeight/mresize)):Native.getInstance().fillBitmap2(mVPEngine, (int) (bmpWith/mresize) , (int) (bmpHeight/mresize));
		}
		return bitmap;
	}
	public void FillRGB565(){
		isFilllRGB565 = true;
	}
	public void FillRGB888(){
		isFilllRGB565 = false;
	}
	/**
	 * Reports the last bitmap held in curBmp, or 0 when none exists.
	 */
	public int getBitmapWidth() {
		return (this.curBmp != null) ? this.curBmp.getWidth() : 0;
	}

	public int getBitmapHeight() {
		return (this.curBmp != null) ? this.curBmp.getHeight() : 0;
	}
	private void initRectifyPoints(){
		mRectifyPoints = new Point[4];
		mRectifyPoints[0] = new Point(0,0);
		mRectifyPoints[1] = new Point(0,0);
		mRectifyPoints[2] = new Point(0,0);
		mRectifyPoints[3] = new Point(0,0);
	}
	private void setRectifyPoints(int x0,int y0,int x1,int y1,int x2,int y2,int x3,int y3){
		mRectifyPoints[0].x = x0;
		mRectifyPoints[0].y = y0;
		mRectifyPoints[1].x = x1;
		mRectifyPoints[1].y = y1;
		mRectifyPoints[2].x = x2;
		mRectifyPoints[2].y = y2;
		mRectifyPoints[3].x = x3;
		mRectifyPoints[3].y = y3;
	}
	private boolean isSameRectifyPoints(int x0,int y0,int x1,int y1,int x2,int y2,int x3,int y3){
		return (mRectifyPoints[0].x == x0 && mRectifyPoints[0].y == y0
				&& mRectifyPoints[1].x == x1 && mRectifyPoints[1].y == y1
				&& mRectifyPoints[2].x == x2 && mRectifyPoints[2].y == y2
				&& mRectifyPoints[3].x == x3 && mRectifyPoints[3].y == y3);
	}
	/**
	 * Queries the engine directly instead of using the cached size fields.
	 */
	public Point getBmpSize() {
		return new Point(Native.getInstance().getLoadBitmapW(mVPEngine),Native.getInstance().getLoadBitmapH(mVPEngine));
	}
	
	public double getResize(){
		return mresize;
	}
	
	/**
	 * Treats the first two points as top-left and bottom-right corners in fit-in coordinates,
	 * scaled to working coordinates for the rectangle.
	 */
	public Bitmap getClippedEnhancedBitmap(Point[] fitinBmpPoints){
		Point[] pts = mapPointsOnFitInBmpToThumbBmp(fitinBmpPoints);
		Rect rectInBmp = new Rect(pts[0].x,pts[0].y,pts[1].x,pts[1].y);
		return Native.getInstance().getClippedEnhancedBitmap(mVPEngine, rectInBmp);
	}
	
	public boolean loadOriginalImage(String jsOrgPath){
		Log.d(tag, "LoadOriginalImage begin!");
		boolean res = Native.getInstance().loadOriginalFile(mVPEngine, jsOrgPath);
		Log.d(tag,"LoadOriginalImage end!");
		//Reload the original size from bitmap processing engine(rotation may happen before loading original)
		orgBmpWidth = Native.getInstance().getLoadOrgBitmapW(mVPEngine);
		orgBmpHeight = Native.getInstance().getLoadOrgBitmapH(mVPEngine);	
		return res;
	}
	public boolean replaceBitmapWithOrg(){
		boolean res = Native.getInstance().replaceBitmapWithOrg(mVPEngine);
		//Reload the size from bitmap processing engine
		bmpWith = Native.getInstance().getLoadBitmapW(mVPEngine);
		bmpHeight = Native.getInstance().getLoadBitmapH(mVPEngine);
		// The working bitmap now is the original, so the original-to-working ratio becomes 1.
		orgBmpWidth = bmpWith;
		orgBmpHeight = bmpHeight;	
		// Save limits switch to the global original-size constants before mresize is recomputed.
		mSaveWidth = PictureNoteGlobalDef.ORIGINAL_WIDTH;
		mSaveHeight = PictureNoteGlobalDef.ORIGINAL_HEIGHT;
		calculateResize();
		return res;
	}
	public Point[] getMaxOriginalBmpCropPoints(){
		// Full-frame corners in the same order that getCloserPoints expects: top-left,
		// bottom-left, bottom-right, top-right.
		Point[] pointArr = new Point[]{new Point(0,0),new Point(0,orgBmpHeight),new Point(orgBmpWidth,orgBmpHeight),new Point(orgBmpWidth,0)};
		return pointArr;
	}
	

}
