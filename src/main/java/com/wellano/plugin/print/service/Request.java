/*
 * Reads a minimal HTTP request from a stream: parse consumes the request line and every header
 * line and keeps only the path and the URL-decoded query parameters. Until parse runs, url is
 * empty and the map is empty.
 */
package com.wellano.plugin.print.service;

import com.wellano.plugin.common.util.NetUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * 简单 HTTP 请求：解析请求行中的路径和查询参数
 */
public class Request {

    private final InputStream input;
    private String url = "";
    private final Map<String, Object> paramMap = new HashMap<>();

    public Request(InputStream input) {
        this.input = input;
    }

    public void parse() throws IOException {
        // 请求行形如 GET /print?url=xxx HTTP/1.1，其余请求头读掉
        String requestLine = readLine();
        String line = requestLine;
        while (line != null && !line.isEmpty()) {
            line = readLine();
        }
        if (requestLine == null) {
            return;
        }
        // For "GET /print?a=1 HTTP/1.1", parts[1] is "/print?a=1", which gives url /print and a=1;
        // a line without a space leaves both empty.
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            return;
        }
        String uri = parts[1];
        int index = uri.indexOf('?');
        url = index < 0 ? uri : uri.substring(0, index);
        if (index >= 0) {
            paramMap.putAll(NetUtils.queryParams(uri.substring(index + 1)));
        }
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int b;
        // Stops at LF and drops every CR, so both CRLF and a bare LF end a line; the bytes are
        // decoded as UTF-8 only once the whole line has been read.
        while ((b = input.read()) != -1 && b != '\n') {
            if (b != '\r') {
                buffer.write(b);
            }
        }
        if (b == -1 && buffer.size() == 0) {
            return null;
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    public String getUrl() {
        return url;
    }

    public Map<String, Object> getParamMap() {
        return paramMap;
    }
}
