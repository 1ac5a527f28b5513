/*
 * Shows the user's notes as a list or a grid inside a sliding drawer whose menu lists categories
 * with note counts, and routes the user to note pages, attributes, audio, settings and PDF
 * sharing. onCreate checks storage, loads preferences and the catalog and note managers, then
 * builds every view in code. onResume and each category, rename, move or delete action rebuild
 * mNoteListArray through syncUIwithNoteList and push it to whichever of the list and grid views
 * exists. The category menu is built by createCatalogMenu and refreshed in place by
 * synCatalogMenu, which finds each row's parts through view tags. A Handler made in initHandler
 * runs page-list launches, storage-removal exits and the PDF save start, progress and end steps on
 * the UI thread, and the chosen category and display mode are written to the SettingFile
 * preferences.
 */
package com.arcsoft.arcnote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentFilter.MalformedMimeTypeException;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.arcsoft.arcnote.systemmgr.MediaManager;
import com.arcsoft.arcnote.utils.FileUtils;
import com.arcsoft.arcnote.utils.NoteLocation;
import com.arcsoft.arcnote.utils.ScaleUtils;
import com.arcsoft.arcnote.utils.SmartBarUtils;
import com.arcsoft.arcnote.utils.ToastUtils;
import com.arcsoft.arcnote.widget.CommonRadioButton;
import com.facebook.Settings;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

public class NoteList extends ArcNoteActivity
{
	private  final static String tag = "NoteList";
	
	// View ids
	private final static int ID_CATEGORY_BASE = 100;
	/**
	 * The "all notes" row's views take ids 101 to 106, so they stay distinct from the shelf-row
	 * ids below and from one another inside the row's RelativeLayout.
	 */
	private final static int ID_CATEGORY_ALL_BULE_LINE = ID_CATEGORY_BASE + 1;
	private final static int ID_CATEGORY_ALL = ID_CATEGORY_BASE + 2;
	private final static int ID_CATEGORY_ALL_NUM = ID_CATEGORY_BASE + 3;
	private final static int ID_CATEGORY_ALL_ICON = ID_CATEGORY_BASE + 4;	
	private final static int ID_CATEGORY_ADD_ICON = ID_CATEGORY_BASE + 6;
	private final static int ID_CATEGORY_EDIT_ICON = ID_CATEGORY_BASE + 5;
	/**
	 * Shelf rows add their list index to these bases, so shelf 2 gets name id 1002, count 2002,
	 * icon 3002 and indicator 4002; the four ranges stay apart while there are fewer than 1000
	 * shelves.
	 */
	private final static int ID_CATEGORY_SHELF = ID_CATEGORY_BASE + 900;
	private final static int ID_CATEGORY_SHELF_NUM = ID_CATEGORY_SHELF + 1000;
	private final static int ID_CATEGORY_SHELF_ICON = ID_CATEGORY_SHELF + 2000;
	private final static int ID_CATEGORY_SHELF_BULE_LINE = ID_CATEGORY_SHELF + 3000;
	
	/**
	 * These ids give the tool bar icons and the empty-state image anchors for the BELOW rules that
	 * put each label under its icon.
	 */
	private static final int TOOL_BTN_NEW_ID = 52;
	private static final int TOOL_BTN_CATEGORY_ID = 51;
	private static final int TOOL_BTN_SETTINGS_ID = 53;
	private static final int TITLE_BAR_ID = 2;
	private static final int NONE_IMAGEVIEW_ID = 1;

	/**
	 * Full display width in pixels, set once in onCreate; when the drawer menu is shown, the
	 * content pane is this width minus a scaled 154.
	 */
	private static int mDateTitleWidth = 0;
	

	/**
	 * Both flags are loaded from preferences by retrieveUserCustom; bMenuShown chooses two grid
	 * columns instead of three and a narrowed, side-aligned content pane.
	 */
	protected boolean bGridView = false;
	protected boolean bMenuShown = false;
	private CatalogManager mTagListMgr = null;
	private MediaManager mMediaMgr = null;

	/**
	 * Groups of notes fed to the list and grid views; for a chosen category the first
	 * mSizeOfSameMonthNoteList groups are month groups and any after them are one group per
	 * non-empty sub-catalog.
	 */
	protected List<ArrayList<NoteListItem>> mNoteListArray;
	protected int mSizeOfSameMonthNoteList = 0;
	protected NoteListView mNoteListView = null;
	protected NoteGridView mNoteGridView = null;
	protected Handler mHandler = null;
	protected SavingProgress mSaveingDialog = null;
	private PDFSave mPdfsave = null;
	private ArcProgressDlg mprogressDialog = null;
	private NoteListItem mContextMenuNoteItem = null;
	private static final int leftMargin = 10;
	private static final int rightMargin = 26;
	private static final int textHeight = 62;
	/**
	 * "-1" means all notes; any other value is the string form of a catalog UUID.
	 */
	protected String mCurCatalogUUID = "-1";
	private MenuDrawer mMenuDrawer;
	protected RelativeLayout rightChild = null;
	
	private TextView curCatalogName  = null;
	private ImageView noneView = null;
	
	/**
	 * Adds the notes filed directly under the catalog to those filed under each of its direct
	 * sub-catalogs, one level deep only; for example 4 direct notes plus sub-catalogs holding 2
	 * and 3 gives 9. A null sub-catalog list counts as none.
	 */
	private int getNotesCountByCatalogUUID(UUID id)
	{
		int size = mNoteListMgr.getCountOfNoteItemByCatalogUUID(UTILS.getStringFromUUID(id));
		ArrayList<CatalogItem> tempList = mTagListMgr.getSubCatalogListByUUID(UTILS.getStringFromUUID(id));
		if(tempList != null)
		{
			for(int j = 0; j < tempList.size(); j++)
			{
				size += mNoteListMgr.getCountOfNoteItemByCatalogUUID(UTILS.getStringFromUUID(tempList.get(j).getUUID()));
			}
		}
		
		return size;
	}
	
	private static int mCount = 0;
	
	
	/**
	 * Sharing entries keyed by name; ListItemAdapter renders one row per key.
	 */
	protected static  Map<String, SharingInfo> mAppInfo = null;
	
	/**
	 * Adapter over mAppInfo that builds a fresh TextView for every call and never reuses
	 * contentView; getItem and getItemId carry no data.
	 */
	public class ListItemAdapter extends BaseAdapter
	{
		@Override
		public int getCount() 
		{
			return mAppInfo.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return null;
		}

		@Override
		public long getItemId(int position) 
		{
			return 0;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) 
		{
			SharingInfo info;
			
			TextView textView = new TextView(NoteList.this);
			
			// Keys are copied into an array on each call, so row order follows the map's key
			// iteration order.
			Object[] keyArr = (Object[]) mAppInfo.keySet().toArray();
			
			// A position past the end of the key array yields a null view instead of throwing.
			if(keyArr.length <= position)
				textView = null;
			else
			{
				info = mAppInfo.get(keyArr[position]);
				textView.setText(info.getText());

				textView.setTextSize(18);
				
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
						LayoutParams.MATCH_PARENT, ScaleUtils.scale(90));
				textView.setLayoutParams(layoutParams);
				textView.setGravity(Gravity.CENTER_VERTICAL);
				textView.setMinHeight(65);
				textView.setTextColor(0xFF000000);
				textView.setBackgroundColor(0xFFFFFFFF);
				// The entry's own icon goes on the left and the fixed choice icon on the right.
				textView.setCompoundDrawablesWithIntrinsicBounds(
						Integer.valueOf(info.getResourcID()), 
						0, R.drawable.e_share_chose_icon, 0);
				textView.setPadding(15, 0, 15, 0);				
				textView.setCompoundDrawablePadding(15);
			}
			
