/*
 * Reads a JSON settings file, builds one bounded Queue per distinct queue name and one Module per
 * entry of "modules" by reflection, then initialises and starts them. A module that names a queue
 * as "output" and a later one that names it as "input" share the same Queue instance, which joins
 * them. The start method publishes the instance in the static running field so dependsOn can find
 * modules, calls init on every module in declared order, and then starts the threaded ones. The
 * stop method runs from a shutdown hook registered in main. It shuts down the threaded modules
 * first and waits for their threads, then shuts down the rest and logs each module's statistics.
 */
package com.lanretro.lib.app;

import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.parser.JsonParser;
import com.lanretro.lib.queue.Queue;
import com.lanretro.lib.queue.Sink;
import com.lanretro.lib.queue.Source;
import com.lanretro.lib.util.Exceptions;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The program: makes the queues and modules of a settings file, joins them, runs them, and stops
 * them.
 */
public class Application {

    private static final Logger logger = LoggerFactory.getLogger(Application.class);

    /**
     * Queue capacity used when a queue has no entry under "queues" or its entry has no "capacity".
     */
    private static final int DefaultCapacity = 1000;
    /**
     * How long stop waits for each module's thread, in milliseconds.
     */
    private static final long StopTimeout = 10000L;

    /**
     * The instance that start last published. It is volatile so dependsOn on other threads sees
     * it, and stop clears it only if no other instance has replaced it since.
     */
    private static volatile Application running;

    private final Settings queueSettings;
    private final Map<String, Queue> queues = new HashMap<>();
    /**
     * Insertion order is the order of "modules", which init, start and stop follow. A repeated
     * name replaces the earlier module in the map but keeps the first position.
     */
    private final Map<String, Module> modules = new LinkedHashMap<>();

    /**
     * Creates the modules of "modules" in order, and the queues they name on first mention.
     */
    public Application(Settings settings) throws Exception {
        queueSettings = settings.getSettings("queues");
        final List<Map<String, Object>> list = settings.get("modules", Collections.emptyList());
        for (Map<String, Object> entry : list) {
            final Settings config = new Settings(entry);
            modules.put(config.getString("name"), create(config));
        }
    }

    /**
     * The constructor follows the module's marker: Transformer, Producer, Consumer, or settings
     * only.
     */
    private Module create(Settings config) throws Exception {
        // An unknown class name makes Class.forName throw, and that exception leaves the
        // constructor. Both queues are created here before the marker is checked, even when the
        // chosen constructor takes only one of them.
        final Class<?> type = Class.forName(config.getString("class"));
        final Queue input = queue(config.getString("input"));
        final Queue output = queue(config.getString("output"));
        try {
            // Transformer is tested first, so a class with several markers gets the three-argument
            // constructor.
            if (Module.Transformer.class.isAssignableFrom(type)) {
                return (Module) type.getConstructor(Settings.class, Source.class, Sink.class)
                        .newInstance(config, input, output);
            } else if (Module.Producer.class.isAssignableFrom(type)) {
                return (Module) type.getConstructor(Settings.class, Sink.class).newInstance(config, output);
            } else if (Module.Consumer.class.isAssignableFrom(type)) {
                return (Module) type.getConstructor(Settings.class, Source.class).newInstance(config, input);
            } else {
                return (Module) type.getConstructor(Settings.class).newInstance(config);
            }
        } catch (InvocationTargetException e) {
            // Rethrows the exception the module's constructor threw, so the startup log shows it
            // rather than the reflection wrapper. A cause that is an Error leaves the wrapper
            // thrown.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    private Queue queue(String name) {
        if (name == null) {
            return null;
        }
        // The first mention of a name creates the queue, and later mentions return the same
        // instance. For example, a name with no entry under "queues" gets Queue(1000, 0), with no
        // heartbeat.
        return queues.computeIfAbsent(name, key -> {
            final Settings config = queueSettings == null ? null : queueSettings.getSettings(key);
            return config == null
                    ? new Queue(DefaultCapacity, 0)
                    : new Queue(config.get("capacity", DefaultCapacity), config.get("heartbeat", 0));
        });
    }

    /**
     * The module of that name in the running application, or null.
     */
    public static Module dependsOn(String name) {
        final Application app = running;
        return app == null ? null : app.modules.get(name);
    }

    public void start() throws Exception {
        // Set before any init runs, so dependsOn already finds modules during init.
        running = this;
        for (Module module : modules.values()) {
            // Every module is initialised before any thread starts. An exception from init ends
            // start and reaches main.
            module.init();
        }
        for (Module module : modules.values()) {
            if (module instanceof RunnableModule) {
                ((RunnableModule) module).start();
            }
        }
        logger.info("started {} module(s)", modules.size());
    }

    /**
     * Shuts the modules down in the order declared, those with a thread first and then the others
     * (such as a shared RabbitFactory), waiting for each module's thread so that the consumers
     * behind a closed sink drain, then logs their statistics.
     */
    public synchronized void stop() {
        final List<Module> order = new ArrayList<>(modules.values());
        // The key is false for RunnableModules, and false sorts before true, so they come first.
        // List.sort is stable, so the declared order holds within each group.
        order.sort(Comparator.comparing(module -> !(module instanceof RunnableModule)));
        for (Module module : order) {
            module.shutdown();
            try {
                // Threads are joined one at a time, so each one that hangs delays the shutdown of
                // the remaining modules by up to StopTimeout.
                if (module instanceof RunnableModule && !((RunnableModule) module).join(StopTimeout)) {
                    logger.warn("{} is still running", ((RunnableModule) module).name);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag, and the loop goes on shutting down the remaining
                // modules.
                Thread.currentThread().interrupt();
            }
        }
        for (Module module : modules.values()) {
            if (module instanceof SimpleModule) {
                logger.info("{}: {}", ((SimpleModule) module).name, ((SimpleModule) module).statistics());
            }
        }
        if (running == this) {
            running = null;
        }
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: java -jar backend.jar SETTINGS.json");
            System.exit(2);
        }
        try {
            final Map<String, Object> settings = (Map<String, Object>) JsonParser.parse(Files.readAllBytes(Paths.get(args[0])));
            final Application app = new Application(new Settings(settings));
            // Registered before start, so a start that fails partway still gets stop run when main
            // calls System.exit(1).
            Runtime.getRuntime().addShutdownHook(new Thread(app::stop, "shutdown"));
            app.start();
        } catch (Exception e) {
            logger.error("cannot start from {}: {}", args[0], Exceptions.details(e));
            // Status 1 covers unreadable or invalid JSON, a failing module constructor, and a
            // failing init.
            System.exit(1);
        }
    }
}
