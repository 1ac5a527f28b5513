/*
 * Runs one page's crop, enhance and save steps through an EditEngine on a background thread, then
 * reports through a Handler. init must be called before start; it copies the page's paths, id,
 * enhance mode, rotation and, if the page is already cropped, its crop points. SetStopAutoCrop may
 * be called from another thread; run checks the flag before creating the engine and after each
 * step, and on a stop it destroys the engine and posts the end message with arg1 0. When the work
 * completes, a Crop_EnHanceMsgData with the paths, id and crop points is posted after a 200 ms
 * delay.
 */
package com.arcsoft.arcnote;

import android.graphics.Point;
import android.os.Handler;
import android.os.Message;

public class Crop_EnHanceThread extends Thread
{
	
	private PageListItem pageListItem = null;
	private EditEngine editEngine = null;
	private String orgPath = null;
	private String filepath = null;
	private String editCachePath = null;
	/**
	 * Stays -1 until init copies the page's id; getCropingID returns it and the result message
	 * carries it.
	 */
	private int croppingId = -1;
	/**
	 * Index handed to init and passed on to EditEngine; set to -1 when init gets no page.
	 */
	private int indexItem = -1;
	private int enhanceMode = -1;
	/**
	 * Target size passed to EditEngine; both stay 0 until init sets them.
	 */
	private int fitInWidth = 0, fitInHeight = 0;
	/**
	 * Null unless the page was already cropped; run then fills it with the corners read back from
	 * the engine.
	 */
	private Point cropPoints[] = null;
	private String tag = "Crop_EnHanceThread";
	/**
	 * Written from other threads through SetStopAutoCrop and read between steps in run; volatile
	 * makes a stop request visible to this thread without locking.
	 */
	private volatile boolean misStop = false;
	private Handler mHandler = null;
	private int rotateDegree = 0;
	private boolean mbImported = false;
	/**
	 * Resets the stop flag and croppingId, then copies the page's data; with a null page indexItem
	 * becomes -1 and the page fields keep any earlier values.
	 */
	public void init(PageListItem ListItem, String jsEditCachePath, int index, String jsWorkSpaceName, Handler handler, int fitInW, int fitInH)
	{ 
		indexItem = index;
		mHandler = handler;
		misStop = false;
		croppingId = -1;
	
		fitInWidth = fitInW;
		fitInHeight = fitInH;
		Log.d(tag,"croping index = "+index);

		if(ListItem != null){
			pageListItem =ListItem;
			orgPath = pageListItem.getOrgialFilePath();
			filepath = pageListItem.getFilePath();
			editCachePath = jsEditCachePath;
			croppingId = pageListItem.getID();
			mbImported = ListItem.isImported();
			// A page with no output path gets a newly generated one for the given workspace name.
			if(filepath == null){
				filepath = UTILS.generateFilePath(jsWorkSpaceName);
			}
			enhanceMode = pageListItem.getEnhanceMode();
			if(pageListItem.isCroped()){
				cropPoints = pageListItem.getCropPoints();
			}
			rotateDegree = pageListItem.getRotateDegree();
		}
		else{
			indexItem = -1;
		}
	}
	public int getindexItem(){
		return indexItem;
	}
	public int getCropingID()
	{
		return croppingId;
	}
	
	/**
	 * A stop is only noticed at run's next check, so an engine step already underway finishes
	 * first.
	 */
	public void SetStopAutoCrop(boolean isStop)
	{
		misStop = isStop;
	}
	
	public boolean IsStopAutoCrop()
	{
		return misStop;
	}
	
	private void initCropPoints(Point[] cropPoints2)
	{
		cropPoints2 = new Point[4];
		cropPoints2[0] = new Point(0, 0);
		cropPoints2[1] = new Point(0, 0);
		cropPoints2[2] = new Point(0, 0);
		cropPoints2[3] = new Point(0, 0);
	}
	public void run()
	{
		// message 1048597: arg1 is 0 when canceled, 1 when finished.
		if(IsStopAutoCrop() == true)
		{
			Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_Notify_AutoCropEnd, 0, 0);
			mHandler.sendMessage(msg);
			return;
		}
		
		editEngine = new EditEngine(orgPath, filepath, editCachePath,
									fitInWidth,
									fitInHeight,
									true, true, false,PictureNoteGlobalDef.ORIGINAL_WIDTH,PictureNoteGlobalDef.ORIGINAL_HEIGHT,null, indexItem,rotateDegree);
		if(editEngine != null)
		{
			// The page is given the cache path before any engine step, so it keeps that path even
			// if the work is stopped right afterwards.
			if (pageListItem != null && editCachePath != null) {
				pageListItem.setEditCachePath(editCachePath);
			}
			
			if(IsStopAutoCrop() == true)
			{
				editEngine.destroy();
				Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_Notify_AutoCropEnd, 0, 0);
				mHandler.sendMessage(msg);
				return;
			}
		}
		
		if(editEngine != null)
		{
			// With null crop points the engine finds the corners itself; otherwise it uses the
			// page's stored ones.
			editEngine.autoEdit_Crop(cropPoints, 0, 0);
				
			// When no corners were given, the ones the engine found are read back so the result
			// message can carry them.
			if(cropPoints == null){
				cropPoints = editEngine.getCardVertexBaseOnOriginalBmp();
			}
			
			if(IsStopAutoCrop() == true)
			{
				editEngine.destroy();
				Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_Notify_AutoCropEnd, 0, 0);
				mHandler.sendMessage(msg);
				return;
			}
				
			// Enhancement uses the mode copied from the page in init.
			editEngine.autoEdit_Enhance(enhanceMode);
				
			if(IsStopAutoCrop() == true)
			{
				editEngine.destroy();
				Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_Notify_AutoCropEnd, 0, 0);
				mHandler.sendMessage(msg);
				return;
			}
				
			editEngine.save();
				
			if(IsStopAutoCrop() == true)
			{
				editEngine.destroy();
				Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_Notify_AutoCropEnd, 0, 0);
				mHandler.sendMessage(msg);
				return;
			}
			
			// The engine is destroyed before reporting, so the message carries only copied values.
			editEngine.destroy();
		}
			// A stop requested after the save still produces the cancel message rather than the
			// result.
			if(IsStopAutoCrop() == true)
			{	
				Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_Notify_AutoCropEnd, 0, 0);
				mHandler.sendMessage(msg);
			}
			else if(mHandler != null)
			{
				Crop_EnHanceMsgData DataInfo = new Crop_EnHanceMsgData();
				// The receiver gets its own String objects for the paths; a null path stays null.
				DataInfo.orgPath = (orgPath == null) ? null : new String(orgPath);
				DataInfo.filepath = (filepath == null) ? null : new String(filepath);
				// Boxed page id; -1 if init had no page.
				DataInfo.croppingId = new Integer(croppingId);
				initCropPoints(DataInfo.cropPoints);
				DataInfo.cropPoints = cropPoints;
				Log.d(tag,"Crop_EnHanceThread send MSG_Notify_AutoCropEnd");
				Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_Notify_AutoCropEnd,1,0);
				msg.obj = DataInfo;
				// The result reaches the handler 200 ms later rather than at once.
				mHandler.sendMessageDelayed(msg, 200);
					
			}
	}

}
