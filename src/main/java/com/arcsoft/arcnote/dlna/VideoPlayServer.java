/*
 * Drives playback of a playlist on a remote UPnP media renderer through the app's UPnPManager and
 * reports to registered PlayListener observers. Only one command can be pending at a time.
 * StartOperate records the command, arms a timeout and pauses polling, and the matching
 * MRCPCallback reply or the timeout ends it through EndOperate and an OnOperateResult call.
 * Opening an item takes several round trips: the renderer is stopped first, OnMediaStop sends the
 * open request, OnSetAVTransportURI asks for play, and OnMediaPlay completes it. While observers
 * exist and nothing is pending, a Handler polls the allowed actions, position, volume and mute
 * every 300 ms.
 */
package com.arcsoft.arcnote.dlna;

import android.database.Observable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.arcsoft.arcnote.UTILS;
import com.arcsoft.dlnalibs.api.MRCPCallback;
import com.arcsoft.dlnalibs.api.UPnP;

import java.util.List;

public class VideoPlayServer extends Observable<VideoPlayServer.PlayListener> implements MRCPCallback, PushToCtrlApp.IDLNACustomerListener{
	/**
	 * Error codes passed to OnOperateResult. ERR_NONE is sent for a successful reply, ERR_UNKNOWN
	 * for a request that could not be sent or a reply with a nonzero error, and ERR_TIME_OUT when
	 * the operation's timer fires first.
	 */
	public static final int ERR_NONE = 0;
	public static final int ERR_UNKNOWN = 1;
	public static final int ERR_BAD_STATE = 2;
	public static final int ERR_TIME_OUT  = 3;
	
	/**
	 * Kinds of pending operation held in m_Operation. OPT_NONE means idle, and only then are new
	 * commands accepted. Select records OPT_NEXT too.
	 */
	public static final int OPT_NONE  = 0;
	public static final int OPT_OPEN  = 1;
	public static final int OPT_PLAY  = 2;
	public static final int OPT_PAUSE = 3;
	public static final int OPT_STOP  = 4;
	public static final int OPT_SEEK  = 5;
	public static final int OPT_NEXT  = 6;
	public static final int OPT_PREV  = 7;
	
	public static final String AUDIO_CHANNEL_MASTER = "Master";
	
	/**
	 * Substrings searched for in the renderer's allowed-actions string.
	 * OnGetCurrentTransportActions checks only Play, Pause, Seek and Stop.
	 */
	public static final String RENDER_STATUS_PLAY = "Play";
	public static final String RENDER_STATUS_PAUSE = "Pause";
	public static final String RENDER_STATUS_STOP = "Stop";
	public static final String RENDER_STATUS_SEEK = "Seek";
	public static final String RENDER_STATUS_NEXT = "Next";
	public static final String RENDER_STATUS_PREVIOUS = "Previous";
	
	/**
	 * Timeouts in milliseconds. Opening gets 12 s because it spans a stop, a URI set and a play
	 * reply, while the others wait for one reply. Select, Next and Previous also use
	 * TIME_OPT_OPEN.
	 */
	private static final int TIME_OPT_OPEN  = 12000;
	private static final int TIME_OPT_PLAY  = 3000;
	private static final int TIME_OPT_PAUSE = 3000;
	private static final int TIME_OPT_STOP  = 3000;
	private static final int TIME_OPT_SEEK  = 3000;
	
	/**
	 * Seek unit sent to RemoteSeekMedia. The target itself is a time string built by
	 * UTILS.convertSecToTimeString.
	 */
	public static final String SEEK_KEY_STR = "REL_TIME";
	
	/**
	 * Polling period in milliseconds for the status monitor. PLAY_SPEED_NORMAL is the speed sent
	 * with every play request.
	 */
	private static final int TIME_GETINFO_INTERVAL = 300;
	private static final String PLAY_SPEED_NORMAL  = "1";
	
