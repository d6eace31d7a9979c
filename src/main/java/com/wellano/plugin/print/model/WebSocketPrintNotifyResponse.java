/*
 * WebSocketResponse subtype that adds a task id, a printer name and a list of
 * WebSocketPrintNotifyStatus entries. It has only getters and setters.
 */
package com.wellano.plugin.print.model;

import java.util.List;

public class WebSocketPrintNotifyResponse extends WebSocketResponse {

    /**
     * 打印任务ID
     */
    private String taskID;

    /**
     * 打印机
     */
    private String printer;

    /**
     * 打印机结果
     */
    private List<WebSocketPrintNotifyStatus> printStatus;

    public String getTaskID() {
        return taskID;
    }

    public void setTaskID(String taskID) {
        this.taskID = taskID;
    }

    public String getPrinter() {
        return printer;
    }

    public void setPrinter(String printer) {
        this.printer = printer;
    }

    public List<WebSocketPrintNotifyStatus> getPrintStatus() {
        return printStatus;
    }

    /**
     * Stores the caller's list itself, not a copy.
     */
    public void setPrintStatus(List<WebSocketPrintNotifyStatus> printStatus) {
        this.printStatus = printStatus;
    }
}
