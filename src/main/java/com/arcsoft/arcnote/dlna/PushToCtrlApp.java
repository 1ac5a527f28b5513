/*
 * Pushes a list of local media items to a network media renderer through the UPnP library, and
 * serves as that library's renderer callback. createPushToCtrlApp builds the instance only when a
 * Wi-Fi address and a UPnPManager are available, then enables MRCP and PU and creates the
 * VideoPlayServer. Renderers reported by OnRenderAdded and OnRenderRemoved are kept in
 * m_RenderCache, and their friendly names are sent to every RenderDevSelector, one per Activity.
 * StartPushToCtrl stores the items and opens the selector dialog. SetMediaRender then picks a
 * cached renderer and posts MSG_RUN_DMC_PLAY, so DMC_Play builds and opens the play list on the
 * handler's thread.
 */
package com.arcsoft.arcnote.dlna;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.arcsoft.arcnote.Log;
import com.arcsoft.dlnalibs.api.MRCPCallback;
import com.arcsoft.dlnalibs.api.UPnP;
import com.arcsoft.dlnalibs.metadata.MetadataImage;

import java.util.ArrayList;
import java.util.List;

public class PushToCtrlApp implements Recycleble, MRCPCallback
{
    /**
     * Routes a lost-renderer notice from OnRenderRemoved to the VideoPlayServer, skipping it while
     * no server exists.
     */
    AppDLNACustomerListener mAppDLNACustomerListener = new AppDLNACustomerListener();
    public interface IDLNACustomerListener {

        public void OnLostCurrentRender(UPnP.MediaRenderDesc data);
    }
    class AppDLNACustomerListener implements IDLNACustomerListener
    {
        public void  OnLostCurrentRender(UPnP.MediaRenderDesc data)
        {
            if (m_VideoPlayServer != null)
                m_VideoPlayServer.OnLostCurrentRender(data);
        }
    }
	private static final String tag = "PushToCtrlApp";		
	
	public static final String APP_LIB_NAME = "dmc";
    public static final String APP_LIB_NAME_2_3 = "dmc2_3";
    public static final String APP_LIB_NAME_4_0 = "dmc4_0";
    
	/**
	 * Delay in milliseconds between steps of mAutoPlayRunnable, since postDelayed takes
	 * milliseconds.
	 */
	private static final int NUM_AUTO_DMC_PLAY = 2000;

	/**
	 * Only message code mDMCHandler accepts; it triggers DMC_Play.
	 */
	private static final int MSG_RUN_DMC_PLAY = 1;
	private Activity m_Activity = null;
	private UPnPManager m_UPnP = null;
	private VideoPlayServer m_VideoPlayServer = null;
	
