/*
 * Turns JSON write requests into device writes through writer beans and reports the outcome, the
 * messages the writer emitted, and a CRC picked out of those messages. Each write endpoint builds
 * per-request state (a response map, a log buffer and a one-element CRC holder), installs a
 * message callback on the shared writer bean, runs the write, and then builds a success response
 * or a 400. The three write endpoints are synchronized on this controller, so the callback
 * installed by one request cannot be swapped by another before its write finishes. QC toggles
 * forward an enabled flag to QC services, and metric resets build a fresh writer for each call.
 */
package com.selbevia.nfc.controller;

import com.selbevia.nfc.WriteKeys;
import com.selbevia.nfc.assetplus.AssetPlusQC;
import com.selbevia.nfc.assetplus.SenseAssetPlusWriter;
import com.selbevia.nfc.callbutton.CallButtonQC;
import com.selbevia.nfc.callbutton.IndustrialCallButtonWriter;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/write")
@CrossOrigin(origins = "*")
public class WriteController {

    /**
     * Shared writer whose message callback is replaced at the start of every asset write, which is
     * why that endpoint is synchronized.
     */
    private final SenseAssetPlusWriter senseAssetPlusWriter;
    private final IndustrialCallButtonWriter callButtonWriter;
    private final WriteKeys writeKeys;
    
    /**
     * Assigned in the constructor, and the annotation also makes the container inject it as a
     * field after construction.
     */
    @Autowired
    private AssetPlusQC assetPlusQC;
    
    @Autowired
    private CallButtonQC callButtonQC;
    
    public WriteController(SenseAssetPlusWriter senseAssetPlusWriter, IndustrialCallButtonWriter callButtonWriter, WriteKeys writeKeys, AssetPlusQC assetPlusQC, CallButtonQC callButtonQC) {
        this.senseAssetPlusWriter = senseAssetPlusWriter;
        this.callButtonWriter = callButtonWriter;
        this.writeKeys = writeKeys;
        this.assetPlusQC = assetPlusQC;
        this.callButtonQC = callButtonQC;
    }
    
    @PostMapping("/sense-asset")
    public synchronized ResponseEntity<?> writeSenseAsset(@RequestBody Map<String, Object> configData) {
        System.out.println("Write Sense Asset request received");
        System.out.println("Data: " + configData);
        
        Map<String, Object> response = new HashMap<>();
        StringBuilder logMessages = new StringBuilder();
        // A one-element array, because the lambda below may only capture effectively final locals
        // but must hand the CRC it finds back to this method.
        final String[] crcValue = new String[1];
        
        try {
            // Convert to Map<String, String>
            Map<String, String> stringConfig = new HashMap<>();
            
            // Drops any key equal to "CRC" in any letter case, and any null value, then
            // stringifies the rest; for example {"crc":"AB12","interval":60,"name":null} becomes
            // {"interval":"60"}.
            for (Map.Entry<String, Object> entry : configData.entrySet()) {
                String key = entry.getKey();
                
                if (!key.equalsIgnoreCase("CRC") && entry.getValue() != null) {
                    stringConfig.put(key, entry.getValue().toString());
                }
            }
                       
            // Collect writer messages and pick up the CRC from them
            senseAssetPlusWriter.setMessageCallback((type, message) -> {
                // Every writer message is prefixed with its type, printed, and kept in the buffer,
                // so the client receives the full write log even on failure.
                String logMessage = "[" + type + "] " + message;
                System.out.println(logMessage);
                logMessages.append(logMessage).append("\n");
                
                // The contains check is case-sensitive, so only messages with an upper-case "CRC",
                // or messages typed exactly "crc", are parsed. A later match overwrites an earlier
                // one, so the last CRC-bearing message decides the value.
                if (message.contains("CRC") || type.equals("crc")) {
                    extractCRC(message, type, crcValue);
                }
            });
            
            // The callback must be set before this call, since messages are only captured while
            // the write runs. A false result and a thrown exception both end in a 400.
            boolean success = senseAssetPlusWriter.writeConfiguration(stringConfig);
            
            if (success) {
                response.put("status", "success");
                response.put("message", "Configuration written successfully");
                response.put("log", logMessages.toString());
                
                // On success the "CRC" key is always present, set to an empty string when no
                // message yielded one, so clients can read it without a null check.
                if (crcValue[0] != null && !crcValue[0].isEmpty()) {
                    response.put("CRC", crcValue[0]);
                    System.out.println("✓ CRC added to response: " + crcValue[0]);
                } else {
                    response.put("CRC", "");
                    System.out.println("⚠️ No CRC captured in response");
                }
                
                // Echoes the converted map, so the client sees exactly the strings sent to the
                // writer, minus any CRC field and null entries.
                response.put("writtenData", stringConfig);
                return ResponseEntity.ok(response);
            } else {
                response.put("status", "error");
                response.put("message", "Failed to write configuration");
                response.put("log", logMessages.toString());
                return ResponseEntity.badRequest().body(response);
            }
            
        } catch (Exception e) {
            // The exception message and the log gathered up to the failure both go back to the
            // client, so partial progress remains visible.
            System.err.println("Write error: " + e.getMessage());
            e.printStackTrace();
            response.put("status", "error");
            response.put("message", "Write failed: " + e.getMessage());
            response.put("log", logMessages.toString());
            return ResponseEntity.badRequest().body(response);
        }
    }
    
