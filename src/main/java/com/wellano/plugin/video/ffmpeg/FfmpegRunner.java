/*
 * Builds and supervises external FFmpeg command lines for three jobs: capturing one or two
 * DirectShow cameras, a low-latency preview, and clips cut from recorded slices. startRecord
 * launches one capture process that writes matroska slices and a live stream to stdout, which a
 * PreviewPacketPipe reads and later feeds into the preview process started by startPreview. Drain
 * threads read FFmpeg output; on the capture process the first video packet line rewrites the
 * clock files that clipEpochSeconds, startPreview and captureLagMillis read. finishClip and concat
 * block in run, which watches -progress output and kills stalled jobs. Instance fields carry
 * encoder choice, sizes, input counts and clock files between these paths, so startRecord must
 * precede startPreview.
 */
package com.wellano.plugin.video.ffmpeg;

import com.wellano.plugin.common.concurrent.NamedThreadFactory;
import com.wellano.plugin.common.i18n.I18n;
import com.wellano.plugin.video.config.VideoConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 摄像头录制、预览和切片处理均依赖外部 FFmpeg 程序。
 */
public class FfmpegRunner {
    private static final Logger logger = LoggerFactory.getLogger(FfmpegRunner.class);
    /**
     * Separate named logger for raw FFmpeg console lines, written at debug level by Drain, so they
     * can be filtered apart from this class's own messages.
     */
    private static final Logger outputLogger =
            LoggerFactory.getLogger("com.wellano.plugin.video.ffmpeg.output");
    private final VideoConfig config;
    /**
     * Wall-clock seconds used as the origin of the preview watermark's pts:localtime expansion;
     * startPreview reloads it from clock.txt each time and falls back to the current time.
     */
    private volatile double previewEpochSeconds = System.currentTimeMillis() / 1000D;
    /**
     * Encoder name, null until encoder() resolves it; runEncoded and startPreview overwrite it
     * with libx264 after a failed run, and the volatile write makes that downgrade visible to
     * other callers.
     */
    private volatile String encoder;
    /**
     * First non-null camera mode selected during the current startRecord; reset to null before
     * inputs are added.
     */
    private LocalCameraFinder.Mode primaryMode;
    /**
     * For two cameras this is the composed output size; for one camera it comes from the first
     * selected mode, or from the capture log's first "Video:" line when still zero.
     */
    private volatile int sourceWidth;
    private volatile int sourceHeight;
    /**
     * Number of video inputs of the current job: the camera count in startRecord, 1 or 2 in
     * finishClip. outputSize and previewFilter use it to choose composed or single-camera
     * dimensions.
     */
    private int inputCount;
    /**
     * Position of the camera currently being added; addDshowInput uses it so that only the first
     * camera in picture-in-picture mode keeps full resolution.
     */
    private int inputIndex;
    private AudioCapture audioCapture;
    /**
     * Provisional nanoTime set at launch, replaced by the nanoTime of the first observed video
     * packet in observeCaptureClock.
     */
    private volatile long captureStartedNanos;
    /**
     * Set by the capture drain thread once the first video packet is seen, and read by preview and
     * lag code on other threads, hence volatile.
     */
    private volatile boolean captureClockObserved;
    /**
     * Set whenever a camera input is added; with captureClockObserved it makes startPreview wait
     * via captureClockPending.
     */
    private boolean captureClockRequired;
    private File captureFrames;
    /**
     * One entry per camera in input order, possibly null when no mode was chosen; startRecord
     * indexes it by camera position to pick stream copy or encoding.
     */
    private final List<LocalCameraFinder.Mode> inputModes = new ArrayList<>();
    private PreviewPacketPipe packets;
    private Process previewProcess;
    /**
     * Incremented by every stopPreview; startPreview compares it across its unlocked encoder probe
     * to drop a start that was superseded meanwhile.
     */
    private long previewGeneration;
    /**
     * Display size used by transportFilter; startPreview replaces both with clamped even values.
     */
    private int previewWidth = 960;
    private int previewHeight = 540;
    private File captureClock;
    /**
     * File where the preview process writes media_seconds lines; previewHealthy reads its tail.
     */
    private File previewProgress;
    private long previewStartedNanos;
    /**
     * nanoTime when preview lag first crossed the threshold, or 0 while the preview is keeping up.
     */
    private long previewLaggingNanos;
    /**
     * Throttle times: progress is read at most every 500 ms and metrics are logged at most every
     * 10 s.
     */
    private long nextPreviewCheckNanos;
    private long nextPreviewMetricsNanos;
    private long previewLagMillis;
    /**
     * Once set, previewHealthy keeps returning false until startPreview resets it for a new
     * preview process.
     */
    private boolean previewExpired;
    /**
     * Static cache from encoderCacheKey (path, size and modification time of the FFmpeg binary) to
     * the probed encoder, shared by all instances so each binary is probed once unless a failure
     * overwrites the entry.
     */
    private static final Map<String, String> ENCODERS = new ConcurrentHashMap<>();
    /**
     * Capture processes started by any instance; dead ones are pruned before each add, in
     * encodeArgs and in close. encodeArgs limits encoder threads while any capture is alive.
     */
    private static final Set<Process> CAPTURES = ConcurrentHashMap.newKeySet();

    public FfmpegRunner(VideoConfig config) {
        this.config = config;
    }

    /**
     * Uses the segmenting tee output rather than the stdout-only guarded mode.
     */
    public Process startRecord(List<String> cameras, File manifest) {
        return startRecord(cameras, manifest, false);
    }

