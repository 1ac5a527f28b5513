/*
 * A background thread that turns an imported page's cached gallery image into workspace files: an
 * original image, a cache bitmap and an edit-cache bitmap. Call init before start. stopLoading may
 * be called from another thread and is checked between steps. A stop deletes the files created so
 * far and reports null data. Each path through run sends exactly one
 * MSG_NOTIFY_LOADING_GALLERY_END message to the handler. On failure the message carries the
 * loading id with all paths null.
 */
package com.arcsoft.arcnote;

import android.os.Handler;
import android.os.Message;

import java.io.File;

import powermobia.utils.MPoint;

public class LoadGalleryImageThread extends Thread {
	private static final String tag = "LoadGalleryImageThread";

	private PageListItem mPageItem = null;

	/**
	 * volatile so that a stop set from another thread is seen by run.
	 */
	private volatile boolean mbStop = false;

	private Handler mHandler = null;

	private String mjsGalleryPath = null;

	private String mjsWorkspace = null;

	/**
	 * Stays -1 unless the page is imported. It is copied into every result, so the receiver can
	 * match the result to its request.
	 */
	private int mLoadingID = -1;

	public LoadGalleryImageThread() {
	}

	public void init(final PageListItem pageItem, String jsWorkspace,
			Handler handler) {
		mPageItem = pageItem;
		mjsWorkspace = jsWorkspace;
		mHandler = handler;
		// For pages that are not imported, mjsGalleryPath stays null and run reports a failure.
		if (mPageItem != null && mPageItem.isImported()) {
			mjsGalleryPath = mPageItem.getDesheltedCachePath();
			mLoadingID = mPageItem.getID();
		}
	}

	public void stopLoading(boolean bStop) {
		mbStop = bStop;
	}

	public boolean IsLoadingStopped() {
		return mbStop;
	}

