/*
 * A dialog that shows the progressdlg layout in the SpinnerProgressDialog style.
 */
package com.arcsoft.arcnote;

import android.app.Dialog;
import android.content.Context;

public class ArcProgressDlg extends Dialog{
	public ArcProgressDlg(Context context){
		super(context, R.style.SpinnerProgressDialog);
		
		setContentView(R.layout.progressdlg);
	}	
}
