/*
 * Mutable bean for one print job: task id, target printer, notify mode, document entries, URL
 * lists of documents that could not be merged or had errors, a merged-PDF URL, a single-print flag
 * and a print type. Each accessor reads or writes a single field, and nothing here checks or links
 * the fields. The last-document, cache-status and print-status flags are transient, so Java
 * serialization leaves them out.
 */
package com.wellano.plugin.print.model;

import java.util.List;

public class WebSocketTask {

    /**
     * 打印任务ID (判断任务是否完结)
     */
    private String taskID;

    /**
     * 打印机
     */
    private String printer;

    /**
     * 回调模式
     */
    private String notifyMode;

    /**
     * 文档任务
     */
    private List<WebSocketTaskDocument> documents;

    /**
     * 合并不了的PDF、GIF地址
     */
    private List<String> normalDocuments;

    /**
     * 错误的PDF、GIF地址
     */
    private List<String> errorDocuments;

    /**
     * 合并PDF地址
     */
    private String mergePdfUrl;

    /**
     * 是否单独PDF打印
     */
    private Boolean singlePrint;

    /**
     * 是否最后一个文档
     */
    private transient Boolean lastDocument;
    /**
     * 缓存文档状态
     */
    private transient Boolean cacheStatus;

    /**
     * 打印文档状态
     */
    private transient Boolean printStatus;
    /**
     * 打印类型 如：1正常打印 2temu Y2
     */
    private Integer printType;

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

    public String getNotifyMode() {
        return notifyMode;
    }

    public void setNotifyMode(String notifyMode) {
        this.notifyMode = notifyMode;
    }

    public List<WebSocketTaskDocument> getDocuments() {
        return documents;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through.
     */
    public void setDocuments(List<WebSocketTaskDocument> documents) {
        this.documents = documents;
    }

    /**
     * Boxed Boolean: when unset it is null, and unboxing it in a condition throws.
     * Boolean.TRUE.equals treats null as false.
     */
    public Boolean getLastDocument() {
        return lastDocument;
    }

    public void setLastDocument(Boolean lastDocument) {
        this.lastDocument = lastDocument;
    }

    public Boolean getCacheStatus() {
        return cacheStatus;
    }

    public void setCacheStatus(Boolean cacheStatus) {
        this.cacheStatus = cacheStatus;
    }

    public Boolean getPrintStatus() {
        return printStatus;
    }

    public void setPrintStatus(Boolean printStatus) {
        this.printStatus = printStatus;
    }

    /**
     * Integer compared against Constants.PRINT_TYPE_TEMU_Y2; use equals, not ==.
     */
    public Integer getPrintType() {
        return printType;
    }

    public void setPrintType(Integer printType) {
        this.printType = printType;
    }

    public void setMergePdfUrl(String mergePdfUrl) {
        this.mergePdfUrl = mergePdfUrl;
    }

    public String getMergePdfUrl() {
        return mergePdfUrl;
    }

    /**
     * Null when never set, like the other Boolean fields.
     */
    public Boolean getSinglePrint() {
        return singlePrint;
    }

    public void setSinglePrint(Boolean singlePrint) {
        this.singlePrint = singlePrint;
    }

    public List<String> getNormalDocuments() {
        return normalDocuments;
    }

    /**
     * Stores the caller's list without copying, as does setErrorDocuments.
     */
    public void setNormalDocuments(List<String> normalDocuments) {
        this.normalDocuments = normalDocuments;
    }

    public List<String> getErrorDocuments() {
        return errorDocuments;
    }

    public void setErrorDocuments(List<String> errorDocuments) {
        this.errorDocuments = errorDocuments;
    }
}
