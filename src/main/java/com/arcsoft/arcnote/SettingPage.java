/*
 * Builds a settings screen entirely in code and keeps each choice in two places: static fields of
 * PictureNoteGlobalDef and the "SettingFile" shared preferences. Preferences are written on every
 * change and once more in onDestroy. Rows open managed dialogs through showDialog and
 * onCreateDialog, or start the about and feedback pages. The update row asks the Agent for version
 * data and starts a 35-second Timer at the same time; the agent's answer reaches the main thread
 * on mHandler and the timeout on mTempHandler, and the two coordinate through the static flags
 * mUpdateVersion and mInternetCheckCount. The static getPDFSizeSettingDialog builds the paper size
 * and orientation picker and keeps all its state behind a UTILS.PDFSettingListener, so any Context
 * can reuse it.
 */
package com.arcsoft.arcnote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.arcsoft.arcnote.ipm.Agent;
import com.arcsoft.arcnote.utils.ScaleUtils;
import com.arcsoft.arcnote.widget.CommonRadioButton;
import com.arcsoft.ipmcore.utils.JUtils;
import com.facebook.Settings;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity whose whole view tree is created in onCreate. The subtitle views curEnhance and
 * curPDFSize are kept as fields so the dialogs can rewrite a row's second line right after the
 * user picks a value.
 */
public class SettingPage extends Activity{
    private static final String tag = "SettingPage";
	/**
	 * Ids for showDialog, switched on in onCreateDialog. They must stay distinct from
	 * DIAGLOG_UPDATE_INFO and DIAGLOG_UPDATE_ERR below, which share the same id space.
	 */
	final private static int DIAGLOG_ENHANCE_MODE = 1;
	final private static int DIAGLOG_PDF_SIZE = 2;
    /**
     * Static, so it is shared by every instance of this page and outlives any one of them. The
     * timeout toast is shown only while it is below 1. It is raised by that toast and by the first
     * creation of the update error dialog, and reset to 0 on each update click and in onPause.
     */
    private static int mInternetCheckCount = 0;//网络检查次数
    /**
     * Static flag set to true when the agent answers that no newer version exists, which keeps the
     * later timeout from also reporting a connection error. It is reset to false on each update
     * click and in detectNewVersion.
     */
    private static boolean mUpdateVersion = false;//是否已经更新

	/**
	 * Message.what codes posted by mAgentCallback. They sit far above small values such as the 1
	 * the timer sends, so the two kinds of message cannot be confused. Only
	 * AGENT_ACTIVITY_NEWVERSION is acted on; the update dialog ids reuse the same base.
	 */
	final private static int AGENT_ACTIVITY_MSG_BASE = 0x7fff3000;
	final private static int AGENT_ACTIVITY_ADVERTISEMENT = AGENT_ACTIVITY_MSG_BASE + 2;
	final private static int AGENT_ACTIVITY_NEWVERSION = AGENT_ACTIVITY_MSG_BASE + 1;
	final private static int AGENT_ACTIVITY_PUSHPRODUCTS = AGENT_ACTIVITY_MSG_BASE + 3;
	final private static int AGENT_ACTIVITY_FEEDBACK = AGENT_ACTIVITY_MSG_BASE + 4;
	final private static int DIAGLOG_UPDATE_INFO = AGENT_ACTIVITY_MSG_BASE + 16;
	final private static int DIAGLOG_UPDATE_ERR = AGENT_ACTIVITY_MSG_BASE + 17;
	private ImageView mPortrait;
	private ImageView mLandspace;

    /**
     * Margins in design units; every use passes them through ScaleUtils.scaleY, so the pixel
     * result depends on the screen.
     */
    final private int vertOffset = 8;
    final private int leftOffset1 = 10;
    final private int leftOffset2 = 20;
    /**
     * Row heights before scaling: heightL for the two rows that show a title plus a subtitle,
     * heightS for the single-line rows.
     */
    final private int heightL = 90;
    final private int heightS = 85;
    