    /**
     * Throws IllegalArgumentException for zero or more than two cameras and returns null when the
     * clock files cannot be written or the process fails to start. With guarded set, only a
     * matroska stream goes to stdout; otherwise a tee writes slices plus segments.csv next to
     * manifest and also streams video to stdout.
     */
    public Process startRecord(List<String> cameras, File manifest, boolean guarded) {
        validateInputs(cameras);
        // Runs before the devices are opened, removing FFmpeg processes of the configured binary
        // whose parent has gone.
        killOrphanedCaptures(config.ffmpegPath());
        // Provisional capture origin; observeCaptureClock rewrites this field and both clock files
        // when the first video packet appears.
        captureStartedNanos = System.nanoTime();
        long wallMillis = System.currentTimeMillis();
        captureClock = new File(manifest.getParentFile(), "clock.txt");
        captureFrames = new File(manifest.getParentFile(), "capture-frames.txt");
        try {
            // clock.txt holds wall-clock milliseconds and is read later by clipEpochSeconds and
            // startPreview.
            Files.write(captureClock.toPath(), Long.toString(wallMillis).getBytes(StandardCharsets.US_ASCII));
            Files.write(new File(manifest.getParentFile(), "clock-nanos.txt").toPath(),
                    Long.toString(captureStartedNanos).getBytes(StandardCharsets.US_ASCII));
        } catch (Exception e) {
            logger.error("保存采集时间基准失败，未打开设备", e);
            return null;
        }
        List<String> command = new ArrayList<>();
        command.add(config.ffmpegPath());
        command.add("-hide_banner");
        command.add("-loglevel");
        command.add("verbose");
        // -stats_period 0.2 sets how often the -progress file and the -stats_mux_pre file below
        // are updated.
        command.addAll(Arrays.asList("-y", "-stats_period", "0.2", "-progress",
                new File(manifest.getParentFile(), "progress.txt").getAbsolutePath()));
        boolean composed = cameras.size() > 1;
        inputCount = cameras.size();
        inputIndex = 0;
        primaryMode = null;
        inputModes.clear();
        // With one camera the size stays 0 here so addDshowInput or the capture drain can fill it
        // from the real source.
        sourceWidth = composed ? outputSize()[0] : 0;
        sourceHeight = composed ? outputSize()[1] : 0;
        // -copyts keeps input timestamps and -start_at_zero shifts them to begin at zero, so
        // media_seconds in capture-frames.txt measures time since capture start.
        command.addAll(Arrays.asList("-copyts", "-start_at_zero", "-nostats"));
        // Must run before the loops below, which read inputModes by camera index.
        addInputs(command, cameras);
        for (int i = 0; i < cameras.size(); i++) {
            // Camera i's first video stream becomes output video stream i, so the ":v:" + i
            // selectors below address camera i.
            command.addAll(Arrays.asList("-map", i + ":v:0"));
        }
        command.add("-an");
        for (int i = 0; i < cameras.size(); i++) {
            LocalCameraFinder.Mode mode = inputModes.get(i);
            // Stream copy only for modes the device already delivers compressed as mjpeg, h264 or
            // hevc; a null mode or a raw format such as a YUV pixel format is encoded with
            // libx264.
            boolean copy = mode != null && mode.compressed && Arrays.asList("mjpeg", "h264", "hevc").contains(mode.format);
            String selector = ":v:" + i;
            command.addAll(Arrays.asList(
                    "-c" + selector, copy ? "copy" : "libx264",
                    "-fps_mode" + selector, "passthrough"));
            if (!copy) {
                command.addAll(Arrays.asList(
                        "-preset" + selector, "ultrafast",
                        "-tune" + selector, "zerolatency",
                        "-crf" + selector, "18",
                        "-pix_fmt" + selector, "yuv420p",
                        "-threads" + selector, String.valueOf(Math.max(1, Math.min(4,
                                Runtime.getRuntime().availableProcessors() / (cameras.size() + 1)))),
                        "-bf" + selector, "0",
                        "-enc_time_base" + selector, "1/1000",
                        "-flags" + selector, "+global_header",
                        "-force_key_frames" + selector,
                        "expr:gte(t,n_forced*" + config.sliceSeconds() + ")"));
            }
            logger.info("源片轨道, camera={}, codec={}, mode={}",
                    cameras.get(i), copy ? mode.format : "libx264/crf18", copy ? "直存" : "轻量编码");
        }
        // Writes the media time of each muxed packet of the first video stream to
        // capture-frames.txt; firstMediaSeconds and captureLagMillis parse these media_seconds
        // lines.
        command.addAll(Arrays.asList("-stats_mux_pre:v:0", captureFrames.getAbsolutePath(),
                "-stats_mux_pre_fmt:v:0", "media_seconds={t}"));
        if (guarded) {
            // Guarded mode writes no slice files; all video goes to stdout as live matroska.
            command.addAll(Arrays.asList("-f", "matroska", "-avoid_negative_ts", "disabled",
                    "-live", "1", "-cluster_time_limit", "40", "-cluster_size_limit", "1048576",
                    "-flush_packets", "1", "pipe:1"));
        } else {
            String segments = new File(manifest.getParentFile(), "segments.csv").getAbsolutePath();
            // Escaped for tee option parsing, where ':' separates options and the value is
            // single-quoted.
            String segmentList = escapeOptionPath(segments);
            // Backslashes become '/' and single quotes are escaped so the manifest path survives
            // tee's slave syntax.
            String output = manifest.getAbsolutePath().replace('\\', '/').replace("'", "\\'");
            // The first slave cuts matroska slices every sliceSeconds with a CSV list and
            // onfail=abort, so a slice write failure ends the whole process. The second selects
            // video only, goes through a fifo that drops packets on overflow, and uses
            // onfail=ignore so a stalled or failed stdout reader does not stop the recording.
            String tee = "[f=segment"
                    + ":onfail=abort:segment_format=matroska"
                    + ":segment_time=" + config.sliceSeconds()
                    + ":reset_timestamps=1:avoid_negative_ts=disabled"
                    + ":segment_format_options='avoid_negative_ts=disabled'"
                    + ":segment_list='" + segmentList + "':segment_list_type=csv]" + output
                    + "|[select=v:f=matroska:avoid_negative_ts=disabled:use_fifo=1"
                    + ":fifo_options='queue_size=64\\:drop_pkts_on_overflow=1\\:restart_with_keyframe=1'"
                    + ":live=1"
                    + ":cluster_time_limit=40:cluster_size_limit=1048576:flush_packets=1"
                    + ":onfail=ignore]pipe:1";
            command.addAll(Arrays.asList("-f", "tee", tee));
        }
        Process process = startStreaming(command);
        if (process != null) {
            // Drops finished processes before adding the new one so the set only grows with live
            // captures.
            CAPTURES.removeIf(item -> !item.isAlive());
            CAPTURES.add(process);
            // A keyframe index for the second camera is only requested in tee mode with two
            // inputs.
            File intraFrameIndex = !guarded && inputCount > 1 ? new File(manifest.getParentFile(),
                    "secondary-keyframes.txt") : null;
            LocalCameraFinder.Mode secondaryMode = inputCount > 1 ? inputModes.get(1) : null;
            // For an MJPEG second camera the index is replaced by a one-byte marker file and the
            // pipe gets no index file.
            if (secondaryMode != null && "mjpeg".equals(secondaryMode.format)) {
                // MJPEG 每帧均可独立解码，第二路无需关键帧索引，只写入格式标记。
                try {
                    Files.write(new File(manifest.getParentFile(), "secondary-intra").toPath(),
                            new byte[]{1});
                } catch (Exception e) {
                    logger.debug("机位格式标记未写入，将保守保留前置源片");
                }
                intraFrameIndex = null;
            }
            // A new pipe per recording reads the capture stdout; startPreview returns null while
            // this is still null.
            packets = new PreviewPacketPipe(inputCount, intraFrameIndex);
            packets.start(process.getInputStream());
            // Audio is captured only when a device is configured; AudioCapture gets this runner's
            // device lookup and input-argument builder as callbacks.
            if (!config.audioDevice().isEmpty()) {
                audioCapture = new AudioCapture(config, manifest.getParentFile(), captureStartedNanos,
                        this::resolveAudioDevice, this::addDshowAudioInput);
                audioCapture.start(process);
            }
        }
        return process;
    }

    /**
     * Appends one dshow camera input. It chooses a mode through LocalCameraFinder, records it in
     * inputModes, advances inputIndex, and sizes -rtbufsize from the mode.
     */
    protected void addDshowInput(List<String> command, String label, String bufferSize) {
        captureClockRequired = true;
        int[] frameSize = outputSize();
        int inputWidth = frameSize[0];
        int inputHeight = frameSize[1];
        // Caps the request at 1280x720 in reduced capture, and for every camera of a multi-camera
        // grid; in picture-in-picture only the second camera is capped. Example: two cameras in
        // PictureInPicture give a full-size first input and a capped inset.
        if (config.reducedCapture() || inputCount > 1 && (!"PictureInPicture".equals(config.composeMode())
                || inputIndex > 0)) {
            inputWidth = Math.min(inputWidth, 1280);
            inputHeight = Math.min(inputHeight, 720);
        }
        LocalCameraFinder.Mode mode =
                LocalCameraFinder.selectMode(config.ffmpegPath(), label, config.previewFps(), inputWidth, inputHeight);
        inputModes.add(mode);
        inputIndex++;
        // The first selected mode becomes primaryMode, and it sets the source size only when
        // startRecord left it at 0 (single camera).
        if (primaryMode == null && mode != null) {
            primaryMode = mode;
            if (sourceWidth == 0) {
                sourceWidth = mode.width;
                sourceHeight = mode.height;
            }
        }
        long pixels = mode == null ? 0L : (long) mode.width * mode.height;
        long fps = mode == null ? config.previewFps() : (long) Math.ceil(mode.fps(config.previewFps()));
        double margin = mode != null && "mjpeg".equals(mode.format) ? 0.5D : 0.25D;
        // Estimated compressed bytes per frame, at least 16 KiB. Example: MJPEG 1920x1080 gives
        // 2,073,600 × 0.5 / 8 = 129,600 bytes.
        long encodedFrame = Math.max(16384L, (long) Math.ceil(pixels * margin / 8D));
        // About 1.2 seconds of compressed frames clamped to 1..8 MiB: 129,600 × 30 fps × 1.2 =
        // 4,665,600 bytes, which stays within range.
        long encodedBuffer = Math.max(1024L * 1024L,
                Math.min(8L * 1024L * 1024L, Math.round(encodedFrame * fps * 1.2D)));
        // Raw modes reserve six bytes per pixel with a 4 MiB floor (12,441,600 bytes at
        // 1920x1080); an unknown mode gets 32 MiB.
        long buffer = mode == null ? 32L * 1024L * 1024L
                : mode.compressed ? encodedBuffer : Math.max(4L * 1024L * 1024L, pixels * 6L);
        // Device timestamps are turned off so packets are stamped with host time. The device is
        // addressed by its index among same-named devices plus the name passed with -i.
        command.addAll(Arrays.asList(
                "-thread_queue_size", "4",
                "-f", "dshow", "-use_video_device_timestamps", "false",
                "-rtbufsize", Long.toString(buffer),
                "-video_device_number", String.valueOf(LocalCameraFinder.deviceIndex(label))));
        if (mode != null) {
            command.addAll(Arrays.asList(
                    mode.compressed ? "-vcodec" : "-pixel_format", mode.format,
                    "-video_size", mode.width + "x" + mode.height,
                    "-framerate", decimal(mode.fps(config.previewFps()))));
            logger.info("本机采集模式, device={}, size={}x{}, format={}, requestedFps={}, captureFps={}, bufferBytes={}",
                    label, mode.width, mode.height, mode.format, config.previewFps(),
                    mode.fps(config.previewFps()), buffer);
        }
        command.addAll(Arrays.asList("-threads", "2", "-i", "video=" + LocalCameraFinder.deviceName(label)));
    }

