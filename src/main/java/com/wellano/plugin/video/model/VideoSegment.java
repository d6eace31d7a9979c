/*
 * Models one tracking window measured in System.nanoTime, which can span several captures when
 * recording restarts after a reconnect. attach links a segment and a Capture both ways so the
 * capture's slices stay needed, and close fills in the end time and shipment fields. Capture
 * converts nanoTime to media seconds using startedNanos, which observeClock can set once from
 * FFmpeg's reported progress.
 */
package com.wellano.plugin.video.model;

import com.wellano.plugin.video.config.VideoConfig;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * 一个运单的录像时间窗口（System.nanoTime 计时），可跨越一次或多次采集（断线重连后采集重新开始）。
 */
public class VideoSegment {
    /** 成片文件名中的时间格式 */
    public static final DateTimeFormatter FILE_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private final VideoConfig config;
    private final long startedNanos;
    LocalDateTime startedAt;
    private final List<Capture> sources = new ArrayList<>();
    private String wave = "";
    private boolean closed;
    private long endedNanos;
    private String trackingNo;
    private String watermark;
    private int orderType;

    public VideoSegment(VideoConfig config, long startedNanos) {
        this.config = config;
        this.startedNanos = startedNanos;
        // The wall-clock start is now minus the time elapsed since startedNanos; a window started
        // 3 s ago gets now minus 3 s.
        this.startedAt = LocalDateTime.now().minusNanos(System.nanoTime() - startedNanos);
    }

    /** 登记窗口内的采集，采集的源片在本窗口成片前保留。 */
    public void attach(Capture capture) {
        if (capture == null) {
            return;
        }
        // Attaching the same capture twice puts it in the list twice but in users only once, since
        // users is a set.
        sources.add(capture);
        capture.users.add(this);
    }

    public String wave() {
        return wave;
    }

    public void wave(String wave) {
        this.wave = wave;
    }

    public void close(long endedNanos, String trackingNo, String watermark, Integer orderType) {
        this.endedNanos = endedNanos;
        this.trackingNo = trackingNo;
        this.watermark = watermark;
        // A missing order type is stored as 0.
        this.orderType = orderType == null ? 0 : orderType;
        this.closed = true;
    }

    public boolean closed() {
        return closed;
    }

    public long startedNanos() {
        return startedNanos;
    }

    public long endedNanos() {
        return endedNanos;
    }

    public String trackingNo() {
        return trackingNo;
    }

    public String watermark() {
        return watermark;
    }

    public int orderType() {
        return orderType;
    }

    public VideoConfig config() {
        return config;
    }

    public LocalDateTime startedAt() {
        return startedAt;
    }

    public List<Capture> sources() {
        // The live list is returned, so callers see and can change the segment's own sources.
        return sources;
    }

    /**
     * 一次采集（一个 FFmpeg 采集进程及其切片目录）。媒体时间 0 对应 startedNanos（首帧时刻）。
     */
    public static class Capture {
        public final File directory;
        public final VideoConfig config;
        /**
         * These fields are volatile because they are read and written from different threads.
         */
        public volatile long startedNanos;
        public volatile long endedNanos;
        public volatile boolean closed;
        public volatile boolean clockReady;
        public volatile boolean recovered;
        /** 仍需要本采集切片的运单窗口 */
        public final Set<VideoSegment> users = ConcurrentHashMap.newKeySet();

        public Capture(File directory, VideoConfig config, long startedNanos) {
            this.directory = directory;
            this.config = config;
            this.startedNanos = startedNanos;
        }

        /** 给定 System.nanoTime 时刻在本次采集中的媒体时间（秒） */
        public double mediaTime(long nanos) {
            // With startedNanos 1_000_000_000 and nanos 3_500_000_000 this gives 2.5 s; times
            // before the start give negative values.
            return (nanos - startedNanos) / 1_000_000_000D;
        }

        /** 未观察到首帧时间时，按 FFmpeg 报告的媒体进度倒推采集起点。 */
        public void observeClock(long mediaMicros) {
            // Only the first observation counts; a stored start marked ready is never moved.
            if (clockReady) {
                return;
            }
            // Reported at nanoTime 10_000_000_000 with mediaMicros 2_000_000, the start becomes
            // 8_000_000_000.
            startedNanos = System.nanoTime() - TimeUnit.MICROSECONDS.toNanos(mediaMicros);
            clockReady = true;
        }
    }
}
