/*
 * Shows a note's non-audio pages as a vertically scrolling list of page-shaped previews sized to
 * the note's PDF paper format, with a floating "current/total" page indicator. onCreate takes the
 * workspace name, ID and title from saved state or from the launching intent, loads pages through
 * PageListManager, and copies the non-audio ones into mlistpageItem. It then derives the page box
 * from the PDF size and builds the list, adapter and indicator. The adapter gets each page bitmap
 * from AsyncImageLoader, which is paused, resumed and shut down with the activity. The scroll
 * listener probes a fixed screen point to find the page under it.
 */
package com.arcsoft.arcnote;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.arcnote.utils.ScaleUtils;
import com.arcsoft.arcnote.utils.ToastUtils;
import com.facebook.Settings;

import java.util.ArrayList;
import java.util.List;

public class PDFPreview extends Activity{

	private Handler mHandler = null;
	private ToastUtils mToast = null;
	private NoteListManager mNoteListMgr = null;
	private Intent intent = null;
	private String mjsworkspaceName = null;
	private String mjsNoteTitle = null;
	private int miWorkSpaceID = 0;
	private PageListManager mPageListMgr = null;
	private NoteListItem mNoteItem = null;
	/**
	 * Pixel size of one preview page, set once in onCreate from the PDF size code; every row and
	 * image view in the adapter uses it.
	 */
	int PDFPAGEWIDTH = 0;
	int PDFPAGEHEIGH = 0;
	String tag = "PDFPerview";
	PDFAdapter mpdfadapter = null;
	ListView mpdfList = null;
	private TextView mPageIndex = null;
	private int migetFirstVisiblePosition = 0;
	
	private String PDFPreview_miWorkSpaceID = "PDFPreview_miWorkSpaceID";
	private String PDFPreview_mjsWorkSpaceName = "PDFPreview_mjsWorkSpaceName";
	private String PDFPreview_mjsNoteTitle = "PDFPreview_mjsNoteTitle";
	private String PDFPreview_getFirstVisiblePosition = "PDFPreview_getFirstVisiblePosition";
	
	/**
	 * Screen point probed by pointToPosition in onScroll: centerX is a quarter of the display
	 * width, and centerY2 is used instead of centerY near the end of a landscape-mode list.
	 */
	int centerX = 0;
	int centerY = 0;
	int centerY2 = 0;
	/**
	 * True when the display is at least twice as tall as one page; it controls the invisible
	 * footer and the probe point.
	 */
	private boolean isLandspace = false;
	/**
	 * Only the non-audio pages, in page-manager order; both the adapter and the indicator total
	 * count this list.
	 */
	private List<PageListItem> mlistpageItem = new ArrayList<PageListItem>();
	private AsyncImageLoader asyncImageLoader = null;
	private int ipdfsize = 0;
	
	/**
	 * Writes the identifiers onCreate needs to rebuild the screen, plus the scroll position when
	 * the list exists. If the list was never built, the position key is absent and getState reads
	 * 0.
	 */
	private void setState(Bundle savedState) {
		savedState.putInt(PDFPreview_miWorkSpaceID, miWorkSpaceID);
    	savedState.putString(PDFPreview_mjsWorkSpaceName, mjsworkspaceName);
    	savedState.putString(PDFPreview_mjsNoteTitle, mjsNoteTitle);
    	if(mpdfList != null){
    		migetFirstVisiblePosition = mpdfList.getFirstVisiblePosition();
    		savedState.putInt(PDFPreview_getFirstVisiblePosition, migetFirstVisiblePosition);
    	}
    }

    /**
     * Restores only the plain identifiers; onCreate uses them to look up the page manager and note
     * item again.
     */
    private void getState(Bundle savedState) {

    	Log.e(tag, "getState()");
    	
    	miWorkSpaceID = savedState.getInt(PDFPreview_miWorkSpaceID);
    	mjsworkspaceName = savedState.getString(PDFPreview_mjsWorkSpaceName);
    	mjsNoteTitle = savedState.getString(PDFPreview_mjsNoteTitle);
    	migetFirstVisiblePosition = savedState.getInt(PDFPreview_getFirstVisiblePosition);
    }
	