    /**
     * Returns the configured audio device only when FFmpeg currently lists it, otherwise an empty
     * string, which is also returned when no device is configured.
     */
    protected String resolveAudioDevice() {
        String requested = config.audioDevice();
        if (requested.isEmpty()) {
            return "";
        }
        List<String> devices = LocalCameraFinder.listAudio(config.ffmpegPath());
        if (!devices.contains(requested)) {
            return "";
        }
        return requested;
    }

    /**
     * Starts the process and drains stderr on a named thread, returning null on failure. The drain
     * label is "preview" for commands with -vf or -filter_complex and no -segment_list, otherwise
     * "record"; only "record" drains detect the first packet and parse the source size.
     */
    private Process startStreaming(List<String> command) {
        try {
            Process process = new ProcessBuilder(command).start();
            String type = !command.contains("-segment_list")
                    && (command.contains("-filter_complex") || command.contains("-vf")) ? "preview" : "record";
            drain(process.getErrorStream(), type);
            return process;
        } catch (Exception e) {
            logger.error("启动 FFmpeg 采集或预览进程失败", e);
            return null;
        }
    }

    /**
     * Concatenates all parts without trimming: start 0 and duration 0 add no -t.
     */
    public boolean finishClip(List<String> parts, File concatList, File output, String burnText) {
        return finishClip(parts, concatList, output, burnText, 0D, 0D, false);
    }

    /**
     * Trims from start for duration seconds of the concatenated parts, single camera.
     */
    public boolean finishClip(List<String> parts, File concatList, File output, String burnText,
                              double start, double duration) {
        return finishClip(parts, concatList, output, burnText, start, duration, false);
    }

    /**
     * Assumes the slices begin at media time 0 and that the recording is complete when an audio
     * track is prepared.
     */
    public boolean finishClip(List<String> parts, File concatList, File output, String burnText,
                              double start, double duration, boolean composeCameras) {
        return finishClip(parts, concatList, output, burnText, start, duration, composeCameras, 0D, true);
    }

