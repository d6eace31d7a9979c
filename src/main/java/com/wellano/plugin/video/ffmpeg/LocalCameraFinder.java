/*
 * Runs the given ffmpeg executable with DirectShow listing options and parses its merged console
 * output into video device names, audio device names and per-device capture modes. Video names
 * become labels, and duplicate names get an " #n" suffix. deviceName and deviceIndex turn a label
 * back into the plain name and the zero-based device number that ffmpeg uses when listing that
 * device's modes. selectMode picks one mode for a requested frame rate and size limit. Parsed mode
 * lists are cached per executable and label for one minute, and listing video devices empties that
 * cache.
 */
package com.wellano.plugin.video.ffmpeg;

import com.wellano.plugin.common.concurrent.NamedThreadFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 枚举本机视频输入设备，并给重复名称写入稳定编号。 */
public final class LocalCameraFinder {
    private static final Logger logger = LoggerFactory.getLogger(LocalCameraFinder.class);
    /**
     * Groups: 1 format name, 2-3 minimum size, 4 minimum fps, 5-6 maximum size, 7 maximum fps;
     * parseModes takes the mode's size from the maximum size.
     */
    private static final Pattern MODE = Pattern.compile("(?:vcodec|pixel_format)=(\\w+)\\s+min s=(\\d+)x(\\d+) fps=([\\d.]+) max s=(\\d+)x(\\d+) fps=([\\d.]+)");
    /**
     * Keyed by executable path plus label and touched from any caller thread, hence the concurrent
     * map.
     */
    private static final Map<String, CachedModes> CACHE = new ConcurrentHashMap<>();
    private LocalCameraFinder() {
    }

    /** 返回视频设备标签；重复项追加显示编号。 */
    public static List<String> list(String ffmpeg) {
        // Labels depend on the order of this listing, so cached modes keyed by earlier labels are
        // discarded.
        CACHE.clear();
        List<String> raw = new ArrayList<>();
        for (String line : output(Arrays.asList(ffmpeg, "-hide_banner", "-list_devices", "true", "-f", "dshow", "-i", "dummy"))) {
            // The name is the text between the first and last double quote on a line tagged
            // "(video)"; lines without a quoted pair are skipped.
            int firstQuote = line.indexOf('"'), lastQuote = line.lastIndexOf('"');
            if (firstQuote >= 0 && lastQuote > firstQuote && line.contains("(video)")) raw.add(line.substring(firstQuote + 1, lastQuote));
        }
        return label(raw);
    }

