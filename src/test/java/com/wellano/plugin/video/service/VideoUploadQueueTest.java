/*
 * Runs VideoUploadQueue against an in-process HTTP server that acts as the WMS. The server rejects
 * any request whose token header is not "good", answers the check path by looking up names already
 * received, and stores JSON uploads decoded from Base64. Any other path is parsed as multipart.
 * The tests cover delivery of a small JSON clip and a large multipart clip with deletion, pausing
 * after a wrong token until the token changes, and a clip too large to send. Each test builds a
 * fresh server, config and queue and shuts both down afterwards.
 */
package com.wellano.plugin.video.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.wellano.plugin.common.util.JSONUtil;
import com.wellano.plugin.video.config.VideoConfig;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VideoUploadQueueTest {

    @TempDir
    Path dir;

    private HttpServer wms;
    /** 测试 WMS 收到的录像：文件名（无扩展名）→ 内容。 */
    private final Map<String, byte[]> received = new ConcurrentHashMap<>();
    /**
     * Request paths in arrival order. Server threads append while the test thread reads, hence a
     * copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private VideoConfig config;
    private VideoUploadQueue queue;

    @BeforeEach
    void startWms() throws Exception {
        wms = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        wms.createContext("/", this::handle);
        wms.start();
        config = VideoConfig.loadDefaults();
        config.uploadDomain("http://127.0.0.1:" + wms.getAddress().getPort() + "/");
        config.deviceCode("DEV1");
        config.deviceToken("good");
        // One-second retries keep waits short. A 1 MB multipart threshold means the 1 MB + 10 byte
        // clip takes the multipart path.
        config.retrySeconds(1);
        config.multipartThresholdMb(1);
        config.queueFile(dir.resolve("queue.properties").toFile());
        queue = new VideoUploadQueue(config);
    }

    @AfterEach
    void stop() {
        queue.shutdown();
        wms.stop(0);
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        // The body is read before any reply, including the 401 path.
        byte[] body = exchange.getRequestBody().readAllBytes();
        requests.add(path);
        String reply;
        int status = 200;
        // The token is checked first, so a wrong token gets 401 with status 10002 on every path.
        if (!"good".equals(exchange.getRequestHeaders().getFirst("token"))) {
            status = 401;
            reply = "{\"status\":10002}";
        } else if (path.equals(config.checkPath())) {
            Map<String, Object> check = json(new String(body, StandardCharsets.UTF_8));
            reply = received.containsKey(String.valueOf(check.get("fileName")))
                    ? "{\"status\":0}" : "{\"status\":1,\"msg\":\"video.file.not.exist\"}";
        } else if (path.equals(config.uploadPath())) {
            Map<String, Object> upload = json(new String(body, StandardCharsets.UTF_8));
            // Stored without the .mp4 extension, the form the check lookup and the assertions use.
            received.put(String.valueOf(upload.get("fileName")).replace(".mp4", ""),
                    Base64.getDecoder().decode(String.valueOf(upload.get("fileData"))));
            reply = "{\"status\":0}";
        } else {
            // multipart：取 file 字段的文件名与内容
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String boundary = exchange.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
            // The first filename=" marks the file part; 10 is the length of that marker, so the
            // name starts right after it.
            int disposition = text.indexOf("filename=\"");
            String name = text.substring(disposition + 10, text.indexOf('"', disposition + 10));
            // File content starts after the blank line that ends the part headers. It ends before
            // CRLF, two dashes and the boundary.
            int start = text.indexOf("\r\n\r\n", disposition) + 4;
            received.put(name.replace(".mp4", ""),
                    Arrays.copyOfRange(body, start, text.indexOf("\r\n--" + boundary, start)));
            reply = "{\"status\":0}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static Map<String, Object> json(String text) {
        return JSONUtil.jsonToObject(text, new TypeReference<Map<String, Object>>() {});
    }

    private File clip(String name, int size) throws Exception {
        File file = dir.resolve(name).toFile();
        byte[] data = new byte[size];
        // Seeding with size makes each clip's content repeatable.
        new Random(size).nextBytes(data);
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Polls every 50 ms for up to 15 s, then asserts once more so a timeout fails with the
     * condition still false.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void clipsAreCheckedUploadedAndVerified() throws Exception {
        config.deleteAfterUpload(true);
        File small = clip("T1_small.mp4", 1000);
        File large = clip("T2_large.mp4", 1024 * 1024 + 10);
        byte[] smallBytes = Files.readAllBytes(small.toPath());
        byte[] largeBytes = Files.readAllBytes(large.toPath());
        queue.start();
        queue.enqueue(small, "T1", 1);
        queue.enqueue(large, "T2", 1);

        // With deleteAfterUpload on, both files disappearing marks the end of delivery.
        await(() -> !small.exists() && !large.exists());

        assertArrayEquals(smallBytes, received.get("T1_small"));
        assertArrayEquals(largeBytes, received.get("T2_large"));
        // 超过阈值的走 multipart，其余走 JSON
        assertEquals(1, requests.stream().filter(config.multipartPath()::equals).count());
        assertEquals(1, requests.stream().filter(config.uploadPath()::equals).count());
        Map<String, Object> stats = queue.stats();
        assertEquals(0, stats.get("pendingUploads"));
        assertEquals(0, stats.get("pendingVerifies"));
        assertTrue(stats.get("lastDeliveryTime") != null);
    }

    @Test
    void wrongTokenPausesQueueUntilSettingsChange() throws Exception {
        config.deviceToken("bad");
        File file = clip("T1_a.mp4", 100);
        queue.start();
        queue.enqueue(file, "T1", 0);
        // The first request is rejected with 401. Waiting 2.5 s, over two one-second retry
        // periods, must bring no further request.
        await(() -> requests.size() == 1);
        Thread.sleep(2500);
        assertEquals(1, requests.size(), "暂停后不应继续请求");

        // Changing the token on the live config is enough for the queue to resume, without a
        // restart.
        config.deviceToken("good");
        await(() -> queue.stats().get("lastDeliveryTime") != null);
        assertTrue(received.containsKey("T1_a"));
        // deleteAfterUpload is not turned on here, so the delivered file is expected to remain.
        assertTrue(file.exists());
    }

    @Test
    void oversizedClipIsMarkedFailedAndKept() throws Exception {
        File file = dir.resolve("T9_big.mp4").toFile();
        // setLength extends the file to 100 MB + 1 byte without writing its contents.
        try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
            sparse.setLength(100L * 1024 * 1024 + 1);
        }
        queue.start();
        queue.enqueue(file, "T9", 0);

        await(() -> queue.failed(file.getAbsolutePath()));
        assertTrue(file.exists());
        // The clip must be marked failed without any upload request reaching the server.
        assertFalse(requests.contains(config.uploadPath()) || requests.contains(config.multipartPath()));
        assertEquals(1, queue.stats().get("failedDeliveries"));
    }
}