    /**
     * Mirrors the asset write step for step but drives the call-button writer bean. Because it
     * shares the controller's lock, it also waits for any asset or key write that is in progress.
     */
    @PostMapping("/industrial-call-button")
    public synchronized ResponseEntity<?> writeIndustrialCallButton(@RequestBody Map<String, Object> configData) {
        System.out.println("Write Sense Asset request received");
        System.out.println("Data: " + configData);
        
        Map<String, Object> response = new HashMap<>();
        StringBuilder logMessages = new StringBuilder();
        final String[] crcValue = new String[1];
        
        try {
            // Convert to Map<String, String>
            Map<String, String> stringConfig = new HashMap<>();
            
            for (Map.Entry<String, Object> entry : configData.entrySet()) {
                String key = entry.getKey();
                
                if (!key.equalsIgnoreCase("CRC") && entry.getValue() != null) {
                    stringConfig.put(key, entry.getValue().toString());
                }
            }
                       
            // Collect writer messages and pick up the CRC from them
            callButtonWriter.setMessageCallback((type, message) -> {
                String logMessage = "[" + type + "] " + message;
                System.out.println(logMessage);
                logMessages.append(logMessage).append("\n");
                
                if (message.contains("CRC") || type.equals("crc")) {
                    extractCRC(message, type, crcValue);
                }
            });
            
            // Same outcome rules as the asset write: false gives 400 with the log, true gives 200
            // with the CRC and the written data.
            boolean success = callButtonWriter.writeConfiguration(stringConfig);
            
            if (success) {
                response.put("status", "success");
                response.put("message", "Configuration written successfully");
                response.put("log", logMessages.toString());
                
                if (crcValue[0] != null && !crcValue[0].isEmpty()) {
                    response.put("CRC", crcValue[0]);
                    System.out.println("✓ CRC added to response: " + crcValue[0]);
                } else {
                    response.put("CRC", "");
                    System.out.println("⚠️ No CRC captured in response");
                }
                
                response.put("writtenData", stringConfig);
                return ResponseEntity.ok(response);
            } else {
                response.put("status", "error");
                response.put("message", "Failed to write configuration");
                response.put("log", logMessages.toString());
                return ResponseEntity.badRequest().body(response);
            }
            
        } catch (Exception e) {
            System.err.println("Write error: " + e.getMessage());
            e.printStackTrace();
            response.put("status", "error");
            response.put("message", "Write failed: " + e.getMessage());
            response.put("log", logMessages.toString());
            return ResponseEntity.badRequest().body(response);
        }
    }


