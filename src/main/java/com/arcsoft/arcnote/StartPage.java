package com.arcsoft.arcnote;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.arcnote.utils.ScaleUtils;
import com.arcsoft.arcnote.utils.ToastUtils;
import com.facebook.Settings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class StartPage extends ArcNoteActivity
{

	private final static String DEFAULT_ZIP = "default.zip";
	private static int ID_TXT_LAYOUT = 10;

	private static int ID_TXT_VERSION = 11;
	private static int ID_TXT_TITLE = 12;
	private static int ID_LOGO_ICON = 13;
	private static int ID_LOGO_NAME = 14;
	private String DEFAULT_PATH = null;
	private RelativeLayout main = null;

	private Handler mHandler = null;

	private final static int START_LOAD_RES = 12359;
	private final static int LOAD_RES_COMPLETED = 12360;

	private boolean mbFirstInstall = false;
	private long mlInstallTime = 0;
	private boolean mPageSwitch = false;
	private boolean mbLoadingRes = false;
	private String version = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The storage check runs before anything else. On failure the activity finishes with a
		// toast, and no handler or views are created.
		if (UTILS.isOutOfStorage()) {
			mToast.Toast(R.string.toast_no_space_left, true);
			this.finish();
			return;
		}
		// The handler must exist before the START_LOAD_RES message at the end of onCreate. Because
		// it is created on the UI thread, its callback runs there even when timer threads send
		// messages.
		initHandler();

		// The cast requires the application object to be an ExitApplication; the activity
		// registers itself there.
		ExitApplication appState = (ExitApplication) getApplicationContext();
		appState.addActivity(StartPage.this);
		appState.setNotelistClassName(StartPage.this.getClass().getName());

		// The root layout holds a full-screen background image. A centred inner layout stacks the
		// logo, name, version and title through BELOW rules that refer to the ids set below.
		main = new RelativeLayout(this);
		ImageView stPage = new ImageView(this);
		stPage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		stPage.setImageResource(R.drawable.e_first_login);
		RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		main.addView(stPage, imageParams);
		setContentView(main);

		RelativeLayout textLayout = new RelativeLayout(this);
		textLayout.setId(ID_TXT_LAYOUT);
		RelativeLayout.LayoutParams textLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		main.addView(textLayout, textLayoutParams);

		ImageView logoIcon = new ImageView(StartPage.this);
		logoIcon.setId(ID_LOGO_ICON);
		logoIcon.setImageResource(R.drawable.start_logo);
		RelativeLayout.LayoutParams logoIconParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		logoIconParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textLayout.addView(logoIcon, logoIconParams);

		TextView logoName = new TextView(StartPage.this);
		logoName.setId(ID_LOGO_NAME);
		logoName.setText(com.arcsoft.gallery.app.R.string.app_name);
		logoName.setTextColor(Color.BLACK);
		logoName.setTypeface(Typeface.SANS_SERIF);
		int fontSize = 15;
		logoName.setTextSize(fontSize);
		// The text is read separately because the loop measures the string with the view's paint,
		// which setTextSize updates on every pass.
		String text = getResources().getString(
				com.arcsoft.gallery.app.R.string.app_name);

		// grow the name until it spans a fixed share of the screen height
		while (logoName.getPaint().measureText(text) < (ScaleUtils.SCREEN_HEIGHT * 0.36))
		{
			// Each pass adds 1 to the size, starting from 15. For example, with SCREEN_HEIGHT 800
			// the target width is 288 px, so the size grows until the measured width reaches at
			// least that.
			logoName.setTextSize(++fontSize);
		}
		RelativeLayout.LayoutParams logoNameParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		logoNameParams.addRule(RelativeLayout.BELOW, logoIcon.getId());
		logoNameParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		logoNameParams.topMargin = ScaleUtils.scale(10);
		textLayout.addView(logoName, logoNameParams);

		TextView mVersionTxt = new TextView(StartPage.this);
		mVersionTxt.setText(R.string.version);
		mVersionTxt.setTextColor(Color.rgb(58, 58, 58));
		mVersionTxt.setTextSize(12);
		mVersionTxt.setId(ID_TXT_VERSION);
		RelativeLayout.LayoutParams versionParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		versionParams.addRule(RelativeLayout.BELOW, logoName.getId());
		versionParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		versionParams.topMargin = ScaleUtils.scale(5);
		textLayout.addView(mVersionTxt, versionParams);

		TextView mArcnotetitleTxt = new TextView(StartPage.this);
		mArcnotetitleTxt.setText(R.string.arcnote_title);
		mArcnotetitleTxt.setTextColor(Color.rgb(100, 100, 100));
		mArcnotetitleTxt.setTextSize(14);
		mArcnotetitleTxt.setId(ID_TXT_TITLE);
		mArcnotetitleTxt.setGravity(Gravity.CENTER_HORIZONTAL);
		mArcnotetitleTxt.setTypeface(Typeface.SANS_SERIF);
		// The title's width is tied to 70% of the screen height, not to its parent's width.
		RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(
			(int)(ScaleUtils.SCREEN_HEIGHT * 0.7), LayoutParams.WRAP_CONTENT);

		titleParams.addRule(RelativeLayout.BELOW, mVersionTxt.getId());
		titleParams.topMargin = ScaleUtils.scale(8);
		titleParams.bottomMargin = ScaleUtils.scaleX(30);
		titleParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		textLayout.addView(mArcnotetitleTxt, titleParams);
		
		{
			RelativeLayout blankLayout = new RelativeLayout(this);
			RelativeLayout.LayoutParams blankParams = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, ScaleUtils.scaleX(30));
			blankParams.addRule(RelativeLayout.BELOW, mArcnotetitleTxt.getId());
			textLayout.addView(blankLayout, blankParams);

			// When the keys are unset, first_run defaults to true and version_name to null, so a
			// first launch always selects the guide page. The stored version is also kept in the
			// field version for the handler's branch choice.
			SharedPreferences Share = getSharedPreferences("GuidePage", MODE_PRIVATE); 
			boolean startPageFirstRun = Share.getBoolean("first_run", true);
			version = Share.getString("version_name", null);
			boolean bVersionDif;
			// A version counts as different when none is stored or when it does not equal the
			// running app's version.
			if (version == null) {
			    bVersionDif = true;
			} else if (!version.equals(UTILS.getVersion(this))) {
			    bVersionDif = true;
			} else {
			    bVersionDif = false;
			}
			if (startPageFirstRun == true || bVersionDif == true) {
				// mPageSwitch decides which activity LOAD_RES_COMPLETED starts: true for the guide
				// page, false for the note list.
				mPageSwitch = true;
			} else {
				mPageSwitch = false;
			}

			// Loading is posted as a message instead of run inline, so onCreate returns and the
			// splash is drawn first.
			Message endMsg = mHandler.obtainMessage(START_LOAD_RES, 0, 0);
			mHandler.sendMessage(endMsg);
		}
			
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {
			// Returning false here skips super.onKeyUp, whose default back-key handling leads to
			// onBackPressed, so releasing back does not leave the splash.
			return false;
		}
		return super.onKeyUp(keyCode, event);
	}
	private void initHandler()
	{
		mHandler = new Handler(new Handler.Callback()
		{

			@Override
			public boolean handleMessage(Message msg)
			{

				switch (msg.what)
				{
					case START_LOAD_RES:
					{
						// Whether the root data directory exists decides the branch: a missing
						// directory is treated as a first install.
						File file = new File(UTILS.getRootDir());
						// A new Timer is made for each message; its tasks run on the timer's own
						// background thread, not the UI thread.
						final Timer timer = new Timer();
						if (!file.exists()){
						
							long size = UTILS.readSDCardAvailSize();  	
							// Launch needs more than MinSDCardSize available. Otherwise the code
							// shows a toast, finishes and breaks out without scheduling anything,
							// so LOAD_RES_COMPLETED is never sent.
							if(size <= PictureNoteGlobalDef.MinSDCardSize){
								ToastUtils mToastUtils = new ToastUtils(StartPage.this);
								mToastUtils.Toast(R.string.toast_no_enough_space_for_launch);
								StartPage.this.finish();
								break;
							}
							timer.schedule(new TimerTask()
							{
								public void run()
								{
									// The full extraction runs after a one-second delay on the
									// timer thread; mbLoadingRes is true only while it runs.
									mbLoadingRes = true;
									loadRes();
									mbLoadingRes = false;
									
									// Completion goes back through the handler so that the next
									// activity is started on the UI thread.
									Message endMsg = mHandler.obtainMessage(LOAD_RES_COMPLETED, 0, 0);
									mHandler.sendMessage(endMsg);
								}
							}, 1000);
						}
                        else if (version == null || compareVersion(version, "1.5.0.35") < 0){
                            String DEFAULT_PATH = UTILS.getRootDir();
                            InputStream onscreen_hint = getClassLoader().getResourceAsStream(DEFAULT_ZIP);
                            if (onscreen_hint != null){
                                try{
                                    // Only these two entries are extracted, synchronously on the
                                    // UI thread, replacing any existing copies.
                                    unZIPFiles(onscreen_hint, new String[]{"Admin/.nomedia/res/largeview_loading.jpg","Admin/.nomedia/res/picture_broken.jpg"}, DEFAULT_PATH);
                                    // After a successful refresh, completion follows a shorter
                                    // half-second delay.
                                    timer.schedule(new TimerTask(){
                                        public void run()
                                        {
                                            Message endMsg = mHandler.obtainMessage(LOAD_RES_COMPLETED, 0, 0);
                                            mHandler.sendMessage(endMsg);
                                        }
                                    }, 500);
                                }catch(IOException e){
                                    e.printStackTrace();
                                    // If the refresh fails, the page still switches at once, so a
                                    // broken archive does not stall the splash.
                                    Message endMsg = mHandler.obtainMessage(LOAD_RES_COMPLETED, 0, 0);
                                    mHandler.sendMessage(endMsg);
                                }
                            }
                        }
						else
						{
							// With the directory present and the version up to date, nothing is
							// extracted; the splash is only shown for one second.
							timer.schedule(new TimerTask()
							{
								public void run()
								{
									Message endMsg = mHandler.obtainMessage(LOAD_RES_COMPLETED, 0, 0);
									mHandler.sendMessage(endMsg);

								}
							}, 1000);
						}
					}
						break;
					case LOAD_RES_COMPLETED:
						if (mPageSwitch)
							intentGuidePage();
						else
							intentNoteList();
						break;
					default:
						break;
				}

				return false;
			}
		});
	}

	private void intentGuidePage()
	{
		ExitApplication appState = (ExitApplication) getApplicationContext();
		// mbFirstInstall and mlInstallTime stay false and 0 unless copyDefault extracted the
		// archive in this run. This activity is not finished after the new one starts.
		appState.setFirstInstall(mbFirstInstall);
		appState.setInstallTime(mlInstallTime);
		Intent intent = new Intent(StartPage.this, GuidePageGP.class);
		startActivity(intent);
	}
	private void intentNoteList()
	{
		ExitApplication appState = (ExitApplication) getApplicationContext();
		appState.setFirstInstall(mbFirstInstall);
		appState.setInstallTime(mlInstallTime);
		Intent intent = new Intent(StartPage.this, NoteListGP.class);
		startActivity(intent);
	}

	/**
	 * Extracts every entry of the archive under desDir. Paths are built by plain concatenation
	 * with the entry name, so desDir is expected to end with a separator.
	 */
	private void unZIP(InputStream sourceStream, String desDir) throws IOException
	{
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(sourceStream));
		try
		{
			ZipEntry ze;
			byte[] buffer = new byte[2048];
			while ((ze = zis.getNextEntry()) != null)
			{
				File outFile = new File(desDir + ze.getName());
				if (ze.isDirectory())
				{
					outFile.mkdirs();
					continue;
				}
				// Parent directories are created for file entries too, because an archive need not
				// list its directories as separate entries.
				if (!outFile.getParentFile().exists())
				{
					outFile.getParentFile().mkdirs();
				}
				OutputStream fout = new FileOutputStream(outFile);
				try
				{
					int len;
					// Reading from the ZipInputStream returns only the current entry's bytes and
					// ends at that entry's end.
					while ((len = zis.read(buffer)) > 0)
					{
						fout.write(buffer, 0, len);
					}
					zis.closeEntry();
				} finally
				{
					// The file is closed even if a write fails. The outer finally closes the zip
					// stream and, through it, the source stream.
					fout.close();
				}
			}
		} finally
		{
			zis.close();
		}
	}

	// Compares dot-separated versions part by part using the leading digits of each part.
	private static int compareVersion(String a, String b)
	{
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		// The loop runs to the longer length, and missing parts count as 0, so "1.5" equals
		// "1.5.0". Only -1, 0 or 1 is returned.
		for (int i = 0; i < Math.max(pa.length, pb.length); i++)
		{
			long x = versionPart(pa, i);
			long y = versionPart(pb, i);
			if (x != y)
				return x < y ? -1 : 1;
		}
		return 0;
	}

	private static long versionPart(String[] parts, int i)
	{
		if (i >= parts.length)
			return 0;
		// Everything from the first non-digit onward is removed. For example, "35b" gives 35, and
		// a part with no leading digit gives an empty string, which counts as 0.
		String digits = parts[i].trim().replaceAll("\\D.*$", "");
		// A digit run beyond the long range makes parseLong throw NumberFormatException.
		return digits.length() == 0 ? 0 : Long.parseLong(digits);
	}

	private void loadRes()
	{
		// The class loader looks up default.zip at the root of the classpath resources.
		ClassLoader load = getClassLoader();
		copyDefault(load, DEFAULT_ZIP);
	}

	private void copyDefault(ClassLoader load, String inpath)
	{
		// This sets the field DEFAULT_PATH, unlike the local variable of the same name in the
		// handler.
		DEFAULT_PATH = UTILS.getRootDir();
		File file = new File(DEFAULT_PATH);
		// The missing-directory check is repeated here, so extraction happens only while the root
		// directory is absent.
		if (!file.exists())
		{
			InputStream onscreen_hint = load.getResourceAsStream(inpath);
			if (onscreen_hint != null)
			{
				try
				{
					// Both flags are set before extraction, so they stay set even if unZIP throws
					// part way through.
					mbFirstInstall = true;
					mlInstallTime = UTILS.getUnixTimeGMT();
					unZIP(onscreen_hint, DEFAULT_PATH);
				} catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
		protected void onResume() {
			super.onResume();
			Settings.publishInstallAsync(this, "YOUR_FACEBOOK_APP_ID");
		}
	// extracts only the listed entries, replacing existing files
	private void unZIPFiles(InputStream sourceStream, String[] zipfiles, String desDir) throws IOException{
		// Entry names are matched to the list without regard to case. The output path uses the
		// listed name, not the entry's own name. Entries that are not listed are skipped, because
		// getNextEntry moves past any unread data.
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(sourceStream));
		try {
			ZipEntry ze;
			byte[] buffer = new byte[2048];
			while ((ze = zis.getNextEntry()) != null) {
				for (int i = 0; i < zipfiles.length; ++i) {
					String file = zipfiles[i];
					if (ze.getName().equalsIgnoreCase(file)) {
						File old = new File(desDir + file);
						if (old.exists()) {
							// Any existing file is deleted first, so the extracted copy replaces
							// it.
							old.delete();
						}
						File outFile = new File(desDir + file);
						if (!outFile.getParentFile().exists()) {
							outFile.getParentFile().mkdirs();
						}
						OutputStream fout = new FileOutputStream(outFile);
						try {
							int len;
							while ((len = zis.read(buffer)) > 0) {
								fout.write(buffer, 0, len);
							}
							zis.closeEntry();
						} finally {
							fout.close();
						}
						// Once an entry matches, the remaining list names are not checked for that
						// entry.
						break;
					}
				}
			}
		} finally {
			zis.close();
		}
	}
}
