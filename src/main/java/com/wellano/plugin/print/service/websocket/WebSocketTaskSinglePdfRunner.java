/*
 * Logs pool statistics and submits one PDF-list processor per run when the pool has fewer threads
 * than its core size.
 */
package com.wellano.plugin.print.service.websocket;

import com.wellano.plugin.common.concurrent.NamedThreadFactory;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketTaskSinglePdfRunner implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(WebSocketTaskSinglePdfRunner.class);
    private ThreadPoolExecutor executor;

    public WebSocketTaskSinglePdfRunner(int maximumPoolSize, long keepAliveTime) {
        executor = new ThreadPoolExecutor(maximumPoolSize, maximumPoolSize, keepAliveTime,
                TimeUnit.MICROSECONDS, new LinkedBlockingQueue<>(), new NamedThreadFactory("print-single-pdf", false));
        executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public void run() {
        logger.info("Single Pdf ActiveSize:{}, CorePoolSize:{}, PoolSize:{}, QueueSize:{}", executor.getActiveCount(), executor.getCorePoolSize(), executor.getPoolSize(), executor.getQueue().size());
        // Pool size includes idle threads that have not timed out, so while all core threads exist
        // no new fetch is submitted, even if none is running.
        if (executor.getPoolSize() < executor.getCorePoolSize()) {
            WebSocketTaskSinglePdfProcessor processor = new WebSocketTaskSinglePdfProcessor();
            executor.execute(processor);
        }
    }
}
