/*
 * A check box that is built from a Context and replaces its default button image with the app's
 * checkbox drawable.
 */
package com.arcsoft.arcnote.widget;

import android.content.Context;
import android.widget.CheckBox;

import com.arcsoft.arcnote.R;

public class CommonCheckBox extends CheckBox {

  public CommonCheckBox(Context context) {
    super(context);

    setButtonDrawable(R.drawable.arc_btn_checkbox);
  }

}
