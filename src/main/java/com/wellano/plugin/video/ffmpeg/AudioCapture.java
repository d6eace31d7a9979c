/*
 * Records an audio device with a separate FFmpeg process into segmented Matroska files plus a CSV
 * segment list, and stores the System.nanoTime at which audio media time 0 occurred so audio
 * segment times can be shifted into video media time. start ties the recording's lifetime to the
 * video process and runs record on its own thread. record starts the process under the object lock
 * unless close has already run, then reads its merged output and passes media_seconds lines to
 * observeClock until one write succeeds. The static prepare, prune and parts methods work only
 * from files in the capture directory: parts converts CSV rows using the two clock files, prepare
 * waits for coverage and writes a concat list, and prune deletes old segments.
 */
package com.wellano.plugin.video.ffmpeg;

import com.wellano.plugin.common.concurrent.NamedThreadFactory;
import com.wellano.plugin.video.config.VideoConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 独立音轨：单独的 FFmpeg 进程把音频设备录成采集目录中的分段文件（audio_*.mka，清单 audio-segments.csv），
 * 首个音频包写出时记下首帧时刻（audio-clock-nanos.txt），成片时与视频首帧时刻（clock-nanos.txt）对齐。
 */
public class AudioCapture {
    private static final Logger logger = LoggerFactory.getLogger(AudioCapture.class);
    /**
     * Raw FFmpeg output lines go to this logger at debug level, separate from the class's own log.
     */
    private static final Logger outputLogger =
            LoggerFactory.getLogger("com.wellano.plugin.video.ffmpeg.output");
    static final String SEGMENTS = "audio-segments.csv";
    static final String CLOCK = "audio-clock-nanos.txt";
    /**
     * Written by FFmpeg's -progress option; progressMark reads its out_time_us and progress=end
     * lines to tell whether audio is still advancing.
     */
    static final String PROGRESS = "audio-progress.txt";

    private final VideoConfig config;
    private final File directory;
    private final long captureStartedNanos;
    /**
     * Returns the device name to record; an empty result makes record give up before any process
     * is started.
     */
    private final Supplier<String> device;
    /**
     * Called with the command under construction and the device name, between the global options
     * and the output options, so whatever it appends is in input position.
     */
    private final BiConsumer<List<String>, String> addInput;
    /**
     * process and closed are only touched under the object lock, so close and record agree on
     * whether a process exists.
     */
    private Process process;
    private boolean closed;
    /**
     * Written by the recording thread outside the lock and read by healthy and record, hence
     * volatile.
     */
    private volatile boolean clockObserved;

    public AudioCapture(VideoConfig config, File directory, long captureStartedNanos,
                        Supplier<String> device, BiConsumer<List<String>, String> addInput) {
        this.config = config;
        this.directory = directory;
        this.captureStartedNanos = captureStartedNanos;
        this.device = device;
        this.addInput = addInput;
    }

    /** 在后台启动音频录制，视频采集进程结束时随之停止。 */
    public void start(Process video) {
        // close runs when the video process exits, even if record has not started FFmpeg yet; the
        // closed flag then makes record return without starting it.
        video.onExit().thenRun(this::close);
        new NamedThreadFactory("video-audio").newThread(this::record).start();
    }

