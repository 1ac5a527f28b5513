/*
 * Moves renderer-control events from whatever thread the UPnP library calls back on onto the
 * thread that owns an Android Handler, then hands them to the application's own render callback
 * there. RedirectCallbacks saves the caller's callback from the init parameters and puts a
 * BdMRCPCallback in its place. Each BdMRCPCallback method copies its arguments into a small holder
 * object and posts it as Message.obj through mHandler. BridgeHandler.handleMessage reads the
 * holder's type, casts it back and calls the saved callback with the same arguments in the same
 * order. RedirectCallbacks must run before the library fires any render event, because every
 * posting method dereferences mHandler.
 */
package com.arcsoft.arcnote.dlna;

import android.os.Handler;
import android.os.Message;

import com.arcsoft.dlnalibs.api.MRCPCallback;
import com.arcsoft.dlnalibs.api.MSCPCallback;
import com.arcsoft.dlnalibs.api.UPnP;

/**
 * Extends the library's UPnP class; the only entry point shown is the protected RedirectCallbacks
 * hook, which edits the init parameters in place.
 */
public class UPnPBridge extends UPnP{
    /**
     * The application's original render callback, captured by RedirectCallbacks; it is only ever
     * invoked from BridgeHandler, so application code runs on the handler's thread.
     */
    private MRCPCallback m_RedirectRenderCallback = null;
    /**
     * Created once, on the first RedirectCallbacks call; all BdMRCPCallback methods post through
     * it and would throw a NullPointerException if it were still null.
     */
    private BridgeHandler mHandler = null;

    /**
     * Swaps initParam.m_RenderCallback for a posting proxy. The handler is created here, so it
     * binds to the Looper of the thread calling this method, and that thread must have a Looper.
     */
    protected void RedirectCallbacks(UPnPInitParam initParam) {
        // Fixed to true here, so the redirect branch below runs on every call.
        boolean bThreadVersionDlna = true;
        if(bThreadVersionDlna == true){
            // The null check keeps the first handler, and with it the first thread's Looper, if
            // this method is called again.
            if(mHandler == null)
                mHandler = this.new BridgeHandler();
            // Save the caller's callback before overwriting the field on the next line; in the
            // other order the original would be lost and the handler would have nothing to forward
            // to.
            m_RedirectRenderCallback = initParam.m_RenderCallback;
            // From here on the library sees only the proxy, and each render event becomes a queued
            // message rather than a direct call.
            initParam.m_RenderCallback = this.new BdMRCPCallback();
        }
    }

    /**
     * Common tag for every holder. BridgeHandler switches on getType and casts without checking,
     * so each holder must return the constant that matches its own class or the cast throws
     * ClassCastException.
     */
    interface CallbackData{
        /**
         * One constant per holder class. Only the renderer-side constants have a forwarding branch
         * in BridgeHandler.
         */
        public enum CallbackType{
            OnDirContentUpdated,
            OnGetSortCapabilities,
            OnGetSearchCapabilities,
            OnXGetDLNAUploadProfiles,
            OnServerAdded,
            OnServerRemoved,
            OnGetCurrentTransportActions,
            OnGetMediaInfo,
            OnGetMute,
            OnGetPositionInfo,
            OnGetProtocolInfo,
            OnServerGetProtocolInfo,
            OnGetTransportInfo,
            OnGetTransportSettings,
            OnGetVolume,
            OnMediaPause,
            OnMediaPlay,
            OnMediaSeek,
            OnMediaNext,
            OnMediaPrevious,
            OnMediaStop,
            OnRenderAdded,
            OnRenderInstalled,
            OnRenderRemoved,
            OnSetAVTransportURI,
            OnSetMute,
            OnSetVolume,
            OnUploadResult,
            OnDmsUploadContentRequest,
            OnDmsUploadContentResult
        };
        /**
         * Lets the handler pick a branch with a switch instead of a chain of instanceof tests.
         */
        public CallbackType getType();
    };

