/*
 * Connects to an MQTT broker, appends every received message to a daily log file under the user's
 * home directory, and pushes short status lines and per-message details to STOMP destinations
 * through the messaging template. startMqttListener saves the topic list and hands connecting to a
 * single background thread that retries until connected or until stopMqttListener sets
 * stopRequested. Once connected, Paho callbacks route each message through rotateLogFileIfNeeded,
 * handleIncomingMessage, writeToFile and sendMessageDetail. The flags isRunning and stopRequested,
 * the current client and the topic list are shared by the caller's thread, the retry thread and
 * the Paho callback thread.
 */
package com.selbevia.nfc.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selbevia.nfc.util.ChirpstackDTO;

import jakarta.annotation.PreDestroy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

@Service
public class ChirpStackMqttService {
    
    private static final Logger log = LoggerFactory.getLogger(ChirpStackMqttService.class);
    
    private final SimpMessagingTemplate messagingTemplate;
    /**
     * One mapper serves two steps: parsing incoming payloads and serializing MessageDetail.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * UTC wall-clock time with milliseconds and a literal Z suffix, used in file entries and in
     * the detail messages.
     */
    private final DateTimeFormatter timestampFormatter = 
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    
    private static final String SENSE_CONFIG_DIR = "Sense Config";
    
    /**
     * Replaced by a new client on every connect attempt; the callbacks and stopMqttListener act on
     * whichever client was assigned last.
     */
    private MqttClient mqttClient;
    /**
     * Set only after a successful connect or resubscribe, so it stays false while the background
     * loop is still retrying.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Cleared at each start and set by stop; it ends the retry loop and keeps connectComplete from
     * resubscribing.
     */
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    private ExecutorService executorService;
    /**
     * Cleared and refilled on each start, then read again by connectComplete after an automatic
     * reconnect.
     */
    private List<String> subscribedTopics = new ArrayList<>();
    private String currentLogFilePath;
    
    /**
     * A single-thread executor makes queued connect tasks run one after another. The log path only
     * names a file; the directory is created right after it.
     */
    public ChirpStackMqttService(SimpMessagingTemplate messagingTemplate) {
        this.messagingTemplate = messagingTemplate;
        this.executorService = Executors.newSingleThreadExecutor();
        this.currentLogFilePath = getTodayLogFilePath();
        ensureSenseConfigDirectory();
    }
    

