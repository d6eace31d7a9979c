/*
 * Adds a print task ID to the requestID, action and status inherited from WebSocketResponse.
 */
package com.wellano.plugin.print.model;

public class WebSocketPrintResponse extends WebSocketResponse {

    /**
     * 打印任务ID
     */
    private String taskID;

    public String getTaskID() {
        return taskID;
    }

    public void setTaskID(String taskID) {
        this.taskID = taskID;
    }
}
