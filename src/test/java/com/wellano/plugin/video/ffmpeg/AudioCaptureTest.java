/*
 * Checks AudioCapture on a temporary capture folder that holds the video and audio first-frame
 * clocks in nanoseconds, a CSV of segment name, start and end in audio media time, and three small
 * segment files. One test checks which segments cover a window, the concat list written for them
 * and the audio offset. The other checks pruning by end time.
 */
package com.wellano.plugin.video.ffmpeg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 音频分段按两路首帧时钟换算为视频媒体时间后选片、计算偏移和清理。 */
class AudioCaptureTest {

    @TempDir
    Path dir;

    private void write(String name, String text) throws Exception {
        Files.write(dir.resolve(name), text.getBytes(StandardCharsets.US_ASCII));
    }

    private File audio(int index) {
        return dir.resolve("audio_0000000" + index + ".mka").toFile();
    }

    @BeforeEach
    void capture() throws Exception {
        // 音频首帧比视频晚 0.5 秒：视频媒体时间 = 音频媒体时间 + 0.5
        write("clock-nanos.txt", "100000000000");
        write("audio-clock-nanos.txt", "100500000000");
        // Audio media spans 0–10, 10–20 and 20–25 s. Adding the 0.5 s offset gives video-time
        // spans of 0.5–10.5, 10.5–20.5 and 20.5–25.5.
        write("audio-segments.csv", "audio_00000000.mka,0.000000,10.000000\n"
                + "audio_00000001.mka,10.000000,20.000000\naudio_00000002.mka,20.000000,25.000000\n");
        for (int i = 0; i < 3; i++) {
            write(audio(i).getName(), "pcm");
        }
    }

    @Test
    void preparesFilesCoveringWindowWithOffset() throws Exception {
        File list = dir.resolve("part-0.mp4.audio.txt").toFile();
        // Only segments 1 and 2 are expected: in video time segment 0 ends at 10.5, before 12,
        // while segments 1 and 2 reach into 12–21.
        AudioCapture.Clip clip = AudioCapture.prepare(dir.toFile(), list, 10.0, 12.0, 21.0, true);
        assertEquals(list, clip.list);
        // 0.5 is the audio clock minus the video clock: 100500000000 − 100000000000 ns.
        assertEquals(0.5, clip.offset, 1e-9);
        // Each line uses the ffmpeg concat form, with an absolute path in single quotes.
        assertEquals(List.of("file '" + audio(1).getAbsolutePath() + "'", "file '" + audio(2).getAbsolutePath() + "'"),
                Files.readAllLines(list.toPath()));
        // 音频从未收到数据（没有音频时钟）时不给出音轨
        Files.delete(dir.resolve("audio-clock-nanos.txt"));
        assertNull(AudioCapture.prepare(dir.toFile(), list, 10.0, 12.0, 21.0, true).list);
    }

    @Test
    void prunesFilesEndingBeforeEarliest() throws Exception {
        // At 20.4 s of video time, segment 0 (ending at 10.5) is deleted. Segment 1 ends at 20.5
        // and stays; it would be deleted if its raw audio end of 20.0 were used, so this checks
        // the clock conversion.
        AudioCapture.prune(dir.toFile(), 20.4);
        assertFalse(audio(0).exists());
        assertTrue(audio(1).exists() && audio(2).exists());
    }
}