    static List<String> label(List<String> names) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            String name = names.get(i);
            // Counts matches up to and including position i; for example, [A, B, A] gives [A #1,
            // B, A #2], and a name that occurs once keeps no suffix.
            int occurrence = Collections.frequency(names.subList(0, i + 1), name);
            int total = Collections.frequency(names, name);
            labels.add(total > 1 ? name + " #" + occurrence : name);
        }
        return labels;
    }

    /** 返回本机音频输入设备。 */
    public static List<String> listAudio(String ffmpeg) {
        List<String> raw = new ArrayList<>();
        for (String line : output(Arrays.asList(ffmpeg, "-hide_banner", "-list_devices", "true", "-f", "dshow", "-i", "dummy"))) {
            int firstQuote = line.indexOf('"'), lastQuote = line.lastIndexOf('"');
            // Uses the same command and quote parsing as list, but audio names get no numbering
            // and the mode cache is left alone.
            if (firstQuote >= 0 && lastQuote > firstQuote && line.contains("(audio)")) raw.add(line.substring(firstQuote + 1, lastQuote));
        }
        return raw;
    }

    /**
     * Strips only a trailing " #digits" suffix; null yields an empty string.
     */
    public static String deviceName(String label) { return (label == null ? "" : label).replaceFirst(" #\\d+$", "").trim(); }
    public static int deviceIndex(String label) {
        Matcher m = Pattern.compile(" #(\\d+)$").matcher(label == null ? "" : label);
        // Turns the one-based suffix into a zero-based device number: "Cam #2" gives 1, "Cam"
        // gives 0, and "Cam #0" is clamped to 0.
        return m.find() ? Math.max(0, Integer.parseInt(m.group(1)) - 1) : 0;
    }
    public static Mode selectMode(String ffmpeg, String label, int fps, int targetWidth, int targetHeight) {
        // Returns null when no modes could be read for the label.
        return selectMode(modes(ffmpeg, label), fps, targetWidth, targetHeight);
    }

    static Mode selectMode(List<Mode> modes, int fps) {
        return selectMode(modes, fps, 1920, 1080);
    }

    /** 在目标分辨率内保留面积不小于最大面积三分之一的模式，先比较帧率，再比较面积与格式。 */
    static Mode selectMode(List<Mode> modes, int fps, int targetWidth, int targetHeight) {
        List<Mode> within = new ArrayList<>();
        for (Mode mode : modes) if (mode.width <= targetWidth && mode.height <= targetHeight) within.add(mode);
        // When every mode exceeds the limit, picks the smallest area, then the higher frame rate
        // after clamping the request into the mode's range, then the higher format rank.
        if (within.isEmpty()) {
            return modes.stream()
                    .min(Comparator.comparingLong((Mode mode) -> (long) mode.width * mode.height)
                            .thenComparing(Comparator.comparingDouble((Mode mode) -> mode.fps(fps)).reversed())
                            .thenComparing(Comparator.comparingInt(Mode::formatRank).reversed()))
                    .orElse(null);
        }
        // Example with limit 1920x1080 and 60 fps: for 1920x1080@30, 1280x720@60 and 640x480@60,
        // the cut-off is 2073600/3 = 691200, so 640x480 (307200) is dropped, and 1280x720 wins
        // with min(60,60)=60 over 30.
        long maxArea = within.stream().mapToLong(mode -> (long) mode.width * mode.height).max().orElse(0L);
        List<Mode> candidates = within.stream()
                .filter(mode -> (long) mode.width * mode.height >= maxArea / 3)
                .collect(Collectors.toList());
        return candidates.stream()
                .max(Comparator.comparingDouble((Mode mode) -> Math.min(fps, mode.maxFps))
                        .thenComparingLong(mode -> (long) mode.width * mode.height)
                        .thenComparingInt(Mode::formatRank))
                .orElse(null);
    }

    private static List<Mode> modes(String ffmpeg, String label) {
        // A blank executable or label returns an empty list without running anything.
        if (ffmpeg == null || ffmpeg.trim().isEmpty() || label == null || label.trim().isEmpty()) return Collections.emptyList();
        String key = ffmpeg + "\n" + label;
        CachedModes cached = CACHE.get(key);
        // Entries expire one minute after creation, measured with the monotonic clock.
        if (cached != null && System.nanoTime() - cached.created < TimeUnit.MINUTES.toNanos(1)) return cached.modes;
        // The device number picks among devices that share a name; the name itself is passed
        // without its suffix.
        List<String> lines = output(Arrays.asList(ffmpeg, "-hide_banner", "-f", "dshow", "-video_device_number", String.valueOf(deviceIndex(label)), "-list_options", "true", "-i", "video=" + deviceName(label)));
        List<Mode> parsed = parseModes(lines);
        // Empty results are not cached, so a failed probe runs again on the next call.
        if (!parsed.isEmpty()) CACHE.put(key, new CachedModes(parsed));
        return parsed;
    }

    /** 同时识别 vcodec 与 pixel_format 两种 DirectShow 模式行。 */
    static List<Mode> parseModes(List<String> lines) {
        List<Mode> result = new ArrayList<>();
        for (String line : lines) {
            Matcher m = MODE.matcher(line);
            if (m.find()) {
                result.add(new Mode(m.group(1), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)),
                        Double.parseDouble(m.group(4)), Double.parseDouble(m.group(7)),
                        line.contains("vcodec=")));
            }
        }
        return result;
    }

    private static List<String> output(List<String> command) {
        // Synchronized because the reader thread appends while this thread copies the result at
        // the end.
        List<String> lines = Collections.synchronizedList(new ArrayList<>());
        Process process = null;
        try {
            // Error output is merged so the listing is captured whichever stream ffmpeg writes it
            // to.
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            Process finalProcess = process;
            // Reading on its own thread lets the timeout below apply even while output is still
            // streaming.
            Thread reader = new NamedThreadFactory("video-camera-options").newThread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(finalProcess.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = r.readLine()) != null) lines.add(line);
                } catch (Exception e) {
                    logger.debug("读取设备信息结束: {}", e.getClass().getSimpleName());
                }
            });
            reader.start();
            // After six seconds the process is killed; lines already read are still returned.
            if (!process.waitFor(6, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                logger.warn("读取本机摄像头信息超时");
            }
            reader.join(500);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; whatever output was collected is still returned.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            logger.warn("无法读取本机摄像头信息: {}", e.getClass().getSimpleName());
        } finally {
            // Kills the child if it is still running on any path out of the try block.
            if (process != null && process.isAlive()) process.destroyForcibly();
        }
        synchronized (lines) { return new ArrayList<>(lines); }
    }

    /** DirectShow 设备支持的一种媒体格式与固定/范围帧率。 */
    public static final class Mode {
        public final String format;
        public final int width;
        public final int height;
        public final double minFps;
        public final double maxFps;
        public final boolean compressed;
        public Mode(String format, int width, int height, double minFps, double maxFps, boolean compressed) {
            this.format = format;
            this.width = width;
            this.height = height;
            this.minFps = minFps;
            this.maxFps = maxFps;
            this.compressed = compressed;
        }
        /**
         * Clamps the request into [minFps, maxFps]; 60 on a 5-30 mode gives 30.
         */
        public double fps(int requested) { return Math.max(minFps, Math.min(maxFps, requested)); }
        /**
         * Higher is preferred: compressed 3, nv12 2, any other raw format 1.
         */
        private int formatRank() { return compressed ? 3 : "nv12".equals(format) ? 2 : 1; }
    }

    private static final class CachedModes {
        final long created = System.nanoTime();
        final List<Mode> modes;
        CachedModes(List<Mode> modes) { this.modes = modes; }
    }
}
