/*
 * Holds a PDF list reply: puid, lastQueryTime kept as text, and a list of WebSocketPdfResult
 * entries, with only getters and setters.
 */
package com.wellano.plugin.print.model;

import java.util.List;

/**
 * pdf 列表返回实体
 */
public class WebSocketPdfResponse {

    private String puid;
    private String lastQueryTime;
    /**
     * Stays null until set; the getter returns the stored list itself.
     */
    private List<WebSocketPdfResult> resultList;

    public String getPuid() {
        return puid;
    }

    public void setPuid(String puid) {
        this.puid = puid;
    }

    public String getLastQueryTime() {
        return lastQueryTime;
    }

    public void setLastQueryTime(String lastQueryTime) {
        this.lastQueryTime = lastQueryTime;
    }

    public List<WebSocketPdfResult> getResultList() {
        return resultList;
    }

    public void setResultList(List<WebSocketPdfResult> resultList) {
        this.resultList = resultList;
    }
}
