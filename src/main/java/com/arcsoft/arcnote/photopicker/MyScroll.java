/*
 * Adds no behaviour to Scroller; the constructor only passes the context on.
 */
package com.arcsoft.arcnote.photopicker;

import android.content.Context;
import android.widget.Scroller;

/**
 * The scroller of HorGridList.
 */
public class MyScroll extends Scroller {
	public MyScroll(Context context) {
		super(context);
	}
}
