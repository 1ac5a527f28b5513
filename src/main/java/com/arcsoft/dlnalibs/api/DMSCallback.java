/*
 * Declares callbacks for a server that takes uploads: a query for the supported upload profiles,
 * an upload request to validate, and a report of an upload's result. Holder classes carry inputs
 * in and give the callee fields to fill with answers, and each upload holder carries an int
 * request id.
 */
package com.arcsoft.dlnalibs.api;

public interface DMSCallback {

    public static final int RET_SUCCESS = 0;
    public static final int RET_FAILED = -1;
    public static final int RET_ASYNC_PROCEED = 1;

    public static final int UPLOAD_CONTENT_RESULT_SUCCESS = 0;
    public static final int UPLOAD_CONTENT_RESULT_GENERIC_ERROR = 1;
    public static final int UPLOAD_CONTENT_RESULT_FILE_ERROR = 2;
    public static final int UPLOAD_CONTENT_RESULT_CLIENT_TIMEOUT = 3;
    public static final int UPLOAD_CONTENT_RESULT_CLIENT_CLOSED = 4;
    public static final int UPLOAD_CONTENT_RESULT_CONTENT_UPDATE = 5;

    public static final int REQUEST_VALIDATION_ALLOW = 0;
    public static final int REQUEST_VALIDATION_DENY = 1;
    public static final int REQUEST_VALIDATION_WAITING = 2;

    public static class XGetDLNAUploadProfilesResult {
        public String m_strSupportUploadProfiles;
    }

    public static class UploadContentResult {
        public int m_iRequestId;
        public int m_iResult;
        public String m_strFullpath;
    }

    public static class UploadContentRequest {
        public int m_iRequestId;
        public String m_strParentFullpath;
        public String m_strTitle;
        public String m_strMimetype;
        public int m_iTimeout;
    }

    public static class UploadContentValidation {
        public int m_iRequestId;
        public int m_iValidation;
        public String m_strFullpath;
    }

    int OnDmsXGetDLNAUploadProfilesRequest(String parentDir,
            XGetDLNAUploadProfilesResult uploadResult);

    /**
     * Two things come back here: the int return value and the fields that the callee fills in
     * validationResult.
     */
    int OnDmsUploadContentRequest(UploadContentRequest uploadRequest,
            UploadContentValidation validationResult);

    /**
     * Returns nothing, so this result report gives no way to answer back.
     */
    void OnDmsUploadContentResult(UploadContentResult uploadResult);
}
