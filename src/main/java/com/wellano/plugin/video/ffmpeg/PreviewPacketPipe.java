/*
 * Reads a Matroska byte stream on a background thread. The leading non-cluster elements are kept
 * as a header, and each following cluster becomes a numbered packet with per-track frame counts,
 * timestamps and keyframe flags. publish keeps a window of recent clusters so that a new
 * subscriber can start at a keyframe, appends keyframe times of the second track to an index file,
 * and queues each cluster for the single current subscriber. Each subscriber has its own writer
 * thread, which sends the header, then the window, then queued clusters. This object's monitor
 * guards the shared state, and wait/notifyAll connect the reader, the writers and close.
 */
package com.wellano.plugin.video.ffmpeg;

import com.wellano.plugin.common.concurrent.NamedThreadFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 把 FFmpeg 输出的 MKV 流按簇切分，缓存近期簇并转发给当前预览订阅者。
 * 订阅者有独立背压队列，积压时标记溢出并清空队列，不阻塞流的读取。
 */
final class PreviewPacketPipe implements AutoCloseable {
    private static final Logger logger = LoggerFactory.getLogger(PreviewPacketPipe.class);
    /**
     * Caps the body of a single element and the bytes retained in the recent window.
     */
    private static final int MAX_BYTES = 32 * 1024 * 1024;
    /**
     * Largest timestamp span a subscriber's backlog may cover before its queue is dropped.
     */
    private static final long MAX_QUEUE_MILLIS = 1500;
    private final int videoCount;

    /**
     * Recent clusters, oldest first, replayed to each new subscriber.
     */
    private final Deque<Cluster> recent = new ArrayDeque<>();
    /**
     * Set once, when the first cluster arrives; subscriber threads wait until it is non-null.
     */
    private byte[] header;
    private int retainedBytes;
    private long sequence;
    private boolean ended;
    /**
     * Volatile because the reader loop tests it without holding the monitor.
     */
    private volatile boolean closed;
    private InputStream input;
    private Subscriber subscriber;
    private final long[] frames;
    private final long[] firstPts;
    private final long[] lastPts;
    /**
     * Per track, the sequence number of the latest cluster containing a keyframe; 0 means none
     * yet.
     */
    private final long[] lastKeySequence;
    private long nextMetricsNanos;
    private final File keyIndex;
    /**
     * Last 2000-unit period written to keyIndex; starting at -1 lets the first keyframe qualify.
     */
    private long lastKeyPeriod = -1;

    PreviewPacketPipe(int videoCount, File keyIndex) {
        this.keyIndex = keyIndex;
        this.videoCount = videoCount;
        frames = new long[videoCount];
        firstPts = new long[videoCount];
        lastPts = new long[videoCount];
        lastKeySequence = new long[videoCount];
        // -1 marks a track whose first timestamp is still unknown.
        Arrays.fill(firstPts, -1L);
    }

    void start(InputStream stream) {
        input = stream;
        new NamedThreadFactory("video-packets").newThread(() -> {
            try (InputStream source = stream;
                 ByteArrayOutputStream prefix = new ByteArrayOutputStream()) {
                Element element;
                while (!closed && (element = readElement(source)) != null) {
                    if (element.id == 0x18538067L) {
                        // Only this element's head goes into the prefix and its body is not
                        // consumed, so the loop goes on to read the elements nested inside it.
                        prefix.write(element.head);
                        continue;
                    }
                    // Unknown sizes (-1) are rejected here, so only the element handled above may
                    // have one.
                    if (element.size < 0 || element.size > MAX_BYTES) throw new EOFException("无效的视频包大小");
                    byte[] packet = new byte[element.head.length + (int) element.size];
                    System.arraycopy(element.head, 0, packet, 0, element.head.length);
                    readFully(source, packet, element.head.length, (int) element.size);
                    if (element.id == 0x1F43B675L) {
                        synchronized (this) {
                            // The header is frozen at the first cluster; later non-cluster
                            // elements are read and dropped.
                            if (header == null) header = prefix.toByteArray();
                            publish(new Cluster(++sequence, packet, element.head.length, videoCount));
                        }
                    } else if (header == null) {
                        if (prefix.size() + packet.length > 1024 * 1024) throw new EOFException("视频头过大");
                        prefix.write(packet);
                    }
                }
            } catch (Exception e) {
                if (!closed) logger.debug("预览压缩包读取结束: {}", e.getClass().getSimpleName());
            } finally {
                // Wakes waiting writer threads so they can drain their queues and stop.
                synchronized (this) { ended = true; notifyAll(); }
            }
        }).start();
    }