	@Override
	public void run() {
		Log.d(tag, "Run Begin!LoadingID=" + mLoadingID);
		// Stopped before any work was done, so the report carries no data and arg1 is 0.
		if (IsLoadingStopped()) {
			notifyLoadingMsg(null);
			return;
		}

		Log.d(tag, "Run 1!");

		if (mPageItem == null || mjsGalleryPath == null
				|| !(new File(mjsGalleryPath)).exists()) {
			LoadGalleryMsgData msgData = new LoadGalleryMsgData();
			msgData.mLoadingID = mLoadingID;
			msgData.mOrgPath = null;
			msgData.mCachePath = null;
			msgData.mEditCachePath = null;
			notifyLoadingMsg(msgData);
			return;
		}

		Log.d(tag, "Run 2!");

		MPoint point = UTILS.GetImageWH(mjsGalleryPath);
		String jsorgialfilepath = UTILS.generateOriginalImagePath(mjsWorkspace);
		// The file is copied only when both dimensions are under the limits. An image narrower
		// than ORIGINAL_WIDTH but exactly ORIGINAL_HEIGHT tall goes through EditEngine instead.
		if (point.x < PictureNoteGlobalDef.ORIGINAL_WIDTH
				&& point.y < PictureNoteGlobalDef.ORIGINAL_HEIGHT) {
			Log.d(tag, "copy the file to original folder begin!");
			boolean res = UTILS.copyfile(mjsGalleryPath, jsorgialfilepath, true);
			Log.d(tag, "copy the file to original folder end!");
			// On a copy failure, a failure result is sent. On a stop after a successful copy,
			// msgData stays null and arg1 is 0.
			if (!res || IsLoadingStopped()) {
				deleteFile(jsorgialfilepath);

				LoadGalleryMsgData msgData = null;
				if (!res) {
					msgData = new LoadGalleryMsgData();
					msgData.mLoadingID = mLoadingID;
					msgData.mOrgPath = null;
					msgData.mCachePath = null;
					msgData.mEditCachePath = null;
				}

				notifyLoadingMsg(msgData);
				return;
			} else
				Log.d(tag, "Run 6!");
		} else {
			EditEngine editEngine = new EditEngine(mjsGalleryPath, null,
					jsorgialfilepath, PictureNoteGlobalDef.EDTORVIEWWIDTH,
					PictureNoteGlobalDef.EDTORVIEWHEIGH, true, true, false,
					PictureNoteGlobalDef.ORIGINAL_WIDTH,
					PictureNoteGlobalDef.ORIGINAL_HEIGHT, null, 0, 0);
			if (editEngine != null) {
				// The engine is destroyed at once; only the file it leaves at jsorgialfilepath is
				// used.
				editEngine.destroy();
			}
			Log.d(tag, "Run 3!");
			if (IsLoadingStopped()) {
				deleteFile(jsorgialfilepath);
				notifyLoadingMsg(null);
				return;
			}
			Log.d(tag, "Run 4!");
			// Whether the file exists decides if the engine's save succeeded.
			if (jsorgialfilepath == null
					|| !(new File(jsorgialfilepath)).exists()) {
				Log.d(tag, "Save Large Image Unsuccessfully!");
				deleteFile(jsorgialfilepath);

				LoadGalleryMsgData msgData = new LoadGalleryMsgData();
				msgData.mLoadingID = mLoadingID;
				msgData.mOrgPath = null;
				msgData.mCachePath = null;
				msgData.mEditCachePath = null;
				notifyLoadingMsg(msgData);
				return;
			}
			Log.d(tag, "Save Large Image Successfully!");
			Log.d(tag, "Run 5!");
		}
		String jsCachePath = UTILS.getCacheFilePath(mjsWorkspace);
		boolean isupdated = mPageItem.uploadCacheBitmapForImported(
				jsorgialfilepath, jsCachePath, true);
		if (IsLoadingStopped()) {
			deleteFile(jsorgialfilepath);
			deleteFile(jsCachePath);

			notifyLoadingMsg(null);
			return;
		}
		Log.d(tag, "Run 7!");
		// The edit cache is attempted only when the cache update worked. If saving the edit cache
		// fails, the load still succeeds, with mEditCachePath set to null.
		if (isupdated) {
			Log.d(tag, "Run 8!");
			mPageItem.setForceDecodeCache(true);
			Log.d(tag, "uploadEditCacheBitmapForImported begin!");
			String jsEditCachePath = UTILS.generateEditCachePath(mjsWorkspace);
			boolean bSaved = mPageItem.uploadEditCacheBitmapForImported(
					jsorgialfilepath, jsEditCachePath);
			Log.d(tag, "uploadEditCacheBitmapForImported end!");
			if (IsLoadingStopped()) {
				deleteFile(jsorgialfilepath);
				deleteFile(jsCachePath);
				deleteFile(jsEditCachePath);
				notifyLoadingMsg(null);
			} else {
				LoadGalleryMsgData msgData = new LoadGalleryMsgData();
				msgData.mLoadingID = mLoadingID;
				msgData.mOrgPath = jsorgialfilepath;
				msgData.mCachePath = jsCachePath;
				msgData.mEditCachePath = bSaved ? jsEditCachePath : null;
				notifyLoadingMsg(msgData);
			}
		} else {
			Log.d(tag, "Run 9!");
			deleteFile(jsorgialfilepath);
			deleteFile(jsCachePath);
			LoadGalleryMsgData msgData = new LoadGalleryMsgData();
			msgData.mLoadingID = mLoadingID;
			msgData.mOrgPath = null;
			msgData.mCachePath = null;
			msgData.mEditCachePath = null;
			notifyLoadingMsg(msgData);
		}
	}

	// arg1 is 0 when loading was stopped, 1 when a result is attached
	private void notifyLoadingMsg(final LoadGalleryMsgData msgData) {
		// obj carries msgData; nothing is sent when no handler was given.
		if (mHandler != null) {
			int msgarg = msgData == null ? 0 : 1;
			Message msg = mHandler.obtainMessage(
					PictureNoteGlobalDef.MSG_NOTIFY_LOADING_GALLERY_END,
					msgarg, 0);
			msg.obj = msgData;
			mHandler.sendMessage(msg);
		}
	}

	private void deleteFile(String jsFilePath) {
		// Ignores a null path or a missing file.
		if (jsFilePath != null) {
			File fileToDelete = new File(jsFilePath);
			if (fileToDelete.exists()) {
				fileToDelete.delete();
			}
		}
	}
}
