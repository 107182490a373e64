/*
 * Runs tasks on a fixed pool with core and maximum both set to twice the available processors. The
 * work queue is unbounded, so tasks wait for a free thread instead of being rejected. Daemon
 * threads do not keep the JVM alive.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Settings;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fixed pool of daemon threads named after the module.
 */
public class DaemonThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * Computed once when the class loads: for example, 4 processors give 8 threads.
     */
    private static final int Threads = Runtime.getRuntime().availableProcessors() * 2;

    public DaemonThreadPoolExecutor(Settings config) {
        super(Threads, Threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), new DaemonThreadFactory(config.getString("name")));
    }

    private static final class DaemonThreadFactory implements java.util.concurrent.ThreadFactory {

        private final String name;
        private final AtomicInteger count = new AtomicInteger();

        DaemonThreadFactory(String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            // Threads are numbered from 1 per factory, giving names like name-pool-1 and
            // name-pool-2.
            final Thread thread = new Thread(runnable, name + "-pool-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
