/*
 * Keeps a crash-safe record of recorded videos waiting for delivery to WMS, and moves each one
 * through the stages UPLOAD, VERIFY, PAUSED and FAILED until the server confirms it. The record
 * lives in a Properties map keyed by absolute file path, and each value is a JSON entry with a
 * stable id. Every change is written back at once through a temp-file-then-move save. One
 * background thread repeats drain: a check request for each entry, an upload when needed, then a
 * wait that enqueue can cut short. The protected set, the readable flag and the entry ids let
 * moves, deletions and uploads share files without losing a queued video.
 */
package com.wellano.plugin.video.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.wellano.plugin.common.concurrent.NamedThreadFactory;
import com.wellano.plugin.common.i18n.I18n;
import com.wellano.plugin.common.util.JSONUtil;
import com.wellano.plugin.video.config.VideoConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 上传队列：断电可恢复，WMS 确认受理后进入核实，核实完成才算投递完成。 */
public class VideoUploadQueue {
    private static final Logger logger = LoggerFactory.getLogger(VideoUploadQueue.class);
    /**
     * Content type for the check request, the JSON upload and the streamed Base64 video body.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private final VideoConfig config;
    private final File queueFile;
    /**
     * Values are JSON strings holding at least id, trackingNo, orderType, stage and queuedAt;
     * later stages add acceptedAt, reason, resumeStage or fingerprint. All writes happen under
     * this object's monitor.
     */
    private final Properties queue = new Properties();
    /**
     * drain skips these paths and deleteIfRecyclable refuses them; rekey carries the mark over to
     * a moved file's new path.
     */
    private final Set<String> protectedFiles = new HashSet<>(); // 受保护的文件禁止上传/删除
    /**
     * Not final because start replaces it once shutdownNow has closed the previous pool.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("video-upload"));
    private volatile boolean running;
    /**
     * Set by confirm and reported by stats; 0 means nothing has been delivered since construction.
     */
    private volatile long lastDeliveryTime;
    private boolean readable = true;   // false 时整个上传/清理停摆，防队列文件损坏误删录像
    /**
     * Separate monitor for the sleep between passes, so waking the uploader never waits on the
     * queue's own lock.
     */
    private final Object wakeLock = new Object();
    private boolean wakePending;       // 入队时置位，唤醒重试线程立即处理一轮

    /**
     * Loads the queue file right away; a read failure does not throw but leaves the queue
     * unreadable, so saves and recycling refuse to run.
     */
    public VideoUploadQueue(VideoConfig config) {
        this.config = config;
        queueFile = config.queueFile();
        load();
    }

