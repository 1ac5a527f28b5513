/*
 * Declares the requests a renderer host answers: transport control, volume and mute, media info,
 * duration, position, seek, player status and capabilities. All but the capabilities request
 * return an int, and getters hand values back through arrays that the caller supplies.
 */
package com.arcsoft.dlnalibs.api;

public interface DMRCallback {

    public static final int PLAYER_STATE_ERROR = -1;
    public static final int PLAYER_STATE_IDLE = 0;
    public static final int PLAYER_STATE_PREPARING = 1;
    public static final int PLAYER_STATE_PREPARED = 2;
    public static final int PLAYER_STATE_PLAYING = 3;
    public static final int PLAYER_STATE_PAUSED = 4;
    public static final int PLAYER_STATE_PLAYBACK_COMPLETED = 5;
    
    public static final int ACTION_SUCCESS = 0;
    public static final int ACTION_FAILED = -1;
    public static final int ACTION_ASYNC_PROCEED = 1;
    
    public int AVTSetURIRequest(String CurrentURI, String CurrentURIMetaData,
            UPnP.RemoteItemDesc item);
    public int AVTPlayRequest();
    public int AVTPauseRequest();
    public int AVTStopRequest();
    /**
     * These array parameters serve as out-parameters: Java passes the array reference, so the
     * callee can write into its elements.
     */
    public int AVTGetMediaInfoRequest(String[] CurrentURI, String[] CurrentURIMetaData,
            UPnP.RemoteItemDesc[] item);
    public int RCSSetVolumeRequest(int DesiredVolume);
    public int RCSGetVolumeRequest(int[] CurrentVolume);
    public int RCSSetMuteRequest(boolean DesiredMute);
    public int RCSGetMuteRequest(boolean[] CurrentMute);
    public int AVTGetDurationRequest(int[] duration);
    public int AVTGetPositionRequest(int[] position);
    /**
     * Unlike the other getters, this takes no out array, so its answer can come back only through
     * the int return value.
     */
    public int AVTGetPlayerStatusRequest();
    public int AVTSeekRequest(int position);
    public String CMSGetRendererCapsRequest();
}
