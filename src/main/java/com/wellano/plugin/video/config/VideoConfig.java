/*
 * Holds video recording and upload settings as strings in one concurrent map, seeded from
 * defaults() and overlaid with video.properties by load. Typed getters parse the text on every
 * read, and an unparsable int or double falls back to its default; setters store trimmed text.
 * snapshot copies the map into a new instance and apply copies another instance's map back in,
 * while sameCapture compares the selected cameras and every CAPTURE_KEYS entry between two
 * instances.
 */
package com.wellano.plugin.video.config;

import com.wellano.plugin.common.util.PropertiesUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 视频录制配置，保存在应用目录的 video.properties；键名与访问方法同名，
 * 每个键在代码中都有默认值，文件中缺失或无法解析的值按默认值处理。
 */
public class VideoConfig {

    private static final Logger logger = LoggerFactory.getLogger(VideoConfig.class);
    private static final String FILE_NAME = "video.properties";
    /**
     * Index 0 is the first camera and index 1 the second; localDevice with any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] LOCAL_KEYS = {"localDevice", "localDevice2"};
    /** 决定采集进程参数的键，任一变化都需要重启采集。 */
    private static final List<String> CAPTURE_KEYS = Arrays.asList("audioDevice", "ffmpegPath", "previewFps",
            "sliceSeconds", "outputWidth", "outputHeight", "composeWidth", "composeHeight", "pipWidth",
            "pipHeight", "composeMode", "hardwareEncode", "reducedCapture", "storagePath");

    /**
     * Every key from defaults() is present from construction on and nothing removes keys, so
     * lookups by the accessor names never return null; ConcurrentHashMap rejects null values,
     * which is why set turns null into "".
     */
    private final Map<String, String> values = new ConcurrentHashMap<>();

    private VideoConfig(Map<String, String> values) {
        // Copies the entries, so a new instance never shares its map with the source; snapshot
        // relies on this.
        this.values.putAll(values);
    }

    /**
     * Rebuilt on every call, including when integer or decimal falls back after a parse failure,
     * so paths follow whatever PropertiesUtils.applicationDirectory returns at that moment.
     */
    private static Map<String, String> defaults() {
        File home = PropertiesUtils.applicationDirectory();
        Map<String, String> d = new LinkedHashMap<>();
        // FFmpeg 与字体按 Windows 安装包布局取默认值，可在 video.properties 中改写。
        d.put("ffmpegPath", new File(home, "ffmpeg" + File.separator + "bin" + File.separator + "ffmpeg.exe").getAbsolutePath());
        // An absolute Windows path, unlike ffmpegPath and storagePath, which are resolved under
        // the application directory.
        d.put("fontPath", "C:\\Windows\\Fonts\\msyh.ttc");
        d.put("storagePath", new File(home, "video").getAbsolutePath());
        d.put("queueFile", new File(home, "video-upload-queue.properties").getAbsolutePath());
        // An empty string means no camera is chosen, and inputs skips it.
        d.put("localDevice", "");
        d.put("localDevice2", "");
        d.put("localSelectionSaved", "false");
        d.put("audioDevice", "");
        d.put("multiCamera", "false");
        d.put("autoRecord", "true");
        d.put("maxRecordSeconds", "600");
        d.put("ffmpegRestartMillis", "3000");
        d.put("previewFps", "25");
        d.put("sliceSeconds", "2");
        d.put("minSegmentSeconds", "1.0");
        d.put("watermarkSample", "SF0000000000");
        d.put("outputWidth", "1280");
        d.put("outputHeight", "720");
        d.put("composeMode", "Grid");
        d.put("composeWidth", "1920");
        d.put("composeHeight", "1080");
        d.put("pipWidth", "480");
        d.put("pipHeight", "270");
        d.put("composeTimeoutSeconds", "120");
        d.put("hardwareEncode", "false");
        d.put("reducedCapture", "false");
        d.put("encodePreset", "veryfast");
        d.put("previewOpenTimeoutSeconds", "15");
        d.put("previewStallSeconds", "5");
        d.put("cameraStallSeconds", "10");
        d.put("cacheMinutes", "30");
        d.put("uploadDomain", "");
        d.put("deviceCode", "");
        d.put("deviceToken", "");
        d.put("checkPath", "/wms/api/plugin/video/check");
        d.put("uploadPath", "/wms/api/plugin/video/upload");
        d.put("multipartPath", "/wms/api/plugin/video/multipartUpload");
        d.put("multipartUpload", "true");
        d.put("multipartThresholdMb", "20");
        d.put("autoUpload", "true");
        d.put("deleteAfterUpload", "false");
        d.put("uploadTimeoutSeconds", "60");
        d.put("retrySeconds", "60");
        d.put("uploadMaxAgeHours", "72");
        d.put("compress", "false");
        d.put("bitrateKbps", "2000");
        d.put("minBitrateKbps", "1000");
        d.put("maxBitrateKbps", "4000");
        d.put("diskThresholdGb", "10");
        d.put("diskCheckMinutes", "10");
        d.put("maxStorageDays", "30");
        return d;
    }

