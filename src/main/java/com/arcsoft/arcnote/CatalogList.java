/*
 * Shows the catalogs as radio buttons so the current note can be filed under one of them, and lets
 * the user add catalogs or delete them from a long-press menu. onCreate reads the workspace id and
 * name from saved state or the launching intent, loads the note and catalog list, and builds the
 * whole view tree in code. Each radio button's view id encodes its position in mjsCatalogList, so
 * the add, check-change and delete paths turn ids back into list indices and must keep the two in
 * step. Leaving by the back button or back key returns the workspace name and id as the result.
 */
package com.arcsoft.arcnote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.arcsoft.arcnote.utils.ScaleUtils;
import com.arcsoft.arcnote.utils.ToastUtils;
import com.arcsoft.arcnote.widget.CommonRadioButton;
import com.facebook.Settings;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.UUID;

public class CatalogList extends Activity {
    private LinearLayout mCatalogLayout;
    /**
     * Catalogs in display order; entry i is shown by the radio button with id
     * i*2+DEFAULT_CATALOG_VIEWID, so this list and the radio group must gain and lose entries
     * together.
     */
    private ArrayList<CatalogItem> mjsCatalogList = new ArrayList<CatalogItem>();
   
    private CatalogManager mMgr = null;
    /**
     * View id of the radio button that was long-pressed, kept because onContextItemSelected only
     * gets the MenuItem and needs this to find which catalog to delete.
     */
    private int mContextMenuItemId = 0;
    
    private Intent mIntent = null;
    /**
     * The note being filed; its catalog UUID decides which radio button starts checked, and its
     * lock state disables editing.
     */
    private NoteListItem mNoteItem = null;
    private NoteListManager mNoteListMgr = null; 
    
    private String  mjsWorkSpaceName = null;
    private int miWorkSpaceID = 0;
    private ToastUtils        mToast = null;
    /**
     * Reassigned each time the new-catalog row is clicked; onPause and the click handler's
     * isShowing check read whichever instance is current.
     */
    private NameInputDialog   addCatadlg = null;
    private RadioGroup mRadioGroup = null;
    
    private String tag = "Catalog";
    
    /**
     * Base of the id scheme: radio buttons take even ids 10, 12, 14 and so on, and each separator
     * line takes the odd id after its button. Ids start above the title bar's id 1, so the two
     * never collide.
     */
    private final int DEFAULT_CATALOG_VIEWID = 10;
    
    /**
     * Writes the workspace id and name under the keys declared near the end of the class; getState
     * reads the same keys back.
     */
    private void setState(Bundle savedState)
    {
    	savedState.putInt(NoteAttributet_miWorkSpaceID, miWorkSpaceID);
    	savedState.putString(NoteAttributet_mjsWorkSpaceName, mjsWorkSpaceName);
    	
    }
    
    /**
     * Restores the workspace id and name saved by setState when the activity is recreated, in
     * place of the intent extras.
     */
    private void getState(Bundle savedState)
    {
    	Log.e(tag,"getState()");
    	miWorkSpaceID = savedState.getInt(NoteAttributet_miWorkSpaceID);
    	mjsWorkSpaceName = savedState.getString(NoteAttributet_mjsWorkSpaceName);
    }
    
