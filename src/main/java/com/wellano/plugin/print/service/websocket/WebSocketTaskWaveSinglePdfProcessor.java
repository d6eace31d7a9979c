/*
 * Pulls the PDF list for the wave named in config.properties and queues each result for download
 * by the single-cache processors. It runs only when print.ww and print.wp are set and print.wd is
 * empty. After a non-empty reply it writes the current time into print.wd, and that value makes
 * later runs stop at the check below.
 */
package com.wellano.plugin.print.service.websocket;

import com.wellano.plugin.common.util.MD5Util;
import com.wellano.plugin.common.util.PropertiesUtils;
import com.wellano.plugin.print.model.WebSocketPdfResponse;
import com.wellano.plugin.print.model.WebSocketPdfResult;
import com.wellano.plugin.print.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketTaskWaveSinglePdfProcessor implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(WebSocketTaskWaveSinglePdfProcessor.class);

    @Override
    public void run() {
        logger.info("Single Wave Pdf Runner(" + Thread.currentThread().getId() + "):" + new Date());
        Properties properties = PropertiesUtils.readPropertiesByFileName("config.properties");
        String puidStr = properties.getProperty("print.wp");
        String waveIdStr = properties.getProperty("print.ww");
        String waveTime = properties.getProperty("print.wd");
        // A missing wave ID or puid ends the run before any request is made.
        if (null == waveIdStr || "".equals(waveIdStr)) {
            return;
        }
        if (null == puidStr || "".equals(puidStr)) {
            return;
        }
        // 已拉取过的波次不再重复拉取
        if (null != waveTime && !"".equals(waveTime)) {
            return;
        }

        // Unlike the order list request, the signature comes from the wave IDs alone: MD5 of
        // waveIdStr, cut to its first 21 characters, given the site suffix and hashed again.
        String sourceSign = MD5Util.getMD5(waveIdStr);
        String source = sourceSign.substring(0, 21).concat("_www.erp-vendor.example");
        String signature = MD5Util.getMD5(source);
        logger.info(signature);
        String webHref = "https://www.erp-vendor.example";
        String url = webHref + "/dxmWave/getWavePdfList.json?waveIdStr=" + waveIdStr + "&puidStr=" + puidStr + "&signature=" + signature;
        logger.info("***************** url ******************"+url);
        WebSocketPdfResponse response = FileUtils.getPdfUrlList(url);
        // Read again so the whole file is rewritten from its current contents rather than from the
        // copy loaded at the start of the run.
        properties = PropertiesUtils.readPropertiesByFileName("config.properties");
        // 拉取失败或列表为空时不标记，下次继续拉取
        if (null != response && null != response.getResultList() && response.getResultList().size() > 0) {
            try (FileOutputStream fos = new FileOutputStream(new File(PropertiesUtils.applicationDirectory(), "config.properties"))) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Written as yyyy-MM-dd HH:mm:ss; the check above only tests for a non-empty
                // value, so the time itself is never compared.
                properties.setProperty("print.wd", dateFormat.format(new Date()));
                properties.store(fos, "wave");
            } catch (Exception e) {
                logger.info("读取文件报错", e);
            }
        }
        // Queueing does not depend on whether the write above succeeded; a failed write leaves
        // print.wd empty, so the same wave is fetched again on a later run.
        if (null == response || null == response.getResultList() || response.getResultList().size() == 0) {
            return;
        }
        //获取url下载pdf
        List<WebSocketPdfResult> urlList = response.getResultList();
        for (WebSocketPdfResult pdfResult : urlList) {
            logger.info("addSingleCacheQueue:***********************");
            WebSocketQueue.addSingleCacheQueue(pdfResult);
        }
    }
}
