/*
 * Builds a read-only information screen in code: a title bar with a back button and a centered
 * title, above a scroll view that holds three label/value rows (name, size, contents) separated by
 * line images. The value texts come from three static strings that nothing here changes. onCreate
 * registers the activity with the ExitApplication instance and, if storage is not mounted,
 * finishes before building any of the screen. onResume marks the activity as current each time it
 * comes forward and calls Settings.publishInstallAsync. Every pixel size goes through ScaleUtils,
 * which onCreate initialises before the first scaled value is requested.
 */
package com.arcsoft.arcnote;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.arcsoft.arcnote.utils.ScaleUtils;
import com.facebook.Settings;

public class CategoryInfo extends Activity
{
	private final int heightL = 90;
	/**
	 * Unscaled height of each of the three info rows; ScaleUtils.scale converts it when each row's
	 * layout params are built.
	 */
	private final int heightS = 85;
	private final int vertOffset = 8;
	/**
	 * Unscaled margin, passed through ScaleUtils.scaleY: it is each label's left margin and, with
	 * 12 added (22 in all), each value's right margin.
	 */
	private final int leftOffset1 = 10;
	private final int leftOffset2 = 20;
	/**
	 * Set as the title bar's view id so the scroll view's BELOW rule can refer to it; the back
	 * button is given the same id.
	 */
	private final int ID_BACK = 1;
	/**
	 * Value shown in the name row; being static, every instance of this screen shows the same
	 * text.
	 */
	private static String nameString = "Meeting";
	/**
	 * Value shown in the size row; nothing on this screen computes it from stored data.
	 */
	private static String sizeString = "200MB";
	/**
	 * Value shown in the contents row, likewise fixed text.
	 */
	private static String includeString = "1 notebook, 4 notes";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		
		//set the theme and request the feature of the title bar.
		this.setTheme(android.R.style.Theme_DeviceDefault);
		// The framework accepts a window feature request only before content is set, so this call
		// must stay ahead of setContentView below.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		//add activity
		ExitApplication application = (ExitApplication)this.getApplicationContext();  
        application.addActivity(this);  
	
		RelativeLayout wholeLayout = new RelativeLayout(this);
		wholeLayout.setBackgroundColor(0xffededed);
		// Content is set before the storage check, so the window has its light grey background
		// even on the path that finishes at once.
		this.setContentView(wholeLayout);
		// Must run before any ScaleUtils.scale or scaleY call below, because every size on this
		// screen is derived from it.
		ScaleUtils.scaleInit(this,800,480,240); 
		// Without mounted storage the activity finishes straight from onCreate; Android then skips
		// onStart and onResume and goes on to onDestroy.
		if (!UTILS.checkMountedState()) {
	        finish();
	    } else {
		/* Layout for title bar.*/
		RelativeLayout titleBar = new RelativeLayout(this);
		titleBar.setBackgroundResource(R.drawable.e_title_bar);
		
		titleBar.setId(ID_BACK);
		// Full width, with a height of 72 base units scaled for this device.
		RelativeLayout.LayoutParams titleBarParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,ScaleUtils.scale(72));
		wholeLayout.addView(titleBar, titleBarParam);
				
		/* set the back image button.*/
		ImageView back = new ImageView(this);
		back.setImageResource(R.drawable.back_btn);
		back.setId(ID_BACK);
		// The padding shrinks the drawn image inside the 99 by 72 box, while taps anywhere in the
		// whole box still reach the listener.
		back.setPadding(ScaleUtils.scale(15), ScaleUtils.scale(9), ScaleUtils.scale(30), ScaleUtils.scale(9));
		RelativeLayout.LayoutParams backParam = new RelativeLayout.LayoutParams(ScaleUtils.scale(99),ScaleUtils.scale(72));
		backParam.addRule(RelativeLayout.CENTER_VERTICAL);
		backParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		titleBar.addView(back, backParam);
		// A tap only finishes the activity; nothing on this screen needs saving first.
		back.setOnClickListener(new View.OnClickListener(){
					public void onClick(View arg0)
					{
						finish();
					}
				});

