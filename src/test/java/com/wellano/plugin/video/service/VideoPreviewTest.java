/*
 * Starts VideoPreview with two local cameras, taken from the ffmpeg under stubs/ffmpeg, composed
 * into a 640x360 grid. It changes the preview size to 320x180 and waits for a JPEG frame at that
 * size. After stopping, the preview working folder under the storage path must be empty or gone.
 */
package com.wellano.plugin.video.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellano.plugin.video.config.VideoConfig;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 设置窗口的独立预览：替身的两路摄像头按宫格合成，交付 JPEG 帧。 */
class VideoPreviewTest {

    @TempDir
    Path dir;

    @Test
    void deliversComposedJpegFrames() throws Exception {
        VideoConfig config = VideoConfig.loadDefaults();
        config.ffmpegPath(System.getProperty("user.dir") + "/stubs/ffmpeg/ffmpeg");
        config.fontPath("/usr/share/fonts/truetype/wqy/wqy-microhei.ttc");
        config.storagePath(dir.resolve("video").toString());
        config.localDevice(0, "Integrated Camera");
        config.localDevice(1, "USB2.0 HD UVC WebCam");
        config.multiCamera(true);
        config.composeWidth(640);
        config.composeHeight(360);
        // offer on a full ArrayBlockingQueue returns false instead of blocking, so a slow reader
        // drops frames rather than stalling the producer.
        BlockingQueue<byte[]> frames = new ArrayBlockingQueue<>(100);
        VideoPreview preview = new VideoPreview(config);
        try {
            assertTrue(preview.start(frames::offer));
            preview.previewSize(320, 180);
            byte[] frame = null;
            // 改尺寸后重开预览：等到 320x180 的帧
            for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); System.nanoTime() < end; ) {
                byte[] next = frames.poll(1, TimeUnit.SECONDS);
                if (next != null && ImageIO.read(new ByteArrayInputStream(next)).getWidth() == 320) {
                    frame = next;
                    break;
                }
            }
            assertNotNull(frame, "应收到 320x180 的预览帧");
            // 0xFF 0xD8 is the JPEG start-of-image marker.
            assertEquals((byte) 0xFF, frame[0]);
            assertEquals((byte) 0xD8, frame[1]);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(frame));
            assertEquals(180, image.getHeight());
            // The source stays at the composed 640x360; only the delivered preview frames shrink.
            assertArrayEquals(new int[]{640, 360}, preview.sourceSize());
        } finally {
            preview.stop();
        }
        // listFiles gives null when the folder is absent, so a missing folder and an empty one
        // both pass.
        File[] left = dir.resolve("video/.video-preview").toFile().listFiles();
        assertFalse(left != null && left.length > 0, "停止后应删除预览工作目录");
    }
}
