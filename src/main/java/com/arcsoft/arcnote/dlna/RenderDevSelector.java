/*
 * Shows a dialog listing renderer names for one Activity. Names arrive from PushToCtrlApp through
 * addRenderList at creation and through OnRenderAdded and OnRenderRemoved afterwards. Clicking a
 * row hides the dialog and passes the row position to DLNAManager.SetMediaRender. start shows the
 * dialog unless mAlwaysPlay2Render is set, and this class never sets it.
 */
package com.arcsoft.arcnote.dlna;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.arcsoft.arcnote.DLNAManager;
import com.arcsoft.arcnote.Log;
import com.arcsoft.arcnote.R;

import java.util.ArrayList;
import java.util.List;

public class RenderDevSelector implements PopupWindow.OnDismissListener {
	private final static String tag = "RenderDevSelector";
	private ListView mListView = null;
	private Activity mContext = null;
	protected LinearLayout mMainView = null;
	private AlertDialog mAlertDialog = null;
	private boolean mAlwaysPlay2Render = false;
	private List<String> m_RenderDevList = new ArrayList<String>();
	/**
	 * Reads m_RenderDevList directly, so every change to that list needs notifyDataSetChanged
	 * before the view updates.
	 */
	private class ListAdapter extends BaseAdapter
	{
		public ListAdapter(Context context)
		{

		}
		
		@Override
		public int getCount() {
			return m_RenderDevList.size();
		}

		@Override
		public Object getItem(int position) {
			return m_RenderDevList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when it is given, and inflates the row layout only for new rows.
			RelativeLayout Layout_unit;
			if(null == convertView)
			{
				LayoutInflater factory = mContext.getLayoutInflater();
				Layout_unit = (RelativeLayout) factory.inflate(R.layout.layout_unit_text, null);
			}
			else
			{
				Layout_unit = (RelativeLayout)convertView;
			}
			TextView tv = (TextView) Layout_unit.findViewById(R.id.maintext);
			if(null != tv)
			{
				tv.setText(m_RenderDevList.get(position));
			}
			ImageView iv = (ImageView) Layout_unit.findViewById(R.id.itemImage);
			if(null != iv)
			{
				iv.setImageResource(R.drawable.render_device_icon);
			}
			
			return Layout_unit;
		}
		
	}
	
	private ListAdapter mListAdapter = null;
	
	private final AdapterView.OnItemClickListener mListItemClickListener = new AdapterView.OnItemClickListener() 
    {
        public void onItemClick(AdapterView<?> parent, View view, int position,long id)
        {
        	// Closes the dialog before the renderer is chosen and playback is scheduled.
        	hide();
        	DLNAManager dlnaMgr = DLNAManager.getInstance();
        	if (null != dlnaMgr)
        	{
        		dlnaMgr.SetMediaRender(position);
        	}
        }
    };
	
	public RenderDevSelector(Activity context)
	{
		mContext = context;
		init();
	}
	
	public void OnRenderAdded(String deviceName)
	{
		Log.d(tag, "OnRenderAdded:"+deviceName);
		m_RenderDevList.add(deviceName);
		mListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Matches names case-insensitively and removes only the first match, so a duplicate name stays
	 * listed.
	 */
	public void OnRenderRemoved(String deviceName)
	{
		Log.d(tag, "OnRenderRemoved:"+deviceName);
		for(int i=0; i < m_RenderDevList.size(); i++)
		{
			if(m_RenderDevList.get(i).compareToIgnoreCase(deviceName) == 0)
			{
				m_RenderDevList.remove(i);
				break;
			}
		}
		mListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Without a context, no adapter, list or dialog is built. Touching outside the dialog does not
	 * dismiss it, so a row click is the only path through hide.
	 */
	private void init() 
	{
		if (mContext != null) 
		{
			mListAdapter = new ListAdapter(mContext);
			mListView = new ListView(mContext);
	        mListView.setOnItemClickListener(mListItemClickListener);
			mListView.setAdapter(mListAdapter);

	        mAlertDialog = new AlertDialog.Builder(mContext)
					.setTitle(R.string.select_device)
					.setView(mListView)
					.create();
	        
	        mAlertDialog.setCanceledOnTouchOutside(false);
		}
	}
	
	public void start()
	{
		if (!mAlwaysPlay2Render) 
		{
			show();
		}
	}
	
	/**
	 * When the list has no layout params yet, it creates some with match-parent width. In both
	 * cases the new height is applied.
	 */
	public void setRenderDevListViewHeight(int height)
	{
	    if (null != mListView)
        {
	         ViewGroup.LayoutParams param = mListView.getLayoutParams();
	         if (null == param)
	         {
	             param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
	         }
	         param.height = height;
	         mListView.setLayoutParams(param);
        }
	}
	
	private void hide()
	{
		if (mAlertDialog != null && mAlertDialog.isShowing())
		{
			mAlertDialog.dismiss();
		}
	}	
	
	private void show()
	{
		if (mAlertDialog != null && !mAlertDialog.isShowing()) 
		{
			mAlertDialog.show();
		}		
	}
	
	public void onConfigurationChanged()
	{
		
	}
	
	public void destroy()
	{

	}	
	
	public void onDismiss() 
	{

	}
    
    public Activity getActivity()
    {
        return mContext;
    }
	
	/**
	 * Appends without notifying the adapter. It is called on a freshly created selector before the
	 * dialog is shown, so the first display reads the full list.
	 */
	public void addRenderList(List<String> renderList)
    {
    	if (renderList != null)
    	{
    		for(int i = 0; i < renderList.size(); i++)
    		{
    			m_RenderDevList.add(renderList.get(i));
    		}
    	}
    }	

}
