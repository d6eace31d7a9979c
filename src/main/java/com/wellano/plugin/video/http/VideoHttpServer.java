/*
 * Serves the recording service to a local page through a JDK HttpServer bound to the loopback
 * address. A single "/video/" context dispatches by exact path to VideoRecordService, passing
 * query-string parameters, and every reply is JSON with a wildcard CORS header. start and stop are
 * synchronized; start returns early while a server exists, and stop clears the server field so
 * start can run again.
 */
package com.wellano.plugin.video.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wellano.plugin.common.concurrent.NamedThreadFactory;
import com.wellano.plugin.common.util.NetUtils;
import com.wellano.plugin.video.config.VideoConfig;
import com.wellano.plugin.video.service.VideoRecordService;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 打包页面调用的本机录像接口（127.0.0.1:8937）：
 * /video/start、/video/stop、/video/end、/video/status，GET 或 POST，参数放在查询串中。
 */
public class VideoHttpServer {

    private static final Logger logger = LoggerFactory.getLogger(VideoHttpServer.class);
    private static final int PORT = 8937;

    private final VideoRecordService recordService;
    private HttpServer server;
    private ExecutorService executor;

    public VideoHttpServer(VideoConfig config, VideoRecordService recordService) {
        this.recordService = recordService;
    }

    /**
     * Returns true at once if already running; if binding fails the field stays null, so a later
     * call can retry.
     */
    public synchronized boolean start() {
        if (server != null) return true;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (IOException e) {
            logger.error("本机录像接口端口 {} 无法监听", PORT, e);
            return false;
        }
        // The context matches every path under /video/; anything other than the four exact paths
        // gets 404 in handle.
        server.createContext("/video/", this::handle);
        // A cached pool gives each concurrent request its own thread, created on demand.
        executor = Executors.newCachedThreadPool(new NamedThreadFactory("video-http"));
        server.setExecutor(executor);
        server.start();
        logger.info("本机录像接口已启动: http://127.0.0.1:{}/video/", PORT);
        return true;
    }

    public synchronized void stop() {
        if (server == null) return;
        // Zero delay: open exchanges are not waited for, and shutdownNow interrupts the worker
        // threads.
        server.stop(0);
        executor.shutdownNow();
        server = null;
        logger.info("本机录像接口已停止");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        // Methods other than GET and POST get 405 with an empty JSON object.
        if (!"GET".equals(method) && !"POST".equals(method)) {
            reply(exchange, 405, "{}");
            return;
        }
        // Parameters come only from the raw query string; a POST body is never read.
        Map<String, String> params = NetUtils.queryParams(exchange.getRequestURI().getRawQuery());
        String body;
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/video/start":
                    body = recordService.startRecord(params.getOrDefault("wave", ""));
                    break;
                case "/video/stop":
                    // trackingNo and watermark are passed as null when absent from the query.
                    body = recordService.stopRecord(params.get("trackingNo"), params.get("watermark"),
                            orderType(params.get("orderType")));
                    break;
                case "/video/end":
                    body = recordService.stopEnd(params.getOrDefault("wave", ""));
                    break;
                case "/video/status":
                    body = recordService.statusJson();
                    break;
                default:
                    reply(exchange, 404, "{}");
                    return;
            }
        } catch (RuntimeException e) {
            // Runtime failures from the service become 500 with "{}"; IOExceptions from replying
            // propagate to the HttpServer.
            logger.error("本机录像接口处理失败: {}", exchange.getRequestURI(), e);
            reply(exchange, 500, "{}");
            return;
        }
        reply(exchange, 200, body);
    }

    private Integer orderType(String value) {
        try {
            // Blank or non-numeric values become null, and surrounding spaces are trimmed, so " 3
            // " gives 3.
            return value == null || value.trim().isEmpty() ? null : Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void reply(HttpExchange exchange, int status, String body) throws IOException {
        // Content length is the UTF-8 byte count, not the character count, so non-ASCII bodies are
        // sent in full.
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        // The wildcard origin lets a browser page served from another origin read the response.
        exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        } finally {
            // The exchange is closed even if writing the body throws.
            exchange.close();
        }
    }
}