	/**
	 * Transport actions the renderer currently allows. Replies are parsed into a scratch copy and
	 * compared field by field, so observers hear only of real changes.
	 */
	public static class AllowedOperation {
		public boolean m_bAllowPlay = false;
		public boolean m_bAllowStop = false;
		public boolean m_bAllowPause = false;
		public boolean m_bAllowSeek = false;
		
		public void Reset() {
			m_bAllowPlay = false;
			m_bAllowStop = false;
			m_bAllowPause = false;
			m_bAllowSeek = false;
		}
		
		public boolean equals(Object o) {
			if (o instanceof AllowedOperation) {
				AllowedOperation tmp = (AllowedOperation)o;
				return tmp.m_bAllowPause == m_bAllowPause 
						&& tmp.m_bAllowPlay == m_bAllowPlay 
						&& tmp.m_bAllowSeek == m_bAllowSeek
						&& tmp.m_bAllowStop == m_bAllowStop;
			}
			return false;
		}
		
		public void CopyFrom(AllowedOperation op) {
			m_bAllowPause = op.m_bAllowPause;
			m_bAllowPlay = op.m_bAllowPlay;
			m_bAllowSeek = op.m_bAllowSeek;
			m_bAllowStop = op.m_bAllowStop;
		}
	}
	
	/**
	 * One playlist entry. m_userData is cast to UPnP.RemoteItemDesc in Open(int), and m_bLocalItem
	 * decides whether that open sends the entry's metadata string or the descriptor.
	 */
	public static class PlayItem {	
		public String  m_szUrl  = null;
		public String  m_szMetaData = null;	
		public Object  m_userData = null;
		public boolean m_bLocalItem = false;
		
		public PlayItem(boolean bLocal) {
			m_bLocalItem = bLocal;
		}
	}
	
	/**
	 * Observer interface. Registering the first listener starts status polling, and removing the
	 * last one stops it.
	 */
	public interface PlayListener {
		public void OnPlayItemChanged(int nIndex, PlayItem item);
		public void OnOperateResult(int operation, int errCode);
		public void OnProgressChanged(long period, long duration);
		public void OnAllowedOpChanged(AllowedOperation op);
		public void OnVolumeChanged(long volume);
		public void OnMuteChanged(boolean bMute);
	}	
	
	public VideoPlayServer(PushToCtrlApp app) {
		m_App = app;
	}
	
	/**
	 * Returns false with no change while a command is pending or when the list is null or empty.
	 * The index is clamped into range: with 5 items, -2 becomes 0 and 9 becomes 4.
	 */
	public boolean Open(List<PlayItem> playlist, int nIndex) {
		if (IsOperating())
			return false;
		
		if (null == playlist || playlist.size() <= 0)
			return false;

		m_PlayList = playlist;
		
		m_nCurIndex = nIndex;
		m_nCurIndex = Math.max(m_nCurIndex, 0);
		m_nCurIndex = Math.min(m_nCurIndex, m_PlayList.size() - 1);
		
		// The operation must be recorded before Open(int). A stop request that cannot be sent
		// re-enters OnMediaStop, which continues the open only while OPT_OPEN, OPT_NEXT or
		// OPT_PREV is pending.
		StartOperate(OPT_OPEN, TIME_OPT_OPEN);
		NotifyPlayItemChanged();
		
		// Observers were already told of the new item, so on failure the playlist, index, URI and
		// allowed actions are all cleared back to the idle state.
		if (!Open(m_nCurIndex)) {
			EndOperate();
			
			m_nCurIndex = -1;
			m_curURI = null; 
			m_PlayList = null;
			m_CurOp.Reset();
		} else {
			return true;
		}
		return false;
	}
	
	/**
	 * Drops the playlist and clears the allowed actions, then notifies observers. It neither sends
	 * a stop to the renderer nor ends a pending operation.
	 */
	public boolean Close() {
		m_PlayList = null;
		m_nCurIndex = -1;
		
		m_CurOp.Reset();
		NotifyAllowedOpChanged();
		
		return true;
	}
	
