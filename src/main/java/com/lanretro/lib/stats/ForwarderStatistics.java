/*
 * Holds one "successful" counter. register adds it to a module's Statistics, so the counter
 * appears in the log at stop as successful=N.
 */
package com.lanretro.lib.stats;

import com.lanretro.lib.msg.Settings;

/**
 * Counts the messages that a module forwarded successfully.
 */
public class ForwarderStatistics {

    private final Counter successful = new IntegerCounter("successful");

    public ForwarderStatistics(Settings config) {
    }

    public void register(Statistics statistics) {
        statistics.add(successful);
    }

    public void successful() {
        successful.inc();
    }

    public void successful(int n) {
        successful.add(n);
    }
}
