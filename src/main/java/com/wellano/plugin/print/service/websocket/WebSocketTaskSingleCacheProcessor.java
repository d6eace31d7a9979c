/*
 * Takes one entry from the single-cache queue per run and, when it has a URL, downloads that PDF
 * into singleCache/<puid>/<distributeDate>/ under the application directory, named
 * <trackNum>_<printFormat>.pdf.
 */
package com.wellano.plugin.print.service.websocket;

import com.wellano.plugin.common.util.PropertiesUtils;
import com.wellano.plugin.print.model.WebSocketPdfResult;
import com.wellano.plugin.print.util.FileUtils;

import java.io.File;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketTaskSingleCacheProcessor implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(WebSocketTaskSingleCacheProcessor.class);


    @Override
    public void run() {
        // One entry per run; an empty queue makes the run do nothing.
        WebSocketPdfResult cacheTask = WebSocketQueue.popSingleCacheQueue();
        if (null != cacheTask) {
            //url有效,则读取远程pdf，缓存到本地
            readRemotePdfToLocal(cacheTask);
        }
    }

    /**
     * Returns the write result, or false for a null or empty URL or a download that gave no
     * stream; run does not use the result.
     */
    private Boolean readRemotePdfToLocal(WebSocketPdfResult pdfResult) {
        String url = pdfResult.getPdfUrl();
        logger.info("Single Cache Runner(" + Thread.currentThread().getId() + ") url:" + url);
        if (null != url && url.length() > 0) {
            InputStream in = FileUtils.readPdfByUrl(url);
            if (in != null) {
                // For example track number 123 and print format A give 123_A.pdf.
                String fileName = pdfResult.getTrackNum() + "_" + pdfResult.getPrintFormat() + ".pdf";
                File folder = new File(PropertiesUtils.applicationDirectory(), "singleCache/" + pdfResult.getPuid() + "/" + pdfResult.getDistributeDate());
                if (!folder.exists()) {
                    folder.mkdirs();
                }
                return FileUtils.writeFileByInputStream(in, new File(folder, fileName).getAbsolutePath());
            }
        }
        return false;
    }
}
