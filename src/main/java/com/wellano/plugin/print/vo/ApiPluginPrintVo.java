/*
 * Request body built from one task document: it copies the document ID as orderId together with
 * order type, source and print code, and since there are only getters, the fields are fixed after
 * construction.
 */
package com.wellano.plugin.print.vo;

import com.wellano.plugin.print.model.WebSocketTaskDocument;

/**
 * 标记订单已打印（confirmLabelPrint）请求体
 */
public class ApiPluginPrintVo {

    /**
     * 订单ID
     */
    private String orderId;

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

    /**
     * A null document throws NullPointerException here; null fields are copied as null.
     */
    public ApiPluginPrintVo(WebSocketTaskDocument document) {
        this.orderId = document.getDocumentID();
        this.orderType = document.getOrderType();
        this.source = document.getSource();
        this.printCode = document.getPrintCode();
    }

    public String getOrderId() {
        return orderId;
    }

    public Integer getOrderType() {
        return orderType;
    }

    public Integer getSource() {
        return source;
    }

    public String getPrintCode() {
        return printCode;
    }
}
