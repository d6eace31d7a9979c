/*
 * Asks the remote list endpoint for new PDFs for the account stored in config.properties and puts
 * each returned result on the single-cache queue for download. The request is signed from print.p
 * and print.d, and print.d is replaced by the response's last query time so that later runs ask
 * from there.
 */
package com.wellano.plugin.print.service.websocket;

import com.wellano.plugin.common.util.MD5Util;
import com.wellano.plugin.common.util.PropertiesUtils;
import com.wellano.plugin.print.model.WebSocketPdfResponse;
import com.wellano.plugin.print.model.WebSocketPdfResult;
import com.wellano.plugin.print.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketTaskSinglePdfProcessor implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(WebSocketTaskSinglePdfProcessor.class);


    @Override
    public void run() {
        logger.info("Single Pdf Runner(" + Thread.currentThread().getId() + "):" + new Date());
        Properties properties = PropertiesUtils.readPropertiesByFileName("config.properties");
        String puid = properties.getProperty("print.p");
        String time = properties.getProperty("print.d");
        // Nothing happens without a print.p value; a missing print.d is sent as an empty start
        // time.
        if (null != puid && !"".equals(puid)) {
            time = null == time ? "" : time;
            // The signature is the MD5 of puid_time, cut to its first 21 characters, given the
            // site suffix and hashed again; e.g. puid 100 with no time hashes the string 100_
            // first.
            String sourceSign = MD5Util.getMD5(puid + "_" + time);
            String source = sourceSign.substring(0, 21).concat("_www.erp-vendor.example");
            String signature = MD5Util.getMD5(source);
            logger.info(signature);
            String url = "https://www.erp-vendor.example/order/getPdfList.json?puid=" + puid + "&startTime=" + time + "&signature=" + signature;
            WebSocketPdfResponse response = FileUtils.getPdfUrlList(url);
            // A missing response or an empty result list leaves config.properties untouched and
            // queues nothing.
            if (null == response || null == response.getResultList() || response.getResultList().size() == 0) {
                return;
            }
            //puid处理
            properties = PropertiesUtils.readPropertiesByFileName("config.properties");
            puid = properties.getProperty("print.p");
            if (null != puid && !"".equals(puid) && puid.equals(String.valueOf(response.getPuid()))) {
                // store rewrites the whole file with every property in this freshly read copy,
                // under the header p,d.
                try (FileOutputStream fos = new FileOutputStream(new File(PropertiesUtils.applicationDirectory(), "config.properties"))) {
                    properties.setProperty("print.p", "" + response.getPuid());
                    properties.setProperty("print.d", response.getLastQueryTime());
                    properties.store(fos, "p,d");
                } catch (Exception e) {
                    logger.info("读取文件报错", e);
                }
            }

            //获取url下载pdf
            List<WebSocketPdfResult> urlList = response.getResultList();
            // Results are queued even when the puid check above skipped the update.
            for (WebSocketPdfResult pdfResult : urlList) {
                WebSocketQueue.addSingleCacheQueue(pdfResult);
            }

        }
    }
}
