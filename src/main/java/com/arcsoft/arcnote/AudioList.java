/*
 * Shows one workspace's audio recordings in a list and lets the user play, stop or delete them,
 * one at a time or all at once. The workspace name and ID arrive as intent extras, or from saved
 * state after recreation. They select a per-workspace AudioManager and the matching note item.
 * Taps in AudioListView and playback events from MediaManager both reach the Handler built in
 * initHandler, which drives playback and the delete dialogs. When the user leaves by the back
 * button or the back key, onPause writes the final audio count back to the note item.
 */
package com.arcsoft.arcnote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.arcsoft.arcnote.systemmgr.MediaManager;
import com.arcsoft.arcnote.utils.ScaleUtils;

import java.util.ArrayList;
import java.util.List;

public class AudioList extends ArcNoteActivity{

	/**
	 * Bundle keys under which onSaveInstanceState stores the workspace ID and name, so getState
	 * can read them back after the activity is recreated.
	 */
	private String tag = "AudioList";	
	private String NoteAttributet_miWorkSpaceID  = "NoteAttributet_miWorkSpaceID";
	private String NoteAttributet_mjsWorkSpaceName = "NoteAttributet_mjsWorkSpaceName";	
	
	private Intent mIntent=null;
	private NoteListItem mNoteItem=null;
	private AudioManager mAudioMgr=null;
	private String mjsWorkSpaceName=null;
	private int miWorkSpaceID=0;
	private AudioListView mAudioListView=null;
	private Handler mHandler=null;
	private MediaManager mMediaMgr=null;
	/**
	 * True between a successful startPlayingAudioList and the next stop or completion; while set,
	 * requests to delete a single item only show a reminder toast.
	 */
	private boolean mbAudioItemPlaying=false;
	private int mDeleteAudioID=0;
	private boolean mbAudioMgrInit = false;
	private boolean mbFinish = false;
	/**
	 * ID of an item queued to start once the current playback reports completion; -1 or any value
	 * not above zero means nothing is queued.
	 */
	private int toStartAudioID = -1;
	/**
	 * Set once the user confirms "delete all"; after that, the delete-all button only shows the
	 * "no audio" toast.
	 */
	private boolean mbAudioExist = false;
	
	private static final  int  DIALOG_DELETE_SINGLE_AUDIO = 8193;
	private static final  int  DIALOG_DELETE_ALL_AUDIO = 8194;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		
		 
		// The handler must exist before AudioListView is built below, because the view is given
		// mHandler and posts its delete and play requests through it.
		initHandler();
		mIntent=getIntent();
		// Restored state takes priority over the intent, so a recreated activity keeps its
		// workspace even if the extras are gone.
		if (savedInstanceState != null) {
			getState(savedInstanceState);
		} else {
			if (mIntent != null) {
				Bundle bunde = mIntent.getExtras();
				mjsWorkSpaceName = bunde.getString("workspacename");
				// Integer.parseInt throws NumberFormatException if the "workspaceid" extra is
				// missing or not a decimal number.
				miWorkSpaceID = Integer.parseInt(bunde.getString("workspaceid"));
			}
	   	}
		
		// instance returns null when the workspace name is null; otherwise it reuses the
		// registered manager for that name or creates one.
		mAudioMgr = AudioManager.instance(mjsWorkSpaceName, AudioList.this);	
		if (mAudioMgr != null)
		{
			// The list is loaded only when no one has loaded it yet; mbAudioMgrInit records that
			// this activity did the loading, so only then does it update the note count in onPause
			// and destroy the manager in onDestroy.
			if (!mAudioMgr.isInited())
			{
				mAudioMgr.initAudioItemsFromDB();
				mbAudioMgrInit = true;
			}
		}
		
