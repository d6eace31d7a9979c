/*
 * Runs a worker loop that takes print tasks from the shared WebSocketQueue, prints the first
 * document of each and reports the outcome over the task's Netty channel as a JSON text frame.
 * Each pass waits up to 200 ms on the cache-ready queue, then looks at the print queue and calls
 * popPrintQueue only once the request, task and cache status are all present. The PDF is read from
 * the local cache file when the cache status is true, or from the document URL otherwise. A cached
 * file whose first bytes do not match the expected prefix is reported as failed and deleted.
 * Successful prints go to the mark-order-printed queue, and the all-in-one queue holds
 * per-document statuses until a task's last document sends them all in one reply.
 */
package com.wellano.plugin.print.service.websocket;

import com.wellano.plugin.common.util.PropertiesUtils;
import com.wellano.plugin.print.model.Constants;
import com.wellano.plugin.print.model.WebSocketPrintNotifyResponse;
import com.wellano.plugin.print.model.WebSocketPrintNotifyStatus;
import com.wellano.plugin.print.model.WebSocketPrintTask;
import com.wellano.plugin.print.model.WebSocketRequest;
import com.wellano.plugin.print.model.WebSocketTask;
import com.wellano.plugin.print.model.WebSocketTaskDocument;
import com.wellano.plugin.print.service.PrintServer;
import com.wellano.plugin.print.util.FileUtils;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.TextArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketTaskPrintProcessor implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(WebSocketTaskPrintProcessor.class);

    /**
     * UI log area handed to each PrintServer this worker creates; the worker's own messages go to
     * the logger only.
     */
    private TextArea txtLogging;

    public WebSocketTaskPrintProcessor(TextArea txtLogging) {
        this.txtLogging = txtLogging;
    }

    @Override
    public void run() {
        // Loops until interrupted; every other failure is logged by the catch below and the loop
        // carries on with the next pass.
        while (true) {
            try {
                long pollStartTime = System.currentTimeMillis();
                // The timed poll paces the loop at up to 200 ms per pass when no signal arrives;
                // the value taken is only logged, and the print queue is checked whether or not a
                // signal came.
                Boolean cacheReady = WebSocketQueue.cacheReadyQueue.poll(200, TimeUnit.MILLISECONDS);
                long pollCost = System.currentTimeMillis() - pollStartTime;
                WebSocketPrintTask printTask = WebSocketQueue.getPrintQueue();
                if (null == printTask) {
                    continue;
                }

                Channel channel = printTask.getChannel();
                WebSocketRequest request = printTask.getRequest();
                if (null == request) {
                    continue;
                }

                WebSocketTask task = request.getTask();
                // popPrintQueue is not called for a task whose cache status is still null, so the
                // same head is looked at again on the next pass.
                if (null == task || task.getCacheStatus() == null) {
                    continue;
                }
                // From here on popPrintQueue has been called, so an exception below, such as an
                // empty document list at get(0), is logged by the catch and the task is not
                // retried.
                WebSocketQueue.popPrintQueue();
                String taskId = task.getTaskID();
                String printer = task.getPrinter();
                String notifyMode = task.getNotifyMode();
                // Only the first document in the list is read, printed and reported.
                WebSocketTaskDocument document = task.getDocuments().get(0);

                logger.info("print cache observed, requestID:{}, taskID:{}, documentID:{}, cacheStatus:{}, cacheReadySignal:{}, pollCost:{}ms", request.getRequestID(), task.getTaskID(), document.getDocumentID(), task.getCacheStatus(), cacheReady, pollCost);
                PrintServer ps = new PrintServer(txtLogging);
                InputStream input = null;
                // Default cache name is taskID_documentID.pdf, e.g. task T1 and document D7 give
                // T1_D7.pdf under cache/ in the application directory.
                String fileName = task.getTaskID() + "_" + document.getDocumentID() + ".pdf";
                if (Constants.PRINT_TYPE_TEMU_Y2.equals(task.getPrintType())) {
                    //缓存文件名称
                    fileName = FileUtils.getFormatCacheFileName(document);
                }
                //获取打印的文件地址
                String filePath = new File(PropertiesUtils.applicationDirectory(), "cache/" + fileName).getAbsolutePath();
                // True means the PDF is read from the local cache file; false means it is fetched
                // from the document URL and filePath is used only by the delete at the end.
                if (task.getCacheStatus()) {
                    // The hex form of the file's first bytes must start with this prefix; a file
                    // that cannot be opened or read counts as passing.
                    boolean isPdf = isCheckPdf(filePath, "255044462");
                    if(!isPdf) {
                        WebSocketPrintNotifyResponse response = new WebSocketPrintNotifyResponse();
                        response.setRequestID(request.getRequestID());
                        response.setAction(Constants.ACTION_NOTIFY_PRINT_RESULT);
                        // The response itself carries SUCCESS, while the document entry below
                        // carries FAILED together with the message.
                        response.setStatus(Constants.SUCCESS);
                        response.setTaskID(task.getTaskID());
                        response.setPrinter(printer);
                        WebSocketPrintNotifyStatus printStatus = new WebSocketPrintNotifyStatus();
                        printStatus.setDocumentID(document.getDocumentID());
                        printStatus.setStatus(Constants.FAILED);
                        printStatus.setMsg("非pdf格式，打印失败");
                        // The rejected document's status is sent along with every status waiting
                        // in the all-in-one queue, which is fetched into this reply.
                        List<WebSocketPrintNotifyStatus> list = WebSocketQueue.fetchAllInOneQueue();
                        list.add(printStatus);
                        response.setPrintStatus(list);
                        channel.writeAndFlush(new TextWebSocketFrame(response.toJson()));
                        FileUtils.deleteFile(filePath);
                        // Nothing is printed or marked as printed for a rejected file.
                        continue;
                    }
                    long readLocalStartTime = System.currentTimeMillis();
                    input = FileUtils.readFileFromPath(filePath);
                    logger.info("readLocalPdf finish, requestID:{}, taskID:{}, documentID:{}, cost:{}ms", request.getRequestID(), task.getTaskID(), document.getDocumentID(), (System.currentTimeMillis() - readLocalStartTime));
                } else {
                    long readRemoteStartTime = System.currentTimeMillis();
                    input = FileUtils.readPdfByUrl(document.getUrl());
                    logger.info("readRemotePdf before print finish, requestID:{}, taskID:{}, documentID:{}, cost:{}ms", request.getRequestID(), task.getTaskID(), document.getDocumentID(), (System.currentTimeMillis() - readRemoteStartTime));
                }

                boolean printStatus = false;
                // A notify mode matching neither constant skips printing, leaves printStatus false
                // and sends no reply.
                if (Constants.NOTIFY_MODEL_ONE_BY_ONE.equals(notifyMode)) {
                    printStatus = notifyOneByOne(ps, channel, request.getRequestID(), taskId, document.getDocumentID(), printer, input, request.getPrintDefault(), request.getPaperWidth(), request.getPaperHeight(), document.getOrderType(), document.getSource());
                } else if (Constants.NOTIFY_MODEL_ALL_IN_ONE.equals(notifyMode)) {
                    printStatus = notifyAllInOne(ps, channel, request.getRequestID(), task, document, printer, input, request.getPrintDefault(), request.getPaperWidth(), request.getPaperHeight());
                }
                // Only a successful print copies the request's print code onto the document and
                // queues it for marking as printed.
                if (printStatus) {
                    document.setPrintCode(request.getPrintCode());
                    boolean markQueueResult = WebSocketQueue.addMarkOrderPrintedQueue(document);
                    logger.info("mark queue add, requestID:{}, taskID:{}, documentID:{}, orderType:{}, source:{}, result:{}, queueSize:{}", request.getRequestID(), task.getTaskID(), document.getDocumentID(), document.getOrderType(), document.getSource(), markQueueResult, WebSocketQueue.sizeMarkOrderPrintedQueue());
                }
                //删除本地文件
                if (null != input) {
                    // The cache file is deleted only when an input stream was obtained, so a file
                    // that failed to open stays in cache/.
                    FileUtils.deleteFile(filePath);
                }
            } catch (Exception e) {
                // An interrupt raised while waiting in poll restores the thread's interrupt flag
                // and ends this worker, freeing its pool thread.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                    logger.error("Print Runner({}): {}, interrupted", Thread.currentThread().getId(), new Date(), e);
                    break;
                }
                logger.error("Print Runner({}): {}, error: ", Thread.currentThread().getId(), new Date(), e);
            }
        }
    }

    /**
     * 是否是pdf格式
     */
    private boolean isCheckPdf(String filePath, String fileType) {
        // Reads up to eight bytes and compares their hex form with the fileType prefix; bytes not
        // filled by the read stay zero and show as 00.
        String value = "";
        InputStream in = null;
        try {
            in= new FileInputStream(filePath);
            byte[] b = new byte[8];
            in.read(b, 0, b.length);
            value = bytesToHexString(b);
            return value.startsWith(fileType);
        } catch (Exception e) {
            // Any error opening or reading the file is logged and falls through to the final
            // return true, so the caller goes on to print.
            logger.error("check is pdf error", e);
        }finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return true;
    }

    /**
     * Turns each byte into two lowercase hex digits, e.g. bytes 0x0A and -1 give 0a and ff, so
     * eight bytes yield 16 characters; null or empty input gives an empty string.
     */
    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return "";
        }
        for (int i = 0; i < src.length; i++) {
            // Masking with 0xFF maps negative bytes to 128..255 before formatting, so -1 becomes
            // 255 rather than a negative number.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // toHexString drops leading zeros, so values below 16 get a 0 in front to keep every
            // byte two characters wide.
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * 一个个通知
     */
    private boolean notifyOneByOne(PrintServer ps, Channel channel, String requestId, String taskId, String documentID, String printer, InputStream input, Boolean isPrintDefault, Float paperWidth, Float paperHeight, Integer orderType, Integer source) {
        // Prints the stream under the job name taskID_documentID and sends a one-entry result
        // frame straight away, whatever the outcome.
        long printStartTime = System.currentTimeMillis();
        Boolean printResult = ps.print(input, printer, taskId + "_" + documentID, isPrintDefault, paperWidth, paperHeight);
        logger.info("print finish, requestID:{}, taskID:{}, documentID:{}, orderType:{}, source:{}, printer:{}, result:{}, cost:{}ms", requestId, taskId, documentID, orderType, source, printer, printResult, (System.currentTimeMillis() - printStartTime));

        WebSocketPrintNotifyResponse response = new WebSocketPrintNotifyResponse();
        response.setRequestID(requestId);
        response.setAction(Constants.ACTION_NOTIFY_PRINT_RESULT);
        response.setStatus(Constants.SUCCESS);
        response.setTaskID(taskId);
        response.setPrinter(printer);
        WebSocketPrintNotifyStatus printStatus = new WebSocketPrintNotifyStatus();
        printStatus.setDocumentID(documentID);
        // The response status stays SUCCESS in both cases; only the document entry reflects the
        // print result.
        if (printResult) {
            printStatus.setStatus(Constants.SUCCESS);
        } else {
            printStatus.setStatus(Constants.FAILED);
        }
        response.setPrintStatus(Collections.singletonList(printStatus));
        channel.writeAndFlush(new TextWebSocketFrame(response.toJson()));
        return printResult;
    }

    /**
     * 全部通知
     */
    private boolean notifyAllInOne(PrintServer ps, Channel channel, String requestId, WebSocketTask task, WebSocketTaskDocument document, String printer, InputStream input, Boolean isPrintDefault, Float paperWidth, Float paperHeight) {
        // Prints as notifyOneByOne does but defers the reply: each document's status waits in the
        // all-in-one queue until a document flagged as last is printed.
        long printStartTime = System.currentTimeMillis();
        Boolean printResult = ps.print(input, printer, task.getTaskID() + "_" + document.getDocumentID(), isPrintDefault, paperWidth, paperHeight);
        logger.info("print finish, requestID:{}, taskID:{}, documentID:{}, orderType:{}, source:{}, printer:{}, result:{}, cost:{}ms", requestId, task.getTaskID(), document.getDocumentID(), document.getOrderType(), document.getSource(), printer, printResult, (System.currentTimeMillis() - printStartTime));
        // A null last-document flag counts as not last.
        if (null != task.getLastDocument() && task.getLastDocument()) {
            WebSocketPrintNotifyResponse response = new WebSocketPrintNotifyResponse();
            response.setRequestID(requestId);
            response.setAction(Constants.ACTION_NOTIFY_PRINT_RESULT);
            response.setStatus(Constants.SUCCESS);
            response.setTaskID(task.getTaskID());
            response.setPrinter(printer);
            WebSocketPrintNotifyStatus printStatus = new WebSocketPrintNotifyStatus();
            printStatus.setDocumentID(document.getDocumentID());
            if (printResult) {
                printStatus.setStatus(Constants.SUCCESS);
            } else {
                printStatus.setStatus(Constants.FAILED);
            }
            // The reply for the last document holds the statuses fetched from the all-in-one queue
            // followed by its own.
            List<WebSocketPrintNotifyStatus> list = WebSocketQueue.fetchAllInOneQueue();
            list.add(printStatus);
            response.setPrintStatus(list);
            channel.writeAndFlush(new TextWebSocketFrame(response.toJson()));
        } else {
            WebSocketPrintNotifyStatus printStatus = new WebSocketPrintNotifyStatus();
            printStatus.setDocumentID(document.getDocumentID());
            if (printResult) {
                printStatus.setStatus(Constants.SUCCESS);
            } else {
                printStatus.setStatus(Constants.FAILED);
            }
            // Nothing is sent for a non-last document; the queue is static, so this status goes
            // out with the next reply that fetches it, from whichever worker sends that reply.
            WebSocketQueue.addAllInOneQueue(printStatus);
        }
        return printResult;
    }
}
