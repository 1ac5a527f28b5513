/*
 * Holds one lazily created, process-wide map of selected photos keyed by URI and kept in insertion
 * order. It also tells whether the combined size of those photos' files fits in the available SD
 * card space. destroy empties the map but keeps the instance and the map for reuse.
 */
package com.arcsoft.arcnote;

import android.net.Uri;

import com.arcsoft.arcnote.photopicker.base.Util;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class PhotoSelectorManager{
	private static PhotoSelectorManager mInstance = null;
	private LinkedHashMap<Uri, Util.MediaImageInfo> mSelectedPhotos = null;
	/**
	 * The instance is created on the first call and returned unchanged afterwards.
	 */
	public static PhotoSelectorManager getInstance(){
		if(mInstance == null){
			mInstance = new PhotoSelectorManager();
		}
		return mInstance;
	}
	
	public LinkedHashMap<Uri, Util.MediaImageInfo> getSelectedPhotos(){
		if(mSelectedPhotos == null){
			// Created on first request with an initial capacity of 512 entries.
			mSelectedPhotos = new LinkedHashMap<Uri, Util.MediaImageInfo>(512);
		}
		return mSelectedPhotos;
	}
	
	public void clearSelectedPhotos(){
		if(mSelectedPhotos != null){
			mSelectedPhotos.clear();
		}
	}
	
	private PhotoSelectorManager(){
		
	}
	
	
	/**
	 * True when the selected files' total in megabytes is strictly below readSDCardAvailSize; with
	 * nothing selected the total is 0.
	 */
	public boolean isMemorySizeOk(){
		if(getTotalMemSizeM() < UTILS.readSDCardAvailSize()){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Adds up the lengths of the data files that exist, skipping missing ones, then divides by
	 * 1024*1024; 3,145,728 bytes gives 3.0.
	 */
	private float getTotalMemSizeM(){
		long size = 0;
		float sizeM = 0;
		if(mSelectedPhotos != null){
			Collection<Util.MediaImageInfo> values = mSelectedPhotos.values();
			if(values != null && !values.isEmpty()){
				Iterator<Util.MediaImageInfo> iterator = values.iterator();
				while(iterator.hasNext()){
					Util.MediaImageInfo info = iterator.next();
					File file = new File(info.dataPath);
					if(file != null && file.exists()){
						size += file.length();
					}
				}
				sizeM = size/(1024.0f*1024.0f);
			}
		}
		return sizeM;
	}

	public void destroy() {
		clearSelectedPhotos();
	}

}