    /**
     * Renders the slices listed in concatList into output with optional trim, watermark,
     * two-camera composition and separately recorded audio, and returns true when FFmpeg exits 0.
     * An empty parts list returns false before the try, so concatList is left in place; otherwise
     * it is deleted in the finally block.
     */
    public boolean finishClip(List<String> parts, File concatList, File output, String burnText,
                              double start, double duration, boolean composeCameras,
                              double firstSegmentMedia, boolean complete) {
        if (parts == null || parts.isEmpty()) {
            return false;
        }
        // Sets the input count so outputSize picks composed dimensions for two cameras and single
        // ones otherwise.
        inputCount = composeCameras ? 2 : 1;
        try {
            List<String> command = base(concatList);
            // base ends with "-i <list>", so inserting at that index places the concat demuxer
            // options before the input they apply to.
            int mediaInput = command.indexOf("-i");
            command.addAll(mediaInput, Arrays.asList("-f", "concat", "-safe", "0"));
            boolean recordedAudio = !config.audioDevice().isEmpty();
            AudioCapture.Clip audioClip = null;
            // Remembers where audio input options begin so a failed run can swap them for silence.
            int replaceAudioFrom = command.size();
            if (recordedAudio) {
                try {
                    // The audio window is measured in recording media time. Example:
                    // firstSegmentMedia 12.5, start 3, duration 10 give the window 15.5 to 25.5.
                    audioClip = AudioCapture.prepare(new File(parts.get(0)).getParentFile(),
                            new File(output.getParentFile(), output.getName() + ".audio.txt"),
                            firstSegmentMedia, firstSegmentMedia + start,
                            firstSegmentMedia + start + duration, complete);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and gives up without running FFmpeg.
                    Thread.currentThread().interrupt();
                    return false;
                } catch (Exception e) {
                    logger.warn("读取独立音轨失败，使用静音保留完整视频", e);
                }
                if (audioClip != null && audioClip.list != null) {
                    // -itsoffset shifts the concatenated audio by the offset that AudioCapture
                    // computed.
                    command.addAll(Arrays.asList(
                            "-itsoffset", decimal(audioClip.offset),
                            "-f", "concat", "-safe", "0", "-i", audioClip.list.getAbsolutePath()));
                } else {
                    // Generates silent 48 kHz stereo so input 1 is an audio stream even without
                    // usable recorded audio.
                    command.addAll(Arrays.asList("-f", "lavfi", "-i", "anullsrc=r=48000:cl=stereo"));
                }
            }
            int audioInputEnd = command.size();
            // Placed after every input, so -ss and -t trim the output rather than one input;
            // negative starts are clamped to 0.
            command.addAll(Arrays.asList("-ss", decimal(Math.max(0D, start))));
            if (duration > 0D) {
                command.addAll(Arrays.asList("-t", decimal(duration)));
            }
            File burnTextFile = new File(output.getParentFile(), output.getName() + ".watermark.txt");
            String filter = renderFilter();
            if (burnText != null && !burnText.isEmpty()) {
                try {
                    // Wall-clock seconds of the clip's first frame, used as the localtime base for
                    // pts.
                    double clipEpoch = clipEpochSeconds(parts, duration);
                    // The text reaches drawtext through textfile, so only expansion escaping is
                    // applied here; the time is rendered from pts plus clipEpoch, followed by the
                    // zone label.
                    String text = escapeExpansion(burnText) + "  %{pts:localtime:"
                            + decimal(clipEpoch) + "} " + zoneLabel((long) clipEpoch);
                    Files.write(burnTextFile.toPath(), text.getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    logger.error("写入水印文本失败", e);
                    return false;
                }
                filter += "," + drawTextFilter("textfile='" + escapeOptionPath(burnTextFile.getAbsolutePath()) + "'");
                // Composed clips already label each cell inside composeFilter, so only
                // single-camera clips get a corner label here.
                if (!composeCameras) {
                    filter += "," + cellLabel(1, outputSize()[1]);
                }
            }
            if (composeCameras) {
                // composeFilter's final setpts stage is replaced by null[mix] so the render chain
                // can continue from it. Input labels are rewritten to streams of input 0, since
                // the concatenated slices carry both cameras as video streams 0 and 1.
                String compose = composeFilter(2).replace("setpts=PTS-STARTPTS[out]", "null[mix]");
                for (int i = 0; i < 2; i++) {
                    compose = compose.replace("[" + i + ":v]", "[0:v:" + i + "]");
                }
                command.addAll(Arrays.asList(
                        "-filter_complex",
                        compose + ";[mix]" + filter + "[finished]"
                                + (recordedAudio ? ";[1:a:0]aresample=48000:async=1000:first_pts=0,apad[sound]" : ""),
                        "-map", "[finished]", "-map", recordedAudio ? "[sound]" : "0:a?"));
            } else if (recordedAudio) {
                command.addAll(Arrays.asList("-filter_complex",
                        "[0:v:0]" + filter + "[finished]"
                                + ";[1:a:0]aresample=48000:async=1000:first_pts=0,apad[sound]",
                        "-map", "[finished]", "-map", "[sound]"));
            } else {
                // Without recorded audio, any audio in the slices is copied, and the '?' makes
                // that map optional.
                command.addAll(Arrays.asList("-vf", filter, "-map", "0:v:0", "-map", "0:a?"));
            }
            command.addAll(qualityArgs());
            // Recorded or silent audio is encoded to AAC; slice audio is copied as is.
            command.addAll(Arrays.asList("-c:a", recordedAudio ? "aac" : "copy"));
            if (recordedAudio) {
                command.addAll(Arrays.asList("-b:a", "128k", "-ac", "2"));
                // apad makes the audio endless, so an untrimmed clip needs -shortest to stop at
                // the end of the video.
                if (duration <= 0D) {
                    command.add("-shortest");
                }
            }
            command.addAll(Arrays.asList("-movflags", "+faststart", "-y", output.getAbsolutePath()));
            // runEncoded retries once with software encoding if the first run fails.
            boolean done = runEncoded(command);
            // A second fallback for a damaged audio track, skipped after an interrupt: the
            // recorded audio input is replaced by silence and the encode is retried.
            if (!done && recordedAudio && audioClip != null && audioClip.list != null
                    && !Thread.currentThread().isInterrupted()) {
                logger.warn("独立音轨损坏或无法解码，重试静音成片，保留视频业务");
                // Removes the -itsoffset and concat input options and inserts anullsrc at the same
                // place, so input 1 remains the audio input referenced by [1:a:0].
                command.subList(replaceAudioFrom, audioInputEnd).clear();
                command.addAll(replaceAudioFrom, Arrays.asList(
                        "-f", "lavfi", "-i", "anullsrc=r=48000:cl=stereo"));
                done = runEncoded(command);
            }
            if (audioClip != null && audioClip.list != null && !audioClip.list.delete()) {
                logger.debug("音轨拼接清单稍后清理: {}", audioClip.list);
            }
            // Deletes the watermark text and logs only when the file still exists afterwards.
            if (!burnTextFile.delete() && burnTextFile.exists()) {
                logger.debug("保留水印文本: {}", burnTextFile.getName());
            }
            return done;
        } finally {
            if (!concatList.delete()) {
                logger.debug("拼接清单保留: {}", concatList.getAbsolutePath());
            }
        }
    }

    /**
     * Finds the wall-clock seconds of the first slice from clock.txt plus that slice's start
     * offset in segments.csv. Otherwise it uses the first 14 digits of the file name as
     * yyyyMMddHHmmss in the system zone, and finally the current time minus duration. Example:
     * clock 5,000 ms and offset 12.4 give 17.4.
     */
    private double clipEpochSeconds(List<String> parts, double duration) {
        try {
            File first = new File(parts.get(0));
            File clock = new File(first.getParentFile(), "clock.txt");
            if (clock.isFile()) {
                long capturedAt = Long.parseLong(new String(Files.readAllBytes(clock.toPath()),
                        StandardCharsets.US_ASCII).trim());
                List<String> rows = Files.readAllLines(
                        new File(first.getParentFile(), "segments.csv").toPath(), StandardCharsets.UTF_8);
                for (String row : rows) {
                    // A row ends with the slice's start and end times; the second-to-last field is
                    // its start, and previous > 0 requires two separating commas after a non-empty
                    // name.
                    int last = row.lastIndexOf(',');
                    int previous = row.lastIndexOf(',', last - 1);
                    if (previous > 0 && row.substring(0, previous).contains(first.getName())) {
                        double segmentOffset = Double.parseDouble(row.substring(previous + 1, last));
                        // A zero start is replaced by the first media_seconds of
                        // capture-frames.txt when that value is finite, so the first slice is
                        // offset by the media time of its first muxed frame.
                        if (segmentOffset == 0D) {
                            double mediaBase = firstMediaSeconds(
                                    new File(first.getParentFile(), "capture-frames.txt"));
                            if (Double.isFinite(mediaBase)) {
                                segmentOffset = mediaBase;
                            }
                        }
                        return capturedAt / 1000D + segmentOffset;
                    }
                }
            }
            // All non-digits are removed, so separators in the name do not matter; fewer than 14
            // digits skips this fallback.
            String stamp = first.getName().replaceAll("\\D", "");
            if (stamp.length() >= 14) {
                LocalDateTime dateTime = LocalDateTime.parse(stamp.substring(0, 14),
                        DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
                return dateTime.atZone(ZoneId.systemDefault()).toEpochSecond();
            }
        } catch (Exception e) {
            logger.debug("切片时间解析失败，按当前时间回推");
        }
        // The last fallback assumes the clip ended now and began duration seconds earlier.
        long now = System.currentTimeMillis() / 1000L;
        return duration > 0D ? now - (long) duration : now;
    }

    /**
     * Joins the parts by stream copy with faststart; composeTimeoutSeconds bounds stalls and total
     * time through run.
     */
    public boolean concat(List<String> parts, File concatList, File merged) {
        List<String> command = new ArrayList<>();
        command.add(config.ffmpegPath());
        command.add("-hide_banner");
        command.add("-loglevel");
        command.add("info");
        command.addAll(Arrays.asList("-f", "concat", "-safe", "0", "-i", concatList.getAbsolutePath(),
                "-c", "copy", "-movflags", "+faststart", "-y", merged.getAbsolutePath()));
        return run(command, config.composeTimeoutSeconds());
    }

    /**
     * Puts -i last so finishClip can find it with indexOf("-i") and insert demuxer options in
     * front.
     */
    private List<String> base(File input) {
        List<String> command = new ArrayList<>();
        command.add(config.ffmpegPath());
        command.add("-hide_banner");
        command.add("-loglevel");
        command.add("info");
        command.addAll(Arrays.asList("-threads", "2", "-filter_threads", "2",
                "-filter_complex_threads", "2"));
        command.add("-i");
        command.add(input.getAbsolutePath());
        return command;
    }

    /**
     * Builds codec arguments for the resolved encoder, with low-latency options per encoder family
     * when realtime is set and plain presets otherwise.
     */
    private List<String> encodeArgs(String preset, boolean realtime) {
        List<String> args = new ArrayList<>();
        String codec = encoder();
        args.add("-c:v");
        args.add(codec);
        if ("libx264".equals(codec)) {
            args.add("-preset");
            args.add(preset);
            if (realtime) {
                args.add("-tune");
                args.add("zerolatency");
            }
        } else if ("h264_amf".equals(codec)) {
            args.addAll(realtime ? Arrays.asList("-usage", "lowlatency", "-quality", "speed")
                    : Arrays.asList("-quality", "speed"));
        } else if ("h264_nvenc".equals(codec)) {
            args.addAll(realtime ? Arrays.asList("-preset", "p1", "-tune", "ll", "-rc-lookahead", "0")
                    : Arrays.asList("-preset", "p4"));
        } else if ("h264_qsv".equals(codec)) {
            args.addAll(realtime ? Arrays.asList("-preset", "veryfast", "-look_ahead", "0")
                    : Arrays.asList("-preset", "veryfast"));
        }
        args.add("-pix_fmt");
        args.add("yuv420p");
        // 非实时编码且无采集进程时由编码器自选线程数；否则限制线程数，减轻对采集的 CPU 占用。
        CAPTURES.removeIf(process -> !process.isAlive());
        // Example: 8 cores give min(4, 8/2) = 4 threads and 2 cores give 1; a 0 count leaves the
        // choice to the encoder.
        int threads = !realtime && CAPTURES.isEmpty() ? 0
                : Math.max(1, Math.min(4, Runtime.getRuntime().availableProcessors() / 2));
        args.addAll(Arrays.asList("-threads", String.valueOf(threads)));
        if (realtime) {
            // Real-time output disables B-frames so frames need no later frames before they can be
            // emitted.
            args.addAll(Arrays.asList("-bf", "0"));
        }
        return args;
    }

    /**
     * Returns a filter graph reading [i:v] inputs and ending in [out], either one main picture
     * with stacked insets or a two-column grid; callers rewrite these labels.
     */
    private String composeFilter(int inputCount) {
        int[] outputSize = outputSize(true);
        int width = outputSize[0];
        int height = outputSize[1];
        if ("PictureInPicture".equals(config.composeMode()) && inputCount >= 2) {
            // Margin around insets. Example: 1920x1080 gives min(20, 1080/20 = 54) = 20 pixels.
            int inset = Math.min(20, Math.min(width, height) / 20);
            // Shrinks the configured inset size only when all insets do not fit. Example:
            // 1920x1080, 480x270 insets, two inputs give ratios 3.9 and 3.85, so scale stays 1.
            double scale = Math.min(1D,
                    Math.min((width - 2D * inset) / config.pipWidth(),
                            (height - (double) inputCount * inset) / ((inputCount - 1D) * config.pipHeight())));
            // Rounded down to even sizes, with a minimum of 2.
            int pipWidth = Math.max(2, ((int) (config.pipWidth() * scale)) / 2 * 2);
            int pipHeight = Math.max(2, ((int) (config.pipHeight() * scale)) / 2 * 2);
            StringBuilder filter = new StringBuilder();
            filter.append("[0:v]fps=").append(config.previewFps()).append(",scale=").append(width).append(":")
                    .append(height).append(":force_original_aspect_ratio=decrease,")
                    .append(cellLabel(1, height)).append(",pad=")
                    .append(width).append(":").append(height).append(":(ow-iw)/2:(oh-ih)/2,setsar=1,settb=AVTB[m0]");
            for (int i = 1; i < inputCount; i++) {
                // Inset i sits at the right edge, stacked downward from the top with inset
                // spacing.
                int x = width - pipWidth - inset;
                int y = inset + (i - 1) * (pipHeight + inset);
                filter.append(";[").append(i).append(":v]fps=").append(config.previewFps()).append(",scale=")
                        .append(pipWidth).append(":").append(pipHeight).append(":force_original_aspect_ratio=decrease,")
                        .append(cellLabel(i + 1, pipHeight)).append(",pad=")
                        .append(pipWidth).append(":").append(pipHeight).append(":(ow-iw)/2:(oh-ih)/2,setsar=1,settb=AVTB[pip")
                        .append(i).append("]").append(";[m").append(i - 1).append("][pip").append(i)
                        .append("]overlay=").append(x).append(":").append(y).append("[m").append(i).append("]");
            }
            return filter.append(";[m").append(inputCount - 1).append("]setpts=PTS-STARTPTS[out]").toString();
        }
        // Grid layout. Example: two inputs at 1920x1080 give 1 row, 960x1080 cells and the layout
        // 0_0|960_0.
        int columns = 2;
        int rows = (int) Math.ceil((double) inputCount / columns);
        int cellWidth = width / columns / 2 * 2;
        int cellHeight = height / rows / 2 * 2;
        StringBuilder filter = new StringBuilder();
        for (int i = 0; i < inputCount; i++) {
            if (i > 0) {
                filter.append(';');
            }
            filter.append('[').append(i).append(":v]fps=").append(config.previewFps()).append(",scale=")
                    .append(cellWidth).append(":").append(cellHeight).append(":force_original_aspect_ratio=1,")
                    .append(cellLabel(i + 1, cellHeight)).append(",pad=")
                    .append(cellWidth).append(":").append(cellHeight).append(":(ow-iw)/2:(oh-ih)/2,setsar=1,settb=AVTB[v")
                    .append(i).append("]");
        }
        filter.append(';');
        for (int i = 0; i < inputCount; i++) {
            filter.append("[v").append(i).append(']');
        }
        filter.append("xstack=inputs=").append(inputCount).append(":fill=black:layout=");
        for (int i = 0; i < inputCount; i++) {
            if (i > 0) {
                filter.append('|');
            }
            filter.append((i % columns) * cellWidth).append('_').append((i / columns) * cellHeight);
        }
        // The final pad restores the full output size lost when cell sizes were rounded down to
        // even numbers.
        return filter.append(",pad=").append(width).append(':').append(height)
                .append(":0:0,setpts=PTS-STARTPTS[out]").toString();
    }

    private void validateInputs(List<String> cameras) {
        if (cameras == null || cameras.isEmpty() || cameras.size() > 2) {
            throw new IllegalArgumentException("请选择 1～2 路相机");
        }
    }

    /**
     * Adds the watermark only when a sample text is set and the font file exists. The text is
     * inlined in the graph, so it is escaped for both expansion and filter syntax, and the colons
     * inside %{...} are escaped as well.
     */
    private String previewFilter() {
        String filter = renderFilter();
        String sample = config.watermarkSample();
        if (sample.isEmpty() || !new File(config.fontPath()).isFile()) {
            return filter;
        }
        String text = escapeText(escapeExpansion(sample)) + "  %{pts\\:localtime\\:"
                + decimal(previewEpochSeconds) + "} " + zoneLabel((long) previewEpochSeconds);
        filter += "," + drawTextFilter("text='" + text + "'");
        if (inputCount <= 1) {
            filter += "," + cellLabel(1, outputSize()[1]);
        }
        return filter;
    }

    private String drawText(String value) {
        return drawTextFilter("text='" + escapeText(value) + "':expansion=none");
    }

    /**
     * Escapes backslash first, then ':' and single quote, so inserted escapes are not doubled;
     * null becomes an empty string.
     */
    private String escapeText(String value) {
        String text = value == null ? "" : value;
        return text.replace("\\", "\\\\").replace(":", "\\:").replace("'", "\\'");
    }

    /**
     * Draws the camera name in the bottom-right corner with expansion off, so '%' in names stays
     * literal. Example: height 1080 gives scaledFont 36, capped at 30; height 540 gives 18.
     */
    private String cellLabel(int position, int height) {
        String escapedFont = config.fontPath().replace("\\", "/").replace(":", "\\:");
        int fontSize = Math.min(30, scaledFont(height, 24));
        return "drawtext=fontfile='" + escapedFont + "':text='"
                + escapeText(burnCameraLabel(position - 1))
                + "':expansion=none:x=w-tw-10:y=h-th-10:fontsize=" + fontSize
                + ":fontcolor=white@0.9:borderw=1:bordercolor=black@0.8";
    }

    /**
     * Scales a size given for 720-pixel output, with a floor of 14. Example: 44 at 1080 gives 66.
     */
    private int scaledFont(int outputHeight, int defaultSize) {
        return Math.max(14, (int) Math.round(defaultSize * outputHeight / 720D));
    }

    /**
     * Uses the configured input name for the position, or a localized numbered label when the
     * position has no configured name.
     */
    private String burnCameraLabel(int index) {
        List<String> cameras = config.inputs();
        return index >= 0 && index < cameras.size() ? cameras.get(index)
                : I18n.text("preview.cameraLabel", index + 1);
    }

    /**
     * Formats the system zone offset at that instant. Examples: +330 minutes gives "UTC+5:30",
     * −210 gives hours −3, minutes 30, sign "-", so "UTC-3:30"; −30 gives "UTC-0:30" because the
     * sign comes from the total.
     */
    private String zoneLabel(long epochSeconds) {
        ZoneOffset offset = ZoneId.systemDefault().getRules()
                .getOffset(Instant.ofEpochSecond(epochSeconds));
        int totalMinutes = offset.getTotalSeconds() / 60;
        int hours = totalMinutes / 60;
        int minutes = Math.abs(totalMinutes % 60);
        String sign = totalMinutes >= 0 ? "+" : "-";
        hours = Math.abs(hours);
        return minutes == 0 ? String.format("UTC%s%d", sign, hours)
                : String.format("UTC%s%d:%02d", sign, hours, minutes);
    }

    private String drawTextFilterAt(String source, int y) {
        String escaped = config.fontPath().replace("\\", "/").replace(":", "\\:");
        return "drawtext=fontfile='" + escaped + "':" + source + ":x=10:y=" + y
                + ":fontsize=" + scaledFont(outputSize()[1], 44)
                + ":fontcolor=white:borderw=2:bordercolor=black@0.85"
                + ":shadowcolor=black@0.45:shadowx=1:shadowy=1:line_spacing=10";
    }

    /**
     * Places text at the top-left, sized for the current output height; the font path uses '/' and
     * escaped ':' for filter syntax.
     */
    private String drawTextFilter(String source) {
        String escaped = config.fontPath().replace("\\", "/").replace(":", "\\:");
        return "drawtext=fontfile='" + escaped + "':" + source + ":x=10:y=10:fontsize="
                + scaledFont(outputSize()[1], 44)
                + ":fontcolor=white:borderw=2:bordercolor=black@0.85"
                + ":shadowcolor=black@0.45:shadowx=1:shadowy=1:line_spacing=10";
    }

    /**
     * Merges stderr into stdout so a single drain thread reads both the progress lines and the
     * log.
     */
    private Process start(List<String> command) {
        try {
            return new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (Exception e) {
            logger.error("启动 ffmpeg 失败", e);
            return null;
        }
    }

    /**
     * Runs a command to completion and returns whether it exited 0. The process is killed when the
     * total ceiling passes or when out_time does not advance for timeoutSeconds. Example: timeout
     * 300 with -t 200 gives a ceiling of max(300, 430) = 430 seconds.
     */
    protected boolean run(List<String> command, int timeoutSeconds) {
        // Encoder probes are recognized by their lavfi source so their failures are logged at
        // debug level.
        boolean encodeProbe = command.contains("color=black:s=128x128:r=10");
        List<String> observed = new ArrayList<>(command);
        // Inserted right after the executable so progress reaches the drain on stdout.
        observed.addAll(1, Arrays.asList("-nostats", "-progress", "pipe:1"));
        Process process = start(observed);
        if (process == null) {
            return false;
        }
        AtomicLong progressAt = new AtomicLong(System.nanoTime());
        new NamedThreadFactory("video-ffmpeg-process")
                .newThread(new Drain(process.getInputStream(), "process", progressAt)).start();
        int exit;
        try {
            long ceiling = timeoutSeconds;
            int durationIndex = command.indexOf("-t");
            if (durationIndex >= 0) {
                ceiling = Math.max(ceiling, (long) Math.ceil(Double.parseDouble(command.get(durationIndex + 1)) * 2D + 30D));
            }
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(ceiling);
            while (!process.waitFor(200L, TimeUnit.MILLISECONDS)) {
                // The stall window is timeoutSeconds, at least 1; encoder probes use 4 seconds.
                if (System.nanoTime() < deadline && System.nanoTime() - progressAt.get()
                        <= TimeUnit.SECONDS.toNanos(Math.max(1, timeoutSeconds))) {
                    continue;
                }
                process.destroyForcibly();
                process.waitFor(2L, TimeUnit.SECONDS);
                if (encodeProbe) {
                    logger.debug("显卡编码探测超时: {}", command.get(command.indexOf("-c:v") + 1));
                    return false;
                }
                logger.error("FFmpeg 无进展或超过处理总时限，保留源片: {}",
                        command.get(command.size() - 1));
                return false;
            }
            exit = process.exitValue();
            if (exit != 0) {
                if (encodeProbe) {
                    logger.debug("显卡编码器不可用, encoder={}, exitCode={}",
                            command.get(command.indexOf("-c:v") + 1), exit);
                } else {
                    logger.error("FFmpeg 处理失败, exitCode={}, output={}", exit,
                            command.get(command.size() - 1));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            process.destroyForcibly();
            return false;
        }
        return exit == 0;
    }

    /**
     * Reads FFmpeg output line by line. On the capture process it spots the first passed-through
     * video packet and the first input's frame size. With a progress counter, only a larger
     * out_time_us refreshes the counter, and progress key lines are not logged.
     */
    private class Drain implements Runnable {
        private final InputStream inputStream;
        private final String label;
        private final AtomicLong progressAt;
        private long outTimeMicros = -1L;
        private boolean inFirstInput;

        private Drain(InputStream inputStream, String label) {
            this(inputStream, label, null);
        }

        private Drain(InputStream inputStream, String label, AtomicLong progressAt) {
            this.inputStream = inputStream;
            this.label = label;
            this.progressAt = progressAt;
        }

        @Override
        public void run() {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // This line appears at the verbose log level set in startRecord; it is never
                    // logged, and only the first one calibrates the clock.
                    if ("record".equals(label) && line.contains("passing through packet of type video ")) {
                        if (!captureClockObserved) {
                            observeCaptureClock();
                        }
                        continue;
                    }
                    if (progressAt != null && line.startsWith("out_time_us=")) {
                        try {
                            long value = Long.parseLong(line.substring("out_time_us=".length()));
                            // Only an increase counts as progress, so a repeated value from a
                            // stalled job does not postpone the kill.
                            if (value > outTimeMicros) {
                                outTimeMicros = value;
                                progressAt.set(System.nanoTime());
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                    // Progress keys are skipped only when a counter is attached, while blank lines
                    // are always skipped.
                    if (progressAt != null && line.matches("(?:frame|fps|stream_.*|bitrate|total_size|out_time.*|dup_frames|drop_frames|speed|progress)=.*")
                            || line.trim().isEmpty()) {
                        continue;
                    }
                    // Tracks whether the log is inside the "Input #0" section, so only the first
                    // input's stream line is parsed.
                    if (line.startsWith("Input #0,")) {
                        inFirstInput = true;
                    } else if (line.startsWith("Input #") || line.startsWith("Output #")) {
                        inFirstInput = false;
                    }
                    if (inFirstInput && "record".equals(label) && sourceWidth == 0 && line.contains("Video:")) {
                        // The first WxH in the line sets the size, for example "1280x720" gives
                        // 1280 and 720; this runs only while the size is still 0.
                        Matcher dimensions = Pattern.compile("\\b(\\d{2,5})x(\\d{2,5})\\b").matcher(line);
                        if (dimensions.find()) {
                            sourceWidth = Integer.parseInt(dimensions.group(1));
                            sourceHeight = Integer.parseInt(dimensions.group(2));
                        }
                    }
                    outputLogger.debug("operation={}, output={}", label, line);
                }
            } catch (Exception e) {
                logger.warn("读取 ffmpeg 输出失败", e);
            }
        }
    }

    private void drain(InputStream inputStream, String label) {
        new NamedThreadFactory("video-ffmpeg-" + label).newThread(new Drain(inputStream, label)).start();
    }

    /**
     * Returns libx264 when hardware encoding is off. Otherwise it probes nvenc, qsv, then amf by
     * encoding one 128x128 frame to the null muxer, takes the first that exits 0, and caches the
     * result per binary.
     */
    private String encoder() {
        if (encoder != null) {
            return encoder;
        }
        if (!config.hardwareEncode()) {
            encoder = "libx264";
            return encoder;
        }
        encoder = ENCODERS.computeIfAbsent(encoderCacheKey(), key -> {
            for (String candidate : Arrays.asList("h264_nvenc", "h264_qsv", "h264_amf")) {
                // 线程已被中断时不再启动新的探测进程。
                if (Thread.currentThread().isInterrupted()) {
                    break;
                }
                List<String> command = Arrays.asList(config.ffmpegPath(), "-hide_banner", "-loglevel", "error",
                        "-f", "lavfi", "-i", "color=black:s=128x128:r=10", "-frames:v", "1",
                        "-c:v", candidate, "-f", "null", "-");
                if (run(command, 4)) {
                    return candidate;
                }
            }
            return "libx264";
        });
        logger.info("视频编码器: {}", encoder);
        return encoder;
    }

    /**
     * On failure, unless interrupted or the command has no -c:v, it switches to libx264, records
     * that in the cache, drops hardware options with their values, and sets preset superfast
     * (adding zerolatency when no preset was present) for a single retry.
     */
    private boolean runEncoded(List<String> command) {
        if (run(command, config.composeTimeoutSeconds())) {
            return true;
        }
        int codecIndex = command.indexOf("-c:v") + 1;
        if (codecIndex <= 0 || Thread.currentThread().isInterrupted()) {
            return false;
        }
        encoder = "libx264";
        ENCODERS.put(encoderCacheKey(), encoder);
        for (String option : Arrays.asList("-usage", "-quality", "-tune", "-rc-lookahead", "-look_ahead")) {
            int index = command.indexOf(option);
            if (index >= 0) {
                // Removes the option, then its value, which has shifted into the same index; only
                // the first occurrence is removed.
                command.remove(index);
                command.remove(index);
            }
        }
        command.set(codecIndex, encoder);
        int presetIndex = command.indexOf("-preset");
        if (presetIndex >= 0) {
            command.set(presetIndex + 1, "superfast");
        } else {
            command.addAll(codecIndex + 1, Arrays.asList("-preset", "superfast", "-tune", "zerolatency"));
        }
        logger.warn("成片处理失败，使用较轻的软件编码预设重试，保留源片");
        return run(command, config.composeTimeoutSeconds());
    }

    /**
     * Uses Locale.ROOT so the decimal separator is '.' in any default locale; 1.5 becomes
     * "1.500000".
     */
    private String decimal(double value) {
        return String.format(Locale.ROOT, "%.6f", value);
    }

    /**
     * Sends "q" on stdin so FFmpeg finishes its outputs, then forces termination if it has not
     * exited within 5 seconds or if writing fails.
     */
    public static void stop(Process process) {
        if (process == null || !process.isAlive()) {
            return;
        }
        try {
            process.getOutputStream().write("q\n".getBytes(StandardCharsets.US_ASCII));
            process.getOutputStream().flush();
            if (!process.waitFor(5L, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                process.waitFor(2L, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            process.destroyForcibly();
        }
    }

    /**
     * Inputs after the first get -isync 0, which makes input 0 their sync reference. The padding
     * keeps inputModes at one entry per camera even if an overriding addDshowInput adds none.
     */
    private void addInputs(List<String> command, List<String> cameras) {
        for (int i = 0; i < cameras.size(); i++) {
            if (i > 0) {
                command.addAll(Arrays.asList("-isync", "0"));
            }
            addDshowInput(command, cameras.get(i), "32M");
            if (inputModes.size() <= i) {
                inputModes.add(i == 0 ? primaryMode : null);
            }
        }
    }

    /**
     * Returns 0x0 until a mode or the capture log has supplied a size.
     */
    public int[] sourceSize() {
        return new int[]{sourceWidth, sourceHeight};
    }

    /**
     * Uses the job's input count when set, otherwise the number of configured inputs.
     */
    private int[] outputSize() {
        return outputSize(inputCount > 0 ? inputCount > 1 : config.inputs().size() > 1);
    }

    /**
     * Fits within 1920x1080 keeping the ratio, rounds down to even and keeps at least 16.
     * Examples: 3840x2160 gives 1920x1080, and 2560x1080 gives scale 0.75 and 1920x810.
     */
    private int[] outputSize(boolean composed) {
        int maxWidth = composed ? Math.max(16, config.composeWidth()) : Math.max(16, config.outputWidth());
        int maxHeight = composed ? Math.max(16, config.composeHeight()) : Math.max(16, config.outputHeight());
        double scale = Math.min(1D, Math.min(1920D / maxWidth, 1080D / maxHeight));
        return new int[]{Math.max(16, ((int) (maxWidth * scale)) / 2 * 2),
                Math.max(16, ((int) (maxHeight * scale)) / 2 * 2)};
    }

    /**
     * Converts to the preview frame rate, scales to the output size and pads centered to even
     * dimensions in yuv420p.
     */
    private String renderFilter() {
        int[] size = outputSize();
        // 保持源画面比例，空白处补黑而不裁切画面。
        return "fps=" + config.previewFps()
                + ",scale=" + size[0] + ":" + size[1]
                + ":force_original_aspect_ratio=decrease:force_divisible_by=2:flags=bicubic"
                + ",pad=" + size[0] + ":" + size[1] + ":(ow-iw)/2:(oh-ih)/2,setsar=1,format=yuv420p";
    }

    /**
     * Only shrinks frames to the display size and converts to full-range yuvj420p for the MJPEG
     * display stream.
     */
    private String transportFilter() {
        return "scale=w='min(" + previewWidth + ",iw)':h='min(" + previewHeight + ",ih)'"
                + ":force_original_aspect_ratio=decrease:force_divisible_by=2:flags=fast_bilinear"
                + ":out_range=pc:out_color_matrix=bt601,format=yuvj420p";
    }

    private List<String> qualityArgs() {
        return qualityArgs(config.encodePreset(), false);
    }

    /**
     * With compression enabled the bitrate is clamped to the min..max range; for example, min
     * 2000, max 8000 and bitrate 10000 give 8000k with a 16000k buffer. Otherwise libx264 uses CRF
     * 20 and other encoders a fixed 8000k.
     */
    private List<String> qualityArgs(String preset, boolean realtime) {
        List<String> args = encodeArgs(preset, realtime);
        if (config.compress()) {
            int bitrate = Math.max(config.minBitrateKbps(), Math.min(config.maxBitrateKbps(), config.bitrateKbps()));
            args.addAll(Arrays.asList("-b:v", bitrate + "k", "-maxrate", config.maxBitrateKbps() + "k",
                    "-bufsize", (config.maxBitrateKbps() * 2L) + "k"));
        } else if ("libx264".equals(encoder())) {
            args.addAll(Arrays.asList("-crf", "20"));
        } else {
            args.addAll(Arrays.asList("-b:v", "8000k", "-maxrate", "12000k", "-bufsize", "16000k"));
        }
        return args;
    }

    /**
     * Restarts the preview and returns null when no capture pipe exists, the capture clock is not
     * yet calibrated, a concurrent stopPreview superseded this start, or FFmpeg fails to start.
     * encoder() runs outside the lock so a probe does not hold the monitor, and the generation
     * check afterwards discards stale starts.
     */
    public Process startPreview(int width, int height) {
        long generation;
        synchronized (this) {
            // A previous preview that exited with an error while using a hardware encoder makes
            // this and later jobs use libx264.
            if (previewProcess != null && !previewProcess.isAlive()
                    && previewProcess.exitValue() != 0
                    && encoder != null && !"libx264".equals(encoder)) {
                // 预览进程以硬件编码器异常退出时改用软件编码。
                encoder = "libx264";
                ENCODERS.put(encoderCacheKey(), encoder);
                logger.warn("预览编码器退出，改用软件编码重试；采集设备和录像源片保持运行");
            }
            stopPreview();
            if (packets == null || captureClockPending()) {
                return null;
            }
            generation = previewGeneration;
        }
        encoder();
        synchronized (this) {
            if (packets == null || generation != previewGeneration) {
                return null;
            }
            // Even sizes clamped to 160..1920 by 90..1080; a width of 1281 becomes 1280 and 100
            // becomes 160.
            previewWidth = Math.max(160, Math.min(1920, width / 2 * 2));
            previewHeight = Math.max(90, Math.min(1080, height / 2 * 2));
            try {
                // clock.txt holds the first-frame wall time once the capture clock is calibrated,
                // so the preview clock matches the recording.
                long captured = Long.parseLong(new String(Files.readAllBytes(captureClock.toPath()),
                        StandardCharsets.US_ASCII).trim());
                previewEpochSeconds = captured / 1000D;
            } catch (Exception e) {
                previewEpochSeconds = System.currentTimeMillis() / 1000D;
            }
            previewProgress = new File(captureClock.getParentFile(), "preview-frames.txt");
            try {
                // Old progress is removed so previewHealthy does not read lag from an earlier
                // preview.
                Files.deleteIfExists(previewProgress.toPath());
            } catch (IOException e) {
                logger.debug("旧预览进度将在启动时覆盖");
            }
            previewStartedNanos = System.nanoTime();
            previewLagMillis = 0L;
            nextPreviewMetricsNanos = 0L;
            nextPreviewCheckNanos = 0L;
            previewLaggingNanos = 0L;
            previewExpired = false;
            // Reads the live matroska from stdin, which the packet pipe feeds; the small analyze
            // and probe limits let the process start quickly.
            List<String> command = new ArrayList<>(Arrays.asList(config.ffmpegPath(), "-hide_banner",
                    "-loglevel", "info", "-nostats", "-nostdin", "-copyts",
                    "-threads", "2", "-filter_threads", "2", "-filter_complex_threads", "2",
                    "-fflags", "+discardcorrupt",
                    "-analyzeduration", "200000", "-probesize", "1048576",
                    "-f", "matroska", "-i", "pipe:0"));
            String source;
            if (inputCount > 1) {
                source = composeFilter(inputCount).replace("setpts=PTS-STARTPTS[out]", "null[mix]");
                for (int i = 0; i < inputCount; i++) {
                    source = source.replace("[" + i + ":v]", "[0:v:" + i + "]");
                }
                // Drops frames before the pipe's live start time, given in milliseconds and
                // converted to seconds; -copyts keeps timestamps on the capture timeline so the
                // comparison holds.
                source += ";[mix]trim=start=" + decimal(packets.liveStartMillis() / 1000D)
                        + "," + previewFilter() + "[encoded]";
            } else {
                source = "[0:v:0]trim=start=" + decimal(packets.liveStartMillis() / 1000D)
                        + "," + previewFilter() + "[encoded]";
            }
            command.addAll(Arrays.asList("-filter_complex", source, "-map", "[encoded]", "-an"));
            command.addAll(qualityArgs("veryfast", true));
            // 第一路输出只编码并丢弃；第二路取其解码结果缩放后以 MJPEG 送往显示。
            command.addAll(Arrays.asList("-fps_mode", "passthrough", "-f", "null", "-",
                    "-threads", "2", "-dec", "0:0",
                    "-filter_complex", "[dec:0]" + transportFilter() + "[display]",
                    "-map", "[display]", "-an",
                    "-threads", "2", "-c:v", "mjpeg", "-q:v", "3",
                    "-stats_mux_pre", previewProgress.getAbsolutePath(),
                    "-stats_mux_pre_fmt", "media_seconds={t}",
                    "-fps_mode", "passthrough", "-f", "image2pipe", "pipe:1"));
            // The pipe is subscribed only after the process exists; stopPreview unsubscribes it
            // before any later restart.
            previewProcess = startStreaming(command);
            if (previewProcess != null) {
                packets.subscribe(previewProcess.getOutputStream());
            }
            return previewProcess;
        }
    }

    /**
     * Bumps the generation even when no preview is running, so a start in progress is abandoned.
     * It then asks the process to exit and forces it after 250 ms.
     */
    public synchronized void stopPreview() {
        previewGeneration++;
        if (packets != null) {
            packets.unsubscribe();
        }
        if (previewProcess == null) {
            return;
        }
        Process process = previewProcess;
        previewProcess = null;
        process.destroy();
        try {
            if (!process.waitFor(250L, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
            }
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Returns false when the preview is gone, the pipe overflowed or the preview expired. Every
     * 500 ms it reads the newest media_seconds and asks the pipe for lag; lag over 1500 ms after
     * the first 3 seconds starts a timer, and 2 more seconds of lag expire the preview.
     */
    public synchronized boolean previewHealthy() {
        if (previewProcess == null || !previewProcess.isAlive() || packets == null
                || packets.overflowed() || previewExpired) {
            return false;
        }
        long now = System.nanoTime();
        if (now >= nextPreviewCheckNanos) {
            nextPreviewCheckNanos = now + TimeUnit.MILLISECONDS.toNanos(500);
            try {
                for (String line : readProgress(previewProgress)) {
                    if (line.startsWith("media_seconds=")) {
                        double seconds = Double.parseDouble(line.substring("media_seconds=".length()));
                        if (Double.isFinite(seconds) && seconds >= 0D) {
                            // A later media_seconds line in the same tail overwrites earlier ones,
                            // so the newest value wins.
                            previewLagMillis = packets.lagMillis((long) (seconds * 1000D));
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            // The first 3 seconds are exempt while the preview process catches up to the live
            // stream.
            if (now - previewStartedNanos > TimeUnit.SECONDS.toNanos(3) && previewLagMillis > 1500L) {
                if (previewLaggingNanos == 0L) {
                    previewLaggingNanos = now;
                }
            } else {
                previewLaggingNanos = 0L;
            }
            if (now >= nextPreviewMetricsNanos) {
                nextPreviewMetricsNanos = now + TimeUnit.SECONDS.toNanos(10);
                logger.debug("预览媒体进度落后, captureLagMs={}, previewLagMs={}"
                                + "（分别为采集回调至源轨输出、源轨交付至预览输出，不包含传感器和界面延迟）",
                        captureLagMillis(), previewLagMillis);
            }
        }
        if (previewLaggingNanos != 0L && now - previewLaggingNanos > TimeUnit.SECONDS.toNanos(2)) {
            // 持续落后超过 2 秒后标记预览失效，由调用方重新启动预览。
            previewExpired = true;
            logger.warn("预览输出持续落后，重新同步显示；采集继续运行, lagMs={}", previewLagMillis);
            return false;
        }
        return true;
    }

    /**
     * Stops the preview, then closes and clears the audio capture and packet pipe, so a later
     * startPreview returns null until startRecord runs again.
     */
    public synchronized void close() {
        stopPreview();
        if (audioCapture != null) {
            audioCapture.close();
            audioCapture = null;
        }
        if (packets != null) {
            packets.close();
            packets = null;
        }
        CAPTURES.removeIf(process -> !process.isAlive());
    }

    /**
     * The key changes when the binary is replaced, which forces a new encoder probe.
     */
    private String encoderCacheKey() {
        File ffmpeg = new File(config.ffmpegPath());
        return ffmpeg.getAbsolutePath() + ":" + ffmpeg.length() + ":" + ffmpeg.lastModified();
    }

    private String escapeOptionPath(String path) {
        // tee 选项和滤镜参数以 ':' 分隔，路径中的 ':' 和单引号需要转义（单引号要经两层解析）。
        return path.replace('\\', '/').replace(":", "\\:").replace("'", "\\'\\''");
    }

    /**
     * Uses small audio buffers and no stream analysis so the audio input adds little startup
     * delay.
     */
    protected void addDshowAudioInput(List<String> command, String device) {
        command.addAll(Arrays.asList("-thread_queue_size", "4", "-f", "dshow",
                "-audio_buffer_size", "20", "-probesize", "32", "-analyzeduration", "0",
                "-i", "audio=" + device));
    }

    /**
     * Returns 0 until the first video packet has set the capture origin.
     */
    public long captureStartedNanos() {
        return captureClockObserved ? captureStartedNanos : 0L;
    }

    /**
     * Pending only after a camera input was added and before its first packet was seen.
     */
    public boolean captureClockPending() {
        return captureClockRequired && !captureClockObserved;
    }

    /**
     * Rewrites both clock files with the first packet's times and moves captureStartedNanos to
     * them. The flag is set only after both writes succeed, so a failed write is retried on the
     * next packet.
     */
    private void observeCaptureClock() {
        long firstFrameNanos = System.nanoTime();
        long firstFrameWall = System.currentTimeMillis();
        try {
            Files.write(captureClock.toPath(), Long.toString(firstFrameWall)
                    .getBytes(StandardCharsets.US_ASCII));
            Files.write(new File(captureClock.getParentFile(), "clock-nanos.txt").toPath(),
                    Long.toString(firstFrameNanos).getBytes(StandardCharsets.US_ASCII));
            logger.info("视频采集时间已校准, startupMs={}, originNanos={}, epochMillis={}, source={}",
                    TimeUnit.NANOSECONDS.toMillis(firstFrameNanos - captureStartedNanos),
                    firstFrameNanos, firstFrameWall, captureClock.getParentFile().getName());
            captureStartedNanos = firstFrameNanos;
            captureClockObserved = true;
        } catch (IOException e) {
            logger.warn("保存首帧采集时间失败，稍后重试", e);
        }
    }

    /**
     * Reads only the first line; a missing file, another key or a malformed number gives NaN,
     * while I/O errors propagate.
     */
    public static double firstMediaSeconds(File progress) throws IOException {
        if (!progress.isFile()) {
            return Double.NaN;
        }
        try (BufferedReader reader =
                     Files.newBufferedReader(progress.toPath(), StandardCharsets.US_ASCII)) {
            String line = reader.readLine();
            return line != null && line.startsWith("media_seconds=")
                    ? Double.parseDouble(line.substring("media_seconds=".length())) : Double.NaN;
        } catch (NumberFormatException ignored) {
            return Double.NaN;
        }
    }

    /**
     * True when no audio device is configured; otherwise the audio capture must exist and report
     * healthy.
     */
    public boolean audioAvailable() {
        return config.audioDevice().isEmpty() || (audioCapture != null && audioCapture.healthy());
    }

    public static void pruneAudio(File directory, double earliest) throws IOException {
        AudioCapture.prune(directory, earliest);
    }

    /**
     * Lag equals time since the first frame minus the newest muxed media time. Example: 10,250 ms
     * elapsed and media_seconds 10.0 give 250 ms. It returns −1 before calibration or without a
     * finite value.
     */
    public long captureLagMillis() {
        if (!captureClockObserved || captureFrames == null) {
            return -1L;
        }
        double media = Double.NaN;
        try {
            for (String line : readProgress(captureFrames)) {
                if (line.startsWith("media_seconds=")) {
                    media = Double.parseDouble(line.substring("media_seconds=".length()));
                }
            }
        } catch (Exception ignored) {
        }
        if (!Double.isFinite(media)) {
            return -1L;
        }
        long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - captureStartedNanos);
        return Math.max(0L, elapsed - (long) (media * 1000D));
    }

    /**
     * Reads at most the last 8192 bytes and keeps only complete lines. When the read starts
     * mid-file the partial first line is dropped, and text after the last newline is always
     * dropped. A missing file throws FileNotFoundException.
     */
    public static List<String> readProgress(File progress) throws IOException {
        byte[] bytes;
        long offset;
        try (RandomAccessFile file = new RandomAccessFile(progress, "r")) {
            long length = file.length();
            int size = (int) Math.min(8192L, length);
            offset = length - size;
            bytes = new byte[size];
            file.seek(offset);
            file.readFully(bytes);
        }
        String text = new String(bytes, StandardCharsets.US_ASCII);
        int start = offset == 0L ? 0 : text.indexOf('\n') + 1;
        int end = text.lastIndexOf('\n');
        if (end < start) {
            // Also covers a file with no newline at all, where lastIndexOf returns −1.
            return Collections.emptyList();
        }
        return Arrays.asList(text.substring(start, end).split("\\r?\\n"));
    }

    /**
     * Forcibly ends every process whose executable path equals ffmpegPath, compared
     * case-insensitively, when its parent is missing or dead. Any failure while listing processes
     * is logged and ignored.
     */
    public static void killOrphanedCaptures(String ffmpegPath) {
        if (ffmpegPath == null || ffmpegPath.trim().isEmpty()) {
            return;
        }
        String executable = new File(ffmpegPath).getAbsolutePath().toLowerCase(Locale.ROOT);
        try {
            ProcessHandle.allProcesses().forEach(process -> {
                Optional<String> command = process.info().command();
                if (!command.isPresent()
                        || !executable.equals(new File(command.get()).getAbsolutePath()
                        .toLowerCase(Locale.ROOT))) {
                    return;
                }
                Optional<ProcessHandle> parent = process.parent();
                // 父进程仍存活的 FFmpeg 进程不清理，只清理父进程已消失的残留进程。
                if (parent.isPresent() && parent.get().isAlive()) {
                    return;
                }
                if (process.destroyForcibly()) {
                    logger.warn("已清理残留采集进程, pid={}", process.pid());
                }
            });
        } catch (Exception e) {
            logger.warn("清理残留采集进程失败: {}", e.getClass().getSimpleName());
        }
    }

    /**
     * Escapes backslash before '%' so drawtext expansion prints '%' literally; "50%" becomes
     * "50\%".
     */
    private String escapeExpansion(String value) {
        return value.replace("\\", "\\\\").replace("%", "\\%");
    }
}
