package com.arcsoft.arcnote.dlna;

import android.os.Handler;
import android.os.Message;

import com.arcsoft.dlnalibs.api.MRCPCallback;
import com.arcsoft.dlnalibs.api.MSCPCallback;
import com.arcsoft.dlnalibs.api.UPnP;

/**
 * Forwards MRCPCallback events onto a Handler's thread. Each Bd holder class below carries the
 * arguments of one callback from the posting thread to the handling thread.
 */
public class UPnPBridge extends UPnP{
    private MRCPCallback m_RedirectRenderCallback = null;
    private BridgeHandler mHandler = null;

    /**
     * Routes render-control callbacks through a Handler, so the app's MRCPCallback runs on the
     * thread that first called this method rather than on the thread the library fires from.
     * Handler's no-argument constructor binds to the calling thread's Looper, so that thread must
     * have one, or construction throws. Only m_RenderCallback in initParam is replaced.
     */
    protected void RedirectCallbacks(UPnPInitParam initParam) {
        boolean bThreadVersionDlna = true;
        if(bThreadVersionDlna == true){
            // The handler is created before the wrapper is installed, so any callback the wrapper
            // receives already finds mHandler set. It is created only once, so later calls keep
            // delivering on the thread the first call ran on.
            if(mHandler == null)
                mHandler = this.new BridgeHandler();
            // The app's callback must be saved before the next line overwrites the field.
            // Reversed, the wrapper would forward to itself. Each call saves whatever the field
            // holds at that moment, so a second call with the same initParam would save the
            // wrapper installed by the first call. The saved callback must be non-null, because
            // every forwarding case calls through it without a check.
            m_RedirectRenderCallback = initParam.m_RenderCallback;
            initParam.m_RenderCallback = this.new BdMRCPCallback();
        }
    }

    /**
     * Marker for the holders posted to BridgeHandler. getType() picks the dispatch case and must
     * match the holder's concrete class, since the handler casts on it.
     */
    interface CallbackData{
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
        public CallbackType getType();
    };

    class BdOnDirContentUpdated implements CallbackData{
        String mstrDeviceId;
        String mstrObjId;
        MSCPCallback.DataOnDirContentUpdated mDataOnDirContentUpdated;
        public CallbackType getType(){
            return CallbackType.OnDirContentUpdated;
        }
    };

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

    class BdOnGetCurrentTransportActions implements CallbackData {
        int mnErrorCode;
        String mstrAllowedActions;
        String mlUuid;
        int mlUpdateId;

        public CallbackType getType(){
            return CallbackType.OnGetCurrentTransportActions;
        }
    }

    class BdOnGetMediaInfo implements CallbackData {
        int mnErrorCode;
        MRCPCallback.DataOnGetMediaInfo mDataOnGetMediaInfo;
        String mlUuid;
        int mlUpdateId;

        public CallbackType getType(){
            return CallbackType.OnGetMediaInfo;
        }
    }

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

    class BdOnMediaStop implements CallbackData {
        /**
         * Holds an error code, identifiers and actid for one stop result. actid is carried through
         * unchanged as the last argument.
         */
        int mnErrorCode;
        String mlUuid;
        int mlUpdateId;
        long actid;

        public CallbackType getType(){
            return CallbackType.OnMediaStop;
        }
    }

    class BdOnRenderAdded implements CallbackData {
        MRCPCallback.DataOnRenderAdded mDataOnRenderAdded;
        public CallbackType getType(){
            return CallbackType.OnRenderAdded;
        }
    }

    class BdOnRenderInstalled implements CallbackData {
        /**
         * Holds the description passed to OnRenderInstalled plus its three flags, in the order the
         * callback takes them.
         */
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
     * Same shape as BdOnMediaStop, and actid is forwarded as the last argument in the same way.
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

