/*
 * Carries one document's print outcome: its ID, a status text that the field comment limits to
 * success or failed, and a failure message; nothing here checks those values.
 */
package com.wellano.plugin.print.model;

public class WebSocketPrintNotifyStatus {

    /**
     * 文档ID
     */
    private String documentID;

    /**
     * 打印状态 success/failed
     */
    private String status;

    /**
     * 失败信息
     */
    private String msg;

    public String getDocumentID() {
        return documentID;
    }

    public void setDocumentID(String documentID) {
        this.documentID = documentID;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