			return  textView;
		}		
	}
	
	/**
	 * One dialog field serves both note rename and category rename; each new rename dismisses and
	 * drops the one before it.
	 */
	private NameInputDialog reNamedlg = null;
	private NameInputDialog addCatadlg = null;
	
	protected AsyncImageLoader asyncImageLoader = null;
	protected RelativeLayout main;
	private RelativeLayout settingsLayout;
	protected RelativeLayout catalogBtnLayout;
	protected RelativeLayout leftList;
	private ImageView btn;
	private boolean bMenuAtRight = true;
	private TextView mNoneViewText;
	private RelativeLayout noneFrame;
	private RelativeLayout titleBar;
	protected ImageView mainPageHelp;
	private ImageView setting;
	private ImageView allCatalogLine = null;
	private DLNAManager mDLNAMgr = null;
	protected RelativeLayout toolBar = null;
	private boolean bEditing = false;

	private RelativeLayout mSelectedCatalog = null;
	private LinearLayout mCatalogMenu = null;
	protected ScrollView mCatalogScroll = null;
	private TextView allNoteNumText = null;
	private TextView editBtnText = null;

	private boolean mbFirstInstall = false;
	private long mlInstallTime = 0;	
	
	/**
	 * Writes only the current category into the saved-state bundle; display mode and menu state
	 * live in preferences instead.
	 */
	private void setState(Bundle savedState)
	{
		savedState.putString(NoteList_mCurCatalogID, mCurCatalogUUID);	
	}

	/**
	 * Restores the category saved by setState; a null bundle leaves the field unchanged.
	 */
	private void getState(Bundle savedState)
	{
		Log.e(tag, "getState()");
		if (savedState != null)
		{
			mCurCatalogUUID = savedState.getString(NoteList_mCurCatalogID);
		}
	}
	
	/**
	 * Bundle key shared by setState and getState, so both must use this same string.
	 */
	private String NoteList_mCurCatalogID = "NoteList_mCurCatalogID";

	
	/**
	 * Values of the tag_category_view_type tag that synCatalogMenu reads to tell the parts of a
	 * shelf row apart.
	 */
	private final String TYPE_CATEGORY_VIEW_SHELF_ICON = "shelf_icon";
	private final String TYPE_CATEGORY_VIEW_SHELF_DELETE = "shelf_delete";
	private final String TYPE_CATEGORY_VIEW_SHELF_NUM = "shelf_num";
	private final String TYPE_CATEGORY_VIEW_SHELF_EDIT = "shelf_edit";
	private final String TYPE_CATEGORY_VIEW_SHELF_NAME = "shelf_name";
	private final String TYPE_CATEGORY_VIEW_SHELF_BULELINE = "shelf_blueline";


	
	/**
	 * Storage receiver; kept in a field so registerReceiver registers it once and
	 * unregisterReceiver can release it.
	 */
	private BroadcastReceiver mReceiver = null;
	/**
	 * Posts the exit through mHandler so the toast and finishAll run in the handler's message loop
	 * rather than inside the broadcast callback.
	 */
	public int UNMOUNT_EXIT_APP(){
		Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_PICTURNOTE_EXIT_APP);
		mHandler.sendMessage(msg);
		return 0;
	}

	/**
	 * Reacts to external storage going away by flagging the removal in the application and asking
	 * the whole app to exit.
	 */
	private class SDCardBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// A mount event is ignored; unmount, eject, bad removal, shared and removed each
			// trigger the exit, and any other action falls through.
			if (!action.equals(Intent.ACTION_MEDIA_MOUNTED)
					&& (action.equals(Intent.ACTION_MEDIA_UNMOUNTED) 
					|| action.equals(Intent.ACTION_MEDIA_EJECT) 
					|| action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL) 
					|| action.equals(Intent.ACTION_MEDIA_SHARED) 
					|| action.equals(Intent.ACTION_MEDIA_REMOVED)))
			{
				Log.e(tag, "onReceive" + intent.toString());
				ExitApplication appState = ((ExitApplication) getApplicationContext());  
		        appState.setSDCardRemove(true);
				UNMOUNT_EXIT_APP();
			}
			
		}
	}

	/**
	 * Back has three outcomes: cancel a running PDF save, re-lay out the content when the menu
	 * flag is set, or finish every activity. Other keys go to the superclass.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean bResponse = true;

		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP))
		{
			Log.d(tag, "KEYCODE_BACK!");
			// Cancelling the PDF builder before dismissing stops the save job as well as the
			// dialog.
			if ((mSaveingDialog != null)
					&& mSaveingDialog.isShowing())
			{
				mPdfsave.setCancle();
				mSaveingDialog.dismiss();
			}
			else
			{
				// With bMenuShown set, the grid is rebuilt at three columns and full size, or the
				// list is widened to full width; bMenuShown itself is left as it is and the app
				// keeps running.
				if(bMenuShown)
				{
					if(bGridView)
					{
						// Index 0 keeps the grid under the empty-state frame that is added later.
						rightChild.removeView(mNoteGridView);
						mNoteGridView = new NoteGridView(this,
							mNoteListArray, mSizeOfSameMonthNoteList,
							mHandler, asyncImageLoader, 3);
						RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT,
								LayoutParams.MATCH_PARENT);
						rightChild.addView(mNoteGridView, 0, param);
					}
					else
					{
						RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mNoteListView
								.getLayoutParams();
						param.width = LayoutParams.MATCH_PARENT;
						mNoteListView.setLayoutParams(param);
					}
					
					
				}
				else
				{
					// Returning false below leaves the key unconsumed once every activity has been
					// asked to finish.
					FlurryAgent.logEvent("Exit Application");
					ExitApplication appState = ((ExitApplication) getApplicationContext());	
					appState.finishAll();
					
					bResponse = false;
				}
			}

		}
		else
		{
			bResponse = super.onKeyUp(keyCode, event);
		}

		return bResponse;
	}

	@Override
	public void onLowMemory()
	{
		Log.d(tag, "onLowMemory");
		System.gc();
		super.onLowMemory();
		
	}
	
	/**
	 * Order matters: scaling, toasts and the handler are set up before the storage checks, since
	 * those checks toast and later steps use the handler. Each failed check calls finish and skips
	 * the view build entirely.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Log.d(tag, "onCreate");	
		UTILS.requestNoTitle(this);
		
		int wPixel = 0;
		// Records this class with the application and reads the first-install flag and install
		// time used for the default pages below.
		ExitApplication appState = ((ExitApplication) getApplicationContext());
		appState.setNotelistClassName(this.getClass().getName());
		mbFirstInstall = appState.isFirstInstall();
		mlInstallTime = appState.getInstallTime();
		
		WindowManager windowManager = getWindowManager(); 
		Display display = windowManager.getDefaultDisplay();
		// The width is stored both in the local static and in the global definitions for other
		// screens.
		wPixel = display.getWidth();
		
		mDateTitleWidth = wPixel;
		
		PictureNoteGlobalDef.DISPLAY_WIDTH = wPixel;

		
		PictureNoteGlobalDef.CATALOG_NAME_ALL = this.getString(R.string.all_notes);
		// ScaleUtils must be initialised before any ScaleUtils.scale call, including the image
		// loader's sizes below.
		ScaleUtils.scaleInit(this, 800, 480, 240);
		initToastUtils();		
		
		initHandler();			
		
		// Without mounted storage or with no space left, the activity finishes at once; finish
		// from onCreate leads straight to onDestroy, which is why onDestroy null-checks what it
		// releases.
		if (!UTILS.checkMountedState())
		{
			mToast.Toast(R.string.sdcard_unmount, true);
			Log.e(tag, "!UTILS.checkMountedState()");
			this.finish();
			
		}
		else if (UTILS.isOutOfStorage())
		{
			mToast.Toast(R.string.toast_no_space_left, true);
			this.finish();
		}
		else
		{
			Log.d(tag, "before retrieveUserCustom!");
			// Loads the grid flag, menu flag, saved category and global capture and PDF settings
			// from preferences.
			retrieveUserCustom();
			Log.d(tag, "after retrieveUserCustom!");
			bMenuAtRight = PictureNoteGlobalDef.DEFAULT_CATEGORY_ALIGN_RIGHT;
			
			asyncImageLoader = new AsyncImageLoader(
					ScaleUtils.scale(PictureNoteGlobalDef.GRID_IMAGE_WIDTH_Vaule),
					ScaleUtils.scale(PictureNoteGlobalDef.GRID_IMAGE_HEIGHT_Vaule), true);
			
			// Saved instance state is read after the preferences, so a restored category overrides
			// the stored one.
			if (savedInstanceState != null)
			{
				getState(savedInstanceState);
			}
			// A null catalog manager stops startup; its static instances are torn down before
			// finishing.
			boolean res = initTagListMgr();
			if (!res)
			{
				uninitTagListMgr();
				this.finish();
			}
			else
			{
				res = initNoteListMgr();
				if (!res)
				{
					uninitNoteListMgr();
					this.finish();
				}
				else
				{
					
					// Only on the first launch after install are the default pages written into
					// the database.
					if (mbFirstInstall)
					{
						PageListManager.updateDefaultPagesInDB(this, mlInstallTime);
					}
					
					
					initMediaManager();
					
					if(mNoteListMgr == null)
					{
						Log.e(tag, "OnCreate mNoteListMgr == null !!");
						this.finish();
						
					}
					else
					{
						//init dlna
						mDLNAMgr = DLNAManager.getInstance();

						
						// Starts with every note; onResume's syncUIwithNoteList later narrows this
						// to the saved category and sets the title.
						mNoteListArray = mNoteListMgr.getNoteItemsAll();
						mSizeOfSameMonthNoteList = mNoteListArray.size();

						main = new RelativeLayout(this);
						main.setBackgroundColor(0xFFEDEDED);
						main.setBackgroundResource(R.drawable.e_bg);
						
						// The drawer takes over the content view, so main, not a layout resource,
						// becomes the activity's visible root.
						mMenuDrawer = MenuDrawer.attach	(this, MenuDrawer.Type.BEHIND, Position.LEFT, MenuDrawer.MENU_DRAG_CONTENT);
						mMenuDrawer.setContentView(main);
						mMenuDrawer.setTouchMode(MenuDrawer.TOUCH_MODE_FULLSCREEN);
						
						// rightChild holds the list or grid and the empty-state frame; leftList is
						// the drawer's category panel.
						rightChild = new RelativeLayout(this);
						RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);						
						leftList = new RelativeLayout(this);
						leftList.setBackgroundResource(R.drawable.catalog_bg);
						
						RelativeLayout editLayout = new RelativeLayout(this);
						editLayout.setBackgroundResource(R.drawable.e_categoryedit_bg);						
						RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, ScaleUtils.scale(90));
						leftList.addView(editLayout, lparam);
						
						RelativeLayout addCategoryBtnLayout =  new RelativeLayout(this);
						addCategoryBtnLayout.setBackgroundResource(R.drawable.edit_category_btn);
						RelativeLayout.LayoutParams lparam1 = new RelativeLayout.LayoutParams(
								ScaleUtils.scale(81), ScaleUtils.scale(45));
						lparam1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						lparam1.topMargin = ScaleUtils.scale(13);
						lparam1.rightMargin = ScaleUtils.scale(12);
						editLayout.addView(addCategoryBtnLayout, lparam1);
						ImageView imgV = new ImageView(this);
						imgV.setId(ID_CATEGORY_ADD_ICON);
						imgV.setBackgroundResource(R.drawable.e_category_add);
						RelativeLayout.LayoutParams lparam2 = new RelativeLayout.LayoutParams(
								ScaleUtils.scale(16), ScaleUtils.scale(16));
						lparam2.addRule(RelativeLayout.CENTER_VERTICAL);
						lparam2.leftMargin = ScaleUtils.scale(10);;
						addCategoryBtnLayout.addView(imgV, lparam2);
						
						TextView textV = new TextView(this);
						textV.setText(R.string.create);
						textV.setTextSize((ScaleUtils.getScale() == 1f ? 14f : 15f));
						textV.setTextColor(0xFFFFFFFF);
						RelativeLayout.LayoutParams lparam3 = new RelativeLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						lparam3.addRule(RelativeLayout.CENTER_VERTICAL);
						lparam3.addRule(RelativeLayout.RIGHT_OF, imgV.getId());
						lparam3.leftMargin = ScaleUtils.scale(7);
						addCategoryBtnLayout.addView(textV, lparam3);
						
						// The create button opens the name dialog; the menu is rebuilt only when a
						// catalog is really added.
						addCategoryBtnLayout.setOnClickListener(new View.OnClickListener() {					
							@Override
							public void onClick(View v) {
								createCategory();
								
							}
						});
						
						RelativeLayout editBtn =  new RelativeLayout(this);
						editBtn.setBackgroundResource(R.drawable.edit_category_btn);
						RelativeLayout.LayoutParams lparam4 = new RelativeLayout.LayoutParams(
								ScaleUtils.scale(81), ScaleUtils.scale(45));
						lparam4.topMargin = ScaleUtils.scale(13);
						lparam4.leftMargin = ScaleUtils.scale(12);
						editLayout.addView(editBtn, lparam4);
						ImageView editBtnView  = new ImageView(this);
						editBtnView.setId(ID_CATEGORY_EDIT_ICON);
						editBtnView.setBackgroundResource(R.drawable.e_edit_icon);
						RelativeLayout.LayoutParams lparam5 = new RelativeLayout.LayoutParams(
								ScaleUtils.scale(12), ScaleUtils.scale(17));
						lparam5.addRule(RelativeLayout.CENTER_VERTICAL);
						lparam5.leftMargin = ScaleUtils.scale(10);;
						editBtn.addView(editBtnView, lparam5);
						
						
						editBtnText = new TextView(this);
						// bEditing is still false here, so the button starts with the edit label.
						editBtnText.setText(bEditing ? R.string.done : R.string.title_edit);
						editBtnText.setTextSize((ScaleUtils.getScale() == 1f ? 14f : 15f));
						editBtnText.setTextColor(0xFFFFFFFF);
						RelativeLayout.LayoutParams lparam6 = new RelativeLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						lparam6.addRule(RelativeLayout.CENTER_VERTICAL);
						lparam6.addRule(RelativeLayout.RIGHT_OF, editBtnView.getId());
						lparam6.leftMargin = ScaleUtils.scale(9);
						editBtn.addView(editBtnText, lparam6);
						
						// Toggling edit mode only flips visibility of the existing rows through
						// synCatalogMenu; nothing is rebuilt.
						editBtn.setOnClickListener(new View.OnClickListener() {					
							@Override
							public void onClick(View v) {
								bEditing = !bEditing;
								editBtnText.setText(bEditing ? R.string.done : R.string.title_edit);
								synCatalogMenu();
							}
						});
						
						mCatalogScroll = new ScrollView(this);
						RelativeLayout.LayoutParams lparam7 = new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
						lparam7.topMargin = ScaleUtils.scale(72);
						lparam7.bottomMargin = ScaleUtils.scale(72);
						
						
						// The category rows live in mCatalogScroll, which createCatalogMenu fills
						// with a fresh LinearLayout each time.
						leftList.addView(mCatalogScroll, lparam7);
						main.addView(rightChild, param);
						mMenuDrawer.setMenuView(leftList);
						// Drawer width is a scaled 276.
						mMenuDrawer.setMenuSize(ScaleUtils.scale(276));
						
						if(mTagListMgr.getCatalogItemByUUID(mCurCatalogUUID) == null)
							mCurCatalogUUID = "-1";		// fall back to all notes
						
						// catalog text
						titleBar = new RelativeLayout(this);
						titleBar.setId(TITLE_BAR_ID);
						titleBar.setBackgroundResource(R.drawable.e_title_bar);
						RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(
								LayoutParams.MATCH_PARENT, ScaleUtils.scale(72));
						
						main.addView(titleBar, param1);
						
						// Consuming every touch keeps taps on the title bar from reaching the list
						// or grid laid out beneath it.
						titleBar.setOnTouchListener(new OnTouchListener() {					
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								return true;				
							}
						});
						
						
						curCatalogName = new TextView(this);						
						
						curCatalogName.setGravity(Gravity.CENTER);
						curCatalogName.setTextColor(0xFFFFFFFF);
						curCatalogName.setTextSize(23);
						curCatalogName.setEllipsize(TextUtils.TruncateAt.MIDDLE);
						curCatalogName.setSingleLine();
						// The title starts as the all-notes name with the total count in brackets;
						// synUITitleName replaces it later.
						StringBuffer buff = new StringBuffer(PictureNoteGlobalDef.CATALOG_NAME_ALL);
						buff.append("(").append(mNoteListMgr.getCountOfNoteItemAll()).append(")");
						curCatalogName.setText(buff.toString());
						
						RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
								ScaleUtils.scale(240), ScaleUtils.scale(54));
						param2.addRule(RelativeLayout.CENTER_IN_PARENT);
						titleBar.addView(curCatalogName, param2);
						// grid/list toggle button
						btn = new ImageView(this);
						if(bGridView)
							btn.setImageResource(R.drawable.list);
						else
							btn.setImageResource(R.drawable.album);
						
						RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(ScaleUtils.scale(109),
								ScaleUtils.scale(78));
						param3.addRule(RelativeLayout.CENTER_VERTICAL);
						param3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						titleBar.addView(btn, param3);
						btn.setPadding(ScaleUtils.scale(41), ScaleUtils.scale(9), ScaleUtils.scale(15), ScaleUtils.scale(9));

						// Flips and persists the display mode, then swaps the list and grid inside
						// rightChild; the view being hidden is removed but kept in its field for
						// reuse.
						btn.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v)
							{
								bGridView = !bGridView;
								reserveDisplayMode(bGridView);
								//Update UI to switch the type that we can see on screen.	
								if(bGridView)
								{									
									btn.setImageResource(R.drawable.list);
									rightChild.removeView(mNoteListView);
									// Two columns when the menu is shown, three otherwise.
									int col = bMenuShown ? 2 : 3;
									
									if (mNoteGridView == null)
										mNoteGridView = new NoteGridView(NoteList.this, 
												mNoteListArray, mSizeOfSameMonthNoteList, mHandler, asyncImageLoader, col);
									else
									{																			
										// An existing grid is reused only if its column count
										// still matches; otherwise a new one is built from the
										// current data.
										if(col != mNoteGridView.getColumnNum())
											mNoteGridView = new NoteGridView(NoteList.this, 
													mNoteListArray, mSizeOfSameMonthNoteList, mHandler, asyncImageLoader, col);
									}
									
									// If scale(154) returns 154, a 480-pixel display gives a
									// 326-pixel pane when the menu is shown, aligned to the menu's
									// side.
									RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(bMenuShown ? mDateTitleWidth - ScaleUtils.scale(154) : LayoutParams.MATCH_PARENT,
											LayoutParams.MATCH_PARENT);
									
									if(bMenuShown)
										param.addRule((bMenuAtRight ? RelativeLayout.ALIGN_PARENT_RIGHT :  RelativeLayout.ALIGN_PARENT_LEFT));
									
									// Index 0 keeps the swapped-in view below the empty-state
									// frame.
									rightChild.addView(mNoteGridView, 0, param);
									
										
								}
								else
								{								
									btn.setImageResource(R.drawable.album);
									rightChild.removeView(mNoteGridView);
									if (mNoteListView == null)
										mNoteListView = new NoteListView(NoteList.this,
											mNoteListArray,
											mSizeOfSameMonthNoteList, mHandler, asyncImageLoader, false);
									
									RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(bMenuShown ? mDateTitleWidth - ScaleUtils.scale(154) : LayoutParams.MATCH_PARENT,
											LayoutParams.MATCH_PARENT);
									
									if(bMenuShown)
										param.addRule((bMenuAtRight ? RelativeLayout.ALIGN_PARENT_RIGHT :  RelativeLayout.ALIGN_PARENT_LEFT));
									rightChild.addView(mNoteListView, 0, param);
								}
							}
						});			
						
						// The initial view follows the saved grid flag, with the same column and
						// width rules as the toggle.
						if(bGridView)
						{
							mNoteGridView = new NoteGridView(this,
									mNoteListArray, mSizeOfSameMonthNoteList,
									mHandler, asyncImageLoader, bMenuShown ? 2 : 3);
							
							RelativeLayout.LayoutParams param4 = new RelativeLayout.LayoutParams(bMenuShown ? mDateTitleWidth - ScaleUtils.scale(154) : LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT);
							if(bMenuShown)
								param4.addRule((bMenuAtRight ? RelativeLayout.ALIGN_PARENT_RIGHT :  RelativeLayout.ALIGN_PARENT_LEFT));
							rightChild.addView(mNoteGridView, 0, param4);
						}
						else
						{
							mNoteListView = new NoteListView(this,
								mNoteListArray, mSizeOfSameMonthNoteList, mHandler,
							asyncImageLoader, false);
							
							RelativeLayout.LayoutParams param4 = new RelativeLayout.LayoutParams(bMenuShown ? mDateTitleWidth - ScaleUtils.scale(154) : LayoutParams.MATCH_PARENT,
									LayoutParams.MATCH_PARENT);
							if(bMenuShown)
								param4.addRule((bMenuAtRight ? RelativeLayout.ALIGN_PARENT_RIGHT :  RelativeLayout.ALIGN_PARENT_LEFT));
							rightChild.addView(mNoteListView, 0, param4);
						}


						// The tool bar sits at the bottom and, like the title bar, swallows
						// touches so they don't fall through to the content.
						toolBar = new RelativeLayout(this);
						toolBar.setBackgroundResource(R.drawable.e_tool_bar);
						RelativeLayout.LayoutParams param4 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,	ScaleUtils.scale(71));
						param4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);						
						
						main.addView(toolBar,param4);
						
						toolBar.setOnTouchListener(new OnTouchListener() {					

							@Override
							public boolean onTouch(View v, MotionEvent event) {
								return true;					
							}
						});
						
						// A scale of exactly 1 picks the smaller label style for all three tool
						// bar buttons.
						boolean bUseMiniFont = (ScaleUtils.getScale() == 1f);
						
						RelativeLayout addBtnLayout = new  RelativeLayout(this);
						addBtnLayout.setPadding(ScaleUtils.scale(15), ScaleUtils.scale(0), ScaleUtils.scale(15), ScaleUtils.scale(0));
						RelativeLayout.LayoutParams param5 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						param5.addRule(RelativeLayout.CENTER_IN_PARENT);
						toolBar.addView(addBtnLayout, param5);
						
						ImageView addBtn = new ImageView(this);
						addBtn.setId(TOOL_BTN_NEW_ID);
						addBtn.setImageResource(R.drawable.add_workspace);
						RelativeLayout.LayoutParams param6 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						param6.addRule(RelativeLayout.CENTER_HORIZONTAL);
						addBtnLayout.addView(addBtn, param6);
						
						TextView addText = new TextView(this);
					    addText.setTextAppearance(this, bUseMiniFont ? R.style.ToolIconText_mini_size : R.style.ToolIconText);
					    addText.setText(R.string.menu_new);
						RelativeLayout.LayoutParams param7 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						param7.addRule(RelativeLayout.CENTER_HORIZONTAL);
						param7.addRule(RelativeLayout.BELOW, addBtn.getId());
						addBtnLayout.addView(addText, param7);
						
						// Before Android 4.0 the listener copies the layout's pressed state onto
						// the icon, and it returns false so the click listener still fires.
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
						{
							addBtnLayout.setOnTouchListener(new OnTouchListener() {
								
								@Override
								public boolean onTouch(View arg0, MotionEvent arg1) {
									switch (arg1.getAction())
									{
										case MotionEvent.ACTION_DOWN:
											addBtn.setPressed(true);
											break;
										case MotionEvent.ACTION_UP:
											addBtn.setPressed(false);
											break;
										default:
											addBtn.setPressed(false);
											break;
									}
									return false;
								}
							});
						}
						
						addBtnLayout.setContentDescription(getResources().getString(R.string.desc_new_note));
						// Tapping New goes through addNote, which checks free space before opening
						// the page list.
						addBtnLayout.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								addNote();
								
							}
						});
						
						
						
						catalogBtnLayout = new RelativeLayout(this);
						catalogBtnLayout.setPadding(ScaleUtils.scale(15), ScaleUtils.scale(0), ScaleUtils.scale(15), ScaleUtils.scale(0));
						ImageView catalogBtn = new ImageView(this);
						catalogBtn.setId(TOOL_BTN_CATEGORY_ID);
						catalogBtn.setImageResource(R.drawable.catalog_button);
						RelativeLayout.LayoutParams param8 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						param8.addRule(RelativeLayout.CENTER_HORIZONTAL);
						catalogBtnLayout.addView(catalogBtn, param8);
						
						TextView catalogText = new TextView(this);
					    catalogText.setTextAppearance(this, bUseMiniFont ? R.style.ToolIconText_mini_size : R.style.ToolIconText);
					    catalogText.setText(R.string.categery);
						RelativeLayout.LayoutParams param9 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						param9.addRule(RelativeLayout.CENTER_HORIZONTAL);
						param9.addRule(RelativeLayout.BELOW, catalogBtn.getId());
						catalogBtnLayout.addView(catalogText, param9);
						
						RelativeLayout.LayoutParams param10 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						
						// The category button sits on the right when bMenuAtRight is set and
						// otherwise on the left by default; settings takes the opposite side.
						if(bMenuAtRight)
							param10.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						param10.addRule(RelativeLayout.CENTER_VERTICAL);
						toolBar.addView(catalogBtnLayout, param10);
						
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
						{
							catalogBtnLayout.setOnTouchListener(new OnTouchListener() {
								
								@Override
								public boolean onTouch(View arg0, MotionEvent arg1) {
									switch (arg1.getAction())
									{
										case MotionEvent.ACTION_DOWN:
											catalogBtn.setPressed(true);
											break;
										case MotionEvent.ACTION_UP:
											catalogBtn.setPressed(false);
											break;
										default:
											catalogBtn.setPressed(false);
											break;
									}
									return false;
								}
							});
						}
						
						catalogBtnLayout.setContentDescription(getResources().getString(R.string.desc_category));
						// The category button only slides the drawer in or out.
						catalogBtnLayout.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {				
									mMenuDrawer.toggleMenu();
							}
						});
						
						
						settingsLayout = new RelativeLayout(this);
						settingsLayout.setPadding(ScaleUtils.scale(15), ScaleUtils.scale(0), ScaleUtils.scale(15), ScaleUtils.scale(0));
						setting = new ImageView(this);
						setting.setId(TOOL_BTN_SETTINGS_ID);
						// Runs before the settings icon is picked, so its update of the
						// application's version flag happens first.
						checkLastVersion();
						if (appState.isShowVersionAlert())
							setting.setImageResource(R.drawable.setting_alert);
						else
							setting.setImageResource(R.drawable.setting);
						
						RelativeLayout.LayoutParams param11 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						param11.addRule(RelativeLayout.CENTER_HORIZONTAL);
						settingsLayout.addView(setting, param11);
						
						TextView settingsText = new TextView(this);
					    settingsText.setTextAppearance(this, bUseMiniFont ? R.style.ToolIconText_mini_size : R.style.ToolIconText);
					    settingsText.setText(R.string.menu_settings);
						RelativeLayout.LayoutParams param12 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						param12.addRule(RelativeLayout.CENTER_HORIZONTAL);
						param12.addRule(RelativeLayout.BELOW, setting.getId());
						settingsLayout.addView(settingsText, param12);
						
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
						{
							settingsLayout.setOnTouchListener(new OnTouchListener() {
								
								@Override
								public boolean onTouch(View arg0, MotionEvent arg1) {
									switch (arg1.getAction())
									{
										case MotionEvent.ACTION_DOWN:
											setting.setPressed(true);
											break;
										case MotionEvent.ACTION_UP:
											setting.setPressed(false);
											break;
										default:
											setting.setPressed(false);
											break;
									}
									return false;
								}
							});
						}
						
						// Settings opens for a result so onActivityResult can reload preferences
						// and managers on return.
						settingsLayout.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {						
								intentToSettting();
								settingsLayout.isPressed();
							}
						});
						
						
						
						RelativeLayout.LayoutParams param13 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						if(bMenuAtRight)
							param13.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
						else
							param13.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
						param13.addRule(RelativeLayout.CENTER_VERTICAL);
						toolBar.addView(settingsLayout, param13);
						

						Log.d(tag, "onCreateEnd");	
						// PDF builder shared by all share requests
						if (mPdfsave == null)
						{
							// PDFSave receives mHandler, the same handler whose MSG_PDFSAVE cases
							// drive the save dialog.
							mPdfsave = new PDFSave(this, mHandler);
						}
						
						CreateSaveProglessDiag();
						// This second progress dialog cannot be cancelled by the user; a new PDF
						// save dismisses it if it is showing.
						mprogressDialog = new ArcProgressDlg(this);
						mprogressDialog.setCancelable(false);

						
						registerReceiver();
						
						// The empty-state frame is added after the list or grid so it draws above
						// them; with the menu shown it shifts to a scaled 95 from the left.
						noneFrame = new RelativeLayout(this);
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						params.addRule(RelativeLayout.CENTER_IN_PARENT);
						if(bMenuShown)
						{
							params.addRule(RelativeLayout.CENTER_VERTICAL);
							params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							params.leftMargin = ScaleUtils.scale(95);
						}					
						rightChild.addView(noneFrame, params);
						
						noneView = new ImageView(this);
						noneView.setImageResource(R.drawable.e_note_none);
						noneView.setId(NONE_IMAGEVIEW_ID);
						RelativeLayout.LayoutParams lparamTemp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						lparamTemp.addRule(RelativeLayout.ALIGN_TOP);
						lparamTemp.addRule(RelativeLayout.CENTER_HORIZONTAL);
						
						noneFrame.addView(noneView, lparamTemp);
						
						mNoneViewText = new TextView(this);		
						mNoneViewText.setText(R.string.none_view_catalog);
						mNoneViewText.setTextColor(0xFFA0A0A0);
						mNoneViewText.setTextSize(23);
						mNoneViewText.setBackgroundColor(0);
						RelativeLayout.LayoutParams lparamTemp1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						lparamTemp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
						
						lparamTemp1.addRule(RelativeLayout.BELOW, noneView.getId());
						lparamTemp1.topMargin = ScaleUtils.scale(10);
						noneFrame.addView(mNoneViewText, lparamTemp1);
						
						// The empty-state image and text start visible and are hidden as soon as
						// there is at least one group.
						if(mNoteListArray.size() != 0)
						{
							noneView.setVisibility(View.INVISIBLE);
							mNoneViewText.setVisibility(View.INVISIBLE);
						}						
						
						
						// Builds the category rows; this needs editBtnText and mCatalogScroll,
						// both created above.
						createCatalogMenu();						
						
						
					}					
					
				}			
			}
		}
	}
	
	

	/**
	 * Refreshes everything that other screens may have changed: version alert icon, note data,
	 * title, the media manager's handler and record time, and image loading.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		ExitApplication appState = (ExitApplication) getApplicationContext();
		appState.setCurrentActivity(this);

		Settings.publishInstallAsync(this, "YOUR_FACEBOOK_APP_ID");

		Log.d(tag, "onResume");

		// Storage may have been removed while another screen was in front, so the check is
		// repeated.
		if (!UTILS.checkMountedState())
		{
			this.finish();
		}
		else
		{
			if (appState.isShowVersionAlert())
				setting.setImageResource(R.drawable.setting_alert);
			else
				setting.setImageResource(R.drawable.setting);
			
			syncUIwithNoteList();
			setHandlerToMediaMgr();
			
			if(mMediaMgr != null)
			{
				mMediaMgr.notifyToUpdateRecordTime();
			}
			
			if (asyncImageLoader != null)
			{
				asyncImageLoader.onResume();
			}
			
			// On smart-bar devices the options menu is rebuilt so it shows the current
			// version-alert variant.
			if (SmartBarUtils.hasSmartBar())
			{
				invalidateOptionsMenu();
			}

			
			Log.d(tag, "onResumeEnd");
		}
	}
	
	/**
	 * Stops image loading, closes any rename dialog and leaves edit mode so the menu shows normal
	 * rows on return.
	 */
	@Override
	protected void onPause()
	{ 
		Log.d(tag, "onPause");
		if (asyncImageLoader != null)
		{
			asyncImageLoader.onPause();
		}
		// The keyboard is hidden before dismissing because CoseSoftKey reads the dialog's
		// edit-text window token.
		if((reNamedlg != null) && reNamedlg.isShowing())
		{
			CoseSoftKey();
			reNamedlg.dismiss();
		}
		bEditing = false;
		if (mCatalogMenu != null)
		{
			synCatalogMenu();
		}

		System.gc();
		super.onPause();
		
		Log.d(tag, "onPause end");
	}
	
	/**
	 * Every release below is guarded, because an early finish in onCreate reaches this point with
	 * views and managers never built.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(rightChild != null)
		rightChild.removeAllViews();
		Log.d(tag, "onDestroy begin");
		if (asyncImageLoader != null)
		{
			// The loader's threads stop before its cached bitmaps are cleared.
			asyncImageLoader.shutdownThreadPool();
			asyncImageLoader.clearAllCacheBitmap();
		}
		
		if (( mSaveingDialog != null)&& mSaveingDialog.isShowing())
		{
			mSaveingDialog.dismiss();
		}
		Log.d(tag, "onDestroy end");
		unregisterReceiver();
		
		// The media, catalog and note managers are torn down through their static destroy calls,
		// followed by the DLNA manager.
		uninitMediaManager();
		uninitTagListMgr();		
		uninitNoteListMgr();
		if(mDLNAMgr != null)
			mDLNAMgr.Destroy();
	}
	
	@Override
	protected void onStart()
	{
		Log.d(tag, "onStart");
		super.onStart();
		// Flurry sessions open here and close in onStop, so they track the visible period.
		FlurryAgent.onStartSession(this, this.getResources().getString(R.string.flurry_key));
	}
	
	@Override
	protected void onStop()
	{
		Log.d(tag, "onStop");
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Needs reNamedlg to be non-null; it hides the keyboard tied to that dialog's edit text.
	 */
	private void CoseSoftKey()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(reNamedlg.mEditText.getWindowToken(), 0);
	}
	
	//To Gallery
	public void intentToGallery()
	{
		Intent i = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		i.setType("image/*");
		
		// The picker starts only if some activity handles it, so a device without a gallery gets a
		// toast instead of a failed start.
		List<ResolveInfo> apps = getPackageManager().queryIntentActivities(i, 0);
		
		if(apps.size() > 0)
		{
			startActivityForResult(i, PictureNoteGlobalDef.REQUEST_CODE_OPEN_GALLARY);
		}
		else
		{
			mToast.Toast(R.string.toast_no_app_found);
		}
	}


	/**
	 * Opens the audio list for one note, passing its UUID string and numeric id as strings.
	 */
	private void intentToAudioList(String workspaceName, String workspaceID)
	{
		Intent i = new Intent();
		i.setClass(this, AudioList.class);
		i.putExtra("workspacename", workspaceName);
		i.putExtra("workspaceid", workspaceID);					
		startActivityForResult(i, PictureNoteGlobalDef.REQUEST_CODE_OPEN_AUDIO_LIST);	
	}

	//Toast manager for user experience.
	private void initToastUtils()
	{
		mToast = new ToastUtils(this);
	}

	/**
	 * Returns false only when the manager instance is null; otherwise the catalog manager is
	 * initialised and true is returned.
	 */
	private boolean initTagListMgr()
	{
		boolean res = true;
		mTagListMgr = CatalogManager.getInstance(this);
		if(mTagListMgr == null)
		{
			res = false;
		}
		else
		{
			mTagListMgr.initialize();
		}
		
		return res;
	}
    
	private void uninitTagListMgr()
	{
		CatalogManager.destroyAll();
	}

	private void uninitNoteListMgr()
	{
		NoteListManager.destroyAll();

	}

	private void initMediaManager()
	{
		mMediaMgr = MediaManager.getInstance();
	}
	
	private void uninitMediaManager()
	{
		if (mMediaMgr != null)
		{
			mMediaMgr.destroy();
		}
	}

	/**
	 * Each returning screen triggers its own refresh; onResume runs afterwards and reloads the
	 * note views.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if(PictureNoteGlobalDef.REQUEST_CODE_OPEN_PAGELIST == requestCode)
		{
			// A note may have been created, moved or removed in the page list, so the menu counts
			// are refreshed first.
			synCatalogMenu();
			if (resultCode == Activity.RESULT_OK && data != null)
			{
	 			Bundle bunde = data.getExtras();
	 			if (bunde != null)	
	 			{
	 				// The page list returns the note id as a string, parsed here to look up the
	 				// note for trackNoteInfo.
	 				int iWorkSpaceID = Integer.valueOf(bunde.getString("workspaceid"));
	 				int commentNum = bunde.getInt("comment_num", 0);
	 				int audioDuration = bunde.getInt("audio_duration", 0);
	 				NoteListItem noteItem = mNoteListMgr.getNoteItemByID(iWorkSpaceID);
	 				trackNoteInfo(noteItem, commentNum, audioDuration);
	 			}
			}
		}
		else if(requestCode == PictureNoteGlobalDef.REQUEST_CODE_OPEN_NOTEATTRIBUTE)
		{
			synCatalogMenu();
		}
		else if(requestCode == PictureNoteGlobalDef.REQUEST_CODE_OPEN_SETTINGPAGE)
		{
			// Settings may change preferences and stored data, so preferences, both managers and
			// the menu are rebuilt; the new data reaches the views in the onResume that follows.
			retrieveUserCustom();
			
			initNoteListMgr();
			initTagListMgr();
			
			createCatalogMenu();
			mNoteListArray = mNoteListMgr.getNoteItemsAll();
			mSizeOfSameMonthNoteList = mNoteListArray.size();
			
			if(bMenuAtRight != PictureNoteGlobalDef.DEFAULT_CATEGORY_ALIGN_RIGHT)
			{
				bMenuAtRight = PictureNoteGlobalDef.DEFAULT_CATEGORY_ALIGN_RIGHT;
			}
		}
	}
	
	public void trackNoteInfo(NoteListItem noteItem, int commentCount, int audioDurationSecnonds)
	{
		
	}
	
	public void intentToSettting()
	{
		Intent i = new Intent();	
		i.setClass(this, SettingPage.class);					
		startActivityForResult(i, PictureNoteGlobalDef.REQUEST_CODE_OPEN_SETTINGPAGE);	
	}
	
	/**
	 * An id of zero or less starts a new note in the current category; a positive id opens that
	 * existing note if the manager finds it, otherwise nothing starts.
	 */
	public void intentToPageList(int iWorkSpaceID)
	{
		if(iWorkSpaceID <= 0)
		{
			//Intent to pagelist.				
			Intent intent = new Intent();
			intent.setClass(this, PageList.class);	
			intent.setAction("com.arcsoft.arcnote.NoteList");
			Bundle bundle = new Bundle();		
			bundle.putBoolean("INTENT_bHasWorkSpace", false);
			bundle.putBoolean("workspace_inited", false);			
			// With all notes selected, new notes go to the fixed catalog UUID written here instead
			// of "-1".
			bundle.putString("catalog_id", "-1".equals(mCurCatalogUUID) ? "2183DEF5-6AAE-49A8-B057-71725C746B55" : mCurCatalogUUID);
			intent.putExtras(bundle);
			startActivityForResult(intent, PictureNoteGlobalDef.REQUEST_CODE_OPEN_PAGELIST);
		}
		else
		{			
			NoteListItem noteItem = mNoteListMgr.getNoteItemByID(iWorkSpaceID);

			// An empty note sets the guide counter to 2 and a note with pages sets it to 3;
			// addNote sets 1. Each value goes to both the global field and the GuidePage
			// preferences.
			if(noteItem != null && noteItem.getPageNum() == 0)
			{
				PictureNoteGlobalDef.FRIST_USE_COUNT = 2;
				SharedPreferences guidePreferences = getSharedPreferences("GuidePage", 0);
				Editor gEditor = guidePreferences.edit();
				gEditor.putInt("mFristUseCount", 2);
				gEditor.commit();
			}	
			
			if(noteItem != null && noteItem.getPageNum() > 0)
			{
				PictureNoteGlobalDef.FRIST_USE_COUNT = 3;
				SharedPreferences guidePreferences = getSharedPreferences("GuidePage", 0);
				Editor gEditor = guidePreferences.edit();
				gEditor.putInt("mFristUseCount", 3);
				gEditor.commit();
			}

			
			// Passes the note's UUID string, id, title and changed flag so the page list can open
			// its workspace.
			if (noteItem != null)
			{
				String jsWorkSpaceName = UTILS.getStringFromUUID(noteItem.getUUID());					
				Intent intent = new Intent();			
				intent.setClass(this, PageList.class);	
				intent.setAction("com.arcsoft.arcnote.NoteList");
				Bundle bundle = new Bundle();		
				bundle.putString("workspacename", jsWorkSpaceName);
				bundle.putString("workspaceid", Integer.toString(iWorkSpaceID));
				bundle.putBoolean("INTENT_bHasWorkSpace", true);
				bundle.putString("NoteTitle", noteItem.getNoteName());
				bundle.putBoolean("workspace_inited", false);
				bundle.putBoolean("WorkspaceChanged", noteItem.isChanged());
				intent.putExtras(bundle);
				startActivityForResult(intent, PictureNoteGlobalDef.REQUEST_CODE_OPEN_PAGELIST);
			}
		}
	}
	
	public void exitAPP()
	{
		ExitApplication appState = ((ExitApplication) getApplicationContext());					
		appState.finishAll();
	}

	/**
	 * The handler is built on the thread running onCreate, so every case runs on the UI thread.
	 * Returning false lets Handler's own handleMessage run too.
	 */
	private void initHandler()
	{		
		mHandler = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				switch(msg.what)
				{
					// reload page list
					case PictureNoteGlobalDef.MSG_START_PAGELIST_FROM_NOTELIST:
					{	
						// msg.arg1 carries the note id, with the same new-note rule as
						// intentToPageList.
						intentToPageList(msg.arg1);
						break;
					}
					
					// sdcard unmounted
					case PictureNoteGlobalDef.MSG_PICTURNOTE_EXIT_APP:
					{
						// Sent by UNMOUNT_EXIT_APP after storage removal; every activity is
						// finished.
						mToast.Toast(R.string.sdcard_unmount, true);
						ExitApplication appState = ((ExitApplication) getApplicationContext());					
						appState.finishAll();
						break;
					}
					// share pdf
					case PictureNoteGlobalDef.MSG_PDFSAVE_Start:
					{	
						// a save is already in progress
						if((mSaveingDialog != null)
								&& mSaveingDialog.isShowing())
						{
							break;
						}
						else
						{
							// msg.obj must be the NoteListItem to export; the share menu item
							// posts mContextMenuNoteItem.
							NoteListItem item = (NoteListItem) msg.obj;
							
							if(item.getPageNum() == 0)
							{
								mToast.Toast(R.string.no_page);
							}
							else
							{
								String jsPDFFilePath = item.getPath();
								// A note unchanged since its last export whose PDF file still
								// exists is not rebuilt; the dialog opens straight in its finished
								// state.
								if(!item.isChanged() && (jsPDFFilePath != null)
										&& (new File(jsPDFFilePath)).exists())
								{
									showSaveProglessDiag(false, true);
									int size = FileUtils.getFileSize(jsPDFFilePath);
									// The size and file name are filled in only for a positive
									// file size; otherwise the finished dialog keeps its generic
									// text.
									if (size > 0)
									{
										String strSize = FileUtils.formetFileSize(size);
										mSaveingDialog.setProgress(100, strSize);
										mSaveingDialog.setMessage(item.getPDFFileName());
									}		
								}
								else
								{
									// Back can cancel the running save only when SmartBarUtils
									// reports a smart bar.
									showSaveProglessDiag(true, SmartBarUtils.hasSmartBar());
									if((mprogressDialog != null) && mprogressDialog.isShowing())
										mprogressDialog.dismiss();
									
									
									// The target path is built from the note name and UUID, the
									// same rule the dialog's view and share buttons use to find
									// the file.
									mPdfsave.StartSave(null, 
											UTILS.getStringFromUUID(item.getUUID()),
											item.getNoteName(), true,
											UTILS.getPDFFilePath(item.getNoteName(), 
													UTILS.getStringFromUUID(item.getUUID())),
											item.getPDFSize(),
											0,
											0);
								}
							}
						}
						
						break;
					}
					
					// pdf save finished
					case PictureNoteGlobalDef.MSG_PDFSAVE_END:
					{
						// msg.arg1 holds the result code; on success msg.obj is the saved note's
						// UUID string.
						NoteListItem listItem = null;
						// save succeeded
						if(msg.arg1 == PictureNoteGlobalDef.MSG_Notify_SAVE_SUCCESS)
						{
							Log.e("PDFSave", "return MSG_Notify_SAVE_SUCCESS");
							
							
							if (msg.arg1 == PictureNoteGlobalDef.MSG_Notify_SAVE_SUCCESS)
							{
								String jsUUID = (String) msg.obj;
								UUID uuid = UTILS.getUUIDFromString(jsUUID);
								listItem = mNoteListMgr.getNoteItemByUUID(uuid);
								if(listItem != null)
								{
									// Storing the file name and clearing the changed flag lets the
									// next share reuse this PDF through the unchanged-file check.
									listItem.setPDFFileName(listItem.getNoteName());
									listItem.setChanged(false);
									mNoteListMgr.updateNoteItem(listItem);
								}
							}
							
							mPdfsave.EndSave();

							if ((mSaveingDialog != null) && mSaveingDialog.isShowing())
							{
								mSaveingDialog.setMessage(listItem.getPDFFileName());
								int size = FileUtils.getFileSize(listItem.getPath());
								if (size > 0)
								{
									String strSize = FileUtils.formetFileSize(size);
									mSaveingDialog.setProgress(100, strSize);
								}
								mSaveingDialog.onSaveEnd();
							}
							
							// This break skips the dismiss below, so after onSaveEnd the dialog
							// stays up showing the finished save and its size.
							break;
						}
						else if(msg.arg1 == PictureNoteGlobalDef.MSG_Notify_SAVE_NoPage)
						{
							mToast.Toast(R.string.no_page);
						}
			
						// No-page, error and user-cancel results each toast, then all of them
						// share the EndSave and dismiss below.
						if(msg.arg1 == PictureNoteGlobalDef.MSG_Notify_SAVE_ERROR)
						{
							mToast.Toast(R.string.save_failded);
						}
						
						if(msg.arg1 == PictureNoteGlobalDef.MSG_Notify_SAVE_USER_CANCEL)
						{
							mToast.Toast(R.string.save_cancel);
						}
						mPdfsave.EndSave();
						if((mSaveingDialog != null) && mSaveingDialog.isShowing())
						{
							mSaveingDialog.dismiss();
						}
				
						break;
					}
					
					// pdf save progress
					case PictureNoteGlobalDef.MSG_PDFSAVE_CHANGE_PROGLESS:		
					{	
						// msg.arg1 is the new progress value on the dialog's 0 to 100 scale.
						if (mSaveingDialog != null)
						{
							mSaveingDialog.setProgress(msg.arg1);
						}
						break;
					}
				}
				
				return false;
			}
		});
	}
	
	/**
	 * Updates the existing rows in place: edit label, total count, each shelf's count and name,
	 * and which icons edit mode shows. If the menu hasn't been built yet, it is built instead.
	 */
	protected void synCatalogMenu()
	{
		if(mCatalogMenu == null)
		{
			createCatalogMenu();
			return;
		}
		
		editBtnText.setText(bEditing ? R.string.done : R.string.title_edit);
		allNoteNumText.setText(String.valueOf(mNoteListMgr.getCountOfNoteItemAll()));
		int count = mCatalogMenu.getChildCount();
		for(int i = 0; i < count ; i++)
		{			
			View child = mCatalogMenu.getChildAt(i);
			// Divider ImageViews are skipped; only row layouts are searched.
			if(child == null || !(child instanceof RelativeLayout))
				continue;
			for(int j = 0; j < ((RelativeLayout)child).getChildCount(); j++)
			{
				if(((RelativeLayout)child).getChildAt(j) instanceof TextView)
				{
					TextView textView = (TextView) ((RelativeLayout)child).getChildAt(j);
					// Only shelf-row views carry a type tag; the all-notes row is covered by the
					// allNoteNumText update above.
					Object tagMenuType = textView.getTag(R.id.tag_category_view_type);
					if(tagMenuType != null)
					{
						String tagMenuID = UTILS.getStringFromUUID((UUID) textView.getTag(R.id.tag_category_uuid));
						if(tagMenuType.toString().equals(TYPE_CATEGORY_VIEW_SHELF_NUM))
						{
							// The count uses the same one-level sum as getNotesCountByCatalogUUID.
							int size = mNoteListMgr.getCountOfNoteItemByCatalogUUID(tagMenuID);
												
							ArrayList<CatalogItem> tempList = mTagListMgr.getSubCatalogListByUUID(tagMenuID);
							if(tempList != null)
							{
								for(int k = 0; k < tempList.size(); k++)
								{
									size += mNoteListMgr.getCountOfNoteItemByCatalogUUID(UTILS.getStringFromUUID(tempList.get(k).getUUID()));
								}
							}
							
							textView.setText(String.valueOf(size));
							
							// The row of the fixed catalog UUID keeps its count visible even in
							// edit mode; the other rows hide it while editing.
							if(!tagMenuID.equalsIgnoreCase("2183DEF5-6AAE-49A8-B057-71725C746B55"))
							{
								textView.setVisibility(bEditing ? View.INVISIBLE : View.VISIBLE);
							}
						}
						else if(tagMenuType.toString().equals(TYPE_CATEGORY_VIEW_SHELF_NAME))
						{
							// Re-reading the name here is what shows a category rename in the
							// menu.
							CatalogItem categoryItem = mTagListMgr.getCatalogItemByUUID(tagMenuID);
							textView.setText(categoryItem.getName());
						}	
					}				
				}
				else if(((RelativeLayout)child).getChildAt(j) instanceof ImageView)
				{
					ImageView imageView = (ImageView) ((RelativeLayout)child).getChildAt(j);
					if(imageView.getTag(R.id.tag_category_view_type) != null)
					{
						String type = imageView.getTag(R.id.tag_category_view_type).toString();
						String tagMenuID = UTILS.getStringFromUUID((UUID) imageView.getTag(R.id.tag_category_uuid));
						
						// In the fixed-UUID row no icon changes, so its delete and edit icons stay
						// hidden; elsewhere edit mode shows delete and edit and hides the shelf
						// icon.
						if(!tagMenuID.equalsIgnoreCase("2183DEF5-6AAE-49A8-B057-71725C746B55"))
						{
							if(type.equals(TYPE_CATEGORY_VIEW_SHELF_DELETE))
							{						
								imageView.setVisibility(bEditing ? View.VISIBLE : View.INVISIBLE);						
							}
							else if(type.equals(TYPE_CATEGORY_VIEW_SHELF_ICON))
							{
								imageView.setVisibility(bEditing ? View.INVISIBLE  : View.VISIBLE);
							}
							else if(type.equals(TYPE_CATEGORY_VIEW_SHELF_EDIT))
							{
								imageView.setVisibility(bEditing ? View.VISIBLE  : View.INVISIBLE);
							}
						}
					}
				}
			}
		}

	}
	
	/**
	 * Drops any old menu and rebuilds every row from the catalog manager, re-marking as selected
	 * whichever row matches mCurCatalogUUID.
	 */
	private void createCatalogMenu()
	{
		// Needs editBtnText to exist, so onCreate calls this only after the edit button is built.
		editBtnText.setText(bEditing ? R.string.done : R.string.title_edit);
		if(mCatalogMenu != null)
		{
			mCatalogScroll.removeAllViews();
			mCatalogMenu = null;
		}
		
		mCatalogMenu = new LinearLayout(this);		
		mCatalogMenu.setOrientation(LinearLayout.VERTICAL);
		ViewGroup.LayoutParams scrollParams = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,	LayoutParams.WRAP_CONTENT);
		mCatalogScroll.addView(mCatalogMenu, scrollParams);
		
		RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		// The all-notes row comes first, at a scaled 62 high, followed by a divider.
		RelativeLayout tempLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ScaleUtils.scale(textHeight));
		mCatalogMenu.addView(tempLayout, param);
		
		
		ArrayList<CatalogItem> shelfList = mTagListMgr.getNoteshelfList();

		// Each row has its own blue indicator, hidden by default; allCatalogLine always points at
		// the selected row's indicator.
		ImageView blueLine = new ImageView(this);
		blueLine.setImageResource(R.drawable.e_category_push);
		blueLine.setScaleType(ScaleType.CENTER_CROP);
		blueLine.setId(ID_CATEGORY_ALL_BULE_LINE);
		blueLine.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(
				ScaleUtils.scale(6),
				ScaleUtils.scale(53));
		
		param1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);		
		param1.addRule(RelativeLayout.CENTER_VERTICAL);
		tempLayout.addView(blueLine, param1);
		
		
		ImageView allIcon = new ImageView(this);
		allIcon.setImageResource(R.drawable.category_all_btn);
		allIcon.setId(ID_CATEGORY_ALL_ICON);
		RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
				ScaleUtils.scale(28),
				ScaleUtils.scale(24));
		param2.addRule(RelativeLayout.CENTER_VERTICAL);		
		param2.leftMargin = ScaleUtils.scale(16);
		tempLayout.addView(allIcon, param2);
		
		TextView allCatalogText = new TextView(this);
				
		allCatalogText.setTextColor(0xFFFFFFFF);
		allCatalogText.setTextSize(14);
		
		allCatalogText.setGravity(Gravity.LEFT);
		allCatalogText.setGravity(Gravity.CENTER_VERTICAL);
		allCatalogText.setSingleLine(true);
		allCatalogText.setId(ID_CATEGORY_ALL);
		allCatalogText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		allCatalogText.setText(PictureNoteGlobalDef.CATALOG_NAME_ALL);
		
		
		RelativeLayout.LayoutParams param0 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, ScaleUtils.scale(textHeight));
		param0.addRule(RelativeLayout.CENTER_VERTICAL);
		param0.addRule(RelativeLayout.RIGHT_OF, allIcon.getId());
		param0.leftMargin = ScaleUtils.scale(10);
		tempLayout.addView(allCatalogText, param0);
		
		allNoteNumText = new TextView(this);
		allNoteNumText.setId(ID_CATEGORY_ALL_NUM);	
		allNoteNumText.setTextColor(0xFFFFFFFF);
		allNoteNumText.setTextSize(12);
		
		allNoteNumText.setGravity(Gravity.RIGHT);
		allNoteNumText.setPadding(0, 0, ScaleUtils.scale(26), 0);
		allNoteNumText.setGravity(Gravity.CENTER_VERTICAL);
		allNoteNumText.setSingleLine(true);
		allNoteNumText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		// The all-notes row shows the total count, not a per-category sum.
		allNoteNumText.setText(String.valueOf(mNoteListMgr.getCountOfNoteItemAll()));
		
		RelativeLayout.LayoutParams lparam2 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, ScaleUtils.scale(textHeight));
		lparam2.addRule(RelativeLayout.CENTER_VERTICAL);
		lparam2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		tempLayout.addView(allNoteNumText, lparam2);
		
		ImageView line = new ImageView(this);
		line.setImageResource(R.drawable.e_catalog_line);
		line.setScaleType(ScaleType.CENTER_CROP);
		mCatalogMenu.addView(line, lineParams);
		
		// If no row matches mCurCatalogUUID, no row is marked and allCatalogLine keeps its old
		// value.
		if(mCurCatalogUUID.equalsIgnoreCase("-1"))
		{
			mSelectedCatalog = tempLayout;
			allCatalogLine = blueLine;
			allCatalogLine.setVisibility(View.VISIBLE);
			updateSelectedCategoryUI(true);
		}		
		
		// Selecting all notes persists "-1", moves the highlight and indicator to this row and
		// reloads the notes.
		tempLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				
				mCurCatalogUUID = "-1";
				reserveCategory(mCurCatalogUUID);
				// The old row is cleared only when it differs, so tapping the current row just
				// re-marks it.
				if (mSelectedCatalog != null && mSelectedCatalog != tempLayout)
				{
					mSelectedCatalog.setBackgroundDrawable(null);
					updateSelectedCategoryUI(false);
					allCatalogLine.setVisibility(View.INVISIBLE);
				}
			
				mSelectedCatalog = tempLayout;
				updateSelectedCategoryUI(true);
				allCatalogLine = blueLine;
				allCatalogLine.setVisibility(View.VISIBLE);
				syncUIwithNoteList();
			}
		});
		
		// Null catalog entries are skipped, but ids still use the loop index, so a skipped entry
		// leaves a gap in the ids.
		for(int i = 0; i < shelfList.size(); i++)
		{
			final CatalogItem shelfItem = shelfList.get(i);
			if (shelfItem !=  null)
			{
				
				String tagMenuID = UTILS.getStringFromUUID(shelfItem.getUUID());
				final RelativeLayout tempShelfLayout = new RelativeLayout(this);
				RelativeLayout.LayoutParams lparam = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ScaleUtils.scale(textHeight));
				mCatalogMenu.addView(tempShelfLayout, lparam);
				
				ImageView blueShelfLine = new ImageView(this);
				blueShelfLine.setTag(R.id.tag_category_uuid, shelfItem.getUUID());
				blueShelfLine.setTag(R.id.tag_category_view_type, TYPE_CATEGORY_VIEW_SHELF_BULELINE);
				blueShelfLine.setImageResource(R.drawable.e_category_push);
				blueShelfLine.setScaleType(ScaleType.CENTER_CROP);
				blueShelfLine.setId(ID_CATEGORY_SHELF_BULE_LINE + i);
				blueShelfLine.setVisibility(View.INVISIBLE);
				RelativeLayout.LayoutParams lparam1 = new RelativeLayout.LayoutParams(
						ScaleUtils.scale(6),
						ScaleUtils.scale(53));
				lparam1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				lparam1.addRule(RelativeLayout.CENTER_VERTICAL);
				tempShelfLayout.addView(blueShelfLine, lparam1);
				// In edit mode a tap on the indicator asks to delete the category, the same as the
				// delete icon; outside edit mode it does nothing.
				blueShelfLine.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{
						Object uuid = v.getTag(R.id.tag_category_uuid);
						if(uuid != null && bEditing)
							deleteCategory(UTILS.getStringFromUUID((UUID) uuid), true);
					}
				});
				
				ImageView shelfIcon = new ImageView(this);
				shelfIcon.setTag(R.id.tag_category_uuid, shelfItem.getUUID());
				shelfIcon.setTag(R.id.tag_category_view_type, TYPE_CATEGORY_VIEW_SHELF_ICON);
				shelfIcon.setImageResource(R.drawable.category_shelf_btn);
				shelfIcon.setId(ID_CATEGORY_SHELF_ICON + i);
				// The fixed-UUID row always shows its icon and count and never its delete or edit
				// icons; other rows swap these with edit mode.
				if(tagMenuID.equalsIgnoreCase("2183DEF5-6AAE-49A8-B057-71725C746B55"))
					shelfIcon.setVisibility(View.VISIBLE);
				else
					shelfIcon.setVisibility(bEditing ? View.INVISIBLE : View.VISIBLE);
				RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(
						ScaleUtils.scale(28),
						ScaleUtils.scale(24));
				param3.addRule(RelativeLayout.RIGHT_OF, blueShelfLine.getId());
				param3.addRule(RelativeLayout.CENTER_VERTICAL);		
				param3.leftMargin = ScaleUtils.scale(10);;
				tempShelfLayout.addView(shelfIcon, param3);
				
				ImageView deleteIcon = new ImageView(this);
				deleteIcon.setTag(R.id.tag_category_uuid, shelfItem.getUUID());
				deleteIcon.setTag(R.id.tag_category_view_type, TYPE_CATEGORY_VIEW_SHELF_DELETE);
				deleteIcon.setImageResource(R.drawable.delete_shelf_btn);
				deleteIcon.setPadding(ScaleUtils.scale(23), 0, ScaleUtils.scale(10) , 0);
				RelativeLayout.LayoutParams param4 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT,
					LayoutParams.MATCH_PARENT);
				param4.addRule(RelativeLayout.CENTER_VERTICAL);
				tempShelfLayout.addView(deleteIcon, param4);
				
				if(tagMenuID.equalsIgnoreCase("2183DEF5-6AAE-49A8-B057-71725C746B55"))
					deleteIcon.setVisibility(View.INVISIBLE);
				else
					deleteIcon.setVisibility(bEditing ? View.VISIBLE : View.INVISIBLE);
				deleteIcon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{
						Object uuid = v.getTag(R.id.tag_category_uuid);
						if(uuid != null && bEditing)
							deleteCategory(UTILS.getStringFromUUID((UUID) uuid), true);
					}
				});
				

				TextView shelfText = new TextView(this);
				shelfText.setTag(R.id.tag_category_uuid, shelfItem.getUUID());
				shelfText.setTag(R.id.tag_category_view_type, TYPE_CATEGORY_VIEW_SHELF_NAME);
				shelfText.setTextColor(0xFFFFFFFF);
				shelfText.setTextSize(14);
				shelfText.setGravity(Gravity.LEFT);
				shelfText.setGravity(Gravity.CENTER_VERTICAL);
				shelfText.setSingleLine(true);
				shelfText.setId(ID_CATEGORY_SHELF + i);
				shelfText.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				shelfText.setText(shelfItem.getName());
				// A fixed scaled width of 160 makes long names ellipsize in the middle instead of
				// pushing the count aside.
				RelativeLayout.LayoutParams lparam3 = new RelativeLayout.LayoutParams(ScaleUtils.scale(160), ScaleUtils.scale(textHeight));
				lparam3.addRule(RelativeLayout.CENTER_VERTICAL);
				lparam3.addRule(RelativeLayout.RIGHT_OF, shelfIcon.getId());
				tempShelfLayout.addView(shelfText, lparam3);
				
				TextView noteNumText = new TextView(this);
				noteNumText.setTag(R.id.tag_menu_category, "Noteshelf");
				noteNumText.setTag(R.id.tag_category_uuid, shelfItem.getUUID());
				noteNumText.setTag(R.id.tag_category_view_type, TYPE_CATEGORY_VIEW_SHELF_NUM);
				noteNumText.setId(ID_CATEGORY_SHELF_NUM + i);
				noteNumText.setPadding(0, 0, ScaleUtils.scale(26), 0);
				noteNumText.setTextColor(0xFFFFFFFF);
				noteNumText.setTextSize(12);
				noteNumText.setGravity(Gravity.LEFT);
				noteNumText.setGravity(Gravity.CENTER_VERTICAL);
				noteNumText.setSingleLine(true);
				// The count includes notes in direct sub-catalogs.
				noteNumText.setText(String.valueOf(getNotesCountByCatalogUUID(shelfItem.getUUID())));
				if(tagMenuID.equalsIgnoreCase("2183DEF5-6AAE-49A8-B057-71725C746B55"))
				{
					noteNumText.setVisibility(View.VISIBLE);
				}
				else
					noteNumText.setVisibility(bEditing ? View.INVISIBLE  : View.VISIBLE);
				RelativeLayout.LayoutParams lparam4 = new RelativeLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT,
						ScaleUtils.scale(textHeight));
				lparam4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lparam4.addRule(RelativeLayout.CENTER_VERTICAL);	
				
				tempShelfLayout.addView(noteNumText, lparam4);
				
				ImageView editIcon = new ImageView(this);
				editIcon.setTag(R.id.tag_category_uuid, shelfItem.getUUID());
				editIcon.setTag(R.id.tag_category_view_type, TYPE_CATEGORY_VIEW_SHELF_EDIT);
				editIcon.setImageResource(R.drawable.rename_shelf_btn);
				editIcon.setPadding(ScaleUtils.scale(30), ScaleUtils.scale(18), ScaleUtils.scale(13), ScaleUtils.scale(18));
				
				if(tagMenuID.equalsIgnoreCase("2183DEF5-6AAE-49A8-B057-71725C746B55"))
					editIcon.setVisibility(View.INVISIBLE);
				else
					editIcon.setVisibility(bEditing ? View.VISIBLE : View.INVISIBLE);
				
				RelativeLayout.LayoutParams lparam5 = new RelativeLayout.LayoutParams(
					ScaleUtils.scale(71),
					ScaleUtils.scale(60));
				lparam5.addRule(RelativeLayout.CENTER_VERTICAL);
				lparam5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				tempShelfLayout.addView(editIcon, lparam5);
				
				editIcon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) 
					{
						Object uuid = v.getTag(R.id.tag_category_uuid);
						if(uuid != null && bEditing)
							renameCategory(UTILS.getStringFromUUID((UUID) uuid));
					}
				});
				
				// Case-insensitive match against the stored UUID string marks this row as selected
				// and shows its indicator.
				if(mCurCatalogUUID.equalsIgnoreCase(UTILS.getStringFromUUID(shelfItem.getUUID())))
				{
					mSelectedCatalog = tempShelfLayout;
					updateSelectedCategoryUI(true);
					allCatalogLine = blueShelfLine;					
					allCatalogLine.setVisibility(View.VISIBLE);
				}
				
				
				// Dividers go only between shelf rows, none after the last.
				if(i != shelfList.size() - 1)
				{
					ImageView line1 = new ImageView(this);
					line1.setImageResource(R.drawable.e_catalog_line);
					line1.setScaleType(ScaleType.CENTER_CROP);
					mCatalogMenu.addView(line1, lineParams);	
				}
				
				// Selecting a shelf persists its UUID, clears the old row's highlight, marks this
				// row and reloads the notes for it.
				tempShelfLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
				
						mCurCatalogUUID = UTILS.getStringFromUUID(shelfItem.getUUID());
						reserveCategory(mCurCatalogUUID);
						if (mSelectedCatalog != null && mSelectedCatalog != tempShelfLayout)
						{
							allCatalogLine.setVisibility(View.INVISIBLE);
							updateSelectedCategoryUI(false);
							if(mSelectedCatalog.getTag(R.id.tag_menu_category) != null 
									&& mSelectedCatalog.getTag(R.id.tag_menu_category).toString().equals("Notebook"))
							{
								mSelectedCatalog.setBackgroundResource(R.drawable.e_turning_bg);
							}
							else
								mSelectedCatalog.setBackgroundDrawable(null);
						}
										
						mSelectedCatalog = tempShelfLayout;
						updateSelectedCategoryUI(true);
						allCatalogLine = blueShelfLine;
						allCatalogLine.setVisibility(View.VISIBLE);
						syncUIwithNoteList();
					}							
				});
				// A long press selects the row like a click, after a low-space toast that doesn't
				// block it. It also resets mCount.
				tempShelfLayout.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) 
					{
						if (UTILS.isOutOfStorage())
						{
							mToast.Toast(R.string.toast_no_enough_space);
						}

						mCount = 0;						
						mCurCatalogUUID = UTILS.getStringFromUUID(shelfItem.getUUID());
						reserveCategory(mCurCatalogUUID);
						if (mSelectedCatalog != null && mSelectedCatalog != tempShelfLayout)
						{
							allCatalogLine.setVisibility(View.INVISIBLE);
							updateSelectedCategoryUI(false);	
							
							if(mSelectedCatalog.getTag(R.id.tag_menu_category) != null 
									&& mSelectedCatalog.getTag(R.id.tag_menu_category).toString().equals("Notebook"))
							{
								mSelectedCatalog.setBackgroundResource(R.drawable.e_turning_bg);
							}
							else
								mSelectedCatalog.setBackgroundDrawable(null);
						}
				
						mSelectedCatalog = tempShelfLayout;
						updateSelectedCategoryUI(true);
						allCatalogLine = blueShelfLine;
						allCatalogLine.setVisibility(View.VISIBLE);
						syncUIwithNoteList();
						// Returning false leaves the long press unconsumed, so the framework still
						// performs the click on release and the click handler repeats the
						// selection.
						return false;
					}
				});
			}

			
		}
	}

	/**
	 * Colours every TextView in the selected row blue or white and sets the selected state on its
	 * ImageViews; mSelectedCatalog must be set first.
	 */
	private void updateSelectedCategoryUI(boolean selected)
	{
		for(int i = 0; i < mSelectedCatalog.getChildCount(); i++)
		{
			View view = mSelectedCatalog.getChildAt(i);
			if(view instanceof TextView)
				((TextView)view).setTextColor(selected ? 0xFF6BB4E7 : 0xFFFFFFFF);
			else if(view instanceof ImageView)
				((ImageView)view).setSelected(selected);
		}
	}

	/**
	 * Reloads the notes for the current category, pushes them to both views if present, shows or
	 * hides the empty state and updates the title.
	 */
	private void syncUIwithNoteList()	
	{
		if(mCurCatalogUUID.equalsIgnoreCase("-1"))
		{
			mNoteListArray = mNoteListMgr.getNoteItemsAll();
			mSizeOfSameMonthNoteList = mNoteListArray.size();
		}
		else
		{
			// For a category, the month groups come first and their count is stored before
			// sub-catalog groups are appended; for example 3 month groups and 2 non-empty
			// sub-catalogs give 5 groups with a size value of 3.
			mNoteListArray = mNoteListMgr.getNoteListsOfSameMonthByCatalogUUID(UTILS.getUUIDFromString(mCurCatalogUUID));
			mSizeOfSameMonthNoteList = mNoteListArray.size();
			
			ArrayList<CatalogItem> catalogList = mTagListMgr.getSubCatalogListByUUID(mCurCatalogUUID);
			if(catalogList != null &&catalogList.size() > 0)
			{			
				for(int i = 0; i < catalogList.size(); i++)
				{
					CatalogItem cata = catalogList.get(i);
					ArrayList<NoteListItem> tempList = mNoteListMgr.getNoteListOfSameCategory(cata.getUUID());
					if(tempList != null && tempList.size() > 0)
					{
						// The first note of each appended group is labelled with its sub-catalog's
						// name; empty sub-catalogs add no group.
						tempList.get(0).setCatalogName(cata.getName());
						mNoteListArray.add(tempList);
					}
				}
			}
		}	
		
		
		
		if(mNoteGridView != null)
		{
			mNoteGridView.updateData(mNoteListArray, mSizeOfSameMonthNoteList);
		}
		
		if(mNoteListView != null)
		{
			mNoteListView.updateData(mNoteListArray, mSizeOfSameMonthNoteList);
		}
		
		// The empty state shows only when no group at all exists; with the menu shown it sits a
		// scaled 95 in from the side the menu is on, otherwise centred.
		if(mNoteListArray.size() == 0)
		{
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			if(bMenuShown)
			{
				if(bMenuAtRight)
				{
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					params.rightMargin = ScaleUtils.scale(95);
				}
				else
				{
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					params.leftMargin = ScaleUtils.scale(95);
				}
			}		
			else
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			noneFrame.setLayoutParams(params);
			noneView.setVisibility(View.VISIBLE);
			mNoneViewText.setVisibility(View.VISIBLE);
		}
		else
		{
			noneView.setVisibility(View.INVISIBLE);
			mNoneViewText.setVisibility(View.INVISIBLE);
		}
		
		synUITitleName();
		
	}
	
	/**
	 * The title shows the category name and the sum of all group sizes, so 2, 1 and 4 notes give
	 * "name(7)"; for all notes it uses the manager's total count.
	 */
	private void synUITitleName()
	{
		if(!mCurCatalogUUID.equalsIgnoreCase("-1"))
		{
			int size = 0;
			for(int i = 0; i < mNoteListArray.size(); i++)
			{
				ArrayList<NoteListItem> tempList = mNoteListArray.get(i);
				if(tempList != null)
				{
					size +=tempList.size();
				}
			}
			// The current catalog must exist in the catalog manager, which onCreate's fallback to
			// "-1" makes sure of at startup.
			StringBuffer buf = new StringBuffer(mTagListMgr.getCatalogItemByUUID(mCurCatalogUUID).getName());
			buf.append("(").append(size).append(")");
			curCatalogName.setText(buf.toString());
		}
		else
		{
			StringBuffer buff = new StringBuffer(PictureNoteGlobalDef.CATALOG_NAME_ALL);
			buff.append("(").append(mNoteListMgr.getCountOfNoteItemAll()).append(")");
			curCatalogName.setText(buff.toString());
		}
	}
	
	/**
	 * Finds the pressed note and keeps it in mContextMenuNoteItem, which the selected menu item
	 * and the save dialog's view and share buttons read later.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo)
	{
		MenuInflater inflater = getMenuInflater();
		menu.setHeaderTitle(R.string.options);
		
		if(bGridView)
		{
			// Grid cells carry their group index and position as view tags.
			int month = (Integer) v.getTag(R.id.tag_grid_month);
			int index = (Integer) v.getTag(R.id.tag_grid_pos);
			
			mContextMenuNoteItem = mNoteListArray.get(month).get(index);
		}
		else
		{
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			
			// For the list, the adapter position is reduced by one before UTILS maps it to a group
			// index and an index within that group.
			NoteLocation noteLocation = UTILS.getListNoteLocation(info.position - 1,
					mNoteListArray);		
			
			mContextMenuNoteItem = mNoteListArray.get(noteLocation.getMonthIndex()).get(noteLocation.getIndex());
		}
		
		// Notes without audio get the menu variant that leaves out the audio entry.
		if(mContextMenuNoteItem.getAudioCount() == 0)
			inflater.inflate(R.menu.note_menu_without_audio, menu);
		else
			inflater.inflate(R.menu.note_menu, menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	/**
	 * Every action is blocked while storage is low; otherwise each item id runs its own action on
	 * the remembered note.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{	     
		if (UTILS.isOutOfStorage())
		{
			mToast.Toast(R.string.toast_no_enough_space);
			return super.onContextItemSelected(item);
		}

		final int itemID = item.getItemId();
		
		if(R.id.menu_note_rename == itemID)
		{				
			// Any earlier rename dialog is dismissed before a new one is made.
			if (reNamedlg != null)
			{
				reNamedlg.dismiss();				
				reNamedlg = null;
			}

			reNamedlg = new NameInputDialog(this);
			reNamedlg.init(R.string.rename, mContextMenuNoteItem.getNoteName(),
					PictureNoteGlobalDef.NOTE_NAME_MAX_LENGTH,
					new NameInputDialog.NameInputCallback()
					{
						@Override
						public void onNameInput(String name)
						{
							if ((name == null) || (name.trim().length() == 0))
							{
								mToast.Toast(itemID == R.id.menu_shelf_rename ? R.string.null_shelf : R.string.null_note);
							}
							else
							{	
								// The old PDF path is worked out before the name changes, because
								// the path is built from the note name.
								String jsPDFFilePath = UTILS.getPDFFilePath(
										mContextMenuNoteItem.getNoteName(),
										UTILS.getStringFromUUID(mContextMenuNoteItem.getUUID()));
								
								mContextMenuNoteItem.setNoteName(name);	
								if(jsPDFFilePath != null)
								{
									// When a PDF exists it is renamed to match the new name and
									// the note is marked changed, so the next share builds the PDF
									// again instead of reusing it.
									File pdfFile = new File(jsPDFFilePath);
									if(pdfFile.exists())
									{
										jsPDFFilePath = UTILS.getPDFFilePath(name,
												UTILS.getStringFromUUID(mContextMenuNoteItem.getUUID()));
										pdfFile.renameTo(new File(jsPDFFilePath));
										
										mContextMenuNoteItem.setPDFFileName(name + ".pdf");
										mContextMenuNoteItem.setChanged(true);
									}
								}
								mNoteListMgr.updateNoteItem(mContextMenuNoteItem);
								
								syncUIwithNoteList();
								
								// The dialog closes only for a non-blank name; a blank one toasts
								// and leaves it open.
								reNamedlg.dismiss();
							}
						}
					});
			reNamedlg.show();
			
		}
		else if (R.id.menu_note_attrib == itemID)
		{				
			intentToNoteAttribute(mContextMenuNoteItem);
						
		}
		else if (R.id.menu_note_delete == itemID)
		{				
			deleteNote(mContextMenuNoteItem);
		}
		
		else if (R.id.menu_note_clearaudio == itemID)
		{
			intentToAudioList(UTILS.getStringFromUUID(mContextMenuNoteItem.getUUID()),
					Integer.toString((int) mContextMenuNoteItem.getNoteID()));
		}
		
		else if (R.id.menu_note_share == itemID)
		{
			// Sharing goes through the handler's save-start case, which decides between reusing
			// the PDF and building a new one.
			Message msg = mHandler.obtainMessage(PictureNoteGlobalDef.MSG_PDFSAVE_Start, 0, 0);
			msg.obj = mContextMenuNoteItem;
			mHandler.sendMessage(msg);
			FlurryAgent.logEvent("Share PDF");
		}
		
		else if (R.id.menu_note_moveto == itemID)
		{
			moveToCategory(mContextMenuNoteItem);
		}
		
		return super.onContextItemSelected(item);
	}
	
	/**
	 * Opens the PDF in a chooser of viewers titled with the note name; NEW_TASK is added to the
	 * intent.
	 */
	public void IntentToPdfFileView(String pdfPath, String title)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri uri = Uri.fromFile(new File(pdfPath));
		intent.setDataAndType(uri, "application/pdf");		
		startActivity(Intent.createChooser(intent, title));
	}
	
	/**
	 * Sends the PDF as a stream with the title as subject and a body built from two string
	 * resources around the title.
	 */
	public void IntentToSharePDF(String jspath, String title)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("application/pdf");
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(jspath)));
		String text = getResources().getString(R.string.pdf_share_text_1)
				+ title + getResources().getString(R.string.pdf_share_text_2);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		startActivity(Intent.createChooser(intent, 
				getResources().getString(R.string.pdf_share_title)));
	}
	
	private void CreateSaveProglessDiag()
	{
		if (mSaveingDialog == null)
		{
			mSaveingDialog = new SavingProgress(this);	
		}		
	}
	
	/**
	 * bStart true shows a running save at 0; false shows an already saved file at 100 with the
	 * saved message. bCancelable controls whether back may cancel the dialog.
	 */
	private void showSaveProglessDiag(boolean bStart, boolean bCancelable)
	{
		CreateSaveProglessDiag();
		mSaveingDialog.setMessage(getString(R.string.save_pdf).toString());
		Drawable d = getResources().getDrawable(R.drawable.icon);
		mSaveingDialog.setIndeterminateDrawable(d);
		mSaveingDialog.setCancelable(bCancelable);
		mSaveingDialog.setMax(100);
		mSaveingDialog.setCanceledOnTouchOutside(false);
		// Subtracting the current progress and then setting 0 resets the bar left over from an
		// earlier save.
		mSaveingDialog.incrementProgressBy(-mSaveingDialog.getProgress());		
		mSaveingDialog.setProgress(0);
		
		mSaveingDialog.show();			
		if (bStart)
		{
			mSaveingDialog.onSaveStart();
		}
		else
		{
			mSaveingDialog.setMessage(getResources().getString(R.string.text_save));
			mSaveingDialog.onSaveEnd();
		}
		
		if(bStart)
		{
			mSaveingDialog.setProgress(0);
		}
		else
		{
			mSaveingDialog.setProgress(100);
		}
		
		// Listeners are set again on every show; view and share rebuild the PDF path from
		// mContextMenuNoteItem, the same note the share action posted.
		mSaveingDialog.setCancleButtonListener(new View.OnClickListener() {			
			
			@Override
			public void onClick(View v) {
				mPdfsave.setCancle();				
			}
		});
		
		mSaveingDialog.setViewButtonListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				String noteTitle = mContextMenuNoteItem.getNoteName().toString();
				IntentToPdfFileView(UTILS.getPDFFilePath(
						mContextMenuNoteItem.getNoteName(),
						UTILS.getStringFromUUID(mContextMenuNoteItem.getUUID())), noteTitle);
			}
		});
		
		mSaveingDialog.setShareButtonListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				String noteTitle = mContextMenuNoteItem.getNoteName().toString();
				IntentToSharePDF(UTILS.getPDFFilePath(
						mContextMenuNoteItem.getNoteName(),
						UTILS.getStringFromUUID(mContextMenuNoteItem.getUUID())), noteTitle);
			}
		});
	}
	
	/**
	 * Flips the lock flag, saves the note and reloads the views.
	 */
	public void lockNote(NoteListItem noteItem)
	{
		noteItem.setLock(!noteItem.isLock());
		mNoteListMgr.updateNoteItem(noteItem);
		syncUIwithNoteList();
	}
	
	/**
	 * Builds a dialog of radio buttons, one per category, with the note's current category
	 * checked; picking another moves the note at once.
	 */
	private void moveToCategory(final NoteListItem noteItem)
	{
		RelativeLayout layout = new RelativeLayout(this);
		layout.setBackgroundColor(0xFFEDEDED);
		
		LinearLayout subLayout = new LinearLayout(this);
		subLayout.setBackgroundColor(0xFFEDEDED);
		subLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);			
		param.leftMargin = ScaleUtils.scaleY(10);
		param.rightMargin = ScaleUtils.scaleY(10);
		layout.addView(subLayout, param);
		
		LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, ScaleUtils.scale(2));
		
		RadioGroup group = new RadioGroup(this);
		group.setOrientation(LinearLayout.VERTICAL);		
		LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);	
		subLayout.addView(group, lParam);
		
		ArrayList<CatalogItem> shelfList = mTagListMgr.getNoteshelfList();
		for(int i = 0; i < shelfList.size(); i++)
		{
			final CatalogItem shelfItem = shelfList.get(i);
			if (shelfItem !=  null)
			{	
				CommonRadioButton sizeRadio = new CommonRadioButton(this);
				
				// Checking happens before the listener is attached, so the preselected row doesn't
				// trigger a move.
				if(noteItem.getCatalogUUID().toString().equalsIgnoreCase(shelfItem.getUUID().toString()))
					sizeRadio.setChecked(true);
				sizeRadio.setText(shelfItem.getName());
				sizeRadio.setTextSize(18);
				sizeRadio.setTextColor(Color.BLACK);
				// Distinct ids from 11 upward let the RadioGroup keep only one row checked.
				sizeRadio.setId(11 + i);
				
				
				LinearLayout.LayoutParams lParam1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);	
				
				group.addView(sizeRadio, lParam1);
				// A move saves the note and refreshes both the menu counts and the notes; the
				// dialog stays open until touched outside.
				sizeRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked)
					{
						if (isChecked)
						{
								noteItem.setCatalogUUID(shelfItem.getUUID());
								noteItem.setCatalogName(shelfItem.getName());
								mNoteListMgr.updateNoteItem(noteItem);
								synCatalogMenu();
								syncUIwithNoteList();
						}
					}
				});
				
				// Divider images go between buttons inside the RadioGroup, none after the last.
				if(i != shelfList.size() - 1)
				{
					ImageView line = new ImageView(this);
					line.setImageResource(R.drawable.e_line_menu);
					line.setScaleType(ScaleType.CENTER_CROP);
					group.addView(line, lineParams);	
				}
  			}
			
		}		
		
		ScrollView scroll = new ScrollView(this);
		scroll.addView(layout);
		Builder builder =  new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.categery));
		AlertDialog alert = builder.create();
		alert.setView(scroll, 0, 0, 0, 0);
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}
	
	/**
	 * Asks for confirmation, then removes the note from the database and refreshes the notes and
	 * menu counts.
	 */
	public void deleteNote(final NoteListItem noteItem)
	{
		AlertDialog dig = new AlertDialog.Builder(this)
				.setTitle(R.string.delete)
				.setMessage(R.string.note_delete)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton)
							{
								// a note that is being recorded into can't be deleted
								if(noteItem != null && noteItem.getNoteName() != null && 
										mMediaMgr != null
										&& mMediaMgr.getRecordWorkSpace() != null 
										&& mMediaMgr.getRecordWorkSpace().equals(UTILS.getStringFromUUID(noteItem.getUUID())))
									mToast.Toast(R.string.toast_can_not_delete);
								else
								{
									// DeleteInDB removes only the database entry by id; the note's
									// workspace files are left in place.
									DeleteInDB(noteItem);
									syncUIwithNoteList();
									synCatalogMenu();									
								}
							}
						}).setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() 
							{
							    public void onClick(DialogInterface dialog, int whichButton)
							    {
							    }
							}).create();
		// Outside touches can't dismiss the dialog, so only OK or Cancel closes it.
		dig.setCanceledOnTouchOutside(false);
		dig.show();
		
	}

	/**
	 * Asks for a name and adds a catalog under a new random UUID; the menu is rebuilt only on
	 * success.
	 */
	private void createCategory()
	{
		if (addCatadlg != null)
		{
			addCatadlg.dismiss();
			addCatadlg = null;
		}

		addCatadlg = new NameInputDialog(this);
		addCatadlg.init(R.string.new_category, null,
				PictureNoteGlobalDef.CATEGORY_NAME_MAX_LENGTH,
				new NameInputDialog.NameInputCallback()
				{
					@Override
					public void onNameInput(String name)
					{
						if ((name == null) || (name.trim().length() == 0))
						{
							mToast.Toast(R.string.null_shelf);
						}
						else
						{							
								UUID uuid = UUID.randomUUID();
								CatalogItem item = mTagListMgr
										.addNewCatalog(name, uuid, null);
								// A null result means the catalog manager refused the name; the
								// same-name toast shows and the dialog stays open.
								if (item == null)
								{
									mToast.Toast(R.string.same_name_shelf);
								}
								else
								{
									mCount++;
									addCatadlg.dismiss();
									createCatalogMenu();
									FlurryAgent.logEvent("New Category");
								}	
							
						}
					}
				});

		addCatadlg.show();
	}	
	
	/**
	 * Confirms, then removes the catalog, its direct sub-catalogs' notes and its own notes,
	 * deletes their workspace folders, and returns to all notes.
	 */
	private void deleteCategory(final String categoryUUID, final boolean beShelf)
	{
		final UUID uuID = UTILS.getUUIDFromString(categoryUUID);
		ArrayList<NoteListItem> rmNoteListtemp = mNoteListMgr.getNoteListOfSameCategory(uuID);
		// With beShelf set, only direct notes decide the message: none gives the empty-category
		// text even when sub-catalogs hold notes.
		AlertDialog dig = new AlertDialog.Builder(this)
				.setTitle(R.string.delete)
				.setMessage(beShelf ? (rmNoteListtemp.isEmpty() ? R.string.empty_category_delete_comfirm : R.string.category_delete_comfirm) : R.string.empty_category_delete_comfirm)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton)
							{				
								
								// Notes are collected again at confirm time, so anything filed
								// after the dialog opened is also removed.
								ArrayList<NoteListItem> rmNoteList = mNoteListMgr.getNoteListOfSameCategory(uuID);
								
								ArrayList<CatalogItem> rmCataList = mTagListMgr.getSubCatalogListByUUID(categoryUUID);
								if(rmCataList != null && rmCataList.size() > 0)								
								
								{
									for(int i = 0; i < rmCataList.size(); i++)
									{
										ArrayList<NoteListItem> tempNoteList = mNoteListMgr.getNoteListOfSameCategory(rmCataList.get(i).getUUID());
										if(tempNoteList != null)
											rmNoteList.addAll(tempNoteList);
									}
								}
												
									// Notes are removed only after the catalogs are, and folders
									// are deleted only when note removal succeeds; each folder is
									// the workspace path plus the note's UUID string.
									boolean res = mTagListMgr.removeCatalogsByUUIID(categoryUUID);									
										if (res)
										{
											if(mNoteListMgr.removeNoteItemList(rmNoteList))
											{
												for (NoteListItem noteItem : rmNoteList)
												{
													String scrUUID = UTILS.getStringFromUUID(noteItem.getUUID());
													String srcPath = UTILS.getCurrentWorkSpacePath() + scrUUID;
													FileUtils.deleteFilesInteratively(srcPath);
												}
											}										
											
											mCatalogScroll.scrollTo(0, 0);										
										}					
										
											// Whatever the outcome, the selection goes back to all
											// notes, is persisted, and the menu and notes are
											// rebuilt.
											mCurCatalogUUID = "-1";
											reserveCategory(mCurCatalogUUID);
											createCatalogMenu();
										syncUIwithNoteList();

							}
						}).setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() 
							{
							    public void onClick(DialogInterface dialog, int whichButton)
							    {
							    }
							}).create();
		dig.setCanceledOnTouchOutside(false);
		dig.show();
	}
	
	
	/**
	 * Opens a rename dialog pre-filled with the category's name; a blank name toasts and a
	 * rejected update shows the same-name toast, both leaving the dialog open.
	 */
	private void renameCategory(final String categoryUUID)
	{
		if (reNamedlg != null)
		{
			reNamedlg.dismiss();				
			reNamedlg = null;
		}	
		
		// The catalog must exist; the edit is made on the item returned by copy() and handed to
		// updateCatalog.
		final CatalogItem selectedItem = mTagListMgr.getCatalogItemByUUID(categoryUUID).copy();
		
		
		reNamedlg = new NameInputDialog(this);
		reNamedlg.init(R.string.rename, selectedItem.getName(), PictureNoteGlobalDef.CATEGORY_NAME_MAX_LENGTH, new NameInputDialog.NameInputCallback() {
			
			@Override
			public void onNameInput(String name) {
				if ((name == null) || (name.trim().length() == 0))
				{
					mToast.Toast(R.string.null_shelf);
				}
				else
				{
					selectedItem.setName(name);
					
					if (mTagListMgr.updateCatalog(selectedItem) == false)
					{
						mToast.Toast(R.string.same_name_shelf);
					}
					else
					{
						// The title is refreshed before the menu so both show the new name.
						synUITitleName();
						reNamedlg.dismiss();
						synCatalogMenu();
						
						FlurryAgent.logEvent("Rename Category");
					}
				}
			}
			
		});

		reNamedlg.show();
		
	}
	
	/**
	 * Removes the note's database entry by its id cast to int and returns that id.
	 */
	private int DeleteInDB(NoteListItem noteItem)
	{		
		int ID = (int) noteItem.getNoteID();
		mNoteListMgr.removeNoteItemByID(ID);
		
		return ID;
	}
	
	/**
	 * Opens the attribute screen with the note's title, UUID string and id; its return refreshes
	 * the menu counts.
	 */
	private void intentToNoteAttribute(NoteListItem noteItem)
	{
		Intent i = new Intent();
		
		String jsPDFTitle = noteItem.getNoteName();
		String jsWorkSpaceName = UTILS.getStringFromUUID(noteItem.getUUID());
		i.setClass(this, NoteAttribute.class);
		i.putExtra("NoteTitle", jsPDFTitle);
		i.putExtra("workspacename", jsWorkSpaceName);
		i.putExtra("workspaceid", Integer.toString((int) noteItem.getNoteID()));			
		startActivityForResult(i, PictureNoteGlobalDef.REQUEST_CODE_OPEN_NOTEATTRIBUTE);	
	}
	
	/**
	 * Gives the media manager this activity's handler; called on every resume.
	 */
	private void setHandlerToMediaMgr()
	{
		if (mMediaMgr != null)
		{
			mMediaMgr.setHandler(mHandler);
		}
	}
	
	/**
	 * Registers once; a second call does nothing while the field is set.
	 */
	private void registerReceiver()
	{
		if (mReceiver == null)
		{
			mReceiver = new SDCardBroadcastReceiver();
			RegisterSystemEventReceiver(mReceiver);
		}
	}
	
	/**
	 * Clears the field after unregistering so a later register call works again.
	 */
	private void unregisterReceiver()
	{
		if (mReceiver != null)
		{
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}
	
	private void RegisterSystemEventReceiver(BroadcastReceiver receiver)
	{
		if (receiver != null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
			intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
			intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
			intentFilter.addDataScheme("file"); // media actions only match with this scheme
			registerReceiver(receiver, intentFilter);
			
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.provider.Telephony.SMS_RECEIVED");		
			filter.addAction("");
			registerReceiver(receiver, filter);
			
			IntentFilter mmsFilter = new IntentFilter();
			mmsFilter.addAction("android.provider.Telephony.WAP_PUSH_RECEIVED");
		    try
		    {
				mmsFilter.addDataType("application/vnd.wap.mms-message");
				registerReceiver(receiver, mmsFilter);
			}
		    catch (MalformedMimeTypeException e)
		    {
				e.printStackTrace();
			}	 
		    
		}
	}
		
	/**
	 * The category goes into the bundle that onCreate's getState reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Log.d(tag, "onSaveInstanceState!");

		setState(outState);

		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(tag, "onRestoreInstanceState");
	}

	/**
	 * Without a smart bar no options menu is shown; with one, the tool bar is hidden because its
	 * category, add and settings actions come from this menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if (!SmartBarUtils.hasSmartBar())
		{
			return false;
		}
		else
		{
			if (toolBar != null)
			{
				toolBar.setVisibility(View.GONE);
			}
			
		    MenuInflater inflater = getMenuInflater();
		    // The settings entry uses the alert variant while the application reports a version
		    // alert.
		    if (((ExitApplication) getApplication()).isShowVersionAlert())
				inflater.inflate(R.menu.smartbar_notelist_alert_setting, menu);
		    else
		    	inflater.inflate(R.menu.smartbar_notelist, menu);
			
			return super.onCreateOptionsMenu(menu);
		}
		
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.note_menu_category)
		{
			mMenuDrawer.toggleMenu();
		}
		else if (item.getItemId() == R.id.note_menu_add)
		{
			addNote();
		}
		else if (item.getItemId() == R.id.note_menu_settings)
		{
			intentToSettting();
		}
		// Rebuilding the menu after each selection picks up a changed version-alert state.
		invalidateOptionsMenu();
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Starts a new note only when free storage is above the global minimum; the guide counter is
	 * set to 1 and saved first.
	 */
	private void addNote()
	{
		if (UTILS.readSDCardAvailSize() > PictureNoteGlobalDef.MinSDCardSize)
		{
			FlurryAgent.logEvent("Note Creation");
			PictureNoteGlobalDef.FRIST_USE_COUNT = 1;
			SharedPreferences guidePreferences = getSharedPreferences("GuidePage", 0);
			Editor gEditor = guidePreferences.edit();
			gEditor.putInt("mFristUseCount", 1);
			gEditor.commit();

			// The event is logged when all notes or the fixed catalog UUID is selected, the cases
			// where the new note goes to that catalog.
			if (mCurCatalogUUID.equalsIgnoreCase("-1") ||
					mCurCatalogUUID.equalsIgnoreCase("2183DEF5-6AAE-49A8-B057-71725C746B55"))
				FlurryAgent.logEvent("Create Note In Category of Others");
		
			// Id 0 takes intentToPageList's new-note path.
			intentToPageList(0);
		}
		else
		{
			mToast.Toast(R.string.toast_no_enough_space);
		}	
	}
	
	/**
	 * Mode 0 is MODE_PRIVATE, so these preferences belong to this app only.
	 */
	protected SharedPreferences getUserSharedPreferences()
	{
		final String filename = "SettingFile";
		return getSharedPreferences(filename, 0);
	}

	/**
	 * Reads user settings into the global definitions and this activity; defaults are enhance mode
	 * 1, the A4 landscape PDF size, menu on the left, list view, menu hidden and all notes. The
	 * camera settings keep their current values as defaults.
	 */
	protected void retrieveUserCustom()
	{
		Log.d(tag, "retrieveUserCustom begin!");
		final String enhance = "default_enhance_mode";

		SharedPreferences setting = getUserSharedPreferences();
		PictureNoteGlobalDef.DEFAULT_ENHANCE_MODE = setting.getInt(enhance, 1);
		PictureNoteGlobalDef.DEFAULT_PDF_SIZE = setting.getString("default_pdf_size", 
				"pdf_size_a4_lanscape");
		PictureNoteGlobalDef.DEFAULT_CATEGORY_ALIGN_RIGHT = setting.getBoolean("default_category_align_right", false);
		PictureNoteGlobalDef.CAMERA_ANTI_SHAKING_OPEN = setting.getBoolean("default_camera_anti_shake_mode", PictureNoteGlobalDef.CAMERA_ANTI_SHAKING_OPEN);
		PictureNoteGlobalDef.CAMERA_SOUND_OPEN = setting.getBoolean("default_camera_sound_mode", PictureNoteGlobalDef.CAMERA_SOUND_OPEN);
		bGridView = setting.getBoolean("isGridView", false);
		
		bMenuShown = setting.getBoolean("is_display_catalog", false);
		mCurCatalogUUID = setting.getString("setting_catalog", "-1");
		
		
		Log.d(tag, "retrieveUserCustom end!");
	}
	
	/**
	 * Saves the grid flag that retrieveUserCustom reads on the next start.
	 */
	private void reserveDisplayMode(boolean bGrid)
	{
		SharedPreferences settingviewMode = getUserSharedPreferences();				
		Editor editor = settingviewMode.edit();
		editor.putBoolean("isGridView", bGrid);
		editor.commit();
	}
	
	private void reserveMenuShown(boolean bMenuShow)
	{
		SharedPreferences settingviewMode = getUserSharedPreferences();				
		Editor editor = settingviewMode.edit();
		editor.putBoolean("is_display_catalog", bMenuShow);
		editor.commit();
	}
	
	/**
	 * Saves the selected category under the key retrieveUserCustom reads as the startup category.
	 */
	private void reserveCategory(String categoryGuid)
	{
		SharedPreferences settingviewMode = getUserSharedPreferences();				
		Editor editor = settingviewMode.edit();
		editor.putString("setting_catalog", categoryGuid);
		editor.commit();
	}
	
	/**
	 * The value saved under this key is the alert flag from checkLastVersion: true means show the
	 * version alert.
	 */
	private void reserveLatestVersionState(boolean isLastVersion)
	{
		SharedPreferences settingviewMode = getUserSharedPreferences();				
		Editor editor = settingviewMode.edit();
		editor.putBoolean("is_lastest_version", isLastVersion);
		editor.commit();
	}
	
	private boolean getLatestVersionState()
	{
		SharedPreferences settingviewMode = getUserSharedPreferences();
		boolean res = settingviewMode.getBoolean("is_lastest_version", false);
		
		return res;
	}
	
	/**
	 * A version state of 0 reuses the stored alert flag; any other state decides it and stores it.
	 * The result is handed to the application.
	 */
	private void checkLastVersion()
	{
		boolean alert;
		ExitApplication app = (ExitApplication) getApplication();		
		int state = app.getLatestVersionState();
		if (state == 0)
		{
			alert = getLatestVersionState();
		}
		else
		{
			// A positive state clears the alert and a negative one sets it; for example -1 gives
			// true, which is saved and shown.
			alert = (state > 0)? false : true;
			reserveLatestVersionState(alert);
		}
		
		app.setNeedUpdateVersion(alert);
	}
	
	/**
	 * Lists the activities that accept plain-text ACTION_SEND intents in the default category.
	 */
	protected List<ResolveInfo> getShareTargets(Activity activity)
	{
		Intent intent = new Intent(Intent.ACTION_SEND, null);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("text/plain");
		
		return activity.getPackageManager().queryIntentActivities(intent, 0);
	}
	
	protected void sendFlurryRecommendWay(String jsRecommendID)
	{
	}
	

}