    /**
     * Writes LoRa and BLE identifiers through WriteKeys. Unlike the other writes, the CRC can
     * arrive through two callbacks.
     */
    @PostMapping("/keys")
    public synchronized ResponseEntity<?> writeKeys(@RequestBody Map<String, Object> keysData) {
        System.out.println("Write Keys request received");
        // Only the field names are logged so the app key stays out of the output
        System.out.println("Data: " + keysData.keySet());

        Map<String, Object> response = new HashMap<>();
        StringBuilder logMessages = new StringBuilder();
        final String[] crcValue = new String[1];

        try {
            // Missing or null fields become empty strings, so writeConfiguration always receives
            // four non-null arguments. A value that is not a string, such as a number, is
            // converted with toString.
            String loraAppKey = keysData.get("loraAppKey") != null ? keysData.get("loraAppKey").toString() : "";
            String loraDevEUI = keysData.get("loraDevEUI") != null ? keysData.get("loraDevEUI").toString() : "";
            String loraJoinEUI = keysData.get("loraJoinEUI") != null ? keysData.get("loraJoinEUI").toString() : "";
            String bleMacAddress = keysData.get("bleMacAddress") != null ? keysData.get("bleMacAddress").toString() : "";

            // This callback can only infer a CRC by pattern-matching message text.
            writeKeys.setMessageCallback((type, message) -> {
                String logMessage = "[" + type + "] " + message;
                System.out.println(logMessage);
                logMessages.append(logMessage).append("\n");
                
                if (message.contains("CRC") || type.equals("crc")) {
                    extractCRC(message, type, crcValue);
                }
            });
            
            // This callback receives the CRC value directly and stores it without any format
            // check. Whichever of the two callbacks fires last wins.
            writeKeys.setCrcCallback((type, value) -> {
                String logMessage = "[CRC] " + value;
                System.out.println(logMessage);
                logMessages.append(logMessage).append("\n");
                crcValue[0] = value;
            });

            boolean success = writeKeys.writeConfiguration(loraAppKey, loraDevEUI, loraJoinEUI, bleMacAddress);

            if (success) {
                response.put("status", "success");
                response.put("message", "Keys written successfully");
                response.put("log", logMessages.toString());

                if (crcValue[0] != null && !crcValue[0].isEmpty()) {
                    response.put("CRC", crcValue[0]);
                    System.out.println("✓ CRC added to response: " + crcValue[0]);
                } else {
                    response.put("CRC", "");
                    System.out.println("⚠️ No CRC captured in response");
                }

                // Lists only the fields that were non-empty, and puts a placeholder in place of
                // the app key so it is not echoed back. For example, sending only loraDevEUI
                // yields writtenData {"loraDevEUI": value}.
                Map<String, String> writtenData = new HashMap<>();
                if (!loraAppKey.isEmpty()) writtenData.put("loraAppKey", "*** (hidden)");
                if (!loraDevEUI.isEmpty()) writtenData.put("loraDevEUI", loraDevEUI);
                if (!loraJoinEUI.isEmpty()) writtenData.put("loraJoinEUI", loraJoinEUI);
                if (!bleMacAddress.isEmpty()) writtenData.put("bleMacAddress", bleMacAddress);
                response.put("writtenData", writtenData);

                return ResponseEntity.ok(response);
            } else {
                response.put("status", "error");
                response.put("message", "Failed to write keys");
                response.put("log", logMessages.toString());
                return ResponseEntity.badRequest().body(response);
            }

        } catch (Exception e) {
            System.err.println("Write keys error: " + e.getMessage());
            e.printStackTrace();
            response.put("status", "error");
            response.put("message", "Write failed: " + e.getMessage());
            response.put("log", logMessages.toString());
            return ResponseEntity.badRequest().body(response);
        }
    }

    /**
     * Not synchronized, so it can run at the same time as a write. It returns the QC service's map
     * as is.
     */
    @PostMapping("/toggle-assetplusqc")
    public ResponseEntity<?> toggleAssetPlusQC(@RequestBody Map<String, Object> qcData) {
        System.out.println("QC Toggle request received: " + qcData);

        Map<String, Object> response = new HashMap<>();

        try {
            // A missing key gives null and the "Missing 'enabled'" 400 below. A non-Boolean value
            // such as the string "true" throws ClassCastException, which the catch turns into a
            // "QC toggle failed" 400.
            Boolean enabled = (Boolean) qcData.get("enabled");

            if (enabled == null) {
                response.put("status", "error");
                response.put("message", "Missing 'enabled' parameter");
                return ResponseEntity.badRequest().body(response);
            }

            // The service's result is returned with 200 whatever status it contains, so failure
            // reporting here rests on that map.
            Map<String, Object> qcResult = assetPlusQC.writeQCMode(enabled);
            return ResponseEntity.ok(qcResult);

        } catch (Exception e) {
            System.err.println("QC toggle error: " + e.getMessage());
            e.printStackTrace();
            response.put("status", "error");
            response.put("message", "QC toggle failed: " + e.getMessage());
            return ResponseEntity.badRequest().body(response);
        }
    }