    class BridgeHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            // Dispatch uses the holder's getType(), not msg.what, which the senders leave at 0.
            // Each cast below holds only because each holder class returns exactly one constant,
            // so a new holder must return its own.
            if(msg.obj instanceof CallbackData){
                CallbackData cbData = (CallbackData)msg.obj;
                switch (cbData.getType()){
                    // Browse, server and upload types reach no callback. These six cases and
                    // OnServerGetProtocolInfo break at once, and OnUploadResult,
                    // OnDmsUploadContentRequest and OnDmsUploadContentResult have no case at all.
                    // Such messages are consumed without effect.
                    case OnDirContentUpdated:break;
                    case OnGetSortCapabilities:break;
                    case OnGetSearchCapabilities:break;
                    case OnXGetDLNAUploadProfiles:break;
                    case OnServerAdded:break;
                    case OnServerRemoved:break;
                    case OnGetCurrentTransportActions:{
                        BdOnGetCurrentTransportActions tom = (BdOnGetCurrentTransportActions)cbData;
                        // m_RedirectRenderCallback is read when the message is handled, not when
                        // it was posted. Messages still queued go to whatever target is set at
                        // that time.
                        m_RedirectRenderCallback.OnGetCurrentTransportActions(tom.mnErrorCode,tom.mstrAllowedActions,tom.mlUuid,tom.mlUpdateId);
                    }break;
                    case OnGetMediaInfo:{
                        BdOnGetMediaInfo tom = (BdOnGetMediaInfo)cbData;
                        m_RedirectRenderCallback.OnGetMediaInfo(tom.mnErrorCode,tom.mDataOnGetMediaInfo,tom.mlUuid,tom.mlUpdateId);
                    }break;
                    case OnGetMute:{
                        BdOnGetMute tom = (BdOnGetMute)cbData;
                        m_RedirectRenderCallback.OnGetMute(tom.mnErrorCode,tom.mbMute,tom.mlUuid,tom.mlUpdateId);
                    }break;
                    case OnGetPositionInfo:{
                        BdOnGetPositionInfo tom = (BdOnGetPositionInfo)cbData;
                        m_RedirectRenderCallback.OnGetPositionInfo(tom.mnErrorCode,tom.mDataOnGetPositionInfo,tom.mlUuid,tom.mlUpdateId);
                    }break;
                    case OnGetProtocolInfo:{
                        BdOnGetProtocolInfo tom = (BdOnGetProtocolInfo)cbData;
                        m_RedirectRenderCallback.OnGetProtocolInfo(tom.mnErrorCode,tom.mDataOnGetProtocolInfo,tom.mlUuid,tom.mlUpdateId);
                    }break;
                    case OnServerGetProtocolInfo:break;
                    case OnGetTransportInfo:{
                        BdOnGetTransportInfo tom = (BdOnGetTransportInfo)cbData;
                        m_RedirectRenderCallback.OnGetTransportInfo(tom.mnErrorCode,tom.mDataOnGetTransportInfo,tom.mlUuid,tom.mlUpdateId);
                    }break;
                    case OnGetTransportSettings:{
                        BdOnGetTransportSettings tom = (BdOnGetTransportSettings)cbData;
                        m_RedirectRenderCallback.OnGetTransportSettings(tom.mnErrorCode,tom.mDataOnGetTransportSettings,tom.mlUuid,tom.mlUpdateId);
                    }break;
                    case OnGetVolume:{
                        BdOnGetVolume tom = (BdOnGetVolume)cbData;
                        m_RedirectRenderCallback.OnGetVolume(tom.mnErrorCode,tom.muiCurVolume,tom.mlUuid,tom.mlUpdateId);
                    }break;
                    case OnMediaPause:{
                        BdOnMediaPause tom = (BdOnMediaPause)cbData;
                        m_RedirectRenderCallback.OnMediaPause(tom.mnErrorCode,tom.mlUuid,tom.mlUpdateId);
                    }break;
                    case OnMediaPlay:{
                        BdOnMediaPlay tom = (BdOnMediaPlay)cbData;
                        m_RedirectRenderCallback.OnMediaPlay(tom.mnErrorCode,tom.mlUuid,tom.mlUpdateId);
                    }break;
                    case OnMediaSeek:{
                        BdOnMediaSeek tom = (BdOnMediaSeek)cbData;
                        m_RedirectRenderCallback.OnMediaSeek(tom.mnErrorCode,tom.mlUuid,tom.mlUpdateId);
                    }break;
                    case OnMediaNext:{
                        BdOnMediaNext tom = (BdOnMediaNext)cbData;
                        m_RedirectRenderCallback.OnMediaNext(tom.mnErrorCode,tom.mlUuid,tom.mlUpdateId);
                    }break;
                    case OnMediaPrevious:{
                        BdOnMediaPrevious tom = (BdOnMediaPrevious)cbData;
                        m_RedirectRenderCallback.OnMediaPrevious(tom.mnErrorCode,tom.mlUuid,tom.mlUpdateId);
                    }break;
                    case OnMediaStop:{
                        BdOnMediaStop tom = (BdOnMediaStop)cbData;
                        m_RedirectRenderCallback.OnMediaStop(tom.mnErrorCode,tom.mlUuid,tom.mlUpdateId,tom.actid);
                    }break;
                    case OnRenderAdded:{
                        BdOnRenderAdded tom = (BdOnRenderAdded)cbData;
                        m_RedirectRenderCallback.OnRenderAdded(tom.mDataOnRenderAdded);
                    }break;
                    case OnRenderInstalled:{
                        // mbCm, mbAvt and mbRcl are all booleans, so passing them in a different
                        // order from the one they were stored in would compile and go unnoticed.
                        // The order must stay bCm, bAvt, bRcl on both sides.
                        BdOnRenderInstalled tom = (BdOnRenderInstalled)cbData;
                        m_RedirectRenderCallback.OnRenderInstalled(tom.mMediaRenderDesc,tom.mbCm,tom.mbAvt,tom.mbRcl);
                    }break;
                    case OnRenderRemoved:{
                        BdOnRenderRemoved tom = (BdOnRenderRemoved)cbData;
                        m_RedirectRenderCallback.OnRenderRemoved(tom.mDataOnRenderRemoved);
                    }break;
                    case OnSetAVTransportURI:{
                        BdOnSetAVTransportURI tom = (BdOnSetAVTransportURI)cbData;
                        m_RedirectRenderCallback.OnSetAVTransportURI(tom.mnErrorCode,tom.mlUuid,tom.mlUpdateId,tom.actid);
                    }break;
                    case OnSetMute:{
                        BdOnSetMute tom = (BdOnSetMute)cbData;
                        m_RedirectRenderCallback.OnSetMute(tom.mnErrorCode,tom.mlUuid,tom.mlUpdateId);
                    }break;
                    case OnSetVolume:{
                        BdOnSetVolume tom = (BdOnSetVolume)cbData;
                        m_RedirectRenderCallback.OnSetVolume(tom.mnErrorCode,tom.mlUuid,tom.mlUpdateId);
                    }break;
                }
            }else
                super.handleMessage(msg);
        }
    }
    /**
     * Stands in for the app's render callback. Each method copies its arguments into a holder and
     * posts it, then returns at once without waiting for the app's code to run. Messages sent from
     * one thread are handled in the order they were sent.
     */
    class BdMRCPCallback implements MRCPCallback{

        @Override
        public void OnGetCurrentTransportActions(int nErrorCode, String strAllowedActions, String lUuid, int lUpdateId) {
            BdOnGetCurrentTransportActions foo = new BdOnGetCurrentTransportActions();
            foo.mnErrorCode = nErrorCode;
            foo.mstrAllowedActions = strAllowedActions;
            foo.mlUuid = lUuid;
            foo.mlUpdateId = lUpdateId;
            // A new Message is needed for every call, because a Message that is already queued
            // cannot be sent again.
            Message msg = new Message();
            msg.obj = foo;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnGetMediaInfo(int nErrorCode, DataOnGetMediaInfo pInfo, String lUuid, int lUpdateId) {
            BdOnGetMediaInfo foo = new BdOnGetMediaInfo();
            foo.mnErrorCode = nErrorCode;
            // Only the reference is stored, not a copy. The app sees the object's state as it is
            // when the handler runs, which may differ from its state when the library called back.
            foo.mDataOnGetMediaInfo = pInfo;
            foo.mlUuid = lUuid;
            foo.mlUpdateId = lUpdateId;
            Message msg = new Message();
            msg.obj = foo;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnGetMute(int nErrorCode, boolean bMute, String lUuid, int lUpdateId) {
            BdOnGetMute foo = new BdOnGetMute();
            foo.mnErrorCode = nErrorCode;
            foo.mbMute = bMute;
            foo.mlUuid = lUuid;
            foo.mlUpdateId = lUpdateId;
            Message msg = new Message();
            msg.obj = foo;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnGetPositionInfo(int nErrorCode, DataOnGetPositionInfo pInfo, String lUuid, int lUpdateId) {
            BdOnGetPositionInfo foo = new BdOnGetPositionInfo();
            foo.mnErrorCode = nErrorCode;
            foo.mDataOnGetPositionInfo = pInfo;
            foo.mlUuid = lUuid;
            foo.mlUpdateId = lUpdateId;
            Message msg = new Message();
            msg.obj = foo;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnGetProtocolInfo(int nErrorCode, DataOnGetProtocolInfo pInfo, String lUuid, int lUpdateId) {
            BdOnGetProtocolInfo foo = new BdOnGetProtocolInfo();
            foo.mnErrorCode = nErrorCode;
            foo.mDataOnGetProtocolInfo = pInfo;
            foo.mlUuid = lUuid;
            foo.mlUpdateId = lUpdateId;
            Message msg = new Message();
            msg.obj = foo;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnGetTransportInfo(int nErrorCode, DataOnGetTransportInfo pInfo, String lUuid, int lUpdateId) {
            BdOnGetTransportInfo foo = new BdOnGetTransportInfo();
            foo.mnErrorCode = nErrorCode;
            foo.mDataOnGetTransportInfo = pInfo;
            foo.mlUuid = lUuid;
            foo.mlUpdateId = lUpdateId;
            Message msg = new Message();
            msg.obj = foo;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnGetTransportSettings(int nErrorCode, DataOnGetTransportSettings pInfo, String lUuid, int lUpdateId) {
            BdOnGetTransportSettings foo = new BdOnGetTransportSettings();
            foo.mnErrorCode = nErrorCode;
            foo.mDataOnGetTransportSettings = pInfo;
            foo.mlUuid = lUuid;
            foo.mlUpdateId = lUpdateId;
            Message msg = new Message();
            msg.obj = foo;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnGetVolume(int nErrorCode, int uiCurVolume, String lUuid, int lUpdateId) {
            BdOnGetVolume foo = new BdOnGetVolume();
            foo.mnErrorCode = nErrorCode;
            foo.muiCurVolume = uiCurVolume;
            foo.mlUuid = lUuid;
            foo.mlUpdateId = lUpdateId;
            Message msg = new Message();
            msg.obj = foo;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnMediaPause(int nErrorCode, String lUuid, int lUpdateId) {
            BdOnMediaPause foo = new BdOnMediaPause();
            foo.mnErrorCode = nErrorCode;
            foo.mlUuid = lUuid;
            foo.mlUpdateId = lUpdateId;
            Message msg = new Message();
            msg.obj = foo;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnMediaPlay(int nErrorCode, String lUuid, int lUpdateId) {
            BdOnMediaPlay foo = new BdOnMediaPlay();
            foo.mnErrorCode = nErrorCode;
            foo.mlUuid = lUuid;
            foo.mlUpdateId = lUpdateId;
            Message msg = new Message();
            msg.obj = foo;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnMediaSeek(int nErrorCode, String lUuid, int lUpdateId) {
            BdOnMediaSeek foo = new BdOnMediaSeek();
            foo.mnErrorCode = nErrorCode;
            foo.mlUuid = lUuid;
            foo.mlUpdateId = lUpdateId;
            Message msg = new Message();
            msg.obj = foo;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnMediaNext(int nErrorCode, String lUuid, int lUpdateId) {
            BdOnMediaNext foo = new BdOnMediaNext();
            foo.mnErrorCode = nErrorCode;
            foo.mlUuid = lUuid;
            foo.mlUpdateId = lUpdateId;
            Message msg = new Message();
            msg.obj = foo;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnMediaPrevious(int nErrorCode, String lUuid, int lUpdateId) {
            BdOnMediaPrevious foo = new BdOnMediaPrevious();
            foo.mnErrorCode = nErrorCode;
            foo.mlUuid = lUuid;
            foo.mlUpdateId = lUpdateId;
            Message msg = new Message();
            msg.obj = foo;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnMediaStop(int nErrorCode, String lUuid, int lUpdateId, long actid) {
            BdOnMediaStop foo = new BdOnMediaStop();
            foo.mnErrorCode = nErrorCode;
            foo.mlUuid = lUuid;
            foo.mlUpdateId = lUpdateId;
            foo.actid = actid;
            Message msg = new Message();
            msg.obj = foo;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnRenderAdded(DataOnRenderAdded data) {
            BdOnRenderAdded foo = new BdOnRenderAdded();
            foo.mDataOnRenderAdded = data;
            Message msg = new Message();
            msg.obj = foo;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnRenderInstalled(MediaRenderDesc rdata, boolean bCm, boolean bAvt, boolean bRcl) {
            BdOnRenderInstalled foo = new BdOnRenderInstalled();
            foo.mMediaRenderDesc = rdata;
            foo.mbCm = bCm;
            foo.mbAvt = bAvt;
            foo.mbRcl = bRcl;
            Message msg = new Message();
            msg.obj = foo;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnRenderRemoved(DataOnRenderRemoved data) {
            BdOnRenderRemoved foo = new BdOnRenderRemoved();
            foo.mDataOnRenderRemoved = data;
            Message msg = new Message();
            msg.obj = foo;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnSetAVTransportURI(int nErrorCode, String lUuid, int lUpdateId, long actid) {
            BdOnSetAVTransportURI foo = new BdOnSetAVTransportURI();
            foo.mnErrorCode = nErrorCode;
            foo.mlUuid = lUuid;
            foo.mlUpdateId = lUpdateId;
            foo.actid = actid;
            Message msg = new Message();
            msg.obj = foo;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnSetMute(int nErrorCode, String lUuid, int lUpdateId) {
            BdOnSetMute foo = new BdOnSetMute();
            foo.mnErrorCode = nErrorCode;
            foo.mlUuid = lUuid;
            foo.mlUpdateId = lUpdateId;
            Message msg = new Message();
            msg.obj = foo;
            mHandler.sendMessage(msg);
        }

        @Override
        public void OnSetVolume(int nErrorCode, String lUuid, int lUpdateId) {
            BdOnSetVolume foo = new BdOnSetVolume();
            foo.mnErrorCode = nErrorCode;
            foo.mlUuid = lUuid;
            foo.mlUpdateId = lUpdateId;
            Message msg = new Message();
            msg.obj = foo;
            mHandler.sendMessage(msg);
        }
    }
}
