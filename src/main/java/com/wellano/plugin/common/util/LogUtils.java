/*
 * Deletes dated archive logs older than a retention window from one directory. Only the four
 * listed log base names followed by a yyyy-MM-dd suffix are considered.
 */
package com.wellano.plugin.common.util;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogUtils {

    private static final Logger logger = LoggerFactory.getLogger(LogUtils.class);
    private static final Pattern ARCHIVE_NAME =
            Pattern.compile("(?:app|print|video|video-ffmpeg)\\.log\\.(\\d{4}-\\d{2}-\\d{2})");

    private LogUtils() {}

    public static void cleanArchives(File directory, int keepDays) {
        File[] files = directory.listFiles();
        // listFiles returns null when the directory is missing or unreadable, and in that case
        // nothing is cleaned.
        if (files == null) {
            return;
        }
        // Example: with keepDays 7 on the 10th, the cutoff is the 3rd. A file dated the 3rd is
        // kept and one dated the 2nd is deleted.
        LocalDate cutoff = LocalDate.now().minusDays(keepDays);
        for (File file : files) {
            Matcher matcher = ARCHIVE_NAME.matcher(file.getName());
            if (!file.isFile() || !matcher.matches()) {
                continue;
            }
            try {
                if (LocalDate.parse(matcher.group(1)).isBefore(cutoff) && !file.delete()) {
                    logger.warn("清理归档日志失败: {}", file.getAbsolutePath());
                }
            } catch (DateTimeParseException exception) {
                logger.warn("归档日志日期无法识别: {}", file.getName());
            }
        }
    }
}
