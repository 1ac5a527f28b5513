/*
 * Declares a single callback that gets a browse request's details in one holder object and gives
 * its decision by filling a second holder that the caller supplies.
 */
package com.arcsoft.dlnalibs.api;

public interface BrowseCallback {
    public static final int ATVUPNP_BROWSE_WAIT_VALIDATE = 0;
    public static final int ATVUPNP_BROWSE_ALLOW = 1;
    public static final int ATVUPNP_BROWSE_DENY = 2;
    
    public static class DataOnBrowseRequest {
        public int lReqId;
        public String szObjId;
        public String szClientAddress;
        public String szTitle;
        public int lTimeOut;
        public String strPinCode;
    }

    public static class DataOnBrowseRequestRsp {
        public int lRsp;
    }

    /**
     * Returns nothing, so the answer goes back only through outData's lRsp field.
     */
    void OnBrowseRequest(DataOnBrowseRequest inData, DataOnBrowseRequestRsp outData);
}