    /**
     * Both stay null until onCreate builds the rows. The enhance dialog checks curEnhance for null
     * before writing to it.
     */
    private TextView curEnhance = null;
    private TextView curPDFSize = null;
    /**
     * Created in initHandler. It receives the Messages that mAgentCallback packs from the Agent's
     * results.
     */
    private Handler mHandler = null;
    /**
     * Set by handleNewVersion just before DIAGLOG_UPDATE_INFO is shown, and cleared by either
     * button of that dialog. onCreateDialog builds no dialog for that id while it is null.
     */
    private Map<String, Object> mUpdateInfoMap = null;
    /**
     * Integer form of the stored size key, from UTILS.getPDF_SIZE. It is used only to choose the
     * initial subtitle text in onCreate.
     */
    private int pdfsize = 0;
    /**
     * Orientation state that the PDF dialog reads through isLandscape and writes through
     * onOrientationChanged. It is reloaded from DEFAULT_PDF_SIZE just before that dialog is built.
     */
    private boolean isPDFSizeLanscapse = true;
	@Override
    public void onLowMemory() {
        Log.d(tag, "onLowMemory");
		super.onLowMemory();
	}
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_DeviceDefault);
		// Window features must be requested before setContentView adds content; Android throws if
		// the order is reversed.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Add this activity to the ExitApplication activity list
        ExitApplication appState = ((ExitApplication)this.getApplicationContext());
        appState.addActivity(this);
		RelativeLayout main = new RelativeLayout(this);
		main.setBackgroundColor(0xffededed);
		main.setBackgroundResource(R.drawable.e_bg);
		setContentView(main);
		
		// 初始化自适应类
		ScaleUtils.scaleInit(this, 800, 480, 240);
        // An unmounted storage state ends the page at once. The early return also skips
        // initHandler, so mHandler stays null on that path.
        if(!UTILS.checkMountedState())
        {
            finish();
            return ;
        }         
		// The handler exists before any update check can start. mAgentCallback posts to it, and
		// that callback is only handed to the Agent later, in detectNewVersion.
		initHandler();
		Agent.Instance().onCreate(this);
		
		RelativeLayout titleBar = new RelativeLayout(this);
		titleBar.setBackgroundResource(R.drawable.e_title_bar);
		// A non-zero id lets the scroll view use the BELOW rule against the title bar.
		titleBar.setId(1);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScaleUtils.scale(72));
		main.addView(titleBar, param);
		
		//设置文本标题
		TextView titleText = new TextView(this);
		titleText.setTextColor(Color.WHITE);
		titleText.setGravity(Gravity.CENTER);
		titleText.setTextSize(25);
		titleText.setText(R.string.settings);
		RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param1.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleBar.addView(titleText, param1);
		
		//设置返回按钮
		ImageView backBtn = new ImageView(this);
		backBtn.setImageResource(R.drawable.back_btn);
		backBtn.setPadding(ScaleUtils.scale(15), ScaleUtils.scale(9), ScaleUtils.scale(30), ScaleUtils.scale(9));
		RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(ScaleUtils.scale(99), ScaleUtils.scale(72));
		param2.addRule(RelativeLayout.CENTER_VERTICAL);
		param2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		titleBar.addView(backBtn, param2);
		// Back only finishes the page; the settings are written again in onDestroy.
		backBtn.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                finish();
            }});
		
		// 纵向布局视图
		ScrollView scroll = new ScrollView(this);
		RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		param3.addRule(RelativeLayout.BELOW, titleBar.getId());
		main.addView(scroll, param3);

		LinearLayout  layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		//设置增强模式选项
		LinearLayout.LayoutParams  lParams = new  LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScaleUtils.scale(heightL)); 
		RelativeLayout enhanceFrame = new RelativeLayout(this);
		enhanceFrame.setBackgroundResource(R.drawable.gridbg);
		layout.addView(enhanceFrame, lParams);
		
		LinearLayout enhanceLayout = new LinearLayout(this);
		enhanceLayout.setOrientation(LinearLayout.VERTICAL);
		
        ImageView icon1 = new ImageView(this);
        icon1.setImageResource(R.drawable.setting_icon);
        RelativeLayout.LayoutParams param4 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        param4.addRule(RelativeLayout.CENTER_VERTICAL);
        param4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        param4.rightMargin = ScaleUtils.scaleY(22);
        enhanceFrame.addView(icon1,param4);
        
        
        RelativeLayout.LayoutParams param5 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        param5.addRule(RelativeLayout.CENTER_VERTICAL);
        enhanceFrame.addView(enhanceLayout,param5);
        
        TextView enhanceTitle = new TextView(this);
        enhanceTitle.setText(R.string.turning_title);
        enhanceTitle.setTextColor(0xff000000);
        enhanceTitle.setTextSize(18);
        enhanceTitle.setGravity(Gravity.BOTTOM);
        LinearLayout.LayoutParams lParams1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        lParams1.topMargin = ScaleUtils.scaleY(vertOffset);
        lParams1.leftMargin = ScaleUtils.scaleY(leftOffset1);
        enhanceLayout.addView(enhanceTitle,lParams1);
        
        curEnhance = new TextView(this);        
        curEnhance.setTextColor(0xff606060);
        curEnhance.setTextSize(14);
        curEnhance.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams lParams2 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        lParams2.bottomMargin = ScaleUtils.scaleY(vertOffset);
        lParams2.leftMargin = ScaleUtils.scaleY(leftOffset2);
        enhanceLayout.addView(curEnhance,lParams2);
        
        //设置初始化增强模式
        String curEnhanceText = getResources().getString(R.string.turning_high);
        switch (PictureNoteGlobalDef.DEFAULT_ENHANCE_MODE)
        {
        	case PictureNoteGlobalDef.ENHANCE_MODE_NORMAL:
        		curEnhanceText = getResources().getString(R.string.turning_normal);
        		break;
        	case PictureNoteGlobalDef.ENHANCE_MODE_HIGH:
        		curEnhanceText = getResources().getString(R.string.turning_high);
        		break;
        	case PictureNoteGlobalDef.ENHANCE_MODE_GRAY:
        		curEnhanceText = getResources().getString(R.string.turning_gray);
        		break;
        }
        curEnhance.setText(curEnhanceText);
            
        enhanceFrame.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {   
                // Managed dialog: the Activity calls onCreateDialog only the first time an id is
                // shown and reuses that Dialog afterwards. Code in onCreateDialog therefore runs
                // once per id for the life of this page.
                showDialog(DIAGLOG_ENHANCE_MODE);
            }
        });
        
        //设置横线
        ImageView line = new ImageView(this);
        line.setScaleType(ScaleType.CENTER_CROP);
        line.setImageResource(R.drawable.e_line);
        LinearLayout.LayoutParams lParams3 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
        lParams3.gravity = Gravity.LEFT;
        layout.addView(line, lParams3);
                
        
        //设置PDF尺寸
        RelativeLayout pdfSizeFrame = new RelativeLayout(this);
        pdfSizeFrame.setBackgroundResource(R.drawable.gridbg);
    	LinearLayout.LayoutParams lParams4 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ScaleUtils.scale(heightL)); 
		LinearLayout pdfSizeLayout = new LinearLayout(this);
		pdfSizeLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams param6 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		param6.addRule(RelativeLayout.CENTER_VERTICAL);
        pdfSizeFrame.addView(pdfSizeLayout,param6);
        layout.addView(pdfSizeFrame, lParams4);
        
        ImageView icon21 = new ImageView(this);
        icon21.setImageResource(R.drawable.setting_icon);
        RelativeLayout.LayoutParams param7 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        param7.addRule(RelativeLayout.CENTER_VERTICAL);
        param7.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        param7.rightMargin = ScaleUtils.scaleY(22);
        pdfSizeFrame.addView(icon21,param7);
        
        TextView pdfTitle = new TextView(this);
        pdfTitle.setText(R.string.pdf_size);
        pdfTitle.setTextColor(0xff000000);
        pdfTitle.setTextSize(18);
        LinearLayout.LayoutParams lParams5 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
	    lParams5.leftMargin = ScaleUtils.scaleY(leftOffset1);
	    lParams5.topMargin = ScaleUtils.scaleY(vertOffset);
	    pdfSizeLayout.addView(pdfTitle,lParams5);
	    
	    curPDFSize = new TextView(this);
	    curPDFSize.setTextColor(0xff606060);
	    curPDFSize.setTextSize(14);
	    // A4 portrait is the fallback text for any size value the switch below does not list.
	    String curPDFSizeText = getResources().getString(R.string.pdf_a4) + getResources().getString(R.string.pdf_portrait);
	    // Turns the stored size key into one of sixteen integer constants: eight paper sizes, each
	    // portrait or landscape. The switch then joins the size name with the matching orientation
	    // word.
	    pdfsize= UTILS.getPDF_SIZE(PictureNoteGlobalDef.DEFAULT_PDF_SIZE) ;	    
	    switch(pdfsize)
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
	    curPDFSize.setText(curPDFSizeText);

	    LinearLayout.LayoutParams lParams6 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
	    lParams6.leftMargin = ScaleUtils.scaleY(leftOffset2);
	    lParams6.bottomMargin = ScaleUtils.scaleY(vertOffset);
	    pdfSizeLayout.addView(curPDFSize,lParams6);
	    
	    pdfSizeFrame.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {   
            	// Same managed-dialog rule as the enhance row: the picker is built once, so its
            	// radio states come from the size stored at that first opening.
            	showDialog(DIAGLOG_PDF_SIZE);
            }
        });
        
      //设置横线
	    ImageView line1 = new ImageView(this);
	    line1.setScaleType(ScaleType.CENTER_CROP);
	    line1.setImageResource(R.drawable.e_line);
	    LinearLayout.LayoutParams lParams7 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
	    layout.addView(line1, lParams7);
	    
	  //设置防抖视图选项
		SharedPreferences settingviewMode = getSharedPreferences("SettingFile", 0);
		PictureNoteGlobalDef.CAMERA_ANTI_SHAKING_OPEN = settingviewMode.getBoolean(
				"default_camera_anti_shake_mode",
				PictureNoteGlobalDef.CAMERA_ANTI_SHAKING_OPEN);
		// The anti-shake row appears only on API 14 and later. On older versions neither the row
		// nor its divider is added.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			RelativeLayout antiShakeLayout = new RelativeLayout(this);
			antiShakeLayout.setBackgroundResource(R.drawable.gridbg);
			TextView antiShakeText = new TextView(this);
			antiShakeText.setText(R.string.camera_anti_shaking_switch);
			antiShakeText.setTextColor(0xff000000);
			antiShakeText.setTextSize(18);
			antiShakeText.setGravity(Gravity.CENTER_VERTICAL);
			RelativeLayout.LayoutParams param8 = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			param8.leftMargin = ScaleUtils.scaleY(leftOffset1);
			antiShakeLayout.addView(antiShakeText, param8);
			LinearLayout.LayoutParams lParams8 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
		    		ScaleUtils.scale(heightS));	    
		    layout.addView(antiShakeLayout, lParams8);	
		    
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				CheckBox antishakeCheckBox = new CheckBox(this);
				antishakeCheckBox.setButtonDrawable(R.drawable.checkbox_btn);
				RelativeLayout.LayoutParams param9 = new RelativeLayout.LayoutParams(
						ScaleUtils.scale(34), ScaleUtils.scale(34));
				param9.addRule(RelativeLayout.CENTER_VERTICAL);
				param9.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				param9.rightMargin = ScaleUtils.scaleY(22);
				antiShakeLayout.addView(antishakeCheckBox, param9);	
				antishakeCheckBox.setChecked(PictureNoteGlobalDef.CAMERA_ANTI_SHAKING_OPEN);
				
				antishakeCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener(){
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){ 
						PictureNoteGlobalDef.CAMERA_ANTI_SHAKING_OPEN = isChecked;
						SharedPreferences settingviewMode = getSharedPreferences("SettingFile", 0);
						Editor editor = settingviewMode.edit();
						editor.putBoolean(
							"default_camera_anti_shake_mode",
							PictureNoteGlobalDef.CAMERA_ANTI_SHAKING_OPEN);	
						editor.commit();
					} 
				}); 
			} else {
				// Switch exists from API 14 on, which the enclosing version check guarantees.
				Switch antishakeButton = new Switch(this);  
				antishakeButton.setTextOn("ON");  
				antishakeButton.setTextOff("OFF");
				antishakeButton.setTextColor(Color.WHITE);
				RelativeLayout.LayoutParams param9 = new RelativeLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				param9.addRule(RelativeLayout.CENTER_VERTICAL);
				param9.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				param9.rightMargin = ScaleUtils.scaleY(22);
				antiShakeLayout.addView(antishakeButton, param9);
				antishakeButton.setChecked(PictureNoteGlobalDef.CAMERA_ANTI_SHAKING_OPEN);
				
				antishakeButton.setOnCheckedChangeListener(new OnCheckedChangeListener(){
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Writes the global and commits at once, so code reading the flag sees the
						// change without waiting for onDestroy. commit writes synchronously.
						PictureNoteGlobalDef.CAMERA_ANTI_SHAKING_OPEN = isChecked;
						SharedPreferences settingviewMode = getSharedPreferences("SettingFile", 0);
						Editor editor = settingviewMode.edit();
						editor.putBoolean(
								"default_camera_anti_shake_mode",
								PictureNoteGlobalDef.CAMERA_ANTI_SHAKING_OPEN);
						editor.commit();
					}           
				});
			}
			ImageView line2 = new ImageView(this);
			line2.setScaleType(ScaleType.CENTER_CROP);
			line2.setImageResource(R.drawable.e_line);
			LinearLayout.LayoutParams lParams9 = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layout.addView(line2, lParams9);
		}
		//设置相机声音显示视图选项
		RelativeLayout cameraSoundLayout = new RelativeLayout(this);
		cameraSoundLayout.setBackgroundResource(R.drawable.gridbg);
		TextView soundSwitchText = new TextView(this);
		soundSwitchText.setText(R.string.camera_sound_switch);
		soundSwitchText.setTextColor(0xff000000);
		soundSwitchText.setTextSize(18);
		soundSwitchText.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams param8 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
		param8.leftMargin = ScaleUtils.scaleY(leftOffset1);
		cameraSoundLayout.addView(soundSwitchText, param8);
	    LinearLayout.LayoutParams lParams8 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
	    		ScaleUtils.scale(heightS));	
	    layout.addView(cameraSoundLayout, lParams8);
		// Same load rule as anti-shake: the stored value wins, and the current global is only the
		// default.
		PictureNoteGlobalDef.CAMERA_SOUND_OPEN = settingviewMode.getBoolean(
				"default_camera_sound_mode",
				PictureNoteGlobalDef.CAMERA_SOUND_OPEN);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			CheckBox soundCheckBox = new CheckBox(this);
			soundCheckBox.setButtonDrawable(R.drawable.checkbox_btn);
			RelativeLayout.LayoutParams param9 = new RelativeLayout.LayoutParams(ScaleUtils.scale(34),  
					ScaleUtils.scale(34));
			param9.addRule(RelativeLayout.CENTER_VERTICAL);
			param9.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			param9.rightMargin = ScaleUtils.scaleY(22);
			cameraSoundLayout.addView(soundCheckBox, param9);
			soundCheckBox.setChecked(PictureNoteGlobalDef.CAMERA_SOUND_OPEN);
			
			soundCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener(){
				public void onCheckedChanged(CompoundButton buttonView,boolean isChecked){
					PictureNoteGlobalDef.CAMERA_SOUND_OPEN = isChecked;
					// Only turning the sound off shows the toast, placed at the top with a
					// 200-pixel vertical offset. Turning it on is silent.
					if (PictureNoteGlobalDef.CAMERA_SOUND_OPEN == false) {
			        	Toast toast = Toast.makeText(getApplicationContext(), R.string.camera_sound_toast, 
			        			Toast.LENGTH_SHORT);
			        	toast.setGravity(Gravity.TOP, 0, 200);
			        	toast.show();
					}
					SharedPreferences settingviewMode = getSharedPreferences("SettingFile", 0);
					Editor editor = settingviewMode.edit();
					editor.putBoolean(
							"default_camera_sound_mode",
							PictureNoteGlobalDef.CAMERA_SOUND_OPEN);	
					editor.commit();
				} 
			});
		} else {
			Switch soundComButton = new Switch(this);  
			soundComButton.setTextOn("ON");  
			soundComButton.setTextOff("OFF");
			soundComButton.setTextColor(Color.WHITE);
			RelativeLayout.LayoutParams param9 = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			param9.addRule(RelativeLayout.CENTER_VERTICAL);
			param9.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			param9.rightMargin = ScaleUtils.scaleY(22);
			cameraSoundLayout.addView(soundComButton, param9);
			soundComButton.setChecked(PictureNoteGlobalDef.CAMERA_SOUND_OPEN);
			
			soundComButton.setOnCheckedChangeListener(new OnCheckedChangeListener(){
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					PictureNoteGlobalDef.CAMERA_SOUND_OPEN = isChecked;
					if (PictureNoteGlobalDef.CAMERA_SOUND_OPEN == false) {
			        	Toast toast = Toast.makeText(getApplicationContext(), R.string.camera_sound_toast, 
			        			Toast.LENGTH_SHORT);
			        	toast.setGravity(Gravity.TOP, 0, 200);
			        	toast.show();
					}
					SharedPreferences settingviewMode = getSharedPreferences("SettingFile", 0);
					Editor editor = settingviewMode.edit();
					editor.putBoolean(
							"default_camera_sound_mode",
							PictureNoteGlobalDef.CAMERA_SOUND_OPEN);
					editor.commit();
				}
			});
		}
	    ImageView line2 = new ImageView(this);
	    line2.setScaleType(ScaleType.CENTER_CROP);
	    line2.setImageResource(R.drawable.e_line);
	    LinearLayout.LayoutParams lParams9 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
	    layout.addView(line2, lParams9);
        
        //设置更新版本选项
            RelativeLayout updateLayout = new RelativeLayout(this);
            updateLayout.setBackgroundResource(R.drawable.gridbg);
            TextView update = new TextView(this);
            update.setText(R.string.update_new_version);
            update.setTextColor(0xff000000);
            update.setTextSize(18);
            update.setGravity(Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams param9 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
            param9.leftMargin = ScaleUtils.scaleY(leftOffset1);
            updateLayout.addView(update, param9);
            
            ImageView icon3 = new ImageView(this);
            icon3.setImageResource(R.drawable.setting_icon);
            RelativeLayout.LayoutParams param10 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            param10.addRule(RelativeLayout.CENTER_VERTICAL);
            param10.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            param10.rightMargin = ScaleUtils.scaleY(22);
            updateLayout.addView(icon3,param10);
            
            LinearLayout.LayoutParams lParams10 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScaleUtils.scale(heightS));     
            layout.addView(updateLayout, lParams10);
            
            updateLayout.setOnClickListener(new OnClickListener(){
                public void onClick(View v) {
                    // detectNewVersion runs before the flags are reset, which is harmless. The
                    // agent's answer only arrives as a message on mHandler, and the main thread
                    // handles it after this click handler returns. cancelTimeout drops a timer
                    // left by an earlier tap, so only one timeout is ever pending.
                    detectNewVersion();
                    mUpdateVersion = false;
                    mInternetCheckCount = 0;
                    
					cancelTimeout();
					// 超时后提示网络连接错误
					mTimer = new Timer();
					task = new TimerTask(){ 
						public void run(){
							Message msg = new Message();
							msg.what = 1;
							mTempHandler.sendMessage(msg);
						}
					};
					// 35000 ms is 35 seconds. If neither a new version nor a "no new version"
					// answer arrives by then, mTempHandler shows the connection error toast.
					mTimer.schedule(task, 35000);
                }
            });
            
            //设置横线
            ImageView line3 = new ImageView(this);
            line3.setScaleType(ScaleType.CENTER_CROP);
            line3.setImageResource(R.drawable.e_line);
            LinearLayout.LayoutParams lParams11 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            layout.addView(line3, lParams11);

        //设置意见反馈选项
            RelativeLayout feedbackLayout = new RelativeLayout(this);
            feedbackLayout.setBackgroundResource(R.drawable.gridbg);
            TextView feedback = new TextView(this);
            feedback.setText(R.string.feedback);
            feedback.setTextColor(0xff000000);
            feedback.setTextSize(18);
            feedback.setGravity(Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams param11 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
            param11.leftMargin = ScaleUtils.scaleY(leftOffset1);
            feedbackLayout.addView(feedback, param11);
            
            ImageView icon4 = new ImageView(this);
            icon4.setImageResource(R.drawable.setting_icon);
            RelativeLayout.LayoutParams param12 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            param12.addRule(RelativeLayout.CENTER_VERTICAL);
            param12.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            param12.rightMargin = ScaleUtils.scaleY(22);
            feedbackLayout.addView(icon4,param12);
            
            LinearLayout.LayoutParams lParams12 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScaleUtils.scale(heightS));     
            layout.addView(feedbackLayout, lParams12);
            
            feedbackLayout.setOnClickListener(new OnClickListener(){
                public void onClick(View v) {   
                    // Opens the feedback page with a request code from PictureNoteGlobalDef.
                    intentToFeedback();
                }
            });
            
            //设置横线
            ImageView line4 = new ImageView(this);
            line4.setScaleType(ScaleType.CENTER_CROP);
            line4.setImageResource(R.drawable.e_line);
            LinearLayout.LayoutParams lParams13 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            layout.addView(line4, lParams13);
        
        //设置关于选项
            RelativeLayout aboutLayout = new RelativeLayout(this);
            aboutLayout.setBackgroundResource(R.drawable.gridbg);
            TextView about = new TextView(this);
            about.setText(R.string.about);
            about.setTextColor(0xff000000);
            about.setTextSize(18);
            about.setGravity(Gravity.CENTER_VERTICAL);
            RelativeLayout.LayoutParams param13 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
            param13.leftMargin = ScaleUtils.scaleY(leftOffset1);
            aboutLayout.addView(about, param13);
            
            ImageView icon5 = new ImageView(this);
            icon5.setImageResource(R.drawable.setting_icon);
            RelativeLayout.LayoutParams param14 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            param14.addRule(RelativeLayout.CENTER_VERTICAL);
            param14.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            param14.rightMargin = ScaleUtils.scaleY(22);
            aboutLayout.addView(icon5,param14);
            
            LinearLayout.LayoutParams lParams14 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScaleUtils.scale(heightS));     
            layout.addView(aboutLayout, lParams14);
            
            aboutLayout.setOnClickListener(new OnClickListener(){
                public void onClick(View v) {   
                    // Opens the about page in the same way, with its own request code.
                    intentToAbout();
                }
            });
            
            //设置横线
            ImageView line5 = new ImageView(this);
            line5.setScaleType(ScaleType.CENTER_CROP);
            line5.setImageResource(R.drawable.e_line);
            LinearLayout.LayoutParams lParams15 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            layout.addView(line5, lParams15);
            
            // A ScrollView holds a single child, so every row goes into this one vertical
            // LinearLayout, which is attached last.
            scroll.addView(layout);
	}
	
	@Override
	protected void onDestroy()
	{    
		Log.d(tag, "onDestroy begin");
		
		SharedPreferences settingviewMode = getSharedPreferences("SettingFile", 0);
		Editor editor = settingviewMode.edit();
		editor.putInt("default_enhance_mode", PictureNoteGlobalDef.DEFAULT_ENHANCE_MODE);	
		editor.putString("default_pdf_size", PictureNoteGlobalDef.DEFAULT_PDF_SIZE);
		editor.putBoolean("default_category_align_right", PictureNoteGlobalDef.DEFAULT_CATEGORY_ALIGN_RIGHT);
		editor.putBoolean("default_camera_sound_mode", PictureNoteGlobalDef.CAMERA_SOUND_OPEN);
		editor.putBoolean("default_camera_anti_shake_mode", PictureNoteGlobalDef.CAMERA_ANTI_SHAKING_OPEN);
		editor.commit();
			
		super.onDestroy();
		Agent.Instance().onDestroy(this);

	}		
	
    @Override
    protected void onResume()
    {
        super.onResume();
        ((ExitApplication)getApplicationContext()).setCurrentActivity(this);
		Settings.publishInstallAsync(this, "YOUR_FACEBOOK_APP_ID");
        // Storage is checked again on each resume, so a page left open while storage was unmounted
        // closes when the user returns.
        if(!UTILS.checkMountedState())
        {
            finish();
            return ;
        }
    }
    @Override
    protected void onPause(){
		// Dropping the pending timer means no connection-error toast fires after the user leaves.
		// Resetting the count lets the next visit show it again.
		cancelTimeout();
		mInternetCheckCount = 0;
		super.onPause();
		Agent.Instance().onPause(this);
    }
    
    @Override
    protected void onStart() {
        Log.d(tag, "onStart");
        super.onStart();
        // Opens the Flurry session that onStop closes, so the two calls stay paired across start
        // and stop.
        FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_key));
    }
    
    @Override
    protected void onStop() {
        Log.d(tag,"onStop");
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(tag,"onSaveInstanceState!");
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);        
        Log.d(tag,"onRestoreInstanceState");
    }    
    
    /**
     * The callback returns true only for AGENT_ACTIVITY_NEWVERSION. Advertisement, push-product
     * and feedback messages return false, so Handler falls through to its own handleMessage, which
     * does nothing by default.
     */
    private void initHandler(){
        mHandler = new Handler(new Handler.Callback(){
            public boolean handleMessage(Message msg) {
                boolean res = true;
                switch(msg.what)
                {
                    case AGENT_ACTIVITY_NEWVERSION:
                        handleNewVersion(msg);
                        break;
                    default:
                        res = false;
                        break;
                }
                return res;
            }});
    }
    
    /**
     * Created during field initialisation, so it is bound to the looper of the thread that
     * constructs the activity. It handles only what=1 from the timeout task.
     */
    private Handler mTempHandler = new Handler()
	{
		@Override
		public void handleMessage(final Message msg)
		{
			switch (msg.what)
			{
				case 1:
					// Trace: a "no new version" answer sets mUpdateVersion, so nothing shows. A
					// first error dialog has already raised the count to 1, so nothing shows. With
					// no answer at all, the toast shows once and the count becomes 1.
					if(!mUpdateVersion && mInternetCheckCount < 1)
					{
						JUtils.showToast(SettingPage.this,R.string.internet_connect_error);
						mInternetCheckCount++;
					}	
					// Also runs when the toast is suppressed, so the finished timer and its thread
					// are released in every case.
					cancelTimeout();
					break;
			}
			super.handleMessage(msg);
		}
	};
    
    private Timer mTimer = null;
    private TimerTask task = null;

    /** Cancels the pending timeout of an update check, if any. */
    private void cancelTimeout(){
		if(task != null){
		  task.cancel();
		  task = null;
		}
		// Timer.cancel stops the timer thread and purge drops cancelled tasks. Nulling both fields
		// lets later calls skip them, and makes the click handler create new ones.
		if(mTimer != null){
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
    }
    /**
     * arg1 carries the agent's success flag as 1 or 0. Failure shows the error dialog. On success,
     * "isnew" equal to "yes" in any letter case stops the timeout and shows the update dialog. Any
     * other value, including a missing key, shows a toast and sets mUpdateVersion so the timeout
     * stays silent.
     */
    private void handleNewVersion(Message msg){
    	if(msg.arg1 == 0){
    		showDialog(DIAGLOG_UPDATE_ERR);
    	}else{
    		// On the success path the map must be present; a null obj would make map.get throw
    		// NullPointerException.
    		Map<String, Object> map = (Map)msg.obj;
            String isNew = (String)map.get("isnew");
            if(isNew != null && isNew.equalsIgnoreCase("yes")){
            	cancelTimeout();
            	// Stored before showDialog so onCreateDialog can read it. Because the dialog is
            	// managed, only the map present at its first creation ends up in the message.
            	mUpdateInfoMap = map;
            	showDialog(DIAGLOG_UPDATE_INFO);
            }else{
            	JUtils.showToast(SettingPage.this, R.string.update_no_version);
            	mUpdateVersion = true;
            }
    	}
    }

    /**
     * The request codes come from PictureNoteGlobalDef and identify which page was started.
     */
    private void intentToAbout(){
        Intent i = new Intent();
        i.setClass(this, AboutPage.class);
        startActivityForResult(i, PictureNoteGlobalDef.REQUEST_CODE_OPEN_ABOUT);
    }
    
    private void intentToFeedback(){
        Intent i = new Intent();
        i.setClass(this, FeedbackPage.class);
        startActivityForResult(i, PictureNoteGlobalDef.REQUEST_CODE_OPEN_FEEDBACK);
    }
    
    /**
     * Agent.onResume hands mAgentCallback to the Agent, which is how the answer later reaches
     * mHandler. The "checking" toast appears before the request is sent.
     */
    private void detectNewVersion(){
    	mUpdateVersion = false;
    	Agent.Instance().onResume(this, mAgentCallback);
        JUtils.showToast(SettingPage.this, R.string.update_checking);
        Agent.Instance().fetchUpdateVersionURL(this,Boolean.TRUE);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog = null;
        switch(id) {
        	case DIAGLOG_ENHANCE_MODE:
        		
        		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
        		  builder.setTitle(getResources().getString(R.string.select_turning_title));
        		  CharSequence[] items = new CharSequence[]{getResources().getString(R.string.turning_normal), 
        				  getResources().getString(R.string.turning_high), 
        				  getResources().getString(R.string.turning_gray)};
        		  // DEFAULT_ENHANCE_MODE is used directly as the preselected index. The list order
        		  // normal, high, gray must therefore match those mode constants, as the
        		  // item-to-mode mapping below also assumes.
        		  builder.setSingleChoiceItems(items, PictureNoteGlobalDef.DEFAULT_ENHANCE_MODE, new DialogInterface.OnClickListener(){
        			  	// A single-choice click does not close the dialog. The user closes it by
        			  	// touching outside, as allowed below, or with back. Each click saves at
        			  	// once.
        			  	public void onClick(DialogInterface dialog, int item){    				      
        	               if(item == 0){
        	            	   PictureNoteGlobalDef.DEFAULT_ENHANCE_MODE = PictureNoteGlobalDef.ENHANCE_MODE_NORMAL;
        	            	   if(curEnhance != null){
								   curEnhance.setText(getResources().getString(R.string.turning_normal));
        	            	   }
        	            	   notifyFlurryChangeOfDefaultEnhanceMode(PictureNoteGlobalDef.ENHANCE_MODE_NORMAL);
        	            	   Log.d(tag, "ENHANCE_MODE_NORMAL");
        	               }
        	               else if(item == 1){
        	            	   PictureNoteGlobalDef.DEFAULT_ENHANCE_MODE = PictureNoteGlobalDef.ENHANCE_MODE_HIGH;
        	            	   if(curEnhance != null){
							   	   curEnhance.setText(getResources().getString(R.string.turning_high));
        	            	   }
							   notifyFlurryChangeOfDefaultEnhanceMode(PictureNoteGlobalDef.ENHANCE_MODE_HIGH);
        	            	   Log.d(tag, "ENHANCE_MODE_HIGH");
        	               }
        	               else if(item == 2){
        	            	   PictureNoteGlobalDef.DEFAULT_ENHANCE_MODE = PictureNoteGlobalDef.ENHANCE_MODE_GRAY;
        	            	   if(curEnhance != null){
							   curEnhance.setText(getResources().getString(R.string.turning_gray));
        	            	   }
							   notifyFlurryChangeOfDefaultEnhanceMode(PictureNoteGlobalDef.ENHANCE_MODE_GRAY);	
        	            	   Log.d(tag, "ENHANCE_MODE_GRAY");
        	               }
        	               
        	               // Runs for every click, so the current mode is committed even for an
        	               // index outside 0..2 that changed nothing.
        	               SharedPreferences settingviewMode = getSharedPreferences("SettingFile", 0);
        	               Editor editor = settingviewMode.edit();    
        	               editor.putInt("default_enhance_mode", PictureNoteGlobalDef.DEFAULT_ENHANCE_MODE);
        	               editor.commit();
        			  	}
        		  });
        		  dialog = builder.create();
        		  ((AlertDialog) dialog).setCanceledOnTouchOutside(true);
        		  break;
        	case DIAGLOG_PDF_SIZE:
        	{
        		// Reloaded only when the dialog is first built. Later openings reuse the dialog
        		// and keep whatever orientation state it last set.
        		this.isPDFSizeLanscapse = UTILS.getPDF_SIZE_ISLanscapse(PictureNoteGlobalDef.DEFAULT_PDF_SIZE);
        		// Adapter between the shared picker and this page: orientation lives in
        		// isPDFSizeLanscapse, and each size change updates DEFAULT_PDF_SIZE and commits
        		// it. curPDFSize is passed so the picker can rewrite the row's subtitle itself.
        		dialog = SettingPage.getPDFSizeSettingDialog(this,curPDFSize,new UTILS.PDFSettingListener() {
					
					@Override
					public void onOrientationChanged(boolean landscape) {
						isPDFSizeLanscapse = landscape;
					}
					
					@Override
					public boolean isLandscape() {
						return isPDFSizeLanscapse;
					}
					
					@Override
					public void onPaperSizeChanged(String curPDFSizeText) {
	        			PictureNoteGlobalDef.DEFAULT_PDF_SIZE = curPDFSizeText;
	        			SharedPreferences settingviewMode = getSharedPreferences("SettingFile", 0);
	        			Editor editor = settingviewMode.edit();
	        			editor.putString("default_pdf_size", PictureNoteGlobalDef.DEFAULT_PDF_SIZE);
	        			editor.commit();
					}
					
					@Override
					public String getPDFSize() {
						return PictureNoteGlobalDef.DEFAULT_PDF_SIZE;
					}
				});
        		break;
        	}
        	case DIAGLOG_UPDATE_INFO:
        		if(mUpdateInfoMap != null){
	        		// The download size arrives as a decimal byte count in a string and is shown
	        		// in MB truncated to two decimals. The factor 100 keeps two digits through the
	        		// integer divisions. For example, "1500000" becomes 150000000, then 146484,
	        		// then 143, shown as 1.43MB; "5242880" ends as 500, shown as 5.0MB. The product
	        		// is a long, so large byte counts do not wrap. A missing or unparsable size
	        		// leaves the size line out.
	        		long size = -1;
	        		String sizeStr = (String) mUpdateInfoMap.get("size");
	        		if (sizeStr != null) {
	        			try {
	        				size = Long.parseLong(sizeStr.trim()) * 100;
	        				size = size / 1024 / 1024;
	        			} catch (NumberFormatException e) {
	        				size = -1;
	        			}
	        		}
	                // With size at -1 this is -0.01, but that value is never shown because of the
	                // size >= 0 check below.
	                float lsize = size / 100f;
	
					StringBuffer msg = new StringBuffer();
					// StringBuffer.append of a null String writes the text "null", so a missing
					// "version" entry shows as that word.
					msg.append(JUtils.getString(this,R.string.update_dialog_version)).append(" ").append((String) mUpdateInfoMap.get("version")).append("\n");
					if (size >= 0) {
						msg.append(JUtils.getString(this,R.string.update_dialog_size)).append(" ").append(lsize).append("MB").append("\n");
					}
	
					// Each list entry is a map whose "fun" value carries part of the change
					// summary; entries without one are skipped.
					ArrayList<Map<String, Object>> list = (ArrayList) mUpdateInfoMap.get("Lists");
					if (list != null && list.size() != 0) {
						msg.append(JUtils.getString(this,R.string.update_dialog_summary)).append("\n");
						String funStr = null;
						// The loop joins every entry's "fun" text with ';'. If no entry has
						// any, the summary header appears with no items.
						for (int i = 0; i < list.size(); i++) {
							String fun = (String) list.get(i).get("fun");
							if (fun != null) {
								funStr = (funStr == null) ? fun.trim() : funStr + ";" + fun.trim();
							}
						}
						if (funStr != null) {
							// Splitting on ';' numbers every piece, so an entry that itself
							// contains ';' becomes several items. For example, "a" and "b;c"
							// produce "1. a", "2. b" and "3. c". Trailing empty pieces are dropped
							// by split.
							String[] logs = funStr.trim().split(";");
							for (int i = 0; i < logs.length; i++) {
								msg.append((i + 1) + ". " + logs[i]).append("\n");
							}
						}
					}
					dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle(R.string.update).setMessage(msg)
							.setPositiveButton(R.string.update_dialog_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									String appName = getPackageName();
									try{
							            // Tries the market: scheme first. If no activity handles
							            // it, ActivityNotFoundException triggers the web store URL
							            // for the same package name.
							            startActivity(
							            new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
							        }catch (ActivityNotFoundException ex) {
							            startActivity(
							            new Intent(Intent.ACTION_VIEW, Uri.parse(
							                                    "http://play.google.com/store/apps/details?id=" + appName)));
							        }
									mUpdateInfoMap = null;
								}
							}).setNegativeButton(R.string.update_dialog_ignore, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// The map must be passed to the Agent before it is cleared;
									// reversing the two lines would hand over null.
									Agent.Instance().notifyIgnoreVersion(mUpdateInfoMap);
									mUpdateInfoMap = null;
								}
							}).create();
        		}
        		break;
        	case DIAGLOG_UPDATE_ERR:
				StringBuffer msg = new StringBuffer();
				msg.append(getResources().getString(R.string.update_check_failed));
				// Raised when the dialog is created, which happens once per page because the
				// dialog is managed. After that, the 35-second timeout stays silent, since its
				// toast needs a count below 1.
				mInternetCheckCount++;
				dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.error)
							.setMessage(msg).setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										mUpdateInfoMap = null;
									}
								}).create();
        		break;

        }
        return dialog;
    }
    
    /**
     * Values outside 0..2 log nothing. The three known modes are reported under the key "Default
     * Enhance Mode" as Original, High or Gray.
     */
    private void notifyFlurryChangeOfDefaultEnhanceMode(int enhanceMode) {
    	if(enhanceMode<0 || enhanceMode>2) return;
    	
    	Map<String, String> map = new HashMap<String, String>();

    	if(enhanceMode==PictureNoteGlobalDef.ENHANCE_MODE_NORMAL)
    		map.put("Default Enhance Mode", "Original");
    	else if(enhanceMode==PictureNoteGlobalDef.ENHANCE_MODE_HIGH)
    		map.put("Default Enhance Mode", "High");
    	else if(enhanceMode==PictureNoteGlobalDef.ENHANCE_MODE_GRAY)
    		map.put("Default Enhance Mode", "Gray");

    	FlurryAgent.logEvent("Change Default Enhance", map);
    }
    
    /**
     * Each method packs its result the same way: arg1 is 1 or 0 for success, arg2 is 1 or 0 for
     * manual, and obj is the payload. It then posts to mHandler, so the UI work runs on the main
     * thread whatever thread the Agent calls from.
     */
    private Agent.AgentCallback mAgentCallback = new Agent.AgentCallback(){
        public boolean onUpdateVersion(Map<String, Object> map,boolean bSuccessful, boolean bManual) {
            Message msg = new Message();
            msg.what = AGENT_ACTIVITY_NEWVERSION;
            msg.arg1 = (bSuccessful)?1:0;
            msg.arg2 = (bManual)?1:0;
            msg.obj  = map;
            mHandler.sendMessage(msg);
            return true;
        }
        public boolean onGetAdvertisementURL(String lnk, boolean bSuccessful, boolean bManual) {
            Message msg = new Message();
            msg.what = AGENT_ACTIVITY_ADVERTISEMENT;
            msg.arg1 = (bSuccessful)?1:0;
            msg.arg2 = (bManual)?1:0;
            msg.obj  = lnk;
            mHandler.sendMessage(msg);
            return true;
        }
        public boolean onGetPushProductsURL(String url, boolean bSuccessful, boolean bManual) {
            Message msg = new Message();
            msg.what = AGENT_ACTIVITY_PUSHPRODUCTS;
            msg.arg1 = (bSuccessful)?1:0;
            msg.arg2 = (bManual)?1:0;
            msg.obj  = url;
            mHandler.sendMessage(msg);
            return true;
        }
        public boolean onFeedback(boolean bSuc, boolean bManual) {
            Message msg = new Message();
            msg.what = AGENT_ACTIVITY_FEEDBACK;
            msg.arg1 = (bSuc)?1:0;
            msg.arg2 = (bManual)?1:0;
            msg.obj  = null;
            mHandler.sendMessage(msg);
            return true;
        }
    };
    
    /**
     * The dialog's custom view has two orientation radios (ids 21 and 22) and eight paper-size
     * radios in two columns. The left column has ids 11, 13, 15, 17 for A4, A5, A3, Legal; the
     * right has ids 12, 14, 16, 18 for B4, B5, Letter, Ledger. No radio sits in a RadioGroup, so
     * the listeners enforce one choice by hand. Each pick calls onPaperSizeChanged with a key,
     * adding or removing the "_lanscape" suffix, and sets pdfRight's text.
     */
    public static AlertDialog getPDFSizeSettingDialog(final Context activity,final TextView pdfRight,final UTILS.PDFSettingListener listener) {		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.select_pdf_size));
		final  CharSequence[] leftItems = new CharSequence[4];
		leftItems[0] =  activity.getResources().getString(R.string.pdf_a4);
		leftItems[1] =  activity.getResources().getString(R.string.pdf_a5);
		leftItems[2] =  activity.getResources().getString(R.string.pdf_a3);
		leftItems[3] =  activity.getResources().getString(R.string.pdf_legal);
		final  CharSequence[] rightiems = new CharSequence[4];
		rightiems[0] =  activity.getResources().getString(R.string.pdf_b4);
		rightiems[1] =  activity.getResources().getString(R.string.pdf_b5);
		rightiems[2] =  activity.getResources().getString(R.string.pdf_letter);
		rightiems[3] =  activity.getResources().getString(R.string.pdf_ledger);
		RelativeLayout layout = new RelativeLayout(activity);
		layout.setBackgroundColor(0xffededed);

		LinearLayout subLayout = new LinearLayout(activity);
		subLayout.setBackgroundColor(0xffededed);
		subLayout.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		param.leftMargin = ScaleUtils.scaleY(18);
		param.rightMargin = ScaleUtils.scaleY(18);
		layout.addView(subLayout, param);
		//提示文字
		TextView orientationText = new TextView(activity);
		orientationText.setTextSize(16);
		orientationText.setText(R.string.pdf_orientation);
		orientationText.setTextColor(0xff848484);
		subLayout.addView(orientationText);
		//左右LinearLayout
		LinearLayout orientLayout = new LinearLayout(activity);
		// A weight sum of 2 with two children of weight 1 gives each orientation half the width.
		orientLayout.setWeightSum(2);
		orientLayout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams lParam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		subLayout.addView(orientLayout,lParam);
		
		RelativeLayout landLayout = new RelativeLayout(activity);	//左边
		LinearLayout.LayoutParams lParam1 = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT,1.0f);
		lParam1.leftMargin = ScaleUtils.scaleY(20);
		orientLayout.addView(landLayout,lParam1);
		RelativeLayout portraitLayout = new RelativeLayout(activity);	//右边
		orientLayout.addView(portraitLayout,lParam1); 
		
		final CommonRadioButton landRadio = new CommonRadioButton(activity);
		// Both orientation radios are set from listener.isLandscape() before their listeners are
		// attached, so this initial state triggers no save.
		if(listener.isLandscape())
			landRadio.setChecked(true);
		else
			landRadio.setChecked(false);
		// Ids let the RIGHT_OF rules place each picture beside its radio. They only need to be
		// unique inside this dialog's tree, and they stay clear of the paper ids 11 to 18.
		landRadio.setId(21);
		RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		param1.addRule(RelativeLayout.CENTER_VERTICAL);
		landLayout.addView(landRadio,param1);
		
		ImageView mLandspace = new ImageView(activity);
		mLandspace.setImageResource(R.drawable.landscape);
		RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
				ScaleUtils.scale(92),ScaleUtils.scaleY(67));
		param2.addRule(RelativeLayout.RIGHT_OF,landRadio.getId());
		param2.addRule(RelativeLayout.CENTER_VERTICAL);
		// Tapping the picture checks its radio, which then runs the radio's own change listener.
		mLandspace.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {   
				landRadio.setChecked(true);
			}
		});
		landLayout.addView(mLandspace, param2);
		
		final CommonRadioButton portRadio = new CommonRadioButton(activity);
		if(!listener.isLandscape())
			portRadio.setChecked(true);
		else
			portRadio.setChecked(false);
		portRadio.setId(22);
		RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		param3.addRule(RelativeLayout.CENTER_VERTICAL);
		portraitLayout.addView(portRadio,param3);
		ImageView mPortrait=new ImageView(activity);
		mPortrait.setId(23);
		mPortrait.setImageResource(R.drawable.portrait);
		RelativeLayout.LayoutParams param4 = new RelativeLayout.LayoutParams(
				ScaleUtils.scale(67), ScaleUtils.scaleY(92));
		param4.addRule(RelativeLayout.CENTER_VERTICAL);
		param4.addRule(RelativeLayout.RIGHT_OF,portRadio.getId());
		portraitLayout.addView(mPortrait, param4);
		
		mPortrait.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {  
				portRadio.setChecked(true);
			}
		});
		// The isLandscape guard stops a loop. Checking portrait unchecks landscape, whose listener
		// gets isChecked false and returns. Orientation is switched first, then the stored key
		// loses its "_lanscape" suffix; a key not in the list keeps its size text.
		portRadio.setOnCheckedChangeListener(new OnCheckedChangeListener(){ 
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				if (isChecked && listener.isLandscape()) {
					landRadio.setChecked(false);
					listener.onOrientationChanged(false);
					String curPDFSize = listener.getPDFSize();
					if (curPDFSize.equals("pdf_size_a4_lanscape")) {
						listener.onPaperSizeChanged("pdf_size_a4");
						pdfRight.setText(activity.getResources().getString(R.string.pdf_a4) + activity.getResources().getString(R.string.pdf_portrait));
					}
					else if (curPDFSize.equals("pdf_size_b4_lanscape")) {
						listener.onPaperSizeChanged("pdf_size_b4");
						pdfRight.setText(activity.getResources().getString(R.string.pdf_b4) + activity.getResources().getString(R.string.pdf_portrait));
					}
					else if (curPDFSize.equals("pdf_size_a5_lanscape")) {
						listener.onPaperSizeChanged("pdf_size_a5");
						pdfRight.setText(activity.getResources().getString(R.string.pdf_a5) + activity.getResources().getString(R.string.pdf_portrait));
					}
					else if (curPDFSize.equals("pdf_size_b5_lanscape")) {
						listener.onPaperSizeChanged("pdf_size_b5");
						pdfRight.setText(activity.getResources().getString(R.string.pdf_b5) + activity.getResources().getString(R.string.pdf_portrait));
					}
					else if (curPDFSize.equals("pdf_size_a3_lanscape")) {
						listener.onPaperSizeChanged("pdf_size_a3");
						pdfRight.setText(activity.getResources().getString(R.string.pdf_a3) + activity.getResources().getString(R.string.pdf_portrait));
					}
					else if (curPDFSize.equals("pdf_size_letter_lanscape")) {
						listener.onPaperSizeChanged("pdf_size_letter");
						pdfRight.setText(activity.getResources().getString(R.string.pdf_letter) + activity.getResources().getString(R.string.pdf_portrait));
					}
					else if (curPDFSize.equals("pdf_size_legal_lanscape")) {
						listener.onPaperSizeChanged("pdf_size_legal");
						pdfRight.setText(activity.getResources().getString(R.string.pdf_legal) + activity.getResources().getString(R.string.pdf_portrait));
					}
					else if (curPDFSize.equals("pdf_size_ledger_lanscape")) {
						listener.onPaperSizeChanged("pdf_size_ledger");
						pdfRight.setText(activity.getResources().getString(R.string.pdf_ledger) + activity.getResources().getString(R.string.pdf_portrait));
					}
				}
			}
		});
		// Mirror of the portrait listener: it acts only when switching from portrait, unchecks
		// portrait, then adds the "_lanscape" suffix to the stored key. For example, "pdf_size_a5"
		// becomes "pdf_size_a5_lanscape".
		landRadio.setOnCheckedChangeListener(new OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (isChecked && listener.isLandscape() == false) {
					portRadio.setChecked(false);
					listener.onOrientationChanged(true);
		        	String curPDFSize = listener.getPDFSize();
		         	if (curPDFSize.equals("pdf_size_a4")) {
		         		listener.onPaperSizeChanged("pdf_size_a4_lanscape");
		         		pdfRight.setText(activity.getResources().getString(R.string.pdf_a4) + activity.getResources().getString(R.string.pdf_lanscape));
					}
		         	else if (curPDFSize.equals("pdf_size_b4")) {
		         		listener.onPaperSizeChanged("pdf_size_b4_lanscape");
						pdfRight.setText(activity.getResources().getString(R.string.pdf_b4) + activity.getResources().getString(R.string.pdf_lanscape));
					}
		         	else if (curPDFSize.equals("pdf_size_a5")) {
						listener.onPaperSizeChanged("pdf_size_a5_lanscape");
						pdfRight.setText(activity.getResources().getString(R.string.pdf_a5) + activity.getResources().getString(R.string.pdf_lanscape));
					}
		         	else if (curPDFSize.equals("pdf_size_b5")) {
		         		listener.onPaperSizeChanged("pdf_size_b5_lanscape");
						pdfRight.setText(activity.getResources().getString(R.string.pdf_b5) + activity.getResources().getString(R.string.pdf_lanscape));
					}
		         	else if (curPDFSize.equals("pdf_size_a3")) {
		         		listener.onPaperSizeChanged("pdf_size_a3_lanscape");
						pdfRight.setText(activity.getResources().getString(R.string.pdf_a3) + activity.getResources().getString(R.string.pdf_lanscape));
					}
		         	else if (curPDFSize.equals("pdf_size_letter")) {
		         		listener.onPaperSizeChanged("pdf_size_letter_lanscape");
						pdfRight.setText(activity.getResources().getString(R.string.pdf_letter) + activity.getResources().getString(R.string.pdf_lanscape));
					}
		         	else if (curPDFSize.equals("pdf_size_legal")) {
		         		listener.onPaperSizeChanged("pdf_size_legal_lanscape");
						pdfRight.setText(activity.getResources().getString(R.string.pdf_legal) + activity.getResources().getString(R.string.pdf_lanscape));
					}
		         	else if (curPDFSize.equals("pdf_size_ledger")) {
		         		listener.onPaperSizeChanged("pdf_size_ledger_lanscape");
						pdfRight.setText(activity.getResources().getString(R.string.pdf_ledger) + activity.getResources().getString(R.string.pdf_lanscape));
					}
				}
			}
		});
		ImageView line = new ImageView(activity);
		line.setImageResource(R.drawable.e_pdfsetting_line);
		line.setScaleType(ScaleType.FIT_XY);
		LinearLayout.LayoutParams lParam2 = 
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,1);
		lParam2.topMargin = ScaleUtils.scale(10);
		lParam2.bottomMargin = ScaleUtils.scale(10);
		subLayout.addView(line,lParam2);

		TextView paperSizeText=new TextView(activity);
		paperSizeText.setTextSize(14);
		paperSizeText.setText(R.string.pdf_paper_size);
		paperSizeText.setTextColor(0xff848484);
		subLayout.addView(paperSizeText);

		LinearLayout paperSizeLayout = new LinearLayout(activity);
		paperSizeLayout.setOrientation(LinearLayout.HORIZONTAL);
		paperSizeLayout.setWeightSum(2);
		subLayout.addView(paperSizeLayout,new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			
		final LinearLayout leftPaperLayout = new LinearLayout(activity);
		leftPaperLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams leftLParam = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,1.0f);
		leftLParam.leftMargin = ScaleUtils.scaleY(20);
		paperSizeLayout.addView(leftPaperLayout,leftLParam);
			
		final LinearLayout rightPaperLayout = new LinearLayout(activity);
		rightPaperLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams rightParam = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,1.0f);
		rightParam.leftMargin = ScaleUtils.scaleY(20);
		paperSizeLayout.addView(rightPaperLayout,rightParam);
			
		// Shared by all eight paper radios. Unchecking the others re-enters this listener with
		// isChecked false, which does nothing, so there is no loop. The chosen id picks the paper;
		// the orientation read at click time picks the suffix. For example, id 16 while landscape
		// saves "pdf_size_letter_lanscape".
		OnCheckedChangeListener checkedChangeListener = new OnCheckedChangeListener(){
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (isChecked) {
					//取消其他选项框的选中状态
					int item = buttonView.getId();
					for(int j=0;j<leftPaperLayout.getChildCount();j++) {
						View view = leftPaperLayout.getChildAt(j);
						if(view instanceof RadioButton) {
							if(((RadioButton)view).getId() != item)
								((RadioButton) view).setChecked(false);
						}
					}
					for(int j=0;j<rightPaperLayout.getChildCount();j++) {
						View view = rightPaperLayout.getChildAt(j);
						if(view instanceof RadioButton) {
							if(((RadioButton)view).getId() !=item)
								((RadioButton) view).setChecked(false);
						}
					}
					// Read at click time, so a size chosen after switching orientation already
					// uses the new orientation.
					boolean isPDFSizeLanscapse = listener.isLandscape();
					if(item == 11){				
						if(!isPDFSizeLanscapse){
							listener.onPaperSizeChanged("pdf_size_a4");
							pdfRight.setText(activity.getResources().getString(R.string.pdf_a4) + activity.getResources().getString(R.string.pdf_portrait));
						}
						else{
							listener.onPaperSizeChanged("pdf_size_a4_lanscape");
							pdfRight.setText(activity.getResources().getString(R.string.pdf_a4) + activity.getResources().getString(R.string.pdf_lanscape));
						}
					} else if(item == 12){
						if(!isPDFSizeLanscapse){
							listener.onPaperSizeChanged("pdf_size_b4");
							pdfRight.setText(activity.getResources().getString(R.string.pdf_b4) + activity.getResources().getString(R.string.pdf_portrait));
						}
						else{
							listener.onPaperSizeChanged("pdf_size_b4_lanscape");
							pdfRight.setText(activity.getResources().getString(R.string.pdf_b4) + activity.getResources().getString(R.string.pdf_lanscape));
						}
					} else if(item == 13) {
						if(!isPDFSizeLanscapse){
							listener.onPaperSizeChanged("pdf_size_a5");
							pdfRight.setText(activity.getResources().getString(R.string.pdf_a5) + activity.getResources().getString(R.string.pdf_portrait));
						}
						else {
							listener.onPaperSizeChanged("pdf_size_a5_lanscape");
							pdfRight.setText(activity.getResources().getString(R.string.pdf_a5) + activity.getResources().getString(R.string.pdf_lanscape));
						}
					} else if(item == 14) {
						if(!isPDFSizeLanscapse){
							listener.onPaperSizeChanged("pdf_size_b5");
							pdfRight.setText(activity.getResources().getString(R.string.pdf_b5) + activity.getResources().getString(R.string.pdf_portrait));
						}
						else{
							listener.onPaperSizeChanged("pdf_size_b5_lanscape");
							pdfRight.setText(activity.getResources().getString(R.string.pdf_b5) + activity.getResources().getString(R.string.pdf_lanscape));
						}
					} else if(item == 15) {
						if(!isPDFSizeLanscapse){
							listener.onPaperSizeChanged("pdf_size_a3");
							pdfRight.setText(activity.getResources().getString(R.string.pdf_a3) + activity.getResources().getString(R.string.pdf_portrait));
						}
						else{
							listener.onPaperSizeChanged("pdf_size_a3_lanscape");
							pdfRight.setText(activity.getResources().getString(R.string.pdf_a3) + activity.getResources().getString(R.string.pdf_lanscape));
						}
					} else if(item == 16) {
						if(!isPDFSizeLanscapse){
							listener.onPaperSizeChanged("pdf_size_letter");
							pdfRight.setText(activity.getResources().getString(R.string.pdf_letter) + activity.getResources().getString(R.string.pdf_portrait));
						}
						else{
							listener.onPaperSizeChanged("pdf_size_letter_lanscape");
							pdfRight.setText(activity.getResources().getString(R.string.pdf_letter) + activity.getResources().getString(R.string.pdf_lanscape));
						}
					} else if(item == 17) {
						if(!isPDFSizeLanscapse){
							listener.onPaperSizeChanged("pdf_size_legal");
							pdfRight.setText(activity.getResources().getString(R.string.pdf_legal) + activity.getResources().getString(R.string.pdf_portrait));
						}
						else{
							listener.onPaperSizeChanged("pdf_size_legal_lanscape");
							pdfRight.setText(activity.getResources().getString(R.string.pdf_legal) + activity.getResources().getString(R.string.pdf_lanscape));
						}
					} else if(item == 18) {
						if(!isPDFSizeLanscapse){
							listener.onPaperSizeChanged("pdf_size_ledger");
							pdfRight.setText(activity.getResources().getString(R.string.pdf_ledger) + activity.getResources().getString(R.string.pdf_portrait));
						}
						else{
							listener.onPaperSizeChanged("pdf_size_ledger_lanscape");
							pdfRight.setText(activity.getResources().getString(R.string.pdf_ledger) + activity.getResources().getString(R.string.pdf_lanscape));
						}
					}
				}
			}
		};
		
		int textSize = 18;
		if(ScaleUtils.getScale() == 1)
			textSize = 18;
		for(int i = 0;i < leftItems.length;i++) {
			CommonRadioButton sizeRadio = new CommonRadioButton(activity);
			// Preselects the radio whose label equals the display name for the stored key.
			// setChecked runs before the listener is attached, so this preselection saves nothing.
			// A key with no matching label leaves the column with no radio checked.
			String curSize = UTILS.getPDF_SIZE_Type(activity, listener.getPDFSize());
			if(curSize.equals(leftItems[i])) 
				sizeRadio.setChecked(true);
			sizeRadio.setText(leftItems[i]);
			sizeRadio.setTextSize(textSize);
			sizeRadio.setTextColor(0xff000000);
			// Ids 2*i+11 give the left column 11, 13, 15, 17. The right column below uses 2*i+12,
			// giving 12, 14, 16, 18, which the shared listener's branches depend on.
			sizeRadio.setId(2*i+11);
			leftPaperLayout.addView(sizeRadio);
			
			sizeRadio.setOnCheckedChangeListener(checkedChangeListener);
		}
		for(int i = 0;i < rightiems.length;i++) {
			CommonRadioButton sizeRadio = new CommonRadioButton(activity);
			String curSize = UTILS.getPDF_SIZE_Type(activity,listener.getPDFSize());
			if(curSize.equals(rightiems[i])) 
				sizeRadio.setChecked(true);
			sizeRadio.setText(rightiems[i]);
			sizeRadio.setTextSize(textSize);
			sizeRadio.setTextColor(0xff000000);
			sizeRadio.setId(2*i+11+1);
			rightPaperLayout.addView(sizeRadio);
			
			sizeRadio.setOnCheckedChangeListener(checkedChangeListener);
		}
		final  AlertDialog alert = builder.create();
		// Zero spacing on all four sides lets the custom layout fill the dialog's content area.
		// Touching outside cancels the dialog, and selections already made stay saved.
		alert.setView(layout,0,0,0,0);
		alert.setCanceledOnTouchOutside(true);	
		return alert;
	}
}
