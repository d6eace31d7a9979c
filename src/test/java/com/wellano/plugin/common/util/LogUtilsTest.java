package com.wellano.plugin.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

class LogUtilsTest {

    @Test
    void removesOnlyArchivesOlderThanKeepDays(@TempDir Path logs) throws Exception {
        LocalDate today = LocalDate.now();
        for (String name : Arrays.asList("print.log", "print.log." + today.minusDays(31), "app.log." + today.minusDays(29),
                "video-ffmpeg.log." + today.minusDays(40), "video.log." + today.minusDays(30), "notes.txt." + today.minusDays(90))) {
            Files.createFile(logs.resolve(name));
        }

        LogUtils.cleanArchives(logs.toFile(), 30);

        Set<String> left = new TreeSet<>(Arrays.asList(logs.toFile().list()));
        assertEquals(new TreeSet<>(Arrays.asList("print.log", "app.log." + today.minusDays(29),
                "video.log." + today.minusDays(30), "notes.txt." + today.minusDays(90))), left);
        assertTrue(LoggerFactory.getLogger("com.wellano.plugin.video.ffmpeg.output").isDebugEnabled(), "FFmpeg 输出以 DEBUG 写入 video-ffmpeg.log");
    }
}
