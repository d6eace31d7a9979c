/*
 * Periodically deletes recorded mp4 clips under the storage path, oldest first by modification
 * time, when they are older than the retention days or while usable space is below the threshold.
 * Each candidate is handed to the upload queue, which makes the final delete decision. The loop
 * re-runs after each check interval until the thread is interrupted.
 */
package com.wellano.plugin.video.service;

import com.wellano.plugin.video.config.VideoConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 录像磁盘清理：按检查间隔删除超过保存天数的录像，剩余空间低于阈值时从最旧的录像删起；
 * 每个文件都经上传队列判断，排队中或受保护的录像不删。线程被中断时结束。
 */
public class VideoDiskCleaner implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(VideoDiskCleaner.class);

    private final VideoConfig config;
    private final VideoUploadQueue uploadQueue;

    public VideoDiskCleaner(VideoConfig config, VideoUploadQueue uploadQueue) {
        this.config = config;
        this.uploadQueue = uploadQueue;
    }

    @Override
    public void run() {
        // A failed pass is logged and retried after the next sleep, so one bad pass never stops
        // the loop.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                clean();
            } catch (Exception e) {
                logger.error("录像磁盘清理失败", e);
            }
            try {
                // A zero or negative interval is raised to one minute so the loop cannot spin.
                Thread.sleep(TimeUnit.MINUTES.toMillis(Math.max(1, config.diskCheckMinutes())));
            } catch (InterruptedException e) {
                // Catching the exception clears the interrupt flag, so the method returns instead
                // of looping again.
                return;
            }
        }
    }

    private void clean() {
        File root = new File(config.storagePath());
        List<File> clips = new ArrayList<>();
        collect(root, clips);
        clips.sort(Comparator.comparingLong(File::lastModified));
        // With retention days of zero or less the cutoff is Long.MIN_VALUE, so no clip counts as
        // expired and only the space rule deletes.
        long expiredBefore = config.maxStorageDays() > 0
                ? System.currentTimeMillis() - TimeUnit.DAYS.toMillis(config.maxStorageDays()) : Long.MIN_VALUE;
        // For example, a threshold of 5 becomes 5 × 1024³ = 5,368,709,120 bytes; the long literals
        // keep the product in long arithmetic.
        long thresholdBytes = config.diskThresholdGb() * 1024L * 1024L * 1024L;
        int deleted = 0;
        for (File clip : clips) {
            if (Thread.currentThread().isInterrupted()) return;
            boolean expired = clip.lastModified() < expiredBefore;
            // Usable space is read again for every clip, so space-driven deletion stops as soon as
            // the threshold is met.
            if (!expired && root.getUsableSpace() >= thresholdBytes) continue;
            if (uploadQueue.deleteIfRecyclable(clip)) {
                deleted++;
                logger.info("清理录像: {}, 原因={}", clip.getAbsolutePath(), expired ? "超过保存天数" : "磁盘空间不足");
            }
        }
        if (deleted > 0) logger.info("录像磁盘清理完成, 删除={}", deleted);
        if (root.isDirectory() && root.getUsableSpace() < thresholdBytes) {
            logger.warn("录像目录剩余空间仍低于 {}GB，剩余录像均在排队或受保护: {}", config.diskThresholdGb(), root.getAbsolutePath());
        }
    }

    /** 只收集录像目录下的 mp4；跳过以点开头的切片、任务和发布中文件。 */
    private void collect(File directory, List<File> clips) {
        File[] children = directory.listFiles();
        // listFiles returns null for a missing, unreadable or non-directory path, which yields no
        // clips.
        if (children == null) return;
        for (File child : children) {
            // Dot-prefixed directories are skipped whole, including the preview's ".video-preview"
            // working area.
            if (child.getName().startsWith(".")) continue;
            if (child.isDirectory()) {
                collect(child, clips);
            } else if (child.isFile() && child.getName().toLowerCase().endsWith(".mp4")) {
                clips.add(child);
            }
        }
    }
}
