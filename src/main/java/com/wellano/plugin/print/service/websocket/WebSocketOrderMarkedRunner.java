/*
 * Keeps a fixed-size pool filled with WebSocketOrderMarkedProcessor workers. Because each worker
 * loops until interrupted, each run adds workers only for the core slots that are neither busy nor
 * already queued.
 */
package com.wellano.plugin.print.service.websocket;

import com.wellano.plugin.common.concurrent.NamedThreadFactory;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketOrderMarkedRunner implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(WebSocketOrderMarkedRunner.class);

    private ThreadPoolExecutor executor;

    public WebSocketOrderMarkedRunner(int maximumPoolSize, long keepAliveTime) {
        executor = new ThreadPoolExecutor(maximumPoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MICROSECONDS,
                new LinkedBlockingQueue<>(), new NamedThreadFactory("print-mark-order", false));
        executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public void run() {
        // Example: core size 3, 1 active and 0 queued gives 2 new workers; a zero or negative
        // result adds none.
        int addCount = executor.getCorePoolSize() - executor.getActiveCount() - executor.getQueue().size();
        for (int i = 0; i < addCount; i++) {
            WebSocketOrderMarkedProcessor processor = new WebSocketOrderMarkedProcessor();
            executor.execute(processor);
        }
    }

}
