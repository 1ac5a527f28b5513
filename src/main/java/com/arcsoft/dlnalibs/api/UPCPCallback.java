/*
 * Reports an upload's outcome as a request id and an integer return code.
 */
package com.arcsoft.dlnalibs.api;

public interface UPCPCallback {
    void OnUploadResult(int lReqId, int lRet);
}
