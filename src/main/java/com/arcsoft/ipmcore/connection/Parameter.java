/*
 * Carries one SOAP request's input and, in package-private fields, the state that Connection
 * passes between its steps. The Response delegate receives the resulting method, params, errCode
 * and userObj.
 */
package com.arcsoft.ipmcore.connection;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

/** Parameter for connection */
public class Parameter {
    // some parameters has not detected whether its valid in the Library.just for Application
    public Object userObj = null;

    public String url = null;
    public String nameSpace = null;
    public String appSecret = null;
    public String method = null;
    /**
     * During doSoap this map is emptied and then replaced by a new map holding the decoded reply.
     */
    public Map<String, Object> params = null;
    public byte[] data = null;

    // json filed
    HttpResponse response = null;
    JSONObject json = null;
    String base64Binary = null;
    String strJSON = null;
    int errCode = Define.kIPMM_Res_Code_UNKNOWN;

    Response delegate = null;

    public synchronized void setDelegate(Response delegate) {
        this.delegate = delegate;
    }

    synchronized void notifyResponse() {
        if (delegate != null) {
            delegate.response(method, params, errCode, userObj);
        }
    }
}
