/*
 * Runs VideoService end to end through its local HTTP API. Cameras come from the ffmpeg under
 * stubs/ffmpeg, a small in-process server answers the connection check, and ffprobe measures the
 * finished clips. Control follows start, then one stop per tracking number, then end. Each stop
 * closes a clip that spans from the previous start or stop. The same service instance is then shut
 * down, started again and used to record a second wave.
 */
package com.wellano.plugin.video.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.sun.net.httpserver.HttpServer;
import com.wellano.plugin.common.i18n.I18n;
import com.wellano.plugin.common.util.JSONUtil;
import com.wellano.plugin.video.config.VideoConfig;
import com.wellano.plugin.video.ffmpeg.LocalCameraFinder;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 经本机 HTTP 接口录制一个波次的两个运单，摄像头用 stubs/ffmpeg 替身。 */
class VideoServiceTest {

    /**
     * FFMPEG_HOME must hold ffprobe and its shared libraries. Without it, the unpacked folder
     * under target is used.
     */
    private static final String FFMPEG_HOME = Optional.ofNullable(System.getenv("FFMPEG_HOME"))
            .orElse(new File("target/ffmpeg/org/bytedeco/ffmpeg/linux-x86_64-gpl").getAbsolutePath());

    @TempDir
    Path dir;

    private final HttpClient http = HttpClient.newHttpClient();

    /**
     * Sends a GET to the service's fixed local port and requires the wildcard CORS header on every
     * reply. The JSON body comes back as a map, where code is a string such as "200".
     */
    private Map<String, Object> call(String path) throws Exception {
        HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:8937" + path))
                .GET().build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        assertEquals("*", response.headers().firstValue("Access-Control-Allow-Origin").orElse(""));
        return JSONUtil.jsonToObject(response.body(), new TypeReference<Map<String, Object>>() {});
    }

    /**
     * Has ffprobe print only the container duration in seconds. LD_LIBRARY_PATH lets it load the
     * libraries beside it. Merged stderr makes any failure text appear in the exit-code assertion
     * message.
     */
    private double duration(File clip) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(FFMPEG_HOME + "/ffprobe", "-v", "error", "-show_entries",
                "format=duration", "-of", "csv=p=0", clip.getAbsolutePath());
        builder.environment().put("LD_LIBRARY_PATH", FFMPEG_HOME);
        Process process = builder.redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(0, process.waitFor(), out);
        return Double.parseDouble(out);
    }

    /**
     * Returns the first .mp4 anywhere under root whose name starts with prefix. Before the wave
     * folder exists it returns null. The trailing underscore in the prefixes keeps T1_ from
     * matching T10.
     */
    private File find(Path root, String prefix) throws Exception {
        if (!Files.isDirectory(root)) return null;
        try (Stream<Path> files = Files.walk(root)) {
            return files.map(Path::toFile).filter(f -> f.getName().startsWith(prefix) && f.getName().endsWith(".mp4"))
                    .findFirst().orElse(null);
        }
    }

    @Test
    void recordsTrackingNumbersOfAWaveThroughLocalHttp() throws Exception {
        // 连接自检用的 WMS：任何核实都答"文件不存在"
        HttpServer wms = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        wms.createContext("/", exchange -> {
            byte[] reply = "{\"status\":1,\"msg\":\"video.file.not.exist\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        wms.start();
        String ffmpeg = new File("stubs/ffmpeg/ffmpeg").getAbsolutePath();
        VideoConfig config = VideoConfig.loadDefaults();
        config.ffmpegPath(ffmpeg);
        config.fontPath("/usr/share/fonts/truetype/wqy/wqy-microhei.ttc");
        config.storagePath(dir.resolve("video").toString());
        config.queueFile(dir.resolve("queue.properties").toFile());
        config.localDevice(0, LocalCameraFinder.list(ffmpeg).get(0));
        config.uploadDomain("http://127.0.0.1:" + wms.getAddress().getPort() + "/");
        config.deviceCode("DEV1");
        config.deviceToken("token");
        // Keeps finished clips local, so the only WMS traffic is the connection check.
        config.autoUpload(false);
        config.outputWidth(640);
        config.outputHeight(360);
        // Two-second slices, shorter than both recording windows.
        config.sliceSeconds(2);
        VideoService service = new VideoService(config);
        try {
            // A null result means startup passed its checks; any returned value fails the test.
            assertNull(service.startWithCheck());
            // A stop before any start must be refused with the record.none message.
            Map<String, Object> none = call("/video/stop?trackingNo=T0");
            assertEquals("400", none.get("code"));
            assertEquals(I18n.text("record.none"), none.get("message"));

            assertEquals("200", call("/video/start?wave=W1").get("code"));
            // Taken right after each reply. Differences between these stamps give the expected
            // clip lengths: about 4 s for T1 and about 3 s for T2.
            long started = System.nanoTime();
            // A second start for the same wave is refused while recording is active.
            Map<String, Object> twice = call("/video/start?wave=W1");
            assertEquals("400", twice.get("code"));
            assertEquals(I18n.text("record.alreadyActive"), twice.get("message"));
            Thread.sleep(4000);
            assertEquals("200", call("/video/stop?trackingNo=T1&watermark=T1").get("code"));
            long first = System.nanoTime();
            Thread.sleep(3000);
            assertEquals("200", call("/video/stop?trackingNo=T2&orderType=1").get("code"));
            long second = System.nanoTime();
            assertEquals("200", call("/video/end?wave=W1").get("code"));

            Path wave = dir.resolve("video").resolve("Wave_W1");
            // Clips are finished asynchronously, so this polls every 200 ms for up to 40 s.
            long deadline = System.currentTimeMillis() + 40000;
            while ((find(wave, "T1_") == null || find(wave, "T2_") == null) && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            File t1 = find(wave, "T1_");
            File t2 = find(wave, "T2_");
            assertTrue(t1 != null && t2 != null, "两个运单都应有成片");
            // The one-second tolerance absorbs HTTP latency and timing between the request and the
            // capture.
            assertEquals((first - started) / 1e9, duration(t1), 1.0);
            assertEquals((second - first) / 1e9, duration(t2), 1.0);
            Map<String, Object> status = call("/video/status");
            // After end, the service reports Idle, and its last output lies in the wave's folder.
            assertEquals("Idle", status.get("state"));
            assertTrue(String.valueOf(status.get("outputFile")).contains("Wave_W1"));

            // 停止后同一实例可再次启动并录制
            service.shutdown();
            assertNull(service.startWithCheck());
            assertEquals("200", call("/video/start?wave=W2").get("code"));
            Thread.sleep(3000);
            assertEquals("200", call("/video/stop?trackingNo=T3").get("code"));
            assertEquals("200", call("/video/end?wave=W2").get("code"));
            Path again = dir.resolve("video").resolve("Wave_W2");
            deadline = System.currentTimeMillis() + 40000;
            while (find(again, "T3_") == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(200);
            }
            assertTrue(find(again, "T3_") != null, "重新启动后应有成片");
        } finally {
            // Also runs on the success path after the explicit shutdown above, so a second
            // shutdown call must be harmless.
            service.shutdown();
            wms.stop(0);
        }
    }
}
