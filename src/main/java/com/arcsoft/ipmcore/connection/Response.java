package com.arcsoft.ipmcore.connection;

import java.util.Map;

/** callback for connection sync or async operation result */
public abstract interface Response {
    public abstract void response(String method, Map<String, Object> params, int errCode, Object userObj);
}