		/* Create title for the bar.*/
		TextView title = new TextView(this);
		title.setTextColor(0xffffffff);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);
		title.setText(R.string.category_information);
		RelativeLayout.LayoutParams titleParam = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		titleParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
		titleParam.addRule(RelativeLayout.RIGHT_OF, back.getId());
		titleBar.addView(title, titleParam);

		ScrollView scrollView = new ScrollView(this);
		// Fills the rest of the screen; the BELOW rule puts its top under the title bar instead of
		// behind it.
		RelativeLayout.LayoutParams scrollParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		scrollParam.addRule(RelativeLayout.BELOW, titleBar.getId());
		wholeLayout.addView(scrollView, scrollParam);
		
		/* Define the Layout.*/
		LinearLayout body = new LinearLayout(this);
		// Children stack in the order they are added: divider, name row, divider, size row,
		// divider, contents row, divider.
		body.setOrientation(LinearLayout.VERTICAL);
		
		/* Create the Name Layout.*/
		LinearLayout.LayoutParams nameLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, ScaleUtils.scale(heightL));
		/* create divider 0.*/
		ImageView divider = new ImageView(this);
		// The line image is cropped around its center to fill the view rather than being
		// distorted.
		divider.setScaleType(ImageView.ScaleType.CENTER_CROP);
		divider.setImageResource(R.drawable.e_line);
		LinearLayout.LayoutParams dividerParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		dividerParam.gravity = Gravity.LEFT;
		body.addView(divider, dividerParam);
		
		// Each row is a RelativeLayout so the label can sit at the left edge and the value at the
		// right edge of the same line.
		RelativeLayout categoryName = new RelativeLayout(this);
		categoryName.setBackgroundResource(R.drawable.gridbg);
		
		/* set the item name text.*/
		TextView catalogName = new TextView(this);
		catalogName.setText(R.string.category_info_name);
		catalogName.setTextColor(Color.BLACK);
		catalogName.setTextSize(18);
		catalogName.setGravity(Gravity.CENTER_VERTICAL);
		// The label fills the row height, and CENTER_VERTICAL gravity keeps its text in the middle
		// of the row.
		RelativeLayout.LayoutParams catalogNameParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
		catalogNameParam.leftMargin = ScaleUtils.scaleY(leftOffset1);
		categoryName.addView(catalogName, catalogNameParam);
		
		/* set the item name content.*/
		TextView catalogNameContent = new TextView(this);
		catalogNameContent.setText(nameString);
		catalogNameContent.setTextSize(18);
		catalogNameContent.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams catalogNameContentParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The value wraps its text, so it is centered by layout rules instead and pinned to the
		// right edge.
		catalogNameContentParam.addRule(RelativeLayout.CENTER_VERTICAL);
		catalogNameContentParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		catalogNameContentParam.rightMargin = ScaleUtils.scaleY(leftOffset1+12);
		categoryName.addView(catalogNameContent, catalogNameContentParam);
		
		// Row height comes from heightS, scaled; all three rows use it.
		LinearLayout.LayoutParams catalogNameParam2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, ScaleUtils.scale(heightS));
		body.addView(categoryName, catalogNameParam2);
		
		/* create divider 1.*/
		ImageView divider1 = new ImageView(this);
		divider1.setScaleType(ImageView.ScaleType.CENTER_CROP);
		divider1.setImageResource(R.drawable.e_line);
		LinearLayout.LayoutParams dividerParam1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		body.addView(divider1, dividerParam1);
		
		/* create the size Layout.*/
		RelativeLayout categorySize = new RelativeLayout(this);
		// Same structure as the name row: gridbg background, label on the left, value on the
		// right.
		categorySize.setBackgroundResource(R.drawable.gridbg);
		
		/* set the item size text.*/
		TextView catalogSize = new TextView(this);
		catalogSize.setText(R.string.category_info_size);
		catalogSize.setTextColor(Color.BLACK);
		catalogSize.setTextSize(18);
		catalogSize.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams catalogSizeParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
		catalogSizeParam.leftMargin = ScaleUtils.scaleY(leftOffset1);
		categorySize.addView(catalogSize, catalogSizeParam);
		
		/* set the item size content.*/
		TextView catalogSizeContent = new TextView(this);
		// Shows the fixed sizeString; no size is measured here.
		catalogSizeContent.setText(sizeString);
		catalogSizeContent.setTextSize(18);
		catalogSizeContent.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams catalogSizeContentParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		catalogSizeContentParam.addRule(RelativeLayout.CENTER_VERTICAL);
		catalogSizeContentParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		catalogSizeContentParam.rightMargin = ScaleUtils.scaleY(leftOffset1+12);
		categorySize.addView(catalogSizeContent, catalogSizeContentParam);
		
		// The same scaled height as the other rows keeps the three rows evenly spaced.
		LinearLayout.LayoutParams categorySizeParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, ScaleUtils.scale(heightS));
		body.addView(categorySize, categorySizeParam);
		
		/* create divider 2.*/
		ImageView divider2 = new ImageView(this);
		divider2.setScaleType(ImageView.ScaleType.CENTER_CROP);
		divider2.setImageResource(R.drawable.e_line);
		LinearLayout.LayoutParams dividerParam2 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		body.addView(divider2, dividerParam2);
	
		/* Create the Include Layout.*/
		RelativeLayout categoryInclude = new RelativeLayout(this);
		categoryInclude.setBackgroundResource(R.drawable.gridbg);
		
		/* set the item Include text.*/
		TextView catalogInclude = new TextView(this);
		// The label text comes from a string resource, while the value beside it is a plain Java
		// string.
		catalogInclude.setText(R.string.category_info_including);
		catalogInclude.setTextColor(Color.BLACK);
		catalogInclude.setTextSize(18);
		catalogInclude.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams catalogIncludeParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);
		catalogIncludeParam.leftMargin = ScaleUtils.scaleY(leftOffset1);
		categoryInclude.addView(catalogInclude, catalogIncludeParam);
		
		/* Set the item Include content.*/
		TextView catalogIncludeContent = new TextView(this);
		catalogIncludeContent.setText(includeString);
		catalogIncludeContent.setTextSize(18);
		catalogIncludeContent.setGravity(Gravity.CENTER_VERTICAL);
		RelativeLayout.LayoutParams catalogIncludeContentParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		catalogIncludeContentParam.addRule(RelativeLayout.CENTER_VERTICAL);
		catalogIncludeContentParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		catalogIncludeContentParam.rightMargin = ScaleUtils.scaleY(leftOffset1+12);
		categoryInclude.addView(catalogIncludeContent, catalogIncludeContentParam);
		
		// Added last, so the contents row sits at the bottom of the list.
		LinearLayout.LayoutParams catalogIncludeParam2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, ScaleUtils.scale(heightS));
		body.addView(categoryInclude, catalogIncludeParam2);
		
		/* create divider 3.*/
		ImageView divider3 = new ImageView(this);
		divider3.setScaleType(ImageView.ScaleType.CENTER_CROP);
		divider3.setImageResource(R.drawable.e_line);
		LinearLayout.LayoutParams dividerParam3 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// A closing divider under the last row; the whole body then goes into the scroll view,
		// which takes only one direct child.
		body.addView(divider3, dividerParam3);
		
		/* Add the body layout into the whole config layout.*/
		scrollView.addView(body);
		}
	}
	
	@Override
	protected void onResume()
	{
		// Runs on every return to this screen, not only after onCreate.
		super.onResume();
		
		ExitApplication application = (ExitApplication)this.getApplicationContext();  
        // Each resume marks this activity as current on the application object, so the value
        // follows whichever screen was last brought forward.
        application.setCurrentActivity(this); 
        
        // publishInstallAsync works in the background, so onResume returns without waiting for it.
        Settings.publishInstallAsync(this, "YOUR_FACEBOOK_APP_ID");
	}
}
