/*
 * Owns one shared RabbitMQ connection, opening it lazily on the first createChannel call and
 * clearing it when the client reports a shutdown, so the next call reconnects. All access to the
 * connection field is synchronized on the instance. An SSL failure marks the factory dead for good
 * and starts an abnormal application exit, while connection timeouts surface as IOExceptions that
 * callers can retry. The connection runs its work on a daemon thread pool, which shutdown()
 * drains.
 */
package com.lanretro.rabbit;

import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;
import com.lanretro.lib.app.Application;
import com.lanretro.lib.app.DaemonThreadPoolExecutor;
import com.lanretro.lib.app.Module;
import com.lanretro.lib.app.SimpleModule;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.util.Exceptions;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RabbitFactory extends SimpleModule implements ShutdownListener {

    private static final Logger logger = LoggerFactory.getLogger(RabbitFactory.class);

    private final Address[] addresses;
    private Connection connection;
    protected final ConnectionFactory factory;
    /**
     * Process-wide fallback, used when no uses setting names a module; created on first request.
     */
    private static RabbitFactory instance = null;
    private final DaemonThreadPoolExecutor pool;
    private boolean isFailed;

    /**
     * When the uses setting names a module, that module is returned as the factory; otherwise all
     * callers share one instance built from the first caller's settings, and any later settings
     * are ignored.
     */
    public static RabbitFactory getFactory(Settings config) {
        String uses = config.getString("uses");
        if (uses != null) {
            Module module = Application.dependsOn(uses);
            if (module != null) {
                return (RabbitFactory) module;
            }
        }

        synchronized (RabbitFactory.class) {
            return (instance == null)
                    ? instance = new RabbitFactory(config)
                    : instance;
        }
    }

    public RabbitFactory(Settings conf) {
        super(conf);
        if (logger.isInfoEnabled()) logger.info("loading rabbit factory");
        this.factory = Factory.create(conf);

        // get addresses
        addresses = Factory.getAddresses(conf, factory.getPort());

        pool = new DaemonThreadPoolExecutor(conf);
    }

    public Channel createChannel() throws IOException {
        return getConnection().createChannel();
    }

    @Override
    public final void shutdown() {
        super.shutdown();
        try {
            synchronized (this) {
                if (connection != null) {
                    connection.close();
                    // the connection field is cleared in shutdownCompleted()
                }
            }
        } catch (IOException e) {
            logger.warn("unable to close the rabbit connection", e);
        }

        // The pool is stopped after the connection is closed and given at most 20 seconds to
        // finish; an interrupt during the wait is logged and the interrupt flag is restored for
        // the caller.
        pool.shutdown();
        try {
            pool.awaitTermination(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.warn("pool thread shutdown has been interrupted");
            Thread.currentThread().interrupt();
        }
    }

    private final Connection getConnection() throws IOException {
        synchronized (this) {
            // Once the factory is dead, every later call fails immediately instead of trying to
            // reconnect.
            if (isFailed) {
                throw new DeadRabbitFactoryException("RabbitFactory is dead due to prior unrecoverable failure");
            }
            if (connection == null) {
                try {
                    // Without an address list, the factory's own host and port, or its URI, are
                    // used.
                    if (addresses == null) {
                        connection = factory.newConnection(pool);
                        if (logger.isInfoEnabled()) {
                            logger.info("connected to {}", connection.getAddress());
                        }
                    } else {
                        connection = factory.newConnection(pool, addresses);
                        if (logger.isInfoEnabled()) {
                            logger.info("connected to {}", connection.getAddress());
                        }
                    }
                    // Registering the listener lets shutdownCompleted clear the field when this
                    // connection closes.
                    connection.addShutdownListener(this);
                } catch (SSLException e) {
                    // SSL problems are not recoverable: mark the factory dead and stop the application
                    isFailed = true;
                    logger.error("Unrecoverable SSL problem; RabbitFactory is now dead: {}", Exceptions.details(e));

                    initiateAbnormalExit("SSL problem: %s", e.getMessage());

                    throw new DeadRabbitFactoryException("RabbitFactory is dead due to SSL problem",
                            e);
                } catch (TimeoutException e) {
                    logger.warn("connection timeout", e);
                    throw new IOException("connection timeout", e);
                }
            }
            return connection;
        }
    }

    @Override
    public void shutdownCompleted(ShutdownSignalException e) {
        String msg = e.getMessage();
        // A close whose reason begins with clean is expected and is not logged as a loss.
        if (msg == null || !msg.startsWith("clean")) {
            logger.warn("rabbit connection has been lost: {}", e.getMessage());
        }
        // Clearing the field makes the next getConnection open a new connection.
        synchronized(this) {
            connection.removeShutdownListener(this);
            connection = null;
        }
    }
}
