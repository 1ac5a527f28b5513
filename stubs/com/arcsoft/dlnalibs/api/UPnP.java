// Stand-in for the vendor's UPnP stack wrapper (a JNI library that is not available): a stack that
// starts and stops but finds no renderer on the network, so every call aimed at a renderer fails and
// no callback arrives. MatchProtocol compares UPnP protocolInfo values for real.
package com.arcsoft.dlnalibs.api;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stack handles are a counter and a set: JNI_CreateUPnP hands out the next integer, JNI_InitStack
 * adds it only when a param is given and the handle is not yet present, and JNI_DestroyStack
 * removes it. Three setup calls (the IP one also needing a non-null address) return 0 only while
 * their handle is in the set, and every other call gives -1, null or an empty renderer list.
 * MatchProtocol checks the first three colon-separated fields, so "http-get:*:image/jpeg:*"
 * matches "http-get:*:IMAGE/JPEG:x".
 */
public class UPnP {
	private static final int ERR = -1;
	private static final Set<Integer> sStacks = new HashSet<Integer>();
	private static int sNextHandle = 1;

	public static Map<String, MRCPCallback.DataOnGetProtocolInfo> s_mapProtocolInfo = new HashMap<String, MRCPCallback.DataOnGetProtocolInfo>();

	public static class UPnPInitParam {
		public MRCPCallback m_RenderCallback;
		public String m_strCallbackIP;
		public boolean m_bEnableAutoMonitorNetIf;
	}

	public static class DeviceDesc {
		public String m_strUuid;
		public String m_strFriendlyName;
		public Bitmap m_DeviceIcon;
	}

	public static class MediaRenderDesc extends DeviceDesc {
	}

	public static class PresentItem_Resource {
		public String m_strUri;
		public String m_strProtocolInfo;
	}

	public static class PresentItem_AlbumArtUri {
		public String m_strAlbumArtUri;
	}

	public static class PresentItem {
		public List<PresentItem_Resource> m_ResourceList;
		public List<PresentItem_AlbumArtUri> m_AlbumArtUriList;
	}

	public static class RemoteItemDesc {
		public long m_lChildCount;
		public long m_lProperty;
		public String m_strObjId;
		public String m_strTitle;
		public PresentItem m_PresentItem;
	}

	/** True when the sink accepts the resource: protocol, network and content format match ("*" matches all). */
	public static boolean MatchProtocol(String sink, String protocolInfo) {
		if (sink == null || protocolInfo == null) {
			return false;
		}
		String[] a = sink.split(":"), b = protocolInfo.split(":");
		if (a.length < 3 || b.length < 3) {
			return false;
		}
		for (int i = 0; i < 3; i++) {
			if (!a[i].equals("*") && !b[i].equals("*") && !a[i].trim().equalsIgnoreCase(b[i].trim())) {
				return false;
			}
		}
		return true;
	}

	public static synchronized int JNI_CreateUPnP() {
		return sNextHandle++;
	}

	public static synchronized int JNI_InitStack(int h, UPnPInitParam param) {
		return param != null && sStacks.add(h) ? 0 : ERR;
	}

	public static synchronized int JNI_DestroyStack(int h) {
		return sStacks.remove(h) ? 0 : ERR;
	}

	private static synchronized int running(int h) {
		return sStacks.contains(h) ? 0 : ERR;
	}

	public static int JNI_AddWorkingIpAddr(int h, String ip) {
		return ip != null ? running(h) : ERR;
	}

	public static int JNI_EnableFileServer(int h, boolean enable) {
		return running(h);
	}

	public static int JNI_EnableMRCP(int h, boolean enable) {
		return running(h);
	}

	public static List<MediaRenderDesc> JNI_GetMediaRenders(int h) {
		return new ArrayList<MediaRenderDesc>();
	}

	public static int JNI_InstallRender(int h, String uuid, boolean[] needWait) {
		needWait[0] = false;
		return ERR;
	}

	public static int JNI_UninstallRender(int h, String uuid) {
		return ERR;
	}

	public static int JNI_CMS_GetProtocolInfo(int h, String uuid, int[] updateId) {
		return ERR;
	}

	public static String JNI_GetLocalPath(int h, String url) {
		return null;
	}

	public static String JNI_GetUri(int h, String path) {
		return null;
	}

	public static String JNI_GetLocalMediaDidlData(int h, String path) {
		return null;
	}

	public static String JNI_GetRemoteMediaDidlData(int h, RemoteItemDesc item) {
		return null;
	}

	public static String JNI_GetFileProtocolInfo(int h, String path) {
		return null;
	}

	public static RemoteItemDesc JNI_ExtractMediaItem(int h, String xml) {
		return null;
	}

	public static int JNI_AVTS_SetAVTransportURI(int h, String uuid, int inst, String url, String didl, int[] updateId) {
		return ERR;
	}

	public static int JNI_AVTS_SetAVTransportURI_EX(int h, String uuid, int inst, String url, RemoteItemDesc item, int[] updateId) {
		return ERR;
	}

	public static int JNI_AVTS_PlayMedia(int h, String uuid, int inst, String speed, int[] updateId) {
		return ERR;
	}

	public static int JNI_AVTS_PauseMedia(int h, String uuid, int inst, int[] updateId) {
		return ERR;
	}

	public static int JNI_AVTS_StopMedia(int h, String uuid, int inst, int[] updateId) {
		return ERR;
	}

	public static int JNI_AVTS_SeekMedia(int h, String uuid, int inst, String mode, String target, int[] updateId) {
		return ERR;
	}

	public static int JNI_AVTS_GetCurrentTransportActions(int h, String uuid, int inst, int[] updateId) {
		return ERR;
	}

	public static int JNI_AVTS_GetPositionInfo(int h, String uuid, int inst, int[] updateId) {
		return ERR;
	}

	public static int JNI_AVTS_GetMediaInfo(int h, String uuid, int inst, int[] updateId) {
		return ERR;
	}

	public static int JNI_AVTS_GetTransportInfo(int h, String uuid, int inst, int[] updateId) {
		return ERR;
	}

	public static int JNI_AVTS_GetTransportSettings(int h, String uuid, int inst, int[] updateId) {
		return ERR;
	}

	public static int JNI_RCS_SetVolume(int h, String uuid, int inst, String channel, int volume, int[] updateId) {
		return ERR;
	}

	public static int JNI_RCS_GetVolume(int h, String uuid, int inst, String channel, int[] updateId) {
		return ERR;
	}

	public static int JNI_RCS_SetMute(int h, String uuid, int inst, String channel, boolean mute, int[] updateId) {
		return ERR;
	}

	public static int JNI_RCS_GetMute(int h, String uuid, int inst, String channel, int[] updateId) {
		return ERR;
	}
}
