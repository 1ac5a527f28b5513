/*
 * Base activity that sets up screen scaling and a toast helper, and closes itself when external
 * storage is not mounted. Subclasses call initNoteListMgr to register with the application object
 * and prepare the note list.
 */
package com.arcsoft.arcnote;

import android.app.Activity;
import android.os.Bundle;

import com.arcsoft.arcnote.utils.ScaleUtils;
import com.arcsoft.arcnote.utils.ToastUtils;

public class ArcNoteActivity extends Activity {

	private final static String tag = "ArcNoteActivity"; 
	
	protected ToastUtils mToast = null;
	protected NoteListManager mNoteListMgr = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UTILS.requestNoTitle(this);

		ScaleUtils.scaleInit(this, 800, 480, 240);		
		initToast();
	
		if( !UTILS.checkMountedState() ){			
			mToast.Toast(R.string.sdcard_unmount, true);
			this.finish();
			return;
		}
	}
			
	/**
	 * Returns true once the manager exists, whether or not seeding was needed, and false only when
	 * getInstance gives null.
	 */
	protected boolean initNoteListMgr(){
		Log.d(tag, "initNoteListMgr begin!");
	
		ExitApplication appState = (ExitApplication) getApplicationContext();
		appState.addActivity(this);
		
		appState.setNotelistClassName(this.getClass().getName());
		
		boolean bFirstInstall = appState.isFirstInstall();
		long lInstallTime = appState.getInstallTime();
				
		boolean res = false;			
		mNoteListMgr = NoteListManager.getInstance(this);
		if( mNoteListMgr != null ){
			// The note list is seeded only when it holds no items. A first install seeds it with
			// the stored install time and clears the flag, so later launches take the plain
			// initialize path.
			if( mNoteListMgr.getCountOfNoteItemAll() <= 0 ){
				if( bFirstInstall ){
					mNoteListMgr.initializeFirstInatall(lInstallTime);
					appState.setFirstInstall(false);
				}else{
					mNoteListMgr.initialize();	
				}
				
			}
			res = true;	
		}
		else{
			Log.e(tag, "Fail to Create NoteListManager!");
		}
		Log.d(tag, "initNoteListMgr end!");	
		
		return res;
	}
		
	private void initToast(){
		mToast = new ToastUtils(this);
	}
					
}
