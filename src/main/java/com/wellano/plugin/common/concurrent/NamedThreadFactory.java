/*
 * Creates threads named prefix-1, prefix-2 and so on from one atomic counter, daemon unless the
 * two-argument constructor says otherwise, so one factory never repeats a name even when called
 * from several threads.
 */
package com.wellano.plugin.common.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 按前缀命名线程：prefix-1、prefix-2…；单参数构造为守护线程
 */
public class NamedThreadFactory implements ThreadFactory {

    private final AtomicInteger number = new AtomicInteger();
    private final String prefix;
    private final boolean daemon;

    public NamedThreadFactory(String prefix) {
        this(prefix, true);
    }

    public NamedThreadFactory(String prefix, boolean daemon) {
        this.prefix = prefix;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // The counter starts at 0 and is incremented before use, so the first thread is prefix-1.
        Thread thread = new Thread(runnable, prefix + "-" + number.incrementAndGet());
        thread.setDaemon(daemon);
        return thread;
    }
}
