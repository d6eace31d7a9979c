/*
 * Runs a standalone settings preview: start creates a private working directory, launches capture,
 * polls until the capture clock is ready or a timeout passes, then opens a preview encoder whose
 * frames go to the listener. A watcher thread reopens the encoder when the runner reports it
 * unhealthy, while previewSize and pauseDisplay restart or stop it on window changes. Mutable
 * state is guarded by this object's monitor; stopped is volatile so the waits in start and watch
 * can read it without the lock. stop is used both for shutdown and for every failure path in
 * start.
 */
package com.wellano.plugin.video.service;

import com.wellano.plugin.common.concurrent.NamedThreadFactory;
import com.wellano.plugin.video.config.VideoConfig;
import com.wellano.plugin.video.ffmpeg.FfmpegRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 设置窗口在没有录制会话时的独立预览：以保护模式启动采集（不写切片），
 * 采集时钟就绪后启动预览编码，经 {@link VideoRecordService#readFrames} 交付 JPEG 帧。
 */
public class VideoPreview {

    private static final Logger logger = LoggerFactory.getLogger(VideoPreview.class);

    private final VideoConfig config;
    private final FfmpegRunner runner;
    private File directory;
    private Process capture;
    private Process previewProcess;
    private VideoRecordService.FrameListener listener;
    private Thread watcher;
    private volatile boolean stopped;
    private boolean paused;
    private int width = 960;
    private int height = 540;
    private long nextOpenNanos;

    public VideoPreview(VideoConfig draft) {
        this.config = draft.snapshot();
        this.runner = new FfmpegRunner(config);
    }

    /** 启动采集并等待首帧，随后打开预览；失败时返回 false 并释放资源。 */
    public boolean start(VideoRecordService.FrameListener listener) {
        Process process;
        try {
            synchronized (this) {
                this.listener = listener;
                // The random UUID gives each preview its own directory, so stop can delete it
                // without touching another instance's files.
                directory = new File(config.storagePath(), ".video-preview/" + UUID.randomUUID());
                Files.createDirectories(directory.toPath());
                capture = runner.startRecord(config.inputs(), new File(directory, "slice_%08d.mkv"), true);
                // A local copy lets the unlocked wait below keep using the process even if stop
                // clears capture meanwhile.
                process = capture;
                if (process == null) {
                    stop();
                    return false;
                }
            }
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(config.previewOpenTimeoutSeconds());
            // The wait runs outside the lock so a concurrent stop can take the monitor; it polls
            // every 20 ms until the deadline.
            while (!stopped && process.isAlive() && runner.captureClockPending() && System.nanoTime() < deadline) {
                Thread.sleep(20);
            }
            synchronized (this) {
                // All three conditions are rechecked under the lock, because the wait may have
                // ended on stop, process exit or timeout.
                if (stopped || !process.isAlive() || runner.captureClockPending()) {
                    logger.warn("预览采集未收到画面, inputs={}", config.inputs());
                    stop();
                    return false;
                }
                openPreview();
                if (previewProcess == null) {
                    stop();
                    return false;
                }
                watcher = new NamedThreadFactory("video-preview-watch").newThread(this::watch);
                watcher.start();
            }
            logger.info("设置预览已启动, inputs={}", config.inputs());
            return true;
        } catch (InterruptedException e) {
            // Restores the interrupt status that Thread.sleep cleared, so the caller still sees
            // it.
            Thread.currentThread().interrupt();
            stop();
            return false;
        } catch (IOException e) {
            logger.error("创建预览工作目录失败", e);
            stop();
            return false;
        }
    }

    private void openPreview() {
        // Each open pushes the next allowed reopen 3 seconds ahead; an open at time t lets the
        // watcher reopen no earlier than t + 3 s.
        nextOpenNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
        previewProcess = runner.startPreview(width, height);
        if (previewProcess != null) {
            VideoRecordService.readFrames(previewProcess, listener);
        }
    }

    /** 预览输出中断或持续落后时重新打开预览，采集保持运行。 */
    private void watch() {
        while (!stopped) {
            synchronized (this) {
                // No reopen happens while paused or after capture has died, because only the
                // encoder is restarted here.
                if (!stopped && !paused && capture.isAlive() && System.nanoTime() >= nextOpenNanos
                        && !runner.previewHealthy()) {
                    openPreview();
                }
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // stop interrupts this thread, which ends the watcher during its sleep.
                return;
            }
        }
    }

    public synchronized void previewSize(int width, int height) {
        // An unchanged size returns early so the encoder is not restarted needlessly.
        if (this.width == width && this.height == height) {
            return;
        }
        this.width = width;
        this.height = height;
        // While paused only the fields change; openPreview reads width and height, so the new size
        // takes effect on resume.
        if (!stopped && !paused && previewProcess != null) {
            openPreview();
        }
    }

    /** 窗口最小化时停止预览编码，恢复后重新打开；采集不中断。 */
    public synchronized void pauseDisplay(boolean paused) {
        // The flag is stored even when no encoder is running, so the watcher's later checks still
        // honour it.
        this.paused = paused;
        if (stopped || previewProcess == null) {
            return;
        }
        if (paused) {
            runner.stopPreview();
        } else {
            openPreview();
        }
    }

    public int[] sourceSize() {
        return runner.sourceSize();
    }

    public boolean audioAvailable() {
        return runner.audioAvailable();
    }

    /** 停止预览与采集并删除工作目录。 */
    public void stop() {
        // Setting stopped before taking the lock lets the wait in start and the watcher loop exit
        // without the monitor.
        stopped = true;
        Thread current = watcher;
        if (current != null) {
            current.interrupt();
        }
        synchronized (this) {
            runner.stopPreview();
            FfmpegRunner.stop(capture);
            runner.close();
            capture = null;
            previewProcess = null;
            if (directory != null) {
                try (Stream<Path> paths = Files.walk(directory.toPath())) {
                    // Reverse path order removes files before their parent directories.
                    paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                } catch (IOException e) {
                    logger.warn("预览工作目录未能删除: {}", directory.getAbsolutePath());
                }
                // Clearing the field makes a second stop skip the directory walk.
                directory = null;
            }
        }
    }
}
