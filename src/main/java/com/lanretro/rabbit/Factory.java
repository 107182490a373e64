/*
 * Builds the RabbitMQ client ConnectionFactory and an optional broker address list from module
 * settings; RabbitFactory's constructor uses both. A URI setting takes precedence: when it is
 * present, the separate username, password, host, port and vhost keys are ignored, and
 * getAddresses returns null so that RabbitFactory connects through the factory alone. Without a
 * URI, a nodes, hosts or addresses setting yields an explicit address list whose entries default
 * to the factory's port.
 */
package com.lanretro.rabbit;

import com.rabbitmq.client.Address;
import com.rabbitmq.client.ConnectionFactory;
import com.lanretro.lib.flex.FlexMap;
import com.lanretro.lib.msg.Settings;
import com.lanretro.lib.util.Strings;

import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public final class Factory {

    private Factory() {
    }

    public static final String URI = "uri";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    public static final String HOST = "host";
    private static final String NODES = "nodes";
    private static final String HOSTS = "hosts";
    private static final String ADDRESSES = "addresses";
    public static final String PORT = "port";

    private static final String HEARTBEAT_TIMEOUT = "heartbeat_timeout";
    private static final String VIRTUAL_HOST = "vhost";

    public static ConnectionFactory create(Settings settings) {
        FlexMap config = FlexMap.over(settings);

        ConnectionFactory factory = new ConnectionFactory();
        // The modules and RabbitFactory reconnect on their own; the client's automatic recovery
        // would keep the old channels and consumers alive beside the new ones.
        factory.setAutomaticRecoveryEnabled(false);
        SecureConfigurator.config(factory, config);

        // connection parameters

        String uri = config.getString(URI);
        // A malformed URI or a TLS problem while applying it becomes an unchecked
        // RabbitFactoryException, so the failure surfaces when create is called rather than on
        // first connect.
        if (uri != null) {
            try {
                factory.setUri(uri);
            } catch (URISyntaxException | GeneralSecurityException e) {
                throw new RabbitFactoryException("Problem with AMQP URI", e);
            }
        } else {
            // Missing or empty values are skipped so the client library's defaults stay in place.
            String username = config.getString(USERNAME);
            if (!Strings.isEmpty(username)) factory.setUsername(username);
            String password = config.getString(PASSWORD);
            if (!Strings.isEmpty(password)) factory.setPassword(password);
            String host = config.getString(HOST);
            if (!Strings.isEmpty(host)) factory.setHost(host);
            Integer port = config.getInteger(PORT);
            if (port != null) {
                factory.setPort(port);
            }
            String virtualHost = config.getString(VIRTUAL_HOST);
            if (!Strings.isEmpty(virtualHost)) factory.setVirtualHost(virtualHost);
        }

        // Applied after either branch, so it is set whether or not a URI was used.
        Integer heartbeatTimeout = config.getInteger(HEARTBEAT_TIMEOUT);
        if (heartbeatTimeout != null) {
            factory.setRequestedHeartbeat(heartbeatTimeout);
        }

        return factory;
    }

    /**
     * Keys are checked in the fixed order nodes, hosts, addresses, and only the first one present
     * is used; hosts is read as a raw value, so it may also be a list.
     */
    static Address[] getAddresses(Settings conf, int port) {
        if (!conf.contains(URI)) {
            if (conf.contains(NODES)) {
                return parseAddresses(conf.getString(NODES), port);
            } else if (conf.contains(HOSTS)) {
                return parseAddresses(conf.get(HOSTS), port);
            } else if (conf.contains(ADDRESSES)) {
                return parseAddresses(conf.getString(ADDRESSES), port);
            }
        }
        return null;
    }

    /**
     * A string such as "a:5673, b" with port 5672 gives [a:5673, b:5672]; in a list, plain strings
     * take the default port and each map entry is one host-to-port pair. Any other value type
     * yields an empty array, not null.
     */
    private static Address[] parseAddresses(Object obj, int port) {
        List<Address> addresses = new ArrayList<>();
        if (obj instanceof String) {
            for (String address : ((String) obj).split(",")) {
                String[] hostAndPort = address.trim().split(":");
                if (hostAndPort.length > 1) {
                    addresses.add(new Address(hostAndPort[0].trim(), Integer.parseInt(hostAndPort[1].trim())));
                } else {
                    addresses.add(new Address(hostAndPort[0].trim(), port));
                }
            }
        } else if (obj instanceof List) {
            ((List<?>) obj).forEach(item -> {
                if (item instanceof String) {
                    addresses.add(new Address((String) item, port));
                } else {
                    // a Map
                    addresses.addAll(((Map<?,?>)item).entrySet().stream()
                            .map(entry -> new Address((String) entry.getKey(), (Integer)entry.getValue()))
                            .collect(Collectors.toList()));
                }
            });
        }
        return addresses.toArray(new Address[]{});
    }
}
