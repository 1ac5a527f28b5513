/*
 * Uses the same spinner style as the other progress dialog, but with the progresstransdlg layout.
 */
package com.arcsoft.arcnote;

import android.app.Dialog;
import android.content.Context;

public class ArcProgressTransDlg extends Dialog{
	public ArcProgressTransDlg(Context context){
		super(context, R.style.SpinnerProgressDialog);
		setContentView(R.layout.progresstransdlg);
	}	
}
