/*
 * Builds a feedback screen entirely in code: a title bar with back and send buttons, an email
 * field and a multi-line text field. Sending validates the input, then passes the email, a
 * generated subject and the text to the Agent singleton. The activity forwards its create, resume,
 * pause and destroy events to Agent, and registers mAgentCallback on each resume. The agent's
 * result comes back through that callback, is posted to mHandler, and is handled in
 * handleFeedback, which closes the page on success or shows a toast on failure.
 */
package com.arcsoft.arcnote;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.arcsoft.arcnote.ipm.Agent;
import com.arcsoft.arcnote.ipm.Agent.AgentCallback;
import com.arcsoft.arcnote.utils.ScaleUtils;
import com.arcsoft.arcnote.utils.ToastUtils;
import com.arcsoft.ipmcore.utils.JUtils;
import com.facebook.Settings;

import java.util.Map;

public class FeedbackPage extends Activity {

	// AGENT message types
	private final int AGENT_ACTIVITY_FEEDBACK =1;

	/**
	 * Ids let RelativeLayout rules refer to sibling views: the email field is placed below the
	 * title bar id, and the suggestion field below the email id.
	 */
	private final int VIEW_ID_TITLEBAR = 1;

	private final int VIEW_ID_TITLETEXT = 2;

	private final int VIEW_ID_ADDR = 3;

	private final int VIEW_ID_SUGGESTION = 4;

	/**
	 * Created in initHandler during onCreate, on the main thread, so its messages are handled on
	 * the main looper.
	 */
	private Handler mHandler = null;

	/**
	 * Read by feedback() for validation and by onPause to hide the keyboard.
	 */
	private EditText editEmail = null;

	private EditText suggestion = null;

	/**
	 * Replaced by a new ToastUtils each time a message is shown.
	 */
	private ToastUtils mToast = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, so the theme and no-title
		// flag are set first.
		setTheme(android.R.style.Theme_DeviceDefault);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		RelativeLayout main = new RelativeLayout(this);
		main.setBackgroundColor(0xffededed);
		main.setBackgroundResource(R.drawable.e_bg);
		setContentView(main);
		// Called before any of the ScaleUtils.scale calls that size the views below.
		ScaleUtils.scaleInit(this, 800, 480, 240);
		// When this check fails, finish() is called and none of the views, the handler or the
		// Agent setup below take place.
		if (!UTILS.checkMountedState())
			this.finish();
		else {
			// The handler exists before onResume registers mAgentCallback, so onFeedback always
			// has a handler to post to.
			initHandler();
			Agent.Instance().onCreate(this);

			RelativeLayout titleBar = new RelativeLayout(this);
			titleBar.setBackgroundResource(R.drawable.e_title_bar);
			titleBar.setId(VIEW_ID_TITLEBAR);
			LayoutParams titleBarParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, ScaleUtils.scale(72));
			main.addView(titleBar, titleBarParams);

			TextView titleText = new TextView(this);
			titleText.setTextColor(0xffffffff);
			titleText.setGravity(Gravity.CENTER);
			titleText.setTextSize(23);
			titleText.setText(R.string.feedback);
			LayoutParams titleTextParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			titleTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			titleBar.addView(titleText, titleTextParams);

			String suggestionsTitle = new String(
					JUtils.getString(this, R.string.feedback)
							+ " for "
							+ JUtils.getString(this, R.string.app_name)
							+ " at version " + JUtils.getVersion(this)
							+ " on device " + android.os.Build.MODEL
							+ " Android API" + android.os.Build.VERSION.SDK_INT);

