/*
 * A radio button that is built from a Context and replaces its default button image with the app's
 * radio drawable.
 */
package com.arcsoft.arcnote.widget;

import android.content.Context;
import android.widget.RadioButton;

import com.arcsoft.arcnote.R;

public class CommonRadioButton extends RadioButton {

  public CommonRadioButton(Context context) {
    super(context);

    setButtonDrawable(R.drawable.arc_btn_radio);
  }

}