    @Override  
    public void onLowMemory() {  
      Log.d(tag,"onLowMemory");  
      super.onLowMemory();  
    }  
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_DeviceDefault);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Sets up ScaleUtils before any scale, scaleX or scaleY call below, since every size in
        // the layout passes through it.
        ScaleUtils.scaleInit(this, 800, 480, 240);
       
        initToastUtils();
        
        // When UTILS.checkMountedState fails, the activity finishes at once and no views or
        // managers are set up.
        if(!UTILS.checkMountedState()){
        	if(!UTILS.checkMountedState())
        		Log.e(tag,"!UTILS.checkMountedState()");
        	if(savedInstanceState!=null)
        		Log.e(tag,"savedInstanceState != null");
        	this.finish();
        }
        else{
        	
        	mIntent = getIntent();
        	// Saved state wins over the intent, so a recreated activity keeps the workspace it had
        	// rather than re-reading the launch extras.
        	if(savedInstanceState!=null){
        	
        		this.getState(savedInstanceState);
        	}
        	else if (mIntent != null) {	
        		Bundle bunde = mIntent.getExtras();
        	
        		mjsWorkSpaceName = bunde.getString("workspacename");
        		miWorkSpaceID = bunde.getInt("workspaceid");
        	}
        	
        	mNoteListMgr = NoteListManager.getInstance(null);
        	// Without the note list manager nothing here can work, so exitAPP closes every
        	// activity through the application object.
        	if(mNoteListMgr == null){
        		Log.e(tag,"OnCreate mNoteListMgr == null !!");
        		exitAPP();
        	}
        	else{
        		// The note is looked up by the workspace id, so the same id serves as the note's
        		// id here.
        		mNoteItem = mNoteListMgr.getNoteItemByID(miWorkSpaceID);
        	
        		initCatalogList();
        	
        		RelativeLayout main = new RelativeLayout(this);
        		main.setBackgroundColor(Color.rgb(237, 237, 237));
        		setContentView(main);
        	
        		RelativeLayout titleBar = new RelativeLayout(this);
        		titleBar.setBackgroundResource(R.drawable.e_title_bar);
        		// The id only lets the scroll view below be placed BELOW the title bar; it stays
        		// under DEFAULT_CATALOG_VIEWID, so it can't clash with catalog ids.
        		titleBar.setId(1);
        		android.widget.RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
		                ScaleUtils.scale(72));
        		main.addView(titleBar, param1);	
        
        		TextView titleText = new TextView(this);
        		titleText.setTextColor(Color.WHITE);
        		titleText.setGravity(Gravity.CENTER);
        		titleText.setTextSize(20);
        		titleText.setText(R.string.categery);
        		RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
        				RelativeLayout.LayoutParams.WRAP_CONTENT);
        		param2.addRule(RelativeLayout.CENTER_IN_PARENT);
        		titleBar.addView(titleText, param2);
        
        		ImageView backBtn = new ImageView(this);
        		backBtn.setImageResource(R.drawable.back_btn);
        		backBtn.setPadding(ScaleUtils.scale(15), ScaleUtils.scale(9), ScaleUtils.scale(30), ScaleUtils.scale(9));
        		RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(ScaleUtils.scale(99), ScaleUtils.scale(72));
        		param3.addRule(RelativeLayout.CENTER_VERTICAL);
        		param3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        		titleBar.addView(backBtn, param3);
            
        		// Returns RESULT_OK with the original intent, adding the workspace name and the id
        		// as a decimal string, the same result onKeyUp builds for the hardware back key.
        		backBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	
                    	Bundle bundle = new Bundle();
                    	bundle.putString("workspacename",mjsWorkSpaceName);
                    	bundle.putString("workspaceid", Integer.toString(miWorkSpaceID));
                	        
                    	mIntent.putExtras(bundle);
                    	
               		
                    	setResult(RESULT_OK, mIntent);
                    	finish();  
                    }
                });
            
        		ScrollView scroll = new ScrollView(this);
        		RelativeLayout.LayoutParams param4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                param4.addRule(RelativeLayout.BELOW, titleBar.getId());
                main.addView(scroll, param4);
                
                RelativeLayout layout = new RelativeLayout(this);
                scroll.addView(layout);
        
                RelativeLayout catalReleLayout = new RelativeLayout(this);
                catalReleLayout.setBackgroundResource(R.drawable.e_setting_bg);
                RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(ScaleUtils.scale(453), RelativeLayout.LayoutParams.WRAP_CONTENT);
                params5.leftMargin = ScaleUtils.scaleY(13);
                params5.topMargin = ScaleUtils.scaleX(30);
                layout.addView(catalReleLayout, params5);
        
                // Vertical column holding the "new category" row first and, once added at the end
                // of onCreate, the radio group under it; delete looks views up by id inside this
                // layout.
                mCatalogLayout = new LinearLayout(this);
                mCatalogLayout.setOrientation(LinearLayout.VERTICAL);
                RelativeLayout.LayoutParams params11 = new RelativeLayout.LayoutParams(ScaleUtils.scale(433), RelativeLayout.LayoutParams.WRAP_CONTENT);
                params11.leftMargin = ScaleUtils.scaleY(10);
                catalReleLayout.addView(mCatalogLayout, params11);
        
                RelativeLayout newCatalog = new RelativeLayout(this);
                LinearLayout.LayoutParams params8 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, ScaleUtils.scale(65));
                mCatalogLayout.addView(newCatalog, params8);
                TextView newCataLeft = new TextView(this);
                newCataLeft.setText(R.string.new_category);
                newCataLeft.setTextColor(Color.BLACK);
                newCataLeft.setTextSize(18);
                RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 
                		RelativeLayout.LayoutParams.WRAP_CONTENT);
                params6.addRule(RelativeLayout.CENTER_VERTICAL);
                params6.leftMargin = ScaleUtils.scaleY(10);
                newCatalog.addView(newCataLeft, params6);
        
                ImageView newCataRight = new ImageView(this);
                newCataRight.setImageResource(R.drawable.e_new_tag);
                RelativeLayout.LayoutParams params7 = new RelativeLayout.LayoutParams(ScaleUtils.scale(23), ScaleUtils.scale(23));
                params7.addRule(RelativeLayout.CENTER_VERTICAL);
                params7.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                params7.rightMargin = ScaleUtils.scaleY(10);
                newCatalog.addView(newCataRight, params7);
                
                // Gives addCatadlg a non-null value before any click, which the click handler's
                // isShowing check and onPause rely on.
                addCatadlg = new NameInputDialog(this);
                addCatadlg.init(R.string.new_category, null, PictureNoteGlobalDef.CATEGORY_NAME_MAX_LENGTH, 
                		new NameInputDialog.NameInputCallback() {
                			public void onNameInput(String name) {
                			// An empty or blank name shows a toast and keeps the dialog open so
                			// the user can retype.
                			if (name == null|| name.trim().length() == 0) {
                				mToast.Toast(R.string.null_shelf);
                				return;
                			}
                			addCatadlg.dismiss();
                			// The views are only added when addNewCatalog succeeds, so a rejected
                			// name leaves the radio group and mjsCatalogList the same length.
                			boolean res = addNewCatalog(name);
                			if (res) {
                				ImageView line = new ImageView(CatalogList.this);
                				// addNewCatalog has already appended the item, so size()-1 is the
                				// new index; with three catalogs before, the index is 3 and the
                				// line gets id 3*2+11 = 17, the odd id after its button.
                				line.setId((mjsCatalogList.size()-1)*2+11);
                				line.setImageResource(R.drawable.e_line);
                				line.setScaleType(ScaleType.CENTER_CROP);
                				LinearLayout.LayoutParams linearParam=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,ScaleUtils.scale(2));
                				mRadioGroup.addView(line, linearParam);
                              
                				CommonRadioButton cataRadio = new CommonRadioButton(CatalogList.this);
                				// Checked before the listener is attached, since addNewCatalog has
                				// already written the note's new catalog; adding a checked button
                				// to the RadioGroup unchecks the old one, whose listener then does
                				// nothing for false.
                				cataRadio.setChecked(true);
                				cataRadio.setText(name);
                                cataRadio.setTextColor(Color.BLACK);
                                cataRadio.setTextSize(18);
                                      cataRadio.setId((mjsCatalogList.size() - 1) * 2 + DEFAULT_CATALOG_VIEWID);
                                      cataRadio.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
                                                          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                          	Log.d("NoteAttribute", "onCheckedChanged: id=" + buttonView.getId());
                                                              // Turns the view id back into a list index: id 16
                                                              // gives (16-10)/2 = 3.
                                                              ChangedItemCatalog((buttonView.getId() - DEFAULT_CATALOG_VIEWID) / 2, isChecked);
                                                          }
                                                      }
                                               );
                                      LinearLayout.LayoutParams linearParam3=new LinearLayout.LayoutParams(
                                                        LinearLayout.LayoutParams.FILL_PARENT,
                                                        ScaleUtils.scale(65));
                                      mRadioGroup.addView(cataRadio, linearParam3);
                                      // New catalogs get the long-press delete menu, like every
                                      // catalog but the first.
                                      registerForContextMenu(cataRadio);
                                  }
                          }
                });
        
                newCatalog.setOnClickListener(new View.OnClickListener(){
                                  @Override
                                  public void onClick(View v) {
                                        // A locked note can't be filed under a new catalog, so the
                                        // click only shows a toast.
                                        if (mNoteItem.isLock() == true) {
                                              CatalogList.this.mToast.Toast(R.string.toast_locked_note);
                                        }
                                        else  if (!addCatadlg.isShowing()) {
                                              addCatadlg = new NameInputDialog(CatalogList.this);
                                              addCatadlg.init(R.string.new_category, null, PictureNoteGlobalDef.CATEGORY_NAME_MAX_LENGTH,
                                                          new NameInputDialog.NameInputCallback(){
                                                               public void onNameInput(String name){
                                                                    if ((name != null) && (name.trim().length() != 0)) {
                                                                    	
                                                                        addCatadlg.dismiss();
                                                                        boolean res = addNewCatalog(name);
                                                                        if (res == true) {
                                                                             ImageView line=new ImageView(CatalogList.this);
                                                                             // Same id scheme as the loop below: button at
                                                                             // index*2+10, line one higher.
                                                                             line.setId((CatalogList.this.mjsCatalogList.size() - 1) * 2 + DEFAULT_CATALOG_VIEWID + 1);
                                                                             line.setImageResource(R.drawable.e_line);
                                                                             line.setScaleType(ScaleType.CENTER_CROP);
                                                                             LinearLayout.LayoutParams linearParam1=new LinearLayout.LayoutParams(
                                                                                            LinearLayout.LayoutParams.FILL_PARENT,
                                                                                            ScaleUtils.scale(2));
                                                                             CatalogList.this.mRadioGroup.addView(line, linearParam1);
                                                                   
                                                                       CommonRadioButton catalogRadio = new CommonRadioButton(CatalogList.this);
                                                                       catalogRadio.setChecked(true);
                                                                       catalogRadio.setText(name);
                                                                       catalogRadio.setTextColor(Color.BLACK);
                                                                       catalogRadio.setTextSize(18);
                                                                       catalogRadio.setId((CatalogList.this.mjsCatalogList.size() - 1) * 2 + DEFAULT_CATALOG_VIEWID);
                                                                       catalogRadio.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
                                                                                         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                                                                Log.d(tag, "onCheckedChanged: id=" + buttonView.getId());
                                                                                              CatalogList.this.ChangedItemCatalog((buttonView.getId() - DEFAULT_CATALOG_VIEWID) / 2, isChecked);
                                                                                         }
                                                                                         }
                                                                                 );
                                                                       LinearLayout.LayoutParams linearParam3=new LinearLayout.LayoutParams(
                                                                                           LinearLayout.LayoutParams.FILL_PARENT,
                                                                                           ScaleUtils.scale(65));
                                                                       CatalogList.this.mRadioGroup.addView(catalogRadio, linearParam3);
                                                                       // This callback and the one in the first dialog
                                                                       // build the line and button in the same way; a
                                                                       // change to the id scheme must be made in both and
                                                                       // in the loop.
                                                                       CatalogList.this.registerForContextMenu(catalogRadio);
                                                                  }
                                                              }
                                                               else 
                                                                   CatalogList.this.mToast.Toast(R.string.null_shelf);
                                                          }
                                                     }
                                               );
                                              addCatadlg.show();
                                        }
                                  }
                            });
        
                      // Radio buttons use even ids starting at DEFAULT_CATALOG_VIEWID, separator lines the odd id after each
                      mRadioGroup = new RadioGroup(this);
                      // The dialog callbacks above use mRadioGroup only when the user enters a
                      // name, which happens after this assignment.
                      mRadioGroup.setOrientation(LinearLayout.VERTICAL);
                      // For each catalog a separator line is added, then its button, so every
                      // button has its line just before it in the group.
                      for (int i = 0; i < mjsCatalogList.size(); i++) {
                            ImageView line=new ImageView(CatalogList.this);
                            line.setId(i*2+DEFAULT_CATALOG_VIEWID+1);
                            
                            line.setImageResource(R.drawable.e_line);
                            line.setScaleType(ScaleType.CENTER_CROP);
                            LinearLayout.LayoutParams linearParam1=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,ScaleUtils.scale(2));
                            mRadioGroup.addView(line, linearParam1);
                
                            CommonRadioButton cataRadio = new CommonRadioButton(this);
                            cataRadio.setText(mjsCatalogList.get(i).getName());
                            cataRadio.setTextColor(Color.BLACK);
                            cataRadio.setTextSize(18);
                            cataRadio.setId(i*2+DEFAULT_CATALOG_VIEWID);
                            
                            LinearLayout.LayoutParams linearParam2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,ScaleUtils.scale(65));
                            mRadioGroup.addView(cataRadio, linearParam2);
                            // A locked note's buttons are disabled, so its catalog can't change
                            // here.
                            if(mNoteItem.isLock() == true){
                            	cataRadio.setEnabled(false);
                            }
                       
                            UUID curCatalogID = mNoteItem.getCatalogUUID();
                            // UUIDs are compared as strings; the button whose catalog matches the
                            // note's current one starts checked.
                            if(mjsCatalogList.get(i).getUUID().toString().equals(curCatalogID.toString())){
                            	cataRadio.setChecked(true);
                            }
                            else{   
                            	cataRadio.setChecked(false);
                            }
                            // Attached after setChecked so building the list doesn't fire
                            // ChangedItemCatalog and write the note again.
                            cataRadio.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener(){
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                	ChangedItemCatalog((buttonView.getId()-DEFAULT_CATALOG_VIEWID)/2,isChecked);
                                	
                                }
                            }
                            );
                      
                            // The button with id DEFAULT_CATALOG_VIEWID (index 0) gets no context
                            // menu, so the first catalog can't be deleted here; delete falls back
                            // to it when the checked catalog is removed.
                            if(cataRadio.getId()!=DEFAULT_CATALOG_VIEWID){
                            	registerForContextMenu(cataRadio);
                            }
                      }
                      LinearLayout.LayoutParams linearParam1=new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.FILL_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                      mCatalogLayout.addView(mRadioGroup,linearParam1);
                   
                }
        }// check mounted
    }
    
    /**
     * Copies the manager's catalogs into the local list once; after that, adds and removes change
     * both the manager and this list.
     */
    private void initCatalogList(){
    	mMgr = CatalogManager.getInstance(this);
    	mjsCatalogList.addAll(mMgr.getNoteshelfList());
    }
  

    @Override
    protected void onResume() {
        super.onResume();
        Settings.publishInstallAsync(this, "YOUR_FACEBOOK_APP_ID");
        
        // Storage is checked again on each resume, and the activity closes if the check fails.
        if (!UTILS.checkMountedState()){
            finish();
        }
        
    }
    
    @Override
    protected void onPause() {
        // Hides the soft keyboard before dismissing, since hiding uses the dialog's edit field
        // window token, which the dismissal takes away.
        if ((addCatadlg != null) && (addCatadlg.isShowing() == true)) {
            CoseAddCataSoftKey();
            addCatadlg.dismiss();
        }
        
        super.onPause();
        
    }
    
    protected void onStart(){
       Log.d(tag,"onStart");
	   super.onStart();
            // Starts the Flurry analytics session using the key from resources; onStop ends it, so
            // the two calls stay paired.
            FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
    }
    
    protected void onStop(){
       Log.d(tag,"onStop");
       super.onStop();
       // Stop the analytics tracking
            FlurryAgent.onEndSession(this);
    }
    
    /**
     * Hides the soft keyboard shown for the add dialog's text field; addCatadlg must not be null
     * when this runs.
     */
    public void CoseAddCataSoftKey(){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow( addCatadlg.mEditText.getWindowToken(), 0);
    }
    
    /**
     * Asks the catalog manager to create the catalog with a fresh random UUID. A null result shows
     * the same_name_shelf toast and returns false. On success the item is appended, so its list
     * index matches the ids the callers compute, and the note is moved into it and saved.
     */
    private boolean addNewCatalog(String catalogName) {
        boolean ret = true;
        CatalogItem item = mMgr.addNewCatalog(catalogName, UUID.randomUUID(), null);
        if (item == null) {
            mToast.Toast(R.string.same_name_shelf);
            return false;
        }
        mjsCatalogList.add(item);
        mNoteItem.setCatalogUUID(item.getUUID());
        mNoteListMgr.updateNoteItem(mNoteItem);
        return ret;
    }

    /**
     * Called from every radio listener with the index from the view id. Only the checked event
     * writes the note, so switching catalogs saves once, not also for the button that loses its
     * check.
     */
    private void ChangedItemCatalog(int index, boolean isChecked){
    	if (isChecked) {
    		mNoteItem.setCatalogUUID(mjsCatalogList.get(index).getUUID());
    		mNoteListMgr.updateNoteItem(mNoteItem);
    	}
    }
    /**
     * Gets the notes in this catalog before deleteCatalog runs, has the note list manager delete
     * the catalog, saves each of those notes with updateNoteItem, then removes the catalog from
     * CatalogManager by its string UUID and drops it from the local list. The caller must fix up
     * view ids before this shifts the later list indices down by one.
     */
    private void removeCatalog(int index) {
        UUID uuid = mjsCatalogList.get(index).getUUID();
        ArrayList<NoteListItem> moved = mNoteListMgr.getNoteListOfSameCategory(uuid);
        mNoteListMgr.deleteCatalog(uuid);
        for (NoteListItem item : moved)
            mNoteListMgr.updateNoteItem(item);
        mMgr.removeCatalogsByUUIID(UTILS.getStringFromUUID(uuid));
        mjsCatalogList.remove(index);
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
        // Keeps the pressed button's id for onContextItemSelected; only catalog radio buttons are
        // registered, so the id is always an even catalog id.
        mContextMenuItemId=v.getId();
        MenuInflater inflater=getMenuInflater();
            menu.setHeaderTitle(R.string.options);
            inflater.inflate(R.menu.tag_menu, menu);
            super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_delete) {
            CommonRadioButton cb=(CommonRadioButton)mCatalogLayout.findViewById(mContextMenuItemId);
            // Noted before removal so that, when the deleted catalog was the note's, the first
            // catalog can be checked in its place.
            boolean isNeedSetDefault=cb.isChecked();
            mRadioGroup.removeView(cb);
            // The separator with the button's id plus one is removed too, keeping the
            // button-and-line pairs intact.
            ImageView line=(ImageView)mCatalogLayout.findViewById(mContextMenuItemId+1);
            mRadioGroup.removeView(line);
            if (isNeedSetDefault) {
                // Checking the first catalog fires its listener, which saves the note under that
                // catalog before the deleted one goes away.
                cb=(CommonRadioButton)mCatalogLayout.findViewById(DEFAULT_CATALOG_VIEWID);
                cb.setChecked(true);
            }
            // Moves every later button's id down by 2 so ids again match list indices after
            // removal. The bound uses the size before removeCatalog runs: with 4 catalogs and id
            // 12 deleted, buttons 14 and 16 become 12 and 14.
            for (int i=(mContextMenuItemId+2); i<(mjsCatalogList.size()*2+DEFAULT_CATALOG_VIEWID); i+=2) {
                cb = (CommonRadioButton)mCatalogLayout.findViewById(i);
                cb.setId(i-2);
                if (cb.isChecked()) {
                    // The RadioGroup tracks its checked child by id, so a checked button that was
                    // renumbered is checked again under its new id.
                    mRadioGroup.check(i - 2);
                }
            }
            for (int i=(mContextMenuItemId+3); i<(mjsCatalogList.size() * 2+DEFAULT_CATALOG_VIEWID+1); i+=2) {
                line = (ImageView) mCatalogLayout.findViewById(i);
                line.setId(i - 2);
            }
            // The list entry is removed last, after the views are renumbered, since the loop
            // bounds above read the list's old size.
            removeCatalog((mContextMenuItemId - DEFAULT_CATALOG_VIEWID) / 2);
        }
        
            return super.onContextItemSelected(item);
    }
    
    private void initToastUtils() {
        mToast = new ToastUtils(this);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        setState(outState);
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Bundle keys shared by setState and getState.
     */
    private String NoteAttributet_miWorkSpaceID = "NoteAttributet_miWorkSpaceID";
    private String NoteAttributet_mjsWorkSpaceName = "NoteAttributet_mjsWorkSpaceName";
    
    public void exitAPP() {
        // The application context is cast to ExitApplication, whose finishAll closes every
        // activity, not just this one.
        ExitApplication appState = ((ExitApplication)getApplicationContext());
        appState.finishAll();
    }
    
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only the key release counts, and it returns the same result as the on-screen back
        // button: workspace name, and id as a decimal string.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            
            Bundle bundle = new Bundle();
            bundle.putString("workspacename", mjsWorkSpaceName);
            bundle.putString("workspaceid", Integer.toString(miWorkSpaceID));
	        
            mIntent.putExtras(bundle);
     		
            setResult(RESULT_OK, mIntent);
            finish();  
            // After finish() the method returns false here and does not pass the key to the
            // superclass.
            return false;
        }
        return super.onKeyUp(keyCode, event);    
    }
}
