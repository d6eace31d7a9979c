/*
 * Keeps a fixed-size pool filled with long-running cache processors. WebSocketServer calls run
 * once at startup and then every 30 seconds. Each call starts just enough processors to fill the
 * pool again, for example after some have ended on interrupt.
 */
package com.wellano.plugin.print.service.websocket;

import com.wellano.plugin.common.concurrent.NamedThreadFactory;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 下载缓存任务启动器
 */
public class WebSocketTaskCacheRunner implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(WebSocketTaskCacheRunner.class);

    private ThreadPoolExecutor poolExecutor;

    public WebSocketTaskCacheRunner(int maximumPoolSize, long keepAliveTime) {
        // Core and maximum sizes are equal, and the work queue is unbounded, so the pool never
        // grows beyond maximumPoolSize threads.
        this.poolExecutor = new ThreadPoolExecutor(maximumPoolSize,
                maximumPoolSize,
                keepAliveTime,
                TimeUnit.MICROSECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory("print-cache", false));
        // Idle core threads may end after the keep-alive time, but processors block on the cache
        // queue instead of sitting idle.
        poolExecutor.allowCoreThreadTimeOut(true);
    }

    @Override
    public void run() {
        // Example: core size 3, 2 active and 0 queued gives 1 new processor; a result of zero or
        // less skips the loop.
        int addCount = poolExecutor.getCorePoolSize() - poolExecutor.getActiveCount() - poolExecutor.getQueue().size();
        for (int i = 0; i < addCount; i++) {
            WebSocketTaskCacheProcessor cacheProcessor = new WebSocketTaskCacheProcessor();
            poolExecutor.execute(cacheProcessor);
            logger.info("WebSocketTaskCacheRunner add processor, activeCount:{}, corePoolSize:{}, queueSize:{}", poolExecutor.getActiveCount(), poolExecutor.getCorePoolSize(), poolExecutor.getQueue().size());
        }
    }

}
