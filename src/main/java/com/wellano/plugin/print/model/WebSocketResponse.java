/*
 * Base outgoing reply carrying requestID, action and status, which toJson turns into text.
 */
package com.wellano.plugin.print.model;

import com.google.gson.Gson;

public class WebSocketResponse {

    /**
     * 请求ID
     */
    private String requestID;

    /**
     * 动作
     */
    private String action;

    /**
     * 状态 success/failed
     */
    private String status;

    public String getRequestID() {
        return requestID;
    }

    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Gson serialises the runtime class, so a subclass such as WebSocketPrintResponse also writes
     * its taskID; by default Gson omits null fields.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }
}
