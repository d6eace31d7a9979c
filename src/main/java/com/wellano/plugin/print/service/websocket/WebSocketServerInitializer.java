/*
 * Builds each connection's pipeline, and the order matters because each handler consumes the
 * previous one's output: HTTP codec, full-request aggregation for the handshake, the WebSocket
 * upgrade, frame reassembly, then the text handler.
 */
package com.wellano.plugin.print.service.websocket;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketFrameAggregator;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import javafx.scene.control.TextArea;

/**
 * WebSocket 连接的处理链：HTTP 编解码、聚合、任意路径升级为 WebSocket、文本帧交给打印服务
 */
public class WebSocketServerInitializer extends ChannelInitializer<SocketChannel> {

    /** 一次打印任务可能带很多文档，帧和聚合上限放大 */
    private static final int MAX_CONTENT_LENGTH = 64 * 1024 * 1024;

    private final TextArea txtLogging;

    public WebSocketServerInitializer(TextArea txtLogging) {
        this.txtLogging = txtLogging;
    }

    @Override
    protected void initChannel(SocketChannel ch) {
        // checkStartsWith is true, so any path beginning with / upgrades; frames up to 64 MiB
        // (67108864 bytes) are accepted, and fragmented messages are joined up to that same limit
        // before the handler sees them.
        ch.pipeline()
                .addLast(new HttpServerCodec())
                .addLast(new HttpObjectAggregator(MAX_CONTENT_LENGTH))
                .addLast(new WebSocketServerProtocolHandler("/", null, true, MAX_CONTENT_LENGTH, false, true))
                .addLast(new WebSocketFrameAggregator(MAX_CONTENT_LENGTH))
                .addLast(new WebSocketServerHandler(txtLogging));
    }
}
