/*
 * Builds two VideoSegments on one VideoSegment.Capture and wraps each in a VideoClipJob. The jobs
 * are written to disk and loaded back through one recovery map. The test checks the window fields,
 * that both loaded jobs share one recovered capture, the published flag, and that relocate
 * persists a new target and wave.
 */
package com.wellano.plugin.video.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellano.plugin.video.config.VideoConfig;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 录像任务写入 job.properties 后重建：窗口字段、同一采集目录共享的恢复采集、发布标记与改址。 */
class VideoClipJobTest {

    @TempDir
    Path dir;

    @Test
    void persistsAndLoadsJobsSharingOneCapture() throws Exception {
        VideoConfig config = VideoConfig.loadDefaults();
        // The capture's clock origin is 1e9 ns. The first segment starts at 3e9 ns, so its media
        // time is (3e9 − 1e9) / 1e9 = 2.0 s, as checked below.
        VideoSegment.Capture capture = new VideoSegment.Capture(dir.resolve("slices").toFile(), config, 1_000_000_000L);
        // Set by hand because no recording process runs to mark the clock ready.
        capture.clockReady = true;
        VideoSegment first = new VideoSegment(config, 3_000_000_000L);
        first.attach(capture);
        first.wave("W1");
        first.close(5_500_000_000L, "T1", "水印 T1", 2);
        VideoSegment second = new VideoSegment(config, 5_500_000_000L);
        second.attach(capture);
        // A null order type is expected to load back as 0.
        second.close(8_000_000_000L, "T2", "T2", null);
        VideoClipJob a = VideoClipJob.create(first, dir.resolve("jobs/a").toFile(), dir.resolve("T1.mp4").toFile());
        VideoClipJob b = VideoClipJob.create(second, dir.resolve("jobs/b").toFile(), dir.resolve("T2.mp4").toFile());
        // Job a is written while the capture is still open. Job b is only written by published(),
        // after the capture is marked closed at 9e9 ns.
        a.persist();
        // 第二个任务记录时采集已结束，且成片已发布
        capture.closed = true;
        capture.endedNanos = 9_000_000_000L;
        b.published();

        // Keyed by capture folder. Passing the same map to both loads lets the second load reuse
        // the capture the first one recovered.
        Map<File, VideoSegment.Capture> recovered = new HashMap<>();
        VideoClipJob loaded = VideoClipJob.load(a.directory, config, recovered);
        VideoSegment segment = loaded.segment;
        VideoSegment.Capture shared = segment.sources().get(0);
        assertTrue(segment.closed());
        assertEquals("T1", segment.trackingNo());
        assertEquals("水印 T1", segment.watermark());
        assertEquals(2, segment.orderType());
        assertEquals("W1", segment.wave());
        assertEquals(first.startedAt(), segment.startedAt());
        assertEquals(5_500_000_000L, segment.endedNanos());
        assertEquals(2.0, shared.mediaTime(segment.startedNanos()), 1e-9);
        assertEquals(a.target, loaded.target);
        assertEquals(a.queuedAt, loaded.queuedAt);
        assertFalse(loaded.isPublished());
        // 记录时仍在采集：结束点以运单窗口为准
        assertEquals(Long.MAX_VALUE, shared.endedNanos);

        // Loading b's record, written after the capture ended, updates the shared capture to
        // closed with end 9e9 ns. Both segments are then recorded as its users.
        VideoClipJob other = VideoClipJob.load(b.directory, config, recovered);
        assertSame(shared, other.segment.sources().get(0));
        assertTrue(shared.recovered && shared.closed && shared.clockReady);
        assertEquals(9_000_000_000L, shared.endedNanos);
        assertEquals(Set.of(segment, other.segment), shared.users);
        assertEquals(0, other.segment.orderType());
        assertTrue(other.isPublished());

        File moved = dir.resolve("Wave_W2/T1.mp4").toFile();
        // Relocating writes the new target and wave. A fresh map on reload makes sure the values
        // come from disk and not from the recovered capture.
        loaded.relocate(moved, "W2");
        VideoClipJob reloaded = VideoClipJob.load(a.directory, config, new HashMap<>());
        assertEquals(moved, reloaded.target);
        assertEquals("W2", reloaded.segment.wave());
    }
}
