/*
 * Writes a ready-made HTTP response string as UTF-8 bytes and flushes at once; the caller must
 * supply the status line, headers and body.
 */
package com.wellano.plugin.print.service;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 简单 HTTP 响应：写出已格式化好的报文
 */
public class Response {

    private final OutputStream output;

    public Response(Request request, OutputStream output) {
        this.output = output;
    }

    public void sendMessage(String message) throws IOException {
        output.write(message.getBytes(StandardCharsets.UTF_8));
        output.flush();
    }
}
