/*
 * Keeps the audio recordings of one workspace, with an in-memory list mirrored to an AudioDB table
 * and to files on disk. Instances are created only through instance, which keeps one manager per
 * workspace name in a static registry until destroy removes it. initAudioItemsFromDB fills the
 * list from the database. Adding, updating and deleting change the list and the database rows
 * together, and deleting also removes the file. The list order also sets the timeline:
 * getTotalDutation and convertToTimePoint treat the items as played end to end.
 */
package com.arcsoft.arcnote;

import android.content.Context;
import android.database.Cursor;

import com.arcsoft.arcnote.systemmgr.MediaManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AudioManager {
	
    private static final  String tag = "AudioManager";
	/**
	 * Registry of live managers, matched by workspace name; new ones are put at the front.
	 */
	private static List<AudioManager> mInstanceList = Collections.synchronizedList(new ArrayList<AudioManager>());

    private AudioDB mAudioDB = null;
    private Context mContext = null;
    private String mjsWorkSpaceName = null;
    /**
     * The same list object is returned by getAudioList, so callers such as AudioListView see later
     * changes to it directly.
     */
    private List<AudioItem> mAudioList = Collections.synchronizedList(new ArrayList<AudioItem>());
    private String mjsMergedAudioPath = null;
    /**
     * Set at the start of initAudioItemsFromDB, so an empty table still counts as loaded.
     */
    private boolean mbInited = false;
    private MediaManager mMediaMgr = null;

    private AudioManager(Context ct, String jsWorkSpaceName) {
        mjsWorkSpaceName = jsWorkSpaceName;
        mContext = ct;
        mAudioDB = new AudioDB(mContext, jsWorkSpaceName);
        mMediaMgr = MediaManager.getInstance();
    } 
    
    /**
     * Returns null for a null name, or when no manager exists and no context is given to create
     * one.
     */
    public static AudioManager instance(String jsWorkSpaceName, Context ct) {
        AudioManager audioMgr = null;
        if (jsWorkSpaceName == null)
        return audioMgr;

        audioMgr = getInstanceByWorkSpaceName(jsWorkSpaceName);
        if (audioMgr == null && ct != null) {
            audioMgr = new AudioManager(ct, jsWorkSpaceName);
            mInstanceList.add(0, audioMgr);        
        }

        return audioMgr;
    }
    
    private static AudioManager getInstanceByWorkSpaceName(String jsWorkSpaceName) {
        AudioManager ret = null;
    
        if (jsWorkSpaceName != null) {
            for (int i = 0; i < mInstanceList.size(); i++) {
                AudioManager audioMgr = mInstanceList.get(i);
                if (audioMgr != null) {
                    if (jsWorkSpaceName.equals(audioMgr.getWorkSpaceName())) {
                        ret = audioMgr;
                        break;
                    }
                }
            }
        }
    
        return ret;
    }

    /**
     * Removes only the first entry with a matching name.
     */
    private static void removeInstanceByWorkSpaceName(String jsWorkSpaceName) {
    
        if (jsWorkSpaceName != null) {
            for (int i = 0; i < mInstanceList.size(); i++) {
                AudioManager audioMgr = mInstanceList.get(i);
                if (audioMgr != null) {
                    if (jsWorkSpaceName.equals(audioMgr.getWorkSpaceName())) {
                        mInstanceList.remove(i);
                        break;
                    }
                }
            }
        }
    }
    
    public String getWorkSpaceName() {
        return mjsWorkSpaceName;
    }
    
    public void initAudioItemsFromDB() {
        mAudioList.clear();
        mbInited = true;
        Cursor c = mAudioDB.query();
        if (c.getCount() == 0) {
            c.close();
            Log.e(tag, "Cursor get count=0!!!");
            return;
            
        }
        // Column order read below is ID, file name, duration, creation time, UUID text and file
        // size.
        c.moveToFirst();
        do {
            AudioItem audioItem = new AudioItem();
            audioItem.setID(c.getInt(0));
            audioItem.setFileName(c.getString(1), mjsWorkSpaceName);
            audioItem.setDutation(c.getInt(2));
            audioItem.setCreateTime(c.getLong(3));
            audioItem.setUUID(UTILS.getUUIDFromString(c.getString(4)));
            audioItem.setFileSize(c.getLong(5));
            audioItem.setNeedUpdateDB(false);
            if (audioItem.getPath() != null) {
	            File file = new File(audioItem.getPath());
	            // A stored duration of 0 is replaced by probing the file through MediaManager, but
	            // only when the file exists; the new value stays in memory only.
	            if (file.exists() && audioItem.getDuration() == 0 && mMediaMgr != null ) {
					int dur = MediaManager.getDuration(audioItem.getPath());
					audioItem.setDutation(dur);
	            }
            }
            
            mAudioList.add(audioItem);
            
        } while (c.moveToNext());
        
        c.close();
    }
    
    /**
     * After this the manager is no longer in the registry, so the next instance call for the same
     * workspace builds a fresh one.
     */
    public void destroy() {
        
    	if (mAudioDB != null) 
    		mAudioDB.close();
    	
    	if (mAudioList != null) 
    		mAudioList.clear();
    	
    	mbInited = false;
    	removeInstanceByWorkSpaceName(mjsWorkSpaceName);

    }
    
    public AudioItem getAudioItem(int iAudioID) {
        AudioItem audioItem = null;
        for (int i = 0; i < mAudioList.size(); i++) {
            audioItem = mAudioList.get(i);
            if (audioItem != null) {
                if (audioItem.getID() == iAudioID) {
                    return audioItem;
                }
            }
        }
        
        return null;
    }
    
    public AudioItem getAudioItemByIndex(int index) {
        if (index >= 0 && index < mAudioList.size()) {
            return mAudioList.get(index);
        } else {
            return null;
        }
    }
    
    /**
     * Gives the item a new random UUID, then inserts it. The item joins the list only when the
     * insert result is positive; the result is returned as is, and -1 is returned for null.
     */
    public long addAudio(AudioItem audioItem) {
        if (audioItem == null) {
            return -1;
        }
        audioItem.setUUID(UTILS.getRandomUUID());
        
        long ret = mAudioDB.insertToDB(audioItem);
        
        if (ret > 0) {
        	mAudioList.add(audioItem);
		}
        Log.d(tag,"addAudio id="+audioItem.getID());
        return ret;
    }
    
    /**
     * Removes the first item whose ID matches, along with its database row and file; an unknown ID
     * does nothing.
     */
    public void deleteAudio(int iAudioID) {
        AudioItem audioItem = null;
        for (int i = 0; i < mAudioList.size(); i++) {
            audioItem = mAudioList.get(i);
            if (audioItem != null) {
                if (audioItem.getID() == iAudioID) {
                    audioItem = mAudioList.remove(i);
                	mAudioDB.deleteInDB(iAudioID);
                	deleteFile(audioItem.getPath());

                    break;
                }
            }
        }
        
    }
    
    /**
     * Replaces the item that has the same ID in both the list and the database; an item with an
     * unknown ID is ignored.
     */
    public void updateAudio(AudioItem audioItem) {
        if (audioItem == null) {
            return;
        }
        
        AudioItem audioItemTmp = null;
        for (int i = 0; i < mAudioList.size(); i++) {
            audioItemTmp = mAudioList.get(i);
            if (audioItemTmp != null) {
                if (audioItemTmp.getID() == audioItem.getID()) {
                    mAudioList.set(i, audioItem);
                    mAudioDB.updateInDB(audioItem);
                    break;
                }
            }
        }
    }
    
    public void syncAudiosWithDB() {
        if (mAudioDB != null) {
            mAudioDB.updateAudioItems(mAudioList);
        }
    }
    
    public int getAudioCount() {
        return mAudioList != null ? mAudioList.size() : 0;
    }
       
    public String getMergedAudioPath() {
        return mjsMergedAudioPath;
    }   
    
    public List<AudioItem> getAudioList() {
        return mAudioList;
    }
    
    /**
     * Sums the durations in list order; this is the length of the whole recording timeline.
     */
    public int getTotalDutation() {
        int duration = 0;
        AudioItem audioItem = null;
        for (int i = 0; i < mAudioList.size(); i++) {
            audioItem = mAudioList.get(i);
            duration += audioItem.getDuration();
        }
        
        return duration;
    }
    
    /**
     * Maps an item's bound audio ranges to one span on the combined timeline. The length is the
     * sum of end minus begin over all ranges. The start is the sum of the durations of the items
     * before the first range's audio, plus that range's begin. For durations 5000, 3000 and 4000,
     * with the first range on the third item at 1000..2500 and a second range of 0..500, the
     * length is 2000 and the span is 9000..11000.
     */
    public TimePoint convertToTimePoint(List<AudioBinderInfo> itemAudioBindList) {
        if (mAudioList == null || mAudioList.size() <= 0 || itemAudioBindList == null  || itemAudioBindList.size() <= 0) {
            return null;
        }
        
        long duration = 0;        
        AudioBinderInfo audioBinderInfo = null;
        for (int i = 0; i < itemAudioBindList.size(); i++) {
            audioBinderInfo = itemAudioBindList.get(i);
            if (audioBinderInfo != null) {
                duration += audioBinderInfo.getEnd() - audioBinderInfo.getBegin();
            }
        }
        
        audioBinderInfo = itemAudioBindList.get(0);
        if (audioBinderInfo == null) return null;
        
        AudioItem audioItem = null;
        long start = 0;
        // If the first range's audio ID is not in the list, start ends up as the total duration.
        for (int i = 0; i < mAudioList.size(); i++) {
            audioItem = mAudioList.get(i);
            if (audioItem == null) continue;
            if (audioItem.getID() == audioBinderInfo.getAudioID()) {
                start += audioBinderInfo.getBegin();
                break;
            }
            
            start += audioItem.getDuration();
        }
        
        Log.d(tag, "Covert Start:" + start + ",End=" +(start + duration));
        TimePoint timePoint = new TimePoint(TimePoint.TIME_TYPE_END, 0, start, start + duration);
        return timePoint;
    }
    
    /**
     * Deletes each item's row and file, then clears the whole list in one step.
     */
    public void deleteAllAudios() {
        AudioItem audioItem = null;
        for (int i = 0; i < mAudioList.size(); i++) {
            audioItem = mAudioList.get(i);
            if (audioItem != null) {
            	mAudioDB.deleteInDB(audioItem.getID());
            	deleteFile(audioItem.getPath());
            }
        }
        mAudioList.clear();
    }
    
    public boolean isInited()
    {
    	return mbInited;
    }                
    
    private void deleteFile(String jsFilePath) {
    	if (jsFilePath != null) {
    		File file = new File(jsFilePath);
    		if (file.exists())
    			file.delete();
    	}
    }


}