			ImageView btn = new ImageView(this);
			btn.setImageResource(R.drawable.feedback);
			LayoutParams btnParams = new LayoutParams(ScaleUtils.scale(110),
					ScaleUtils.scale(72));
			btnParams.addRule(RelativeLayout.CENTER_VERTICAL);
			btnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			titleBar.addView(btn, btnParams);
			// Left padding of 41 against right padding of 15 keeps the icon near the right edge of
			// the 110-wide button.
			btn.setPadding(ScaleUtils.scale(41), ScaleUtils.scale(9), ScaleUtils.scale(15), ScaleUtils.scale(9));
			btn.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					feedback();
				}
			});
			
			
			ImageView backBtn = new ImageView(this);
			backBtn.setImageResource(R.drawable.back_btn);
			backBtn.setPadding(ScaleUtils.scale(15), ScaleUtils.scale(9), ScaleUtils.scale(30), ScaleUtils.scale(9));
			LayoutParams backBtnParams = new LayoutParams(ScaleUtils.scale(98),
					ScaleUtils.scale(72));
			backBtnParams.addRule(RelativeLayout.CENTER_VERTICAL);
			backBtnParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			titleBar.addView(backBtn, backBtnParams);
			backBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});

			editEmail = new EditText(this);
			editEmail.setBackgroundResource(R.drawable.e_email_bg);
			editEmail.setId(VIEW_ID_ADDR);
			editEmail.setHint(R.string.feedback_email);
			editEmail.setHintTextColor(0xffa0a0a0);
			editEmail.setTextColor(0xff000000);
			LayoutParams emailParams = new LayoutParams(ScaleUtils.scale(440),
					ScaleUtils.scale(72));
			// Uses the title bar's id so the email field sits under the bar, with a 30 top margin.
			emailParams.addRule(RelativeLayout.BELOW, titleBar.getId());
			emailParams.topMargin = ScaleUtils.scale(30);
			emailParams.leftMargin = ScaleUtils.scaleY(20);
			main.addView(editEmail, emailParams);

			suggestion = new EditText(this);
			suggestion.setBackgroundResource(R.drawable.e_comments_bg);
			suggestion.setId(VIEW_ID_SUGGESTION);
			suggestion.setHint(this.getResources().getString(
					R.string.feedback_content));
			// Without TOP gravity, text in the 220-high box would start vertically centred.
			suggestion.setGravity(Gravity.TOP);
			suggestion.setHintTextColor(0xffa0a0a0);
			suggestion.setTextColor(0xff000000);
			LayoutParams suggestionParams = new LayoutParams(
					ScaleUtils.scale(440), ScaleUtils.scale(220));
			suggestionParams.addRule(RelativeLayout.BELOW, editEmail.getId());
			suggestionParams.topMargin = ScaleUtils.scale(20);
			suggestionParams.leftMargin = ScaleUtils.scaleY(20);
			main.addView(suggestion, suggestionParams);
			
			// email address input type
			editEmail.setInputType(0x00000001 | 0x00000020); 

			// Asks the input method to show the keyboard for the email field as soon as the page
			// opens.
			InputMethodManager imm = (InputMethodManager) this
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(editEmail, InputMethodManager.SHOW_FORCED);
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
					InputMethodManager.HIDE_IMPLICIT_ONLY);

			// ADJUST_RESIZE shrinks the window when the keyboard appears, so the fields stay
			// visible above it.
			this.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		}
	}

	/**
	 * Each check that fails shows a toast and returns before Agent is contacted. The result
	 * arrives later through mAgentCallback.onFeedback, not as a return value.
	 */
	private void feedback() {
		String email = editEmail.getText().toString();
		if (!UTILS.checkEmailAddress(email)) {
			mToast = new ToastUtils(FeedbackPage.this);
			mToast.Toast(R.string.invalid_email_address, Toast.LENGTH_SHORT,
					ScaleUtils.scale(150), false);

			return;
		}
		String contents = suggestion.getText().toString();
		// trim() makes whitespace-only text count as empty, so "   " gives length 0 and shows the
		// empty-content toast.
		if (contents == null || contents.trim().length() == 0) {
			mToast = new ToastUtils(FeedbackPage.this);
			mToast.Toast(R.string.feedback_empty_content, Toast.LENGTH_SHORT,
					ScaleUtils.scale(150), false);

			return;
		}

		// If the feedback string is "Feedback", the app name is "Note", the version is "2.1", the
		// model is "X1" and the SDK level is 19, this gives "Feedback for Note at version 2.1 on
		// device X1 Android API19", with no space before the number.
		String subject = new String(JUtils.getString(FeedbackPage.this,
				R.string.feedback)
				+ " for "
				+ JUtils.getString(FeedbackPage.this, R.string.app_name)
				+ " at version "
				+ JUtils.getVersion(FeedbackPage.this)
				+ " on device "
				+ android.os.Build.MODEL
				+ " Android API"
				+ android.os.Build.VERSION.SDK_INT);

		Agent.Instance().feedback(FeedbackPage.this, email, subject, contents);

		// Hides the keyboard for both fields, since either one may hold focus when send is tapped.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(suggestion.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(editEmail.getWindowToken(), 0);
	}

	private void initHandler() {
		// Returning false for an unknown what code lets Handler fall through to its own
		// handleMessage.
		mHandler = new Handler(new Handler.Callback() {
			public boolean handleMessage(Message msg) {
				boolean res = true;
				switch (msg.what) {
				case AGENT_ACTIVITY_FEEDBACK:
					handleFeedback(msg);
					break;
				default:
					res = false;
					break;
				}
				return res;
			}
		});
	}

	protected void onPause() {
		super.onPause();
		// Forwarded after super.onPause, matching the onCreate, onResume and onDestroy forwarding.
		Agent.Instance().onPause(this);
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(suggestion.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(editEmail.getWindowToken(), 0);
	}

	protected void onResume() {
		super.onResume();
		//添加facebook统计
		Settings.publishInstallAsync(this, "YOUR_FACEBOOK_APP_ID");
		// Registers the callback again on every resume; Agent.onCreate has already run in
		// onCreate.
		Agent.Instance().onResume(this, mAgentCallback);
	}

	protected void onDestroy() {
		super.onDestroy();
		Agent.Instance().onDestroy(this);
	}

	/**
	 * arg1 is 1 only when onFeedback got bSuccess true; arg2 (the auto flag) is not read here. On
	 * failure the page stays open so the text can be sent again.
	 */
	private void handleFeedback(Message msg) {
		boolean bSuccess = msg.arg1 == 1;
		if (!bSuccess) {
			mToast = new ToastUtils(FeedbackPage.this);
			mToast.Toast(R.string.feedback_failed, Toast.LENGTH_SHORT,
					ScaleUtils.scale(230), false);
		} else {
			finish();
		}
	}

	/**
	 * Only onFeedback does any work; the other callbacks return true without touching the page.
	 * onFeedback hands the result to mHandler, so handleFeedback runs on the main thread whatever
	 * thread Agent calls from.
	 */
	private AgentCallback mAgentCallback = new AgentCallback() {

		public boolean onUpdateVersion(Map<String, Object> extras, boolean bSuccess,
				boolean bAuto) {
			return true;
		}

		public boolean onGetAdvertisementURL(String url, boolean bSuccess, boolean bAuto) {
			return true;
		}

		public boolean onGetPushProductsURL(String url, boolean bSuccess, boolean bAuto) {
			return true;
		}

		public boolean onFeedback(boolean bSuccess, boolean bAuto) {
			Message msg = new Message();
			msg.what = AGENT_ACTIVITY_FEEDBACK;
			// The booleans travel as 1 or 0 in arg1 and arg2, because Message has no boolean
			// fields.
			msg.arg1 = bSuccess ? 1 : 0;
			msg.arg2 = bAuto ? 1 : 0;
			msg.obj = null;
			mHandler.sendMessage(msg);

			return true;
		}

	};
}
