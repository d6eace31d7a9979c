/*
 * WebSocketResponse subtype that adds a default printer, a printer-name list and a service version
 * number. It has only getters and setters.
 */
package com.wellano.plugin.print.model;

import java.util.List;

public class WebSocketPrintersResponse extends WebSocketResponse {

    /**
     * 默认打印机
     */
    private String defaultPrinter;

    /**
     * 打印机列表
     */
    private List<String> printers;

    /**
     * 打印服务版本号
     */
    private Integer version;

    public String getDefaultPrinter() {
        return defaultPrinter;
    }

    public void setDefaultPrinter(String defaultPrinter) {
        this.defaultPrinter = defaultPrinter;
    }

    public List<String> getPrinters() {
        return printers;
    }

    public void setPrinters(List<String> printers) {
        this.printers = printers;
    }

    /**
     * Boxed Integer, so the version is null when unset.
     */
    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }
}