    // Initialize JNI Library
    static
    {
        try
        {
            // Chooses the native library by API level: 9 and 10 load dmc2_3, 14 loads dmc4_0, and
            // all others load dmc. An Exception thrown here becomes IllegalStateException, so the
            // class fails to initialise.
            switch (Build.VERSION.SDK_INT)
            {
                case 9: // 9 -> 2.3
                case 10: //10 -> 2.3.3
                    System.loadLibrary(APP_LIB_NAME_2_3);
                    break;
                    
                case 14: // 14 -> 4.0
                    System.loadLibrary(APP_LIB_NAME_4_0);
                    break;
                    
                default:
                    System.loadLibrary(APP_LIB_NAME);
                    break;                                      
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException();
        }
    }	
    
    /**
     * Private so that instances come only from createPushToCtrlApp. The content observer
     * registered here is unregistered in Recycle. The no-argument Handler binds to the looper of
     * the constructing thread, so DMC_Play runs on that thread.
     */
    private PushToCtrlApp(Activity activity)
    {
    	MetadataImage.RegisterContentObserver(activity.getApplicationContext());
    	
    	mDMCHandler = new Handler()
    	{
    		public void handleMessage(Message msg)
    		{
    			switch (msg.what)
    			{
    			case MSG_RUN_DMC_PLAY:
    				DMC_Play();
    				break;
    				
    			default:
    				// Any other message code is treated as a programming error.
    				throw new AssertionError();
    			}
    		}
    	};
    	
    	
        // Once posted, it moves to the next item and then reposts itself every 2000 ms until it is
        // removed from mDMCHandler.
        mAutoPlayRunnable = new Runnable()
        {
            public void run()
            {
                DMC_Next();
                
                mDMCHandler.postDelayed(mAutoPlayRunnable, NUM_AUTO_DMC_PLAY);
            }
        };
    }
    
    /**
     * Returns null when activity is null, when no Wi-Fi IP is found, or when UPnPManager cannot be
     * created. The instance is built before the init parameters because it must be passed in as
     * the render callback.
     */
    public static PushToCtrlApp createPushToCtrlApp(Activity activity)
    {
    	PushToCtrlApp appCtrl = null;
    	
    	if (activity == null)
    	{
    		return null;
    	}
    	String localIP = Common.GetLocalIpViaWiFi(activity);
    	if (localIP == null)
    	{
    		return null;
    	}
    	
    	appCtrl = new PushToCtrlApp(activity);
        UPnP.UPnPInitParam param = new UPnP.UPnPInitParam();
        param.m_RenderCallback = appCtrl;
        param.m_strCallbackIP = localIP;
        appCtrl.m_UPnP = UPnPManager.CreateInstance(param);
        if (appCtrl.m_UPnP == null)
    	{
    		// Undoes the constructor's content-observer registration before the instance is
    		// discarded.
    		appCtrl.Recycle();
    		appCtrl = null;
    	} 
    	else
    	{    
            appCtrl.m_UPnP.EnableMRCP(true);            
            appCtrl.m_UPnP.EnablePU(true);            
    		
    		// Created last, so callbacks that arrive earlier fall through the null checks below.
    		appCtrl.m_VideoPlayServer = new VideoPlayServer(appCtrl);
    	}
    	
		return appCtrl;    	
    }  
    
    
    /**
     * m_VideoPlayServer is set on every instance the factory returns, so no null check is needed
     * here.
     */
    public void registerListener(VideoPlayServer.PlayListener observer)
    {
    	if (observer != null)
    	{
    		m_VideoPlayServer.registerObserver(observer);
    	}
    }
    
    /**
     * Recycles each cached renderer's device icon and drops the reference before emptying the
     * cache.
     */
    private void ClearRenderList()
    {
		for (int i = 0; i < m_RenderCache.size(); i++)
		{
			UPnP.DeviceDesc desc = m_RenderCache.get(i);
			if (desc != null && desc.m_DeviceIcon != null)
			{
				desc.m_DeviceIcon.recycle();
				desc.m_DeviceIcon = null;
			}
		}
		m_RenderCache.clear();
    }
    
    
    public UPnPManager GetUPnPMgr()
    {
    	return m_UPnP;
    }    
    
    /**
     * Copies mediaItems, so later changes to the caller's list do not affect playback. mediaItems
     * must not be null. playIndex is kept as mCurIndex for DMC_Play.
     */
    public void StartPushToCtrl(Activity activity, int listViewHeight, ArrayList<String> mediaItems,int playIndex)
    {
        m_Activity = activity;
        if (mMultiItems == null)
        {
            mMultiItems = new ArrayList<String>();
        }
        mMultiItems.clear();
        for(String item : mediaItems)
        {
            mMultiItems.add(item);
        }
 
        mCurIndex = playIndex;
        
        // A selector created here is first filled with the renderers already cached. The dialog
        // therefore lists them as soon as it is shown.
        RenderDevSelector renderDevSelector = getRenderDevSelectorByActivity(activity);
        if (renderDevSelector != null)
        {
            renderDevSelector.start();
            renderDevSelector.setRenderDevListViewHeight(listViewHeight);
        }
    }
    
    /**
     * Resizes only the selector that belongs to the Activity last given to StartPushToCtrl.
     */
    public void adjustRenderDevListViewHeight(int listViewHeight)
    {
        if (null != m_Activity)
        {
            for (int i = 0; i < mRenderSelectorList.size(); i++)
            {
                RenderDevSelector renderDevSelector = mRenderSelectorList.get(i);
                if (renderDevSelector != null && renderDevSelector.getActivity() == m_Activity)
                {
                    renderDevSelector.setRenderDevListViewHeight(listViewHeight);
                    break;
                }
            }
        }
        
    }
    
    /**
     * Finds the selector by Activity identity, or creates one, registers it and syncs it, so each
     * Activity has at most one selector.
     */
    private RenderDevSelector getRenderDevSelectorByActivity(Activity activity)
    {
        if (activity == null)
        {
            return null;
        }
        
        for (int i = 0; i < mRenderSelectorList.size(); i++)
        {
            RenderDevSelector renderDevSelector = mRenderSelectorList.get(i);
            if (renderDevSelector != null && renderDevSelector.getActivity() == activity)
            {
                return renderDevSelector;
            }
        } 
        
        RenderDevSelector selector = new RenderDevSelector(activity);
        mRenderSelectorList.add(selector);
        syncRenderList(selector);
        return selector;
    }
    
    /**
     * Removes only the first selector that matches the Activity.
     */
    public void removeRenderDevSelectorByActivity(Activity activity)
    {
        if (activity == null)
        {
            return;
        }
        
        for (int i = 0; i < mRenderSelectorList.size(); i++)
        {
            RenderDevSelector renderDevSelector = mRenderSelectorList.get(i);
            if (renderDevSelector != null && renderDevSelector.getActivity() == activity)
            {
                mRenderSelectorList.remove(i);
                break;
            }
        } 
    }
    
    /**
     * index is the clicked row position and is used directly as an index into m_RenderCache, so an
     * out-of-range value throws. Posting the message defers playback until the current handler
     * callback returns.
     */
    public void SetMediaRender(int index)
    {
    	m_UPnP.SetMediaRender(m_RenderCache.get(index));     
    	
    	mDMCHandler.sendEmptyMessage(MSG_RUN_DMC_PLAY);
    }   
    
    /**
     * Builds a play list from mMultiItems and skips items whose URI or local path cannot be
     * resolved. Example: items [a, b, c] with mCurIndex 2 and b unresolved give the list [a, c]
     * and playIndex 1, which still points to c. If the current item itself is skipped, playIndex
     * lands on the next resolved item.
     */
    public void DMC_Play()
    {
        Log.d(tag, "DMC_Play begin!");
        List<VideoPlayServer.PlayItem> playList = new ArrayList<VideoPlayServer.PlayItem>();
        int playIndex = mCurIndex;
        int itemIndex = 0;
        
        for(String str : mMultiItems)
        {
            // The post-increment compares the item's original position before counting it.
            boolean beforeCurrent = itemIndex++ < mCurIndex;
            String szUri = m_UPnP.GetUri(str);
            String szLocalPath = m_UPnP.GetLocalPath(szUri);
           
            if (szUri == null ||
                szLocalPath == null)
            {
                if (beforeCurrent)
                {
                    playIndex--;
                }
                continue;
            }

            UPnP.RemoteItemDesc itemDesc = new UPnP.RemoteItemDesc();
            
            itemDesc.m_lChildCount = 0;
            itemDesc.m_lProperty = 0;
            itemDesc.m_strObjId = "0";
            // the title is the file name only, not the whole path
            
            int pos = szLocalPath.lastIndexOf('/');
            // With no slash, lastIndexOf returns -1 and the whole path becomes the title.
            itemDesc.m_strTitle = szLocalPath.substring(pos + 1);

            itemDesc.m_PresentItem = new UPnP.PresentItem();

            itemDesc.m_PresentItem.m_ResourceList = new ArrayList<UPnP.PresentItem_Resource>();
            
            UPnP.PresentItem_Resource resource =  new UPnP.PresentItem_Resource();
            resource.m_strUri = szUri;
            itemDesc.m_PresentItem.m_ResourceList.add(resource);
            itemDesc.m_PresentItem.m_AlbumArtUriList = new ArrayList<UPnP.PresentItem_AlbumArtUri>();
            
            VideoPlayServer.PlayItem playItem = new VideoPlayServer.PlayItem(true);
            playItem.m_szUrl = szUri;
            // DIDL metadata is generated from the local file, while the URL is the served URI.
            playItem.m_szMetaData = m_UPnP.GetLocalMediaDidlData(szLocalPath);
            playItem.m_userData = itemDesc;
            playList.add(playItem);
            
            // The media URI itself is used as the album-art URI.
            UPnP.PresentItem_AlbumArtUri albumUri = new UPnP.PresentItem_AlbumArtUri();
            albumUri.m_strAlbumArtUri = szUri;
            itemDesc.m_PresentItem.m_AlbumArtUriList.add(albumUri);
            // Set after the resource is added to the list, which still works because the list
            // holds the same object.
            resource.m_strProtocolInfo = m_UPnP.GetFileProtocolInfo(szLocalPath);
        }
     
        // Single-element array used as an out-parameter that InstallRender fills.
        boolean[] needWait = {false};
        if (!m_UPnP.InstallRender(needWait))
        {
        	Toast.makeText(m_Activity, "Failed to install render for playing", Toast.LENGTH_LONG).show();
        }    
    
        // Only to play, directly into the next step
        if (!needWait[0] && !m_VideoPlayServer.Open(playList, playIndex))
        {
            Log.d(tag, "DMC_Play UninstallRender!!");
            // Releases the installed renderer when the play list cannot be opened.
            m_UPnP.UninstallRender();
        }
       
        Log.d(tag, "DMC_Play end!");
    }
    
    
    /**
     * Select, next and previous return false when no VideoPlayServer exists.
     */
    public boolean DMC_Select(int selectIndex)
    {
        if (m_VideoPlayServer != null)
        {
            return m_VideoPlayServer.Select(selectIndex);
        }
        
        return false;
    }
    
    public boolean DMC_Next()
    {
        if (m_VideoPlayServer != null)
        {
            return m_VideoPlayServer.Next();
        }
        
        return false;
    }
    
    public boolean DMC_Previous()
    {
        if (m_VideoPlayServer != null)
        {
            return m_VideoPlayServer.Previous();
        }
        
        return false;
    }
    
    
    
    // get actions of current media that that the render can support
    // e.g. whether the render currently supports pauase
    public void OnGetCurrentTransportActions(int index, String UUID, String data, int errCode)  
    {
    	if (m_VideoPlayServer != null)
    	{
    		m_VideoPlayServer.OnGetCurrentTransportActions(index, UUID, data, errCode);    	
    	}
    }   
    
    // get information about the current media content
    public void OnGetMediaInfo(int index, DataOnGetMediaInfo data, String UUID, int errCode) 
    {
    	if (m_VideoPlayServer != null)
    	{
    		m_VideoPlayServer.OnGetMediaInfo(index, data, UUID, errCode);
    	}
    }
    
    
    // get the mute status
    public void OnGetMute(int index, boolean data, String UUID, int errCode) 
    {
    	if (m_VideoPlayServer != null)
    	{
    		m_VideoPlayServer.OnGetMute(index, data, UUID, errCode);
    	}    	
    }

    
    // get the current positon
    public void OnGetPositionInfo(int index, DataOnGetPositionInfo data, String UUID, int errCode)  
    {
    	if (m_VideoPlayServer != null)
    	{
    		m_VideoPlayServer.OnGetPositionInfo(index, data, UUID, errCode);
    	}    	

    }

    
    // get all protocol info this render can support 
    public void OnGetProtocolInfo(int index, DataOnGetProtocolInfo data, String UUID, int errCode)  	
    {
    	if (m_VideoPlayServer != null)
    	{
    		m_VideoPlayServer.OnGetProtocolInfo(index, data, UUID, errCode);
    	}
    }

    
    // get the current transport information( e.g. current playing, stopped)
    public void OnGetTransportInfo(int index, DataOnGetTransportInfo data, String UUID, int errCode)   
    {

    }

    
    // get how the render is playing the media (e.g. play mode)
    public void OnGetTransportSettings(int index, DataOnGetTransportSettings data, String UUID, int errCode)     
    {

    }

    
    /**
     * Like the callbacks above, this one forwards only when a server exists. Transport info,
     * transport settings, next and previous results are ignored.
     */
    public void OnGetVolume(int index, int data, String UUID, int errCode) 
    {
    	if (m_VideoPlayServer != null)
    	{
    		m_VideoPlayServer.OnGetVolume(index, data, UUID, errCode);
    	}    	
    }

    
    public void OnMediaNext(int index, String UUID, int errCode)
    {

    }

    
    public void OnMediaPause(int index, String UUID, int errCode)
    {
    	if (m_VideoPlayServer != null)
    	{
    		m_VideoPlayServer.OnMediaPause(index, UUID, errCode);
    	}     	
    	
    }

    
    public void OnMediaPlay(int index, String UUID, int errCode)
    {
    	if (m_VideoPlayServer != null)
    	{
    		m_VideoPlayServer.OnMediaPlay(index, UUID, errCode);
    	}     	
    }

    
    public void OnMediaPrevious(int index, String UUID, int errCode) 
    {

    }

    
    public void OnMediaSeek(int index, String UUID, int errCode)
    {
    	if (m_VideoPlayServer != null)
    	{
    		m_VideoPlayServer.OnMediaSeek(index, UUID, errCode);
    	}    	
    }

    
    public void OnMediaStop(int index, String UUID, int errCode, long position)
    {
    	if (m_VideoPlayServer != null)
    	{
    		m_VideoPlayServer.OnMediaStop(index, UUID, errCode, position);
    	}     	
    }
        
    
    /**
     * Appends to the cache and to every selector in the same order, so a selector row keeps the
     * cache index used by SetMediaRender. The protocol-info request is answered later through
     * OnGetProtocolInfo.
     */
    public void OnRenderAdded(DataOnRenderAdded data)
    {
    	m_RenderCache.add(data.m_RenderDesc);
    	
    	if(m_UPnP != null)
    	{
    		m_UPnP.GetProtocolInfo(data.m_RenderDesc.m_strUuid, null);
    	}

    	addRenderDevice(data.m_RenderDesc.m_strFriendlyName);
    }
    
    
    public void OnRenderInstalled(UPnP.MediaRenderDesc desc, boolean bPlay, boolean bMove, boolean bSetTransportURI)
    {
    	if (m_VideoPlayServer != null)
    	{
    		m_VideoPlayServer.OnRenderInstalled(desc, bPlay, bMove, bSetTransportURI);
    	}
    }
    
    
    /**
     * Acts only when the descriptor was in the cache. It removes the name from all selectors and
     * recycles the icon. If the removed renderer's UUID matches UPnPManager.sWorkingDmr, it
     * notifies the play server and clears sWorkingDmr.
     */
    public void OnRenderRemoved(DataOnRenderRemoved data)
    {
        boolean bRemoveSuccess = m_RenderCache.remove(data.m_RenderDesc);
        if(bRemoveSuccess)
        {
            removeRenderDevice(data.m_RenderDesc.m_strFriendlyName);
            if(data.m_RenderDesc != null && data.m_RenderDesc.m_DeviceIcon != null)
            {
                data.m_RenderDesc.m_DeviceIcon.recycle();
                data.m_RenderDesc.m_DeviceIcon = null;
            }

            if((null != UPnPManager.sWorkingDmr)
                    && (data.m_RenderDesc.m_strUuid.compareTo(UPnPManager.sWorkingDmr.m_strUuid) == 0))
            {
               
                mAppDLNACustomerListener.OnLostCurrentRender(data.m_RenderDesc);
                UPnPManager.sWorkingDmr = null;
            }
        }
    }    
    
    
    public void OnSetAVTransportURI(int index, String UUID, int errCode, long position) 
    {
    	if (m_VideoPlayServer != null)
    	{
    		m_VideoPlayServer.OnSetAVTransportURI(index, UUID, errCode, position);
    	}    	
    }
	
    
    public void OnSetMute(int index, String UUID, int errCode) 
    {  
    	if (m_VideoPlayServer != null)
    	{
    		m_VideoPlayServer.OnSetMute(index, UUID, errCode);
    	}    	
    }
	
    
    public void OnSetVolume(int index, String UUID, int errCode)
    {
    	if (m_VideoPlayServer != null)
    	{
    		m_VideoPlayServer.OnSetVolume(index, UUID, errCode);
    	}    
    }
	
        
    /**
     * Disables MRCP and PU before releasing the library. The null check on m_UPnP keeps the
     * library from being released twice when both this method and finalize run.
     */
    public void Recycle() 
    {
    	if (m_UPnP != null)
    	{
    		m_UPnP.EnableMRCP(false);
    		m_UPnP.EnablePU(false);
    		
	    	m_UPnP.Recycle();
	    	m_UPnP = null;
    	}
    	
    	ClearRenderList();
    	if (mRenderSelectorList != null)
    	{
    		mRenderSelectorList.clear();
    	}
    	
    	MetadataImage.UnregisterContentObserver();
    }

        
    /**
     * Recycle also runs when the garbage collector finalizes the instance.
     */
    @Override
    protected void finalize() throws Throwable 
    {
        Recycle();
        super.finalize();
    }
    
    
    
    /**
     * Sends a new renderer name to every registered selector.
     */
    private void addRenderDevice(String jsDeviceName)
    {
    	for (int i = 0; i < mRenderSelectorList.size(); i++)
    	{
    		RenderDevSelector renderDevSelector = mRenderSelectorList.get(i);
    		if (renderDevSelector != null)
    		{
    			renderDevSelector.OnRenderAdded(jsDeviceName);
    		}
    	}    	
    }
    
    
    private void removeRenderDevice(String jsDeviceName)
    {
    	for (int i = 0; i < mRenderSelectorList.size(); i++)
    	{
    		RenderDevSelector renderDevSelector = mRenderSelectorList.get(i);
    		if (renderDevSelector != null)
    		{
    			renderDevSelector.OnRenderRemoved(jsDeviceName);
    		}
    	}     	
    }
    
    /**
     * Does nothing when the cache is empty. Names are copied in cache order, so a new selector's
     * rows match the cache indices.
     */
    private void syncRenderList(RenderDevSelector selector)
    {
    	if (selector == null || m_RenderCache.size() <= 0)
    	{
    		return;
    	}
    	
    	List<String> renderList = new ArrayList<String>();
    	
    	for(int i = 0; i < m_RenderCache.size(); i++)
    	{
    		renderList.add(m_RenderCache.get(i).m_strFriendlyName);
    	}
    	
    	selector.addRenderList(renderList);
    	
    }
	
	
		
	private Handler mDMCHandler = null;
	/**
	 * Renderers in discovery order; SetMediaRender and the selector rows depend on this order.
	 */
	private List<UPnP.MediaRenderDesc> m_RenderCache = new ArrayList<UPnP.MediaRenderDesc>();
	private List<RenderDevSelector> mRenderSelectorList = new ArrayList<RenderDevSelector>();
    private ArrayList<String> mMultiItems = new ArrayList<String>();
    /**
     * Start position that StartPushToCtrl sets and DMC_Play reads.
     */
    int mCurIndex = 0;
	
	
    private Runnable mAutoPlayRunnable;
}
