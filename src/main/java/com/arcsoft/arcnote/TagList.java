/*
 * Shows the tag screen for one note. Each known tag appears as a checkbox, and the tags already on
 * the note are ticked. The user can tick or untick tags, add a new one, or delete one by
 * long-pressing it. Tags come from the TagManager singleton and are copied into mjsTagList in the
 * same order, so a row index is turned back into a tag through that shared index. Each checkbox
 * and the separator line above it get view IDs derived from that index, and the delete handler
 * renumbers them to keep index and ID in step. Changes go straight to the note item and the tag
 * store as they happen; there is no separate save step.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.arcsoft.arcnote.utils.ScaleUtils;
import com.arcsoft.arcnote.utils.ToastUtils;
import com.facebook.Settings;

import java.util.ArrayList;

public class TagList extends Activity 
{
	/**
	 * Local copy of the manager's tags. Position i must match the manager's index i, because
	 * checkbox IDs are decoded into manager indexes.
	 */
	private ArrayList<TagItem> mjsTagList = new ArrayList<TagItem>();
    
	private LinearLayout mTagLayout;
	
	private TagManager mTagMgr = null;
	/**
	 * View ID of the checkbox that was last long-pressed, read back when a context menu item is
	 * chosen.
	 */
	private int mContextMenuItemId = 0;
	
	private Intent mIntent = null;
	
	private NoteListItem mNoteItem = null;  // 当前Activity对应的Note对象
	private NoteListManager mNoteListMgr = null;
	
	private String mjsWorkSpaceName = null;
	/**
	 * The workspace ID, used below as the ID of the note whose tags are edited.
	 */
	private int miWorkSpaceID = 0;
	
	private ToastUtils mToast = null;
	private NameInputDialog addTagdlg  = null;

	private String tag = "TagList";
 
	/**
	 * Bundle keys under which the workspace ID and name survive when the activity is recreated.
	 */
	private String NoteAttributet_miWorkSpaceID   = "NoteAttributet_miWorkSpaceID";
	private String NoteAttributet_mjsWorkSpaceName  = "NoteAttributet_mjsWorkSpaceName";

	/**
	 * Writes the workspace ID and name into the bundle; getState reads the same keys back.
	 */
	private void setState(Bundle savedState)
    {
		savedState.putInt(NoteAttributet_miWorkSpaceID,miWorkSpaceID);
		savedState.putString(NoteAttributet_mjsWorkSpaceName,mjsWorkSpaceName);
    }
 
	private void getState(Bundle savedState)
	{
		Log.e(tag, "getState()");
		miWorkSpaceID = savedState.getInt(NoteAttributet_miWorkSpaceID);
		mjsWorkSpaceName = savedState.getString(NoteAttributet_mjsWorkSpaceName);
	}	

    @Override
    public void onLowMemory() 
    {
		Log.d(tag, "onLowMemory");
		super.onLowMemory();
    }	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_DeviceDefault);
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        initToastUtils();
        // Closes the screen before any view or manager setup when storage is not mounted.
        if (!UTILS.checkMountedState())
        {
        	if (!UTILS.checkMountedState())
			Log.e(tag,"!UTILS.checkMountedState()");
        	if (savedInstanceState != null)
        		Log.e(tag,"savedInstanceState != null");
        	
        	finish();   	
        	return;
        }
		
		// Must run before the ScaleUtils.scale calls below, which size every view on this screen.
		ScaleUtils.scaleInit(this, 800, 480, 240);
		
		mIntent = getIntent();
		
		// A recreated activity takes the IDs from its saved state, while a fresh one reads them
		// from the intent extras, where the ID arrives as a string.
		if (null != savedInstanceState) 
        {
			getState(savedInstanceState);
        }	
        else 
        {
        	if(mIntent != null)
			{
				Bundle bunde = mIntent.getExtras();
				mjsWorkSpaceName = bunde.getString("workspacename");
				// Integer.parseInt throws NumberFormatException if the extra is not a decimal
				// integer.
				miWorkSpaceID = Integer.parseInt(bunde.getString("workspaceid"));
			}		
        }	
        
		// When no note list manager is available, the whole application is closed through exitAPP
		// instead of showing an empty screen.
		mNoteListMgr = NoteListManager.getInstance(null);		
        if(mNoteListMgr == null)
        {
        	Log.e(tag, "OnCreate mNoteListMgr == null !!");
	        exitAPP();
			return;
        }
        
        mNoteItem = mNoteListMgr.getNoteItemByID(miWorkSpaceID);
        
        // Fills mjsTagList before the loop at the end of this method builds one row per tag.
        initTagList();
		
        RelativeLayout main = new RelativeLayout(this);
        main.setBackgroundColor(0xffededed);
        setContentView(main);
        
        RelativeLayout titleBar = new RelativeLayout(this);
        titleBar.setBackgroundResource(R.drawable.e_title_bar);
        // The ID lets the scroll view's BELOW rule place the list under the title bar.
        titleBar.setId(1);
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScaleUtils.scale(72));
        main.addView(titleBar, param);
        
        TextView titleText = new TextView(this);
        titleText.setTextColor(Color.WHITE);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextSize(20);
        titleText.setText(R.string.tags);
        RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        param1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        titleBar.addView(titleText, param1);
        
        ScrollView scroll = new ScrollView(this);
        RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        param2.addRule(RelativeLayout.BELOW, titleBar.getId());
        main.addView(scroll, param2);
        
        RelativeLayout layout = new RelativeLayout(this);
        scroll.addView(layout);
        
        TextView tagTitle = new TextView(this);
        tagTitle.setText(R.string.tag);
        tagTitle.setTextColor(Color.BLACK);
        tagTitle.setTextSize(18);
        RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(ScaleUtils.scale(453), LayoutParams.WRAP_CONTENT);
        param3.leftMargin = ScaleUtils.scaleY(15);
        param3.topMargin = ScaleUtils.scaleX(10);
        layout.addView(tagTitle, param3);
        
        RelativeLayout tagReleLayout = new RelativeLayout(this);
        tagReleLayout.setBackgroundResource(R.drawable.e_setting_bg);
        RelativeLayout.LayoutParams param4 = new RelativeLayout.LayoutParams(ScaleUtils.scale(453), LayoutParams.WRAP_CONTENT);
        param4.leftMargin = ScaleUtils.scaleY(13);
        param4.topMargin = ScaleUtils.scaleX(60);
        layout.addView(tagReleLayout, param4);
        
        mTagLayout = new LinearLayout(this);
        mTagLayout.setOrientation(LinearLayout.VERTICAL);
        RelativeLayout.LayoutParams param5 = new RelativeLayout.LayoutParams(ScaleUtils.scale(433), LayoutParams.WRAP_CONTENT);
        param5.leftMargin = ScaleUtils.scaleY(10);
        tagReleLayout.addView(mTagLayout, param5);
        
        RelativeLayout newTag = new RelativeLayout(this);
        LinearLayout.LayoutParams linearParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScaleUtils.scale(65));
        // The new-tag row is added first, so every tag row follows it in mTagLayout.
        mTagLayout.addView(newTag, linearParam);
        
        TextView newTagLeft = new TextView(this);
        newTagLeft.setText(R.string.new_tag);
        newTagLeft.setTextColor(Color.BLACK);
        newTagLeft.setTextSize(18);
        RelativeLayout.LayoutParams param6 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        param6.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        param6.leftMargin = ScaleUtils.scaleY(10);
        newTag.addView(newTagLeft, param6);
        
        ImageView newTagRight = new ImageView(this);
        newTagRight.setImageResource(R.drawable.e_new_tag);
        RelativeLayout.LayoutParams param7 = new RelativeLayout.LayoutParams(ScaleUtils.scale(23), ScaleUtils.scale(23));
        param7.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        param7.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        param7.rightMargin = ScaleUtils.scaleY(10);
        newTag.addView(newTagRight, param7);
        
        addTagdlg = new NameInputDialog(this);
		// This instance is prepared but not shown here. The new-tag click handler replaces it with
		// a fresh dialog before showing one.
		addTagdlg.init(R.string.new_tag, null, PictureNoteGlobalDef.TAG_NAME_MAX_LENGTH, new NameInputDialog.NameInputCallback() {
			public void onNameInput(String name) {
				addTagdlg.dismiss();
				boolean res = addNewTag(name);
				if(res)
				{
					ImageView line1 = new ImageView(TagList.this);
					// After addNewTag the new tag is last, so size minus one is its index. With
					// three earlier tags that index is 3, giving line ID 17 and checkbox ID 16.
					line1.setId((mjsTagList.size() - 1) * 2 + 11);
					line1.setImageResource(R.drawable.e_line);
					LinearLayout.LayoutParams linearParam1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScaleUtils.scale(2));
					mTagLayout.addView(line1, linearParam1);
					
					CheckBox tagCheck1 = new CheckBox(TagList.this);
					// Ticked before the listener is attached, so this does not call
					// ChangedItemTag; addNewTag has already put the tag on the note.
					tagCheck1.setChecked(true);
					tagCheck1.setText(name);
					tagCheck1.setTextColor(Color.BLACK);
					tagCheck1.setTextSize(18);
					tagCheck1.setId((mjsTagList.size() - 1) * 2 + 10);
					tagCheck1.setOnCheckedChangeListener(new  OnCheckedChangeListener() { 
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							Log.d("NoteAttribute", "onCheckedChanged: id=" + buttonView.getId());
							// Turns the checkbox ID back into a tag index; for example, ID 16
							// gives (16 - 10) / 2 = 3.
							ChangedItemTag((buttonView.getId() - 10) / 2, isChecked);
						}
					} );
					LinearLayout.LayoutParams linearParam3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScaleUtils.scale(65));
					mTagLayout.addView(tagCheck1, linearParam3);
					registerForContextMenu(tagCheck1);
				}
			}
		});
		
        newTag.setOnClickListener(new View.OnClickListener() 
		{
            @Override
            public void onClick(View v) 
            {
				// A locked note cannot gain tags, so the click only shows a toast.
				if (mNoteItem.isLock()) 
				{
					mToast.Toast(R.string.toast_locked_note);
					return;
				}
				
				// Prevents a second dialog from opening while one is already on screen.
				if(!addTagdlg.isShowing())
				{
					addTagdlg = new NameInputDialog(TagList.this);
					addTagdlg.init(R.string.new_tag, null, PictureNoteGlobalDef.TAG_NAME_MAX_LENGTH, new NameInputDialog.NameInputCallback() {
						public void onNameInput(String name) {
							addTagdlg.dismiss();
							boolean res = addNewTag(name);
							if(res)
							{
								ImageView line1 = new ImageView(TagList.this);
								line1.setId((mjsTagList.size() - 1) * 2 + 11);
								line1.setImageResource(R.drawable.e_line);
								LinearLayout.LayoutParams linearParam1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScaleUtils.scale(2));
								mTagLayout.addView(line1, linearParam1);
								
								CheckBox tagCheck1 = new CheckBox(TagList.this);
								tagCheck1.setChecked(true);
								tagCheck1.setText(name);
								tagCheck1.setTextColor(Color.BLACK);
								tagCheck1.setTextSize(18);
								tagCheck1.setId((mjsTagList.size() - 1) * 2 + 10);
								tagCheck1.setOnCheckedChangeListener(new  OnCheckedChangeListener() { 
									@Override
									public void onCheckedChanged(CompoundButton buttonView,
											boolean isChecked) {
										ChangedItemTag((buttonView.getId() - 10) / 2, isChecked);
									}
								} );
								LinearLayout.LayoutParams linearParam3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScaleUtils.scale(65));
								mTagLayout.addView(tagCheck1, linearParam3);
								registerForContextMenu(tagCheck1);
							}
						}
					});
					addTagdlg.show();
				}
			}					
        });
        
        // Builds one separator line and one checkbox per tag. Tag i gets line ID i*2+11 and
        // checkbox ID i*2+10, so tag 0 gets 11 and 10, and tag 2 gets 15 and 14.
        for(int i = 0; i < mjsTagList.size(); i++)
        {
        	ImageView line1 = new ImageView(this);
        	line1.setId(i * 2 + 11);
        	line1.setImageResource(R.drawable.e_line);
        	LinearLayout.LayoutParams linearParam1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScaleUtils.scale(2));
            mTagLayout.addView(line1, linearParam1);
            
        	CheckBox tagCheck1 = new CheckBox(this);
            tagCheck1.setText(mjsTagList.get(i).getTagName());
            tagCheck1.setTextColor(Color.BLACK);
            tagCheck1.setTextSize(18);
			tagCheck1.setId(i * 2 + 10);
            // On a locked note the checkboxes are shown but cannot be changed.
            if(mNoteItem.isLock())
            	tagCheck1.setEnabled(false);
            
            // Ticks the box when the note's tag ID list holds this tag's ID; the inner loop stops
            // at the first match.
            ArrayList<Integer> idlist = mNoteItem.getTagIDList();
            for(int j = 0; j < idlist.size(); j++)
            {
            	if(idlist.get(j) == mjsTagList.get(i).getTagID())
            	{
            		tagCheck1.setChecked(true);
            		break;
            	}
            }          
            // Attached after the initial setChecked, so loading the current state does not write
            // it back to the note.
            tagCheck1.setOnCheckedChangeListener(new  OnCheckedChangeListener() { 
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
						ChangedItemTag((buttonView.getId() - 10) / 2, isChecked);
				}
			} );
            LinearLayout.LayoutParams linearParam2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScaleUtils.scale(65));
            mTagLayout.addView(tagCheck1, linearParam2);
            registerForContextMenu(tagCheck1);
        }	 
    }
	
	//初始化tag list
	private void initTagList() 
	{
		// The first tag screen creates the TagManager and loads the tags from the database.
		mTagMgr = TagManager.getInstance(this);
		// Loads from the database only when the manager holds no tags yet, so a manager that
		// already has tags is reused as it is.
		if(mTagMgr.getTotalTagCount() <= 0)
			mTagMgr.initialize();
		if(mTagMgr != null)
		{
			int tagCount = mTagMgr.getTotalTagCount();
			for(int i = 0; i < tagCount; i++)
			{
				// Null entries are skipped.
				TagItem tagItem = mTagMgr.getTagItemByIndex(i);
				if(tagItem != null)
					mjsTagList.add(tagItem);
			}
		}
	}
	
    @Override
	protected void onResume() {
		super.onResume();
        // Reports the app install through the Facebook SDK, then closes the screen if storage was
        // unmounted while it was paused.
        Settings.publishInstallAsync(this, "<FACEBOOK_APP_ID>");
        if (!UTILS.checkMountedState()) {
            finish();
            return;
        }
	}
    
	@Override
	protected void onPause() {
		// Hides the keyboard and closes the add-tag dialog when the screen leaves the foreground.
		if( (addTagdlg != null) && addTagdlg.isShowing() )
		{
			CoseAddTagSoftKey();
			addTagdlg.dismiss();
		}
		super.onPause();
	}	
    
	public void CoseAddTagSoftKey()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the window token of the dialog's edit field, so the keyboard opened for that field
		// is the one hidden.
		imm.hideSoftInputFromWindow(addTagdlg.mEditText.getWindowToken(), 0); // 强制隐藏键盘
	}
	
	//添加标签
	private boolean addNewTag(String tagName) {
		// Stores the tag through the manager, then mirrors it in mjsTagList and puts its ID on the
		// current note. If the manager returns null, which it does when the database insert fails,
		// the duplicate-name toast is shown and nothing else changes.
		TagItem item = mTagMgr.addNewTag(tagName);
		if(item != null)
		{
			mjsTagList.add(item);
			mNoteItem.addTag((int)item.getTagID());
			return true;
		}
		else
		{
			mToast.Toast(R.string.toast_duplicate_tag_name);
		}
		return false;
	}
	
	//修改选择的标签
	private void ChangedItemTag(int index, boolean isChecked) {
		// Maps the row index to the manager's tag at the same index and adds or removes that tag's
		// ID on the note; the long ID is cast to int for the note item.
		if(isChecked){		
			 mNoteItem.addTag((int)mTagMgr.getTagItemByIndex(index).getTagID());
		}else{		
			mNoteItem.removeTag((int)mTagMgr.getTagItemByIndex(index).getTagID());
		}
	}

	//删除标签
	private void removeTag(int index) {
		// Ignores any index outside mjsTagList.
		if (index < 0 || index >= mjsTagList.size())
			return;
		
		// The tag ID is read before the manager drops the item at this index. The note list
		// manager receives it first, then the local list and the manager (which also deletes the
		// database row) remove the same index.
		mNoteListMgr.deleteTag((int)mTagMgr.getTagItemByIndex(index).getTagID());
		mjsTagList.remove(index);
		mTagMgr.removeTagByIndex(index);
	}
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    	// Only tag checkboxes are registered for a context menu, so this is always a checkbox ID
    	// of the form i*2+10.
    	mContextMenuItemId = v.getId();
        MenuInflater inflater = getMenuInflater();
        menu.setHeaderTitle(R.string.options);
        inflater.inflate(R.menu.tag_menu, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }
    
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Removes the pressed checkbox and the line with the next ID, then shifts every later
		// checkbox and line ID down by two so the IDs stay i*2+10 and i*2+11 for the new indexes.
		if ( R.id.menu_delete == item.getItemId()){
			CheckBox checkBox = (CheckBox)mTagLayout.findViewById(mContextMenuItemId);
			mTagLayout.removeView(checkBox);
			
			ImageView img = (ImageView)mTagLayout.findViewById(mContextMenuItemId + 1);
			mTagLayout.removeView(img);
			
			for (int i = mContextMenuItemId + 2; i < mjsTagList.size() * 2 + 10; i = i + 2) {
				checkBox =(CheckBox)mTagLayout.findViewById(i);
				checkBox.setId(i - 2);
			}
			
			for (int i = mContextMenuItemId + 3; i < mjsTagList.size() * 2 + 11; i = i + 2) {
				img =(ImageView)mTagLayout.findViewById(i);
				img.setId(i - 2);
			}
			// The index is computed from the pressed ID as it was before renumbering.
			removeTag((mContextMenuItemId - 10) / 2);
		}
		return super.onContextItemSelected(item);
	}
	
	private void initToastUtils() {
		mToast = new ToastUtils(this);
	}
	
    @Override
	protected void onSaveInstanceState(Bundle outState) 
    {
    	// Saves the workspace ID and name so getState can restore them in onCreate.
    	setState(outState);
		super.onSaveInstanceState(outState);
	}
    
    @Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
	public void exitAPP() 
	{
		// Relies on the application object being an ExitApplication and calls its finishAll.
		ExitApplication appState = (ExitApplication) getApplicationContext();		
		appState.finishAll();
	}	
}