    /**
     * Does nothing while already running, so repeated calls never start a second retry loop.
     */
    public synchronized void start() {
        if (!running) {
            running = true;
            // 停止后再次启动时线程池已关闭，需新建
            if (executor.isShutdown()) {
                executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("video-upload"));
            }
            executor.execute(this::retryLoop);
        }
    }

    /**
     * Clearing running stops drain between entries; shutdownNow interrupts the worker, which ends
     * awaitNext and aborts a streamed JSON upload through its interrupt check.
     */
    public void shutdown() {
        running = false;
        executor.shutdownNow();
    }

    /** 任务以唯一 id 标识，路径可能因文件移动而变化。 */
    public synchronized void enqueue(File file, String trackingNo, int orderType) {
        if (queue.containsKey(file.getAbsolutePath())) return;
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("id", UUID.randomUUID().toString());
        entry.put("trackingNo", trackingNo);
        entry.put("orderType", orderType);
        entry.put("stage", "UPLOAD");
        entry.put("queuedAt", System.currentTimeMillis());
        queue.setProperty(file.getAbsolutePath(), JSONUtil.objectToJson(entry));
        persistOrRestore(file.getAbsolutePath(), null);
        logger.info("加入上传队列, trackingNo={}, file={}", trackingNo, file.getName());
        wakeUploader();
    }

    /**
     * Counts by stage: FAILED and VERIFY have their own buckets, while UPLOAD, PAUSED and
     * unparseable entries all count as pending. For example UPLOAD, PAUSED, VERIFY and FAILED give
     * pending 2, verifying 1 and failed 1. The last delivery is formatted in the system zone, or
     * null if none has happened yet.
     */
    public Map<String, Object> stats() {
        int pending = 0;
        int verifying = 0;
        int failed = 0;
        for (String path : queue.stringPropertyNames()) {
            Map<String, Object> entry = entry(queue.getProperty(path));
            String stage = entry == null ? "" : String.valueOf(entry.get("stage"));
            if ("FAILED".equals(stage)) {
                failed++;
            } else if ("VERIFY".equals(stage)) {
                verifying++;
            } else {
                pending++;
            }
        }
        Map<String, Object> stats = new LinkedHashMap<>();
        stats.put("pendingUploads", pending);
        stats.put("pendingVerifies", verifying);
        stats.put("failedDeliveries", failed);
        stats.put("lastDeliveryTime", lastDeliveryTime == 0 ? null :
                LocalDateTime.ofInstant(Instant.ofEpochMilli(lastDeliveryTime),
                        ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
        return stats;
    }

    /**
     * True only when the path has a parseable entry whose stage is FAILED.
     */
    public synchronized boolean failed(String path) {
        Map<String, Object> entry = entry(queue.getProperty(path));
        return entry != null && "FAILED".equals(String.valueOf(entry.get("stage")));
    }

    public synchronized void forget(String path) { remove(path); }

    /**
     * Protection follows the file even when it has no queue entry. The entry keeps its id, so
     * currentPath can still find it under the new key. A failed save is only logged here and the
     * in-memory move is kept.
     */
    public synchronized void rekey(String oldPath, File moved) {
        if (protectedFiles.remove(oldPath)) protectedFiles.add(moved.getAbsolutePath());
        String value = queue.getProperty(oldPath);
        if (value == null) return;
        queue.remove(oldPath);
        queue.setProperty(moved.getAbsolutePath(), value);
        try {
            store();
        } catch (Exception e) {
            logger.warn("更新上传队列路径失败: {}", moved.getAbsolutePath());
        }
    }

    public synchronized void protect(File file) { protectedFiles.add(file.getAbsolutePath()); }

    public synchronized void release(File file) { protectedFiles.remove(file.getAbsolutePath()); }

    /** 删除通知必须与队列和保护状态原子处理，避免误删未投递文件。 */
    public synchronized boolean deleteIfRecyclable(File file) {
        String key = file.getAbsolutePath();
        if (!readable || protectedFiles.contains(key)) return false;
        if (queue.containsKey(key)) {
            if (!"FAILED".equals(String.valueOf(entry(queue.getProperty(key)) == null ? ""
                    : entry(queue.getProperty(key)).get("stage")))) return false;
            queue.remove(key);
            try {
                store();
            } catch (Exception e) {
                logger.warn("移除失败任务记录出错: {}", file.getName());
            }
        }
        return file.delete();
    }

    /**
     * No queue file means an empty queue, and readable stays true.
     */
    private synchronized void load() {
        if (!queueFile.isFile()) return;
        try (InputStream in = new FileInputStream(queueFile)) {
            queue.load(in);
        } catch (Exception e) {
            readable = false;  // 误判"任务全无"会触发删除录像，宁可暂停清理
            logger.error("读取上传队列失败，暂停上传和录像清理: {}", queueFile.getAbsolutePath(), e);
        }
    }

    /**
     * Its callers in this class all hold the object lock. The whole map goes to a temp file in the
     * same directory, which then replaces the queue file, so a crash mid-write leaves the previous
     * file intact.
     */
    private void store() throws IOException {
        if (!readable) throw new IOException("上传队列读取失败，请保留队列文件并检查权限");
        File parent = queueFile.getAbsoluteFile().getParentFile();
        Files.createDirectories(parent.toPath());
        File temporary = File.createTempFile("video-upload-", ".tmp", parent);
        try {
            try (OutputStream out = new FileOutputStream(temporary)) {
                queue.store(out, "video upload queue");
            }
            try {
                // Uses an atomic replace where the file system offers one; otherwise it falls back
                // to a plain replace.
                Files.move(temporary.toPath(), queueFile.toPath(), StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temporary.toPath(), queueFile.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temp path no longer exists, so this removes the temp
            // file only when writing or moving failed.
            Files.deleteIfExists(temporary.toPath());
        }
    }

    /**
     * One pass over a copy of the keys: entries enqueued meanwhile wait for the next pass. Each
     * entry gets a check request first. The reply decides whether it is confirmed, paused, left
     * waiting in VERIFY or uploaded.
     */
    private void drain() {
        VideoConfig cfg = config.snapshot();
        if (!cfg.autoUpload() || !readable || cfg.uploadDomain().isEmpty() || cfg.deviceCode().isEmpty() || cfg.deviceToken().isEmpty()) return;
        for (String path : queue.stringPropertyNames()) {
            // Reads the live config rather than the snapshot, so shutdown or switching auto-upload
            // off stops the pass between entries.
            if (!running || !config.autoUpload()) return;
            cfg = config.snapshot();
            // 配置可能在上传循环中被修改，每条任务都重新读取配置。
            if (cfg.uploadDomain().isEmpty() || cfg.deviceCode().isEmpty() || cfg.deviceToken().isEmpty()) {
                return;
            }
            try {
                Map<String, Object> entry;
                synchronized (this) {
                    // Skips protected paths and entries that were removed or rekeyed since the key
                    // set was taken.
                    if (protectedFiles.contains(path) || !queue.containsKey(path)) continue;
                    entry = entry(queue.getProperty(path));
                }
                // Malformed entries are never retried or deleted, so the video stays on disk.
                if (entry == null) {
                    logger.error("上传任务格式错误，保留文件: {}", new File(path).getName());
                    continue;
                }
                File file = new File(path);
                // A missing file is skipped before the age check, so such an entry never times out
                // into FAILED.
                if (!file.isFile()) {
                    logger.warn("待上传录像不存在，保留任务记录: {}", file.getName());
                    continue;
                }
                String stage = String.valueOf(entry.get("stage"));
                if ("FAILED".equals(stage)) continue;
                // Entries without queuedAt fall back to the file's last-modified time.
                long queuedAt = entry.containsKey("queuedAt")
                        ? Long.parseLong(String.valueOf(entry.get("queuedAt"))) : file.lastModified();
                // With uploadMaxAgeHours 24 the limit is 86,400,000 ms. It also applies in VERIFY,
                // where a re-upload resets queuedAt. FAILED entries are skipped by later passes
                // and become recyclable.
                if (System.currentTimeMillis() - queuedAt > (long) config.uploadMaxAgeHours() * 3600 * 1000L) {
                    entry.put("stage", "FAILED");
                    entry.put("reason", "超过最长重试时间");
                    update(path, entry);
                    logger.error("录像超过 {} 小时仍未上传成功，标记失败并保留文件待清理: {}",
                            config.uploadMaxAgeHours(), file.getName());
                    continue;
                }

                // A PAUSED entry stays paused while domain, device code, token, upload path and
                // check path all hash the same. Once any of them changes, it returns to the stage
                // it was paused from.
                String fingerprint = fingerprint(cfg);
                if ("PAUSED".equals(stage)) {
                    if (fingerprint.equals(entry.get("fingerprint"))) continue;
                    stage = String.valueOf(entry.get("resumeStage"));
                    entry.put("stage", stage);
                    update(path, entry);
                }
                // Every stage is checked first, so a video the server already holds is confirmed
                // without sending it again.
                Map<String, Object> checkBody = new LinkedHashMap<>();
                checkBody.put("trackingNo", entry.get("trackingNo"));
                checkBody.put("orderType", entry.get("orderType"));
                String name = file.getName();
                // Sends the name without its extension, for example "A123.mp4" becomes "A123".
                checkBody.put("fileName", name.substring(0, name.lastIndexOf('.')));
                Reply check = post(cfg, cfg.checkPath(), checkBody);
                if (check.success) {
                    confirm(path, entry, cfg.deleteAfterUpload());
                } else if (check.rejected) {
                    pause(path, entry, stage, fingerprint);
                } else if ("VERIFY".equals(stage)) {
                    long acceptedAt = entry.containsKey("acceptedAt")
                            ? Long.parseLong(String.valueOf(entry.get("acceptedAt")))
                            : System.currentTimeMillis();
                    // 核实等待至少 300 秒且不少于上传超时的两倍后才重新发送。
                    long waitMillis = Math.max(300L, cfg.uploadTimeoutSeconds() * 2L) * 1000L;
                    if (check.missing && System.currentTimeMillis() - acceptedAt >= waitMillis) {
                        entry.put("stage", "UPLOAD");
                        entry.put("queuedAt", System.currentTimeMillis());
                        update(path, entry);
                        logger.warn("WMS 长时间未收到录像，下一轮重新提交: {}", name);
                    } else if (!entry.containsKey("acceptedAt")) {
                        entry.put("acceptedAt", acceptedAt);
                        update(path, entry);
                    }
                } else if (check.responded && config.autoUpload()) {
                    long length;
                    // Re-resolves the path by id under the lock, because rekey may have moved the
                    // file since the key set was taken.
                    synchronized (this) {
                        String current = currentPath(path, entry);
                        if (current == null) continue;
                        file = new File(current);
                        length = file.length();
                    }
                    String trackingNo = String.valueOf(entry.get("trackingNo"));
                    // Rounded up for logging: 1 byte gives 1 MB and 1,048,577 bytes gives 2 MB.
                    long sizeMb = (length + (1024L * 1024L) - 1) / (1024L * 1024L);
                    if (length == 0L || length > 100L * 1024L * 1024L) {
                        // 大小超限是本地文件永久事实；不能进入无限重试队列。
                        entry.put("stage", "FAILED");
                        entry.put("reason", "录像为空或超过 100MB");
                        update(path, entry);
                        logger.error("录像为空或超过 100MB，保留文件及任务: {}, trackingNo={}, size={}MB",
                                name, trackingNo, sizeMb);
                        VideoService.uiLog("video.upload.failed", trackingNo, I18n.text("video.upload.fileTooLarge"));
                        continue;
                    }
                    Reply uploaded = null;
                    String usedPath = cfg.uploadPath();
                    // With a threshold of 20 MB, files of 20,971,520 bytes or more go multipart.
                    if (cfg.multipartUpload()
                            && length >= cfg.multipartThresholdMb() * 1024L * 1024L) {
                        uploaded = postMultipart(cfg, trackingNo, entry.get("orderType"), file);
                        // Only these four statuses fall back to JSON in the same pass. A multipart
                        // network failure (status 0) or another error keeps the multipart reply
                        // and is handled below.
                        if (uploaded.httpStatus == 404 || uploaded.httpStatus == 405
                                || uploaded.httpStatus == 413 || uploaded.httpStatus == 415) {
                            logger.warn("multipart 接口不可用或超过大小限制，回退为 JSON 上传: httpStatus={}", uploaded.httpStatus);
                            uploaded = null;
                        } else {
                            usedPath = cfg.multipartPath();
                        }
                    }
                    if (uploaded == null) {
                        uploaded = post(cfg, cfg.uploadPath(), videoBody(file, entry));
                    }
                    // Outcomes are tested in this order: a rejection pauses, a duplicate is
                    // confirmed at once, success moves to VERIFY, 413 fails permanently, and
                    // anything else is retried on a later pass.
                    if (uploaded.rejected) {
                        pause(path, entry, stage, fingerprint);
                        logger.warn("上传被拒绝，修改配置后恢复: {}, trackingNo={}, httpStatus={}, response={}",
                                name, trackingNo, uploaded.httpStatus, uploaded.text);
                        VideoService.uiLog("video.upload.failed", trackingNo, I18n.text("video.upload.rejected"));
                    } else if (uploaded.repeated) {
                        // WMS 已有相同录像，按上传成功完成清理。
                        confirm(path, entry, cfg.deleteAfterUpload());
                        logger.info("WMS 已有相同录像，按上传成功处理: {}", name);
                        VideoService.uiLog("video.upload.done", trackingNo, usedPath);
                    } else if (uploaded.success) {
                        entry.put("stage", "VERIFY");
                        entry.put("acceptedAt", System.currentTimeMillis());
                        update(path, entry);
                        logger.info("视频已受理，等待 WMS 确认: {}", name);
                        VideoService.uiLog("video.upload.done", trackingNo, usedPath);
                    } else if (uploaded.httpStatus == 413) {
                        // 服务端大小限制是确定性文件问题，不能进入无限未知结果重试。
                        entry.put("stage", "FAILED");
                        entry.put("reason", "请求体超过服务端限制(413)");
                        update(path, entry);
                        logger.error("上传返回 413，请求体超过服务端限制，标记失败并保留文件: {}, trackingNo={}, size={}MB, path={}, response={}",
                                name, trackingNo, sizeMb, usedPath, uploaded.text);
                        VideoService.uiLog("video.upload.failed", trackingNo, I18n.text("video.upload.tooLarge"));
                    } else {
                        logger.warn("上传未成功，稍后重试: {}, trackingNo={}, httpStatus={}, response={}",
                                name, trackingNo, uploaded.httpStatus, uploaded.text);
                    }
                }
            } catch (Exception e) {
                // 单条任务失败不中断整轮；下一条照常处理。
                logger.error("上传任务处理失败，保留文件: {}", new File(path).getName(), e);
            }
        }
    }

    /**
     * Returns null when the check endpoint is reachable and the dummy probe comes back as success
     * or "file missing". Otherwise it returns a short code: missing configuration, bad domain,
     * rejected credentials, unreachable or failed.
     */
    public String probe(VideoConfig cfg) {
        if (!cfg.uploadConfigured()) return "missing";
        // 域名只能是不含用户信息、查询参数和片段的根地址。
        HttpUrl url = HttpUrl.parse(cfg.uploadDomain());
        // The domain must be a bare root: a path of exactly "/", with no user info, password,
        // query or fragment.
        if (url == null || !url.username().isEmpty() || !url.password().isEmpty()
                || url.query() != null || url.fragment() != null || !"/".equals(url.encodedPath())) {
            return "domain";
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("trackingNo", "__probe__");
        body.put("fileName", "__probe__");
        body.put("orderType", 0);
        Reply reply = post(cfg, cfg.checkPath(), body);
        if (reply.rejected) return "invalid";
        // A 2xx JSON reply of another kind is "failed". With no reply, status 0 (exception or bad
        // URL) is "unreachable" and any other HTTP status is "failed".
        if (!reply.missing && !reply.success) {
            return reply.responded ? "failed" : reply.httpStatus == 0 ? "unreachable" : "failed";
        }
        return null;
    }

    /**
     * Keeps the first 300 characters for logging. Rejection comes from 401/403, from known device
     * or signature error phrases, or from listed JSON status codes. Only bodies starting with "{"
     * can set responded, success, repeated or missing, and those three also need responded: a 2xx
     * status with a status field.
     */
    private void parse(Reply reply, int httpStatus, String text) {
        reply.httpStatus = httpStatus;
        reply.text = text.length() > 300 ? text.substring(0, 300) : text;
        String lower = text.toLowerCase(Locale.ROOT);
        reply.rejected = httpStatus == 401 || httpStatus == 403
                || text.contains("设备标识错误") || text.contains("设备状态已关闭")
                || lower.contains("device status is closed") || text.contains("签名错误")
                || text.contains("签名校验失败")
                || lower.contains("common.device.token.error") || lower.contains("common.device.status.close")
                || lower.contains("common.can.not.find") || lower.contains("unable to find valid data")
                || text.contains("查询不到有效数据");
        if (text.trim().startsWith("{")) {
            Map<String, Object> result = JSONUtil.jsonToObject(text,
                    new TypeReference<Map<String, Object>>() {});
            // A body that cannot be parsed reads as status "" and leaves responded false.
            String status = result == null ? "" : String.valueOf(result.get("status"));
            reply.rejected |= Arrays.asList("10002", "10015", "10016", "10021", "10026", "10054", "10055").contains(status);
            reply.responded = httpStatus >= 200 && httpStatus < 300 && result != null && result.containsKey("status");
            reply.success = reply.responded && "0".equals(String.valueOf(result.get("status")));
            // A reply can be both success and repeated; drain tests repeated first and confirms
            // the entry.
            reply.repeated = reply.responded && (lower.contains("repeat") || "10027".equals(status));
            reply.missing = reply.responded && (text.contains("文件不存在") || lower.contains("video.file.not.exist"));
        }
    }

    /**
     * Sends trackingNo, orderType and the file as a form. Device code and token go both as query
     * parameters and as headers. It signs the configured multipart path rather than the built
     * URL's encoded path. Any failure returns a Reply with status 0 and every flag false.
     */
    private Reply postMultipart(VideoConfig cfg, String trackingNo, Object orderType, File file) {
        Reply reply = new Reply();
        try {
            // Trailing slashes on the domain are stripped so the joined URL has a single slash
            // before the path.
            HttpUrl base = HttpUrl.parse(cfg.uploadDomain().replaceAll("/+$", "") + cfg.multipartPath());
            if (base == null) {
                logger.warn("multipart 上传地址无效，请检查域名");
                return reply;
            }
            HttpUrl url = base.newBuilder()
                    .addQueryParameter("id", cfg.deviceCode())
                    .addQueryParameter("token", cfg.deviceToken())
                    .build();
            String ts = String.valueOf(System.currentTimeMillis());
            // A timeout of zero or less becomes 1 second. The value bounds connect, read, write
            // and the whole call, and OkHttp is told not to retry after a connection failure.
            int timeout = Math.max(1, cfg.uploadTimeoutSeconds());
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(timeout, TimeUnit.SECONDS)
                    .readTimeout(timeout, TimeUnit.SECONDS)
                    .writeTimeout(timeout, TimeUnit.SECONDS)
                    .callTimeout(timeout, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(false)
                    .build();
            RequestBody multipartBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("trackingNo", trackingNo)
                    .addFormDataPart("orderType", String.valueOf(orderType))
                    .addFormDataPart("file", file.getName(),
                            RequestBody.create(file, MediaType.parse("video/mp4")))
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .header("code", cfg.deviceCode())
                    .header("token", cfg.deviceToken())
                    .header("timestamp", ts)
                    .header("sign", sign(cfg.multipartPath(), "post", ts, cfg.deviceToken(), cfg.deviceCode()))
                    .post(multipartBody)
                    .build();
            try (Response response = client.newCall(request).execute()) {
                String respStr = response.body() == null ? "" : response.body().string();
                parse(reply, response.code(), respStr);
                logger.info("视频 multipart 上传响应, httpStatus={}, confirmed={}", response.code(), reply.success);
            }
        } catch (Exception e) {
            logger.warn("视频 multipart 上传失败, reason={}", e.getClass().getSimpleName());
        }
        return reply;
    }

    private Reply post(VideoConfig cfg, String path, Map<String, Object> body) {
        // Serialises the map to JSON and sends it with the shared signing logic.
        return post(cfg, path, RequestBody.create(JSONUtil.objectToJson(body), JSON));
    }

    /**
     * Builds a fresh client per call with the same timeout rules as multipart, and signs the
     * encoded path of the final URL. Errors are logged by exception class only, and the Reply
     * keeps its defaults: status 0, empty text and all flags false.
     */
    private Reply post(VideoConfig cfg, String path, RequestBody body) {
        Reply reply = new Reply();
        try {
            HttpUrl url = HttpUrl.parse(cfg.uploadDomain().replaceAll("/+$", "") + path);
            if (url == null) {
                logger.warn("视频接口地址无效，请检查域名和接口地址");
                return reply;
            }
            String ts = String.valueOf(System.currentTimeMillis());
            int timeout = Math.max(1, cfg.uploadTimeoutSeconds());
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(timeout, TimeUnit.SECONDS)
                    .readTimeout(timeout, TimeUnit.SECONDS)
                    .writeTimeout(timeout, TimeUnit.SECONDS)
                    .callTimeout(timeout, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(false)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .header("code", cfg.deviceCode())
                    .header("token", cfg.deviceToken())
                    .header("timestamp", ts)
                    .header("sign", sign(url.encodedPath(), "post", ts, cfg.deviceToken(), cfg.deviceCode()))
                    .post(body)
                    .build();
            try (Response response = client.newCall(request).execute()) {
                String respStr = response.body()==null?"":response.body().string();
                parse(reply, response.code(), respStr);
                logger.info("视频接口响应, path={}, httpStatus={}, confirmed={}",
                        path, response.code(), reply.success);
            }
        } catch (Exception e) {
            logger.warn("视频接口调用失败, path={}, reason={}", path, e.getClass().getSimpleName());
        }
        return reply;
    }

    /**
     * The five key=value strings sort to code, method, timestamp, token, url order and are joined
     * with "&", for example "code=D1&method=post&timestamp=ts&token=T&url=/p". This is HMAC-SHA256
     * keyed with the token and hex-encoded.
     */
    private String sign(String url, String method, String timestamp, String token, String code) throws Exception {
        String[] arr = {"url=" + url, "method=" + method, "timestamp=" + timestamp, "token=" + token, "code=" + code};
        Arrays.sort(arr);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(token.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(String.join("&", arr).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Changing only the multipart path leaves this value unchanged, so it does not resume a paused
     * entry.
     */
    private String fingerprint(VideoConfig cfg) throws Exception {
        String source = cfg.uploadDomain() + "\n" + cfg.deviceCode() + "\n" + cfg.deviceToken()
                + "\n" + cfg.uploadPath() + "\n" + cfg.checkPath();
        return hex(MessageDigest.getInstance("SHA-256")
                .digest(source.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Masking with 0xFF keeps negative bytes at two digits, so -1 becomes "ff" and a 32-byte
     * digest becomes 64 characters.
     */
    private String hex(byte[] bytes) {
        StringBuilder value = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) value.append(String.format("%02x", b & 0xFF));
        return value.toString();
    }

    /**
     * Stores the stage in use (UPLOAD or VERIFY) and the config fingerprint, which drain compares
     * before resuming.
     */
    private void pause(String path, Map<String, Object> entry, String stage, String fingerprint) {
        entry.put("stage", "PAUSED");
        entry.put("resumeStage", stage);
        entry.put("fingerprint", fingerprint);
        update(path, entry);
        logger.error("设备鉴权失败，修改域名、设备号或 Token 后恢复重试: {}", new File(path).getName());
    }

    /**
     * Defaults describe a call that got no usable reply: status 0, every flag false and empty
     * text.
     */
    private static class Reply {
        int httpStatus; boolean responded; boolean success; boolean repeated; boolean rejected; boolean missing;
        String text = "";
    }

    /**
     * Callers treat a null result as a missing or unreadable entry.
     */
    private Map<String, Object> entry(String value) {
        return value == null ? null : JSONUtil.jsonToObject(value,
                new TypeReference<Map<String, Object>>() {});
    }

    /**
     * Writes to wherever the entry's id now lives, and does nothing if it was removed. On a failed
     * save the old value is restored and IllegalStateException propagates to drain's per-entry
     * handler.
     */
    private synchronized void update(String path, Map<String, Object> entry) {
        path = currentPath(path, entry);
        if (path == null) return;
        String previous = queue.getProperty(path);
        queue.setProperty(path, JSONUtil.objectToJson(entry));
        persistOrRestore(path, previous);
    }

    /**
     * Removing an absent path gives previous null, so a failed save just removes it again.
     */
    private synchronized void remove(String path) {
        String previous = (String) queue.remove(path);
        persistOrRestore(path, previous);
    }

    /**
     * Rolls back only the one key this call changed; other in-memory changes stay as they are.
     */
    private void persistOrRestore(String path, String previous) {
        try {
            store();
        } catch (IOException e) {
            // 持久化失败时回滚内存中的修改。
            if (previous == null) queue.remove(path); else queue.setProperty(path, previous);
            throw new IllegalStateException("保存上传队列失败", e);
        }
    }

    /**
     * An exception from drain is logged and the loop continues. An interrupt during the wait
     * restores the flag and ends the thread.
     */
    private void retryLoop() {
        while (running) {
            try {
                drain();
            } catch (Exception e) {
                logger.error("上传队列异常", e);
            }
            try {
                awaitNext();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * If enqueue set the flag during a pass, the wait is skipped and the next pass starts at once.
     * A retrySeconds of zero or less waits 1 s, and 30 waits 30,000 ms. An early wakeup only
     * starts the next pass sooner.
     */
    private void awaitNext() throws InterruptedException {
        synchronized (wakeLock) {
            if (!wakePending) {
                wakeLock.wait(Math.max(1, config.retrySeconds()) * 1000L);
            }
            wakePending = false;
        }
    }

    /**
     * Setting the flag before notifying means a wake that arrives while no thread is waiting is
     * still seen by the next awaitNext.
     */
    private void wakeUploader() {
        synchronized (wakeLock) {
            wakePending = true;
            wakeLock.notifyAll();
        }
    }

    /**
     * The fast path accepts the given key when its stored id matches; otherwise every entry is
     * scanned for the id. Null means the entry was removed. Without an id the scan is skipped, so
     * only the given key can match.
     */
    private synchronized String currentPath(String path, Map<String, Object> requested) {
        Map<String, Object> stored = entry(queue.getProperty(path));
        if (stored != null && Objects.equals(stored.get("id"), requested.get("id"))) return path;
        Object id = requested.get("id");
        if (id != null) {
            for (String candidate : queue.stringPropertyNames()) {
                stored = entry(queue.getProperty(candidate));
                if (stored != null && id.equals(stored.get("id"))) return candidate;
            }
        }
        return null;
    }

    /**
     * The entry is removed before the file is deleted. If that save fails, remove throws and the
     * file stays. The delivery time is set only once removal succeeds.
     */
    private synchronized void confirm(String path, Map<String, Object> entry, boolean delete) {
        path = currentPath(path, entry);
        if (path == null) return;
        remove(path);
        if (delete && !new File(path).delete()) {
            logger.warn("录像已确认，删除本地文件失败: {}", new File(path).getName());
        }
        lastDeliveryTime = System.currentTimeMillis();
    }

    /**
     * Produces {"trackingNo":...,"orderType":...,"fileName":...,"fileData":"<base64>"} by
     * streaming, so the video never has to sit in memory as one string.
     */
    private RequestBody videoBody(File file, Map<String, Object> entry) throws IOException {
        Map<String, Object> metadata = new LinkedHashMap<>();
        metadata.put("trackingNo", entry.get("trackingNo"));
        metadata.put("orderType", entry.get("orderType"));
        metadata.put("fileName", file.getName());
        // 不构造完整 JSON 字符串，录像内容以 Base64 流式写出。
        String json = JSONUtil.objectToJson(metadata);
        // Drops the closing brace from the metadata JSON, for example {"a":1} becomes
        // {"a":1,"fileData":".
        byte[] prefix = (json.substring(0, json.length() - 1) + ",\"fileData\":\"")
                .getBytes(StandardCharsets.UTF_8);
        // 按任务 id 重新定位文件，路径可能已被移动。
        final long length;
        synchronized (this) {
            String path = currentPath(file.getAbsolutePath(), entry);
            if (path == null) throw new IOException("待上传录像已移除");
            // The size is fixed here so contentLength can be declared; writeTo rejects the file if
            // it has changed since.
            length = Files.size(new File(path).toPath());
        }
        return new RequestBody() {
            @Override public MediaType contentType() { return JSON; }

            @Override public long contentLength() {
                // Padded Base64 without line breaks takes 4 characters per started 3 bytes, plus 2
                // bytes for the closing "}. For 10 bytes that is 4*(12/3) = 16; for an empty file
                // it is 0.
                return prefix.length + 4L * ((length + 2) / 3) + 2L;
            }

            // Each call opens the file again, resolved by id, so the request body can be written
            // more than once.
            @Override public void writeTo(BufferedSink sink) throws IOException {
                // 在队列锁内定位并打开文件，确认大小与计算长度时一致。
                final InputStream input;
                synchronized (VideoUploadQueue.this) {
                    String path = currentPath(file.getAbsolutePath(), entry);
                    if (path == null || Files.size(new File(path).toPath()) != length) {
                        throw new IOException("待上传录像已移除或大小发生变化");
                    }
                    input = Files.newInputStream(new File(path).toPath());
                }
                try (InputStream opened = input) {
                    sink.write(prefix);
                    // Forwards whole arrays instead of FilterOutputStream's byte-by-byte default.
                    // close only flushes, so closing the encoder leaves the sink open for the
                    // closing characters.
                    OutputStream output = Base64.getEncoder().wrap(new FilterOutputStream(sink.outputStream()) {
                        @Override public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }
                        @Override public void close() throws IOException { flush(); }
                    });
                    byte[] buffer = new byte[64 * 1024];
                    int n;
                    long copied = 0;
                    while ((n = opened.read(buffer)) != -1) {
                        // 线程被中断时取消上传。
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedIOException("录像上传已取消");
                        }
                        copied += n;
                        // Stops as soon as more bytes arrive than were declared, before writing
                        // them.
                        if (copied > length) throw new IOException("上传期间录像大小发生变化");
                        output.write(buffer, 0, n);
                    }
                    if (copied != length) throw new IOException("上传期间录像读取不完整");
                    // Closing the encoder emits the final padded group, so it must come before the
                    // closing quote and brace.
                    output.close();
                    sink.writeUtf8("\"}");
                }
            }
        };
    }
}
