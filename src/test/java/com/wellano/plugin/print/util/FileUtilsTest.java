package com.wellano.plugin.print.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellano.plugin.print.model.WebSocketTaskDocument;
import com.wellano.plugin.print.service.websocket.WebSocketTaskCacheProcessor;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

    @TempDir
    Path dir;

    @Test
    void y2CacheNameJoinsPreloadAndPrintAndStaysInCacheFolder() throws Exception {
        // 预加载和打印的同一文档（地址不同）落到同一个缓存文件
        WebSocketTaskDocument preload = document("order-1", "http://host/a.pdf?sign=1");
        WebSocketTaskDocument print = document("order-1", "http://host/a.pdf?sign=2");
        String name = FileUtils.getFormatCacheFileName(preload);
        assertEquals(name, FileUtils.getFormatCacheFileName(print));
        assertNotEquals(name, FileUtils.getFormatCacheFileName(document("order-2", null)));

        Method resolve = WebSocketTaskCacheProcessor.class.getDeclaredMethod("resolveInFolder", Path.class, String.class);
        resolve.setAccessible(true);
        assertEquals(dir.resolve(name), resolve.invoke(null, dir, name));
        String escaping = FileUtils.getFormatCacheFileName(document("/../../../etc/passwd", null));
        InvocationTargetException thrown = assertThrows(InvocationTargetException.class, () -> resolve.invoke(null, dir, escaping));
        assertTrue(thrown.getCause() instanceof java.io.IOException);
    }

    @Test
    void datedSingleCacheFoldersOlderThanDaysAreRemoved() throws Exception {
        File old = folder("2024-01-04");
        File kept = folder("2024-01-05");
        File other = folder("misc");
        Files.writeString(new File(old, "T1_A4.pdf").toPath(), "%PDF");
        FileUtils.deleteFolderFile(dir + File.separator, 5, "2024-01-10 08:00:00");
        assertFalse(old.exists());
        assertTrue(kept.exists() && other.exists());

        // 日期为空时按今天计算
        File stale = folder(LocalDate.now().minusDays(6).toString());
        File fresh = folder(LocalDate.now().toString());
        FileUtils.deleteFolderFile(dir + File.separator, 5, "");
        assertFalse(stale.exists());
        assertTrue(fresh.exists());
    }

    private File folder(String name) {
        File folder = dir.resolve(name).toFile();
        assertTrue(folder.mkdirs());
        return folder;
    }

    private static WebSocketTaskDocument document(String id, String url) {
        WebSocketTaskDocument document = new WebSocketTaskDocument();
        document.setDocumentID(id);
        document.setUrl(url);
        document.setOrderType(1);
        document.setSource(2);
        return document;
    }
}
