package com.arcsoft.arcnote;

import android.content.Intent;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.arcnote.utils.ScaleUtils;
import com.arcsoft.gallery.app.AbstractActivity;
import com.arcsoft.gallery.app.PhotoState;
import com.arcsoft.gallery.ctrl.PhotoDataAdapter.DataListener;
import com.arcsoft.gallery.data.LocalFileItem;
import com.arcsoft.gallery.data.LocalFolderItem;
import com.arcsoft.gallery.opengl.GLRootView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A note's pages full screen, opened by the page list at the page tapped (String extras
 * workspacename, workspaceid, selectedIndex, NoteTitle). Swipes move between pages; edit opens
 * the editor on the page shown. Once the editor saved a page the result is RESULT_OK, which
 * tells the page list that the note changed.
 */
public class LargeView extends AbstractActivity {
	private static final int REQUEST_EDIT = PictureNoteGlobalDef.REQUEST_CODE_OPEN_PHOTOEDITE;

	private String mjsWorkSpaceName;
	private String mjsWorkSpaceID;
	private String mjsNoteTitle;
	private int mCurPos;
	private PageListManager mPageListMgr;
	private TextView mPageIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UTILS.requestNoTitle(this);
		ScaleUtils.scaleInit(this, 800, 480, 240);
		((ExitApplication) getApplicationContext()).addActivity(this);

		Bundle extras = getIntent().getExtras();
		mjsWorkSpaceName = extras.getString("workspacename");
		mjsWorkSpaceID = extras.getString("workspaceid");
		mjsNoteTitle = extras.getString("NoteTitle");
		mCurPos = Integer.parseInt(extras.getString("selectedIndex"));
		mPageListMgr = PageListManager.instance(mjsWorkSpaceName, this);
		if (mPageListMgr.isneedInit()) {
			mPageListMgr.initPageItemsFromDB();
		}

		RelativeLayout main = new RelativeLayout(this);
		main.setBackgroundColor(Color.BLACK);
		setContentView(main);
		GLRootView rootView = new GLRootView(this);
		main.addView(rootView);
		setRootView(rootView);

		mPhotoState = new PhotoState();
		mPhotoState.initialize(this);
		mPhotoState.setData(getPages(), mCurPos);
		mPhotoState.onCreate(new DataListener() {
			@Override
			public void onLoadingStarted() {
			}

			@Override
			public void onLoadingFinished() {
			}

			@Override
			public void onPhotoChanged(int index, String identity, int changeType) {
				mCurPos = index;
				updatePageIndex();
			}
		});

		RelativeLayout titleBar = new RelativeLayout(this);
		titleBar.setBackgroundResource(R.drawable.e_largeview_title_bar);
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, ScaleUtils.scale(72));
		param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		main.addView(titleBar, param);

		ImageView back = new ImageView(this);
		back.setImageResource(R.drawable.back_largeview_btn);
		param = new RelativeLayout.LayoutParams(ScaleUtils.scale(84), ScaleUtils.scale(72));
		param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		param.addRule(RelativeLayout.CENTER_VERTICAL);
		titleBar.addView(back, param);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView title = new TextView(this);
		title.setTextSize(23);
		title.setTextColor(Color.WHITE);
		title.setSingleLine(true);
		title.setText(mjsNoteTitle);
		param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleBar.addView(title, param);

		ImageView edit = new ImageView(this);
		edit.setImageResource(R.drawable.e_edit);
		edit.setContentDescription(getString(R.string.desc_large_view_edit_icon));
		param = new RelativeLayout.LayoutParams(ScaleUtils.scale(84), ScaleUtils.scale(72));
		param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		param.addRule(RelativeLayout.CENTER_VERTICAL);
		titleBar.addView(edit, param);
		edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intentToEditPage();
			}
		});

		mPageIndex = new TextView(this);
		mPageIndex.setBackgroundResource(R.drawable.e_largeview_page_bg);
		mPageIndex.setTextColor(Color.WHITE);
		mPageIndex.setGravity(Gravity.CENTER);
		param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		param.addRule(RelativeLayout.CENTER_HORIZONTAL);
		param.bottomMargin = ScaleUtils.scale(20);
		main.addView(mPageIndex, param);
		updatePageIndex();
	}

	@Override
	protected void onResume() {
		super.onResume();
		((ExitApplication) getApplicationContext()).setCurrentActivity(this);
	}

	@Override
	protected void onDestroy() {
		mPageListMgr.destroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			mPhotoState.setData(getPages(), mCurPos);
		}
	}

	private void updatePageIndex() {
		mPageIndex.setText(" " + (mCurPos + 1) + "/" + mPageListMgr.getPageNum() + " ");
	}

	/**
	 * Same extras as the page list gives the editor, for the page shown only.
	 */
	private void intentToEditPage() {
		Intent intent = new Intent();
		intent.setClass(this, EditPage.class);
		intent.setAction(PictureNoteGlobalDef.MY_ACTION_FROM_LARGEVIEW);
		Bundle bundle = new Bundle();
		bundle.putString("workspacename", mjsWorkSpaceName);
		bundle.putString("workspaceid", mjsWorkSpaceID);
		bundle.putString("NoteTitle", mjsNoteTitle);
		bundle.putString("start_page_index", String.valueOf(mCurPos));
		bundle.putString("end_page_index", String.valueOf(mCurPos));
		bundle.putBoolean("page_list_exist", true);
		intent.putExtras(bundle);
		startActivityForResult(intent, REQUEST_EDIT);
	}

	private LocalFolderItem getPages() {
		LocalFolderItem folder = new LocalFolderItem();
		folder.mFileList = new ArrayList<>();
		for (int i = 0; i < mPageListMgr.getPageNum(); i++) {
			PageListItem page = mPageListMgr.getPageItemByIndex(i);
			LocalFileItem item = new LocalFileItem(this);
			item.mIdentity = mjsWorkSpaceName + "/" + page.getUUID();
			item.mLocalPath = getPagePath(page);
			try {
				int ori = new ExifInterface(item.mLocalPath).getAttributeInt(
						ExifInterface.TAG_ORIENTATION, -1);
				item.mOrientation = ori == 6 ? 90 : ori == 3 ? 180 : ori == 8 ? 270 : 0;
			} catch (IOException e) {
				e.printStackTrace();
			}
			folder.mFileList.add(item);
		}
		return folder;
	}

	/**
	 * A page still importing shows the loading picture and a failed one the broken picture.
	 * Otherwise the page's own (cropped and enhanced) file, or the original while it has none.
	 */
	private String getPagePath(PageListItem page) {
		if (page.isImportedWaitLoading()) {
			return UTILS.getLargeViewLoadingIconPath();
		} else if (page.isLoadedFail()) {
			return UTILS.getLoadingFailIconPath();
		} else if (page.getFilePath() != null && new File(page.getFilePath()).exists()) {
			return page.getFilePath();
		}
		return page.getOrgialFilePath();
	}
}
