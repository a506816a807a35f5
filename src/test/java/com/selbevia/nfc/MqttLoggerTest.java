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
    private static final Server broker = new Server();
    private static int brokerPort;

    @Autowired
    private TestRestTemplate rest;

    @LocalServerPort
    private int port;

    @BeforeAll
    static void startBroker() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            brokerPort = socket.getLocalPort();
        }
        Properties config = new Properties();
        config.setProperty(IConfig.HOST_PROPERTY_NAME, "127.0.0.1");
        config.setProperty(IConfig.PORT_PROPERTY_NAME, String.valueOf(brokerPort));
        config.setProperty(IConfig.WEB_SOCKET_PORT_PROPERTY_NAME, "disabled");
        config.setProperty(IConfig.PERSISTENCE_ENABLED_PROPERTY_NAME, "false");
        config.setProperty(IConfig.ALLOW_ANONYMOUS_PROPERTY_NAME, "true");
        // no telemetry: the broker sends nothing off this machine
        config.setProperty(IConfig.ENABLE_TELEMETRY_NAME, "false");
        broker.startServer(new MemoryConfig(config));
    }

    @AfterAll
    static void stopBroker() {
        broker.stopServer();
    }

    @AfterEach
    void stopLogger() {
        rest.postForObject("/api/mqtt/stop", null, String.class);
    }

    private String start(List<String> topics) throws Exception {
        String answer = rest.postForObject("/api/mqtt/start",
                Map.of("brokerAddress", "127.0.0.1", "brokerPort", brokerPort, "topics", topics), String.class);
        for (int i = 0; i < 100 && !rest.getForObject("/api/mqtt/status", Boolean.class); i++) {
            Thread.sleep(100);
        }
        assertEquals(true, rest.getForObject("/api/mqtt/status", Boolean.class));
        return answer;
    }

    private List<?> topics() {
        return rest.getForObject("/api/mqtt/topics", List.class);
    }

    @Test
    void logsEveryMessageToTheDaysFileAndToStomp() throws Exception {
        Path log = Paths.get(System.getProperty("user.home"), "Sense Config", "ChirpstackLog_" + LocalDate.now() + ".log");
        Files.deleteIfExists(log);

        BlockingQueue<String> details = new LinkedBlockingQueue<>();
        WebSocketStompClient stompClient = new WebSocketStompClient(new StandardWebSocketClient());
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

        MqttClient publisher = new MqttClient("tcp://127.0.0.1:" + brokerPort, "test-publisher", new MemoryPersistence());
        publisher.connect();
        publisher.publish("application/1/device/abc/event/up", "{\"x\":1}".getBytes(), 1, false);
        publisher.publish("chirpstack/1/device/def/event/up", "{\"y\":2}".getBytes(), 1, false);
        publisher.disconnect();
        publisher.close();

        Map<Object, Map<?, ?>> byTopic = new HashMap<>();
        for (int i = 0; i < 2; i++) {
            String detail = details.poll(10, TimeUnit.SECONDS);
            assertNotNull(detail);
            Map<?, ?> message = new ObjectMapper().readValue(detail, Map.class);
            byTopic.put(message.get("topic"), message);
        }
        Map<?, ?> v3Detail = byTopic.get("application/1/device/abc/event/up");
        assertEquals("v3", v3Detail.get("version"));
        assertEquals(Map.of("x", 1), v3Detail.get("payload"));
        assertEquals("v4", byTopic.get("chirpstack/1/device/def/event/up").get("version"));

        String logged = Files.readString(log);
        int session = logged.indexOf("===== MQTT Logger Session Started =====");
        int v3 = logged.indexOf("VERSION: v3\nTOPIC: application/1/device/abc/event/up\n{\"x\":1}\n");
        int v4 = logged.indexOf("VERSION: v4\nTOPIC: chirpstack/1/device/def/event/up\n{\"y\":2}\n");
        assertTrue(session >= 0 && v3 > session && v4 > session, logged);

        assertEquals("MQTT logger stopped successfully", rest.postForObject("/api/mqtt/stop", null, String.class));
        assertEquals(false, rest.getForObject("/api/mqtt/status", Boolean.class));
        assertTrue(Files.readString(log).contains("===== MQTT Logger Session Ended ====="));
        stomp.disconnect();
    }

    @Test
    void emptyTopicListSubscribesTheDefaults() throws Exception {
        start(List.of());
        assertEquals(List.of("application/+/device/+/event/#", "application/+/device/+/command/down",
                "command/down/#", "event/#"), topics());
    }

    @Test
    void startWhileRunningChangesNothing() throws Exception {
        start(List.of("application/#"));
        assertEquals("MQTT logger started successfully", start(List.of("chirpstack/#")));
        assertEquals(List.of("application/#"), topics());
    }
}