	/**
	 * The result arrives in OnMediaStop under OPT_STOP. A return of -1 is treated as a request
	 * that was not sent, so the pending state is cleared at once.
	 */
	public boolean Stop() {
		if (IsOperating())
			return false;

		StartOperate(OPT_STOP, TIME_OPT_STOP);
		
		UPnPManager upnpMgr = m_App.GetUPnPMgr();
		if (-1 !=upnpMgr.RemoteStopMedia(0)) {
			return true;
		}  else {
			EndOperate();
		}
		return false;
	}
	
	/**
	 * Completes in OnMediaPlay. Renderer instance 0 is used for every remote call in this class.
	 */
	public boolean Play() {
		if (IsOperating())
			return false;
		
		StartOperate(OPT_PLAY, TIME_OPT_PLAY);
		
		UPnPManager upnpMgr = m_App.GetUPnPMgr();		
		if (upnpMgr.RemotePlayMedia(0, PLAY_SPEED_NORMAL)) {
			return true;
		} else {
			EndOperate();
		}
		
		return false;
	}
	
	/**
	 * Completes in OnMediaPause, with the same clear-on-send-failure pattern as Play.
	 */
	public boolean Pause() {
		if (IsOperating())
			return false;
		
		StartOperate(OPT_PAUSE, TIME_OPT_PAUSE);
		
		UPnPManager upnpMgr = m_App.GetUPnPMgr();
		if (upnpMgr.RemotePauseMedia(0)) {
			return true;
		} else {
			EndOperate();
		}
		
		return false;
	}
	
	public int GetPlayListCount() {
		if (null != m_PlayList)
			return m_PlayList.size();
		else
			return 0;
		
	}
	
	/**
	 * Jumps to a given entry. Only the upper bound is checked here. m_nCurIndex and the observers
	 * are updated only after the open request has been sent.
	 */
	public boolean Select(int index) {
		if (IsOperating())
			return false;
		
		int nListCnt = (null == m_PlayList ? 0 : m_PlayList.size());
		
		if (nListCnt <= index)
			return false;
		
		// Allowed actions are cleared silently. Polling refills them once the operation ends.
		m_CurOp.Reset();
		
		int nIndex = index;
		
		StartOperate(OPT_NEXT, TIME_OPT_OPEN);
		
		if (!Open(nIndex)) {
			EndOperate();
		} else {
			m_nCurIndex = nIndex;
			NotifyPlayItemChanged();
			
			return true;
		}
		
		return false;
	}
	
	public boolean Next() {
		if (IsOperating())
			return false;
		
		int nListCnt = (null == m_PlayList ? 0 : m_PlayList.size());
		
		if (nListCnt <= 0)
			return false;
		

		m_CurOp.Reset();
		
		// Wraps forward: with 3 items, index 2 goes to (2+1)%3 = 0.
		int nIndex = (m_nCurIndex + 1) % nListCnt;
		
		StartOperate(OPT_NEXT, TIME_OPT_OPEN);
		
		if (!Open(nIndex)) {
			EndOperate();
		} else {
			m_nCurIndex = nIndex;
			NotifyPlayItemChanged();
			
			return true;
		}
		
		return false;
	}
	
	public boolean Previous() {
		if (IsOperating())
			return false;
		
		int nListCnt = (null == m_PlayList ? 0 : m_PlayList.size());
		
		if (nListCnt <= 0)
			return false;
		

		m_CurOp.Reset();
		
		// Adding nListCnt before subtracting keeps the value non-negative: with 3 items, index 0
		// goes to (0+3-1)%3 = 2.
		int nIndex = (m_nCurIndex + nListCnt - 1) % nListCnt;
		
		StartOperate(OPT_PREV, TIME_OPT_OPEN);
		
		if (!Open(nIndex)) {
			EndOperate();
		} else {
			m_nCurIndex = nIndex;
			NotifyPlayItemChanged();
			
			return true;
		}
		
		return false;
	}
	
