/*
 * Runnable that starts a WebSocketServer and hands it the UI log area, on whichever thread runs
 * it. Any exception thrown while starting or running that server is caught and logged instead of
 * escaping run.
 */
package com.wellano.plugin.print.service;

import com.wellano.plugin.print.service.websocket.WebSocketServer;

import javafx.scene.control.TextArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerThread implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(ServerThread.class);

    private final TextArea txtLogging;

    public ServerThread(TextArea txtLogging) {
        this.txtLogging = txtLogging;
    }

    @Override
    public void run() {
        try {
            WebSocketServer ws = new WebSocketServer();
            ws.run(txtLogging);
        } catch (Exception e) {
            logger.error("打印服务线程异常", e);
        }
    }
}
