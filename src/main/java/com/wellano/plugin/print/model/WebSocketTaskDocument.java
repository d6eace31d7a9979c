/*
 * Describes one document in a print task: an ID that the field comment ties to an order, a source
 * URL, a local file name relative to the application directory, and order type, source and print
 * code. ApiPluginPrintVo copies the ID, order type, source and print code from it.
 */
package com.wellano.plugin.print.model;

public class WebSocketTaskDocument {

    /**
     * 文档ID（订单ID）
     */
    private String documentID;

    /**
     * 文档地址
     */
    private String url;

    /**
     * 本地文件名（相对应用目录）
     */
    private String fileName;

    /**
     * 订单类型
     */
    private Integer orderType;

    /**
     * 来源
     */
    private Integer source;

    /**
     * 打印码
     */
    private String printCode;

    public String getDocumentID() {
        return documentID;
    }

    public void setDocumentID(String documentID) {
        this.documentID = documentID;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Integer rather than int, so a missing order type or source stays null and is copied as null
     * into ApiPluginPrintVo.
     */
    public Integer getOrderType() {
        return orderType;
    }

    public void setOrderType(Integer orderType) {
        this.orderType = orderType;
    }

    public Integer getSource() {
        return source;
    }

    public void setSource(Integer source) {
        this.source = source;
    }

    public String getPrintCode() {
        return printCode;
    }

    public void setPrintCode(String printCode) {
        this.printCode = printCode;
    }
}