    private String getSenseConfigDirectory() {
        String userHome = System.getProperty("user.home");
        return userHome + File.separator + SENSE_CONFIG_DIR;
    }
    
  
    /**
     * Creates the directory only when it is missing. A failure is only logged, and writeToFile
     * calls this again after a write error.
     */
    private void ensureSenseConfigDirectory() {
        String senseConfigDir = getSenseConfigDirectory();
        File dir = new File(senseConfigDir);
        
        if (!dir.exists()) {
            boolean created = dir.mkdirs();
            if (created) {
                log.info("Created Sense Config directory: {}", senseConfigDir);
                sendLogMessage("Created Sense Config directory: " + senseConfigDir);
            } else {
                log.error("Failed to create Sense Config directory: {}", senseConfigDir);
            }
        }
    }
    
  
    /**
     * The date comes from the system default zone, unlike the UTC entry timestamps, giving names
     * such as ChirpstackLog_yyyy-MM-dd.log.
     */
    private String getTodayLogFilePath() {
        String dateString = LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE);
        String fileName = "ChirpstackLog_" + dateString + ".log";
        return getSenseConfigDirectory() + File.separator + fileName;
    }
    
 
    /**
     * Synchronized because message callbacks and the start path can both call it. Only a change of
     * date changes the path string, so on the first call after midnight the file switches once and
     * a rotation notice is sent.
     */
    private synchronized void rotateLogFileIfNeeded() {
        String todayLogPath = getTodayLogFilePath();
        if (!todayLogPath.equals(currentLogFilePath)) {
            currentLogFilePath = todayLogPath;
            sendLogMessage("Log file rotated: " + new File(currentLogFilePath).getName());
        }
    }
    
    /**
     * The early return covers only a connected listener; a call made while a previous task is
     * still retrying queues a second task behind it on the single worker thread.
     */
    public synchronized void startMqttListener(ChirpstackDTO request) {
        if (isRunning.get()) {
            sendLogMessage("MQTT listener is already running");
            return;
        }
        stopRequested.set(false);

        rotateLogFileIfNeeded();
        sendLogMessage("Logging to: " + new File(currentLogFilePath).getName());
        
       
        // A null or empty topic list falls back to the four defaults.
        List<String> topicsToSubscribe = request.getTopics() != null && !request.getTopics().isEmpty() 
            ? request.getTopics() 
            : getDefaultTopics();
        
        this.subscribedTopics.clear();
        this.subscribedTopics.addAll(topicsToSubscribe);
       
        executorService.submit(() -> {
            // The delay is fixed, so each retry waits 5 seconds with no backoff.
            int retryDelay = 5;
            
            // The loop exits after a successful connect sets isRunning, or on the next check after
            // a stop request.
            while (!isRunning.get() && !stopRequested.get()) {
                try {
                    sendLogMessage("→ Connecting to " + request.getBrokerAddress() + ":" + request.getBrokerPort() + " ...");
                    
                  
                    // A fresh random client id per attempt keeps retries from colliding with an
                    // earlier session id.
                    String clientId = MqttClient.generateClientId();
                    
                  
                    MemoryPersistence persistence = new MemoryPersistence();
                    
                   
                    String brokerUrl = (request.isUseTls() ? "ssl://" : "tcp://") 
                        + request.getBrokerAddress() + ":" + request.getBrokerPort();
                    
                    mqttClient = new MqttClient(brokerUrl, clientId, persistence);
                    
                    
                    MqttConnectOptions options = new MqttConnectOptions();
                    // Automatic reconnect lets Paho restore a lost link without this loop, and the
                    // clean session means the broker forgets subscriptions, which is why
                    // connectComplete resubscribes.
                    options.setAutomaticReconnect(true);
                    options.setCleanSession(true);
                    options.setConnectionTimeout(30);
                    options.setKeepAliveInterval(60);
                    
                   
                    // Credentials are set only when auth is on and the username is non-empty; a
                    // null password leaves only the username set.
                    if (request.isUseAuth() && request.getUsername() != null && !request.getUsername().isEmpty()) {
                        options.setUserName(request.getUsername());
                        if (request.getPassword() != null) {
                            options.setPassword(request.getPassword().toCharArray());
                        }
                    }

                    // Hostname verification is turned off only when TLS is used and verifyCert is
                    // false.
                    if (request.isUseTls() && !request.isVerifyCert()) {
                        options.setHttpsHostnameVerificationEnabled(false);
                        // Certificate checks are off too, so a self-signed broker certificate is taken
                        SSLContext sslContext = SSLContext.getInstance("TLS");
                        sslContext.init(null, new TrustManager[] { new X509TrustManager() {
                            @Override
                            public void checkClientTrusted(X509Certificate[] chain, String authType) {
                            }

                            @Override
                            public void checkServerTrusted(X509Certificate[] chain, String authType) {
                            }

                            @Override
                            public X509Certificate[] getAcceptedIssuers() {
                                return new X509Certificate[0];
                            }
                        } }, null);
                        options.setSocketFactory(sslContext.getSocketFactory());
                    }
                    
                  
                    mqttClient.setCallback(new MqttCallbackExtended() {
                        @Override
                        public void connectionLost(Throwable cause) {
                            // By this point the retry loop has already exited, so recovery depends
                            // on Paho's automatic reconnect followed by connectComplete.
                            sendLogMessage("⚠ Unexpected disconnection: " + cause.getMessage());
                            isRunning.set(false);
                        }

                        // The session is clean, so after an automatic reconnect the topics are
                        // subscribed again
                        @Override
                        public void connectComplete(boolean reconnect, String serverURI) {
                            // The first connect also lands here with reconnect false; its
                            // subscriptions are made after connect() returns in the loop below.
                            if (!reconnect || stopRequested.get()) {
                                return;
                            }
                            try {
                                for (String topic : subscribedTopics) {
                                    mqttClient.subscribe(topic);
                                    sendLogMessage("✓ Subscribed: " + topic);
                                }
                                isRunning.set(true);
                                sendLogMessage("✓ Reconnected to MQTT broker.");
                            } catch (MqttException e) {
                                log.error("MQTT resubscribe failed", e);
                            }
                        }
                        
                        @Override
                        public void messageArrived(String topic, MqttMessage message) {
                            // Rotating here means the first message after the date changes lands
                            // in the new day's file.
                            rotateLogFileIfNeeded();
                            handleIncomingMessage(topic, message);
                        }
                        
                        @Override
                        public void deliveryComplete(IMqttDeliveryToken token) {
                        
                        }
                    });
                    
                 
                    mqttClient.connect(options);
                    
                    if (mqttClient.isConnected()) {
                        isRunning.set(true);
                        sendLogMessage("✓ Connected to MQTT broker.");
                        
                       
                        // Subscribing after the connect, inside the try, means a failed subscribe
                        // goes through the same close-and-retry path as a failed connect.
                        for (String topic : subscribedTopics) {
                            mqttClient.subscribe(topic);
                            sendLogMessage("✓ Subscribed: " + topic);
                        }
                        
                        sendLogMessage("Log file: " + currentLogFilePath);
                        sendLogMessage("Listening for MQTT messages...\n");
                        
                        // The header is the first text of the session written to the file; each
                        // line takes its own timestamp call.
                        String sessionStart = String.format(
                            "[%s] ===== MQTT Logger Session Started =====\n" +
                            "[%s] Broker: %s:%d\n" +
                            "[%s] Log File: %s\n\n",
                            timestampFormatter.format(Instant.now()),
                            timestampFormatter.format(Instant.now()),
                            request.getBrokerAddress(),
                            request.getBrokerPort(),
                            timestampFormatter.format(Instant.now()),
                            currentLogFilePath
                        );
                        writeToFile(sessionStart);
                    }
                    
                } catch (MqttException | GeneralSecurityException e) {
                    // A failure after the connect, such as a subscribe, is retried as well
                    isRunning.set(false);
                    sendLogMessage("✗ Connection failed: " + e.getMessage());
                    sendLogMessage("→ Retrying in " + retryDelay + " seconds...");
                    log.error("MQTT connection failed", e);
                    // The failed client is closed before the next try makes a new one
                    try {
                        if (mqttClient.isConnected()) {
                            mqttClient.disconnect();
                        }
                        mqttClient.close();
                    } catch (MqttException ce) {
                        log.error("Error closing MQTT client", ce);
                    }
                    
                    try {
                        // Converts the seconds to milliseconds: 5 becomes 5000 ms.
                        Thread.sleep(retryDelay * 1000);
                    } catch (InterruptedException ie) {
                        // Restores the interrupt flag and ends the loop, so an interrupted worker
                        // stops retrying.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        });
    }
    
  
    private void handleIncomingMessage(String topic, MqttMessage message) {
        String timestamp = timestampFormatter.format(Instant.now());
        // Bytes are decoded with the platform default charset.
        String payload = new String(message.getPayload());
        
       
        String version;
        // The version is chosen by topic prefix: "application/1/device/abc/event/up" gives v3,
        // "chirpstack/..." gives v4, and messages from the default "event/#" pattern give unknown.
        if (topic.startsWith("chirpstack/")) {
            version = "v4";
        } else if (topic.startsWith("application/")) {
            version = "v3";
        } else {
            version = "unknown";
        }
        
       
        // The file entry holds the full payload, unlike the one-line display message below.
        String logEntry = String.format(
            "[%s] VERSION: %s\nTOPIC: %s\n%s\n\n",
            timestamp, version, topic, payload
        );
        
       
        writeToFile(logEntry);
        
        String displayMessage = String.format("[%s] [%s] %s", timestamp, version, topic);
        sendLogMessage(displayMessage);
       
        sendMessageDetail(topic, payload, version, timestamp);
    }
    
 
    /**
     * Appends to the current file; on an IOException the directory is recreated and the write is
     * tried exactly once more before the entry is dropped with only a log line.
     */
    private void writeToFile(String logEntry) {
       
        rotateLogFileIfNeeded();
        
        try (FileWriter fw = new FileWriter(currentLogFilePath, true);
             PrintWriter pw = new PrintWriter(fw)) {
            pw.print(logEntry);
        } catch (IOException e) {
            log.error("Failed to write to log file: {}", currentLogFilePath, e);
         
            ensureSenseConfigDirectory();
            try (FileWriter fw = new FileWriter(currentLogFilePath, true);
                 PrintWriter pw = new PrintWriter(fw)) {
                pw.print(logEntry);
            } catch (IOException e2) {
                log.error("Still failed to write to log file after retry", e2);
            }
        }
    }
    
    /**
     * Every status line goes to the fixed destination /topic/logs.
     */
    private void sendLogMessage(String message) {
        messagingTemplate.convertAndSend("/topic/logs", message);
    }
    
    /**
     * Any failure here is logged and swallowed, so a bad payload never breaks message handling.
     */
    private void sendMessageDetail(String topic, String payload, String version, String timestamp) {
        try {
            Object jsonPayload = payload;
            try {
                // A JSON payload becomes a nested structure in the detail message: the text
                // {"a":1} is sent as an object and 42 as a number. Text such as hello fails to
                // parse and stays a string.
                jsonPayload = objectMapper.readValue(payload, Object.class);
            } catch (Exception e) {
                // Not JSON; keep the raw payload text
            }
            
            String detailMessage = objectMapper.writeValueAsString(
                new MessageDetail(timestamp, version, topic, jsonPayload)
            );
            messagingTemplate.convertAndSend("/topic/message-details", detailMessage);
        } catch (Exception e) {
            log.error("Error sending message detail", e);
        }
    }
    
    /**
     * Synchronized with start. The flag is set first so a sleeping retry loop ends at its next
     * check and connectComplete skips resubscribing.
     */
    public synchronized void stopMqttListener() {
        stopRequested.set(true);
        // The session-end footer is written only when connected, and before the disconnect.
        if (mqttClient != null && mqttClient.isConnected()) {
            try {
                String sessionEnd = String.format(
                    "[%s] ===== MQTT Logger Session Ended =====\n\n",
                    timestampFormatter.format(Instant.now())
                );
                writeToFile(sessionEnd);
                
                mqttClient.disconnect();
                mqttClient.close();
                sendLogMessage("✓ Disconnected from MQTT broker");
                sendLogMessage("Log file saved: " + new File(currentLogFilePath).getName());
            } catch (MqttException e) {
                log.error("Error disconnecting MQTT client", e);
            }
        } else if (mqttClient != null) {
            // A failing connect or a lost connection's automatic reconnects end with the client
            try {
                mqttClient.close();
            } catch (MqttException e) {
                log.error("Error closing MQTT client", e);
            }
        }
        // Cleared in every branch, so the next start is not turned away.
        isRunning.set(false);
    }
    
    public boolean isRunning() {
        return isRunning.get();
    }
    
    /**
     * Returns the same list instance that startMqttListener clears and refills, not a copy.
     */
    public List<String> getSubscribedTopics() {
        return subscribedTopics;
    }
    

    /**
     * In MQTT filters + matches one topic level and # matches all remaining levels; the first two
     * patterns are ChirpStack v3 application topics.
     */
    private List<String> getDefaultTopics() {
        List<String> defaults = new ArrayList<>();
        defaults.add("application/+/device/+/event/#");
        defaults.add("application/+/device/+/command/down");
        defaults.add("command/down/#");
        defaults.add("event/#");
        return defaults;
    }
    
    /**
     * shutdown lets a task that is already running finish without interrupting it; the stop flag
     * set just before ends its retry loop.
     */
    @PreDestroy
    public void cleanup() {
        stopMqttListener();
        if (executorService != null) {
            executorService.shutdown();
        }
    }
    

    /**
     * Jackson serializes these public fields by name into the JSON sent to /topic/message-details.
     */
    private static class MessageDetail {
        public String timestamp;
        public String version;
        public String topic;
        public Object payload;
        
        public MessageDetail(String timestamp, String version, String topic, Object payload) {
            this.timestamp = timestamp;
            this.version = version;
            this.topic = topic;
            this.payload = payload;
        }
    }
}
