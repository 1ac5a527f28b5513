/*
 * Shows one note's attributes and lets the user change its tag and its PDF page size. The whole
 * screen is built in code in onCreate: a title bar with a back button, then a scrolling card of
 * rows for name, category, created and modified times, PDF size and tag. The note is fetched from
 * the note list manager using a workspace id taken from the saved state or the launching intent.
 * Each edit writes straight into the shared mNoteItem and is saved through updateNoteItem, and
 * exit saves once more before returning RESULT_OK. Locked notes only show a toast when their
 * editable rows are tapped.
 */
package com.arcsoft.arcnote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.arcsoft.arcnote.NameInputDialog.NameInputCallback;
import com.arcsoft.arcnote.utils.ScaleUtils;
import com.facebook.Settings;
import com.flurry.android.FlurryAgent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NoteAttribute extends ArcNoteActivity{

	/**
	 * Label for the current PDF size; it is handed to the size dialog so the dialog can rewrite it
	 * when the user picks a new size.
	 */
	private TextView pdfRight;
    private String mjsNoteTitle = null;
    private Intent mIntent = null;
    private NoteListItem mNoteItem = null;
    /**
     * Catalog lookup used to turn the note's catalog UUID into the category name, both in onCreate
     * and after the catalog screen returns.
     */
    private CatalogManager mTagCatglogMgr = null;
    private String mjsWorkSpaceName = null;
    private int miWorkSpaceID = 0;
    private TextView categoryRight;
    private NameInputDialog reNamedlg = null;
    private NameInputDialog reTagdlg = null;
    /**
     * Dialog id passed to showDialog and matched in onCreateDialog.
     */
    private final static int DIAGLOG_PDF_SIZE = 1;
    private ImageView mPortrait;
    private ImageView mLandspace;
    /**
     * Orientation state shared with the PDF dialog listener: the dialog reads it through
     * isLandscape and writes it back through onOrientationChanged.
     */
    private boolean isPDFSizeLanscapse = true;
    private String tag = "NoteAttribute";

    /**
     * Bundle keys used by both setState and getState, so the two must keep using the same
     * constants.
     */
    private String NoteAttributet_miWorkSpaceID = "NoteAttributet_miWorkSpaceID";
    private String NoteAttributet_mjsWorkSpaceName = "NoteAttributet_mjsWorkSpaceName";
    private String NoteAttributet_mjsNoteTitle = "NoteAttributet_mjsNoteTitle";

    /**
     * Saves only the three values onCreate needs to find the note again; the note itself is
     * re-fetched, and any edits have already been saved through updateNoteItem.
     */
    private void setState(Bundle state)
    {
    	state.putInt(NoteAttributet_miWorkSpaceID, miWorkSpaceID);
    	state.putString(NoteAttributet_mjsWorkSpaceName, mjsWorkSpaceName);
    	state.putString(NoteAttributet_mjsNoteTitle, mjsNoteTitle);
    }
    
    /**
     * Mirror of setState, called from onCreate when the activity is being recreated; a missing int
     * key gives 0 and a missing string key gives null.
     */
    private void getState(Bundle savedInstanceState)
    {
    	Log.e(tag, "getState()");
    	miWorkSpaceID = savedInstanceState.getInt(NoteAttributet_miWorkSpaceID);
    	mjsWorkSpaceName = savedInstanceState.getString(NoteAttributet_mjsWorkSpaceName);
    	mjsNoteTitle = savedInstanceState.getString(NoteAttributet_mjsNoteTitle);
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
        
    	// The saved state wins over the intent, so a recreated activity keeps the values it saved
    	// even if the intent's extras differ.
    	mIntent = getIntent();
		if(savedInstanceState != null)
		{
			getState(savedInstanceState);
		}
		else if(mIntent != null) 
		{
			Bundle bunde = mIntent.getExtras();
	        mjsNoteTitle = bunde.getString("NoteTitle");
	        mjsWorkSpaceName = bunde.getString("workspacename");
	        // The id arrives as a string extra and is parsed here; a non-numeric value makes
	        // Integer.parseInt throw a NumberFormatException.
	        miWorkSpaceID = Integer.parseInt(bunde.getString("workspaceid"));
		}
        
        mTagCatglogMgr = CatalogManager.getInstance(this);
        initNoteListMgr();
        // Every row below reads from this note item, so it must be loaded before any view is
        // built.
        mNoteItem = mNoteListMgr.getNoteItemByID(miWorkSpaceID);
		
        RelativeLayout main = new RelativeLayout(this);
        main.setBackgroundColor(0xFFEDEDED);
        setContentView(main);
        
        //title bar
        RelativeLayout titleBar = new RelativeLayout(this);
        titleBar.setBackgroundResource(R.drawable.e_title_bar);
        titleBar.setId(ID_TITLE);
        // Fixed scaled height of 72; the back button below is given the same height so it fills
        // the bar vertically.
        LayoutParams param = new LayoutParams(LayoutParams.FILL_PARENT, ScaleUtils.scale(72));
        main.addView(titleBar, param);
        
        //title text
        TextView titleText = new TextView(this);
        titleText.setTextColor(Color.WHITE);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextSize(23);
        titleText.setText(R.string.menu_attribute);
        LayoutParams param1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        param1.addRule(RelativeLayout.CENTER_IN_PARENT);
        titleBar.addView(titleText, param1);
        
        //backButton
        ImageView backBtn = new ImageView(this);
        backBtn.setImageResource(R.drawable.back_btn);
        backBtn.setPadding(ScaleUtils.scale(15),ScaleUtils.scale(9),ScaleUtils.scale(30),ScaleUtils.scale(9));
        LayoutParams param2 = new LayoutParams(ScaleUtils.scale(99), ScaleUtils.scale(72));
        param2.addRule(RelativeLayout.CENTER_VERTICAL);
        param2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        titleBar.addView(backBtn, param2);
        // The back button and the hardware back key both go through exit, so the note is saved
        // either way.
        backBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                exit();
            }
        });
        
        //scrollview
        ScrollView scroll = new ScrollView(this);
        LayoutParams param3 = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        // Placed below the title bar by id; this works only because titleBar was given ID_TITLE
        // above.
        param3.addRule(RelativeLayout.BELOW, titleBar.getId());
        main.addView(scroll, param3);
        
        RelativeLayout layout = new RelativeLayout(this);
        // A ScrollView takes a single direct child, so every row goes into this one
        // RelativeLayout.
        scroll.addView(layout);
        
        //-----attributes
        RelativeLayout attriLayout = new RelativeLayout(this);
        attriLayout.setBackgroundResource(R.drawable.e_setting_bg);
        LayoutParams param4 = new LayoutParams(ScaleUtils.scale(453),LayoutParams.WRAP_CONTENT);
        param4.leftMargin = ScaleUtils.scaleY(13);
        param4.topMargin = ScaleUtils.scaleX(30);
        layout.addView(attriLayout, param4);
        
        // Rows and divider lines appear on screen in the order they are added to this vertical
        // layout, so reordering the addView calls reorders the screen.
        LinearLayout attriLineLayout = new LinearLayout(this);
        attriLineLayout.setOrientation(LinearLayout.VERTICAL);
        LayoutParams param5 = new LayoutParams(ScaleUtils.scale(433),LayoutParams.WRAP_CONTENT);
        param5.addRule(RelativeLayout.CENTER_HORIZONTAL);
        attriLayout.addView(attriLineLayout, param5);
        //File name
        LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        RelativeLayout renameLayout = new RelativeLayout(this);
        attriLineLayout.addView(renameLayout, lparam);
        
        ImageView line1 = new ImageView(this);
        line1.setScaleType(ScaleType.CENTER_CROP);
        line1.setImageResource(R.drawable.e_line);
        LinearLayout.LayoutParams lparam1 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, ScaleUtils.scale(2));
        attriLineLayout.addView(line1, lparam1);
        
        TextView renameLeft = new TextView(this);
        renameLeft.setId(ID_NAME_LEFT);
        renameLeft.setText(R.string.name);
        renameLeft.setTextColor(Color.BLACK);
        renameLeft.setTextSize(18);
        renameLeft.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams param6 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ScaleUtils.scale(85));
        renameLayout.addView(renameLeft, param6);
        
        TextView renameRight = new TextView(this);
        renameRight.setId(ID_NAME_RIGHT);
        // The name comes from the saved or intent title, not from mNoteItem, and this row gets no
        // click listener, so the name is display-only here.
        renameRight.setText(mjsNoteTitle);
        renameRight.setTextColor(Color.rgb(96, 96, 96));
        renameRight.setTextSize(14);
        renameRight.setGravity(Gravity.RIGHT);
        renameRight.setMaxLines(2);
		RelativeLayout.LayoutParams param7 = new RelativeLayout.LayoutParams(ScaleUtils.scaleY(300), LayoutParams.WRAP_CONTENT);
		param7.addRule(RelativeLayout.CENTER_VERTICAL);
		param7.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		renameLayout.addView(renameRight, param7);
        
        //category
        RelativeLayout categoryLayout = new RelativeLayout(this);
        LinearLayout.LayoutParams lparam2 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        attriLineLayout.addView(categoryLayout, lparam2);
        TextView catalog = new TextView(this);
        catalog.setId(ID_CATEGORY_LEFT);
        catalog.setText(R.string.categery);
        catalog.setTextSize(18);
        catalog.setTextColor(Color.BLACK);
        catalog.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams param8 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ScaleUtils.scale(85));
        categoryLayout.addView(catalog, param8);

        //categoryRight
        categoryRight = new TextView(this);
        categoryRight.setMaxLines(2);
        categoryRight.setId(ID_CATEGORY_RIGHT);
        // The catalog UUID is converted to its string form and looked up to get the display name;
        // onActivityResult repeats the same lookup to refresh the label.
        categoryRight.setText(mTagCatglogMgr.getCatalogItemByUUID(UTILS.getStringFromUUID(mNoteItem.getCatalogUUID())).getName());
        categoryRight.setTextColor(Color.rgb(96, 96, 96));
        categoryRight.setTextSize(14);
        categoryRight.setGravity(Gravity.RIGHT);
		RelativeLayout.LayoutParams param9 = new RelativeLayout.LayoutParams(ScaleUtils.scaleY(300), LayoutParams.WRAP_CONTENT);
		param9.addRule(RelativeLayout.CENTER_VERTICAL);
		param9.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		param9.rightMargin = ScaleUtils.scaleY(5);
		categoryLayout.addView(categoryRight, param9);
		
		ImageView line3 = new ImageView(this);
        line3.setImageResource(R.drawable.e_line);
        line3.setScaleType(ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams lparam3 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, ScaleUtils.scale(2));
        attriLineLayout.addView(line3, lparam3);
		
        //time created
        LinearLayout.LayoutParams lparam4 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        RelativeLayout timeCreateLayout = new RelativeLayout(this);
        attriLineLayout.addView(timeCreateLayout, lparam4);
        
        TextView timeCreateLeft = new TextView(this);
        timeCreateLeft.setId(ID_TIMECREATE_LEFT);
        timeCreateLeft.setText(R.string.note_info_timecreated);
        timeCreateLeft.setTextColor(Color.BLACK);
        timeCreateLeft.setTextSize(18);
        timeCreateLeft.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams param10 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ScaleUtils.scale(85));
        timeCreateLayout.addView(timeCreateLeft, param10);
        
        TextView timeCreateRight = new TextView(this);
		timeCreateRight.setId(ID_TIMECREATE_RIGHT);
		// The stored creation time goes through getCurTimeFromGMT and is then formatted with this
		// context's date format; the modified-time row below follows the same path.
		timeCreateRight.setText(UTILS.getDateFormat(UTILS.getCurTimeFromGMT(mNoteItem.getCreatTime()), this));
		timeCreateRight.setTextColor(Color.rgb(96, 96, 96));
		timeCreateRight.setTextSize(14);
		timeCreateRight.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams param11 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ScaleUtils.scale(85));
		param11.addRule(RelativeLayout.CENTER_VERTICAL);
		param11.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		param11.rightMargin = ScaleUtils.scaleY(5);
		timeCreateLayout.addView(timeCreateRight, param11);
        
        ImageView line5 = new ImageView(this);
        line5.setImageResource(R.drawable.e_line);
        line5.setScaleType(ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams lparam5 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, ScaleUtils.scale(2));
        attriLineLayout.addView(line5, lparam5);
        
        //time modified 
        LinearLayout.LayoutParams lparam6 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        RelativeLayout timeModifyLayout = new RelativeLayout(this);
        attriLineLayout.addView(timeModifyLayout, lparam6);
        
        TextView timeModifyLeft = new TextView(this);
        timeModifyLeft.setId(ID_TIMEMODIFY_LEFT);
        timeModifyLeft.setText(R.string.note_info_timemodified);
        timeModifyLeft.setTextColor(Color.BLACK);
        timeModifyLeft.setTextSize(18);
        timeModifyLeft.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams param12 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ScaleUtils.scale(85));
        timeModifyLayout.addView(timeModifyLeft, param12);
        
        TextView timeModifyRight = new TextView(this);
		timeModifyRight.setId(ID_TIMEMODIFY_RIGHT);
		timeModifyRight.setText(UTILS.getDateFormat(UTILS.getCurTimeFromGMT(mNoteItem.getLastEditTime()), this));
		timeModifyRight.setTextColor(Color.rgb(96, 96, 96));
		timeModifyRight.setTextSize(14);
		timeModifyRight.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams param13 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ScaleUtils.scale(85));
		param13.addRule(RelativeLayout.CENTER_VERTICAL);
	    param13.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	    param13.rightMargin = ScaleUtils.scaleY(5);
		timeModifyLayout.addView(timeModifyRight,param13);
		
		ImageView line4 = new ImageView(this);
        line4.setImageResource(R.drawable.e_line);
        line4.setScaleType(ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams lparam7 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, ScaleUtils.scale(2));
        attriLineLayout.addView(line4, lparam7);
        
        //PDF setting
        RelativeLayout pdfLayout = new RelativeLayout(this);
        LinearLayout.LayoutParams lparam8 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        attriLineLayout.addView(pdfLayout, lparam8);
        
        TextView pdfSetting = new TextView(this);
        pdfSetting.setId(ID_PDF_LEFT);
        pdfSetting.setText(R.string.pdf_setting);
        pdfSetting.setTextSize(18);
        pdfSetting.setTextColor(Color.BLACK);
        pdfSetting.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams param14 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param14.topMargin=ScaleUtils.scale(14);
        pdfLayout.addView(pdfSetting, param14);
        
        pdfRight = new TextView(this);
		pdfRight.setId(ID_PDF_RIGHT);
		
		// sizes 0-7 are portrait, 100-107 the matching landscape sizes
		String curPDFSizeText = getResources().getString(R.string.pdf_a4) + getResources().getString(R.string.pdf_portrait);
		// Each case joins a paper name string with either the portrait or the landscape string,
		// for example A4 plus the landscape text for the A4 landscape constant.
		switch(UTILS.getPDF_SIZE(mNoteItem.getPDFSize()))
		{
			case PictureNoteGlobalDef.iPDF_SIZE_A4:
				curPDFSizeText = getResources().getString(R.string.pdf_a4) + getResources().getString(R.string.pdf_portrait);
				break;
			case PictureNoteGlobalDef.iPDF_SIZE_B4:
				curPDFSizeText = getResources().getString(R.string.pdf_b4) + getResources().getString(R.string.pdf_portrait);
				break;
			case PictureNoteGlobalDef.iPDF_SIZE_A5:
				curPDFSizeText = getResources().getString(R.string.pdf_a5) + getResources().getString(R.string.pdf_portrait);
				break;
			case PictureNoteGlobalDef.iPDF_SIZE_B5:
				curPDFSizeText = getResources().getString(R.string.pdf_b5) + getResources().getString(R.string.pdf_portrait);
				break;
			case PictureNoteGlobalDef.iPDF_SIZE_A3:
				curPDFSizeText = getResources().getString(R.string.pdf_a3) + getResources().getString(R.string.pdf_portrait);
				break;
			case PictureNoteGlobalDef.iPDF_SIZE_LETTER:
				curPDFSizeText = getResources().getString(R.string.pdf_letter) + getResources().getString(R.string.pdf_portrait);
				break;
			case PictureNoteGlobalDef.iPDF_SIZE_LEGAL:
				curPDFSizeText = getResources().getString(R.string.pdf_legal) + getResources().getString(R.string.pdf_portrait);
				break;
			case PictureNoteGlobalDef.iPDF_SIZE_LEDGER:
				curPDFSizeText = getResources().getString(R.string.pdf_ledger) + getResources().getString(R.string.pdf_portrait);
				break;
			case PictureNoteGlobalDef.iPDF_SIZE_A4_LANS:
				curPDFSizeText = getResources().getString(R.string.pdf_a4) + getResources().getString(R.string.pdf_lanscape);
				break;
			case PictureNoteGlobalDef.iPDF_SIZE_B4_LANS:
				curPDFSizeText = getResources().getString(R.string.pdf_b4) + getResources().getString(R.string.pdf_lanscape);
				break;
			case PictureNoteGlobalDef.iPDF_SIZE_A5_LANS:
				curPDFSizeText = getResources().getString(R.string.pdf_a5) + getResources().getString(R.string.pdf_lanscape);
				break;
			case PictureNoteGlobalDef.iPDF_SIZE_B5_LANS:
				curPDFSizeText = getResources().getString(R.string.pdf_b5) + getResources().getString(R.string.pdf_lanscape);
				break;
			case PictureNoteGlobalDef.iPDF_SIZE_A3_LANS:
				curPDFSizeText = getResources().getString(R.string.pdf_a3) + getResources().getString(R.string.pdf_lanscape);
				break;
			case PictureNoteGlobalDef.iPDF_SIZE_LETTER_LANS:
				curPDFSizeText = getResources().getString(R.string.pdf_letter) + getResources().getString(R.string.pdf_lanscape);
				break;
			case PictureNoteGlobalDef.iPDF_SIZE_LEGAL_LANS:
				curPDFSizeText = getResources().getString(R.string.pdf_legal) + getResources().getString(R.string.pdf_lanscape);
				break;
			case PictureNoteGlobalDef.iPDF_SIZE_LEDGER_LANS:
				curPDFSizeText = getResources().getString(R.string.pdf_ledger) + getResources().getString(R.string.pdf_lanscape);
				break;
		}
		pdfRight.setText(curPDFSizeText);
		pdfRight.setTextColor(Color.rgb(96, 96, 96));
		pdfRight.setTextSize(14);
		// The bottom padding gives the row its height below the "PDF setting" caption, because
		// this label sits under the caption rather than beside it.
		pdfRight.setPadding(ScaleUtils.scaleY(10), 0, 0, ScaleUtils.scaleY(14));
		RelativeLayout.LayoutParams param15 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param15.addRule(RelativeLayout.BELOW, pdfSetting.getId());
		pdfLayout.addView(pdfRight, param15);
		
		ImageView icon4 = new ImageView(this);
		icon4.setImageResource(R.drawable.setting_icon);
		RelativeLayout.LayoutParams param16 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param16.addRule(RelativeLayout.CENTER_VERTICAL);
		param16.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		param16.rightMargin = ScaleUtils.scaleY(5);
		pdfLayout.addView(icon4, param16);
		
		// The whole row is clickable, not just the settings icon.
		pdfLayout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(mNoteItem.isLock())
				{
					mToast.Toast(R.string.toast_locked_note);
				}else
				{
					// The first showDialog call for this id goes to onCreateDialog; the activity
					// then keeps that dialog and shows it again on later calls.
					showDialog(DIAGLOG_PDF_SIZE);
				}
			}
			
		});
		ImageView line2 = new ImageView(this);
        line2.setImageResource(R.drawable.e_line);
        line2.setScaleType(ScaleType.CENTER_CROP);
        LinearLayout.LayoutParams lparam9 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, ScaleUtils.scale(2));
        attriLineLayout.addView(line2, lparam9);		
		
		//tag
		RelativeLayout tagLayout = new RelativeLayout(this);
        LinearLayout.LayoutParams lparam10 = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        attriLineLayout.addView(tagLayout, lparam10);
       
        final String tagName = mNoteItem.getTagContent();
     	// Declared final because the tag dialog callbacks below change its layout.
     	final TextView tagLeft = new TextView(this);
     	tagLeft.setId(ID_TAG_LEFT);
     	tagLeft.setText(R.string.tag);
     	tagLeft.setTextColor(Color.BLACK);
     	tagLeft.setTextSize(18);
     	RelativeLayout.LayoutParams param17 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
     	// An empty or whitespace-only tag centres the caption in the row; otherwise the caption
     	// moves to the top so the tag text can sit below it.
     	if(tagName == null || tagName.trim().length() == 0)
     	{
     		param17.addRule(RelativeLayout.CENTER_VERTICAL);
     	}
     	else
     	{
     		param17.topMargin = ScaleUtils.scale(14);
     	}
     	tagLayout.addView(tagLeft, param17);
     	
     	final TextView tagRight = new TextView(this);
     	tagRight.setId(ID_TAG_RIGHT);
     	// A null tag is shown as empty text, and the check that follows then hides the view.
     	tagRight.setText(tagName == null?"":tagName);
     	tagRight.setTextColor(Color.rgb(96, 96, 96));
     	tagRight.setTextSize(14);
     	tagRight.setPadding(ScaleUtils.scaleY(10), 0, 0, ScaleUtils.scaleY(14));
     	tagRight.setMaxLines(2);
     	RelativeLayout.LayoutParams param18 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
     	param18.addRule(RelativeLayout.BELOW, tagLeft.getId());
     	// The right margin keeps two-line tag text clear of the settings icon on the right.
     	param18.rightMargin = ScaleUtils.scaleY(50);
     	tagLayout.addView(tagRight, param18);
     	if(tagName == null || tagName.trim().length() == 0)
     	{
     		tagRight.setVisibility(View.GONE);
     	}
     	
     	ImageView icon2 = new ImageView(this);
     	icon2.setImageResource(R.drawable.setting_icon);
     	RelativeLayout.LayoutParams param19 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ScaleUtils.scale(85));
		param19.addRule(RelativeLayout.CENTER_VERTICAL);
		param19.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		param19.rightMargin = ScaleUtils.scaleY(5);
		tagLayout.addView(icon2, param19);
		
		// This dialog is created up front so reTagdlg is never null when the click handler calls
		// isShowing or CoseSoftKey uses its edit text.
		reTagdlg = new NameInputDialog(this);
		reTagdlg.init(R.string.name, R.string.input_tag, mNoteItem.getTagContent(), PictureNoteGlobalDef.TAG_NAME_MAX_LENGTH, new NameInputCallback() {
			public void onNameInput(String name) {
                reTagdlg.dismiss();
                mNoteItem.setTagContent(name);
                tagRight.setText(name);
                // An empty result hides the tag text and pads the caption instead; a non-empty
                // result shows the text again with its original padding.
                if(name == null || name.trim().length() == 0)
                {
                	tagRight.setVisibility(View.GONE);
                	tagLeft.setPadding(0, 0, 0, ScaleUtils.scaleY(14));
                }
                else
                {
                	if(name != "")
                	{
                		tagRight.setVisibility(View.VISIBLE);
                		tagLeft.setPadding(0, 0, 0, 0);
                		tagRight.setPadding(ScaleUtils.scaleY(10), 0, 0, ScaleUtils.scaleY(14));

                	}
                }
                // The new tag is saved right away, not only when the screen exits.
                mNoteListMgr.updateNoteItem(mNoteItem);
            }
		});
		
		
		tagLayout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if(mNoteItem.isLock())
				{
					mToast.Toast(R.string.toast_locked_note);
				}else
				{
					// The isShowing check stops a second tap from opening another dialog over the
					// first.
					if(!reTagdlg.isShowing())
					{
						// A new dialog is built on each tap so its field is prefilled with the
						// note's current tag, not the value from when the screen opened.
						reTagdlg =new NameInputDialog(NoteAttribute.this);
						reTagdlg.init(R.string.name, R.string.input_tag, mNoteItem.getTagContent(), PictureNoteGlobalDef.TAG_NAME_MAX_LENGTH, new NameInputCallback() {
							public void onNameInput(String name) {
				                reTagdlg.dismiss();
				                mNoteItem.setTagContent(name);
				                tagRight.setText(name);
				                if(name == null || name.trim().length() == 0)
				                {
				                	tagRight.setVisibility(View.GONE);
				                	// New layout params replace the old ones, so the caption's
				                	// position follows the same rule as in onCreate: centred with
				                	// no tag, top margin with a tag.
				                	RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				                	param.addRule(RelativeLayout.CENTER_VERTICAL);
				                	tagLeft.setLayoutParams(param);
				                }
				                else
				                {
				                	RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				                	param.topMargin = ScaleUtils.scale(14);
			                		tagLeft.setLayoutParams(param);
			                		tagRight.setVisibility(View.VISIBLE);
			                		tagRight.setPadding(ScaleUtils.scaleY(10), 0, 0, ScaleUtils.scaleY(14));
				                }
				                mNoteListMgr.updateNoteItem(mNoteItem);
				            }
						});
						reTagdlg.show();
					}
				}
			}
		});		        
    }
    
    
    @Override
    protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIAGLOG_PDF_SIZE:
			// The activity keeps and reuses the dialog it gets for this id, so this read happens
			// only when the dialog is first created; after that the listener keeps the field up to
			// date.
			isPDFSizeLanscapse = UTILS.getPDF_SIZE_ISLanscapse(mNoteItem.getPDFSize());
			ExitApplication appState=(ExitApplication)getApplicationContext();    
			// the ZH note list variant supplies its own dialog, looked up by reflection
			if(appState.getNotelistClassName().equalsIgnoreCase("com.arcsoft.arcnote.NoteListForHZ"))
		      { 
				try {
					// The class is looked up by name and its getPDFSizeSettingDialog(Context,
					// TextView, PDFSettingListener) method is found by that exact signature.
					Class clazz = Class.forName("com.arcsoft.arcnote.SettingPageForZH");
					 Method method = clazz.getMethod("getPDFSizeSettingDialog",new Class[]{
								Context.class,TextView.class,UTILS.PDFSettingListener.class
						});
					 // The Class object is passed as the receiver and the result is cast to
					 // AlertDialog; the listener acts the same as the one in the default path
					 // below.
					 return (AlertDialog)method.invoke(clazz, new Object[]{this,pdfRight,new UTILS.PDFSettingListener(){

						@Override
						public void onOrientationChanged(boolean isLandscape) {
							isPDFSizeLanscapse = isLandscape;
							
						}

						@Override
						public void onPaperSizeChanged(String newPaperSize) {
							// A new size is saved at once: it is stored on the note, the note is
							// marked changed, and the manager persists it.
							mNoteItem.setPDFSize(newPaperSize);
							mNoteItem.setChanged(true);
							mNoteListMgr.updateNoteItem(mNoteItem);
						}

						@Override
						public boolean isLandscape() {
							return isPDFSizeLanscapse;
						}

						@Override
						public String getPDFSize() {
							return mNoteItem.getPDFSize();
						}
						 
					 }});
				} catch (ClassNotFoundException e) {
					// Each reflection failure prints its stack trace and breaks out of the switch,
					// so the method returns null instead of falling back to the default dialog.
					e.printStackTrace();
					break;
				} catch (NoSuchMethodException e) {
					e.printStackTrace();
					break;
				} 
		         catch (IllegalArgumentException e) {
					e.printStackTrace();
					break;
				} catch (IllegalAccessException e) {
					e.printStackTrace();
					break;
				} catch (InvocationTargetException e) {
					e.printStackTrace();
					break;
				} 
		      }
			
			// The default dialog, used whenever the application's note list class name is not the
			// one checked above.
			return SettingPage.getPDFSizeSettingDialog(this,pdfRight,new UTILS.PDFSettingListener() {
				@Override
				public boolean isLandscape() {
					return isPDFSizeLanscapse;
				}

				@Override
				public void onOrientationChanged(boolean isLandscape) {
					isPDFSizeLanscapse = isLandscape;
				}

				@Override
				public String getPDFSize() {
					return mNoteItem.getPDFSize();
				}

				@Override
				public void onPaperSizeChanged(String newPaperSize) {
					mNoteItem.setPDFSize(newPaperSize);
					mNoteItem.setChanged(true);
					mNoteListMgr.updateNoteItem(mNoteItem);
				}
			});
		}
		// Ids other than DIAGLOG_PDF_SIZE, and failures in the reflection path, end up here.
		return null;
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Only a successful return from the catalog screen refreshes the label; the category is
    	// read again from the note's catalog UUID.
    	if(resultCode == RESULT_OK && requestCode == PictureNoteGlobalDef.REQUEST_CODE_OPEN_CATALOG)
    	{
    		categoryRight.setText(mTagCatglogMgr.getCatalogItemByUUID(UTILS.getStringFromUUID(mNoteItem.getCatalogUUID())).getName());
    	}
    }
    
    @Override 
    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
    	// The back key runs exit and returns false; every other key goes to the superclass.
    	if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) 
    	{
    		exit();
    	}
    	else
    		return super.onKeyUp(keyCode, event);
    	
    	return false;
    }
	/**
	 * Saves the note, sets RESULT_OK for the screen that started this one, and then finishes.
	 */
	private void exit()
    {
    	mNoteListMgr.updateNoteItem(mNoteItem);
    	setResult(RESULT_OK);
    	finish();
    }
	
	protected void onResume() {
		super.onResume();
        ((ExitApplication) getApplicationContext()).setCurrentActivity(this);
        Settings.publishInstallAsync(this, "YOUR_FACEBOOK_APP_ID");
        // If UTILS.checkMountedState returns false, the activity finishes as soon as it resumes.
        if(!UTILS.checkMountedState()){
    		finish();
    	}
	}
	
	@Override
	protected void onPause() {
		// Hides the soft keyboard before the dialog is dismissed, so the keyboard does not stay on
		// screen after pausing.
		if(reNamedlg != null && reNamedlg.isShowing())
		{
			CoseSoftKey();
			reNamedlg.dismiss();
		}
		super.onPause();
	}
	
	@Override
	protected void onStart() {
		Log.d(tag, "onStart");
		super.onStart();
		// Starts an analytics session that onStop ends, so the two calls stay paired across start
		// and stop.
		FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
	}
	 
	@Override
	protected void onStop() {
		Log.d(tag, "onStop");
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	/**
	 * Uses the tag dialog's edit text only to get a window token for hiding the keyboard, so
	 * reTagdlg must not be null when this runs.
	 */
	public void CoseSoftKey(){
			  InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			  imm.hideSoftInputFromWindow(reTagdlg.mEditText.getWindowToken(), 0); 
	}	
	
	@Override
	protected void onDestroy() {
		// Closes a tag dialog that is still open before the activity is destroyed, so its window
		// does not outlive the activity.
		if(reTagdlg != null && reTagdlg.isShowing())
		{
			CoseSoftKey();
			reTagdlg.dismiss();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(tag, "onSaveInstanceState!");
		// Writes the fields before the superclass call; onCreate reads them back through getState.
		setState(outState);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Nothing is restored here because onCreate has already read the saved bundle.
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(tag, "onRestoreInstanceState");
	}
	
	/**
	 * Fixed view ids; RelativeLayout rules such as BELOW need the anchor view to have an id, for
	 * example the scroll view sits below ID_TITLE and pdfRight below ID_PDF_LEFT.
	 */
	private final int ID_CATALOG_ID = 1;
	private final int ID_TITLE = 2;
	private final int ID_NAME_LEFT = 30;
	private final int ID_NAME_RIGHT = 31;
	private final int ID_TAG_LEFT = 40;
	private final int ID_TAG_RIGHT = 41;
	private final int ID_CATEGORY_LEFT = 50;
	private final int ID_CATEGORY_RIGHT = 51;
	private final int ID_PDF_LEFT = 60;
	private final int ID_PDF_RIGHT = 61;
	private final int ID_TIMECREATE_LEFT = 70;
	private final int ID_TIMECREATE_RIGHT = 71;
	private final int ID_TIMEMODIFY_LEFT = 80;
	private final int ID_TIMEMODIFY_RIGHT = 81;
	private final int ID_SIZE_LEFT = 90;
	private final int ID_SIZE_RIGHT = 91;
}