    synchronized void subscribe(OutputStream output) {
        // Only one subscriber is active; the previous writer sees the change and returns.
        unsubscribe();
        Subscriber current = new Subscriber();
        subscriber = current;
        new NamedThreadFactory("video-preview-feed").newThread(() -> {
            try (OutputStream sink = output) {
                byte[] prefix;
                List<Cluster> initial;
                synchronized (this) {
                    while (header == null && !ended && !closed && subscriber == current) wait();
                    // Returns without writing anything if the stream ended before any header, or
                    // if this subscriber was replaced or the pipe closed.
                    if (header == null || subscriber != current || closed) return;
                    prefix = header;
                    initial = new ArrayList<>(recent);
                    // The snapshot already holds every cluster published so far, so queued ones
                    // would be sent twice.
                    current.queue.clear();
                    current.bytes = 0;
                    // While the replay is written, publish measures backlog age from the newest
                    // replayed cluster.
                    current.writingTime = initial.isEmpty() ? -1 : initial.get(initial.size() - 1).time;
                }
                sink.write(prefix);
                for (Cluster cluster : initial) sink.write(cluster.bytes);
                sink.flush();
                synchronized (this) { current.writingTime = -1; }
                while (true) {
                    Cluster next;
                    synchronized (this) {
                        while (current.queue.isEmpty() && !ended && !closed && !current.overflow && subscriber == current) wait();
                        // Also exits on overflow; try-with-resources closes the sink, and
                        // overflowed() keeps returning true until another subscribe or
                        // unsubscribe.
                        if (closed || current.overflow || subscriber != current || (ended && current.queue.isEmpty())) return;
                        next = current.queue.removeFirst();
                        current.bytes -= next.bytes.length;
                        current.writingTime = next.time;
                    }
                    // Writes happen outside the lock, so a slow sink never stalls publish.
                    sink.write(next.bytes);
                    sink.flush();
                    synchronized (this) { current.writingTime = -1; }
                }
            } catch (Exception e) {
                logger.debug("预览订阅已结束: {}", e.getClass().getSimpleName());
            }
        }).start();
    }

    synchronized void unsubscribe() {
        subscriber = null;
        notifyAll();
    }

    synchronized boolean overflowed() { return subscriber != null && subscriber.overflow; }
    synchronized long lagMillis(long displayedMillis) {
        // How far the first track's newest timestamp is ahead of the displayed position, never
        // negative.
        return Math.max(0L, lastPts[0] - displayedMillis);
    }
    synchronized long liveStartMillis() {
        // 从第一路最新时间戳往前回退 0.25 秒作为起点。
        return Math.max(0L, lastPts[0] - 250L);
    }

    @Override
    public synchronized void close() {
        closed = true;
        subscriber = null;
        recent.clear();
        retainedBytes = 0;
        notifyAll();
        // Closing the source unblocks the reader thread's pending read.
        try { if (input != null) input.close(); } catch (Exception ignored) {}
    }