	public boolean SeekTo(long lSeconds) {
		// Unlike the other commands, a seek may replace a pending seek. StartOperate then restarts
		// the timeout, and the first OnMediaSeek reply ends it.
		if (IsOperating() && GetCurOpration() != OPT_SEEK)
			return false;
		
		StartOperate(OPT_SEEK, TIME_OPT_SEEK);
		
		UPnPManager upnpMgr = m_App.GetUPnPMgr();
		String seekTime = UTILS.convertSecToTimeString(lSeconds, true);
		if (upnpMgr.RemoteSeekMedia(0, SEEK_KEY_STR, seekTime)) {
			return true;
		} else {
			EndOperate();
		}
		
		return false;
	}
	
	/**
	 * Mute and volume bypass operation tracking. Their set replies are ignored, and the polled
	 * OnGetMute and OnGetVolume report the resulting values.
	 */
	public boolean SetMute(boolean bMute) {
		UPnPManager upnpMgr = m_App.GetUPnPMgr();
		return upnpMgr.RemoteSetMute(0, AUDIO_CHANNEL_MASTER, bMute);
	}
	
	public boolean SetVolume(int volume) {
		UPnPManager upnpMgr = m_App.GetUPnPMgr();
		return upnpMgr.RemoteSetVolume(0, AUDIO_CHANNEL_MASTER, volume);
	}
	
	/**
	 * The return only says whether the request was sent. The value arrives later in OnGetVolume.
	 */
	public boolean TryGetVolume() {
		UPnPManager upnpMgr = m_App.GetUPnPMgr();
		return upnpMgr.RemoteGetVolume(0, AUDIO_CHANNEL_MASTER);
	}
	
	//use as read only
	public AllowedOperation GetCurAllowedOperation() {
		// Returns the shared scratch object. OnGetCurrentTransportActions overwrites it on each
		// successful poll, so callers must copy it to keep a value.
		m_TmpOp.CopyFrom(m_CurOp);
		return m_TmpOp;
	}
	
	/**
	 * Requires a playlist and an index in range. After Close, m_PlayList is null.
	 */
	public PlayItem GetCurPlayItem() {
		return m_PlayList.get(m_nCurIndex);
	}
	
	public boolean IsRunning() {
		return (null != m_PlayList && m_PlayList.size() > 0);
	}
	
	//======================overwrite Observable method to enable/disable monitor=========
	@Override
	public void registerObserver(PlayListener observer) {
		super.registerObserver(observer);	
		// mObservers is the protected list of android.database.Observable. Polling starts when the
		// first listener arrives.
		if (mObservers.size() == 1) {
			EnableMonitor(true);
		}
	}
	
	@Override
	public void unregisterAll() {
		super.unregisterAll();
		EnableMonitor(false);
	}
	
	@Override
	public void unregisterObserver(PlayListener observer) {
		super.unregisterObserver(observer);
		// Polling stops once the last listener is removed.
		if (mObservers.size() <= 0) {
			EnableMonitor(false);
		} 
	}
	
	//=============================internal data ===========================
	private static final int MSG_GETINFO_TIMER = 1;
	private static final int MSG_OPT_TIMEOUT   = 2;
	
	/**
	 * m_curURI is set only once an open request is sent. OnGetPositionInfo uses it to accept
	 * positions only for the track this object opened.
	 */
	private List<PlayItem> m_PlayList = null;
	private int m_nCurIndex = -1;
	private Uri m_curURI = null;
	
	private PushToCtrlApp m_App = null;
	
	/**
	 * m_CurOp is the last reported set of allowed actions. m_TmpOp is scratch for parsing replies
	 * and for GetCurAllowedOperation.
	 */
	private final AllowedOperation m_CurOp = new AllowedOperation();
	private final AllowedOperation m_TmpOp = new AllowedOperation();
	