    @Override
	public void onLowMemory() {
	   Log.d(tag, "onLowMemory");
	   super.onLowMemory();
    }
    
	@Override
	protected void onDestroy() {
		Log.d(tag, "onDestroy begin");
    	// These objects are created only after the storage and note-manager checks pass, so they
    	// can be null here when onCreate finished early.
    	if(asyncImageLoader != null){
    		// The thread pool is stopped before the cache is cleared, so no running load can
    		// refill the cache afterwards.
    		asyncImageLoader.shutdownThreadPool();
    		asyncImageLoader.clearAllCacheBitmap();
    	}
		if(mPageListMgr != null){
			mPageListMgr.destroy();
		}
		super.onDestroy();
		Log.d(tag, "onDestroyEnd");
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ExitApplication appState = ((ExitApplication) getApplicationContext()); 
		appState.addActivity(this); 
		
        // Default theme without a title bar
		setTheme(android.R.style.Theme_DeviceDefault);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ScaleUtils.scaleInit(this,800,480,240);
		initToastUtils();
		initHandler();
		// When UTILS.checkMountedState() reports false, the activity finishes without building any
		// views, leaving the loader and page manager null.
		if(!UTILS.checkMountedState())
		{
			finish();
		}
		else{
		intent = getIntent();
		mNoteListMgr = NoteListManager.getInstance(null);
		if(mNoteListMgr == null){
			Log.e(tag,"OnCreate mNoteListMgr == null !!");
			exitAPP();
		}
		else{
			// Saved state takes priority over the intent, so a recreated activity reopens the same
			// workspace and scroll position.
			if (savedInstanceState != null) {
				getState(savedInstanceState);
				mPageListMgr = PageListManager
						.instance(mjsworkspaceName, this);
				if (mPageListMgr.isneedInit())
					mPageListMgr.initPageItemsFromDB();
				mNoteItem = mNoteListMgr.getNoteItemByID(miWorkSpaceID);
			} else if (intent != null) {
				mjsworkspaceName = intent.getExtras().getString("workspacename");
				mjsNoteTitle = intent.getExtras().getString("NoteTitle");
				mPageListMgr = PageListManager
						.instance(mjsworkspaceName, this);
				if (mPageListMgr.isneedInit())
					mPageListMgr.initPageItemsFromDB();
				// The workspace ID arrives as a string extra and is parsed here; a non-numeric
				// value would make parseInt throw.
				miWorkSpaceID = Integer.parseInt(intent.getExtras()
						.getString("workspaceid"));
				mNoteItem = mNoteListMgr.getNoteItemByID(miWorkSpaceID);
			}
			
			// Audio pages are not part of the PDF
			int lcount = mPageListMgr.getPageNum();
			for (int i = 0; i < lcount; i++) {
				PageListItem iPageItem = mPageListMgr.getPageItemByIndex(i);
				if(!iPageItem.isAudioItem())
					mlistpageItem.add(iPageItem);
			}
			
			// Page size codes: 0..7 portrait, 100..107 landscape
			ipdfsize  = UTILS.getPDF_SIZE(mNoteItem.getPDFSize());
			// Each portrait size fixes the height at scale(600) and derives the width from the
			// paper ratio; each landscape size fixes the width at scale(450) and derives the
			// height. For example, if scale(600) returned 600, A4 would give a width of
			// 600*420/594 = 424, and A4 landscape with a width of 450 would give 450*420/594 =
			// 318.
			if(ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_A4){
				PDFPAGEHEIGH = ScaleUtils.scale(600);
				PDFPAGEWIDTH = PDFPAGEHEIGH*420/594;
			}
			else if(ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_A4_LANS){
				PDFPAGEWIDTH = ScaleUtils.scale(450);
				PDFPAGEHEIGH = PDFPAGEWIDTH*420/594;
			}
			else if(ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_B4){
				PDFPAGEHEIGH = ScaleUtils.scale(600);
				PDFPAGEWIDTH = PDFPAGEHEIGH*PictureNoteGlobalDef.PDF_SIZE_B4_W/PictureNoteGlobalDef.PDF_SIZE_B4_H;
			}
			else if(ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_B4_LANS){
				PDFPAGEWIDTH = ScaleUtils.scale(450);
				PDFPAGEHEIGH = PDFPAGEWIDTH*PictureNoteGlobalDef.PDF_SIZE_B4_W/PictureNoteGlobalDef.PDF_SIZE_B4_H;
			}
			else if(ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_A5){
				PDFPAGEHEIGH = ScaleUtils.scale(600);
				PDFPAGEWIDTH = PDFPAGEHEIGH*PictureNoteGlobalDef.PDF_SIZE_A5_W/PictureNoteGlobalDef.PDF_SIZE_A5_H;
			}
			else if(ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_A5_LANS){
				PDFPAGEWIDTH = ScaleUtils.scale(450);
				PDFPAGEHEIGH = PDFPAGEWIDTH*PictureNoteGlobalDef.PDF_SIZE_A5_W/PictureNoteGlobalDef.PDF_SIZE_A5_H;
			}
			else if(ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_B5){
				PDFPAGEHEIGH = ScaleUtils.scale(600);
				PDFPAGEWIDTH = PDFPAGEHEIGH*PictureNoteGlobalDef.PDF_SIZE_B5_W/PictureNoteGlobalDef.PDF_SIZE_B5_H;
			}
			else if(ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_B5_LANS){
				PDFPAGEWIDTH = ScaleUtils.scale(450);
				PDFPAGEHEIGH = PDFPAGEWIDTH*PictureNoteGlobalDef.PDF_SIZE_B5_W/PictureNoteGlobalDef.PDF_SIZE_B5_H;
			}
			else if(ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_A3){
				PDFPAGEHEIGH = ScaleUtils.scale(600);
				PDFPAGEWIDTH = PDFPAGEHEIGH*PictureNoteGlobalDef.PDF_SIZE_A3_W/PictureNoteGlobalDef.PDF_SIZE_A3_H;
			}
			else if(ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_A3_LANS){
				PDFPAGEWIDTH = ScaleUtils.scale(450);
				PDFPAGEHEIGH = PDFPAGEWIDTH*PictureNoteGlobalDef.PDF_SIZE_A3_W/PictureNoteGlobalDef.PDF_SIZE_A3_H;
			}
			else if(ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_LETTER){
				PDFPAGEHEIGH = ScaleUtils.scale(600);
				PDFPAGEWIDTH = PDFPAGEHEIGH*2159/2794;
			}
			else if(ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_LETTER_LANS){
				PDFPAGEWIDTH = ScaleUtils.scale(450);
				PDFPAGEHEIGH = PDFPAGEWIDTH*2159/2794;
			}
			else if(ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_LEGAL){
				PDFPAGEHEIGH = ScaleUtils.scale(600);
				PDFPAGEWIDTH = PDFPAGEHEIGH*2159/3556;
			}
			else if(ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_LEGAL_LANS){
				PDFPAGEWIDTH = ScaleUtils.scale(450);
				PDFPAGEHEIGH = PDFPAGEWIDTH*2159/3556;
			}
			else if(ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_LEDGER){
				PDFPAGEHEIGH = ScaleUtils.scale(600);
				PDFPAGEWIDTH = PDFPAGEHEIGH*279/432;
			}
			else if(ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_LEDGER_LANS){
				PDFPAGEWIDTH = ScaleUtils.scale(450);
				PDFPAGEHEIGH = PDFPAGEWIDTH*279/432;
			}
			// Caps the page width at the scaled 480 reference width.
			int wtemp = ScaleUtils.scale(480);
			if(PDFPAGEWIDTH > wtemp)
			{
				PDFPAGEWIDTH =  PDFPAGEWIDTH*wtemp/PDFPAGEWIDTH;
				PDFPAGEHEIGH =  PDFPAGEHEIGH*wtemp/PDFPAGEWIDTH;
			}
			// The loader decodes to the page box minus 20 pixels.
			asyncImageLoader = new AsyncImageLoader(PDFPAGEWIDTH - 20, PDFPAGEHEIGH - 20 ,false);
			Log.d(tag,"PDFPAGEWIDTH = " + PDFPAGEWIDTH + ",PDFPAGEHEIGH = " + PDFPAGEHEIGH);
			RelativeLayout main = new RelativeLayout(this);
			main.setBackgroundColor(0xFF888888);
			setContentView(main);
			centerX = (this.getWindowManager().getDefaultDisplay().getWidth() / 4) ;
			int displayH = this.getWindowManager().getDefaultDisplay().getHeight();
			// Example: with a display height of 800 and a page height of 318, the ratio is 2.5, so
			// centerY = (800-318)/2+10 = 251 and landscape mode is on. With a page height of 600,
			// the ratio is below 2, so centerY = 800/2+10 = 410.
			if((float)displayH/(float)PDFPAGEHEIGH >= (float)2){
				centerY = ((displayH - PDFPAGEHEIGH) / 2 + 10) ;
				isLandspace = true;
			}
			else{
				centerY = ((displayH) / 2 + 10) ;
				isLandspace = false;
			}
			centerY2 = PDFPAGEHEIGH - 20;
			
						
			mpdfadapter = new PDFAdapter();
			mpdfList = new ListView(this);
			if(isLandspace)	
			{
				// Invisible footer so the last page can scroll up to the indicator position
				int footerH = displayH - PDFPAGEHEIGH*2 + 25;
				View footerView = new View(this);
				footerView.setVisibility(View.INVISIBLE);
				AbsListView.LayoutParams listParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, footerH);
				footerView.setLayoutParams(listParam);
				// Passing false for isSelectable keeps the footer from being selected or clicked
				// like a page.
				mpdfList.addFooterView(footerView, null, false);
			}
			// A cache color hint of 0 keeps the list from painting a solid color behind rows while
			// scrolling over the grey background.
			mpdfList.setCacheColorHint(0);
			mpdfList.setDividerHeight(2);
			mpdfList.setAdapter(mpdfadapter);
			// Restores the saved first visible row; on a fresh launch this is 0.
			mpdfList.setSelection(migetFirstVisiblePosition);

			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.FILL_PARENT);
			main.addView(mpdfList, param);

			mPageIndex = new TextView(this);
			mPageIndex.setTextSize(16);
			mPageIndex.setTextColor(Color.WHITE);
			mPageIndex.setBackgroundResource(R.drawable.e_page_bg);
			mPageIndex.setGravity(Gravity.CENTER);
			// The indicator starts at page 1 before any scroll event arrives.
			mPageIndex.setText(" 1/" + mlistpageItem.size() + " ");

			RelativeLayout.LayoutParams pageIndexParam = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			pageIndexParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			pageIndexParam.rightMargin = ScaleUtils.scaleY(47);
			pageIndexParam.topMargin = ScaleUtils.scaleX(65);
			main.addView(mPageIndex, pageIndexParam);
	
			mpdfList.setOnScrollListener(new OnScrollListener(){

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					if (mPageIndex != null) {
						// totalItemCount includes the footer view, so one is subtracted in
						// landscape mode to get the page count.
						int i = totalItemCount;
						int y = 0;
						// The footer is not a page
						if (isLandspace){
							i = i - 1;
						}
						y = centerY;
						// When the first visible row is the third from the end of the landscape
						// list, the probe moves to centerY2 (page height minus 20) so the
						// indicator can still land on the last pages.
						if (isLandspace && (firstVisibleItem == totalItemCount - 3)) {
								y = centerY2;
						}

						// pointToPosition returns a negative value when the probe hits no row, for
						// example a divider, and the text is then left as it was. Example: index 2
						// with five pages shows " 3/5 ".
						int index = view.pointToPosition(centerX, y);
						if (index >= 0) {
							mPageIndex.setText(" " + (index + 1) + "/" + i + " ");
						}
					}
				}

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					Log.d(tag, "Scroll Y = " + mpdfList.getScrollY());
				}	
			});	
		  }
		}
	}
	
	@Override
	protected void onPause() {
		if(asyncImageLoader != null)
			asyncImageLoader.onPause();
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		Settings.publishInstallAsync(this, "YOUR_FACEBOOK_APP_ID");
		// Storage is checked again on every resume, since it can become unavailable while the
		// activity is in the background.
		if(!UTILS.checkMountedState())
		{
			finish();
		}
		else{
		if(asyncImageLoader != null)
		asyncImageLoader.onResume();
		}
	}

	private void initToastUtils() {
		mToast = new ToastUtils(this);
	}
	private void initHandler() {
		// The callback returns false for every message, so the callback itself handles none.
		mHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				return false;
			}
		});
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(tag, "onSaveInstanceState!");
		// The fields are written before super.onSaveInstanceState, so they are in the bundle that
		// onCreate later receives.
		setState(outState);
		super.onSaveInstanceState(outState);
	}
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(tag, "onRestoreInstanceState");
	}	

	
	
	public class PDFAdapter extends BaseAdapter {
		/**
		 * Fixed ID used to find the image view again inside a recycled row layout.
		 */
		int ImageViewID = 1;

		@Override
		public int getCount() {
			return mlistpageItem.size();
		}

		@Override
		public Object getItem(int position) {
			return mlistpageItem.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports ID 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PageListItem item = (PageListItem) getItem(position);
	        String path = null;
			// Uses the page's file path when set, otherwise the path from getOrgialFilePath.
			if(item.getFilePath() != null)
				path = item.getFilePath();
			else 
				path = item.getOrgialFilePath();
				
			RelativeLayout layout = null;		
			ImageView imageView = null;
			// A recycled row already holds an ImageView with ImageViewID, so only its bitmap and
			// tag change. A new row is built at the page box size and centered horizontally.
			if (convertView != null) {
				layout = (RelativeLayout)convertView;
				imageView = (ImageView) layout.findViewById(ImageViewID);
			} else {
				layout = new RelativeLayout(PDFPreview.this);
				
				AbsListView.LayoutParams itemParams = new AbsListView.LayoutParams(
							RelativeLayout.LayoutParams.FILL_PARENT,
							PDFPAGEHEIGH);				
				layout.setLayoutParams(itemParams);
				imageView = new ImageView(PDFPreview.this);
				imageView.setScaleType(ScaleType.FIT_CENTER);
				imageView.setBackgroundColor(Color.WHITE);
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(PDFPAGEWIDTH, PDFPAGEHEIGH);
				param.addRule(RelativeLayout.CENTER_HORIZONTAL);
				imageView.setLayoutParams(param);
				imageView.setId(ImageViewID);
				imageView.setPadding(ScaleUtils.scale(8), ScaleUtils.scale(8), ScaleUtils.scale(8), ScaleUtils.scale(8));
				layout.addView(imageView);
			}
			// The tag lets a late callback check that the view still shows this path
			imageView.setTag(R.id.tag_image_path, path);
			final ImageView targetView = imageView;
			// A non-null return is a bitmap that is ready now and is shown at once. Otherwise the
			// callback may fire later, after this view has been reused for another page, which the
			// tag check guards against.
			Bitmap bitmap = asyncImageLoader.loadBitmap(path,
					new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Bitmap imageBitmap,
								String imagePath) {
							String jsTagPath = (String) targetView
									.getTag(R.id.tag_image_path);
							if (jsTagPath != null
									&& jsTagPath.equals(imagePath)) {
								targetView.setImageBitmap(imageBitmap);
							} else {
								Log.d(tag,"No longer the same path for this image view!"
												+ "View="
												+ String.valueOf(targetView));
							}
						}
					});
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
			
			// Returns true for every event, so each touch on a page row counts as handled by the
			// row.
			layout.setOnTouchListener(new OnTouchListener(){
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});
			return layout;
		}
	}
	/**
	 * Finishes every activity registered with ExitApplication, including this one, which registers
	 * itself in onCreate.
	 */
	public void exitAPP()
		{
			ExitApplication app = (ExitApplication) getApplicationContext();
			app.finishAll();
		}
}
