/*
 * Builds raw HTTP/1.1 response text: a status line, Content-Type with a UTF-8 charset,
 * Content-Length and the body. Subclasses provide getMessage, which here only delegates to
 * formatMessage.
 */
package com.wellano.plugin.print.model;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public abstract class Message {

    public static final int HTTP_200 = 200;

    public static final int HTTP_404 = 404;

    public static final String CONTENT_TYPE_HTML = "text/html";

    public static final String CONTENT_TYPE_JSON = "application/json";

    /**
     * Reason phrases for the status line. Only 200 and 404 are present; any other code makes
     * String.format print "null" as the reason. The map is public and mutable.
     */
    public static Map<Integer, String> MESSAGE_MAP = new HashMap<>();

    static {
        MESSAGE_MAP.put(HTTP_200, "OK");
        MESSAGE_MAP.put(HTTP_404, "File Not Found");
    }

    /**
     * 获取信息
     *
     * @param httpCode    状态码
     * @param content     返回的内容
     * @param contentType 内容类型
     */
    abstract public String getMessage(int httpCode, String content, String contentType);


    /**
     * 格式化
     */
    protected String formatMessage(int httpCode, String content, String contentType) {
        String message = "HTTP/1.1 %s %s\r\n" +
                "Content-Type: %s; charset=UTF-8\r\n" +
                "Content-Length: %s\r\n" +
                "\r\n" +
                "%s";
        // Content-Length counts UTF-8 bytes, not chars: "打印" is 2 chars but 6 bytes. A null
        // content throws here.
        return String.format(message, httpCode, MESSAGE_MAP.get(httpCode), contentType, content.getBytes(StandardCharsets.UTF_8).length, content);
    }
}
