package com.lanretro.lib.app;

import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.stats.Counter;
import com.lanretro.lib.stats.Statistics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A module with a name and counters.
 */
public class SimpleModule implements Module {

    private static final Logger logger = LoggerFactory.getLogger(SimpleModule.class);

    protected final String name;
    private final Statistics statistics = new Statistics();

    public SimpleModule(Settings config) {
        this.name = config.getString("name");
    }

    @Override
    public void init() throws Exception {
    }

    @Override
    public void shutdown() {
    }

    /**
     * Returns the value, or throws when it is null.
     */
    protected <T> T ensure(T value) {
        if (value == null) {
            throw new IllegalArgumentException(name + ": missing a required value");
        }
        return value;
    }

    protected void add(Counter counter) {
        statistics.add(counter);
    }

    public Statistics statistics() {
        return statistics;
    }

    /**
     * Logs the reason and ends the process with status 1. The exit runs on another thread, since
     * the caller may hold locks that the shutdown needs.
     */
    protected void initiateAbnormalExit(String format, Object... args) {
        logger.error("{}: abnormal exit: {}", name, String.format(format, args));
        new Thread(() -> System.exit(1), name + ":exit").start();
    }
}
