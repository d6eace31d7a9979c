/*
 * Records a local camera continuously with FFmpeg and turns API-marked time windows into finished
 * clips. startRecord opens a session and a VideoSegment on the System.nanoTime clock. launch
 * starts one capture process that writes rolling slices into a fresh directory under
 * storagePath/.video-slices. stopRecord closes the window, persists it as a VideoClipJob and hands
 * it to a single clip thread, which waits for covering slices, trims and watermarks them,
 * concatenates restarts and publishes the result for upload. A watcher thread restarts stalled
 * capture, probes cameras, ends over-long sessions and cleans slice directories, and a separate
 * preview process streams JPEG frames to an optional listener. Mutable state is guarded by the
 * instance monitor, and start must run before any of this happens.
 */
package com.wellano.plugin.video.service;

import com.wellano.plugin.common.concurrent.NamedThreadFactory;
import com.wellano.plugin.common.i18n.I18n;
import com.wellano.plugin.common.i18n.I18nException;
import com.wellano.plugin.common.util.JSONUtil;
import com.wellano.plugin.video.config.VideoConfig;
import com.wellano.plugin.video.ffmpeg.FfmpegRunner;
import com.wellano.plugin.video.ffmpeg.LocalCameraFinder;
import com.wellano.plugin.video.model.VideoClipJob;
import com.wellano.plugin.video.model.VideoSegment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地视频录制与切片服务，负责 FFmpeg 采集、预览、成片提交和任务恢复。
 * 业务运单只记录时间窗口。
 */
public class VideoRecordService {

    private static final Logger logger = LoggerFactory.getLogger(VideoRecordService.class);
    /**
     * Formats lastApiStart for statusJson; the status falls back to a fixed zero timestamp while
     * no session has ever started.
     */
    private static final DateTimeFormatter API_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * Stands in for a blank tracking number, and for windows closed by stopEnd, shutdown or the
     * length limit; such clips are never queued for upload, and submit drops them when shorter
     * than one preview frame.
     */
    public static final String EMPTY_TRACKING_NO = "tracking_no_empty";

