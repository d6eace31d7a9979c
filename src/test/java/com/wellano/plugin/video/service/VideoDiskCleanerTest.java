/*
 * Runs single passes of VideoDiskCleaner over a temporary storage tree of 16-byte clips with
 * back-dated modification times. It checks which clips the age limit and the low-disk threshold
 * delete, and which stay because they are queued, protected, recent or inside .video-slices.
 */
package com.wellano.plugin.video.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellano.plugin.video.config.VideoConfig;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VideoDiskCleanerTest {

    @TempDir
    Path dir;

    /**
     * Moves the modification time back by ageDays. The assertion fails at once if the file system
     * refuses the change.
     */
    private File clip(String path, int ageDays) throws Exception {
        File file = dir.resolve("video").resolve(path).toFile();
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), new byte[16]);
        assertTrue(file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(ageDays)));
        return file;
    }

    /**
     * The queue file lives in the temporary folder, so the test never reads or changes a real
     * upload queue.
     */
    private VideoConfig config(int maxDays, int thresholdGb) {
        VideoConfig config = VideoConfig.loadDefaults();
        config.storagePath(dir.resolve("video").toString());
        config.queueFile(dir.resolve("queue.properties").toFile());
        config.maxStorageDays(maxDays);
        config.diskThresholdGb(thresholdGb);
        return config;
    }

    /** 运行一轮清理：线程启动后首轮立即执行，随后中断结束。 */
    private void cleanOnce(VideoConfig config, VideoUploadQueue queue, File awaitGone) throws Exception {
        Thread thread = new Thread(new VideoDiskCleaner(config, queue));
        thread.start();
        long deadline = System.currentTimeMillis() + 5000;
        while (awaitGone.exists() && System.currentTimeMillis() < deadline) Thread.sleep(20);
        thread.interrupt();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    void deletesExpiredClipsButKeepsQueuedProtectedAndRecent() throws Exception {
        VideoConfig config = config(7, 0);
        // Two 30-day-old clips against a 7-day limit, one under a wave folder and one directly
        // under a day folder; both must go.
        File old = clip("Wave_W1/2024-01-01/T1.mp4", 30);
        File oldDay = clip("2024-01-01/T2.mp4", 30);
        // Only one day old, inside the 7-day limit.
        File recent = clip("Wave_W1/2099-01-01/T3.mp4", 1);
        File queued = clip("2024-01-01/T4.mp4", 30);
        File guarded = clip("2024-01-01/T5.mp4", 30);
        // Just as old as the deleted clips, but the test expects files under .video-slices to be
        // left alone.
        File slice = clip(".video-slices/x/slice_00000001.mp4", 30);
        VideoUploadQueue queue = new VideoUploadQueue(config);
        // Queued and protected clips are old enough to delete, yet must survive.
        queue.enqueue(queued, "T4", 0);
        queue.protect(guarded);

        cleanOnce(config, queue, oldDay);

        assertFalse(old.exists());
        assertFalse(oldDay.exists());
        assertTrue(recent.exists());
        assertTrue(queued.exists());
        assertTrue(guarded.exists());
        assertTrue(slice.exists());
    }

    @Test
    void lowDiskDeletesEveryRecyclableClipWhenRetentionIsOff() throws Exception {
        // 阈值远大于任何磁盘：空间始终不足，可回收的录像全部删除
        VideoConfig config = config(0, Integer.MAX_VALUE);
        // Zero days old with retention off, so only the disk threshold can remove it.
        File newest = clip("2099-01-01/T1.mp4", 0);
        File queued = clip("2099-01-01/T2.mp4", 2);
        VideoUploadQueue queue = new VideoUploadQueue(config);
        queue.enqueue(queued, "T2", 0);

        cleanOnce(config, queue, newest);

        assertFalse(newest.exists());
        assertTrue(queued.exists());
    }
}
