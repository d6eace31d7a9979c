/*
 * Worker that takes documents from WebSocketQueue's mark-order queue and reports each one through
 * ApiClient.markWithRetry, passing MAX_RETRIES. Each item waits one second before the call, and
 * the sleep, API and total durations are logged, at error level when marking fails. The loop ends
 * only on interruption; any other exception is logged and the next item is taken.
 */
package com.wellano.plugin.print.service.websocket;

import com.wellano.plugin.print.api.ApiClient;
import com.wellano.plugin.print.model.WebSocketTaskDocument;
import com.wellano.plugin.print.vo.ApiPluginPrintVo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketOrderMarkedProcessor implements Runnable {

    private static final String LOCAL_HOST_URL = "http://localhost:8001";

    private static final String ONLINE_HOST_URL = "https://online.example";

    private static final String ALPHA3_HOST_URL = "https://alpha-3.example/";

    private static final String ALPHA2_HOST_URL = "https://alpha-2.example/";

    private static final String ALPHA_HOST_URL = "https://alpha.example/";

    private static final Integer MAX_RETRIES = 3;

    private static final Logger logger = LoggerFactory.getLogger(WebSocketOrderMarkedProcessor.class);

    @Override
    public void run() {
        // One client against ONLINE_HOST_URL is created per worker and reused for every item it
        // handles.
        ApiClient apiClient = new ApiClient(ONLINE_HOST_URL);
        while (true) {
            try {
                WebSocketTaskDocument webSocketTaskDocument = WebSocketQueue.popMarkOrderPrintedQueue();
                long markStartTime = System.currentTimeMillis();
                long sleepStartTime = System.currentTimeMillis();
                Thread.sleep(1000);
                long sleepCost = System.currentTimeMillis() - sleepStartTime;

                long apiStartTime = System.currentTimeMillis();
                boolean markRes = apiClient.markWithRetry(new ApiPluginPrintVo(webSocketTaskDocument), MAX_RETRIES);
                long apiCost = System.currentTimeMillis() - apiStartTime;
                // totalCost spans both the one-second sleep and the API call, so it is roughly
                // sleepCost plus apiCost.
                long totalCost = System.currentTimeMillis() - markStartTime;
                if (markRes) {
                    logger.info("mark finish, documentID:{}, orderType:{}, source:{}, result:true, sleepCost:{}ms, apiCost:{}ms, totalCost:{}ms",
                            webSocketTaskDocument.getDocumentID(), webSocketTaskDocument.getOrderType(), webSocketTaskDocument.getSource(),
                            sleepCost, apiCost, totalCost);
                } else {
                    logger.error("mark finish, documentID:{}, orderType:{}, source:{}, result:false, sleepCost:{}ms, apiCost:{}ms, totalCost:{}ms",
                            webSocketTaskDocument.getDocumentID(), webSocketTaskDocument.getOrderType(), webSocketTaskDocument.getSource(),
                            sleepCost, apiCost, totalCost);
                }
            } catch (InterruptedException e) {
                // Restoring the interrupt flag before leaving the loop lets the pool thread still
                // see that it was interrupted.
                Thread.currentThread().interrupt();
                logger.error("Thread sleep error:{}", e.getMessage());
                break;
            } catch (Exception e) {
                // Catching here keeps one failing document from stopping the worker.
                logger.error("mark order print error", e);
            }
        }
    }

}