    private final VideoConfig config;
    private final VideoUploadQueue uploadQueue;
    // 单线程依次处理录像任务
    private ExecutorService clipExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("video-clip"));
    /**
     * Runs preview launches off the caller's thread, so starting the preview process happens
     * outside the monitor.
     */
    private ExecutorService previewExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("video-live-preview"));
    /**
     * Set while a preview launch is queued or running, so ensurePreview schedules at most one at a
     * time; the task clears it in its finally block.
     */
    private final AtomicBoolean previewOpening = new AtomicBoolean();
    /**
     * Gates start so repeated calls do nothing, and keeps the watch loop alive until shutdown
     * clears it.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * Every capture still known to this run, including closed ones whose slices a pending window
     * or job needs; cleanup keeps any directory whose capture is open or still has users.
     */
    private final List<VideoSegment.Capture> captures = new ArrayList<>();
    /**
     * Jobs not yet completed, keyed by their window in insertion order; statusJson counts them and
     * complete removes them.
     */
    private final Map<VideoSegment, VideoClipJob> clipJobs = new LinkedHashMap<>();
    /**
     * Cleared when the job directory or any job in it cannot be read; prune and
     * cleanIdleCaptureDirs then delete nothing, so source slices that such a job may need survive.
     */
    private boolean jobsReadable = true;
    /**
     * recordProcess, activeRunner and capture describe the one live capture; launch sets all three
     * and stopProcess clears all three.
     */
    private volatile Process recordProcess;
    private volatile FfmpegRunner activeRunner;
    private volatile VideoSegment.Capture capture;
    /**
     * Per-input online flag from device enumeration; it is a concurrent map because statusJson
     * iterates it without the monitor.
     */
    private final Map<String, Boolean> cameraStates = new ConcurrentHashMap<>();
    /**
     * Throttles cleanIdleCaptureDirs to once a minute.
     */
    private volatile long nextCacheCleanNanos;

    private volatile FrameListener frameListener;
    /**
     * Incremented whenever the current preview becomes stale (listener removed, size changed);
     * preview tasks and frame callbacks capture the value and drop their work if it moved.
     */
    private volatile long previewVersion;
    private int previewWidth = 960;
    private int previewHeight = 540;
    /**
     * Earliest time ensurePreview may try another launch; it is set three seconds ahead after each
     * attempt and reset to zero to force an immediate try.
     */
    private long nextPreviewNanos;
    private long nextMetricsNanos;
    private volatile boolean cameraConnected;
    private volatile boolean sessionActive;
    /**
     * While set, startRecord refuses and the watcher skips all capture upkeep; releasePreview
     * clears it.
     */
    private boolean previewReserved;
    /**
     * softwareFallback and reducedCapture are applied to the snapshot in launch. A missing first
     * frame or a stall sets them, and only a changed capture configuration in saveConfig clears
     * them.
     */
    private boolean softwareFallback;
    private boolean reducedCapture;
    /**
     * The open window for the current order; it is null whenever no session is active.
     */
    private VideoSegment segment;
    private volatile String watermark = "";
    private volatile String outputFile = "";
    /**
     * Jobs created since the last startRecord; stopEnd moves exactly these into the wave
     * directory.
     */
    private final List<VideoClipJob> sessionJobs = new ArrayList<>();
    private String lastTrackingNo = "";
    /**
     * lastApiStart is wall time for the status view, and apiStartedNanos is the monotonic start
     * used by rotateIfTooLong.
     */
    private volatile LocalDateTime lastApiStart;
    private long apiStartedNanos;

    /**
     * Time of the last advance in out_time_us; the watcher treats a long gap as a stall.
     */
    private volatile long lastProgressNanos;
    /**
     * Starts at -1 so the first positive progress value after a launch counts as progress.
     */
    private long lastProgressValue = -1;
    /**
     * Backoff before the watcher relaunches capture during a session; it is always at least one
     * second.
     */
    private long nextLaunchNanos;
    /**
     * Spaces idle camera probes ten seconds apart.
     */
    private long nextProbeNanos;
    /**
     * Spaces device enumeration ten seconds apart; zero forces the next call to enumerate.
     */
    private long nextCameraStateNanos;
    private Thread watcher;
    /**
     * These flags log a missing input or missing FFmpeg program once, until launch gets past that
     * check again.
     */
    private boolean missingInputLogged;
    private boolean missingProgramLogged;

    public VideoRecordService(VideoConfig config, VideoUploadQueue uploadQueue) {
        this.config = config;
        this.uploadQueue = uploadQueue;
    }

    /**
     * A null listener bumps previewVersion so in-flight launches and frame callbacks discard their
     * output, and it stops the preview process. A new listener clears the retry delay and tries to
     * open a preview at once; if capture has no clock yet, ensurePreview returns and the watcher
     * retries every pass.
     */
    public synchronized void frameListener(FrameListener listener) {
        frameListener = listener;
        if (listener == null) {
            previewVersion++;
            if (activeRunner != null) activeRunner.stopPreview();
        } else {
            nextPreviewNanos = 0;
            ensurePreview();
        }
    }

    public synchronized String lastTrackingNo() {
        return lastTrackingNo;
    }

    /**
     * Only the first call after construction or shutdown passes the compare-and-set. shutdown
     * stops both executors, so both are recreated when the clip executor is found shut down.
     */
    public synchronized void start() {
        if (running.compareAndSet(false, true)) {
            // 停止后再次启动时线程池已关闭，需新建
            if (clipExecutor.isShutdown()) {
                clipExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("video-clip"));
                previewExecutor = Executors.newSingleThreadExecutor(new NamedThreadFactory("video-live-preview"));
            }
            // Persisted jobs are queued before the watcher starts, so the clip thread resumes them
            // ahead of any new window.
            recoverJobs();
            // Reports connected whenever inputs are configured, until progress or the first idle
            // probe replaces the value.
            cameraConnected = !config.inputs().isEmpty();
            nextCameraStateNanos = 0;
            watcher = new NamedThreadFactory("video-watch").newThread(this::watch);
            watcher.start();
        }
    }

    /**
     * Not synchronized as a whole: queued clip tasks take the monitor in prepareJob and complete,
     * so holding it while awaiting termination would stall them until the timeout.
     */
    public void shutdown() {
        running.set(false);
        if (watcher != null) {
            watcher.interrupt();
        }
        synchronized (this) {
            // Closes and submits the open window before the clip executor stops accepting tasks,
            // so that window is still processed.
            finishSession();
            previewExecutor.shutdownNow();
        }
        clipExecutor.shutdown();
        try {
            if (!clipExecutor.awaitTermination(20, TimeUnit.SECONDS)) {
                clipExecutor.shutdownNow();
                // Unfinished jobs keep their job.properties and source slices, and recoverJobs
                // queues them again on the next start.
                logger.warn("录像处理尚未完成，已保留源片及任务清单");
            }
        } catch (InterruptedException e) {
            clipExecutor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    public synchronized String startRecord() {
        return startRecord("");
    }

    /**
     * Refuses when a session is running, a preview holds the camera or no input is selected.
     * Otherwise it opens a window at the current nanoTime with the given wave and clears
     * sessionJobs.
     */
    public synchronized String startRecord(String wave) {
        if (sessionActive) {
            return response("400", I18n.text("record.alreadyActive"));
        }
        if (previewReserved) {
            return response("400", I18n.text("record.closePreview"));
        }
        if (config.inputs().isEmpty()) {
            return response("400", I18n.text("record.selectLocal"));
        }
        sessionActive = true;
        lastApiStart = LocalDateTime.now();
        apiStartedNanos = System.nanoTime();
        // The window is opened before launch, so a capture started below attaches itself to it.
        segment = newSegment(System.nanoTime());
        segment.wave(wave);
        sessionJobs.clear();
        // A capture that is still alive is reused without waiting for a frame.
        if (recordProcess == null || !recordProcess.isAlive()) {
            boolean opened = launch() && awaitFirstFrame();
            // One retry with software encoding and the lighter capture mode. Once reducedCapture
            // is set, later failures return at once until saveConfig resets it.
            if (!opened && !reducedCapture) {
                stopProcess();
                softwareFallback = true;
                reducedCapture = true;
                logger.warn("本次启动未收到画面，改用软件编码及较轻的采集模式重试");
                opened = launch() && awaitFirstFrame();
            }
            if (!opened) {
                sessionActive = false;
                // complete detaches the abandoned window from its captures so prune can free them.
                complete(segment);
                segment = null;
                stopProcess();
                cameraConnected = false;
                return response("400", I18n.text("status.noLocalFrames"));
            }
        }
        logger.info("开始录制作业");
        return response("200", I18n.text("record.started"));
    }

    public synchronized String stopRecord(String trackingNo, String requestWatermark) {
        return stopRecord(trackingNo, requestWatermark, null);
    }

    public synchronized boolean sessionActive() {
        return sessionActive;
    }

    /**
     * Blank values fall back: a tracking number of "  SF1 " with a null watermark gives both as
     * "SF1"; a blank number gives EMPTY_TRACKING_NO, which also becomes the watermark.
     */
    public synchronized String stopRecord(String trackingNo, String requestWatermark, Integer orderType) {
        if (!sessionActive || segment == null || segment.closed()) {
            return response("400", I18n.text("record.none"));
        }
        String no = trackingNo == null || trackingNo.trim().isEmpty() ? EMPTY_TRACKING_NO : trackingNo.trim();
        String mark = requestWatermark == null || requestWatermark.trim().isEmpty() ? no : requestWatermark.trim();
        long boundary = System.nanoTime();
        VideoSegment closing = segment;
        closing.close(boundary, no, mark, orderType);
        watermark = mark;
        lastTrackingNo = no;
        // With autoRecord the next window starts at the very nanoTime that closed this one and
        // inherits its wave, so back-to-back orders leave no gap; without it the session and
        // capture end.
        if (config.autoRecord()) {
            segment = newSegment(boundary);
            segment.wave(closing.wave());
        } else {
            segment = null;
            sessionActive = false;
            stopProcess();
        }
        // Session state has already moved on when submit runs, so a failed submit returns 400
        // while the closed window stays registered, with its job, if one was created, marked
        // failed.
        if (!submit(closing)) {
            return response("400", I18n.text("error.operation"));
        }
        logger.info("结束运单录制, trackingNo={}", no);
        return response("200", I18n.text("record.accepted"));
    }

    /**
     * Closes the open window under the empty tracking number, then moves this session's clips into
     * the wave folder; a failure in either step gives 400.
     */
    public synchronized String stopEnd(String wave) {
        boolean accepted = finishSession();
        if (!archiveWaveFiles(wave)) {
            accepted = false;
        }
        logger.info("录制作业已结束, wave={}", wave);
        return response(accepted ? "200" : "400",
                I18n.text(accepted ? "record.ended" : "error.operation"));
    }

    /**
     * Reads volatile fields and the concurrent camera map without the monitor; only the clipJobs
     * counts take it, because that map is a plain LinkedHashMap.
     */
    public String statusJson() {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("cameraConnected", cameraConnected);
        status.put("state", sessionActive ? "AlwaysRecording" : "Idle");
        status.put("watermark", watermark);
        LocalDateTime started = lastApiStart;
        status.put("lastApiStart", started == null ? "0001-01-01T00:00:00" : started.format(API_TIME));
        status.put("outputFile", outputFile);
        List<Map<String, Object>> cameras = new ArrayList<>();
        cameraStates.forEach((name, connected) -> {
            Map<String, Object> camera = new LinkedHashMap<>();
            camera.put("name", name);
            camera.put("connected", connected);
            cameras.add(camera);
        });
        status.put("cameras", cameras);
        status.putAll(uploadQueue.stats());
        synchronized (this) {
            // A job counts as pending while neither processing nor failed.
            status.put("pendingClips", clipJobs.values().stream().filter(job -> !job.processing && !job.failed).count());
            status.put("processingClips", clipJobs.values().stream().filter(job -> job.processing).count());
            status.put("failedClips", clipJobs.values().stream().filter(job -> job.failed).count());
            // With no jobs the oldest time defaults to now, so the age reads zero.
            long oldest = clipJobs.values().stream().mapToLong(job -> job.queuedAt).min().orElse(System.currentTimeMillis());
            status.put("oldestClipSeconds", Math.max(0, (System.currentTimeMillis() - oldest) / 1000));
        }
        return JSONUtil.objectToJson(status);
    }

    /**
     * Changes that affect capture are refused during a session.
     */
    public synchronized void saveConfig(VideoConfig draft) throws IOException {
        boolean captureChanged = !config.sameCapture(draft);
        if (sessionActive && captureChanged) {
            throw new IOException(new I18nException("error.activeSave"));
        }
        // Storing comes before stopping capture or applying the draft, so if it throws, the
        // running configuration and capture stay as they were.
        draft.storeChecked();
        if (captureChanged) {
            stopProcess();
        }
        config.apply(draft);
        // New capture settings get a clean start: hardware encoding and full capture mode again,
        // plus immediate probe, enumeration and launch timers.
        if (captureChanged) {
            softwareFallback = false;
            reducedCapture = false;
            nextProbeNanos = 0;
            nextCameraStateNanos = 0;
            nextLaunchNanos = 0;
            cameraStates.clear();
        }
    }

    /**
     * Returns true when a session is active and reserves nothing. Otherwise it stops the local
     * capture, and the watcher leaves capture alone until releasePreview.
     */
    public synchronized boolean reservePreview(VideoConfig draft) {
        if (sessionActive) return true;

        previewReserved = true;
        stopProcess();
        return false;
    }

    /**
     * The listener is dropped first, so the preview is invalidated before the watcher resumes
     * capture upkeep.
     */
    public synchronized void releasePreview() {
        frameListener(null);
        previewReserved = false;
    }

    /**
     * The boundary is in System.nanoTime units, and the current capture, if any, becomes the
     * window's first source.
     */
    private VideoSegment newSegment(long boundary) {
        VideoSegment result = new VideoSegment(config, boundary);
        result.attach(capture);
        return result;
    }

    /**
     * A blank wave means nothing to move and counts as success. Each job is handled under its own
     * lock, which publishClip also takes, so a clip cannot be published halfway through a move.
     */
    private boolean archiveWaveFiles(String wave) {
        if (wave == null || wave.trim().isEmpty()) {
            return true;
        }

        boolean archived = true;
        for (VideoClipJob job : sessionJobs) {
            synchronized (job) {
                File file = job.target;
                boolean published = job.isPublished();

                // A published job whose file is gone from disk is skipped.
                if (published && !file.isFile()) {
                    continue;
                }

                String previousWave = job.segment.wave();
                boolean relocated = false;

                try {
                    File destDir = clipDirectory(job.segment.config(), wave.trim(), job.segment.startedAt().toLocalDate().toString());
                    File dest = new File(destDir, file.getName());
                    if (!dest.equals(file)) {
                        // protect comes before the move and release after it for published clips;
                        // unpublished clips stay protected until publishClip releases the new
                        // target.
                        uploadQueue.protect(file);

                        // The job's target and wave change before the physical move, so a clip not
                        // produced yet is later published straight into the wave folder.
                        job.relocate(dest, wave.trim());
                        relocated = true;
                        // The move and rekey run under the upload queue's monitor, so other queue
                        // operations synchronized on it never see the file at one path and its
                        // entry at the other.
                        synchronized (uploadQueue) {
                            if (file.isFile()) {
                                Files.createDirectories(destDir.toPath());
                                Files.move(file.toPath(), dest.toPath());
                            }
                            uploadQueue.rekey(file.getAbsolutePath(), dest);
                            if (published) {
                                uploadQueue.release(dest);
                            }
                        }

                        if (file.getAbsolutePath().equals(outputFile)) {
                            outputFile = dest.getAbsolutePath();
                        }
                        logger.info("录像任务归入波次目录: {}", dest.getAbsolutePath());
                    }
                } catch (Exception e) {
                    archived = false;
                    // Restores the job's old target and wave; a failure while restoring is
                    // attached to the original exception.
                    if (relocated) {
                        try {
                            job.relocate(file, previousWave);
                        } catch (IOException restoreFailure) {
                            e.addSuppressed(restoreFailure);
                        }
                    }
                    if (published) {
                        uploadQueue.release(file);
                    }
                    logger.warn("归档波次目录失败，保留原录像及任务: {}", file.getAbsolutePath(), e);
                }
            }
        }

        return archived;
    }

    /**
     * Used by stopEnd, shutdown and the length limit. It always ends the session and stops
     * capture; with no window the result is true, and otherwise it is the result of submitting the
     * closed window.
     */
    private boolean finishSession() {
        long boundary = System.nanoTime();
        VideoSegment closing = segment;
        segment = null;
        sessionActive = false;
        if (closing != null && !closing.closed()) closing.close(boundary, EMPTY_TRACKING_NO, EMPTY_TRACKING_NO, null);
        // Stopping before submitting marks the capture closed with its end time, so the clip
        // thread's awaitSlices returns without waiting for slices that will never come.
        stopProcess();
        return closing == null || !closing.closed() || submit(closing);
    }

    /**
     * Works on a snapshot so the fallback flags change only this launch, never the saved
     * configuration.
     */
    private boolean launch() {
        VideoConfig captureConfig = config.snapshot();
        captureConfig.reducedCapture(reducedCapture);
        if (softwareFallback) captureConfig.hardwareEncode(false);
        List<String> inputs = captureConfig.inputs();
        if (inputs.isEmpty()) {
            if (!missingInputLogged) logger.warn("未选择摄像头，请在视频设置中刷新并选择设备");
            missingInputLogged = true;
            cameraConnected = false;
            return false;
        }
        missingInputLogged = false;
        if (!new File(captureConfig.ffmpegPath()).isFile()) {
            if (!missingProgramLogged) logger.error("视频程序不存在，请检查 FFmpeg 路径: {}", captureConfig.ffmpegPath());
            missingProgramLogged = true;
            cameraConnected = false;
            return false;
        }
        missingProgramLogged = false;
        // Each launch gets its own random directory, where slices, progress.txt and segments.csv
        // are written.
        File directory = new File(captureConfig.storagePath(), ".video-slices/" + UUID.randomUUID());
        try {
            Files.createDirectories(directory.toPath());
            VideoSegment.Capture source = new VideoSegment.Capture(directory, captureConfig, System.nanoTime());
            FfmpegRunner runner = newRunner(captureConfig);
            Process process = runner.startRecord(inputs, new File(directory, "slice_%08d.mkv"));
            if (process == null) return false;
            // A start time measured by the runner overrides the one taken just above.
            if (runner.captureStartedNanos() != 0) {
                source.startedNanos = runner.captureStartedNanos();
            }
            capture = source;
            captures.add(source);
            recordProcess = process;
            activeRunner = runner;
            // Connected is reported only once progress shows real frames.
            cameraConnected = false;
            lastProgressNanos = System.nanoTime();
            lastProgressValue = -1;
            // A window that spans a restart ends up with several sources, and closeSegment cuts
            // one part from each.
            if (segment != null) {
                segment.attach(source);
            }
            nextPreviewNanos = 0;
            ensurePreview();
            logger.info("开始采集摄像头, 路数={}", inputs.size());
            return true;
        } catch (Exception e) {
            cameraConnected = false;
            logger.error("启动录像采集失败", e);
            return false;
        }
    }

    /**
     * Progress is read once more after the process stops so the final media time is recorded. The
     * closed capture is then pruned: its whole directory is deleted when no window uses it, and
     * otherwise only slices before the earliest user's start are removed.
     */
    private void stopProcess() {
        Process process = recordProcess;
        VideoSegment.Capture source = capture;
        FfmpegRunner.stop(process);
        updateProgress();
        if (activeRunner != null) activeRunner.close();
        recordProcess = null;
        activeRunner = null;
        capture = null;
        if (source != null) {
            source.endedNanos = System.nanoTime();
            source.closed = true;
            prune(source);
        }
    }

    /**
     * Polls every 20 ms while still holding the monitor of startRecord, so the watcher waits as
     * well. It succeeds only when the process is alive and its clock is ready, within
     * previewOpenTimeoutSeconds.
     */
    private boolean awaitFirstFrame() {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(config.previewOpenTimeoutSeconds());
        while (recordProcess != null && recordProcess.isAlive()
                && capture != null && !capture.clockReady && System.nanoTime() < deadline) {
            updateProgress();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return recordProcess != null && recordProcess.isAlive() && capture != null && capture.clockReady;
    }

    /**
     * Reads the last out_time_us in progress.txt. Only a positive value larger than the previous
     * one counts: after 1000000, a reading of 1500000 marks progress, and a repeat of 1000000 does
     * not.
     */
    private void updateProgress() {
        VideoSegment.Capture source = capture;
        if (source == null) return;
        // Skipped while the runner is still settling the capture start time.
        if (activeRunner != null && activeRunner.captureClockPending()) return;
        try {
            List<String> lines = FfmpegRunner.readProgress(new File(source.directory, "progress.txt"));
            long mediaMicros = -1;

            for (String line : lines) {
                if (line.startsWith("out_time_us=")) {
                    mediaMicros = Long.parseLong(line.substring(12));
                }
            }

            if (mediaMicros > lastProgressValue && mediaMicros > 0) {
                long now = System.nanoTime();
                boolean firstClock = !source.clockReady;
                long observedStart = activeRunner == null ? 0 : activeRunner.captureStartedNanos();
                // A start time measured by the runner wins; otherwise the capture derives its
                // start from the media clock.
                if (observedStart != 0) {
                    if (firstClock) {
                        source.startedNanos = observedStart;
                    }
                    source.clockReady = true;
                } else {
                    source.observeClock(mediaMicros);
                }
                // A derived start is also saved as wall-clock milliseconds and raw nanos. If
                // nanoTime is 2.5 s past the start and wall time reads 1000000 ms, clock.txt gets
                // 997500.
                if (firstClock && observedStart == 0) {
                    long epochMillis = System.currentTimeMillis()
                            - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - source.startedNanos);
                    Files.write(new File(source.directory, "clock.txt").toPath(),
                            Long.toString(epochMillis).getBytes(StandardCharsets.US_ASCII));
                    Files.write(new File(source.directory, "clock-nanos.txt").toPath(),
                            Long.toString(source.startedNanos).getBytes(StandardCharsets.US_ASCII));
                }
                lastProgressValue = mediaMicros;
                lastProgressNanos = now;
                cameraConnected = true;
                // Output metrics are logged at debug level at most every ten seconds.
                if (now >= nextMetricsNanos) {
                    nextMetricsNanos = now + TimeUnit.SECONDS.toNanos(10);
                    logger.debug("采集输出进度, mediaMicros={}, metrics={}（输出指标不等于摄像头实测帧率）",
                            mediaMicros, lines.stream()
                            .filter(line -> line.matches("(?:frame|fps|dup_frames|drop_frames|speed)=.*"))
                            .collect(Collectors.joining(",")));
                }
            }
        } catch (Exception ignored) {
            // 读取失败时跳过本轮进度
        }
    }
    /**
     * Needs inputs and the FFmpeg program. If none of the inputs has been enumerated yet, the last
     * cameraConnected value stands; otherwise every selected input must be online.
     */
    protected boolean cameraAvailable(VideoConfig cfg) {
        if (cfg.inputs().isEmpty() || !new File(cfg.ffmpegPath()).isFile()) return false;
        refreshCameraStates();
        if (cfg.inputs().stream().noneMatch(cameraStates::containsKey)) return cameraConnected;
        return cfg.inputs().stream().allMatch(input -> Boolean.TRUE.equals(cameraStates.get(input)));
    }

    /**
     * Enumerates devices only while no capture process is alive, and at most every ten seconds.
     * The program runs outside the monitor, and the result is dropped if the capture configuration
     * changed meanwhile.
     */
    private void refreshCameraStates() {
        if (recordProcess != null && recordProcess.isAlive()) return;
        if (System.nanoTime() < nextCameraStateNanos) return;
        nextCameraStateNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        VideoConfig cfg = config.snapshot();
        if (cfg.inputs().isEmpty() || !new File(cfg.ffmpegPath()).isFile()) {
            cameraStates.clear();
            return;
        }
        List<String> localDevices = LocalCameraFinder.list(cfg.ffmpegPath());
        synchronized (this) {
            if (!config.sameCapture(cfg)) return;
            // An empty device list keeps the previous states rather than marking every input
            // offline.
            if (localDevices.isEmpty()) {
                logger.debug("本机摄像头枚举结果为空，保留上次在线状态");
                return;
            }
            // Entries for deselected inputs are dropped; changes are logged only for inputs seen
            // before.
            cameraStates.keySet().retainAll(cfg.inputs());
            for (String input : cfg.inputs()) {
                boolean online = localDevices.contains(input);
                Boolean previous = cameraStates.put(input, online);
                if (previous != null && previous != online) {
                    logger.info("摄像头在线状态变化: {}, online={}", input, online);
                }
            }
        }
    }

    /**
     * Removes slice directories that are not the active capture, are not an open or still-used
     * tracked capture, are not symbolic links, and have been untouched for cacheMinutes; with 30,
     * anything older than 30 minutes goes.
     */
    private synchronized void cleanIdleCaptureDirs() {
        if (!jobsReadable || System.nanoTime() < nextCacheCleanNanos) return;

        nextCacheCleanNanos = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
        File root = new File(config.storagePath(), ".video-slices");
        File[] children = root.listFiles();
        if (children == null) return;
        VideoSegment.Capture active = capture;
        long deadline = System.currentTimeMillis() - config.cacheMinutes() * 60_000L;
        for (File child : children) {
            if (!child.isDirectory() || Files.isSymbolicLink(child.toPath())
                    || (active != null && child.equals(active.directory))
                    || captures.stream().anyMatch(source -> child.equals(source.directory)
                    && (!source.closed || !source.users.isEmpty()))
                    || child.lastModified() >= deadline)
                continue;
            try {
                deleteWorkFiles(child);
                // A tracked capture is forgotten only after its directory is deleted.
                captures.removeIf(source -> child.equals(source.directory) && source.closed && source.users.isEmpty());
                logger.info("清理超时切片目录: {}", child.getName());
            } catch (Exception e) {
                logger.warn("清理切片目录失败: {}", child.getName());
            }
        }
    }

    /**
     * Runs every 200 ms. Capture upkeep happens under the monitor; the idle camera probe runs
     * after it is released because device enumeration starts an external program.
     */
    private void watch() {
        while (running.get() && !Thread.currentThread().isInterrupted()) {
            VideoConfig probe = null;
            synchronized (this) {
                if (!previewReserved) {
                    updateProgress();
                    // Before the first frame, a stall is judged against the preview open timeout;
                    // after it, against cameraStallSeconds.
                    int stallSeconds = capture != null && !capture.clockReady
                            ? config.previewOpenTimeoutSeconds() : config.cameraStallSeconds();
                    if (recordProcess != null && (!recordProcess.isAlive()
                            || System.nanoTime() - lastProgressNanos > TimeUnit.SECONDS.toNanos(stallSeconds))) {
                        // Switches to software encoding only when hardware encoding was
                        // configured, and always switches to the lighter capture mode.
                        softwareFallback = config.hardwareEncode();
                        reducedCapture = true;
                        stopProcess();
                        // The backoff is at least one second, so a restart setting of 300 ms still
                        // waits 1000 ms.
                        nextLaunchNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(
                                Math.max(1000, config.ffmpegRestartMillis()));
                        logger.warn("采集未持续收到画面，等待重连");
                    }
                    // Capture is relaunched only during a session; when idle, only a probe is
                    // scheduled.
                    if (recordProcess == null && sessionActive && System.nanoTime() >= nextLaunchNanos) {
                        launch();
                        nextLaunchNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(
                                Math.max(1000, config.ffmpegRestartMillis()));
                    }
                    if (recordProcess == null && !sessionActive && System.nanoTime() >= nextProbeNanos) {
                        probe = config.snapshot();
                        nextProbeNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
                    }
                    rotateIfTooLong();
                    ensurePreview();
                }
            }
            if (probe != null) {
                boolean available = cameraAvailable(probe);
                synchronized (this) {
                    // The probe result is applied only if the service is still idle, unreserved
                    // and on the same capture settings as the snapshot.
                    if (recordProcess == null && !sessionActive && !previewReserved && config.sameCapture(probe)) {
                        cameraConnected = available;
                    }
                }
            }
            refreshCameraStates();
            cleanIdleCaptureDirs();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The limit counts from startRecord, not from the latest window, and ends the whole session,
     * so the watcher will not relaunch capture. With 3600, the session closes one hour after it
     * started, and its open window is submitted under the empty tracking number.
     */
    private void rotateIfTooLong() {
        if (sessionActive && segment != null && config.maxRecordSeconds() > 0
                && System.nanoTime() - apiStartedNanos >= TimeUnit.SECONDS.toNanos(config.maxRecordSeconds())) {
            finishSession();
            logger.info("录像达到最长录制时间，已提交收口");
        }
    }

    /**
     * Windows shorter than minSegmentSeconds are dropped and their captures freed. An empty-number
     * window shorter than one preview frame is dropped too: at 25 fps that is 1e9 / 25 = 40 ms.
     */
    private boolean submit(VideoSegment closing) {
        double segmentSeconds = (closing.endedNanos() - closing.startedNanos()) / 1_000_000_000.0;
        if (segmentSeconds < closing.config().minSegmentSeconds()) {
            logger.warn("片段过短（{} 秒），已丢弃: trackingNo={}",
                    String.format("%.2f", segmentSeconds), closing.trackingNo());
            complete(closing);
            return true;
        }
        if (EMPTY_TRACKING_NO.equals(closing.trackingNo()) && closing.endedNanos() - closing.startedNanos()
                < TimeUnit.SECONDS.toNanos(1) / closing.config().previewFps()) {
            complete(closing);
            return true;
        }
        try {
            // The job is persisted before it is queued, so a restart can recover it.
            VideoClipJob job = prepareJob(closing);
            enqueueClip(job);
            return true;
        } catch (Exception e) {
            // The job, if it was created, is marked failed; complete is not called, so its source
            // slices stay.
            VideoClipJob job = clipJobs.get(closing);
            if (job != null) {
                job.failed = true;
            }
            logger.error("录像任务未能提交，保留源片，请检查目录权限和磁盘空间, trackingNo={}", closing.trackingNo(), e);
            return false;
        }
    }

    /**
     * On success the window is completed under the monitor, which frees its slices. On failure the
     * job stays in clipJobs, marked failed, with its manifest and sources on disk; in this run it
     * is not queued again.
     */
    private void enqueueClip(VideoClipJob job) {
        clipExecutor.execute(() -> {
            VideoSegment closing = job.segment;
            job.processing = true;
            logger.debug("开始处理录像, trackingNo={}, queuedSeconds={}", closing.trackingNo(),
                    Math.max(0, (System.currentTimeMillis() - job.queuedAt) / 1000));
            try {
                closeSegment(closing);
                synchronized (this) {
                    complete(closing);
                }
            } catch (Exception e) {
                job.failed = true;
                logger.error("录像收口失败，保留源片及任务清单, trackingNo={}", closing.trackingNo(), e);
            } finally {
                job.processing = false;
            }
        });
    }

    /**
     * prepareJob returns the existing job, rewriting its manifest if that is missing. A job
     * already published, or whose target file exists, skips composition and only finishes
     * publishing.
     */
    private void closeSegment(VideoSegment closing) throws Exception {
        VideoConfig cfg = closing.config();
        VideoClipJob job = prepareJob(closing);
        File work = job.directory;
        if (!job.isPublished() && !job.target.isFile()) {
            List<VideoSegment.Capture> sources = closing.sources();
            FfmpegRunner runner = newRunner(cfg);
            List<String> parts = new ArrayList<>();
            for (VideoSegment.Capture source : sources) {
                // Each source gets its own clock deadline of at least five seconds.
                long clockDeadline = System.nanoTime()
                        + TimeUnit.SECONDS.toNanos(Math.max(5, cfg.composeTimeoutSeconds()));
                while (!source.clockReady && !source.closed) {
                    if (System.nanoTime() >= clockDeadline) {
                        throw new IOException("采集尚未收到首帧");
                    }
                    Thread.sleep(50);
                }
                // The window is mapped into this source's media seconds, and its end is clipped to
                // the source's end when the source has closed. A source that does not overlap the
                // window, such as one from before a restart, gives end <= start and is skipped.
                double start = source.mediaTime(closing.startedNanos());
                double end = source.mediaTime(Math.min(closing.endedNanos(),
                        source.closed ? source.endedNanos : closing.endedNanos()));
                if (end <= start) continue;
                List<Slice> slices = awaitSlices(source, end, cfg.composeTimeoutSeconds());
                // Decoding starts early enough to include a keyframe of the second camera.
                double decodeStart = prerollStart(source, start);
                List<String> selected = new ArrayList<>();
                double first = -1;
                double availableEnd = 0;
                // 恢复源片按此容差判断相邻切片之间是否缺片
                double tolerance = Math.max(0.05, 1.0 / cfg.previewFps());
                for (Slice slice : slices) {
                    // Keeps slices that overlap [decodeStart, end) and still exist on disk.
                    if (slice.end <= decodeStart || slice.start >= end || !slice.file.isFile()) {
                        continue;
                    }
                    // 恢复源片缺片时不能当作完整录像
                    if (source.recovered && slice.start > Math.max(start, availableEnd) + tolerance) {
                        throw new IOException("恢复源片缺少运单时间窗内的切片，保留清单及源片: "
                                + source.directory);
                    }
                    if (first < 0) first = slice.start;
                    selected.add(slice.file.getAbsolutePath());
                    availableEnd = slice.end;
                }
                if (selected.isEmpty()) {
                    // 已关闭且没有任何切片的采集连接直接跳过，不阻断其他连接；
                    // 已收到时钟的恢复源片不跳过。
                    if (source.closed && slices.isEmpty() && (!source.recovered || !source.clockReady)) {
                        logger.warn("跳过未收到画面的失败采集连接, trackingNo={}, source={}",
                                closing.trackingNo(), source.directory.getName());
                        continue;
                    }
                    throw new IOException("运单时间窗内没有完整切片: " + source.directory);
                }
                if (source.recovered && availableEnd + tolerance < end) {
                    throw new IOException("恢复源片尚未覆盖运单停止点，保留清单及未封口源片: "
                            + source.directory);
                }
                // Parts are numbered by parts.size(), so skipped sources leave no gaps in the file
                // names.
                File list = new File(work, "source-" + parts.size() + ".txt");
                File part = new File(work, "part-" + parts.size() + ".mp4");
                writeConcatList(list, selected);
                // Trimming is relative to the first selected slice. Slices [8,12) and [12,16) with
                // a window from 10.5 to 14.2 give an offset of 2.5 and a duration of 3.7.
                double from = Math.max(start, first);
                boolean multiCameraClip = cfg.inputs().size() > 1;
                if (!runner.finishClip(selected, list, part, closing.watermark(), from - first,
                        Math.min(end, availableEnd) - from, multiCameraClip, first, source.closed)) {
                    throw new IOException("裁剪或水印处理失败");
                }
                parts.add(part.getAbsolutePath());
            }
            if (parts.isEmpty()) throw new IOException("没有可用录像源");
            File ready = new File(work, "ready.mp4");
            // Clears any ready.mp4 left by an earlier attempt before building it again.
            Files.deleteIfExists(ready.toPath());
            if (parts.size() == 1) {
                Files.move(new File(parts.get(0)).toPath(), ready.toPath());
            } else {
                File list = new File(work, "parts.txt");
                writeConcatList(list, parts);
                if (!runner.concat(parts, list, ready)) throw new IOException("重连片段合并失败");
            }
            publishClip(job, ready);
            return;
        }
        publishClip(job, null);
    }

    /**
     * Returns once the source is closed, because no more slices will arrive, or once the last
     * listed slice reaches end. Polls every 100 ms with a timeout of at least five seconds.
     */
    private List<Slice> awaitSlices(VideoSegment.Capture source, double end, int timeoutSeconds) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(Math.max(5, timeoutSeconds));
        while (true) {
            List<Slice> slices = readSlices(source);
            if (source.closed || !slices.isEmpty() && slices.get(slices.size() - 1).end >= end) return slices;
            if (System.nanoTime() >= deadline) throw new IOException("等待切片封口超时");
            Thread.sleep(100);
        }
    }

    /**
     * Each line holds name,start,end in media seconds. It is split at the last two commas, so
     * names may contain commas.
     */
    private List<Slice> readSlices(VideoSegment.Capture source) throws IOException {
        File csv = new File(source.directory, "segments.csv");
        List<Slice> slices = new ArrayList<>();
        if (!csv.isFile()) return slices;
        for (String line : Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8)) {
            int last = line.lastIndexOf(',');
            int previous = last < 0 ? -1 : line.lastIndexOf(',', last - 1);
            if (previous < 0) continue;
            try {
                String name = line.substring(0, previous);
                // Quoted names lose the outer quotes and doubled quotes are undone: "a""b.mkv"
                // becomes a"b.mkv.
                if (name.startsWith("\"") && name.endsWith("\"")) {
                    name = name.substring(1, name.length() - 1).replace("\"\"", "\"");
                }
                File file = new File(name);
                if (!file.isAbsolute()) file = new File(source.directory, name);
                // A slice must sit directly in the capture directory. Otherwise the IOException
                // aborts the whole read, since only number errors are skipped.
                if (!file.getCanonicalFile().getParentFile().equals(source.directory.getCanonicalFile())) {
                    throw new IOException("切片超出采集目录");
                }
                double start = Double.parseDouble(line.substring(previous + 1, last));
                // A start of exactly zero is replaced by the first packet time from
                // capture-frames.txt when that is finite.
                if (start == 0) {
                    double packetStart = FfmpegRunner.firstMediaSeconds(
                            new File(source.directory, "capture-frames.txt"));
                    if (Double.isFinite(packetStart)) start = packetStart;
                }
                slices.add(new Slice(file, start, Double.parseDouble(line.substring(last + 1))));
            } catch (NumberFormatException ignored) {
                // 跳过不完整的记录
            }
        }
        return slices;
    }

    /**
     * Must run under the monitor: it removes the job and detaches the window from every source so
     * prune can free them.
     */
    private void complete(VideoSegment finished) {
        clipJobs.remove(finished);
        for (VideoSegment.Capture source : finished.sources()) {
            source.users.remove(finished);
            prune(source);
        }
    }

    /**
     * Does nothing while jobsReadable is false. A closed capture with no users is deleted whole;
     * otherwise slices ending before the earliest user's start, less preroll, are removed. An open
     * capture with no users starts from Double.MAX_VALUE, so with one input every finished slice
     * goes.
     */
    private void prune(VideoSegment.Capture source) {
        if (!jobsReadable) return;
        try {
            if (source.closed && source.users.isEmpty()) {
                deleteWorkFiles(source.directory);
                captures.remove(source);
                return;
            }
            double earliest = Double.MAX_VALUE;
            for (VideoSegment user : source.users) {
                earliest = Math.min(earliest, source.mediaTime(user.startedNanos()));
            }
            earliest = prerollStart(source, earliest);
            for (Slice slice : readSlices(source)) {
                // A slice that cannot be deleted yet is left for a later prune.
                if (slice.end <= earliest && slice.file.exists() && !slice.file.delete()) {
                    logger.debug("切片暂未释放: {}", slice.file.getName());
                }
            }
            FfmpegRunner.pruneAudio(source.directory, earliest);
        } catch (Exception e) {
            logger.warn("释放源片失败，继续保留: {}", source.directory.getAbsolutePath());
        }
    }

    /**
     * Deletes regular files that are not symbolic links, and job.properties only afterwards; if an
     * earlier delete throws, the manifest stays and recoverJobs still finds the job. The final
     * delete fails if subdirectories remain.
     */
    private void deleteWorkFiles(File directory) throws IOException {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && !"job.properties".equals(file.getName())
                        && !Files.isSymbolicLink(file.toPath())) {
                    Files.deleteIfExists(file.toPath());
                }
            }
        }
        Files.deleteIfExists(new File(directory, "job.properties").toPath());
        Files.deleteIfExists(directory.toPath());
    }

    /**
     * Writes the FFmpeg concat demuxer format: backslashes become forward slashes and each quote
     * is closed, escaped and reopened, so C:\v\it's.mkv becomes file 'C:/v/it'\''s.mkv'.
     */
    private void writeConcatList(File file, List<String> slices) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            for (String slice : slices) {
                writer.write("file '" + slice.replace("\\", "/").replace("'", "'\\''") + "'\n");
            }
        }
    }

    /**
     * Replaces path separators, characters reserved on Windows and whitespace with underscores,
     * then cuts to 80 characters: "AB 12/3" becomes "AB_12_3".
     */
    private String safeFileName(String name) {
        String value = name.replaceAll("[\\\\/:*?\"<>|\\s]", "_");
        return value.length() > 80 ? value.substring(0, 80) : value;
    }

    /**
     * Every API reply uses this shape, with the code sent as a string such as "200" or "400".
     */
    private String response(String code, String message) {
        Map<String, String> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("message", message);
        return JSONUtil.objectToJson(body);
    }

    /**
     * Splits FFmpeg stdout into concatenated JPEG images using the FF D8 start and FF D9 end
     * markers. previous carries the last byte across reads, so a marker split between two buffers
     * is still found.
     */
    public static void readFrames(Process process, FrameListener listener) {
        FrameMailbox mailbox = new FrameMailbox(listener);
        new NamedThreadFactory("video-frames").newThread(() -> {
            try (InputStream input = process.getInputStream();
                 ByteArrayOutputStream frame = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[64 * 1024];
                boolean inside = false;
                int previous = -1;
                int length;
                while ((length = input.read(buffer)) >= 0) {
                    int start = inside ? 0 : -1;
                    for (int i = 0; i < length; i++) {
                        int current = buffer[i] & 0xff;
                        if (!inside && previous == 0xff && current == 0xd8) {
                            // The start marker is written explicitly and copying resumes after it,
                            // because its first byte may have come from the previous buffer.
                            frame.reset();
                            frame.write(0xff);
                            frame.write(0xd8);
                            inside = true;
                            start = i + 1;
                        } else if (inside) {
                            if (previous == 0xff && current == 0xd9) {
                                frame.write(buffer, start, i - start + 1);
                                inside = false;
                                mailbox.offer(frame.toByteArray());
                                start = -1;
                            } else if (frame.size() + i - start > 32 * 1024 * 1024) {
                                inside = false;
                                frame.reset();
                            }
                        }
                        previous = current;
                    }
                    // An unfinished frame keeps the rest of this buffer and continues in the next
                    // read.
                    if (inside && start >= 0) {
                        frame.write(buffer, start, length - start);
                    }
                }
            } catch (Exception e) {
                // 预览进程结束后读取随之终止
                logger.debug("视频帧读取结束: {}", e.getClass().getSimpleName());
            } finally {
                // Closing lets the decode thread deliver the last pending frame and then exit.
                mailbox.close();
            }
        }).start();
    }

    /**
     * Subclasses can return a different runner here; every capture and clip runner is created
     * through it.
     */
    protected FfmpegRunner newRunner(VideoConfig taskConfig) {
        return new FfmpegRunner(taskConfig);
    }

    /**
     * Returns {0, 0} while no capture runs.
     */
    public int[] previewSourceSize() {
        FfmpegRunner runner = activeRunner;
        return runner == null ? new int[]{0, 0} : runner.sourceSize();
    }

    public boolean audioAvailable() {
        FfmpegRunner runner = activeRunner;
        return runner != null && runner.audioAvailable();
    }

    /**
     * Each call receives one complete JPEG, from its start marker through its end marker.
     */
    public interface FrameListener {
        void onFrame(byte[] bytes);
    }

    /**
     * A single slot where the newest frame wins: offer replaces an unconsumed frame and counts it
     * as skipped. If A, B and C arrive while the listener is busy, only C is delivered, with
     * skipped at 2, so a slow listener never builds a backlog.
     */
    private static final class FrameMailbox {
        private byte[] latest;
        private long latestNanos;
        private long received;
        private long skipped;
        private long nextMetricsNanos;
        private boolean closed;

        FrameMailbox(FrameListener listener) {
            new NamedThreadFactory("video-preview-decode").newThread(() -> {
                while (true) {
                    byte[] next;
                    long queuedAt;
                    synchronized (this) {
                        try {
                            while (latest == null && !closed) wait();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                        // Reached after close with nothing pending, or when woken without a frame;
                        // the thread ends.
                        if (latest == null) break;
                        next = latest;
                        latest = null;
                        queuedAt = latestNanos;
                    }
                    try {
                        // Runtime exceptions from the listener are logged so one bad frame does
                        // not stop delivery.
                        listener.onFrame(next);
                    } catch (RuntimeException e) {
                        logger.debug("预览回调失败: {}", e.getClass().getSimpleName());
                    }
                    if (System.nanoTime() >= nextMetricsNanos) {
                        nextMetricsNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
                        synchronized (this) {
                            logger.debug("预览消费, received={}, skipped={}, decodeAndQueueMs={}（仅本地取帧至回调，不代表传感器延迟）",
                                    received, skipped, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - queuedAt));
                        }
                    }
                }
            }).start();
        }

        synchronized void offer(byte[] bytes) {
            received++;
            if (latest != null) skipped++;
            latest = bytes;
            latestNanos = System.nanoTime();
            notifyAll();
        }

        synchronized void close() {
            closed = true;
            notifyAll();
        }
    }

    /**
     * An unchanged size does nothing. Otherwise the running preview is invalidated and stopped,
     * and a new one opens at the new size.
     */
    public synchronized void previewSize(int width, int height) {
        if (previewWidth == width && previewHeight == height) return;
        previewWidth = width;
        previewHeight = height;
        previewVersion++;
        if (activeRunner != null) activeRunner.stopPreview();
        nextPreviewNanos = 0;
        ensurePreview();
    }

    /**
     * Needs a capture with a ready clock, a listener and no healthy preview, and waits out the
     * three-second retry delay. Size and version are captured now; the task checks them under the
     * monitor both before and after startPreview, which runs unlocked, and stops the new preview
     * if the runner, listener or version changed meanwhile.
     */
    private void ensurePreview() {
        FfmpegRunner runner = activeRunner;
        if (runner == null || capture == null || !capture.clockReady || frameListener == null
                || runner.previewHealthy() || System.nanoTime() < nextPreviewNanos) return;
        if (!previewOpening.compareAndSet(false, true)) return;

        nextPreviewNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(3);
        int width = previewWidth;
        int height = previewHeight;
        long version = previewVersion;
        previewExecutor.execute(() -> {
            try {
                synchronized (this) {
                    if (activeRunner != runner || frameListener == null || version != previewVersion) return;
                }
                Process preview = runner.startPreview(width, height);
                synchronized (this) {
                    if (activeRunner != runner || frameListener == null || version != previewVersion) {
                        runner.stopPreview();
                        return;
                    }
                    if (preview != null) {
                        // Every frame repeats the check, so frames from a preview that became
                        // stale after launch never reach the listener.
                        readFrames(preview, bytes -> {
                            FrameListener listener = frameListener;
                            if (activeRunner == runner && listener != null && version == previewVersion) {
                                listener.onFrame(bytes);
                            }
                        });
                    }
                }
            } finally {
                previewOpening.set(false);
            }
        });
    }

    /**
     * A slice file with its start and end in the capture's media seconds, as read from
     * segments.csv.
     */
    private static class Slice {
        final File file;
        final double start;
        final double end;

        Slice(File file, double start, double end) {
            this.file = file;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * 多路采集且副路未标记全帧内编码时，返回不晚于 start 的最近副路关键帧时间（略提前），
     * 否则原样返回 start。
     */
    private double prerollStart(VideoSegment.Capture source, double start) throws IOException {
        // One input, or a marker that the second camera encodes only intra frames, means any frame
        // can start decoding.
        if (source.config.inputs().size() < 2 || new File(source.directory, "secondary-intra").isFile()) {
            return start;
        }
        File index = new File(source.directory, "secondary-keyframes.txt");
        double key = 0;
        if (index.isFile()) {
            List<String> keyFrames;
            try {
                keyFrames = Files.readAllLines(index.toPath(), StandardCharsets.US_ASCII);
            } catch (IOException e) {
                // 索引不可读时从头保留
                logger.debug("关键帧索引暂不可读，使用已保留的更早源片");
                // Returning zero keeps every slice from the capture's beginning.
                return 0;
            }
            for (String line : keyFrames) {
                try {
                    double time = Long.parseLong(line.trim()) / 1000.0;
                    if (time <= start) key = Math.max(key, time);
                } catch (NumberFormatException ignored) {
                    // 跳过无法解析的行
                }
            }
        }
        // Entries are in milliseconds: with 0, 2000 and 4000 and a start of 3.1, key is 2.0 and
        // 1.998 is returned. Without an index file, key stays 0 and the result is 0.
        return Math.max(0, key - 0.002);
    }

    /**
     * Synchronized because the clip thread calls it too. A job is created once per window, with a
     * random work directory next to the queue file and a target named by safe tracking number,
     * start time and the first eight characters of the id.
     */
    private synchronized VideoClipJob prepareJob(VideoSegment closing) throws IOException {
        VideoClipJob job = clipJobs.get(closing);
        if (job == null) {
            String id = UUID.randomUUID().toString();
            File work = new File(config.queueFile().getParentFile(), ".video-jobs/" + id);
            File dayDir = clipDirectory(closing.config(), closing.wave(), closing.startedAt().toLocalDate().toString());
            String name = safeFileName(closing.trackingNo()) + "_" + closing.startedAt()
                    .format(VideoSegment.FILE_TIME) + "_" + id.substring(0, 8) + ".mp4";
            job = VideoClipJob.create(closing, work, new File(dayDir, name));
            clipJobs.put(closing, job);
            sessionJobs.add(job);
            // Registers the window's captures so cleanup keeps their directories while the job
            // needs them.
            for (VideoSegment.Capture source : closing.sources()) {
                if (!captures.contains(source)) captures.add(source);
            }
            uploadQueue.protect(job.target);
        }
        // The manifest is written only when missing, so a job whose manifest vanished gets it back
        // on its next pass.
        if (!new File(job.directory, "job.properties").isFile()) {
            job.persist();
        }
        return job;
    }

    /**
     * A job directory that exists but cannot be listed turns off slice cleanup and recovers
     * nothing.
     */
    private void recoverJobs() {
        File root = new File(config.queueFile().getParentFile(), ".video-jobs");
        File[] directories = root.listFiles();
        if (directories == null) {
            if (root.exists()) {
                jobsReadable = false;
                logger.error("无法读取录像任务目录，暂停源片自动清理，请检查目录权限: {}", root.getAbsolutePath());
            }
            return;
        }

        Map<File, VideoSegment.Capture> recovered = new LinkedHashMap<>();
        List<VideoClipJob> jobs = new ArrayList<>();
        // Directories are read oldest first; empty ones are deleted and skipped.
        Arrays.sort(directories, Comparator.comparingLong(File::lastModified));
        for (File directory : directories) {
            if (!directory.isDirectory() || Files.isSymbolicLink(directory.toPath())) {
                continue;
            }
            try {
                File[] remaining = directory.listFiles();
                if (remaining != null && remaining.length == 0) {
                    Files.deleteIfExists(directory.toPath());
                    continue;
                }

                // The same map is passed to every load, and its captures become tracked captures
                // afterwards.
                VideoClipJob job = VideoClipJob.load(directory, config, recovered);
                clipJobs.put(job.segment, job);
                uploadQueue.protect(job.target);
                jobs.add(job);
            } catch (Exception e) {
                // A single unreadable job turns off slice cleanup for the whole run, while the
                // other jobs are still recovered.
                jobsReadable = false;
                logger.error("恢复录像任务失败，已保留清单和源片并暂停源片自动清理: {}",
                        directory.getAbsolutePath(), e);
            }
        }
        captures.addAll(recovered.values());
        // 按入队时间顺序重新提交
        jobs.sort(Comparator.comparingLong(job -> job.queuedAt));
        for (VideoClipJob job : jobs) {
            enqueueClip(job);
        }
        if (!jobs.isEmpty()) {
            logger.info("恢复未完成的录像任务, count={}", jobs.size());
        }
    }

    /**
     * Runs under the job lock shared with archiveWaveFiles. Only jobs with a real tracking number
     * and autoUpload are queued for upload, and the target is released only after the move below.
     */
    private void publishClip(VideoClipJob job, File ready) throws IOException {
        synchronized (job) {
            if (!job.isPublished()) {
                if (!EMPTY_TRACKING_NO.equals(job.segment.trackingNo()) && job.segment.config().autoUpload()) {
                    uploadQueue.enqueue(job.target, job.segment.trackingNo(), job.segment.orderType());
                }
                // A target that already exists was moved by an earlier attempt, so only the
                // bookkeeping remains.
                if (!job.target.isFile()) {
                    Files.createDirectories(job.target.getParentFile().toPath());
                    // The clip first goes to a hidden name in the target folder and is then
                    // renamed, so the target name never shows a partial file; where an atomic
                    // rename is unsupported, a plain move is used.
                    File staging = new File(job.target.getParentFile(),
                            "." + job.target.getName() + ".publishing");
                    Files.move(ready.toPath(), staging.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    try {
                        Files.move(staging.toPath(), job.target.toPath(), StandardCopyOption.ATOMIC_MOVE);
                    } catch (AtomicMoveNotSupportedException e) {
                        Files.move(staging.toPath(), job.target.toPath());
                    }
                }
                job.published();
                outputFile = job.target.getAbsolutePath();
                logger.info("录像处理完成, trackingNo={}, file={}", job.segment.trackingNo(), job.target.getName());
            }
            // Release and cleanup happen even for a job published before, such as one recovered
            // after a restart.
            uploadQueue.release(job.target);
            // 成片已发布，工作目录清理失败只记录警告
            try {
                // If cleanup fails, job.properties may remain; the next start then recovers the
                // job, finds it published and only repeats this step.
                deleteWorkFiles(job.directory);
            } catch (IOException e) {
                logger.warn("成片已发布，保留完成清单待下次清理: {}", job.directory.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Builds storage/[Wave_<wave>/]<day> from canonical paths. safeFileName removes separators
     * from the wave, and since canonical paths resolve links, a folder that points outside the
     * storage root fails the check.
     */
    private File clipDirectory(VideoConfig cfg, String wave, String day) throws IOException {
        File root = new File(cfg.storagePath()).getCanonicalFile();
        File parent = wave.isEmpty() ? root : new File(root, "Wave_" + safeFileName(wave));
        File directory = new File(parent, day).getCanonicalFile();
        if (!directory.toPath().startsWith(root.toPath())) {
            throw new IOException("波次目录超出录像存储目录");
        }
        return directory;
    }
}
