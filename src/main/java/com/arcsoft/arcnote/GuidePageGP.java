package com.arcsoft.arcnote;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

/**
 * The guide shown on the first run and after a new version: five pages, a tap turns to the next,
 * and the start button records the run so that StartPage goes straight to the note list next time.
 */
public class GuidePageGP extends Activity {
	private static final int[] PAGES = { R.layout.item01, R.layout.item02, R.layout.item03,
			R.layout.item04, R.layout.item05 };
	private static final int[] INDICATORS = { R.id.image_one, R.id.image_two, R.id.image_three,
			R.id.image_four, R.id.image_five };

	private ViewFlipper mPages = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UTILS.requestNoTitle(this);
		((ExitApplication) getApplicationContext()).addActivity(this);
		setContentView(R.layout.guide_main);

		mPages = (ViewFlipper) findViewById(R.id.guidePages);
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int page : PAGES) {
			mPages.addView(inflater.inflate(page, mPages, false));
		}
		mPages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPages.getDisplayedChild() < PAGES.length - 1) {
					mPages.showNext();
					showIndicator();
				}
			}
		});
		findViewById(R.id.guidebtns).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startUse();
			}
		});
		showIndicator();
	}

	private void showIndicator() {
		for (int i = 0; i < INDICATORS.length; i++) {
			((ImageView) findViewById(INDICATORS[i])).setImageResource(
					i == mPages.getDisplayedChild() ? R.drawable.page_indicator_focused
							: R.drawable.page_indicator);
		}
	}

	private void startUse() {
		SharedPreferences.Editor editor = getSharedPreferences(
				PictureNoteGlobalDef.SHARED_PREFERENCE_FILE_NAME, MODE_PRIVATE).edit();
		editor.putBoolean(PictureNoteGlobalDef.SHARED_PREFERENCE_KEY_FIRST_RUN, false);
		editor.putString(PictureNoteGlobalDef.SHARED_PREFERENCE_KEY_VERSION_NAME, UTILS.getVersion(this));
		editor.commit();
		startActivity(new Intent(this, NoteListGP.class));
		finish();
	}
}
