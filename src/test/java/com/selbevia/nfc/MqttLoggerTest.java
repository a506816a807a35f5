/*
 * Tests the MQTT logger against an in-process broker listening on loopback ports, one plain and
 * one TLS. One broker instance is shared by every test and is stopped and restarted to simulate
 * outages. Each test starts the logger over HTTP, publishes with a separate client, and checks
 * three things: the STOMP details, the day's log file, and the status, topics and stop endpoints.
 * Each test stops the logger afterwards, because a start request while the logger is running
 * changes nothing.
 */
package com.selbevia.nfc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Type;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.messaging.converter.StringMessageConverter;
import org.springframework.messaging.simp.stomp.StompFrameHandler;
import org.springframework.messaging.simp.stomp.StompHeaders;
import org.springframework.messaging.simp.stomp.StompSession;
import org.springframework.messaging.simp.stomp.StompSessionHandlerAdapter;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.messaging.WebSocketStompClient;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.moquette.broker.Server;
import io.moquette.broker.config.IConfig;
import io.moquette.broker.config.MemoryConfig;

/** The ChirpStack MQTT logger against an in-process broker on a loopback port. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class MqttLoggerTest {
    /**
     * The broker is static, so startBroker and stopBroker, which are both static, and every test
     * act on this one instance.
     */
    private static final Server broker = new Server();
    /**
     * The config is kept so that tests can restart the broker on the same ports.
     */
    private static MemoryConfig brokerConfig;
    private static int brokerPort;
    private static int tlsPort;

    @Autowired
    private TestRestTemplate rest;

    @LocalServerPort
    private int port;

    @BeforeAll
    static void startBroker() throws Exception {
        // Port 0 lets the system choose two free ports. The sockets are closed at once so the
        // broker can bind those ports itself.
        try (ServerSocket socket = new ServerSocket(0); ServerSocket tlsSocket = new ServerSocket(0)) {
            brokerPort = socket.getLocalPort();
            tlsPort = tlsSocket.getLocalPort();
        }
        // a self-signed certificate for the broker's TLS port
        Path keyStore = Files.createTempDirectory("broker").resolve("broker.p12");
        // The keytool from the running JDK makes a self-signed RSA key pair, valid for two days,
        // in a PKCS12 store. An exit code of 0 is required before the broker uses the store.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "broker", "-keyalg", "RSA", "-dname", "CN=broker", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "broker-pass").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        Properties config = new Properties();
        config.setProperty(IConfig.HOST_PROPERTY_NAME, "127.0.0.1");
        config.setProperty(IConfig.PORT_PROPERTY_NAME, String.valueOf(brokerPort));
        // The WebSocket listener is disabled, so the broker opens only the two ports chosen above.
        config.setProperty(IConfig.WEB_SOCKET_PORT_PROPERTY_NAME, "disabled");
        // With persistence off, each broker start begins without stored sessions or messages.
        config.setProperty(IConfig.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        // Anonymous clients are allowed, so neither the logger nor the publisher needs
        // credentials.
        config.setProperty(IConfig.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        // no telemetry: the broker sends nothing off this machine
        config.setProperty(IConfig.ENABLE_TELEMETRY_NAME, "false");
        config.setProperty(IConfig.SSL_PORT_PROPERTY_NAME, String.valueOf(tlsPort));
        config.setProperty(IConfig.JKS_PATH_PROPERTY_NAME, keyStore.toString());
        config.setProperty(IConfig.KEY_STORE_TYPE, "pkcs12");
        config.setProperty(IConfig.KEY_STORE_PASSWORD_PROPERTY_NAME, "broker-pass");
        config.setProperty(IConfig.KEY_MANAGER_PASSWORD_PROPERTY_NAME, "broker-pass");
        brokerConfig = new MemoryConfig(config);
        broker.startServer(brokerConfig);
    }

    @AfterAll
    static void stopBroker() {
        broker.stopServer();
    }

    @AfterEach
    void stopLogger() {
        // Stopping after every test ensures the next test's start really starts the logger.
        rest.postForObject("/api/mqtt/stop", null, String.class);
    }

    private String start(List<String> topics) throws Exception {
        String answer = rest.postForObject("/api/mqtt/start",
                Map.of("brokerAddress", "127.0.0.1", "brokerPort", brokerPort, "topics", topics), String.class);
        // The start answer can come back before the connection is up, so the status is awaited.
        awaitStatus(true);
        return answer;
    }

    private void awaitStatus(boolean running) throws Exception {
        // Polls up to 100 times with 100 ms pauses, about 10 s in all, and then asserts the final
        // status, so a timeout shows up as a failed assertion.
        for (int i = 0; i < 100 && rest.getForObject("/api/mqtt/status", Boolean.class) != running; i++) {
            Thread.sleep(100);
        }
        assertEquals(running, rest.getForObject("/api/mqtt/status", Boolean.class));
    }

    private static void publish(String topic, String payload) throws Exception {
        // Uses a new client for each message, with a fixed client ID. Each client disconnects
        // before the next one connects, so they never overlap.
        MqttClient publisher = new MqttClient("tcp://127.0.0.1:" + brokerPort, "test-publisher", new MemoryPersistence());
        publisher.connect();
        // Published at QoS 1 and not retained, so only subscribers present at that moment receive
        // the message.
        publisher.publish(topic, payload.getBytes(), 1, false);
        publisher.disconnect();
        publisher.close();
    }

    private static Path todaysLog() {
        // LocalDate.now() prints as yyyy-MM-dd, giving one log file per day under the user's home
        // folder.
        return Paths.get(System.getProperty("user.home"), "Sense Config", "ChirpstackLog_" + LocalDate.now() + ".log");
    }

    private List<?> topics() {
        return rest.getForObject("/api/mqtt/topics", List.class);
    }

    @Test
    void logsEveryMessageToTheDaysFileAndToStomp() throws Exception {
        Path log = todaysLog();
        // Deleting the day's file means the checks below see only this session's lines.
        Files.deleteIfExists(log);

        // The STOMP handler runs on another thread. The blocking queue passes frames to the test
        // thread, and poll waits up to 10 s for each one.
        BlockingQueue<String> details = new LinkedBlockingQueue<>();
        WebSocketStompClient stompClient = new WebSocketStompClient(new StandardWebSocketClient());
        // The string converter delivers each payload as raw JSON text, which ObjectMapper parses
        // below.
        stompClient.setMessageConverter(new StringMessageConverter());
        StompSession stomp = stompClient.connectAsync("ws://localhost:" + port + "/ws", new StompSessionHandlerAdapter() {
        }).get(10, TimeUnit.SECONDS);
        stomp.subscribe("/topic/message-details", new StompFrameHandler() {
            @Override
            public Type getPayloadType(StompHeaders headers) {
                return String.class;
            }

            @Override
            public void handleFrame(StompHeaders headers, Object payload) {
                details.add((String) payload);
            }
        });

        assertEquals("MQTT logger started successfully", start(List.of("application/#", "chirpstack/#")));
        assertEquals(List.of("application/#", "chirpstack/#"), topics());

        publish("application/1/device/abc/event/up", "{\"x\":1}");
        publish("chirpstack/1/device/def/event/up", "{\"y\":2}");

        // The two details may arrive in either order, so they are keyed by topic instead of by
        // arrival.
        Map<Object, Map<?, ?>> byTopic = new HashMap<>();
        for (int i = 0; i < 2; i++) {
            String detail = details.poll(10, TimeUnit.SECONDS);
            assertNotNull(detail);
            Map<?, ?> message = new ObjectMapper().readValue(detail, Map.class);
            byTopic.put(message.get("topic"), message);
        }
        Map<?, ?> v3Detail = byTopic.get("application/1/device/abc/event/up");
        // The assertions tie the application/ topic to version v3 and the chirpstack/ topic to v4,
        // and the payload arrives parsed as JSON.
        assertEquals("v3", v3Detail.get("version"));
        assertEquals(Map.of("x", 1), v3Detail.get("payload"));
        assertEquals("v4", byTopic.get("chirpstack/1/device/def/event/up").get("version"));

        String logged = Files.readString(log);
        int session = logged.indexOf("===== MQTT Logger Session Started =====");
        // Each entry in the log is a VERSION line, a TOPIC line and then the payload line. Both
        // entries must follow the session start marker.
        int v3 = logged.indexOf("VERSION: v3\nTOPIC: application/1/device/abc/event/up\n{\"x\":1}\n");
        int v4 = logged.indexOf("VERSION: v4\nTOPIC: chirpstack/1/device/def/event/up\n{\"y\":2}\n");
        // The whole log is the failure message, so a mismatch shows what was actually written.
        assertTrue(session >= 0 && v3 > session && v4 > session, logged);

        assertEquals("MQTT logger stopped successfully", rest.postForObject("/api/mqtt/stop", null, String.class));
        assertEquals(false, rest.getForObject("/api/mqtt/status", Boolean.class));
        assertTrue(Files.readString(log).contains("===== MQTT Logger Session Ended ====="));
        stomp.disconnect();
    }

    @Test
    void emptyTopicListSubscribesTheDefaults() throws Exception {
        start(List.of());
        // The four default filters come back in this order when an empty list is given.
        assertEquals(List.of("application/+/device/+/event/#", "application/+/device/+/command/down",
                "command/down/#", "event/#"), topics());
    }

    @Test
    void startWhileRunningChangesNothing() throws Exception {
        start(List.of("application/#"));
        // A start while running still reports success, but it keeps the first topic list.
        assertEquals("MQTT logger started successfully", start(List.of("chirpstack/#")));
        assertEquals(List.of("application/#"), topics());
    }

    @Test
    void subscribesAgainWhenTheBrokerComesBack() throws Exception {
        start(List.of("application/#"));
        broker.stopServer();
        // Stopping the broker drops the connection, and the status must fall to false before the
        // broker restarts.
        awaitStatus(false);
        broker.startServer(brokerConfig);
        awaitStatus(true);

        // A true status alone does not prove the subscription came back. The message published
        // after the restart must reach the log, which is polled up to 50 times with 100 ms pauses.
        publish("application/3/device/ghi/event/up", "{\"after\":\"reconnect\"}");
        for (int i = 0; i < 50 && !Files.readString(todaysLog()).contains("{\"after\":\"reconnect\"}"); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.readString(todaysLog()).contains("TOPIC: application/3/device/ghi/event/up\n{\"after\":\"reconnect\"}"));
    }

    @Test
    void stopHoldsWhileTheBrokerIsAway() throws Exception {
        // after a lost connection: no automatic reconnect
        start(List.of("application/#"));
        broker.stopServer();
        awaitStatus(false);
        rest.postForObject("/api/mqtt/stop", null, String.class);
        broker.startServer(brokerConfig);
        // Three seconds after the broker returns, the stopped logger must still report false.
        Thread.sleep(3000);
        assertEquals(false, rest.getForObject("/api/mqtt/status", Boolean.class));

        // while connects fail: no further try
        broker.stopServer();
        // No topics are given, and the broker is down, so this start keeps failing to connect
        // until the stop request below.
        rest.postForObject("/api/mqtt/start", Map.of("brokerAddress", "127.0.0.1", "brokerPort", brokerPort), String.class);
        Thread.sleep(1000);
        rest.postForObject("/api/mqtt/stop", null, String.class);
        broker.startServer(brokerConfig);
        // Six seconds without a connection after the broker restarts shows that the stop also
        // ended the connection attempts.
        Thread.sleep(6000);
        assertEquals(false, rest.getForObject("/api/mqtt/status", Boolean.class));
    }

    @Test
    void tlsWithoutCertificateCheckTakesASelfSignedBroker() throws Exception {
        // The TLS port presents the self-signed certificate, and turning the check off must still
        // let the logger connect.
        rest.postForObject("/api/mqtt/start", Map.of("brokerAddress", "127.0.0.1", "brokerPort", tlsPort,
                "useTls", true, "verifyCert", false, "topics", List.of("application/#")), String.class);
        awaitStatus(true);
    }
}
