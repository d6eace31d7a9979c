/*
 * Holds the fields of an inbound WebSocket message: request ID, action and version, an optional
 * print task, and print options. The option fields use boxed types, so each stays null unless it
 * is set.
 */
package com.wellano.plugin.print.model;

public class WebSocketRequest {

    /**
     * 请求ID
     */
    private String requestID;

    /**
     * 动作
     */
    private String action;

    /**
     * 版本号
     */
    private String version;

    /**
     * 打印任务
     */
    private WebSocketTask task;

    /**
     * 是否单独打印
     */
    private Boolean singlePrint;

    /**
     * 是否按纸张尺寸打印
     */
    private Boolean printDefault;

    /**
     * 纸张宽度(mm)
     */
    private Float paperWidth;

    /**
     * 纸张高度(mm)
     */
    private Float paperHeight;

    /**
     * 打印码
     */
    private String printCode;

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

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public WebSocketTask getTask() {
        return task;
    }

    public void setTask(WebSocketTask task) {
        this.task = task;
    }

    /**
     * Returns the boxed value; unboxing it directly, as in if (getSinglePrint()), throws
     * NullPointerException when the field was never set.
     */
    public Boolean getSinglePrint() {
        return singlePrint;
    }

    public void setSinglePrint(Boolean singlePrint) {
        this.singlePrint = singlePrint;
    }

    public Boolean getPrintDefault() {
        return printDefault;
    }

    public void setPrintDefault(Boolean printDefault) {
        this.printDefault = printDefault;
    }

    /**
     * Held as Float so that an absent width or height stays null and can be told apart from 0; the
     * unit is millimetres, as the field comments state.
     */
    public Float getPaperWidth() {
        return paperWidth;
    }

    public void setPaperWidth(Float paperWidth) {
        this.paperWidth = paperWidth;
    }

    public Float getPaperHeight() {
        return paperHeight;
    }

    public void setPaperHeight(Float paperHeight) {
        this.paperHeight = paperHeight;
    }

    public String getPrintCode() {
        return printCode;
    }

    public void setPrintCode(String printCode) {
        this.printCode = printCode;
    }
}