		initNoteListMgr();
		mNoteItem = mNoteListMgr != null ? mNoteListMgr.getNoteItemByID(miWorkSpaceID) : null;
		mMediaMgr = MediaManager.getInstance();
		
		
		if (mNoteListMgr == null) {
			Log.e(tag, "OnCreate mNoteListMgr == null !!");
			exitAPP();
		} else {		
			RelativeLayout main= new RelativeLayout(this);
			main.setBackgroundResource(R.drawable.e_bg);
			this.setContentView(main);
			
			RelativeLayout titleBar= new RelativeLayout(this);
		    titleBar.setBackgroundResource(R.drawable.e_title_bar);
		    // Fixed view IDs let RELATIVE BELOW place the list view under the title bar.
		    titleBar.setId(1);
		    LayoutParams param = new LayoutParams(LayoutParams.FILL_PARENT, ScaleUtils.scale(72));		    
			main.addView(titleBar, param);					

			ImageView backBtn = new ImageView(this);
			backBtn.setId(11);
			backBtn.setImageResource(R.drawable.back_btn);
			backBtn.setPadding(ScaleUtils.scale(10), ScaleUtils.scale(9), ScaleUtils.scale(20), ScaleUtils.scale(9));
			LayoutParams param1 = new LayoutParams(ScaleUtils.scale(84), ScaleUtils.scale(72));
			param1.addRule(RelativeLayout.CENTER_VERTICAL);
			param1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			titleBar.addView(backBtn, param1);			
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mbFinish = true;
					finish();
				}
			});

			
			ImageView deleteAll = new ImageView(this);
			deleteAll.setImageResource(R.drawable.delete_all_audios);
			deleteAll.setPadding(ScaleUtils.scale(15), ScaleUtils.scale(9), ScaleUtils.scale(10), ScaleUtils.scale(9));
			LayoutParams param2 = new LayoutParams(ScaleUtils.scale(79), ScaleUtils.scale(80));		
			param2.addRule(RelativeLayout.CENTER_VERTICAL);
			param2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			titleBar.addView(deleteAll, param2);						
			deleteAll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Refuses to open the dialog when everything was already deleted in this
					// session or the list is empty, and toasts instead.
					if (mbAudioExist == true || mAudioMgr.getAudioList().isEmpty())
					{
						mToast.Toast(R.string.none_audio_delete);
						return;
					}
					
					// Playback is stopped before the confirmation dialog opens, so no file is
					// still playing when it is removed.
					if(mMediaMgr != null && mMediaMgr.isPlaying()){
						mMediaMgr.stopPlayingRecord(); 	
						if(mAudioListView != null)
							mAudioListView.stopPlayingAudio();
					}
				  
					showDialog(DIALOG_DELETE_ALL_AUDIO);
				}
			});
			
		
			TextView titleText= new TextView(this);
			titleText.setTextColor(Color.WHITE);
			titleText.setGravity(Gravity.CENTER);
			titleText.setTextSize(23);
			titleText.setText(R.string.audio_mng);
			LayoutParams param3 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			param3.addRule(RelativeLayout.CENTER_IN_PARENT);						
			titleBar.addView(titleText, param3);
	
			mAudioListView= new AudioListView(this,mAudioMgr.getAudioList(),mHandler);
			LayoutParams param4 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			param4.addRule(RelativeLayout.BELOW, titleBar.getId());
			param4.topMargin = ScaleUtils.scale(6);			
			main.addView(mAudioListView,param4);		
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
    	// Stops any playback when the activity leaves the foreground, and clears the list view's
    	// playing state to match.
    	if(mMediaMgr != null && mMediaMgr.isPlaying() ){
    		mMediaMgr.stopPlayingRecord(); 	
			if(mAudioListView != null)
				mAudioListView.stopPlayingAudio();	
    	}
    	if(mAudioMgr != null && mbAudioMgrInit)
    	{
    		// The audio count is written back to the note only when leaving through the back
    		// button or back key, since those are the only paths that set mbFinish.
    		if(mbFinish && mNoteItem != null)
    		{
    			mNoteItem.setAudioCount(mAudioMgr.getAudioCount());
    		    mNoteListMgr.updateNoteItem(mNoteItem);
    		}
    	}
	}

	@Override
	protected void onResume() {
		super.onResume();
		setHandlerToMediaMgr();
		 com.facebook.Settings.publishInstallAsync(AudioList.this, "YOUR_FACEBOOK_APP_ID");		 
	}

	@Override
	protected void onDestroy() {
		// Only the activity that loaded the manager's list tears it down; destroy also removes it
		// from the per-workspace registry.
		if (mAudioMgr != null && mbAudioMgrInit) 
			mAudioMgr.destroy();		
		
		super.onDestroy();
	}
    /**
     * The back key is handled on key-up: it sets mbFinish so onPause saves the audio count, then
     * finishes; other keys go to the default handling.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean ret = true;
		if ( keyCode == KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_UP) { 	
			mbFinish = true;
			finish();	    
			ret = false;
		 }
		else
		{
			ret = super.onKeyUp(keyCode, event);
		}

		return ret;
	}
	/**
	 * showDialog reuses the dialog built here for each ID, so the single-item listener reads
	 * mDeleteAudioID when Yes is pressed rather than capturing a value at creation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog dlg = null;
		    switch(id) {
		    case DIALOG_DELETE_SINGLE_AUDIO:
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setMessage(R.string.delete_single_audio_confirm)
		               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   deleteAudioItem(mDeleteAudioID);
		                   }
		               })
		               .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                        // User cancelled the dialog
		                   }
		               });
		        // Create the AlertDialog object and return it
		         dlg = builder.create();		        		        
				 dlg.setCanceledOnTouchOutside(false);			
		        break;
		    case DIALOG_DELETE_ALL_AUDIO:
		        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
		        builder1.setMessage(R.string.delete_all_audio_confirm)
		               .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                	   deleteAllAudios();
		                	   mbAudioExist = true;
		                   }
		               })
		               .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		                   public void onClick(DialogInterface dialog, int id) {
		                        // User cancelled the dialog
		                   }
		               });
		        // Create the AlertDialog object and return it
		         dlg = builder1.create();		        		        
				 dlg.setCanceledOnTouchOutside(false);			
		        break;
		    default:
		        dlg = null;
		    }	
		    return dlg;
	}

	private void setHandlerToMediaMgr(){
	 	if(mMediaMgr != null)
	 		mMediaMgr.setHandler(mHandler);
	 }
	 /**
	  * Formats milliseconds as zero-padded hh:mm:ss; for example 3725000 ms is 3725 s, which gives
	  * hour 1, min 2, sec 5 and the string "01:02:05". Negative input returns null.
	  */
	 private String calTimeFormat( long mseconds ) {
          String time = null;
          long hour  = 0, min = 0, sec = 0;
          if(mseconds>=0){
                  long second = mseconds / 1000;
                  hour = second / 60 / 60;
                  min = ( second - (hour * 60 * 60) ) / 60;
                  sec = second - (hour * 60 * 60) - (min * 60 );
                  time = "";
                  if( hour >= 0 && hour <= 9 ) {
                          time = time + "0";
                  }
                  time = time + Long.toString( hour );
                  time = time + ":";
                  if( min >= 0 && min <= 9 ) {
                          time = time + "0";
                  }
                  time = time + Long.toString( min );
                  time = time + ":";
                  if( sec >= 0 && sec <= 9 ) {
                          time = time + "0";
                  }
                  time = time + Long.toString( sec );
          }
          return time;
	 }

	private void exitAPP(){
		ExitApplication appState = ((ExitApplication)getApplicationContext());
		appState.finishAll();
	}	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(NoteAttributet_miWorkSpaceID, miWorkSpaceID);
		outState.putString(NoteAttributet_mjsWorkSpaceName, mjsWorkSpaceName);
	}

	/**
	 * Counterpart of onSaveInstanceState; it reads the same two keys.
	 */
	private void getState(Bundle savedState) {
		miWorkSpaceID=savedState.getInt(NoteAttributet_miWorkSpaceID);
		mjsWorkSpaceName=savedState.getString(NoteAttributet_mjsWorkSpaceName);
   	}
    
	/**
	 * Every list and playback event runs through this callback on the thread that created the
	 * handler, so the playback flags are only changed in one place.
	 */
	private void initHandler() {
    	mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				switch(msg.what) {		
					case PictureNoteGlobalDef.MSG_DELETE_AUDIO_ITEM:
						// Deleting is blocked while an item plays; the user must stop it first.
						if (mbAudioItemPlaying){
							mToast.Toast(R.string.toast_stop_playing_audio_remind);
						} else {
							mDeleteAudioID = msg.arg1;
							showDialog(DIALOG_DELETE_SINGLE_AUDIO);							
						}
						break;
					case PictureNoteGlobalDef.MSG_SEEK_TO_RECORD:
						if (mMediaMgr != null) {
							mMediaMgr.seekAudioList(msg.arg1);
							Log.d(tag, "seekToRecord,pos="+msg.arg1);
						}
						break;
					case PictureNoteGlobalDef.MSG_START_PLAYING_AUDIO_ITEM:
						// A nonzero arg2 asks to switch tracks: the item named by arg2 is stopped
						// and arg1 is queued, then started from the completion case below. An arg2
						// of 0 starts arg1 directly, but only if nothing is playing.
						if(msg.arg2 != 0){
							AudioItem audioItem = mAudioMgr.getAudioItem(msg.arg2);
						
							if ( audioItem != null && mMediaMgr != null && mMediaMgr.isPlaying())
							{
								mMediaMgr.stopPlayingRecord();
								mMediaMgr.detachAudioList();
								if (mAudioListView != null)
									mAudioListView.stopPlayingAudio();
								mbAudioItemPlaying = false;
								toStartAudioID = msg.arg1;
								
							}
						}
						else{
							AudioItem audioItem = mAudioMgr.getAudioItem(msg.arg1);
							if (audioItem != null && mMediaMgr != null && !mMediaMgr.isPlaying())
							{
								// MediaManager plays a list, so the single item is wrapped in a
								// one-element list by prepareAudioList.
								mMediaMgr.attachAudioList(prepareAudioList(audioItem));
								boolean ret = mMediaMgr.startPlayingAudioList();
								if (ret)
								{
									mAudioListView.startPlayingAudio(audioItem.getID(),audioItem.getDuration());
									mbAudioItemPlaying=true;			
								}
							}
						}						
						break;
					case PictureNoteGlobalDef.MSG_STOP_PLAYING_AUDIO_ITEM:
						AudioItem audioItem = mAudioMgr.getAudioItem(msg.arg1);
						if (audioItem != null && mMediaMgr != null && mMediaMgr.isPlaying())
						{
							mMediaMgr.stopPlayingRecord();
							mMediaMgr.detachAudioList();
							if (mAudioListView != null)
								mAudioListView.stopPlayingAudio();
							mbAudioItemPlaying=false;				
						}
						break;
					// On completion the list is detached and the view reset. If a switch was
					// queued, a start message with arg2 0 is posted, so it takes the direct-start
					// branch above.
					case PictureNoteGlobalDef.MSG_PLAYING_RECORD_COMPLETION:
						mMediaMgr.detachAudioList();
						if (mbAudioItemPlaying)
							mAudioListView.stopPlayingAudio();
						mbAudioItemPlaying=false;
						if (toStartAudioID > 0)
						{
							Message msg2 = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_START_PLAYING_AUDIO_ITEM,toStartAudioID, 0);
							mHandler.sendMessage(msg2);
							toStartAudioID = -1;
						}
						break;
					case PictureNoteGlobalDef.MSG_UPDATE_PLAYING_TIME_AT_AUDIOLISTVIEW:
						mAudioListView.updateAudioPlayingTime(msg.arg2);
						break;
					default: 
						break;
				}
				
				
				// Returning false lets the Handler's own handleMessage run after this callback, as
				// the Handler.Callback contract specifies.
				return false;				
			}
		});
    }
	
    /**
     * Removes the row, file and list entry, refreshes the view, then resets the recorder's base
     * time to the new total duration of the remaining items.
     */
    private void deleteAudioItem(int audioID) {
		mAudioMgr.deleteAudio(audioID);
		mAudioListView.updateAuidoList(mAudioMgr.getAudioList());
		if ( mMediaMgr != null){
			if (mMediaMgr.isPlayingOrPause()){
				mMediaMgr.stopPlayingRecord();
			}
			mMediaMgr.setRecordBaseTime(mAudioMgr.getTotalDutation());				
		}
		
    }
    /**
     * Same steps as a single delete, applied to every item, with playback stopped first.
     */
    private void deleteAllAudios() {
    	if(mMediaMgr != null && mMediaMgr.isPlaying()){
    		mMediaMgr.stopPlayingRecord();
			if (mAudioListView != null)
				mAudioListView.stopPlayingAudio();		
    	}
    	
    	if (mAudioMgr != null){
    		mAudioMgr.deleteAllAudios();
    		if (mAudioListView != null)
    			mAudioListView.updateAuidoList(mAudioMgr.getAudioList());
    			
    		if (mMediaMgr != null)
    			mMediaMgr.setRecordBaseTime(mAudioMgr.getTotalDutation());
    		
    	}
    }
    
	/**
	 * Returns null for a null item, otherwise a new list holding just that item.
	 */
	private List<AudioItem> prepareAudioList(AudioItem audItem) {
		List<AudioItem> al = null;
		if (audItem != null) {
			al=new ArrayList<AudioItem>();
			al.add(audItem);
		}
		return al;
    }

 }
