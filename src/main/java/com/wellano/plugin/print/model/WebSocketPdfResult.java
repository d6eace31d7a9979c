/*
 * Bean for one PDF result: id, tracking number, print format, distribute date, PDF URL and puid.
 * It stores values as given, with no parsing.
 */
package com.wellano.plugin.print.model;

/**
 * pdf 返回实体
 */
public class WebSocketPdfResult {

    /**
     * Boxed Long, so an absent id stays null.
     */
    private Long id;
    private String trackNum;
    private String printFormat;
    /**
     * The date stays a String and is never parsed or checked.
     */
    private String distributeDate;
    private String pdfUrl;
    private String puid;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTrackNum() {
        return trackNum;
    }

    public void setTrackNum(String trackNum) {
        this.trackNum = trackNum;
    }

    public String getPrintFormat() {
        return printFormat;
    }

    public void setPrintFormat(String printFormat) {
        this.printFormat = printFormat;
    }

    public String getDistributeDate() {
        return distributeDate;
    }

    public void setDistributeDate(String distributeDate) {
        this.distributeDate = distributeDate;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getPuid() {
        return puid;
    }

    public void setPuid(String puid) {
        this.puid = puid;
    }
}
