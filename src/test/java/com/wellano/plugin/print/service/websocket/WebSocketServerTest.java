package com.wellano.plugin.print.service.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.wellano.plugin.FxTestSupport;
import com.wellano.plugin.MainApp;
import com.wellano.plugin.common.util.PropertiesUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.TextArea;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 打印服务：真实 WebSocket 客户端连到空闲端口上的 WebSocketServer，打印到 CUPS 默认队列
 */
class WebSocketServerTest {

    private static final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
    private static HttpServer files;
    private static String base;
    private static WebSocket socket;

    @BeforeAll
    static void start() throws Exception {
        FxTestSupport.startFx();
        // 程序启动时由 MainApp 设置版本号（更新服务器不可达）
        Method checkVersion = MainApp.class.getDeclaredMethod("checkVersion");
        checkVersion.setAccessible(true);
        checkVersion.invoke(new MainApp());

        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/a.pdf", pdf("label A"));
        serve("/b.pdf", pdf("label B"));
        serve("/bad", "<html>not a pdf</html>".getBytes(StandardCharsets.UTF_8));
        files.start();
        base = "http://127.0.0.1:" + files.getAddress().getPort();

        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        TextArea txtLogging = new TextArea();
        Thread server = new Thread(() -> {
            try {
                new WebSocketServer(port).run(txtLogging);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "test-websocket-server");
        server.setDaemon(true);
        server.start();

        WebSocket.Listener listener = new WebSocket.Listener() {
            private final StringBuilder text = new StringBuilder();

            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                text.append(data);
                if (last) {
                    messages.add(text.toString());
                    text.setLength(0);
                }
                webSocket.request(1);
                return null;
            }
        };
        long deadline = System.currentTimeMillis() + 20_000;
        while (socket == null) {
            try {
                socket = HttpClient.newHttpClient().newWebSocketBuilder()
                        .buildAsync(URI.create("ws://127.0.0.1:" + port + "/print"), listener).join();
            } catch (Exception notYet) {
                if (System.currentTimeMillis() > deadline) {
                    throw notYet;
                }
                Thread.sleep(200);
            }
        }
    }

    @AfterAll
    static void stop() {
        socket.abort();
        files.stop(0);
    }

    @BeforeEach
    void clear() {
        messages.clear();
    }

    @Test
    void getPrintersListsDefaultPrinterFirstWithVersion() throws Exception {
        JsonObject reply = send("{\"requestID\":\"r1\",\"action\":\"getPrinters\"}");

        assertEquals("success", reply.get("status").getAsString());
        assertEquals("r1", reply.get("requestID").getAsString());
        assertEquals("PDF", reply.get("defaultPrinter").getAsString());
        assertEquals("PDF", reply.getAsJsonArray("printers").get(0).getAsString());
        assertNotNull(reply.get("version"));
    }

    @Test
    void batchPrintNotifiesOneByOneOrAllInOneAndFailsWhatIsNotPdf() throws Exception {
        JsonObject ack = send(print("t1", "oneByOne", doc("a1", "/a.pdf") + "," + doc("bad1", "/bad")));
        assertEquals("success", ack.get("status").getAsString());
        assertEquals("t1", ack.get("taskID").getAsString());
        Map<String, JsonObject> oneByOne = new HashMap<>();
        for (int i = 0; i < 2; i++) {
            JsonObject notify = next();
            assertEquals("notifyPrintResult", notify.get("action").getAsString());
            JsonArray status = notify.getAsJsonArray("printStatus");
            assertEquals(1, status.size());
            oneByOne.put(status.get(0).getAsJsonObject().get("documentID").getAsString(), status.get(0).getAsJsonObject());
        }
        assertEquals("success", oneByOne.get("a1").get("status").getAsString());
        assertEquals("failed", oneByOne.get("bad1").get("status").getAsString());
        assertNotNull(oneByOne.get("bad1").get("msg"));

        send(print("t2", "allInOne", doc("a2", "/a.pdf") + "," + doc("b2", "/b.pdf")));
        JsonArray all = next().getAsJsonArray("printStatus");
        assertEquals(2, all.size());
        for (JsonElement status : all) {
            assertEquals("success", status.getAsJsonObject().get("status").getAsString());
        }

        // 打印后删除缓存文件
        File cache = new File(PropertiesUtils.applicationDirectory(), "cache");
        long deadline = System.currentTimeMillis() + 5_000;
        while (leftover(cache) && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertTrue(!leftover(cache), "cache files left after printing");
    }

    @Test
    void unknownActionOrTextThatIsNotJsonIsAnsweredFailed() throws Exception {
        for (String text : new String[]{"{\"requestID\":\"r9\",\"action\":\"dance\"}", "this is not json"}) {
            JsonObject reply = send(text);
            assertEquals("notifyPrintResult", reply.get("action").getAsString());
            assertEquals("failed", reply.get("status").getAsString());
        }
    }

    @Test
    void singlePrintNeverReadsOrDeletesFilesOutsideTheCacheFolders() throws Exception {
        File outside = new File(PropertiesUtils.applicationDirectory().getParentFile(), "outside.txt");
        Files.write(outside.toPath(), "not a label".getBytes(StandardCharsets.UTF_8));
        try {
            JsonObject notify = send("{\"requestID\":\"s1\",\"action\":\"print\",\"singlePrint\":true,\"task\":{\"taskID\":\"s1\","
                    + "\"printer\":\"PDF\",\"documents\":[{\"documentID\":\"d1\",\"fileName\":\"../outside.txt\",\"url\":\"" + base + "/a.pdf\"}]}}");
            assertEquals("success", notify.getAsJsonArray("printStatus").get(0).getAsJsonObject().get("status").getAsString());
            assertTrue(outside.isFile(), "file outside the cache folders was deleted");
        } finally {
            Files.deleteIfExists(outside.toPath());
        }
    }

    @Test
    void setUserAndWaveUserAreSavedAndBadRequestIdsKeepTheConfig() throws Exception {
        File config = new File(PropertiesUtils.applicationDirectory(), "config.properties");
        byte[] saved = config.isFile() ? Files.readAllBytes(config.toPath()) : null;
        try {
            assertEquals("success", send("{\"requestID\":\"U1\",\"action\":\"setUser\"}").get("status").getAsString());
            assertEquals("success", send("{\"requestID\":\"U2,W2\",\"action\":\"setWaveUser\"}").get("status").getAsString());
            // 波次列表拉取失败或为空时不标记为已拉取
            new WebSocketTaskWaveSinglePdfProcessor().run();
            Properties properties = PropertiesUtils.readPropertiesByFileName("config.properties");
            assertEquals("U1", properties.getProperty("print.p"));
            assertEquals("W2", properties.getProperty("print.ww"));
            assertEquals("", properties.getProperty("print.wd"));

            assertEquals("failed", send("{\"action\":\"setUser\"}").get("status").getAsString());
            assertEquals("failed", send("{\"requestID\":\"U3\",\"action\":\"setWaveUser\"}").get("status").getAsString());
            properties = PropertiesUtils.readPropertiesByFileName("config.properties");
            assertEquals("U1", properties.getProperty("print.p"));
            assertEquals("U2", properties.getProperty("print.wp"));
            assertNotNull(properties.getProperty("print.v"));
        } finally {
            if (saved == null) {
                Files.deleteIfExists(config.toPath());
            } else {
                Files.write(config.toPath(), saved);
            }
        }
    }

    private static boolean leftover(File cache) {
        String[] names = cache.list((dir, name) -> name.startsWith("t1_") || name.startsWith("t2_"));
        return names != null && names.length > 0;
    }

    private static String doc(String id, String path) {
        return "{\"documentID\":\"" + id + "\",\"url\":\"" + base + path + "\"}";
    }

    private static String print(String taskId, String notifyMode, String documents) {
        return "{\"requestID\":\"" + taskId + "\",\"action\":\"print\",\"version\":\"1.0\",\"task\":{\"taskID\":\"" + taskId
                + "\",\"printer\":\"PDF\",\"notifyMode\":\"" + notifyMode + "\",\"documents\":[" + documents + "]}}";
    }

    private static JsonObject send(String text) throws Exception {
        socket.sendText(text, true).get(10, TimeUnit.SECONDS);
        return next();
    }

    private static JsonObject next() throws InterruptedException {
        String text = messages.poll(60, TimeUnit.SECONDS);
        if (text == null) {
            fail("no answer from the print service");
        }
        return JsonParser.parseString(text).getAsJsonObject();
    }

    private static void serve(String path, byte[] body) {
        files.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private static byte[] pdf(String text) throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage(new PDRectangle(283, 425));
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.beginText();
                content.setFont(PDType1Font.HELVETICA, 24);
                content.newLineAtOffset(40, 300);
                content.showText(text);
                content.endText();
            }
            document.save(out);
            return out.toByteArray();
        }
    }
}
