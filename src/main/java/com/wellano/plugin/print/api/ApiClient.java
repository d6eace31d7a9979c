/*
 * Posts print confirmations as JSON to the confirmLabelPrint endpoint under a base URL and reports
 * the outcome as a boolean. A call counts as successful only when the HTTP status is 2xx and the
 * body parses to an object whose "success" field is Boolean true. Failures are logged with order
 * id, type, source and elapsed time instead of being thrown. markWithRetry repeats
 * markOrderPrinted with exponential backoff, sleeping on the calling thread.
 */
package com.wellano.plugin.print.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.wellano.plugin.common.util.JSONUtil;
import com.wellano.plugin.print.vo.ApiPluginPrintVo;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApiClient {

    protected final Logger logger = LoggerFactory.getLogger(this.getClass());

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private final OkHttpClient client;
    private final String baseUrl;

    public ApiClient(String baseUrl) {
        this.baseUrl = baseUrl;
        // Connect and write time out after 10 s and reads after 60 s. The ping interval applies
        // only to HTTP/2 and WebSocket connections.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .pingInterval(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * 订单打印回调
     */
    public boolean markOrderPrinted(ApiPluginPrintVo vo) {
        // Sends one blocking POST and returns true only on HTTP and business success; every other
        // outcome is logged and returns false.
        long startTime = System.currentTimeMillis();
        String json = JSONUtil.objectToJson(vo);

        RequestBody body = RequestBody.create(json, JSON);
        Request request = new Request.Builder()
                .url(baseUrl + "/wms/api/plugin/confirmLabelPrint")
                .post(body)
                .build();

        try (Response response = client.newCall(request).execute()) {
            long cost = System.currentTimeMillis() - startTime;
            // The body is read once inside try-with-resources, which closes the response. A
            // missing body is treated as an empty string.
            String responseBody = response.body() == null ? "" : response.body().string();

            if (response.isSuccessful() && isBusinessSuccess(responseBody)) {
                return true;
            }

            // Reached for a non-2xx status or when "success" is not true; the full response body
            // is logged.
            logger.error("API 错误 confirmLabelPrint, orderId:{}, orderType:{}, source:{}, httpCode:{}, cost:{}ms, response:{}",
                    vo.getOrderId(), vo.getOrderType(), vo.getSource(), response.code(), cost, responseBody);
        } catch (IOException e) {
            // Covers timeouts and network failures. The exception is the last argument, so SLF4J
            // logs its stack trace.
            logger.error("网络请求异常 confirmLabelPrint, orderId:{}, orderType:{}, source:{}, cost:{}ms",
                    vo.getOrderId(), vo.getOrderType(), vo.getSource(), System.currentTimeMillis() - startTime, e);
        }
        return false;
    }

    private boolean isBusinessSuccess(String responseBody) {
        Map<String, Object> result = JSONUtil.jsonToObject(responseBody, new TypeReference<Map<String, Object>>() {
        });
        // Boolean.TRUE.equals accepts only a JSON true, not the string "true" or 1.
        return result != null && Boolean.TRUE.equals(result.get("success"));
    }

    /**
     * 带重试的API调用
     */
    public boolean markWithRetry(ApiPluginPrintVo vo, int maxRetries) {
        // Waits 2000·2^i ms after failed attempt i but not after the last one: with maxRetries 3,
        // the waits are 2 s and 4 s. A maxRetries of 0 or less makes no call and returns false.
        long startTime = System.currentTimeMillis();
        for (int i = 0; i < maxRetries; i++) {
            if (markOrderPrinted(vo)) {
                return true;
            }
            if (i >= maxRetries - 1) {
                break;
            }
            try {
                long delay = (long) (2000 * Math.pow(2, i));
                logger.info("confirmLabelPrint retry wait, orderId:{}, orderType:{}, source:{}, retry:{}, delay:{}ms",
                        vo.getOrderId(), vo.getOrderType(), vo.getSource(), i + 1, delay);
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the caller can see it, then stops retrying.
                Thread.currentThread().interrupt();
                break;
            }
        }
        logger.error("confirmLabelPrint retry finish, orderId:{}, orderType:{}, source:{}, result:false, attempts:{}, totalCost:{}ms",
                vo.getOrderId(), vo.getOrderType(), vo.getSource(), maxRetries, System.currentTimeMillis() - startTime);
        return false;
    }
}
