package com.arcsoft.arcnote;

import android.app.Dialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Asks for a name: title, optional description and a name field limited to maxLen. OK hands the
 * name to the callback; the caller dismisses the dialog once the name is valid.
 */
public class NameInputDialog extends Dialog {

	public interface NameInputCallback {
		void onNameInput(String name);
	}

	public EditText mEditText;

	public NameInputDialog(Context context) {
		super(context, R.style.RenameTheme);
		setContentView(R.layout.input_name);
		mEditText = (EditText) findViewById(R.id.name_input);
	}

	public void init(int titleRes, String defaultName, int maxLen, NameInputCallback cb) {
		init(titleRes, 0, defaultName, maxLen, cb);
	}

	public void init(int titleRes, int descRes, String defaultName, int maxLen, final NameInputCallback cb) {
		setTitle(titleRes);
		TextView descrip = (TextView) findViewById(R.id.descrip);
		if (descRes != 0)
			descrip.setText(descRes);
		else
			descrip.setVisibility(View.GONE);
		mEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLen) });
		if (defaultName != null) {
			mEditText.setText(defaultName);
			mEditText.setSelection(mEditText.length());
		}
		findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (cb != null)
					cb.onNameInput(mEditText.getText().toString());
			}
		});
	}
}
