/*
 * Submits one single-cache processor per run while the pool has fewer threads than its core size;
 * each processor handles one queue entry and then returns.
 */
package com.wellano.plugin.print.service.websocket;

import com.wellano.plugin.common.concurrent.NamedThreadFactory;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketTaskSingleCacheRunner implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(WebSocketTaskSingleCacheRunner.class);
    private ThreadPoolExecutor executor;

    public WebSocketTaskSingleCacheRunner(int maximumPoolSize, long keepAliveTime) {
        executor = new ThreadPoolExecutor(maximumPoolSize, maximumPoolSize, keepAliveTime,
                TimeUnit.MICROSECONDS, new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("print-single-cache", false));
        executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public void run() {
        // Gating on pool size means at most one task is added per call, and none while every core
        // thread exists, idle threads that have not yet timed out included.
        if (executor.getPoolSize() < executor.getCorePoolSize()) {
            WebSocketTaskSingleCacheProcessor processor = new WebSocketTaskSingleCacheProcessor();
            executor.execute(processor);
        }
    }
}
