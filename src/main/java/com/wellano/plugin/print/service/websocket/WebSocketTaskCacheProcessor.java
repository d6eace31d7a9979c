/*
 * Runs as a never-ending worker that takes print tasks from the shared cache queue and downloads
 * each document's PDF into the application's cache folder. For every document it records the
 * outcome on the matching task in the print queue and then offers a ready signal, whether or not
 * the download worked. File names are confined to the cache folder by resolveInFolder. An
 * interrupt ends the worker; any other exception is logged, and the loop moves on to the next
 * task.
 */
package com.wellano.plugin.print.service.websocket;

import com.wellano.plugin.common.util.PropertiesUtils;
import com.wellano.plugin.print.model.Constants;
import com.wellano.plugin.print.model.WebSocketPrintTask;
import com.wellano.plugin.print.model.WebSocketRequest;
import com.wellano.plugin.print.model.WebSocketTask;
import com.wellano.plugin.print.model.WebSocketTaskDocument;
import com.wellano.plugin.print.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 缓存任务线程：直接从缓存队列中获取、下载pdf到本地、更新缓存的状态
 */
public class WebSocketTaskCacheProcessor implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(WebSocketTaskCacheProcessor.class);

    @Override
    public void run() {
        // Each instance occupies one pool thread indefinitely; the runner relies on this when it
        // counts active threads.
        while (true) {
            try {
                // The thread parks here while the queue is empty.
                WebSocketPrintTask cacheTask = WebSocketQueue.popCacheQueue();
                if (null != cacheTask && null != cacheTask.getRequest()) {
                    WebSocketRequest request = cacheTask.getRequest();
                    WebSocketTask task = request.getTask();
                    // Tasks with no request, no task or no documents are taken off the queue and
                    // dropped with no status update and no signal.
                    if (task != null && task.getDocuments() != null && !task.getDocuments().isEmpty()) {
                        for (WebSocketTaskDocument document : task.getDocuments()) {
                            long cacheStartTime = System.currentTimeMillis();
                            // Documents are handled one after another in list order, so a slow
                            // download delays the signals for later documents.
                            Boolean cacheStatus = this.readRemotePdfToLocal(task, document);
                            long cacheCost = System.currentTimeMillis() - cacheStartTime;
                            //这里不管成功与否都会回收任务，然后通知下游处理

                            // 设置缓存准备好
                            WebSocketQueue.setCacheStatus(task.getTaskID(), document.getDocumentID(), cacheStatus);
                            // offer does not wait: it returns true only if a consumer is blocked
                            // receiving at this moment; otherwise the signal is lost, and only the
                            // log records signalResult false.
                            boolean signalResult = WebSocketQueue.cacheReadyQueue.offer(true);
                            logger.info("cacheReady set, taskID:{}, documentID:{}, result:{}, cacheCost:{}ms, signalResult:{}", task.getTaskID(), document.getDocumentID(), cacheStatus, cacheCost, signalResult);
                        }
                    }
                }
            } catch (Exception e) {
                // The interrupt flag is restored before returning; this thread then ends, and
                // WebSocketTaskCacheRunner can start a replacement on its next check.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    logger.error("Cache Runner({}): {}, interrupted", Thread.currentThread().getId(), new Date(), e);
                    return;
                }
                // An exception inside the document loop skips that task's remaining documents; the
                // next iteration takes a new task.
                logger.error("Cache Runner({}): {}, error: ", Thread.currentThread().getId(), new Date(), e);
            }
        }
    }

    /**
     * 读取远端pdf到本地
     *
     * @param task
     * @param document
     * @return
     */
    private Boolean readRemotePdfToLocal(WebSocketTask task, WebSocketTaskDocument document) {
        String url = document.getUrl();
        long startTime = System.currentTimeMillis();
        logger.info("cache start, taskID:{}, documentID:{}, printType:{}, singlePrint:{}", task.getTaskID(), document.getDocumentID(), task.getPrintType(), task.getSinglePrint());

        // A null or empty URL skips all file work and returns false.
        if (null != url && url.length() != 0) {
            try {
                URI rootUri = PropertiesUtils.applicationDirectory().toURI();
                Path folderPath = Paths.get(rootUri).resolve("cache/");
                if (!Files.exists(folderPath)) {
                    Files.createDirectories(folderPath);
                }

                // Default name example: taskID "T1" with documentID "D7" gives "T1_D7.pdf".
                String fileName = task.getTaskID() + "_" + document.getDocumentID() + ".pdf";
                // 对于 TEMU_Y2 的文件, 使用格式化的缓存文件名, 已存在则直接命中缓存
                if (Constants.PRINT_TYPE_TEMU_Y2.equals(task.getPrintType())) {
                    // Only TEMU_Y2 tasks can hit the cache: an existing file returns true with no
                    // download. Other print types always download again under the
                    // taskID_documentID name.
                    fileName = FileUtils.getFormatCacheFileName(document);
                    File cachedFile = resolveInFolder(folderPath, fileName).toFile();
                    if (cachedFile.exists()) {
                        logger.info("cache hit, taskID:{}, documentID:{}, fileName:{}, totalCost:{}ms", task.getTaskID(), document.getDocumentID(), fileName, System.currentTimeMillis() - startTime);
                        return true;
                    }
                }
                Path targetPath = resolveInFolder(folderPath, fileName);
                // A null stream means nothing was fetched, and the method returns false without
                // creating a file.
                InputStream in = FileUtils.readPdfByUrl(url);
                long readCost = System.currentTimeMillis() - startTime;

                // 存在远程文件，不存在本地文件
                if (in != null) {
                    // 先写到临时文件，避免形成不完整的合法pdf，再被调用逻辑错读做缓存命中
                    String fullFilePath = targetPath.toString();
                    Boolean result = FileUtils.writeFileByInputStreamAtomic(in, fullFilePath);
                    logger.info("cache finish, taskID:{}, documentID:{}, result:{}, readCost:{}ms, totalCost:{}ms", task.getTaskID(), document.getDocumentID(), result, readCost, System.currentTimeMillis() - startTime);
                    return result;
                }
                logger.info("cache read empty, taskID:{}, documentID:{}, readCost:{}ms", task.getTaskID(), document.getDocumentID(), readCost);
                return false;
            } catch (IOException e) {
                logger.error("readRemotePdfToLocal error, taskID:{}, documentID:{}, totalCost:{}ms", task.getTaskID(), document.getDocumentID(), System.currentTimeMillis() - startTime, e);
                return false;
            }
        }

        logger.info("cache read empty, taskID:{}, documentID:{}, totalCost:{}ms", task.getTaskID(), document.getDocumentID(), System.currentTimeMillis() - startTime);
        return false;
    }

    /**
     * 在缓存目录下解析文件路径，并确保结果仍位于该目录内
     *
     * @param folder
     * @param fileName
     * @return
     */
    private static Path resolveInFolder(Path folder, String fileName) throws IOException {
        // normalize removes ".." segments before the check. Example: base /app/cache with
        // "../x.pdf" becomes /app/x.pdf, which does not start with the base and is rejected. An
        // empty name or "." resolves to the base itself and is also rejected.
        Path base = folder.toAbsolutePath().normalize();
        Path target = base.resolve(fileName).normalize();
        if (!target.startsWith(base) || target.equals(base)) {
            throw new IOException("invalid cache file name: " + fileName);
        }
        return target;
    }

}
