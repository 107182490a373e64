package com.lanretro.lib.app;

import com.lanretro.lib.msg.Settings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A module that works on a thread of its own, from start() until it is interrupted by shutdown()
 * or its run ends.
 */
public abstract class RunnableModule extends SimpleModule {

    private static final Logger logger = LoggerFactory.getLogger(RunnableModule.class);

    private volatile Thread thread;

    protected RunnableModule(Settings config) {
        super(config);
    }

    protected abstract void run(Thread thread) throws InterruptedException;

    /**
     * Called on the module's thread when run ends.
     */
    protected void terminated() {
        logger.info("{} has terminated", name);
    }

    public void start() {
        thread = new Thread(() -> {
            try {
                run(Thread.currentThread());
            } catch (InterruptedException e) {
                logger.debug("{} has been interrupted", name);
            } catch (RuntimeException e) {
                logger.error(name + " has failed", e);
            } finally {
                terminated();
            }
        }, name);
        thread.start();
    }

    @Override
    public void shutdown() {
        if (thread != null) {
            thread.interrupt();
        }
    }

    public boolean isRunning() {
        return thread != null && thread.isAlive();
    }

    /**
     * Waits up to millis for the thread to end; true when it has.
     */
    public boolean join(long millis) throws InterruptedException {
        if (thread != null) {
            thread.join(millis);
        }
        return !isRunning();
    }
}