    /**
     * Holders are plain mutable field bags. They are filled on the library's thread and read on
     * the handler's thread, and the Message queue passes each one between the two.
     */
    class BdOnDirContentUpdated implements CallbackData{
        String mstrDeviceId;
        String mstrObjId;
        /**
         * Holds the reference passed in, not a copy of the data.
         */
        MSCPCallback.DataOnDirContentUpdated mDataOnDirContentUpdated;
        public CallbackType getType(){
            return CallbackType.OnDirContentUpdated;
        }
    };

    /**
     * Server-side holders keep the update id as a String, while the renderer holders further down
     * keep it as an int, matching the callback signatures they copy from.
     */
    class BdOnGetSortCapabilities implements CallbackData{
        int mnErrorCode;
        String mstrSortCaps;
        String mlUpdateId;
        public CallbackType getType(){
            return CallbackType.OnGetSortCapabilities;
        }
    };

    class BdOnGetSearchCapabilities implements CallbackData{
        int mnErrorCode;
        String mstrSearchCaps;
        String mlUpdateId;
        public CallbackType getType(){
            return CallbackType.OnGetSearchCapabilities;
        }
    };

    class BdOnXGetDLNAUploadProfiles implements CallbackData{
        int mnErrorCode;
        String mstrUploadProfiles;
        String mlUpdateId;
        public CallbackType getType(){
            return CallbackType.OnXGetDLNAUploadProfiles;
        }
    };

    /**
     * Wraps a single library data object and adds no fields of its own.
     */
    class BdOnServerAdded implements CallbackData{
        MSCPCallback.DataOnServerAdded mDataOnServerAdded;
        public CallbackType getType(){
            return CallbackType.OnServerAdded;
        }
    };
    class BdOnServerRemoved implements CallbackData{
        MSCPCallback.DataOnServerRemoved mDataOnServerRemoved;
        public CallbackType getType(){
            return CallbackType.OnServerRemoved;
        }
    };

    /**
     * First of the renderer holders: error code, payload, device uuid and update id, stored in the
     * order the MRCPCallback method takes them.
     */
    class BdOnGetCurrentTransportActions implements CallbackData {
        int mnErrorCode;
        String mstrAllowedActions;
        String mlUuid;
        int mlUpdateId;

        public CallbackType getType(){
            return CallbackType.OnGetCurrentTransportActions;
        }
    }

    /**
     * The library's media-info object is kept by reference, so the handler-thread callback
     * receives the same instance the library passed.
     */
    class BdOnGetMediaInfo implements CallbackData {
        int mnErrorCode;
        MRCPCallback.DataOnGetMediaInfo mDataOnGetMediaInfo;
        String mlUuid;
        int mlUpdateId;

        public CallbackType getType(){
            return CallbackType.OnGetMediaInfo;
        }
    }

    /**
     * A primitive boolean payload is copied by value into the holder.
     */
    class BdOnGetMute implements CallbackData {
        int mnErrorCode;
        boolean mbMute;
        String mlUuid;
        int mlUpdateId;

        public CallbackType getType(){
            return CallbackType.OnGetMute;
        }
    }

    class BdOnGetPositionInfo implements CallbackData {
        int mnErrorCode;
        MRCPCallback.DataOnGetPositionInfo mDataOnGetPositionInfo;
        String mlUuid;
        int mlUpdateId;

        public CallbackType getType(){
            return CallbackType.OnGetPositionInfo;
        }
    }

    class BdOnGetProtocolInfo implements CallbackData {
        int mnErrorCode;
        MRCPCallback.DataOnGetProtocolInfo mDataOnGetProtocolInfo;
        String mlUuid;
        int mlUpdateId;

        public CallbackType getType(){
            return CallbackType.OnGetProtocolInfo;
        }
    }

    class BdOnServerGetProtocolInfo implements CallbackData {
        int mnErrorCode;
        MSCPCallback.DataOnServerGetProtocolInfo mDataOnGetProtocolInfo;
        String mlUpdateId;

        public CallbackType getType(){
            return CallbackType.OnServerGetProtocolInfo;
        }
    }
    class BdOnGetTransportInfo implements CallbackData {
        int mnErrorCode;
        MRCPCallback.DataOnGetTransportInfo mDataOnGetTransportInfo;
        String mlUuid;
        int mlUpdateId;

        public CallbackType getType(){
            return CallbackType.OnGetTransportInfo;
        }
    }

