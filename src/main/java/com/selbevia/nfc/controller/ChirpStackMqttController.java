/*
 * Lets HTTP clients start, stop and inspect an MQTT listener that lives in ChirpStackMqttService;
 * the controller only delegates to it. Start takes its settings as a ChirpstackDTO body. Start and
 * stop log any exception with its stack trace and return 400 carrying the exception message.
 * Status and topics pass the service's current values through unchanged.
 */
package com.selbevia.nfc.controller;

import com.selbevia.nfc.service.ChirpStackMqttService;
import com.selbevia.nfc.util.ChirpstackDTO;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/mqtt")
public class ChirpStackMqttController {
    
    private static final Logger log = LoggerFactory.getLogger(ChirpStackMqttController.class);
    private final ChirpStackMqttService mqttService;
    
    /**
     * Constructor injection keeps the service reference final, so every request goes to the same
     * listener state.
     */
    public ChirpStackMqttController(ChirpStackMqttService mqttService) {
        this.mqttService = mqttService;
    }
    
    @PostMapping("/start")
    public ResponseEntity<String> startMqttLogger(@RequestBody ChirpstackDTO request) {
        try {
            // Any exception from the service while connecting or subscribing ends in the catch
            // below, so the client sees 400 and not a 500.
            mqttService.startMqttListener(request);
            return ResponseEntity.ok("MQTT logger started successfully");
        } catch (Exception e) {
            log.error("Failed to start MQTT logger", e);
            return ResponseEntity.badRequest().body("Failed to start: " + e.getMessage());
        }
    }
    
    @PostMapping("/stop")
    public ResponseEntity<String> stopMqttLogger() {
        try {
            mqttService.stopMqttListener();
            return ResponseEntity.ok("MQTT logger stopped successfully");
        } catch (Exception e) {
            log.error("Failed to stop MQTT logger", e);
            return ResponseEntity.badRequest().body("Failed to stop: " + e.getMessage());
        }
    }
    
    @GetMapping("/status")
    public ResponseEntity<Boolean> getMqttStatus() {
        // Reports whatever the service holds at this moment, so it can change between a start call
        // and this query.
        return ResponseEntity.ok(mqttService.isRunning());
    }
    
    @GetMapping("/topics")
    public ResponseEntity<List<String>> getSubscribedTopics() {
        return ResponseEntity.ok(mqttService.getSubscribedTopics());
    }
}
