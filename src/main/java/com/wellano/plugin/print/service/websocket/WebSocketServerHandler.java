/*
 * Takes each complete text frame and passes its text, together with the channel, to a
 * WebSocketPrintServer built around the logging TextArea. Pipeline exceptions are logged with the
 * remote address, and the channel is not closed here.
 */
package com.wellano.plugin.print.service.websocket;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import javafx.scene.control.TextArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文本帧处理：每条消息交给 WebSocketPrintServer
 */
public class WebSocketServerHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> {

    private static final Logger logger = LoggerFactory.getLogger(WebSocketServerHandler.class);

    private final TextArea txtLogging;

    public WebSocketServerHandler(TextArea txtLogging) {
        this.txtLogging = txtLogging;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
        // A new WebSocketPrintServer is built for every message, so no server object carries over
        // between messages.
        new WebSocketPrintServer(txtLogging).work(ctx.channel(), frame.text());
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        logger.error("websocket处理消息出错, remote:{}", ctx.channel().remoteAddress(), cause);
    }
}
