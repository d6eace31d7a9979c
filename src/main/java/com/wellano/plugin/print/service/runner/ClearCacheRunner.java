/*
 * Schedules cache-cleaning passes on a fixed-size pool whose idle threads may time out. Each run
 * logs the pool counters and submits a new ClearCacheProcessor only while the pool holds fewer
 * threads than its core size, so passes do not pile up behind one another.
 */
package com.wellano.plugin.print.service.runner;

import com.wellano.plugin.common.concurrent.NamedThreadFactory;
import com.wellano.plugin.print.service.processor.ClearCacheProcessor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClearCacheRunner implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(ClearCacheRunner.class);

    private ThreadPoolExecutor executor;

    public ClearCacheRunner(int maximumPoolSize, long keepAliveTime) {
        executor = new ThreadPoolExecutor(maximumPoolSize, maximumPoolSize, keepAliveTime, TimeUnit.MICROSECONDS,
                new LinkedBlockingQueue<>(), new NamedThreadFactory("print-clear-cache", false));
        // Letting core threads expire is what lets the pool size fall back below the core size,
        // which re-enables submission in run.
        executor.allowCoreThreadTimeOut(true);
    }

    @Override
    public void run() {
        logger.info("ClearCacheRunner ActiveSize:{}, CorePoolSize:{}, PoolSize:{}, QueueSize:{}",
                executor.getActiveCount(), executor.getCorePoolSize(), executor.getPoolSize(), executor.getQueue().size());

        // Example with core size 1: the first run sees pool size 0 and submits; later runs see 1
        // and skip until that thread goes idle and times out.
        if (executor.getPoolSize() < executor.getCorePoolSize()) {
            ClearCacheProcessor clearCacheProcessor = new ClearCacheProcessor();
            executor.execute(clearCacheProcessor);
        }

    }

}
