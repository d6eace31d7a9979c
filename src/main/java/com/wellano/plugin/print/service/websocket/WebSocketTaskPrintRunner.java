/*
 * Keeps a fixed-size pool of print workers topped up: each run submits as many long-running print
 * processors as there are core slots not taken by active or queued ones. Core and maximum size are
 * both maximumPoolSize, and core threads may time out.
 */
package com.wellano.plugin.print.service.websocket;

import com.wellano.plugin.common.concurrent.NamedThreadFactory;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.TextArea;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebSocketTaskPrintRunner implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(WebSocketTaskPrintRunner.class);
    private TextArea txtLogging;
    private ThreadPoolExecutor executor;

    public WebSocketTaskPrintRunner(int maximumPoolSize, long keepAliveTime, TextArea txtLogging) {
        executor = new ThreadPoolExecutor(maximumPoolSize, maximumPoolSize, keepAliveTime,
                TimeUnit.MICROSECONDS, new LinkedBlockingQueue<>(), new NamedThreadFactory("print-job", false));
        executor.allowCoreThreadTimeOut(true);
        this.txtLogging = txtLogging;
    }

    @Override
    public void run() {
        // For example core size 4 with 3 active workers and none queued gives 1 new processor,
        // while a zero or negative count adds none; each processor loops until interrupted, so it
        // keeps its thread busy.
        int addCount = executor.getCorePoolSize() - executor.getActiveCount() - executor.getQueue().size();
        for (int i = 0; i < addCount; i++) {
            WebSocketTaskPrintProcessor processor = new WebSocketTaskPrintProcessor(txtLogging);
            executor.execute(processor);
            logger.info("WebSocketTaskPrintProcessor add processor, activeCount:{}, corePoolSize:{}, queueSize:{}", executor.getActiveCount(), executor.getCorePoolSize(), executor.getQueue().size());
        }
    }
}