	/**
	 * Handler created with the no-argument constructor, so it runs on the looper of the thread
	 * that constructs this object.
	 */
	private Handler m_Handler = new Handler() {		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_GETINFO_TIMER) {
				if (null != m_App) {
					UPnPManager upnpMgr = m_App.GetUPnPMgr();
					if (null != upnpMgr) {
						upnpMgr.RemoteGetCurrentTransportActions(0);
						upnpMgr.RemoteGetPositionInfo(0);
						upnpMgr.RemoteGetVolume(0, AUDIO_CHANNEL_MASTER);
						upnpMgr.RemoteGetMute(0, AUDIO_CHANNEL_MASTER);
					}
				}
				
				// The tick reposts itself every 300 ms. The chain stops only when
				// EnableMonitor(false) removes the queued message.
				m_Handler.sendEmptyMessageDelayed(MSG_GETINFO_TIMER, TIME_GETINFO_INTERVAL);
			} else if (msg.what == MSG_OPT_TIMEOUT) {
				// The timeout is reported before EndOperate, because GetCurOpration returns
				// OPT_NONE afterwards.
				NotifyOptResult(GetCurOpration(), ERR_TIME_OUT);
				EndOperate();
			}
			
			super.handleMessage(msg);
		}		
	};
	
	/**
	 * The single pending operation, or OPT_NONE when idle.
	 */
	private int m_Operation = OPT_NONE;
	private long m_lOptID = 0;
	
	//=========================operation helpers=======================
	private void EnableMonitor(boolean bEnable) {
		if (!bEnable) {
			m_Handler.removeMessages(MSG_GETINFO_TIMER);
		} else {
			if (!m_Handler.hasMessages(MSG_GETINFO_TIMER)) {
				m_Handler.sendEmptyMessage(MSG_GETINFO_TIMER);
			}
		}
	}
	
	private void NotifyOptResult(int operation, int errCode) {
		for (PlayListener l : mObservers) {
			l.OnOperateResult(operation, errCode);
		}
	}
	
	private void NotifyAllowedOpChanged() {
		for (PlayListener l : mObservers) {
			l.OnAllowedOpChanged(m_CurOp);
		}
	}
	
	/**
	 * The lookup is skipped when nobody listens. Otherwise it needs a valid m_nCurIndex.
	 */
	private void NotifyPlayItemChanged() {
		if (mObservers.size() > 0) {
			PlayItem item = GetCurPlayItem();
			for (PlayListener l : mObservers) {
				l.OnPlayItemChanged(m_nCurIndex, item);
			}
		}
	}
	
	/**
	 * Replaces any earlier timeout, so only the latest operation can time out. It also pauses
	 * polling, and most status replies are ignored while an operation is pending anyway.
	 */
	private void StartOperate(int operation, int timeOut) {
		++m_lOptID;
		m_Operation = operation;
		
		m_Handler.removeMessages(MSG_OPT_TIMEOUT);
		m_Handler.sendEmptyMessageDelayed(MSG_OPT_TIMEOUT, timeOut);
		
		EnableMonitor(false);
	}
	
	/**
	 * Polling resumes only if a listener is registered.
	 */
	private void EndOperate() {
		m_Handler.removeMessages(MSG_OPT_TIMEOUT);
		m_Operation = OPT_NONE;
		
		if (mObservers.size() > 0) {
			EnableMonitor(true);
		}
	}
	
	private boolean IsOperating() {
		return m_Operation != OPT_NONE;
	}
	
	private int GetCurOpration() {
		return m_Operation;
	}
	
	/**
	 * Returns false if the entry has no descriptor. With the renderer's protocol info, it sends
	 * the first non-thumbnail resource that matches any sink protocol. Without that info, it falls
	 * back to m_szUrl.
	 */
	private boolean Open(int nIndex) {
		PlayItem item = m_PlayList.get(nIndex);	
		boolean started = true;		
		UPnP.RemoteItemDesc rDes = (UPnP.RemoteItemDesc) item.m_userData;
		if (null == rDes) {
			started = false;
		}
		else {
			// Sink protocols are cached per renderer UUID in UPnP.s_mapProtocolInfo. A null entry
			// sends the item's own URL and metadata instead.
			DataOnGetProtocolInfo info = UPnP.s_mapProtocolInfo.get(m_App.GetUPnPMgr().GetMediaRender().m_strUuid);		
			if (null != info) { 
				boolean supportVideo = false;
				int index = -1;
				for (int j=0; j<rDes.m_PresentItem.m_ResourceList.size(); ++j) {
					// skip thumbnail resources
					if (rDes.m_PresentItem.m_ResourceList.get(j).m_strProtocolInfo.contains("JPEG_TN")
							|| rDes.m_PresentItem.m_ResourceList.get(j).m_strProtocolInfo.contains("PNG_TN")) {
						continue;
					}
					// The inner break leaves the sink loop only. The supportVideo check below then
					// stops the outer loop, so the first matching resource wins.
					for (int i=0; i<info.m_SinkValues.length; ++i) {
						if (UPnP.MatchProtocol(info.m_SinkValues[i], rDes.m_PresentItem.m_ResourceList.get(j).m_strProtocolInfo)) {
							supportVideo = true;
							index = j;
							break;
						}
					}
					if (supportVideo) {
						break;
					}
				}			
				
				if (!supportVideo) {
					started = false;
				}
				else {
					if (index == -1) {
						started = false;
					}
					else {
						// Local entries send their own metadata string. Remote ones pass the
						// descriptor, which selects RemoteOpenMedia_EX in OnMediaStop.
						if (item.m_bLocalItem)  {
							started = Open(rDes.m_PresentItem.m_ResourceList.get(index).m_strUri, item.m_szMetaData);
						}
						else {
							started = Open(rDes.m_PresentItem.m_ResourceList.get(index).m_strUri, rDes);
						}				
						if (started) {
							m_curURI = Uri.parse(rDes.m_PresentItem.m_ResourceList.get(index).m_strUri);
						}
					}
				}
			} else {
				if (Open(item.m_szUrl, item.m_szMetaData)) {
					m_curURI = Uri.parse(item.m_szUrl);
				} else {
					started = false;
				}
			}
		}
		return started;
	}
	

	
	
	/**
	 * Pending open target kept for OnMediaStop. A non-null m_RemoteItemDes selects
	 * RemoteOpenMedia_EX, otherwise RemoteOpenMedia is called with m_strOpenData.
	 */
	private String m_strOpenUri = null;
	private String m_strOpenData = null;
	private UPnP.RemoteItemDesc m_RemoteItemDes = null;
	
	// stops the current media first; the open continues in OnMediaStop
	private boolean Open(String strUri, UPnP.RemoteItemDesc item) {
		// If the stop request cannot be sent, OnMediaStop is called directly with the working
		// renderer's UUID so the open still proceeds. The result is then whether the operation is
		// still pending, which is false if the open request also failed.
		m_strOpenUri = strUri;
		m_strOpenData = null;
		m_RemoteItemDes = item;
		
		if (-1 != m_App.GetUPnPMgr().RemoteStopMedia(0)) {
			
		} else {
			OnMediaStop(0, UPnPManager.sWorkingDmr.m_strUuid, 0, -1);
			return IsOperating();
		}		
		
		return true;
	}
	
	private boolean Open(String strUri, String strMetaData) {
		// Same flow as the descriptor overload. Clearing m_RemoteItemDes makes OnMediaStop send
		// the metadata string.
		m_strOpenUri = strUri;
		m_strOpenData = strMetaData;
		m_RemoteItemDes = null;
		
		if (-1 != m_App.GetUPnPMgr().RemoteStopMedia(0)) {
			
		} else {		
			OnMediaStop(0, UPnPManager.sWorkingDmr.m_strUuid, 0, -1);
			return IsOperating();
		}		
		
		return true;
	}
	
	@Override
	public void OnGetCurrentTransportActions(int errorCode, String strAllowedActions, String lUuid, int lUpdateId) {
		// Ignored while an operation is pending. It uses substring matching, so "Play,Seek,Stop"
		// sets three flags and leaves pause off.
		if (errorCode == 0 && !IsOperating()) {
			m_TmpOp.Reset();
			
			if (strAllowedActions.contains(RENDER_STATUS_PLAY))
				m_TmpOp.m_bAllowPlay = true;
			if (strAllowedActions.contains(RENDER_STATUS_PAUSE))
				m_TmpOp.m_bAllowPause = true;
			if (strAllowedActions.contains(RENDER_STATUS_SEEK))
				m_TmpOp.m_bAllowSeek = true;
			if (strAllowedActions.contains(RENDER_STATUS_STOP))
				m_TmpOp.m_bAllowStop = true;
			
			if (!m_TmpOp.equals(m_CurOp)) {
				m_CurOp.CopyFrom(m_TmpOp);		
				NotifyAllowedOpChanged();
			}
		}
	}

	@Override
	public void OnGetMute(int errorCode, boolean mute, String lUuid, int lUpdateId) {
		// Mute is forwarded on every successful poll, even when unchanged.
		if (errorCode == 0 && !IsOperating()) {
			for (PlayListener l : mObservers) {
				l.OnMuteChanged(mute);
			}			
		}
	}

	@Override
	public void OnGetPositionInfo(int errorCode, DataOnGetPositionInfo data, String lUuid, int lUpdateId) {
		// Host and path are compared case-insensitively, and scheme, port and query are ignored.
		// Times are converted to seconds before reaching observers.
		if (m_curURI == null || data == null)
			return;
		
		Uri trackUri = Uri.parse(data.m_strTrackUri);
		if (m_curURI.getHost().equalsIgnoreCase(trackUri.getHost())
				&& m_curURI.getPath().equalsIgnoreCase(trackUri.getPath()) && errorCode == 0 && !IsOperating()) {
			for (PlayListener l : mObservers) {
				l.OnProgressChanged(UTILS.convertTimeStringToSec(data.m_strRelTime), 
						UTILS.convertTimeStringToSec(data.m_strTrackDuration));
			}
		}
	}

	@Override
	public void OnGetVolume(int errorCode, int uiCurVolume, String lUuid, int lUpdateId) {
		// Unlike mute and position, the volume is forwarded even while an operation is pending.
		if (errorCode == 0) {
			for (PlayListener l : mObservers) {
				l.OnVolumeChanged(uiCurVolume);
			}			
		}
	}

	@Override
	public void OnLostCurrentRender(UPnP.MediaRenderDesc data) {
		// Losing the renderer drops the playlist and the allowed actions.
		Close();
	}

	@Override
	public void OnSetAVTransportURI(int errorCode, String lUuid, int lUpdateId, long actid) {
		// Second step of an open: once the URI is accepted, play is requested and the operation
		// completes in OnMediaPlay. A rejected URI or a failed play request ends it with
		// ERR_UNKNOWN.
		int operation = GetCurOpration();
		if (operation == OPT_OPEN 
				|| operation == OPT_NEXT
				|| operation == OPT_PREV) {
			if (errorCode == 0) {
				if (!m_App.GetUPnPMgr().RemotePlayMedia(0, PLAY_SPEED_NORMAL)) {
					EndOperate();
					NotifyOptResult(operation, ERR_UNKNOWN);
				} else {
					//OpenOK.
				}
			} else {
				EndOperate();
				NotifyOptResult(operation, ERR_UNKNOWN);
			}
		}		
	}

	@Override
	public void OnMediaPause(int errorCode, String lUuid, int lUpdateId) {
		int operation = GetCurOpration();
		
		if (operation == OPT_PAUSE) {
			EndOperate();
			
			if (errorCode == 0) {
				NotifyOptResult(operation, ERR_NONE);
			} else {
				NotifyOptResult(operation, ERR_UNKNOWN);
			}
		}		
	}

	@Override
	public void OnMediaPlay(int errorCode, String lUuid, int lUpdateId) {
		int operation = GetCurOpration();
		
		// Final step for opening, Next, Previous and Select as well as a plain Play. Replies
		// arriving when nothing matching is pending are ignored.
		switch (operation) {
		case OPT_PLAY: 
		case OPT_NEXT:
		case OPT_PREV:
		case OPT_OPEN:
    		EndOperate();
    		if (errorCode == 0) {
    			NotifyOptResult(operation, ERR_NONE);
    		} else {
    			NotifyOptResult(operation, ERR_UNKNOWN);
    		}
    		break;
    	default:
    		break;
		}
	}

	@Override
	public void OnMediaSeek(int errorCode, String lUuid, int lUpdateId) {
		int operation = GetCurOpration();
		
		if (operation == OPT_SEEK) {
			EndOperate();
			
			if (errorCode == 0) {
				NotifyOptResult(operation, ERR_NONE);
			} else {
				NotifyOptResult(operation, ERR_UNKNOWN);
			}
		}		
	}

	@Override
	public void OnMediaStop(int errorCode, String lUuid, int lUpdateId, long actid) {
		// Serves two flows: finishing an explicit Stop, and continuing a pending open.
		int operation = GetCurOpration();
		
		if (operation == OPT_STOP) {
			EndOperate();
			
			if (errorCode == 0) {
				NotifyOptResult(operation, ERR_NONE);
			} else {
				NotifyOptResult(operation, ERR_UNKNOWN);
			}
		} 
		
		// The stop's error code is not checked here, so the saved URI is sent even if stopping
		// failed. A return of -1 ends the operation with ERR_UNKNOWN.
		if (operation == OPT_OPEN 
				|| operation == OPT_NEXT
				|| operation == OPT_PREV) {
			boolean bOpenRes = false;
			
			if (null != m_RemoteItemDes) {
				if (-1 !=m_App.GetUPnPMgr().RemoteOpenMedia_EX(0, m_strOpenUri, m_RemoteItemDes))
					bOpenRes = true;
			} else {
				if (-1 != m_App.GetUPnPMgr().RemoteOpenMedia(0, m_strOpenUri, m_strOpenData))
					bOpenRes = true;
			}
			
			if (!bOpenRes) {
				EndOperate();
				NotifyOptResult(operation, ERR_UNKNOWN);
			}			
		}		
	}

	/**
	 * Set results are ignored. The values come back through polling.
	 */
	@Override
	public void OnSetMute(int errorCode, String lUuid, int lUpdateId) {
		
	}

	@Override
	public void OnSetVolume(int errorCode, String lUuid, int lUpdateId) {
		
	}

	@Override
	public void OnRenderAdded(DataOnRenderAdded data) {
		
	}

	@Override
	public void OnRenderRemoved(DataOnRenderRemoved data) {
		
	}

	@Override
	public void OnRenderInstalled(UPnP.MediaRenderDesc rdata, boolean bCm,
			boolean bAvt, boolean bRcl) {
		
	}

	/**
	 * Open(int) reads the renderer's sink protocols from UPnP.s_mapProtocolInfo, not from this
	 * callback.
	 */
	@Override
	public void OnGetProtocolInfo(int res, DataOnGetProtocolInfo info,
			String lUuid, int lUpdateId) {

		if (info.m_strSourceValues != null && info.m_strSourceValues.length > 0) {
			for (int i=0; i<info.m_strSourceValues.length; ++i) {
			}
		}
		if (info.m_SinkValues != null && info.m_SinkValues.length > 0) {
			for (int i=0; i<info.m_SinkValues.length; ++i) {
			}
		}

	}
	
	@Override
	public void OnGetMediaInfo(int errorCode, DataOnGetMediaInfo info,
			String lUuid, int nUpdateId) {
	}


	@Override
	public void OnGetTransportInfo(int errorCode, DataOnGetTransportInfo info,
			String lUuid, int nUpdateId) {
		
	}


	@Override
	public void OnGetTransportSettings(int errorCode,
			DataOnGetTransportSettings info, String lUuid, int nUpdateId) {
		
	}

	/**
	 * Renderer next and previous replies are unused. Next and Previous here open another playlist
	 * entry instead.
	 */
	@Override
	public void OnMediaNext(int nErrorCode, String lUuid, int lUpdateId) {
		
	}


	@Override
	public void OnMediaPrevious(int nErrorCode, String lUuid, int lUpdateId) {
		
	}
}