    @PostMapping("/toggle-callbuttonqc")
    public ResponseEntity<?> toggleCallButtonQC(@RequestBody Map<String, Object> qcData) {
        System.out.println("Call Button QC Toggle request received: " + qcData);

        Map<String, Object> response = new HashMap<>();

        try {
            // Same cast-and-null handling as the asset toggle: a missing flag gives 400, and a
            // wrongly typed flag fails in the catch.
            Boolean enabled = (Boolean) qcData.get("enabled");

            if (enabled == null) {
                response.put("status", "error");
                response.put("message", "Missing 'enabled' parameter");
                return ResponseEntity.badRequest().body(response);
            }

            Map<String, Object> qcResult = callButtonQC.writeQCMode(enabled);
            return ResponseEntity.ok(qcResult);

        } catch (Exception e) {
            System.err.println("QC toggle error: " + e.getMessage());
            e.printStackTrace();
            response.put("status", "error");
            response.put("message", "QC toggle failed: " + e.getMessage());
            return ResponseEntity.badRequest().body(response);
        }
    }
    /**
     * Unlike the writes, this reports failure with 500 and includes no message log.
     */
    @PostMapping("/reset-assetplus-metrics")
    public ResponseEntity<Map<String, Object>> resetAssetPlusMetrics() {
        Map<String, Object> response = new HashMap<>();
        
        try {
            // A new writer is built for this call rather than the injected bean, so setting its
            // callback cannot disturb a write in progress on the shared writer.
            SenseAssetPlusWriter writer = new SenseAssetPlusWriter();
            writer.setMessageCallback((type, message) -> {
                System.out.println("[" + type + "] " + message);
            });
            
            boolean success = writer.resetDeviceMetrics();
            
            if (success) {
                response.put("status", "success");
                response.put("message", "Device metrics reset successfully");
                return ResponseEntity.ok(response);
            } else {
                response.put("status", "error");
                response.put("message", "Failed to reset device metrics");
                // A false result from the reset is treated as a server-side failure, hence 500 and
                // not 400.
                return ResponseEntity.status(500).body(response);
            }
            
        } catch (Exception e) {
            response.put("status", "error");
            response.put("message", e.getMessage());
            return ResponseEntity.status(500).body(response);
        }
    }
    
    @PostMapping("/reset-callbutton-metrics")
    public ResponseEntity<Map<String, Object>> resetCallButtonMetrics() {
        Map<String, Object> response = new HashMap<>();
        
        try {
            // A fresh call-button writer per request, so this reset uses no shared callback state
            // and needs no lock.
            IndustrialCallButtonWriter writer = new IndustrialCallButtonWriter();
            writer.setMessageCallback((type, message) -> {
                System.out.println("[" + type + "] " + message);
            });
            
            boolean success = writer.resetDeviceMetrics();
            
            if (success) {
                response.put("status", "success");
                response.put("message", "Device metrics reset successfully");
                return ResponseEntity.ok(response);
            } else {
                response.put("status", "error");
                response.put("message", "Failed to reset device metrics");
                return ResponseEntity.status(500).body(response);
            }
            
        } catch (Exception e) {
            response.put("status", "error");
            response.put("message", e.getMessage());
            return ResponseEntity.status(500).body(response);
        }
    }
    /**
     * Helper Method - Extract CRC from messages
     */
    private void extractCRC(String message, String type, String[] crcValue) {
        try {
            // Fast path: a message typed "crc" that is exactly four characters long is taken whole
            // and upper-cased without a hex check, so "ab12" becomes "AB12".
            if (type.equals("crc") && message.length() == 4) {
                crcValue[0] = message.toUpperCase();
                return;
            }
            
            // Otherwise the first run of four hex characters in the upper-cased text is taken. For
            // "CRC: 0x1f3c" the text becomes "CRC: 0X1F3C", where "0X1F" fails on X, so the match
            // is "1F3C".
            String upperMessage = message.toUpperCase();
            Pattern hexPattern = Pattern.compile("[A-F0-9]{4}");
            Matcher matcher = hexPattern.matcher(upperMessage);
            
            if (matcher.find()) {
                String foundHex = matcher.group();
                // A match counts only next to some CRC marker. Since upperMessage is upper-cased,
                // "crc" in any letter case satisfies the first test.
                if (upperMessage.contains("CRC") || 
                    message.contains("0x" + foundHex.toLowerCase()) ||
                    message.contains("CRC=")) {
                    // When no match is found or no marker is present, the holder keeps any value
                    // stored by an earlier message.
                    crcValue[0] = foundHex;
                }
            }
        } catch (Exception e) {
            // A parsing error is only printed. The write continues, and the CRC keeps its previous
            // value.
            System.err.println("Error extracting CRC: " + e.getMessage());
        }
    }
}