    private static File file() {
        return new File(PropertiesUtils.applicationDirectory(), FILE_NAME);
    }

    /**
     * Builds an instance from defaults() only and never reads video.properties.
     */
    public static VideoConfig loadDefaults() {
        return new VideoConfig(defaults());
    }

    /** 读取 video.properties，缺失的键使用默认值。 */
    public static VideoConfig load() {
        // Starts from the defaults, so any key the file lacks keeps its default value.
        VideoConfig config = loadDefaults();
        File file = file();
        if (file.isFile()) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
                for (String key : properties.stringPropertyNames()) {
                    // Keys the file has but defaults() lacks are ignored, so stray or misspelled
                    // keys never enter the map; values are trimmed, so trailing spaces after a
                    // number do not break parsing.
                    if (config.values.containsKey(key)) {
                        config.values.put(key, properties.getProperty(key).trim());
                    }
                }
            } catch (IOException e) {
                // properties.load fails before any value is copied, so an I/O error leaves pure
                // defaults.
                logger.error("读取视频配置失败，使用默认值: {}", file.getAbsolutePath(), e);
            }
        }
        return config;
    }

    /**
     * True as soon as the file exists, whatever its contents.
     */
    public static boolean configuredOnDisk() {
        return file().isFile();
    }

    /**
     * Returns an independent copy: later set calls on either instance do not affect the other.
     */
    public VideoConfig snapshot() {
        return new VideoConfig(values);
    }

    /**
     * Overwrites every key with the other instance's value; both hold the same key set, so all
     * settings are replaced in place for everyone holding this instance.
     */
    public void apply(VideoConfig other) {
        values.putAll(other.values);
    }

    /** 写入 video.properties，失败时抛出 IOException。 */
    public void storeChecked() throws IOException {
        // Writes every key, defaults included, so the saved file is complete; Properties.store
        // escapes backslashes, so Windows paths survive a round trip through load. The key order
        // in the file is not fixed.
        Properties properties = new Properties();
        properties.putAll(values);
        File file = file();
        // A write failure propagates to the caller, and the success log line is then skipped.
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, "video settings");
        }
        logger.info("视频配置已保存: {}", file.getAbsolutePath());
    }

    public boolean sameCapture(VideoConfig other) {
        // Camera lists are compared in order, so swapping the first and second camera counts as a
        // change.
        if (!inputs().equals(other.inputs())) {
            return false;
        }
        for (String key : CAPTURE_KEYS) {
            // Values are compared as text, so "25" and "025" differ even though both parse to 25;
            // every CAPTURE_KEYS entry is in defaults(), so get never returns null here.
            if (!values.get(key).equals(other.values.get(key))) {
                return false;
            }
        }
        return true;
    }

    public boolean uploadConfigured() {
        // All three of upload domain, device code and token must be non-empty; a value of only
        // spaces was already trimmed to empty by load or set.
        return !uploadDomain().isEmpty() && !deviceCode().isEmpty() && !deviceToken().isEmpty();
    }

    /** 选中的摄像头：第一路，以及多机位时的第二路；去空去重。 */
    public List<String> inputs() {
        List<String> inputs = new ArrayList<>();
        // With multiCamera false, only localDevice is read; with it true, localDevice2 is added
        // unless it is empty or equal to the first, e.g. "A","A" gives [A] and "","B" gives [B].
        for (int i = 0; i < (multiCamera() ? 2 : 1); i++) {
            String device = localDevice(i);
            if (!device.isEmpty() && !inputs.contains(device)) {
                inputs.add(device);
            }
        }
        return inputs;
    }

    public String localDevice(int index) {
        // Returns the stored text as is, trimmed only by load or set.
        return text(LOCAL_KEYS[index]);
    }

    public void localDevice(int index, String name) {
        set(LOCAL_KEYS[index], name);
    }

    private String text(String key) {
        return values.get(key);
    }

    /**
     * Parses the stored text and, on NumberFormatException, parses the default instead, e.g.
     * previewFps "abc", "" or "99999999999" all yield 25.
     */
    private int integer(String key) {
        try {
            return Integer.parseInt(values.get(key));
        } catch (NumberFormatException e) {
            return Integer.parseInt(defaults().get(key));
        }
    }

    /**
     * Same fallback for doubles, e.g. minSegmentSeconds "x" yields 1.0.
     */
    private double decimal(String key) {
        try {
            return Double.parseDouble(values.get(key));
        } catch (NumberFormatException e) {
            return Double.parseDouble(defaults().get(key));
        }
    }

    /**
     * No default fallback: only "true" in any letter case reads as true, so "yes" or a typo reads
     * as false even where the default is true, as with autoRecord.
     */
    private boolean flag(String key) {
        return Boolean.parseBoolean(values.get(key));
    }

    /**
     * Numbers and booleans are stored through String.valueOf, e.g. 1.5 as "1.5" and true as
     * "true", so they read back unchanged.
     */
    private void set(String key, Object value) {
        values.put(key, value == null ? "" : String.valueOf(value).trim());
    }

    public boolean localSelectionSaved() { return flag("localSelectionSaved"); }
    public void localSelectionSaved(boolean value) { set("localSelectionSaved", value); }
    public String audioDevice() { return text("audioDevice"); }
    public void audioDevice(String value) { set("audioDevice", value); }
    public boolean autoRecord() { return flag("autoRecord"); }
    public void autoRecord(boolean value) { set("autoRecord", value); }
    public boolean autoUpload() { return flag("autoUpload"); }
    public void autoUpload(boolean value) { set("autoUpload", value); }
    public int bitrateKbps() { return integer("bitrateKbps"); }
    public void bitrateKbps(int value) { set("bitrateKbps", value); }
    public int cacheMinutes() { return integer("cacheMinutes"); }
    public void cacheMinutes(int value) { set("cacheMinutes", value); }
    public int cameraStallSeconds() { return integer("cameraStallSeconds"); }
    public void cameraStallSeconds(int value) { set("cameraStallSeconds", value); }
    public String checkPath() { return text("checkPath"); }
    public void checkPath(String value) { set("checkPath", value); }
    public int composeHeight() { return integer("composeHeight"); }
    public void composeHeight(int value) { set("composeHeight", value); }
    public String composeMode() { return text("composeMode"); }
    public void composeMode(String value) { set("composeMode", value); }
    public int composeTimeoutSeconds() { return integer("composeTimeoutSeconds"); }
    public void composeTimeoutSeconds(int value) { set("composeTimeoutSeconds", value); }
    public int composeWidth() { return integer("composeWidth"); }
    public void composeWidth(int value) { set("composeWidth", value); }
    public boolean compress() { return flag("compress"); }
    public void compress(boolean value) { set("compress", value); }
    public boolean deleteAfterUpload() { return flag("deleteAfterUpload"); }
    public void deleteAfterUpload(boolean value) { set("deleteAfterUpload", value); }
    public String deviceCode() { return text("deviceCode"); }
    public void deviceCode(String value) { set("deviceCode", value); }
    public String deviceToken() { return text("deviceToken"); }
    public void deviceToken(String value) { set("deviceToken", value); }
    public int diskCheckMinutes() { return integer("diskCheckMinutes"); }
    public void diskCheckMinutes(int value) { set("diskCheckMinutes", value); }
    public int diskThresholdGb() { return integer("diskThresholdGb"); }
    public void diskThresholdGb(int value) { set("diskThresholdGb", value); }
    public String encodePreset() { return text("encodePreset"); }
    public void encodePreset(String value) { set("encodePreset", value); }
    public String ffmpegPath() { return text("ffmpegPath"); }
    public void ffmpegPath(String value) { set("ffmpegPath", value); }
    public int ffmpegRestartMillis() { return integer("ffmpegRestartMillis"); }
    public void ffmpegRestartMillis(int value) { set("ffmpegRestartMillis", value); }
    public String fontPath() { return text("fontPath"); }
    public void fontPath(String value) { set("fontPath", value); }
    public boolean hardwareEncode() { return flag("hardwareEncode"); }
    public void hardwareEncode(boolean value) { set("hardwareEncode", value); }
    public int maxBitrateKbps() { return integer("maxBitrateKbps"); }
    public void maxBitrateKbps(int value) { set("maxBitrateKbps", value); }
    public int maxRecordSeconds() { return integer("maxRecordSeconds"); }
    public void maxRecordSeconds(int value) { set("maxRecordSeconds", value); }
    public int maxStorageDays() { return integer("maxStorageDays"); }
    public void maxStorageDays(int value) { set("maxStorageDays", value); }
    public int minBitrateKbps() { return integer("minBitrateKbps"); }
    public void minBitrateKbps(int value) { set("minBitrateKbps", value); }
    public double minSegmentSeconds() { return decimal("minSegmentSeconds"); }
    public void minSegmentSeconds(double value) { set("minSegmentSeconds", value); }
    public boolean multiCamera() { return flag("multiCamera"); }
    public void multiCamera(boolean value) { set("multiCamera", value); }
    public String multipartPath() { return text("multipartPath"); }
    public void multipartPath(String value) { set("multipartPath", value); }
    public int multipartThresholdMb() { return integer("multipartThresholdMb"); }
    public void multipartThresholdMb(int value) { set("multipartThresholdMb", value); }
    public boolean multipartUpload() { return flag("multipartUpload"); }
    public void multipartUpload(boolean value) { set("multipartUpload", value); }
    public int outputHeight() { return integer("outputHeight"); }
    public void outputHeight(int value) { set("outputHeight", value); }
    public int outputWidth() { return integer("outputWidth"); }
    public void outputWidth(int value) { set("outputWidth", value); }
    public int pipHeight() { return integer("pipHeight"); }
    public void pipHeight(int value) { set("pipHeight", value); }
    public int pipWidth() { return integer("pipWidth"); }
    public void pipWidth(int value) { set("pipWidth", value); }
    public int previewFps() { return integer("previewFps"); }
    public void previewFps(int value) { set("previewFps", value); }
    public int previewOpenTimeoutSeconds() { return integer("previewOpenTimeoutSeconds"); }
    public void previewOpenTimeoutSeconds(int value) { set("previewOpenTimeoutSeconds", value); }
    public int previewStallSeconds() { return integer("previewStallSeconds"); }
    public void previewStallSeconds(int value) { set("previewStallSeconds", value); }
    /**
     * A new File is built from the stored path text on every call.
     */
    public File queueFile() { return new File(text("queueFile")); }
    /**
     * A null File throws NullPointerException here, unlike the String setters, which store "".
     */
    public void queueFile(File value) { set("queueFile", value.getAbsolutePath()); }
    public boolean reducedCapture() { return flag("reducedCapture"); }
    public void reducedCapture(boolean value) { set("reducedCapture", value); }
    public int retrySeconds() { return integer("retrySeconds"); }
    public void retrySeconds(int value) { set("retrySeconds", value); }
    public int sliceSeconds() { return integer("sliceSeconds"); }
    public void sliceSeconds(int value) { set("sliceSeconds", value); }
    public String storagePath() { return text("storagePath"); }
    public void storagePath(String value) { set("storagePath", value); }
    public String uploadDomain() { return text("uploadDomain"); }
    public void uploadDomain(String value) { set("uploadDomain", value); }
    public int uploadMaxAgeHours() { return integer("uploadMaxAgeHours"); }
    public void uploadMaxAgeHours(int value) { set("uploadMaxAgeHours", value); }
    public String uploadPath() { return text("uploadPath"); }
    public void uploadPath(String value) { set("uploadPath", value); }
    public int uploadTimeoutSeconds() { return integer("uploadTimeoutSeconds"); }
    public void uploadTimeoutSeconds(int value) { set("uploadTimeoutSeconds", value); }
    public String watermarkSample() { return text("watermarkSample"); }
    public void watermarkSample(String value) { set("watermarkSample", value); }
}
