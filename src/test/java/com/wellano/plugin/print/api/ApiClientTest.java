package com.wellano.plugin.print.api;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.wellano.plugin.print.model.WebSocketTaskDocument;
import com.wellano.plugin.print.vo.ApiPluginPrintVo;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class ApiClientTest {

    @Test
    void confirmLabelPrintSucceedsOnlyOnSuccessTrue() throws Exception {
        AtomicReference<String> answer = new AtomicReference<>();
        AtomicReference<String> posted = new AtomicReference<>();
        HttpServer wms = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        wms.createContext("/wms/api/plugin/confirmLabelPrint", exchange -> {
            posted.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        wms.start();
        try {
            WebSocketTaskDocument document = new WebSocketTaskDocument();
            document.setDocumentID("order-7");
            document.setOrderType(1);
            ApiClient client = new ApiClient("http://127.0.0.1:" + wms.getAddress().getPort());

            answer.set("{\"success\":true,\"extra\":1}");
            assertTrue(client.markOrderPrinted(new ApiPluginPrintVo(document)));
            assertTrue(posted.get().contains("\"orderId\":\"order-7\""));

            for (String reply : new String[]{"{\"success\":false}", "not json"}) {
                answer.set(reply);
                assertFalse(client.markOrderPrinted(new ApiPluginPrintVo(document)));
            }
        } finally {
            wms.stop(0);
        }
    }
}