    class BdOnGetTransportSettings implements CallbackData {
        int mnErrorCode;
        MRCPCallback.DataOnGetTransportSettings mDataOnGetTransportSettings;
        String mlUuid;
        int mlUpdateId;

        public CallbackType getType(){
            return CallbackType.OnGetTransportSettings;
        }
    }

    /**
     * Current volume is kept as a plain int; BdMRCPCallback.OnGetVolume shows it being filled.
     */
    class BdOnGetVolume implements CallbackData {
        int mnErrorCode;
        int muiCurVolume;
        String mlUuid;
        int mlUpdateId;

        public CallbackType getType(){
            return CallbackType.OnGetVolume;
        }
    }

    class BdOnMediaPause implements CallbackData {
        int mnErrorCode;
        String mlUuid;
        int mlUpdateId;

        public CallbackType getType(){
            return CallbackType.OnMediaPause;
        }
    }

    class BdOnMediaPlay implements CallbackData {
        int mnErrorCode;
        String mlUuid;
        int mlUpdateId;

        public CallbackType getType(){
            return CallbackType.OnMediaPlay;
        }
    }

    class BdOnMediaSeek implements CallbackData {
        int mnErrorCode;
        String mlUuid;
        int mlUpdateId;

        public CallbackType getType(){
            return CallbackType.OnMediaSeek;
        }
    }

    class BdOnMediaNext implements CallbackData {
        int mnErrorCode;
        String mlUuid;
        int mlUpdateId;

        public CallbackType getType(){
            return CallbackType.OnMediaNext;
        }
    }

    class BdOnMediaPrevious implements CallbackData {
        int mnErrorCode;
        String mlUuid;
        int mlUpdateId;

        public CallbackType getType(){
            return CallbackType.OnMediaPrevious;
        }
    }

    /**
     * Stop carries one more field than the other transport results: the long actid.
     */
    class BdOnMediaStop implements CallbackData {
        int mnErrorCode;
        String mlUuid;
        int mlUpdateId;
        /**
         * Passed through untouched as the fourth argument of OnMediaStop.
         */
        long actid;

        public CallbackType getType(){
            return CallbackType.OnMediaStop;
        }
    }

    /**
     * Device-arrival and device-departure holders wrap one library object each and have no error
     * code.
     */
    class BdOnRenderAdded implements CallbackData {
        MRCPCallback.DataOnRenderAdded mDataOnRenderAdded;
        public CallbackType getType(){
            return CallbackType.OnRenderAdded;
        }
    }

    /**
     * The three booleans are forwarded in the order cm, avt, rcl; mixing up that order would swap
     * the flags the application receives.
     */
    class BdOnRenderInstalled implements CallbackData {
        MediaRenderDesc mMediaRenderDesc;
        boolean mbCm;
        boolean mbAvt;
        boolean mbRcl;

        public CallbackType getType(){
            return CallbackType.OnRenderInstalled;
        }
    }

    class BdOnRenderRemoved implements CallbackData {
        MRCPCallback.DataOnRenderRemoved mDataOnRenderRemoved;

        public CallbackType getType(){
            return CallbackType.OnRenderRemoved;
        }
    }

    /**
     * Like BdOnMediaStop, this result also carries actid and passes it back as the last argument.
     */
    class BdOnSetAVTransportURI implements CallbackData {
        int mnErrorCode;
        String mlUuid;
        int mlUpdateId;
        long actid;

        public CallbackType getType(){
            return CallbackType.OnSetAVTransportURI;
        }
    }
    class BdOnSetMute implements CallbackData {
        int mnErrorCode;
        String mlUuid;
        int mlUpdateId;

        public CallbackType getType(){
            return CallbackType.OnSetMute;
        }
    }

    class BdOnSetVolume implements CallbackData {
        int mnErrorCode;
        String mlUuid;
        int mlUpdateId;

        public CallbackType getType(){
            return CallbackType.OnSetVolume;
        }
    }

