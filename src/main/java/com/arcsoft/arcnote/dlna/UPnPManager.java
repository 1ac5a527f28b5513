/*
 * Wraps one native UPnP control-point handle and turns its JNI calls into Java methods.
 * CreateInstance gets a handle, saves the caller's render callback, puts this object in its place
 * in the init parameters and then starts the stack; if start-up fails, the handle is destroyed and
 * null is returned. The Remote* methods all act on the static sWorkingDmr chosen by
 * SetMediaRender, and fail at once when none is set. Replies come back through the MRCPCallback
 * methods, which log and pass them on to the saved callback. Protocol info is cached per renderer
 * id in s_mapProtocolInfo.
 */
package com.arcsoft.arcnote.dlna;

import android.util.Log;

import com.arcsoft.dlnalibs.api.MRCPCallback;
import com.arcsoft.dlnalibs.api.UPnP;

import java.util.List;

/**UPnP控制点的封装*/
public final class UPnPManager extends UPnPBridge
									implements  Recycleble, MRCPCallback
{
	final static String TAG = "UPnPManager";
	/**
	 * Native stack handle passed to every JNI call; 0 means no stack, either before creation or
	 * after Recycle.
	 */
	private int m_hUPnP = 0;
	/**
	 * The callback the caller put in the init parameters, saved before it is replaced by this
	 * object; it may be null, so every forwarding method checks it first.
	 */
	private MRCPCallback m_RenderCallback = null;
	
	/**
	 * Only CreateInstance calls this, and only after the native side has returned a nonzero
	 * handle.
	 */
	private UPnPManager(int hUPnP) {
		m_hUPnP = hUPnP;
	}
	
	/**
	 * bEnablePU is the pull state last set through EnablePU, and nRefFileServer counts successful
	 * enables minus disables.
	 */
	private boolean bEnablePU = false;
	private int     nRefFileServer = 0;
	public boolean GetPUEnabled() {
		return bEnablePU;
	}
	
	
	/**打开/关闭pull方式*/
	public boolean EnablePU(boolean bEnable) {
		boolean bRet = true;
		// Asking for the state already in force changes nothing and returns true.
		if (bEnablePU == bEnable) {
			//do nothing
		} else {
			if (bEnable) {
				// Enabling counts only if the native call returns 0; on failure the flag stays
				// false and the count is not raised.
				bRet = (0 == JNI_EnableFileServer(m_hUPnP, true));
				if (bRet) {
					++nRefFileServer;
					bEnablePU = bEnable;
				}
			}
			else {
				// Disabling never fails here: it lowers the count and clears the flag without
				// first checking the native result.
				--nRefFileServer;
				bRet = true;
				bEnablePU = bEnable;
			}
			
			// Runs after both branches. Example: from off, a successful enable gives count 1 and
			// the server stays on; a later disable gives count 0 and the native file server is
			// switched off. If the enable fails, the count stays 0, so the server is switched off
			// explicitly and false is returned.
			if (nRefFileServer == 0) {
				JNI_EnableFileServer(m_hUPnP, false);
			}
		}

		return bRet;
	}
	
	/**开关渲染控制点*/
	public boolean EnableMRCP(boolean bEnable) {
		// True only when the native call returns 0.
		return (0 == JNI_EnableMRCP(m_hUPnP, bEnable));
	}
	
	/**创建并且初始化UPnP控制点*/
	public static UPnPManager CreateInstance(UPnP.UPnPInitParam initParam) {
		// A null initParam, or a zero handle from JNI_CreateUPnP, makes this return null without
		// touching the native stack again.
		UPnPManager upnp = null;
		
		if (null != initParam) {
			int hUPnP = JNI_CreateUPnP();
			if (0 != hUPnP) {
				upnp = new UPnPManager(hUPnP);
				// Order matters: the caller's callback must be read before initParam is pointed at
				// this object, or it would be lost. Both steps come before JNI_InitStack, so the
				// stack is set up with this instance as its render callback.
				upnp.m_RenderCallback = initParam.m_RenderCallback;
				initParam.m_RenderCallback = upnp;
				
				upnp.RedirectCallbacks(initParam);
				
				int ret = JNI_InitStack(upnp.m_hUPnP, initParam);
				if (0 == ret) {
					// The callback IP is registered as a working address only when automatic
					// interface monitoring is off.
					if (! initParam.m_bEnableAutoMonitorNetIf) {
						JNI_AddWorkingIpAddr(upnp.m_hUPnP, initParam.m_strCallbackIP);
					}
				} else {
					//clear hUPnP
					upnp.Recycle();
					upnp = null;
				}
			}
		}
		
		return upnp;
	}


	//-----------------------------------------------------------------------------<UPnPHelper functions>
	/** 获取渲染设备列表*/
	public List<UPnP.MediaRenderDesc> GetMediaRenderList() {
		
		// Returns whatever list the native layer builds; no filtering or copying happens here.
		return JNI_GetMediaRenders(m_hUPnP);
	}
	

	
	/** 设置工作渲染设备*/
	public static UPnP.MediaRenderDesc sWorkingDmr;
	
	public boolean SetMediaRender(UPnP.MediaRenderDesc RenderDesc)
	{
		// The argument is dereferenced right away, so passing null throws instead of clearing the
		// working renderer. The method always returns true.
		sWorkingDmr = RenderDesc;
		// Protocol info is requested only for a renderer that is not cached yet. The answer does
		// not come back here but through OnGetProtocolInfo, which fills the map.
		if (!s_mapProtocolInfo.containsKey(sWorkingDmr.m_strUuid)) {
			RemoteGetProtocolInfo();
		}
		
		return true;
	}

	/** 获取工作渲染设备*/
	public UPnP.MediaRenderDesc GetMediaRender() {
		
		return sWorkingDmr;
	}
	
	/** 安装渲染设备服务*/
	public boolean InstallRender(boolean[] bNeedWaitInstall) {
		boolean ret = false;
			
		if (null == sWorkingDmr) {
			
		} else {
			final String strRndId = sWorkingDmr.m_strUuid;
			// bNeedWaitInstall is handed to the native call as an array, so the native layer can
			// write a result into it for the caller.
			int result = JNI_InstallRender(m_hUPnP, strRndId, bNeedWaitInstall);
			// Native results 0 and -2 both count as success; any other value gives false.
			if(result==0 || result==-2)
				ret = true;
			else
				ret = false;
			Log.d("lcx_UPnPManage","lcx_ret is "+ ret);
}
		
		return ret;
	}
	
	/** 卸载渲染设备服务*/
	public boolean UninstallRender() {
		boolean ret = false;
			
		if (null == sWorkingDmr) {
			
		} else {
			final String strRndId = sWorkingDmr.m_strUuid;
			// True only when the native uninstall returns 0; with no working renderer the result
			// is false.
			if (0 == JNI_UninstallRender(m_hUPnP, strRndId)) {
				ret = true;
			} else {
				ret = false;
			}
		}
		
		return ret;
	}

	/** 获取指定DMR支持的协议*/
	public boolean GetProtocolInfo(String szDmrId, int[] lUpdateID) {
		// Same request as RemoteGetProtocolInfo, but for any renderer id given by the caller
		// instead of the working one; lUpdateID is passed through to the native call.
		return (JNI_CMS_GetProtocolInfo(m_hUPnP, szDmrId, lUpdateID) == 0);
	}	
	
	//-----------------------------------------------------------------------------<UPnPHelper functions>
	
	/**获取url对应的本地文件路径*/
	public String GetLocalPath(String szUrl) {
		// This and the next five methods only forward to the matching JNI function with the
		// current handle; a recycled instance passes handle 0.
		return JNI_GetLocalPath(m_hUPnP, szUrl);
	}
	
	/**获取本地文件对应的url*/
	public String GetUri(String szLocPath) {
		return JNI_GetUri(m_hUPnP, szLocPath);
	}
	
	/**获得本地资源的DIDL XML*/
	public String GetLocalMediaDidlData(String szFilePath) {
		return JNI_GetLocalMediaDidlData(m_hUPnP, szFilePath);
	}

	 /** 获得远程资源的DIDL XML*/
	public String GetRemoteMediaDidlData(UPnP.RemoteItemDesc item)
	{
		return JNI_GetRemoteMediaDidlData(m_hUPnP, item);
	}
	
	/*  获得本地support pull protocolinfo  */
	public String GetFileProtocolInfo(String szFilePath)
	{
		return JNI_GetFileProtocolInfo(m_hUPnP, szFilePath);
	}
	
	/*  xml String转换为 RemoteItemDesc  */
	public UPnP.RemoteItemDesc ExtractMediaItem(String strItemXml)
	{
		return JNI_ExtractMediaItem(m_hUPnP, strItemXml);
	}

	//---------------------------------------------------------------------------------<AVTS>
	/** 远程打开媒体*/
	public long RemoteOpenMedia(int nInstID, String strUrl, String strMetaData) {
		// Logged at error level, whatever the outcome.
		Log.e(TAG, "RemoteOpenMedia strUrl = " + strUrl);
		Log.e(TAG, "RemoteOpenMedia strMetadata = " + strMetaData);
		long ret = -1;
		
		if (null == sWorkingDmr) {
			
		} else {
			final String strRndId = sWorkingDmr.m_strUuid;
			// The two-slot array is filled by the native call, and on success slot 1 is returned.
			// Failure and a missing renderer both give -1, so a caller cannot tell them apart.
			int[] pUpdateId = new int[]{0, 0};
			if (0 == JNI_AVTS_SetAVTransportURI(m_hUPnP, strRndId, 
										nInstID, strUrl, strMetaData, pUpdateId))
			{
				ret = pUpdateId[1];
			} else {
				ret = -1;
			}
		}
		
		return ret;
	}
	
	/** 远程打开媒体*/
	public long RemoteOpenMedia_EX(int nInstID, String strUrl, UPnP.RemoteItemDesc item) {
		Log.e(TAG, "RemoteOpenMedia strUrl = " + strUrl);

		long ret = -1;
		
		if (null == sWorkingDmr) {
			
		} else {
			final String strRndId = sWorkingDmr.m_strUuid;
			int[] pUpdateId = new int[]{0, 0};
			if (0 == JNI_AVTS_SetAVTransportURI_EX(m_hUPnP, strRndId, 
										nInstID, strUrl, item, pUpdateId))
			{
				ret = pUpdateId[1];
			} else {
				ret = -1;
			}
		}
		
		return ret;
	}

	/** 远程播放媒体*/
	public boolean RemotePlayMedia(int nInstID, String strSpeed) {
		boolean ret = false;
		
		if (null == sWorkingDmr) {
			
		} else {
			final String strRndId = sWorkingDmr.m_strUuid;
			// A one-slot array is passed and never read afterwards; only the native status decides
			// the result.
			int[] pUpdateId = new int[]{0};
			ret = ( 0 == JNI_AVTS_PlayMedia(m_hUPnP, strRndId, 
										nInstID, strSpeed, pUpdateId) );
		}
		
		return ret;
	}

	/** 远程暂停媒体*/
	public boolean RemotePauseMedia(int nInstID) {
		boolean ret = false;
		
		if (null == sWorkingDmr) {
			
		} else {
			final String strRndId = sWorkingDmr.m_strUuid;
			int[] pUpdateId = new int[]{0};
			ret = ( 0 == JNI_AVTS_PauseMedia(m_hUPnP, strRndId, 
										nInstID, pUpdateId) );
		}
		
		return ret;
	}
	
	/** 远程停止媒体 */
	public long RemoteStopMedia(int nInstID) {
		long ret = -1;
		
		if (null == sWorkingDmr) {
			
		} else {
			final String strRndId = sWorkingDmr.m_strUuid;
			// Like RemoteOpenMedia, it returns slot 1 of the array on success and -1 otherwise.
			int[] pUpdateId = new int[]{0, 0};
			if (0 == JNI_AVTS_StopMedia(m_hUPnP, strRndId, 
										nInstID, pUpdateId) ) {
				ret = pUpdateId[1];
			} else {
				ret = -1;
			}
		}
		
		return ret;
	}
	
	/** 远程定位媒体*/
	public boolean RemoteSeekMedia(int nInstID, String strMode, String strTarget) {
		boolean ret = false;
		
		if (null == sWorkingDmr) {
			
		} else {
			final String strRndId = sWorkingDmr.m_strUuid;
			int[] pUpdateId = new int[]{0};
			if (0 == JNI_AVTS_SeekMedia(m_hUPnP, strRndId, 
										nInstID, strMode, strTarget, pUpdateId)) {
				ret = true;
			} else {
				ret = false;
			}
		}
		
		return ret;
	}
	
	
	/**
	 * Returns only the status of the native call; the action list itself arrives in
	 * OnGetCurrentTransportActions.
	 */
	public boolean RemoteGetCurrentTransportActions(int nInstID) {
		boolean ret = false;
		
		if (null == sWorkingDmr) {
			
		} else {
			final String strRndId = sWorkingDmr.m_strUuid;
			int[] pUpdateId = new int[]{0};
			ret = ( 0 == JNI_AVTS_GetCurrentTransportActions(m_hUPnP, strRndId, 
										nInstID, pUpdateId) );
		}
		
		return ret;
	}
	
	//---------------------------------------------------------------------------------<RCS>
	

	/** 远程设置音量*/
	public boolean RemoteSetVolume(int nInstID, String strChannel, int nVolume) {
		boolean ret = false;
		
		if (null == sWorkingDmr) {
			
		} else {
			final String strRndId = sWorkingDmr.m_strUuid;
			int[] pUpdateId = new int[]{0};
			ret = (0 == JNI_RCS_SetVolume(m_hUPnP, strRndId, 
										nInstID, strChannel, nVolume, pUpdateId));
		}
		
		return ret;
	}

	/** 远程获取音量*/
	public boolean RemoteGetVolume(int nInstID, String strChannel) {
		// No volume is returned here; the volume value comes through OnGetVolume.
		boolean ret = false;
		
		if (null == sWorkingDmr) {
			
		} else {
			final String strRndId = sWorkingDmr.m_strUuid;
			int[] pUpdateId = new int[]{0};
			ret = (0 == JNI_RCS_GetVolume(m_hUPnP, strRndId, 
										nInstID, strChannel, pUpdateId));
		}
		
		return ret;
	}
	
	/** 远程设置静音模式*/
	public boolean RemoteSetMute(int nInstID, String strChannel, boolean bMute) {
		boolean ret = false;
		
		if (null == sWorkingDmr) {
			
		} else {
			final String strRndId = sWorkingDmr.m_strUuid;
			int[] pUpdateId = new int[]{0};
			ret = (0 == JNI_RCS_SetMute(m_hUPnP, strRndId, 
										nInstID, strChannel, bMute, pUpdateId));
		}
		
		return ret;
	}
	
	/** 远程获得静音模式*/
	public boolean RemoteGetMute(int nInstID, String strChannel) {
		// Only the call status is returned; the mute flag arrives through OnGetMute.
		boolean ret = false;
		
		if (null == sWorkingDmr) {
			
		} else {
			final String strRndId = sWorkingDmr.m_strUuid;
			int[] pUpdateId = new int[]{0};
			ret = ( 0 == JNI_RCS_GetMute(m_hUPnP, strRndId, 
										nInstID, strChannel, pUpdateId) );
		}
		
		return ret;
	}
	
	/** 远程获取当前位置信息 */
	public boolean RemoteGetPositionInfo(int nInstID) {
		boolean ret = false;
		
		if (null == sWorkingDmr) {
			
		} else {
			final String strRndId = sWorkingDmr.m_strUuid;
			int[] pUpdateId = new int[]{0};
			ret = (0 == JNI_AVTS_GetPositionInfo(m_hUPnP, strRndId, nInstID, pUpdateId) );
		}
		
		return ret;
	}
	
	/** 远程获取当前资源的信息 */
	public boolean RemoteGetMediaInfo(int nInstID) {
		boolean ret = false;
		
		if (null == sWorkingDmr) {
			
		} else {
			final String strRndId = sWorkingDmr.m_strUuid;
			int[] pUpdateId = new int[]{0};
			ret = (0 == JNI_AVTS_GetMediaInfo(m_hUPnP, strRndId, nInstID, pUpdateId) );
		}
		
		return ret;
	}
	
	/** 获取传输信息 */
	public boolean RemoteGetTransportInfo(int nInstID) {
		boolean ret = false;
		if (null == sWorkingDmr) {
		} else {
			final String strRndId = sWorkingDmr.m_strUuid;
			int[] pUpdateId = new int[]{0};
			ret = (0 == JNI_AVTS_GetTransportInfo(m_hUPnP, strRndId, nInstID, pUpdateId) );
		}
		return ret;
	}
	
	/** 获取传输设置 */
	public boolean RemoteGetTransportSettings(int nInstID) {
		boolean ret = false;
		if (null == sWorkingDmr) {
		} else {
			final String strRndId = sWorkingDmr.m_strUuid;
			int[] pUpdateId = new int[]{0};
			ret = (0 == JNI_AVTS_GetTransportSettings(m_hUPnP, strRndId, nInstID, pUpdateId) );
		}
		return ret;		
	}
	
	/** 获取dlna端支持的协议**/
	public boolean RemoteGetProtocolInfo(){
		// Fetches protocol info for the working renderer; SetMediaRender uses this to fill the
		// cache.
		boolean ret = false;
		if(null == sWorkingDmr){
		} else{
			final String strRndId = sWorkingDmr.m_strUuid;
			int[] pUpdateId = new int[]{0};
			ret = (0 == JNI_CMS_GetProtocolInfo(m_hUPnP, strRndId, pUpdateId));
		}
		return ret;
	}

	//---------------------------------------------------------------------------------<IMRCPCallback>
	/**
	 * 发现新的Render回调.
	 * @param data 新增的DMR
	 */ 
	@Override
	public void OnRenderAdded(DataOnRenderAdded data) {
		// The log line dereferences data.m_RenderDesc, so null data throws before anything is
		// forwarded.
		Log.v(TAG, "JAVA-OnRenderAdded " + data.m_RenderDesc.m_strFriendlyName + data.m_RenderDesc.m_strUuid);
		if (null != m_RenderCallback) {
			m_RenderCallback.OnRenderAdded(data);
		}
	};
	
	/** Render移除回调. @param data 移除的DMR*/ 
	@Override
	public void OnRenderRemoved(DataOnRenderRemoved data) {
		Log.v(TAG, "JAVA-OnRenderRemoved " + data.m_RenderDesc.m_strFriendlyName + data.m_RenderDesc.m_strUuid);
		if (null != m_RenderCallback) {
			m_RenderCallback.OnRenderRemoved(data);
		}
	};
	
	/**
	 * 安装DMR回调。 bCm为TRUE表示CM安装成功，bAvt为TRUE表示AVT安装成功，bRcl为TRUE表示RCL安装成功
	 * @param RenderDesc Render 的描述
	 * @param bCm CM安装成功
	 * @param bAvt AVT安装成功
	 * @param bRcl RCL安装成功
	 * */ 
	@Override
	public void OnRenderInstalled(UPnP.MediaRenderDesc RenderDesc, boolean bCm, boolean bAvt, boolean bRcl) {
		Log.v(TAG, "JAVA-OnRenderInstalled " + RenderDesc.m_strFriendlyName + RenderDesc.m_strUuid);
		if (null != m_RenderCallback) {
			m_RenderCallback.OnRenderInstalled(RenderDesc, bCm, bAvt, bRcl);
		}
	};
	
	/**
	 * 设置媒体URI的回调.
	 * @param nErrorCode 错误码
	 * @param strRenderId DMR ID
	 * @param lActId 控制的ID
	 * @param privateData 附加数据
	 * */ 
	@Override
	public void OnSetAVTransportURI(int nErrorCode, String strRenderId, int lActId, long privateData) {
		// Logs the action id, although the label says uuid; the same holds for the log lines of
		// the callbacks below.
		Log.v(TAG, "OnSetAVTransportURI:uuid[" + lActId + "]");
		if (null != m_RenderCallback) {
			m_RenderCallback.OnSetAVTransportURI(nErrorCode, strRenderId, lActId, privateData);
		}
	};
	
	/** 
	 * 媒体播放回调
	 * @param nErrorCode 错误码
	 * */ 
	@Override
	public void OnMediaPlay(int nErrorCode, String strRenderId, int lActId) {
		Log.v(TAG, "JAVA-OnMediaPlay:uuid[" + lActId + "]");
		
		if (null != m_RenderCallback) {
			m_RenderCallback.OnMediaPlay(nErrorCode, strRenderId, lActId);
		}
	};
	
	/** 
	 * 媒体暂停回调
	 * @param nErrorCode 错误码
	 * */ 
	@Override
	public void OnMediaPause(int nErrorCode, String strRenderId, int lActId) {
		Log.v(TAG, "JAVA-OnMediaPause:uuid[" + lActId + "]");
		if (null != m_RenderCallback) {
			m_RenderCallback.OnMediaPause(nErrorCode, strRenderId, lActId);
		}
	};
	
	/** 
	 * 媒体停止回调
	 * @param nErrorCode 错误码
	 * */ 
	@Override
	public void OnMediaStop(int nErrorCode, String strRenderId, int lActId, long privateData) {
		Log.v(TAG, "JAVA-OnMediaStop:uuid[" + lActId + "]");
		if (null != m_RenderCallback) {
			m_RenderCallback.OnMediaStop(nErrorCode, strRenderId, lActId, privateData);
		}
	};
	
	/** 
	 * 下一个媒体回调，不处理
	 * */ 
	@Override
	public void OnMediaNext(int nErrorCode, String strRenderId, int lActId) {

	};
	
	/** 
	 * 上一个媒体回调，不处理
	 * */ 
	@Override
	public void OnMediaPrevious(int nErrorCode, String strRenderId, int lActId) {

	};
	
	/** 
	 * 媒体定位
	 * @param nErrorCode 错误码
	 * */ 
	@Override
	public void OnMediaSeek(int nErrorCode, String strRenderId, int lActId) {
		Log.v(TAG, "JAVA-OnMediaSeek:uuid[" + lActId + "]");
		
		if (null != m_RenderCallback) {
			m_RenderCallback.OnMediaSeek(nErrorCode, strRenderId, lActId);
		}
	};
	
	/** 
	 * 获取时长进度信息
	 * @param nErrorCode 错误码
	 * @param dataInfo 时长进度信息
	 * */ 
	@Override
	public void OnGetPositionInfo(int nErrorCode, DataOnGetPositionInfo dataInfo, String strRenderId, int lActId) {
		// Forwards without logging, unlike most of the other callbacks.
		if (null != m_RenderCallback) {
			m_RenderCallback.OnGetPositionInfo(nErrorCode, dataInfo, strRenderId, lActId);
		}
	};
	
	@Override
	public void OnGetCurrentTransportActions(int nErrorCode, String strCurrentTransportActions, String strRenderId, int lActId) {
		if (null != m_RenderCallback) {
			m_RenderCallback.OnGetCurrentTransportActions(nErrorCode, strCurrentTransportActions, strRenderId, lActId);
		}
	};
	
	/** 
	 * 获得设备音量的回调
	 * @param nErrorCode 错误码
	 * @param strRenderId 当前的Render ID
	 * @param lActId 控制的ID
	 * @param uiCurVolume 当前的音量
	 * */ 
	@Override
	public void OnGetVolume(int nErrorCode, int uiCurVolume, String strRenderId, int lActId) {
		Log.v(TAG, "JAVA-OnGetVolume:uuid[" + lActId + "]");
		if (null != m_RenderCallback) {
			m_RenderCallback.OnGetVolume(nErrorCode, uiCurVolume, strRenderId, lActId);
		}
	};
	
	/** 
	 * 设置设备音量的回调
	 * @param nErrorCode 错误码
	 * @param strRenderId 当前的Render ID
	 * @param lActId 控制的ID
	 * */ 
	@Override
	public void OnSetVolume(int nErrorCode, String strRenderId, int lActId) {
		Log.v(TAG, "JAVA-OnSetVolume:uuid[" + lActId + "]");
		if (null != m_RenderCallback) {
			m_RenderCallback.OnSetVolume(nErrorCode, strRenderId, lActId);
		}
	};
	
	/** 
	 * 设置设备静音的回调
	 * @param nErrorCode 错误码
	 * @param strRenderId 当前的Render ID
	 * @param lActId 控制的ID
	 * */ 
	@Override
	public void OnSetMute(int nErrorCode, String strRenderId, int lActId) {
		Log.v(TAG, "JAVA-OnSetMute:uuid[" + lActId + "]");
		if (null != m_RenderCallback) {
			m_RenderCallback.OnSetMute(nErrorCode, strRenderId, lActId);
		}
	};
	
	/** 
	 * 获得设备静音的回调
	 * @param nErrorCode 错误码
	 * @param bMute 静音否
	 * @param strRenderId 当前的Render ID
	 * @param lActId 控制的ID
	 * */ 
	@Override
	public void OnGetMute(int nErrorCode, boolean bMute, String strRenderId, int lActId) {
		Log.v(TAG, "JAVA-OnGetMute:uuid[" + lActId + "]");
		if (null != m_RenderCallback) {
			m_RenderCallback.OnGetMute(nErrorCode, bMute, strRenderId, lActId);
		}		
	};
	
	/**
	 * 获取当前资源信息回调
	 * @param nErrorCode 错误码
	 * @param pInfo 资源信息
	 * */ 
	@Override
	public void OnGetMediaInfo(int nErrorCode, DataOnGetMediaInfo pInfo, String strRenderId, int lActId) {
		Log.v(TAG, "JAVA-OnGetMediaInfo:uuid[" + lActId + "]");
		if (null != m_RenderCallback) {
			m_RenderCallback.OnGetMediaInfo(nErrorCode, pInfo, strRenderId, lActId);
		}
	};
	
	/*  获取传输信息的回调 */
	@Override
	public void OnGetTransportInfo(int nErrorCode, DataOnGetTransportInfo pInfo, String strRenderId, int lActId) {
		Log.v(TAG, "JAVA-OnGetTransportInfo:uuid[" + lActId + "]");
		// pInfo is dereferenced for logging, so a null pInfo throws before it is forwarded.
		Log.v(TAG, "CurrentTransportState[" + pInfo.strCurrentTransportState + "]");
		Log.v(TAG, "CurrentTransportStatus[" + pInfo.strCurrentTransportStatus + "]");
		Log.v(TAG, "CurrentSpeed[" + pInfo.strCurrentSpeed + "]");
		if (null != m_RenderCallback) {
			m_RenderCallback.OnGetTransportInfo(nErrorCode, pInfo, strRenderId, lActId);
		}
	}
	
	/*  获取传输设置的回调 */
	@Override
	public void OnGetTransportSettings(int nErrorCode, DataOnGetTransportSettings pInfo, String strRenderId, int lActId) {
		Log.v(TAG, "JAVA-OnGetTransportSettings:uuid[" + lActId + "]");
		// pInfo is dereferenced here too, before it is forwarded.
		Log.v(TAG, "PlayMode[" + pInfo.strPlayMode + "]");
		Log.v(TAG, "RecQualityMode[" + pInfo.strRecQualityMode + "]");
		if (null != m_RenderCallback) {
			m_RenderCallback.OnGetTransportSettings(nErrorCode, pInfo, strRenderId, lActId);
		}
	}

	
	/** 获取dlna端支持的protocolinfo，并按Render ID缓存**/
	@Override
	public void OnGetProtocolInfo(int nErrorCode, DataOnGetProtocolInfo pProtocolInfo,String strRenderID, int lActId) {
		Log.v(TAG, "JAVA-OnGetProtocolInfo:uuid[" + strRenderID + "]");
		// The cache is updated whatever nErrorCode is, before the reply is forwarded. The key is
		// built by string concatenation, so a null renderer id is stored under the text "null".
		s_mapProtocolInfo.remove(strRenderID);
		s_mapProtocolInfo.put("" + strRenderID, pProtocolInfo);
		if (null != m_RenderCallback) {
			m_RenderCallback.OnGetProtocolInfo(nErrorCode, pProtocolInfo, strRenderID, lActId);
		}
	}

	//-------------------------------------------------------------------------------------------------<Recyclable>
	/**
	 * 销毁底层UPnP栈
	 */
	@Override
	public void Recycle() {
		// The zero check and the reset together make repeated calls harmless, so an explicit
		// Recycle followed by finalize destroys the stack only once.
		if (m_hUPnP != 0) {
			JNI_DestroyStack(m_hUPnP);
			m_hUPnP = 0;
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		// An instance that was never recycled still has its native stack destroyed when it is
		// collected, before the parent's finalize runs.
		Recycle();
		super.finalize();
	}	
}
