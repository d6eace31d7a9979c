/*
 * Runs LocalCameraFinder against the ffmpeg program under stubs/ffmpeg, checking the listed video
 * and audio device names and the capture mode chosen for a requested frame rate and size.
 */
package com.wellano.plugin.video.ffmpeg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/** 经 stubs/ffmpeg 替身扫描 DirectShow 设备并选择采集模式。 */
class LocalCameraFinderTest {

    /**
     * Resolved from the working directory, so the test must run from the project root.
     */
    private static final String FFMPEG = System.getProperty("user.dir") + "/stubs/ffmpeg/ffmpeg";

    @Test
    void scansCamerasMicrophoneAndModes() {
        assertEquals(Arrays.asList("Integrated Camera", "USB2.0 HD UVC WebCam"), LocalCameraFinder.list(FFMPEG));
        assertEquals(Collections.singletonList("Microphone (Realtek(R) Audio)"), LocalCameraFinder.listAudio(FFMPEG));
        // 第一路 720p 可达 25 帧；第二路 720p 只有 10 帧，改用 25 帧的 640x480
        LocalCameraFinder.Mode first = LocalCameraFinder.selectMode(FFMPEG, "Integrated Camera", 25, 1280, 720);
        // Joins format, size and rate into one string so a single assertion covers the whole mode.
        // fps(25) is expected to give 25.0 for both cameras.
        assertEquals("nv12 1280x720 25.0", first.format + " " + first.width + "x" + first.height + " " + first.fps(25));
        LocalCameraFinder.Mode second = LocalCameraFinder.selectMode(FFMPEG, "USB2.0 HD UVC WebCam", 25, 1280, 720);
        assertEquals("yuyv422 640x480 25.0", second.format + " " + second.width + "x" + second.height + " " + second.fps(25));
    }
}
