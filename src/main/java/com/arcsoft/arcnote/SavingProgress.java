package com.arcsoft.arcnote;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The PDF save dialog on layout alert_dialog_progress: the message, a progress bar with its
 * percentage (or the file size once known), Cancel while saving, View and Share once saved. Each
 * button runs its listener and closes the dialog.
 */
public class SavingProgress extends ProgressDialog {
	private View mView = null;
	private ProgressBar mProgress = null;
	private TextView mPercent = null;
	private String mSize = null;
	private boolean mSaving = true;
	private View.OnClickListener mCancelListener = null;
	private View.OnClickListener mViewListener = null;
	private View.OnClickListener mShareListener = null;

	public SavingProgress(Context context) {
		super(context);
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mView = getLayoutInflater().inflate(R.layout.alert_dialog_progress, null);
		mProgress = (ProgressBar) mView.findViewById(R.id.progress);
		mPercent = (TextView) mView.findViewById(R.id.progress_percent);
		button(R.id.cancel_button, 0);
		button(R.id.view_button, 1);
		button(R.id.share_button, 2);
		super.onCreate(savedInstanceState);
	}

	/** ProgressDialog hands in its own progress view; this dialog shows its layout instead. */
	@Override
	public void setView(View view) {
		super.setView(mView);
	}

	@Override
	public void onStart() {
		super.onStart();
		update();
	}

	@Override
	public void setProgress(int value) {
		super.setProgress(value);
		mSize = null;
		update();
	}

	public void setProgress(int value, String size) {
		setProgress(value);
		mSize = size;
		update();
	}

	@Override
	public void setMax(int max) {
		super.setMax(max);
		update();
	}

	@Override
	public void incrementProgressBy(int diff) {
		super.incrementProgressBy(diff);
		update();
	}

	public void onSaveStart() {
		mSaving = true;
		update();
	}

	public void onSaveEnd() {
		mSaving = false;
		update();
	}

	public void setCancleButtonListener(View.OnClickListener listener) {
		mCancelListener = listener;
	}

	public void setViewButtonListener(View.OnClickListener listener) {
		mViewListener = listener;
	}

	public void setShareButtonListener(View.OnClickListener listener) {
		mShareListener = listener;
	}

	private void button(int id, final int which) {
		mView.findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				View.OnClickListener l = which == 0 ? mCancelListener
						: which == 1 ? mViewListener : mShareListener;
				if (l != null)
					l.onClick(v);
				dismiss();
			}
		});
	}

	private void update() {
		if (mView == null)
			return;
		mProgress.setMax(getMax());
		mProgress.setProgress(getProgress());
		mPercent.setText(mSize != null ? mSize : getProgress() * 100 / Math.max(getMax(), 1) + "%");
		mView.findViewById(R.id.startsave_layout).setVisibility(mSaving ? View.VISIBLE : View.GONE);
		mView.findViewById(R.id.endsave_layout).setVisibility(mSaving ? View.GONE : View.VISIBLE);
	}
}
