package com.arcsoft.arcnote;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.arcsoft.arcnote.utils.ScaleUtils;
import com.arcsoft.ipmcore.utils.JUtils;
import com.facebook.Settings;

/**
 * Holds no instance state: every view is a local built in onCreate, and the only field is the
 * static license text shown in the scroll area.
 */
public class AboutPage extends Activity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any view is constructed, since each view created with this activity as
		// context takes its default styling from the theme in force at that moment.
		setTheme(android.R.style.Theme_DeviceDefault);
		// Must come before setContentView, because the framework rejects window feature requests
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Root container for every other view; RelativeLayout is used so children can be placed
		// relative to each other by id.
		RelativeLayout mainLayout = new RelativeLayout(this);
		mainLayout.setBackgroundColor(0xFFEDEDED);
		mainLayout.setBackgroundResource(R.drawable.e_bg);
		// The root is attached before the mounted-state check, so if that check fails the activity
		// closes showing only this background.
		setContentView(mainLayout);

		// Runs ahead of every scale, scaleX and scaleY call that sizes the views below, and
		// receives the activity and three fixed numbers.
		ScaleUtils.scaleInit(this, 800, 480, 240);

		// When UTILS.checkMountedState() returns false, none of the screen below is built.
		if (!UTILS.checkMountedState()) {
			finish();
			// finish() only schedules the close; without this return the rest of onCreate would
			// still build views for an activity that is going away. Because finish() is called
			// from onCreate, the framework skips onStart and onResume, so the Facebook call in
			// onResume does not run either.
			return;
		}

		{ // title bar
			RelativeLayout titlebar = new RelativeLayout(this);
			titlebar.setBackgroundResource(R.drawable.e_title_bar);
			// Id 1 is what the product row's BELOW rule points to; it has to stay unique among
			// mainLayout's children and match that rule.
			titlebar.setId(1);
			// Full width and 72 units tall through ScaleUtils; the back button uses the same 72
			// for its height, so its touch area covers the bar from top to bottom.
			LayoutParams titlebarLayoutParams = new LayoutParams(
					LayoutParams.MATCH_PARENT, ScaleUtils.scale(72));
			mainLayout.addView(titlebar, titlebarLayoutParams);
			{
				TextView title = new TextView(this);
				title.setTextColor(Color.WHITE);
				title.setGravity(Gravity.CENTER);
				// setTextSize with a bare number uses scaled pixels (sp), so text sizes here
				// follow the user's font setting and do not go through ScaleUtils like the layout
				// sizes do.
				title.setTextSize(23);
				title.setText(R.string.about);
				LayoutParams layoutParams = new LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				titlebar.addView(title, layoutParams);
			}
			{
				ImageView back = new ImageView(this);
				back.setImageResource(R.drawable.back_btn);
				// Padding of 15 on the left, 30 on the right and 9 above and below leaves, in
				// unscaled units, a 54 by 54 area for the arrow inside the 99 by 72 touch target
				// (99-15-30=54, 72-9-9=54), so taps near the arrow still hit it.
				back.setPadding(ScaleUtils.scale(15), ScaleUtils.scale(9),
						ScaleUtils.scale(30), ScaleUtils.scale(9));
				LayoutParams layoutParams = new LayoutParams(
						ScaleUtils.scale(99), ScaleUtils.scale(72));
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				titlebar.addView(back, layoutParams);
				back.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The back arrow just closes this activity, returning to whatever started
						// it; nothing is saved or passed back.
						finish();
					}
				});
			}
		} // title bar end

		// ArcNote image
		// image and desc of content
			LinearLayout productNameLayout = new LinearLayout(this);
			productNameLayout.setOrientation(LinearLayout.HORIZONTAL);
			// Id 8 is read back through getId() for the license ScrollView's BELOW rule, so it has
			// to be set before that rule is built.
			productNameLayout.setId(8);
			LayoutParams productNameLayoutParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			productNameLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// Places the row under the title bar through the id 1 set on the bar above.
			productNameLayoutParams.addRule(RelativeLayout.BELOW, 1);
			productNameLayoutParams.topMargin = ScaleUtils.scaleX(16);
			mainLayout.addView(productNameLayout, productNameLayoutParams);
			{
				// arcnote icon
				ImageView icon = new ImageView(this);
				icon.setPadding(0, 0, ScaleUtils.scaleY(15), 0);
				icon.setId(2);
				icon.setImageResource(R.drawable.e_about_logo);
				LinearLayout.LayoutParams arcsoftimage = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				arcsoftimage.gravity = Gravity.LEFT;
				productNameLayout.addView(icon, arcsoftimage);
				// desc of arcnote content
				RelativeLayout arcnotelayout = new RelativeLayout(this);
				arcnotelayout.setId(6);
				// The text block takes the row's full height, and the row's height wraps its
				// tallest child, so the name pinned to the top and the version pinned to the
				// bottom are spread across the row's height rather than stacked tightly.
				LinearLayout.LayoutParams arcnoteimage = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
				arcnoteimage.gravity = Gravity.CENTER_VERTICAL;
				productNameLayout.addView(arcnotelayout, arcnoteimage);
				{
					{
						TextView name = new TextView(this);
						name.setText(R.string.app_name);
						name.setTextSize(22);
						name.setTextColor(Color.BLACK);
						name.setTypeface(Typeface.SANS_SERIF);
						name.setId(5);
						LayoutParams layoutParams = new LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						layoutParams.topMargin = ScaleUtils.scale(10);
						layoutParams.leftMargin = ScaleUtils.scale(10);
						arcnotelayout.addView(name, layoutParams);
					}
					{
						TextView ver = new TextView(this);
						ver.setTextColor(Color.GRAY);
						// Prefixes "V " to whatever JUtils.getVersion returns for this context;
						// for a returned 1.2.0 the label reads "V 1.2.0".
						ver.setText("V " + JUtils.getVersion(this));
						ver.setTextSize(13);
						ver.setId(3);
						LayoutParams layoutParams = new LayoutParams(
								LayoutParams.WRAP_CONTENT,
								LayoutParams.WRAP_CONTENT);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						layoutParams.leftMargin = ScaleUtils.scale(10);
						layoutParams.bottomMargin = ScaleUtils.scale(10);
						arcnotelayout.addView(ver, layoutParams);
					}
				}
			}// end of ico and desc

		// copyright
			TextView copyright = new TextView(this);
			copyright.setTextColor(0xFF8D8D8D);
			copyright.setTextSize(11);
			copyright.setMaxWidth(ScaleUtils.scaleY(440));
			copyright.setText(R.string.copyright);
			// Id 9 has to be set here, before the ScrollView reads it through getId() for its
			// ABOVE rule.
			copyright.setId(9);
			LayoutParams copyrightLayoutParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			copyrightLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			copyrightLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			copyrightLayoutParams.bottomMargin = ScaleUtils.scaleX(15);
			mainLayout.addView(copyright, copyrightLayoutParams);

		// license information
		{
			ScrollView licenseinfo = new ScrollView(this);
			LayoutParams layoutParams = new LayoutParams(
					ScaleUtils.scale(440), LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.BELOW, productNameLayout.getId());
			layoutParams.addRule(RelativeLayout.ABOVE, copyright.getId());
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			layoutParams.bottomMargin = ScaleUtils.scaleX(12);
			layoutParams.topMargin = ScaleUtils.scaleX(6);
			mainLayout.addView(licenseinfo, layoutParams);

			// A ScrollView takes only one direct child, so the whole license goes into this single
			// TextView.
			TextView licensecontent = new TextView(this);
			licensecontent.setText(licenseStr);
			licensecontent.setTextColor(0xFF3C3C3C);
			// No layout params are passed, so the ScrollView gives the text its default child
			// sizing: full width of the 440-unit area and as tall as the text needs.
			licenseinfo.addView(licensecontent);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
        // Asks the Facebook SDK's Settings class to publish an app install event in the
        // background, passing this activity as context along with the app id string. Because it
        // sits in onResume, it runs on every return to this screen, not only on first launch.
        Settings.publishInstallAsync(this, "YOUR_FACEBOOK_APP_ID");
    }


	private static final String licenseStr = "The following is a legal software license agreement between you, the software end user, and ArcSoft, Inc. Please carefully read this license agreement before using the relevant ArcSoft software (\"Software\"). Installing the Software on a computer or other hardware device indicates that you have read this license agreement and agree to its Terms."
			+ "\n"
			+ "\n"
			+ "1. Grant of License. This license permits you to use one copy of the Software included in this package or product on a single personal computer or hardware device. For each software licensee, the program can be used on only one personal computer or hardware device at any given time. This license does not allow you to use the Software on any hardware device or personal computer that you do not own or control, and you may not distribute or make the Software available over a network where it could be used by multiple devices at the same time. A special license permit from ArcSoft is required if the program is going to be installed on a network server for the sole purpose of distribution to other computers. You may not modify, translate, reverse assemble, decompile, disassemble or otherwise attempt (i) to defeat, avoid, bypass, remove, deactivate or otherwise circumvent any software protection mechanisms in the Software, including without limitation any such mechanism used to restrict or control the functionality of the Software, or (ii) to derive the source code or the underlying ideas, algorithms, structure or organization from the Software (except to the extent that such activities may not be prohibited under applicable law). You may not use the Software for any purpose that is illegal in nature under the applicable laws in the jurisdiction where you use the Software.\n"
			+ "\n"
			+ "2. Use of Content. This Software is intended for use only with properly licensed media, content and content creation tools. You may not use the Software for any purpose that infringes the copyright, trademark, patent, trade secret, right of publicity or any other right of a third party. It is your responsibility to ensure that any content or material you create, copy, download, compress, record, play back, post and/or distribute through the Software - including but not limited to text, photographs, sound and video recordings - does not violate such rights, and permission is obtained from the owner(s) of such rights. You may not use the Software in an attempt to or in conjunction with, any device, program or service designed to circumvent technological measures employed to control access to, or the rights in, a content file or other work protected by the copyright laws of any jurisdiction.\n"
			+ "\n"

			+ "3. Distribution of Content. You may only use the Software for your own personal non-commercial use, and may not use the Software in any way to provide, or as part of, any commercial service or application. If you are interested in any other uses, please contact ArcSoft. Copies of content files, including, but not limited to songs and other audio recordings, which are downloaded or copied using the Software, and which are protected by the copyright laws or related laws of any jurisdiction, are for your own personal use only and may not be distributed to third parties or performed outside your normal circle of family and social acquaintances.\n"
			+ "\n"
			+ "4. Copyright. The Software contained in this package or device is protected by United States copyright laws, international treaty provisions, and all other applicable national laws. The Software must be treated like all other copyrighted materials (e.g. books and musical recordings). This license does not allow the Software to be rented or leased, and the written materials accompanying the Software (if any) may not be copied.\n"
			+ "\n"
			+ "5. Ownership. Title, ownership rights, and all intellectual property rights in and to the Software and any accompanying documentation, and any copy of the foregoing, shall remain the sole and exclusive property of ArcSoft and/or its third party licensors. You agree to abide by the copyright law and all other applicable laws. You acknowledge that the Software contains valuable confidential information and trade secrets of ArcSoft and/or its third party licensors.\n"
			+ "\n"
			+ "6. Warranty Disclaimer. NO WARRANTIES, EITHER EXPRESS OR IMPLIED, ARE MADE WITH RESPECT TO THIS SOFTWARE, INCLUDING BUT NOT LIMITED TO THE IMPLIED WARRANTIES OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE AND WARRANTIES FOR NON-INFRINGEMENT OF INTELLECTUAL PROPERTY, AND ARCSOFT EXPRESSLY DISCLAIMS ALL WARRANTIES NOT STATED HEREIN. YOU ASSUME THE ENTIRE RISK AS TO THE QUALITY AND PERFORMANCE OF THE SOFTWARE. SHOULD THE SOFTWARE PROVE DEFECTIVE, YOU, AND NOT ARCSOFT OR AN AUTHORIZED RESELLER, ASSUME THE ENTIRE COST OF NECESSARY SERVICING, REPAIR, OR CORRECTION. SOME STATES OR JURISDICTIONS DO NOT ALLOW THE EXCLUSION OF IMPLIED WARRANTIES, SO THE ABOVE EXCLUSION MAY NOT APPLY TO YOU. THIS WARRANTY GIVES YOU SPECIFIC LEGAL RIGHTS, AND YOU MAY ALSO HAVE OTHER RIGHTS THAT VARY FROM JURISDICTION TO JURISDICTION.\n"
			+ "\n"
			+ "7. Limited Liability. YOUR SOLE REMEDY AND THE ENTIRE LIABILITY OF ARCSOFT AND ITS LICENSORS ARE SET FORTH ABOVE. IN NO EVENT WILL ARCSOFT AND ITS LICENSORS BE LIABLE TO YOU OR ANY OTHER PERSON FOR ANY DAMAGES, INCLUDING ANY INCIDENTAL OR CONSEQUENTIAL DAMAGES, EXPENSES, LOST PROFITS, LOST SAVINGS, OR OTHER DAMAGES ARISING OUT OF USE OF OR INABILITY TO USE SUCH SOFTWARE, EVEN IF ARCSOFT OR ITS LICENSORS HAVE BEEN ADVISED OF THE POSSIBILITY OF SUCH DAMAGES. BECAUSE SOME STATES/JURISDICTIONS DO NOT ALLOW THE EXCLUSION OR LIMITATION OF CONSEQUENTIAL OR INCIDENTAL DAMAGES, THE ABOVE LIMITATIONS MAY NOT APPLY TO YOU.\n"
			+ " \n"
			+ "8. Export. You will not export or re-export the product incorporating the Software without the appropriate United States or foreign government licenses." + "\n" + "\n"
			+ "9. U.S. Government Restricted Rights. If you are a unit or agency of the United States government, the Software and related documentation are deemed to be \"commercial computer software\" and \"commercial computer software documentation,\" respectively, pursuant to DFAR Section 227.7202 and FAR Section 12.212(b), as applicable. Any use, modification, reproduction, release, performing, displaying or disclosing of the Software and/or the related documentation by the United States government shall be governed solely by the Terms of this Agreement and shall be prohibited except to the extent expressly permitted by the Terms of this Agreement. Any technical data provided that is not covered by the above provisions is deemed to be \"technical data commercial items\" pursuant to DFAR Section 227.7015(a). Any use, modification, reproduction, release, performing, displaying or disclosing of such technical data shall be governed by the Terms of DFAR Section 227.7015(b).\n"
			+ "\n"
			+ "10. High Risk Activities. The Software is not fault-tolerant and is not designed or intended for use in hazardous environments requiring fail-safe performance, or any other application in which the failure of the Software could lead directly to death, personal injury, or severe physical or property damage (collectively, \"High Risk Activities\"). ARCSOFT EXPRESSLY DISCLAIMS ANY EXPRESS OR IMPLIED WARRANTY OF FITNESS FOR HIGH RISK ACTIVITIES.\n"
			+ "\n"
			+ "11. Registration and Privacy. The Software registration, purchase and/or activation process may require you to provide personally identifying information such as your name, phone number, address, and email address. ArcSoft will not share or sell such information with any third party unless: (i) ArcSoft has your prior consent to disclose such information; (ii) Arcsoft needs to disclose such information to provide products you've requested; or (iii) ArcSoft is required to disclose such information as required by law, regulation, or litigation.\n"
			+ "\n"
			+ "12. Software Usage Tracking. You agree and consent that ArcSoft may monitor your use of the Software for the purpose of improving product usability. In doing so, ArcSoft may log information about the usage information of selected product features, a unique machine ID, which is automatically generated when ArcSoft Software is installed, and other ArcSoft products installed on the same machine. Such usage information will not be collected together with any corresponding personally identifying information and usage anonymity will be preserved.\n"
			+ "\n"
			+ "13. Software Updates and Marketing. The Software may cause your computer, without additional and/or prior notice, to automatically connect to the Internet and to communicate with ArcSoft for the purpose of checking for available bug fixes, patches, additional features, plug-ins and new versions (collectively \"Software Updates\"). You hereby agree that ArcSoft may communicate information to you regarding Software Updates and special offers available from ArcSoft, ArcSoft Affiliates and 3rd Party Partners.\n"
			+ "\n"
			+ "14. Indemnification. You agree to hold harmless, indemnify and defend ArcSoft , its officers, directors and employees, from and against any losses, damages, fines and expenses (including attorneys' fees and costs) arising out of or relating to any claims that you have (i) used, viewed, reproduced, downloaded, encoded, compressed, copied or transmitted any materials (other than materials provided by ArcSoft) in connection with the Software in violation of another party's rights or in violation of any law, or (ii) violated any terms of this License Agreement. If you are importing the Software from the United States, you shall indemnify and hold ArcSoft harmless from and against any import and export duties or other claims arising from such importation.\n"
			+ "\n"
			+ "15. Termination. Your rights with respect to the Software may be terminated, either immediately or after a notice period not exceeding thirty (30) days, upon unauthorized copying of the Software or failure to comply with the restrictions contained in this license agreement. Upon Termination of the license, you shall return all copies of the Software to the party from which the Software was acquired.\n"
			+ "\n"
			+ "16. Governing Law. If this product was purchased in the United States, this Agreement is governed by the laws of the state of California; otherwise, local laws may apply.\n";
			
}
