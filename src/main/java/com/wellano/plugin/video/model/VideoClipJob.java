/*
 * Holds a closed tracking window waiting to be cut into a clip and persists it as job.properties
 * in its own directory so the work survives a restart. create stamps a new job; persist writes the
 * window, shipment fields and each capture's directory, start, clock flag and end; load reads them
 * back and rebuilds the segment and captures. Captures are shared through the caller's map keyed
 * by directory, so jobs loaded with the same map point at the same Capture. The published flag is
 * written to the file so a finished job is not cut again, and relocate rewrites the file only
 * while unpublished.
 */
package com.wellano.plugin.video.model;

import com.wellano.plugin.video.config.VideoConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * 已收口、等待裁剪的运单录像任务。job.properties 记录时间窗口、源采集及其时钟，程序重启后据此继续成片。
 */
public class VideoClipJob {
    private static final String FILE = "job.properties";

    public final VideoSegment segment;
    /** 任务工作目录 */
    public final File directory;
    /** 成片文件 */
    public volatile File target;
    public volatile boolean processing;
    public volatile boolean failed;
    /**
     * Wall-clock milliseconds at creation, stored in the file so the value is kept across
     * restarts.
     */
    public final long queuedAt;
    private volatile boolean published;

    private VideoClipJob(VideoSegment segment, File directory, File target, long queuedAt) {
        this.segment = segment;
        this.directory = directory;
        this.target = target;
        this.queuedAt = queuedAt;
    }

    public static VideoClipJob create(VideoSegment segment, File directory, File target) {
        return new VideoClipJob(segment, directory, target, System.currentTimeMillis());
    }

    /**
     * 从任务清单重建窗口及其采集；同一采集目录只建一个采集对象，标记为已恢复、已关闭。
     */
    public static VideoClipJob load(File directory, VideoConfig config,
                                    Map<File, VideoSegment.Capture> recovered) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(directory, FILE))) {
            properties.load(in);
        }
        // The constructor derives startedAt from the current time; the next line replaces it with
        // the stored value.
        VideoSegment segment = new VideoSegment(config, Long.parseLong(properties.getProperty("startedNanos")));
        segment.startedAt = LocalDateTime.parse(properties.getProperty("startedAt"));
        segment.wave(properties.getProperty("wave"));
        // persist always writes orderType as an int, so the stored value is numeric; closing also
        // records the end time and shipment fields.
        segment.close(Long.parseLong(properties.getProperty("endedNanos")), properties.getProperty("trackingNo"),
                properties.getProperty("watermark"), Integer.valueOf(properties.getProperty("orderType")));
        int count = Integer.parseInt(properties.getProperty("captures"));
        for (int i = 0; i < count; i++) {
            String key = "capture." + i + ".";
            File folder = new File(properties.getProperty(key + "directory"));
            long started = Long.parseLong(properties.getProperty(key + "startedNanos"));
            // Every job loaded with the same map gets the same Capture for a folder, so its users
            // set collects all of them.
            VideoSegment.Capture source = recovered.get(folder);
            if (source == null) {
                source = new VideoSegment.Capture(folder, config, started);
                // 记录时仍在采集的连接一直录到程序停止，结束点以运单窗口为准
                source.endedNanos = Long.MAX_VALUE;
                source.recovered = true;
                source.closed = true;
                recovered.put(folder, source);
            }
            // A stored start is adopted only when it was clock-ready and the shared object is not
            // yet ready, so the first job with a ready clock sets it and later ones leave it.
            if (Boolean.parseBoolean(properties.getProperty(key + "clockReady")) && !source.clockReady) {
                source.startedNanos = started;
                source.clockReady = true;
            }
            if (properties.containsKey(key + "endedNanos")) {
                source.endedNanos = Long.parseLong(properties.getProperty(key + "endedNanos"));
            }
            // Links both ways: the segment lists the capture and the capture's users gains the
            // segment.
            segment.attach(source);
        }
        VideoClipJob job = new VideoClipJob(segment, directory, new File(properties.getProperty("target")),
                Long.parseLong(properties.getProperty("queuedAt")));
        job.published = Boolean.parseBoolean(properties.getProperty("published"));
        return job;
    }

    /** 写入任务清单（先写临时文件再替换）。 */
    public void persist() throws IOException {
        Properties properties = new Properties();
        properties.setProperty("startedNanos", Long.toString(segment.startedNanos()));
        properties.setProperty("endedNanos", Long.toString(segment.endedNanos()));
        properties.setProperty("startedAt", segment.startedAt().toString());
        properties.setProperty("trackingNo", segment.trackingNo());
        properties.setProperty("watermark", segment.watermark());
        properties.setProperty("orderType", Integer.toString(segment.orderType()));
        properties.setProperty("wave", segment.wave());
        List<VideoSegment.Capture> sources = segment.sources();
        properties.setProperty("captures", Integer.toString(sources.size()));
        for (int i = 0; i < sources.size(); i++) {
            VideoSegment.Capture source = sources.get(i);
            String key = "capture." + i + ".";
            properties.setProperty(key + "directory", source.directory.getAbsolutePath());
            properties.setProperty(key + "startedNanos", Long.toString(source.startedNanos));
            properties.setProperty(key + "clockReady", Boolean.toString(source.clockReady));
            // Only closed captures store an end; on load others keep Long.MAX_VALUE.
            if (source.closed) {
                properties.setProperty(key + "endedNanos", Long.toString(source.endedNanos));
            }
        }
        properties.setProperty("target", target.getAbsolutePath());
        properties.setProperty("queuedAt", Long.toString(queuedAt));
        properties.setProperty("published", Boolean.toString(published));
        Files.createDirectories(directory.toPath());
        File temp = new File(directory, FILE + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            properties.store(out, "video clip job");
        }
        // Writing to a temporary file and then moving it atomically over the old one means
        // job.properties is either the old or the new complete content.
        Files.move(temp.toPath(), new File(directory, FILE).toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    public boolean isPublished() {
        return published;
    }

    /** 成片已发布，记入清单，重启后不再重复裁剪。 */
    public void published() throws IOException {
        // The flag is set before writing, so the saved file records the job as published.
        published = true;
        persist();
    }

    /** 改变成片位置及波次；已发布的任务不再需要清单。 */
    public void relocate(File target, String wave) throws IOException {
        this.target = target;
        segment.wave(wave);
        // A published job's file is not rewritten, so its stored target and wave keep their
        // earlier values.
        if (!published) {
            persist();
        }
    }
}