    private void record() {
        String name = device.get();
        if (name.isEmpty()) {
            logger.warn("音频设备不可用，成片使用静音音轨: {}", config.audioDevice());
            return;
        }
        List<String> command = new ArrayList<>(Arrays.asList(config.ffmpegPath(), "-hide_banner",
                "-loglevel", "info", "-y", "-nostats",
                "-progress", new File(directory, PROGRESS).getAbsolutePath()));
        addInput.accept(command, name);
        // Takes the first audio stream as 16-bit PCM, prints one media_seconds line per packet to
        // stdout, and cuts segments of sliceSeconds each; with 10, audio_00000000.mka covers 0–10
        // s and the CSV gets one row per closed segment. -reset_timestamps makes each file start
        // at 0.
        command.addAll(Arrays.asList("-map", "0:a:0", "-c:a", "pcm_s16le",
                "-stats_mux_pre", "pipe:1", "-stats_mux_pre_fmt", "media_seconds={t}",
                "-f", "segment", "-segment_format", "matroska", "-segment_time", String.valueOf(config.sliceSeconds()),
                "-reset_timestamps", "1", "-segment_list", new File(directory, SEGMENTS).getAbsolutePath(),
                "-segment_list_type", "csv", new File(directory, "audio_%08d.mka").getAbsolutePath()));
        Process audio;
        // Checking closed and storing process in one locked block means close either sees the new
        // process or record sees closed; neither can slip between.
        synchronized (this) {
            if (closed) {
                return;
            }
            try {
                // stderr is merged into stdout so the single reader below drains both log lines
                // and stats lines.
                audio = new ProcessBuilder(command).redirectErrorStream(true).start();
            } catch (IOException e) {
                logger.error("启动音频采集进程失败", e);
                return;
            }
            process = audio;
        }
        logger.info("开始采集音频, device={}", name);
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(audio.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("media_seconds=")) {
                    // Once the clock file is written further stats lines are ignored; after a
                    // failed write the next line retries.
                    if (!clockObserved) {
                        observeClock(line.substring("media_seconds=".length()));
                    }
                } else if (!line.trim().isEmpty()) {
                    outputLogger.debug("operation=audio, output={}", line);
                }
            }
        } catch (Exception e) {
            logger.warn("读取音频采集输出失败", e);
        }
    }

    /** 首个音频包写出时刻减去其媒体时间即为音频媒体时间 0 的时刻。 */
    private void observeClock(String mediaSeconds) {
        // The time is taken before parsing so it stays as close as possible to when the line
        // arrived.
        long firstFrameNanos = System.nanoTime();
        try {
            // A line read at nanoTime 5_000_000_000 reporting media_seconds=0.25 gives an origin
            // of 4_750_000_000.
            firstFrameNanos -= (long) (Double.parseDouble(mediaSeconds) * 1_000_000_000D);
            Files.write(new File(directory, CLOCK).toPath(),
                    Long.toString(firstFrameNanos).getBytes(StandardCharsets.US_ASCII));
            // Set only after the file write succeeds, so an IOException or a bad number leaves the
            // flag false and a later line retries.
            clockObserved = true;
            logger.info("音频采集时间已校准, startupMs={}, originNanos={}, source={}",
                    TimeUnit.NANOSECONDS.toMillis(firstFrameNanos - captureStartedNanos), firstFrameNanos,
                    directory.getName());
        } catch (IOException | NumberFormatException e) {
            logger.warn("保存音频首帧时间失败，稍后重试", e);
        }
    }

    public synchronized boolean healthy() {
        // Healthy means the process is running and the first-packet clock has been stored, not
        // merely that FFmpeg started.
        return process != null && process.isAlive() && clockObserved;
    }

    public void close() {
        Process audio;
        synchronized (this) {
            closed = true;
            audio = process;
        }
        FfmpegRunner.stop(audio);
    }

    /**
     * 选出覆盖视频媒体时间 from..to 的音频分段写入拼接清单；offset 为清单起点相对
     * firstSegmentMedia（视频片段起点）的秒数。complete 为 false 时等待音频录到 to，
     * 音频进度停滞 5 秒或录音结束时不再等待。没有可用音频时 list 为 null。
     */
    public static Clip prepare(File captureDir, File list, double firstSegmentMedia, double from, double to,
                               boolean complete) throws IOException, InterruptedException {
        // mark holds the last progress line seen and idleSince when it last changed; together they
        // detect a stalled recording.
        File progress = new File(captureDir, PROGRESS);
        String mark = "";
        long idleSince = System.nanoTime();
        List<Part> parts = parts(captureDir);
        // 音频尚未收到数据（设备不可用）时不等待
        while (!complete && new File(captureDir, CLOCK).isFile()
                && (parts.isEmpty() || parts.get(parts.size() - 1).end < to)) {
            String current = progressMark(progress);
            // Stops on progress=end, or when the mark has not changed for over 5 s; a progress
            // file that never appears keeps the mark at "" and ends the wait after 5 s.
            if ("progress=end".equals(current)
                    || current.equals(mark) && System.nanoTime() - idleSince > TimeUnit.SECONDS.toNanos(5)) {
                break;
            }
            if (!current.equals(mark)) {
                mark = current;
                idleSince = System.nanoTime();
            }
            // Polls every 200 ms and re-reads the segment list, since FFmpeg appends a row as each
            // segment closes.
            Thread.sleep(200L);
            parts = parts(captureDir);
        }
        List<Part> selected = new ArrayList<>();
        for (Part part : parts) {
            // Overlap test with a strict upper bound: for from 12 and to 30, parts 10–20 and 20–30
            // are chosen, while 30–40 is not because 30 < 30 fails. Parts whose file is gone are
            // skipped.
            if (part.end > from && part.start < to && part.file.isFile()) {
                selected.add(part);
            }
        }
        if (selected.isEmpty()) {
            return new Clip(null, 0D);
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(list), StandardCharsets.UTF_8)) {
            for (Part part : selected) {
                // Concat-list line: backslashes become forward slashes and each single quote is
                // written as '\'' inside the quoted path.
                writer.write("file '" + part.file.getAbsolutePath().replace("\\", "/").replace("'", "'\\''") + "'\n");
            }
        }
        // With the first selected part starting at 10 and firstSegmentMedia at 12, offset is −2:
        // the audio list begins 2 s before the video segment.
        return new Clip(list, selected.get(0).start - firstSegmentMedia);
    }

    /** 删除在视频媒体时间 earliest 之前结束的音频分段。 */
    public static void prune(File captureDir, double earliest) throws IOException {
        for (Part part : parts(captureDir)) {
            // Ends are in video media time, so a part ending exactly at earliest is also deleted.
            if (part.end <= earliest) {
                Files.deleteIfExists(part.file.toPath());
            }
        }
    }

    /** 已封口的音频分段，起止时间换算为视频媒体时间；缺少任一时钟时为空。 */
    private static List<Part> parts(File captureDir) throws IOException {
        List<Part> parts = new ArrayList<>();
        File csv = new File(captureDir, SEGMENTS);
        File videoClock = new File(captureDir, "clock-nanos.txt");
        File audioClock = new File(captureDir, CLOCK);
        // All three files are needed: without either clock, times cannot be converted to video
        // media time.
        if (!csv.isFile() || !videoClock.isFile() || !audioClock.isFile()) {
            return parts;
        }
        double shift;
        try {
            // shift is the audio origin minus the video origin, in seconds; an audio origin 2.5 s
            // later turns a CSV row 0.0,10.0 into 2.5–12.5.
            shift = (readNanos(audioClock) - readNanos(videoClock)) / 1_000_000_000D;
        } catch (NumberFormatException e) {
            return parts;
        }
        for (String line : Files.readAllLines(csv.toPath(), StandardCharsets.UTF_8)) {
            // Rows are file name, start, end, with the name relative to the capture directory; a
            // short or unparsable row throws and is skipped.
            String[] cells = line.split(",");
            try {
                parts.add(new Part(new File(captureDir, cells[0]),
                        Double.parseDouble(cells[1]) + shift, Double.parseDouble(cells[2]) + shift));
            } catch (RuntimeException ignored) {
                // 跳过不完整的记录
            }
        }
        return parts;
    }

    private static long readNanos(File file) throws IOException {
        // Trimming allows trailing whitespace or a newline after the number.
        return Long.parseLong(new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII).trim());
    }

    /**
     * Returns the last out_time_us= or progress=end line in the file, or "" when none exists or
     * the file cannot be read.
     */
    private static String progressMark(File progress) {
        String mark = "";
        try {
            for (String line : FfmpegRunner.readProgress(progress)) {
                if (line.startsWith("out_time_us=") || "progress=end".equals(line)) {
                    mark = line;
                }
            }
        } catch (IOException ignored) {
            // 进度文件尚未生成
        }
        return mark;
    }

    private static final class Part {
        final File file;
        final double start;
        final double end;

        Part(File file, double start, double end) {
            this.file = file;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Result of prepare: list is null and offset is 0 when no audio segment overlaps the window.
     */
    public static final class Clip {
        public final File list;
        public final double offset;

        Clip(File list, double offset) {
            this.list = list;
            this.offset = offset;
        }
    }
}