    /**
     * Inner class, so each handler can reach m_RedirectRenderCallback. It processes messages on
     * the Looper it was bound to when RedirectCallbacks created it.
     */
    class BridgeHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            // A message whose obj is not a holder goes to Handler's default handleMessage, which
            // does nothing.
            if(msg.obj instanceof CallbackData){
                CallbackData cbData = (CallbackData)msg.obj;
                // The enum from the holder picks the branch, and each branch casts to the class
                // that produced that constant.
                switch (cbData.getType()){
                    case OnDirContentUpdated:break;
                    case OnGetSortCapabilities:break;
                    case OnGetSearchCapabilities:break;
                    case OnXGetDLNAUploadProfiles:break;
                    case OnServerAdded:break;
                    case OnServerRemoved:break;
                    // Each forwarding case unpacks the fields in exactly the order the
                    // BdMRCPCallback method stored them, so arguments come out as they went in.
                    case OnGetCurrentTransportActions:{
                        BdOnGetCurrentTransportActions holder = (BdOnGetCurrentTransportActions)cbData;
                        m_RedirectRenderCallback.OnGetCurrentTransportActions(holder.mnErrorCode,holder.mstrAllowedActions,holder.mlUuid,holder.mlUpdateId);
                    }break;
                    case OnGetMediaInfo:{
                        BdOnGetMediaInfo holder = (BdOnGetMediaInfo)cbData;
                        m_RedirectRenderCallback.OnGetMediaInfo(holder.mnErrorCode,holder.mDataOnGetMediaInfo,holder.mlUuid,holder.mlUpdateId);
                    }break;
                    case OnGetMute:{
                        BdOnGetMute holder = (BdOnGetMute)cbData;
                        m_RedirectRenderCallback.OnGetMute(holder.mnErrorCode,holder.mbMute,holder.mlUuid,holder.mlUpdateId);
                    }break;
                    case OnGetPositionInfo:{
                        BdOnGetPositionInfo holder = (BdOnGetPositionInfo)cbData;
                        m_RedirectRenderCallback.OnGetPositionInfo(holder.mnErrorCode,holder.mDataOnGetPositionInfo,holder.mlUuid,holder.mlUpdateId);
                    }break;
                    case OnGetProtocolInfo:{
                        BdOnGetProtocolInfo holder = (BdOnGetProtocolInfo)cbData;
                        m_RedirectRenderCallback.OnGetProtocolInfo(holder.mnErrorCode,holder.mDataOnGetProtocolInfo,holder.mlUuid,holder.mlUpdateId);
                    }break;
                    case OnServerGetProtocolInfo:break;
                    case OnGetTransportInfo:{
                        BdOnGetTransportInfo holder = (BdOnGetTransportInfo)cbData;
                        m_RedirectRenderCallback.OnGetTransportInfo(holder.mnErrorCode,holder.mDataOnGetTransportInfo,holder.mlUuid,holder.mlUpdateId);
                    }break;
                    case OnGetTransportSettings:{
                        BdOnGetTransportSettings holder = (BdOnGetTransportSettings)cbData;
                        m_RedirectRenderCallback.OnGetTransportSettings(holder.mnErrorCode,holder.mDataOnGetTransportSettings,holder.mlUuid,holder.mlUpdateId);
                    }break;
                    // Example: a library call of OnGetVolume(0, 35, u, 7) arrives here as a
                    // BdOnGetVolume with muiCurVolume 35 and mlUpdateId 7. This branch then calls
                    // the original callback with (0, 35, u, 7) on the handler thread.
                    case OnGetVolume:{
                        BdOnGetVolume holder = (BdOnGetVolume)cbData;
                        m_RedirectRenderCallback.OnGetVolume(holder.mnErrorCode,holder.muiCurVolume,holder.mlUuid,holder.mlUpdateId);
                    }break;
                    case OnMediaPause:{
                        BdOnMediaPause holder = (BdOnMediaPause)cbData;
                        m_RedirectRenderCallback.OnMediaPause(holder.mnErrorCode,holder.mlUuid,holder.mlUpdateId);
                    }break;
                    case OnMediaPlay:{
                        BdOnMediaPlay holder = (BdOnMediaPlay)cbData;
                        m_RedirectRenderCallback.OnMediaPlay(holder.mnErrorCode,holder.mlUuid,holder.mlUpdateId);
                    }break;
                    case OnMediaSeek:{
                        BdOnMediaSeek holder = (BdOnMediaSeek)cbData;
                        m_RedirectRenderCallback.OnMediaSeek(holder.mnErrorCode,holder.mlUuid,holder.mlUpdateId);
                    }break;
                    case OnMediaNext:{
                        BdOnMediaNext holder = (BdOnMediaNext)cbData;
                        m_RedirectRenderCallback.OnMediaNext(holder.mnErrorCode,holder.mlUuid,holder.mlUpdateId);
                    }break;
                    case OnMediaPrevious:{
                        BdOnMediaPrevious holder = (BdOnMediaPrevious)cbData;
                        m_RedirectRenderCallback.OnMediaPrevious(holder.mnErrorCode,holder.mlUuid,holder.mlUpdateId);
                    }break;
                    // Stop and SetAVTransportURI are the only branches that pass a fourth, long
                    // argument.
                    case OnMediaStop:{
                        BdOnMediaStop holder = (BdOnMediaStop)cbData;
                        m_RedirectRenderCallback.OnMediaStop(holder.mnErrorCode,holder.mlUuid,holder.mlUpdateId,holder.actid);
                    }break;
                    // Device arrival and departure are forwarded with their single data object,
                    // just as they were received.
                    case OnRenderAdded:{
                        BdOnRenderAdded holder = (BdOnRenderAdded)cbData;
                        m_RedirectRenderCallback.OnRenderAdded(holder.mDataOnRenderAdded);
                    }break;
                    // Rebuilds the four-argument call from the holder's description object and its
                    // three flags.
                    case OnRenderInstalled:{
                        BdOnRenderInstalled holder = (BdOnRenderInstalled)cbData;
                        m_RedirectRenderCallback.OnRenderInstalled(holder.mMediaRenderDesc,holder.mbCm,holder.mbAvt,holder.mbRcl);
                    }break;
                    case OnRenderRemoved:{
                        BdOnRenderRemoved holder = (BdOnRenderRemoved)cbData;
                        m_RedirectRenderCallback.OnRenderRemoved(holder.mDataOnRenderRemoved);
                    }break;
                    case OnSetAVTransportURI:{
                        BdOnSetAVTransportURI holder = (BdOnSetAVTransportURI)cbData;
                        m_RedirectRenderCallback.OnSetAVTransportURI(holder.mnErrorCode,holder.mlUuid,holder.mlUpdateId,holder.actid);
                    }break;
                    case OnSetMute:{
                        BdOnSetMute holder = (BdOnSetMute)cbData;
                        m_RedirectRenderCallback.OnSetMute(holder.mnErrorCode,holder.mlUuid,holder.mlUpdateId);
                    }break;
                    case OnSetVolume:{
                        BdOnSetVolume holder = (BdOnSetVolume)cbData;
                        m_RedirectRenderCallback.OnSetVolume(holder.mnErrorCode,holder.mlUuid,holder.mlUpdateId);
                    }break;
                }
            }else
                super.handleMessage(msg);
        }
    }
    /**
     * Proxy that the library calls in place of the application's callback. Every method follows
     * the same three steps: build the matching holder, copy each argument into it, then enqueue it
     * on mHandler and return at once without waiting for application code.
     */
    class BdMRCPCallback implements MRCPCallback{

        @Override
        public void OnGetCurrentTransportActions(int nErrorCode, String strAllowedActions, String lUuid, int lUpdateId) {
            BdOnGetCurrentTransportActions holder = new BdOnGetCurrentTransportActions();
            holder.mnErrorCode = nErrorCode;
            holder.mstrAllowedActions = strAllowedActions;
            holder.mlUuid = lUuid;
            holder.mlUpdateId = lUpdateId;
            // A fresh Message with only obj set; what = 0, so routing depends on the instanceof
            // check and getType in handleMessage.
            Message msg = new Message();
            msg.obj = holder;
            // sendMessage appends to the end of the queue, so callbacks reach the application in
            // the order the library raised them.
            mHandler.sendMessage(msg);
        }

        /**
         * Stores the library's media-info object by reference; the handler later passes that same
         * object to the application.
         */
        @Override
        public void OnGetMediaInfo(int nErrorCode, DataOnGetMediaInfo pInfo, String lUuid, int lUpdateId) {
            BdOnGetMediaInfo holder = new BdOnGetMediaInfo();
            holder.mnErrorCode = nErrorCode;
            holder.mDataOnGetMediaInfo = pInfo;
            holder.mlUuid = lUuid;
            holder.mlUpdateId = lUpdateId;
            Message msg = new Message();
            msg.obj = holder;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnGetMute(int nErrorCode, boolean bMute, String lUuid, int lUpdateId) {
            BdOnGetMute holder = new BdOnGetMute();
            holder.mnErrorCode = nErrorCode;
            holder.mbMute = bMute;
            holder.mlUuid = lUuid;
            holder.mlUpdateId = lUpdateId;
            Message msg = new Message();
            msg.obj = holder;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnGetPositionInfo(int nErrorCode, DataOnGetPositionInfo pInfo, String lUuid, int lUpdateId) {
            BdOnGetPositionInfo holder = new BdOnGetPositionInfo();
            holder.mnErrorCode = nErrorCode;
            holder.mDataOnGetPositionInfo = pInfo;
            holder.mlUuid = lUuid;
            holder.mlUpdateId = lUpdateId;
            Message msg = new Message();
            msg.obj = holder;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnGetProtocolInfo(int nErrorCode, DataOnGetProtocolInfo pInfo, String lUuid, int lUpdateId) {
            BdOnGetProtocolInfo holder = new BdOnGetProtocolInfo();
            holder.mnErrorCode = nErrorCode;
            holder.mDataOnGetProtocolInfo = pInfo;
            holder.mlUuid = lUuid;
            holder.mlUpdateId = lUpdateId;
            Message msg = new Message();
            msg.obj = holder;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnGetTransportInfo(int nErrorCode, DataOnGetTransportInfo pInfo, String lUuid, int lUpdateId) {
            BdOnGetTransportInfo holder = new BdOnGetTransportInfo();
            holder.mnErrorCode = nErrorCode;
            holder.mDataOnGetTransportInfo = pInfo;
            holder.mlUuid = lUuid;
            holder.mlUpdateId = lUpdateId;
            Message msg = new Message();
            msg.obj = holder;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnGetTransportSettings(int nErrorCode, DataOnGetTransportSettings pInfo, String lUuid, int lUpdateId) {
            BdOnGetTransportSettings holder = new BdOnGetTransportSettings();
            holder.mnErrorCode = nErrorCode;
            holder.mDataOnGetTransportSettings = pInfo;
            holder.mlUuid = lUuid;
            holder.mlUpdateId = lUpdateId;
            Message msg = new Message();
            msg.obj = holder;
            mHandler.sendMessage(msg);
        }

        /**
         * Volume value and ids are copied as primitives and a string reference, so later changes
         * to the library's local variables cannot affect the holder.
         */
        @Override
        public void OnGetVolume(int nErrorCode, int uiCurVolume, String lUuid, int lUpdateId) {
            BdOnGetVolume holder = new BdOnGetVolume();
            holder.mnErrorCode = nErrorCode;
            holder.muiCurVolume = uiCurVolume;
            holder.mlUuid = lUuid;
            holder.mlUpdateId = lUpdateId;
            Message msg = new Message();
            msg.obj = holder;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnMediaPause(int nErrorCode, String lUuid, int lUpdateId) {
            BdOnMediaPause holder = new BdOnMediaPause();
            holder.mnErrorCode = nErrorCode;
            holder.mlUuid = lUuid;
            holder.mlUpdateId = lUpdateId;
            Message msg = new Message();
            msg.obj = holder;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnMediaPlay(int nErrorCode, String lUuid, int lUpdateId) {
            BdOnMediaPlay holder = new BdOnMediaPlay();
            holder.mnErrorCode = nErrorCode;
            holder.mlUuid = lUuid;
            holder.mlUpdateId = lUpdateId;
            Message msg = new Message();
            msg.obj = holder;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnMediaSeek(int nErrorCode, String lUuid, int lUpdateId) {
            BdOnMediaSeek holder = new BdOnMediaSeek();
            holder.mnErrorCode = nErrorCode;
            holder.mlUuid = lUuid;
            holder.mlUpdateId = lUpdateId;
            Message msg = new Message();
            msg.obj = holder;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnMediaNext(int nErrorCode, String lUuid, int lUpdateId) {
            BdOnMediaNext holder = new BdOnMediaNext();
            holder.mnErrorCode = nErrorCode;
            holder.mlUuid = lUuid;
            holder.mlUpdateId = lUpdateId;
            Message msg = new Message();
            msg.obj = holder;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnMediaPrevious(int nErrorCode, String lUuid, int lUpdateId) {
            BdOnMediaPrevious holder = new BdOnMediaPrevious();
            holder.mnErrorCode = nErrorCode;
            holder.mlUuid = lUuid;
            holder.mlUpdateId = lUpdateId;
            Message msg = new Message();
            msg.obj = holder;
            mHandler.sendMessage(msg);
        }

        /**
         * The only media-command proxy that also records actid, which BridgeHandler hands back as
         * the last argument.
         */
        @Override
        public void OnMediaStop(int nErrorCode, String lUuid, int lUpdateId, long actid) {
            BdOnMediaStop holder = new BdOnMediaStop();
            holder.mnErrorCode = nErrorCode;
            holder.mlUuid = lUuid;
            holder.mlUpdateId = lUpdateId;
            holder.actid = actid;
            Message msg = new Message();
            msg.obj = holder;
            mHandler.sendMessage(msg);
        }

        /**
         * No error code or ids here; only the library's data object crosses the thread boundary.
         */
        @Override
        public void OnRenderAdded(DataOnRenderAdded data) {
            BdOnRenderAdded holder = new BdOnRenderAdded();
            holder.mDataOnRenderAdded = data;
            Message msg = new Message();
            msg.obj = holder;
            mHandler.sendMessage(msg);
        }

        /**
         * Copies the description reference and the three flags in argument order, matching the
         * unpacking in the OnRenderInstalled branch.
         */
        @Override
        public void OnRenderInstalled(MediaRenderDesc rdata, boolean bCm, boolean bAvt, boolean bRcl) {
            BdOnRenderInstalled holder = new BdOnRenderInstalled();
            holder.mMediaRenderDesc = rdata;
            holder.mbCm = bCm;
            holder.mbAvt = bAvt;
            holder.mbRcl = bRcl;
            Message msg = new Message();
            msg.obj = holder;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnRenderRemoved(DataOnRenderRemoved data) {
            BdOnRenderRemoved holder = new BdOnRenderRemoved();
            holder.mDataOnRenderRemoved = data;
            Message msg = new Message();
            msg.obj = holder;
            mHandler.sendMessage(msg);
        }

        /**
         * Records actid along with the usual three fields so the application can tell which
         * request this result answers.
         */
        @Override
        public void OnSetAVTransportURI(int nErrorCode, String lUuid, int lUpdateId, long actid) {
            BdOnSetAVTransportURI holder = new BdOnSetAVTransportURI();
            holder.mnErrorCode = nErrorCode;
            holder.mlUuid = lUuid;
            holder.mlUpdateId = lUpdateId;
            holder.actid = actid;
            Message msg = new Message();
            msg.obj = holder;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnSetMute(int nErrorCode, String lUuid, int lUpdateId) {
            BdOnSetMute holder = new BdOnSetMute();
            holder.mnErrorCode = nErrorCode;
            holder.mlUuid = lUuid;
            holder.mlUpdateId = lUpdateId;
            Message msg = new Message();
            msg.obj = holder;
            mHandler.sendMessage(msg);
        }

        /**
         * Last of the proxies. Like the others, it returns before the application's OnSetVolume
         * has run.
         */
        @Override
        public void OnSetVolume(int nErrorCode, String lUuid, int lUpdateId) {
            BdOnSetVolume holder = new BdOnSetVolume();
            holder.mnErrorCode = nErrorCode;
            holder.mlUuid = lUuid;
            holder.mlUpdateId = lUpdateId;
            Message msg = new Message();
            msg.obj = holder;
            mHandler.sendMessage(msg);
        }
    }
}
