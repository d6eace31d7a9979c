/*
 * Immutable pairing of a print request with the Netty channel its reply must go back on, so a
 * queued job can answer the connection that sent it.
 */
package com.wellano.plugin.print.model;

import io.netty.channel.Channel;

/**
 * 队列中的打印任务：请求及回复它的连接
 */
public class WebSocketPrintTask {

    private final Channel channel;

    private final WebSocketRequest request;

    public WebSocketPrintTask(Channel channel, WebSocketRequest request) {
        this.channel = channel;
        this.request = request;
    }

    public Channel getChannel() {
        return channel;
    }

    public WebSocketRequest getRequest() {
        return request;
    }
}