    private void publish(Cluster cluster) {
        // Indexes only the second track's first keyframe time in the cluster, at most once per
        // 2000-unit period: keyframes at 0, 1500 and 2100 write 0 and 2100.
        if (keyIndex != null && cluster.keyPts.length > 1 && cluster.keyPts[1] >= 0
                && cluster.keyPts[1] / 2000L > lastKeyPeriod) {
            try {
                Files.write(keyIndex.toPath(),
                        (cluster.keyPts[1] + "\n").getBytes(StandardCharsets.US_ASCII),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                // Advanced only after a successful write, so a failed period is retried by later
                // clusters.
                lastKeyPeriod = cluster.keyPts[1] / 2000L;
            } catch (Exception e) {
                logger.warn("源轨关键帧索引写入失败，成片将保留更早的源片: {}", e.getClass().getSimpleName());
            }
        }
        for (int i = 0; i < frames.length; i++) {
            if (cluster.frames[i] <= 0) continue;
            frames[i] += cluster.frames[i];
            if (firstPts[i] < 0) firstPts[i] = cluster.firstPts[i];
            lastPts[i] = Math.max(lastPts[i], cluster.lastPts[i]);
        }
        if (System.nanoTime() >= nextMetricsNanos) {
            nextMetricsNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
            for (int i = 0; i < frames.length; i++) {
                // mediaFps is (frames - 1) * 1000 / (last - first): 301 frames over 10000 gives
                // 30.0, and it is 0 when the span is not positive.
                logger.debug("源轨交付, camera={}, frames={}, mediaFps={}（交付帧率不等于传感器帧率）, cachedBytes={}",
                        i + 1, frames[i], lastPts[i] <= firstPts[i] ? 0 : (frames[i] - 1) * 1000.0 / (lastPts[i] - firstPts[i]), retainedBytes);
            }
        }
        recent.addLast(cluster);
        retainedBytes += cluster.bytes.length;
        long oldestNeeded = Long.MAX_VALUE;
        // oldestNeeded becomes the smallest of the tracks' latest keyframe sequences, so the
        // window keeps a keyframe for every track.
        for (int i = 0; i < lastKeySequence.length; i++) {
            if (cluster.keyframes[i]) lastKeySequence[i] = cluster.sequence;
            oldestNeeded = Math.min(oldestNeeded, lastKeySequence[i]);
        }
        // Drops the oldest cluster while it precedes that point, the window exceeds MAX_BYTES, or
        // the window spans more than 4000 units, and always keeps the newest cluster; a track with
        // no keyframe yet leaves oldestNeeded at 0, so the keyframe rule never drops anything.
        while (recent.size() > 1 && (recent.peekFirst().sequence < oldestNeeded || retainedBytes > MAX_BYTES
                || cluster.time - recent.peekFirst().time > 4000)) retainedBytes -= recent.removeFirst().bytes.length;
        // A subscriber that has overflowed stays flagged and is sent nothing more.
        if (subscriber == null || subscriber.overflow) { notifyAll(); return; }
        // Age counts from the cluster being written, else from the oldest queued one, else from
        // this cluster (age 0).
        long oldestTime = subscriber.writingTime >= 0 ? subscriber.writingTime : subscriber.queue.isEmpty() ? cluster.time : subscriber.queue.peekFirst().time;
        // Limits are 1500 units of age, 48 clusters or 16 MiB; breaking one empties the queue, and
        // the writer thread then exits instead of falling further behind.
        if (cluster.time - oldestTime > MAX_QUEUE_MILLIS || subscriber.queue.size() >= 48
                || subscriber.bytes + cluster.bytes.length > 16 * 1024 * 1024) {
            subscriber.overflow = true;
            subscriber.queue.clear();
            subscriber.bytes = 0;
            logger.warn("预览消费者积压，重新同步预览；录像源片继续保存, queueAgeMs={}", Math.max(0, cluster.time - oldestTime));
        } else {
            subscriber.queue.addLast(cluster);
            subscriber.bytes += cluster.bytes.length;
        }
        notifyAll();
    }

    /** 解析 MKV 簇、时间码和 SimpleBlock 关键帧标记。 */
    private static final class Cluster {
        final long sequence;
        final byte[] bytes;
        final boolean[] keyframes;
        final long[] frames;
        final long[] firstPts;
        final long[] lastPts;
        final long[] keyPts;
        long time;

        Cluster(long sequence, byte[] bytes, int offset, int videoCount) {
            this.sequence = sequence;
            this.bytes = bytes;
            keyframes = new boolean[videoCount];
            frames = new long[videoCount];
            firstPts = new long[videoCount];
            lastPts = new long[videoCount];
            keyPts = new long[videoCount];
            Arrays.fill(keyPts, -1L);
            try {
                ByteArrayInputStream body = new ByteArrayInputStream(bytes, offset, bytes.length - offset);
                Element part;
                // Stops at an unknown size or at a size that overruns the remaining bytes.
                while ((part = readElement(body)) != null && part.size >= 0 && part.size <= body.available()) {
                    if (part.id == 0xE7) {
                        // Accumulates the timecode bytes as a big-endian unsigned value.
                        for (int i = 0; i < part.size; i++) time = (time << 8) | required(body);
                    } else if (part.id == 0xA3 && part.size >= 4) {
                        // The block starts with the track number as an EBML integer, then a signed
                        // 16-bit offset from the cluster time, then a flags byte.
                        int first = required(body);
                        int length = vintLength(first);
                        // Removes the length marker bit, so 0x81 gives track 1.
                        long track = first & (0xFF >> length);
                        for (int i = 1; i < length; i++) track = (track << 8) | required(body);
                        short relative = (short) ((required(body) << 8) | required(body));
                        int flags = required(body);
                        if (track > 0 && track <= videoCount) {
                            int index = (int) track - 1;
                            if (frames[index]++ == 0) firstPts[index] = time + relative;
                            lastPts[index] = time + relative;
                            // The high flag bit marks a keyframe; keyPts keeps only the first
                            // keyframe time per track.
                            if ((flags & 0x80) != 0) {
                                keyframes[index] = true;
                                if (keyPts[index] < 0) keyPts[index] = time + relative;
                            }
                        }
                        // Skips the rest of the block after the track number, offset and flags.
                        body.skip(part.size - length - 3);
                    } else body.skip(part.size);
                }
            } catch (Exception e) {
                // Fields parsed before the failure are kept.
                logger.debug("预览包未包含完整的关键帧索引");
            }
        }
    }

    private static final class Subscriber {
        final Deque<Cluster> queue = new ArrayDeque<>();
        long writingTime = -1;
        int bytes;
        boolean overflow;
    }

    private static final class Element {
        final long id;
        final long size;
        final byte[] head;

        Element(long id, long size, byte[] head) {
            this.id = id;
            this.size = size;
            this.head = head;
        }
    }

    /**
     * Returns the id, the size and the raw head bytes so that the element can be re-emitted byte
     * for byte; null comes only from end of stream before an element's first byte.
     */
    private static Element readElement(InputStream input) throws Exception {
        int first = input.read();
        if (first < 0) return null;
        ByteArrayOutputStream head = new ByteArrayOutputStream(12);
        int idLength = vintLength(first);
        // The id keeps its marker bits, matching the constants compared against it.
        long id = first;
        head.write(first);
        for (int i = 1; i < idLength; i++) {
            int next = required(input);
            head.write(next);
            id = (id << 8) | next;
        }
        first = required(input);
        int sizeLength = vintLength(first);
        head.write(first);
        // The size drops the marker bit: 0x82 gives 2, and 0x40 0x10 gives 16.
        long size = first & (0xFF >> sizeLength);
        for (int i = 1; i < sizeLength; i++) {
            int next = required(input);
            head.write(next);
            size = (size << 8) | next;
        }
        // An all-ones value means unknown size and becomes -1; the single byte 0xFF gives 0x7F =
        // (1 << 7) - 1.
        if (size == (1L << (7 * sizeLength)) - 1L) size = -1;
        return new Element(id, size, head.toByteArray());
    }

    private static int vintLength(int first) throws EOFException {
        for (int length = 1; length <= 8; length++) {
            // Length is the position of the first set bit: 0x80 gives 1, 0x40 gives 2, and a zero
            // byte throws.
            if ((first & (0x80 >> (length - 1))) != 0) return length;
        }
        throw new EOFException("无效的 EBML 整数");
    }

    private static int required(InputStream input) throws Exception {
        int value = input.read();
        // End of stream inside an element is an error, unlike end of stream between elements in
        // readElement.
        if (value < 0) throw new EOFException();
        return value;
    }

    private static void readFully(InputStream input, byte[] bytes, int offset, int size) throws Exception {
        while (size > 0) {
            // Loops because read may return fewer bytes than requested.
            int done = input.read(bytes, offset, size);
            if (done < 0) throw new EOFException();
            offset += done;
            size -= done;
        }
    }
}
