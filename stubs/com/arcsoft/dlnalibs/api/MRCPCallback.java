// Stand-in for the vendor's media-renderer control point callback (not available): the callbacks
// and data classes that UPnPManager, UPnPBridge, PushToCtrlApp and VideoPlayServer use.
package com.arcsoft.dlnalibs.api;

/**
 * Declares the renderer-control callbacks, each taking an error code, a renderer id and an action
 * id, plus plain public-field classes for the data some of them carry; nothing here calls them.
 */
public interface MRCPCallback {
	public static class DataOnRenderAdded {
		public UPnP.MediaRenderDesc m_RenderDesc;
	}

	public static class DataOnRenderRemoved {
		public UPnP.MediaRenderDesc m_RenderDesc;
	}

	public static class DataOnGetPositionInfo {
		public String m_strTrackUri;
		public String m_strRelTime;
		public String m_strTrackDuration;
	}

	public static class DataOnGetMediaInfo {
	}

	public static class DataOnGetTransportInfo {
		public String strCurrentTransportState;
		public String strCurrentTransportStatus;
		public String strCurrentSpeed;
	}

	public static class DataOnGetTransportSettings {
		public String strPlayMode;
		public String strRecQualityMode;
	}

	public static class DataOnGetProtocolInfo {
		public String[] m_strSourceValues;
		public String[] m_SinkValues;
	}

	void OnRenderAdded(DataOnRenderAdded data);

	void OnRenderRemoved(DataOnRenderRemoved data);

	void OnRenderInstalled(UPnP.MediaRenderDesc desc, boolean bCm, boolean bAvt, boolean bRcl);

	void OnSetAVTransportURI(int nErrorCode, String strRenderId, int lActId, long privateData);

	void OnMediaPlay(int nErrorCode, String strRenderId, int lActId);

	void OnMediaPause(int nErrorCode, String strRenderId, int lActId);

	void OnMediaStop(int nErrorCode, String strRenderId, int lActId, long privateData);

	void OnMediaNext(int nErrorCode, String strRenderId, int lActId);

	void OnMediaPrevious(int nErrorCode, String strRenderId, int lActId);

	void OnMediaSeek(int nErrorCode, String strRenderId, int lActId);

	void OnGetPositionInfo(int nErrorCode, DataOnGetPositionInfo data, String strRenderId, int lActId);

	void OnGetCurrentTransportActions(int nErrorCode, String strActions, String strRenderId, int lActId);

	void OnGetVolume(int nErrorCode, int uiCurVolume, String strRenderId, int lActId);

	void OnSetVolume(int nErrorCode, String strRenderId, int lActId);

	void OnSetMute(int nErrorCode, String strRenderId, int lActId);

	void OnGetMute(int nErrorCode, boolean bMute, String strRenderId, int lActId);

	void OnGetMediaInfo(int nErrorCode, DataOnGetMediaInfo data, String strRenderId, int lActId);

	void OnGetTransportInfo(int nErrorCode, DataOnGetTransportInfo data, String strRenderId, int lActId);

	void OnGetTransportSettings(int nErrorCode, DataOnGetTransportSettings data, String strRenderId, int lActId);

	void OnGetProtocolInfo(int nErrorCode, DataOnGetProtocolInfo data, String strRenderId, int lActId);
}
