package com.lanretro.lib.app;

/**
 * A part of the application. Its marker tells the application which queues it is handed.
 */
public interface Module {

    void init() throws Exception;

    void shutdown();

    /**
     * Writes a sink: constructed with (Settings, Sink).
     */
    interface Producer {
    }

    /**
     * Reads a source: constructed with (Settings, Source).
     */
    interface Consumer {
    }

    /**
     * Reads a source and writes a sink: constructed with (Settings, Source, Sink).
     */
    interface Transformer {
    }
}
