package com.lanretro.rabbit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanretro.lib.app.Application;
import com.lanretro.lib.flex.BadValueException;
import com.rabbitmq.client.Address;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Connection settings: Factory, RabbitFactory and SecureConfigurator.
 */
class FactoryTest {

    @Test
    void moduleUsingAFactoryModuleMovesAMessageOverTls() throws Exception {
        Rabbit.run("{\"modules\": ["
                + Rabbit.inputModule("tls.in", "tls").replaceFirst("\\{", "{\"uses\": \"tls\", ") + """
            , {"name": "tls.out", "class": "com.lanretro.rabbit.OutputQueue", "input": "tls", "uses": "tls",
               "exchange": {"name": "tls.out", "type": "fanout"}},
              {"name": "tls", "class": "com.lanretro.rabbit.RabbitFactory", "host": "localhost",
               "secure": {"use_ssl": true, "trust_cert_path": ".broker/ca.pem"}}]}""", channel -> {
                final String out = Rabbit.bound(channel, "tls.out", "fanout", "");
                Rabbit.drained("tls.in");
                Rabbit.publish(channel, "tls.in", "k", "application/json", null, "{\"tls\":true}");
                assertEquals("{\"tls\":true}", Rabbit.body(Rabbit.next(channel, out)));
                assertTrue(Rabbit.rabbitmqctl("list_connections", "ssl", "port").contains("true\t5671"));
            });
    }

    @Test
    void conflictingOrIncompleteTlsSettingsAreRefused() {
        final String both = assertThrows(BadValueException.class, () -> Factory.create(Rabbit.settings(
                "{\"secure\": {\"use_ssl\": true}, \"ssl\": {}}"))).getMessage();
        assertEquals("Illegal use of both \"secure\" and \"ssl\"", both);
        final String trust = assertThrows(BadValueException.class, () -> Factory.create(Rabbit.settings(
                "{\"secure\": {\"use_ssl\": true, \"trust_cert_path\": \".broker/ca.pem\", "
                + "\"truststore\": {\"type\": \"PKCS12\", \"path\": \".broker/truststore.p12\", \"password\": \"changeit\"}}}")))
                .getMessage();
        assertEquals("Illegal use of both \"secure.truststore\" and \"secure.trust_cert_path\"", trust);
        final String missing = assertThrows(BadValueException.class, () -> Factory.create(Rabbit.settings(
                "{\"secure\": {\"use_ssl\": true, \"keystore\": {\"type\": \"PKCS12\", \"path\": \".broker/client.p12\"}}}")))
                .getMessage();
        assertTrue(missing.contains("secure.keystore.password"), missing);
        final RabbitFactoryException unreadable = assertThrows(RabbitFactoryException.class, () -> Factory.create(Rabbit.settings(
                "{\"secure\": {\"use_ssl\": true, \"keystore\": {\"type\": \"PKCS12\", \"path\": \"none.p12\", \"password\": \"hunter2\"}}}")));
        assertTrue(unreadable.getMessage().contains("none.p12"));
        assertFalse(unreadable.getMessage().contains("hunter2"));
    }

    @Test
    void addressFormsAndUriTurningThemOff() {
        final Address[] expected = {new Address("h1", 5673), new Address("h2", 5672)};
        assertArrayEquals(expected, Factory.getAddresses(Rabbit.settings("{\"nodes\": \"h1:5673, h2\"}"), 5672));
        assertArrayEquals(expected, Factory.getAddresses(Rabbit.settings("{\"hosts\": [{\"h1\": 5673}, \"h2\"]}"), 5672));
        assertNull(Factory.getAddresses(Rabbit.settings("{\"uri\": \"amqp://localhost\", \"nodes\": \"h1\"}"), 5672));
        assertNull(Factory.getAddresses(Rabbit.settings("{}"), 5672));
    }

    @Test
    void unreachableFirstAddressFallsThroughAndUriWins() throws Exception {
        final RabbitFactory factory = new RabbitFactory(Rabbit.settings(
                "{\"name\": \"fall\", \"addresses\": \"localhost:1, localhost:5672\", \"port\": 1, \"heartbeat_timeout\": 7}"));
        try {
            final Channel channel = factory.createChannel();
            assertEquals(5672, channel.getConnection().getPort());
            assertEquals(7, channel.getConnection().getHeartbeat());
        } finally {
            factory.shutdown();
        }
        final ConnectionFactory uri = Factory.create(Rabbit.settings("{\"uri\": \"amqp://u:p@h:1/v\", \"host\": \"x\", \"port\": 2}"));
        assertEquals("h:1", uri.getHost() + ':' + uri.getPort());
    }

    @Test
    void sslFailureEndsTheProgramWithStatusOne(@TempDir Path dir) throws Exception {
        final Path settings = Files.writeString(dir.resolve("ssl.json"), """
            {"modules": [{"name": "ssl", "class": "com.lanretro.rabbit.InputQueue", "output": "q",
                          "uri": "amqps://guest:guest@localhost:5671"}]}""");
        final Process program = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), Application.class.getName(), settings.toString())
                .redirectOutput(dir.resolve("out.log").toFile()).redirectErrorStream(true).start();
        assertTrue(program.waitFor(60, TimeUnit.SECONDS));
        final String log = Files.readString(dir.resolve("out.log"));
        assertEquals(1, program.exitValue(), log);
        assertTrue(log.contains("ssl: abnormal exit: SSL problem: PKIX path building failed"), log);
    }
}
