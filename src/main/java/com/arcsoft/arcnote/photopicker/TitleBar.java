/*
 * Provides the photo picker's header bar. It shows a title with the selection count and sends taps
 * on its back, done and select-all buttons to one listener. The child views are found by id in
 * `onFinishInflate`, so all setters check for null and do nothing before inflation. The select-all
 * state set through `setInitSelectedAll` is kept in a field so it can be applied whether it
 * arrives before or after inflation. Each click on select-all flips the button's selected flag and
 * icon, then reports the new state to the listener.
 */
package com.arcsoft.arcnote.photopicker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.arcnote.Log;
import com.arcsoft.arcnote.PictureNoteGlobalDef;
import com.arcsoft.arcnote.R;

public class TitleBar extends RelativeLayout {

	private static final String tag = "PhotoPickerTitleBar";

	private ImageView mBtnBack = null;
	private TextView mTextTitle = null;

	private ViewGroup mGroupRight = null;
	private ImageView mBtnSelectAll = null;
	private ImageView mBtnDone = null;

	public interface OnCallbackListener {
		public void onBack();

		public void onDone();

		public void onSelectAll(boolean bSelected);
	}

	private OnCallbackListener mOnCallbackListener = null;
	/**
	 * This value is applied in `onFinishInflate`, so a call to `setInitSelectedAll` made before
	 * inflation is not lost.
	 */
	private boolean mbInitSelectedAll = false;

	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TitleBar(Context context) {
		this(context, null);
	}

	public TitleBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public void setListener(OnCallbackListener listener) {
		mOnCallbackListener = listener;
	}

	public void enableSelectAll(boolean bEnable) {
		Log.d(tag, "Enable select all:" + bEnable);
		// INVISIBLE keeps the button's space in the RelativeLayout, so neighbouring views do not
		// shift when it is hidden.
		int visibility = bEnable ? View.VISIBLE : View.INVISIBLE;
		if (mBtnSelectAll != null) {
			mBtnSelectAll.setVisibility(visibility);
		}
	}

	public void setInitSelectedAll(boolean bSelectedAll) {
		mbInitSelectedAll = bSelectedAll;
		if (mBtnSelectAll != null) {
			mBtnSelectAll.setSelected(mbInitSelectedAll);
			// When selected, the button shows the "unselect all" icon, which shows the action the
			// next tap will perform.
			mBtnSelectAll
					.setImageResource(mbInitSelectedAll ? R.drawable.gallery_title_bar_unselect_all
							: R.drawable.gallery_title_bar_select_all);
		}
	}

	/**
	 * Counts outside 0 to MAX_GALLERY_IMPORT_COUNT leave the old title in place. For example, 3
	 * gives the select_photo string followed by "(3)".
	 */
	public void setTitle(int selectCount) {
		if (selectCount >= 0
				&& selectCount <= PictureNoteGlobalDef.MAX_GALLERY_IMPORT_COUNT) {
			if (mTextTitle != null)
				mTextTitle.setText(getResources()
						.getString(R.string.select_photo)
						+ "(" + Integer.toString(selectCount) + ")");
		}
	}

	/**
	 * Runs after the XML children exist. It wires each button to the listener, which is checked at
	 * click time, so `setListener` can be called before or after inflation.
	 */
	@Override
	protected void onFinishInflate() {
		Log.d(tag, "onFinishInflate");
		super.onFinishInflate();
		try {
			mTextTitle = (TextView) findViewById(R.id.title);
			mTextTitle.setTextColor(Color.WHITE);

			mBtnBack = (ImageView) findViewById(R.id.title_bar_back);
			mBtnBack.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (mOnCallbackListener != null) {
						mOnCallbackListener.onBack();
					}
				}
			});

			mGroupRight = (ViewGroup) findViewById(R.id.title_bar_right);
			mBtnDone = (ImageView) mGroupRight
					.findViewById(R.id.title_bar_done);
			mBtnDone.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (mOnCallbackListener != null) {
						mOnCallbackListener.onDone();
					}
				}
			});

			mBtnSelectAll = (ImageView) mGroupRight
					.findViewById(R.id.title_bar_select_all);
			// Applies any initial select-all state that was stored before the views existed.
			mBtnSelectAll.setSelected(mbInitSelectedAll);
			mBtnSelectAll
					.setImageResource(mbInitSelectedAll ? R.drawable.gallery_title_bar_unselect_all
							: R.drawable.gallery_title_bar_select_all);
			mBtnSelectAll.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flips the state on each tap. For example, a selected button becomes
					// unselected, shows the "select all" icon and reports false.
					boolean bSelected = v.isSelected() ? false : true;
					v.setSelected(bSelected);
					((ImageView) v)
					.setImageResource(bSelected ? R.drawable.gallery_title_bar_unselect_all
							: R.drawable.gallery_title_bar_select_all);
					if (mOnCallbackListener != null) {
						mOnCallbackListener.onSelectAll(bSelected);
					}
				}
			});
		} catch (Resources.NotFoundException ex) {
			Log.e(tag, "Can't find necessary layout elements for TitleBar");
		}
	}

}
