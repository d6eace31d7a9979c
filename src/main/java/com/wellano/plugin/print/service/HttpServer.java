/*
 * Runs a local print listener: await binds a server socket to the loopback address on
 * Constants.PORT, reports the start to the UI log, then serves connections one at a time forever.
 * Each accepted socket goes to a fresh PrintServer that shares the caller's log area.
 */
package com.wellano.plugin.print.service;

import com.wellano.plugin.common.util.NetUtils;
import com.wellano.plugin.common.view.UiLogUtils;
import com.wellano.plugin.print.model.Constants;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javafx.scene.control.TextArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description http服务
 */
public class HttpServer {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    public static final String WEB_ROOT = System.getProperty("user.dir") + File.separator + "webroot";

    public static final String PRINT_COMMAND = "/print";

    public static final String PRINT_SERVICES_COMMAND = "/printServices";

    public void await(TextArea txtLogging) {
        ServerSocket serverSocket = null;
        try {
            InetAddress local = InetAddress.getByName("127.0.0.1");
            serverSocket = new ServerSocket(Constants.PORT, 1, local);
        } catch (IOException e) {
            logger.error("", e);
            // If binding fails, for example because the port is taken, the error is logged and
            // await returns without serving anything.
            return;
        }
        assert serverSocket != null;
        logger.info("The WebServer is listening on port {}", serverSocket.getLocalPort());
        UiLogUtils.append(txtLogging, "print", "print.started", NetUtils.getIpv4HostIP());
        // Each connection is handled on the calling thread before the next accept, so requests are
        // served one after another and await does not return once bound.
        while (true) {
            Socket socket = null;
            try {
                socket = serverSocket.accept();
                PrintServer ps = new PrintServer(txtLogging);
                ps.work(socket);
                socket.close();
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }
}
