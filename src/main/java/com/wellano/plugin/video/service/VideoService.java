/*
 * Builds the video recording plugin as one lazily created instance that wires the upload queue,
 * record service, local HTTP server and disk cleaner around a shared config. Start-up follows a
 * fixed order: config presence, then an upload probe with a short timeout, then the HTTP server,
 * then orphaned capture cleanup, and finally recording, uploads and the cleaner daemon. Start,
 * shutdown and config apply are synchronized on the instance and share a started flag, so repeated
 * starts return at once until shutdown clears it.
 */
package com.wellano.plugin.video.service;

import com.wellano.plugin.common.i18n.I18n;
import com.wellano.plugin.video.config.VideoConfig;
import com.wellano.plugin.video.ffmpeg.FfmpegRunner;
import com.wellano.plugin.video.http.VideoHttpServer;

import java.io.IOException;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 视频录制插件的生命周期门面（单例）：组装配置、HTTP 服务、上传队列、录制服务
 * 与磁盘清理线程；{@link #startWithCheck()} 启动前做连通性自检，
 * {@link #shutdown()} 停止所有组件。
 */
public class VideoService {

    private static final Logger logger = LoggerFactory.getLogger(VideoService.class);

    private static VideoService instance;

    // UI 层注册的日志落点；未注册时不输出。
    private static volatile BiConsumer<String, Object[]> uiLogger;

    public static void setUiLogger(BiConsumer<String, Object[]> sink) {
        uiLogger = sink;
    }

    /**
     * Copies the volatile sink to a local first, so a concurrent setUiLogger(null) between the
     * null check and the call cannot cause a NullPointerException.
     */
    static void uiLog(String key, Object... args) {
        BiConsumer<String, Object[]> sink = uiLogger;
        if (sink != null) sink.accept(key, args);
    }

    private final VideoConfig config;
    private final VideoUploadQueue uploadQueue;
    private final VideoRecordService recordService;
    private final VideoHttpServer httpServer;
    private final VideoDiskCleaner diskCleaner;
    private Thread diskCleanerThread;
    private boolean started;

    private VideoService() {
        this(VideoConfig.load());
    }

    /**
     * Creation order follows the dependencies: the upload queue comes first because the record
     * service and disk cleaner both receive it, and the HTTP server receives the record service.
     */
    VideoService(VideoConfig config) {
        this.config = config;
        this.uploadQueue = new VideoUploadQueue(config);
        this.recordService = new VideoRecordService(config, uploadQueue);
        this.httpServer = new VideoHttpServer(config, recordService);
        this.diskCleaner = new VideoDiskCleaner(config, uploadQueue);
    }

    /**
     * Created on first use with a config from VideoConfig.load(); synchronization keeps concurrent
     * first calls from building two instances.
     */
    public static synchronized VideoService get() {
        if (instance == null) {
            instance = new VideoService();
        }
        return instance;
    }

    public static synchronized boolean initialized() {
        return instance != null;
    }

    /**
     * 自检通过后启动各组件；已启动时直接返回 null。
     * 返回 null 表示已就绪，否则返回说明失败原因的 i18n key。
     */
    public synchronized String startWithCheck() {
        if (started) {
            return null;
        }
        // If any check below fails, started stays false, so a later call repeats the whole
        // sequence from the top.
        if (!config.uploadConfigured()) {
            return "video.check.missing";
        }
        String failure = checkConnection(config);
        if (failure != null) {
            // The log line always uses the zh-CN text, while the caller receives the key to
            // translate in its own locale.
            logger.warn("视频录制未启用: {}", I18n.textIn("zh-CN", "video.check." + failure));
            return "video.check." + failure;
        }
        // 本机 HTTP 服务启动失败时不能报告就绪
        if (!httpServer.start()) {
            return "video.check.localService";
        }
        // Runs before the record service, upload queue and cleaner thread are started.
        FfmpegRunner.killOrphanedCaptures(config.ffmpegPath());
        recordService.start();
        uploadQueue.start();
        // 线程结束后不能再次启动，每次启动新建清理线程
        if (diskCleanerThread == null) {
            diskCleanerThread = new Thread(diskCleaner, "video-disk-cleaner");
            diskCleanerThread.setDaemon(true);
            diskCleanerThread.start();
        }
        started = true;
        logger.info("视频录制服务已就绪，等待预览或录制作业");
        return null;
    }

    /**
     * Does not look at started, so it may run after a failed or missing start; clearing the thread
     * reference lets the next start create a fresh cleaner thread.
     */
    public synchronized void shutdown() {
        httpServer.stop();
        recordService.shutdown();
        uploadQueue.shutdown();
        if (diskCleanerThread != null) {
            diskCleanerThread.interrupt();
            diskCleanerThread = null;
        }
        started = false;
        logger.info("打包视频录制已停止");
    }

    public VideoConfig config() {
        return config;
    }

    public VideoRecordService recordService() {
        return recordService;
    }

    /**
     * 保存配置后尝试启动服务；返回值同 {@link #startWithCheck()}。
     */
    public synchronized String applyConfig(VideoConfig draft) throws IOException {
        // When the service is already running, startWithCheck returns null at once, so the newly
        // saved config is not probed in that case.
        recordService.saveConfig(draft);
        return startWithCheck();
    }

    /**
     * 用配置副本探测上传连通性：null=通过，否则返回失败原因
     * （调用方拼成 "video.check." 前缀的 i18n key）。
     */
    public String checkConnection(VideoConfig draft) {
        // Working on a snapshot keeps the 5-second timeout out of the caller's draft.
        VideoConfig probe = draft.snapshot();
        // 探测使用较短的超时，尽快给出结果
        probe.uploadTimeoutSeconds(5);
        return uploadQueue.probe(probe);
    }
}
