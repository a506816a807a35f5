/*
 * Reads a tag's stored configuration and usage counters through a PC/SC reader (javax.smartcardio)
 * and returns them as a map of labelled strings. readConfiguration runs the session: it picks a
 * terminal through NFCUtils, waits for a tag, connects, reads the UID, then calls readFullMemory
 * to fetch blocks 0x00–0x4F as hex strings keyed by two-digit block number, and hands that map to
 * parseMemory, which decodes fields into the result map. The card and channel fields carry the
 * open connection between these calls, so readFullMemory only works after readConfiguration has
 * set channel. Failures are reported as an "error" entry in the returned map, not thrown to the
 * caller.
 */
package com.selbevia.nfc.callbutton;

import com.selbevia.nfc.util.BlockRange;
import com.selbevia.nfc.util.NFCUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.springframework.stereotype.Component;

/**
 * Spring bean; card and channel are instance state written by readConfiguration and read by
 * readFullMemory, so one instance holds one reader session at a time.
 */
@Component
public class IndustrialCallButtonReader {
    /**
     * Connection opened in readConfiguration; the failure path disconnects it and sets it back to
     * null.
     */
    private Card card;
    /**
     * Basic channel of the connected card, used for the UID read and every block read.
     */
    private CardChannel channel;
   /**
    * Helper that does terminal selection, UID and block reads, and all value decoding below.
    */
   NFCUtils nfcUtils = new NFCUtils();
    /**
     * Runs one read from the command line; the returned map is discarded, so the only output is
     * the console log.
     */
    public static void main(String[] args) {
        new IndustrialCallButtonReader().readConfiguration();
    }
    /**
     * An outer loop of up to three attempts surrounds the whole session. An empty terminal list, a
     * tag timeout on the first two attempts, or any exception each use up one attempt. A missing
     * terminal, the third tag timeout and a wrong device ID return at once. Success returns the
     * decoded fields plus "status" = "success".
     */
    public Map<String, String> readConfiguration() {
        Map<String, String> result = new HashMap<>();
        // One shared budget: for example, one empty terminal list followed by two failed connects
        // exhausts all three attempts.
        int maxRetries = 3;
        int retryCount = 0;
        
        while (retryCount < maxRetries) {
            try {
                TerminalFactory factory = TerminalFactory.getDefault();
                // The list is queried again on every attempt, so a reader attached during a pause
                // can be found later.
                List<CardTerminal> terminals = factory.terminals().list();
                
                // The attempt is counted, there is a 2 s pause, and then the loop restarts; after
                // the third empty list the loop ends with the generic error below.
                if (terminals.isEmpty()) {
                    System.out.println("No terminals found, retrying... (" + (retryCount + 1) + "/" + maxRetries + ")");
                    retryCount++;
                    Thread.sleep(2000); // Wait 2 seconds before retry
                    continue;
                }
                
                CardTerminal terminal = null;
                int terminalRetries = 0;
                // Up to three extra searches, 1 s apart, refreshing the list each time; these do
                // not use up outer attempts.
                while (terminal == null && terminalRetries < 3) {
                    terminal = nfcUtils.getOMNIKEYTerminal(terminals);
                    if (terminal == null) {
                        System.out.println("No OMNIKEY terminal found, refreshing list...");
                        terminals = factory.terminals().list();
                        terminalRetries++;
                        Thread.sleep(1000);
                    }
                }
                
                // Returns without any further outer retry, even when attempts remain.
                if (terminal == null) {
                    result.put("error", "No OMNIKEY terminal found after multiple attempts");
                    return result;
                }
                
                System.out.println("Using: " + terminal.getName());
                System.out.println("Please place tag on reader...");
                
                // Wait for card with timeout
                if (!terminal.waitForCardPresent(30000)) { // 30 second timeout
                    // With retryCount 0 or 1 the timeout uses up an attempt and loops with no
                    // pause, since waitForCardPresent already waited. With retryCount 2 it returns
                    // this timeout error directly instead of the generic one after the loop.
                    if (retryCount < maxRetries - 1) {
                        System.out.println("No tag detected, retrying... (" + (retryCount + 1) + "/" + maxRetries + ")");
                        retryCount++;
                        continue;
                    }
                    result.put("error", "Timeout: No tag detected after " + maxRetries + " attempts");
                    return result;
                }
                
                // Try multiple connection protocols
                card = null;
                // Tried in order; "*" leaves the choice to the terminal. A protocol whose connect
                // throws is logged and the next one is tried, so card stays null only when every
                // protocol fails.
                String[] protocols = {"T=1", "T=0", "*"};
                for (String protocol : protocols) {
                    try {
                        card = terminal.connect(protocol);
                        if (card != null) {
                            System.out.println("Connected using protocol: " + protocol);
                            break;
                        }
                    } catch (Exception e) {
                        System.out.println("Failed to connect with protocol " + protocol + ": " + e.getMessage());
                    }
                }
                
                // Handled by the outer catch: the attempt is counted and there is a 3 s pause
                // before reconnecting.
                if (card == null) {
                    throw new Exception("Failed to establish connection with any protocol");
                }
                
                // The channel must be set here, before getUID and readFullMemory use it.
                channel = card.getBasicChannel();
                System.out.println("ATR: " + nfcUtils.bytesToHex(card.getATR().getBytes()));
                
                // Read UID with retry
                String uid = null;
                int uidRetries = 0;
                // getUID is retried while it returns null or "Unknown", up to 3 times, 500 ms apart.
                while ((uid == null || uid.equals("Unknown")) && uidRetries < 3) {
                    uid = nfcUtils.getUID(channel);
                    if (uid == null || uid.equals("Unknown")) {
                        System.out.println("Failed to read UID, retrying... (" + (uidRetries + 1) + "/3)");
                        uidRetries++;
                        Thread.sleep(500);
                    }
                }
                
                // Throwing leads to a full outer retry, including a new connect.
                if (uid == null || uid.equals("Unknown")) {
                    throw new Exception("Failed to read card UID after multiple attempts");
                }
                System.out.println("UID: " + uid);
                
                // Read and parse memory with retry
                Map<String, String> memoryMap = null;
                int readRetries = 0;
                // Each retry rereads all 80 blocks from 0x00, because readFullMemory builds a new
                // map every time. A block that failed its own three tries reaches this catch as a
                // RuntimeException.
                while (memoryMap == null && readRetries < 3) {
                    try {
                        memoryMap = readFullMemory();
                    } catch (Exception e) {
                        System.out.println("Memory read failed, retrying... (" + (readRetries + 1) + "/3)");
                        readRetries++;
                        Thread.sleep(1000);
                    }
                }
                
                if (memoryMap == null) {
                    throw new Exception("Failed to read memory after multiple attempts");
                }
                
                // Fills result in place. result is created once for all attempts, so fields from
                // an attempt that later failed remain unless a later parse overwrites them.
                parseMemory(memoryMap, result);
                
                // Verify device type
                String deviceId = result.get("Device ID");
                // parseMemory sets this only from block 0x0F's entry, so a null here means that
                // entry was never decoded.
                if (deviceId == null) {
                    throw new Exception("Could not read Device ID");
                }
                System.out.println(deviceId);
                
                // ✅ validation against call button id
                if (!deviceId.trim().equals("24")) {
                    result.clear();   // 🔥 remove everything
                    result.put("error", "Wrong Device Type: " + deviceId);
                    // A mismatch clears every parsed field and returns with no retry, so the
                    // device type outcome is final for this call.
                    card.disconnect(false);
                    return result;
                }

                
                
                // Success - return result
                result.put("status", "success");
                // false disconnects without resetting the card; the card field still refers to
                // this connection afterwards.
                card.disconnect(false);
                System.out.println("Disconnected");
                
                // Print all fields returned for debugging
                System.out.println("\n=== FIELDS RETURNED BY READER ===");
                // Logs each decoded field; the "status" and "error" keys are skipped.
                for (Map.Entry<String, String> entry : result.entrySet()) {
                    if (!entry.getKey().equals("status") && !entry.getKey().equals("error")) {
                        System.out.println("  " + entry.getKey() + ": " + entry.getValue());
                        
                        // A Device ID other than the call button id aborts this attempt
                        if (entry.getKey().equals("Device ID")) {
                            if (!entry.getValue().equals("24")) {
                                result.clear();   // 🔥 remove everything 
                                throw new Exception("Wrong Device Type Selected");
                            }
                        }
                    }
                }
                // Counts only decoded fields: 40 entries plus "status" prints 40.
                System.out.println("Total fields: " + (result.size() - (result.containsKey("status") ? 1 : 0) - (result.containsKey("error") ? 1 : 0)));
                
                return result;
                
            } catch (Exception e) {
                // An interrupt stays set, so the pause before the next attempt ends the retries
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                // Every failure after the terminal lookup, including a failed block read, UID read
                // or parse error, lands here.
                System.out.println("Attempt " + (retryCount + 1) + " failed: " + e.getMessage());
                retryCount++;
                
                // The connection is dropped, and errors while disconnecting are ignored, so the
                // next attempt starts with no card or channel.
                if (card != null) {
                    try {
                        card.disconnect(false);
                    } catch (Exception ignored) {}
                    card = null;
                    channel = null;
                }
                
                // A pause happens only when attempts remain; an interrupt during the pause ends
                // the loop straight away.
                if (retryCount < maxRetries) {
                    System.out.println("Retrying in 3 seconds...");
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        
        // Reached once attempts run out through empty terminal lists or exceptions, or after an
        // interrupted pause. The error is added to any fields already in result.
        result.put("error", "Failed to read configuration after " + maxRetries + " attempts");
        return result;
    }
    /**
     * Reads the 80 blocks 0x00–0x4F one at a time through readBlock on the shared channel. Keys
     * are two-digit uppercase hex, so block 26 is stored as "1A". The LinkedHashMap keeps the read
     * order. The read is all-or-nothing: a block that fails three times throws and discards the
     * blocks already read.
     */
    private Map<String, String> readFullMemory() {
        Map<String, String> memoryMap = new LinkedHashMap<>();
        
        for (int block = 0x00; block <= 0x4F; block++) {
            String data = null;
            int retries = 0;
            
            // A null result and a thrown exception both count toward the three tries, and each is
            // followed by a 200 ms pause.
            while (data == null && retries < 3) {
                try {
                    // Read a single block as a hex string
                    data = nfcUtils.readBlock(new BlockRange(block), channel);
                    if (data == null) {
                        System.out.println("Failed to read block 0x" + String.format("%02X", block) + ", retrying... (" + (retries + 1) + "/3)");
                        retries++;
                        Thread.sleep(200);
                    }
                } catch (Exception e) {
                    System.out.println("Error reading block 0x" + String.format("%02X", block) + ": " + e.getMessage());
                    retries++;
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        // Leaving the retry loop with data still null makes the check below throw
                        // for this block.
                        break;
                    }
                }
            }
            
            if (data == null) {
                throw new RuntimeException("Failed to read block 0x" + String.format("%02X", block) + " after 3 attempts");
            }
            
            // Same key format that parseMemory looks up.
            String blockHex = String.format("%02X", block);
            memoryMap.put(blockHex, data);
            System.out.println("Read block 0x" + blockHex + ": " + data);
        }
        
        return memoryMap;
    }
    
    /**
     * Walks blocks in ascending order. Each hex string holds two characters per byte, so
     * substring(2, 4) is byte 1. Fields spread over several blocks are built up in the locals
     * below and written when their last block is reached. Any block absent from the map is
     * skipped. Parse errors such as short strings or bad hex propagate to the caller, except in
     * the CRC and counter blocks.
     */
    private void parseMemory(Map<String, String> memoryMap, Map<String, String> result) {
    	
        // Start as "" so each field can be built by appending; if a start block is missing, the
        // field is built from the later blocks only.
        String loraJoinEUI = "";
        String loraDevEUI = "";
        String loraAppKey = "";
       
        String bleMacAddress="";
        String bleName="";
        String bleRefFilterID="";
          
        for (int block = 0x00; block <= 0x4F; block++) {
            String blockHex = String.format("%02X", block);
            String data = memoryMap.get(blockHex);
            if (data == null)
                continue;
            
            // Join EUI is the hex of block 0x00 followed by block 0x01; block 0x02 is not used.
            if (block == 0x00) loraJoinEUI = data;
            if (block == 0x01) {
                loraJoinEUI += data;
                result.put("LoRa Join EUI", loraJoinEUI);
            }
            
            // App Key is blocks 0x03 to 0x06 joined in order and written when block 0x06 is
            // reached.
            if (block == 0x03) loraAppKey = data;
            if (block == 0x04) loraAppKey += data;
            if (block == 0x05) loraAppKey += data;
            if (block == 0x06) {
                loraAppKey += data;
                result.put("LoRa App Key", loraAppKey);
            }
            
            if(block == 0x07)
            {
            	// Only a byte 0 of exactly 1 gives "Enabled"; 0, 2 or any other value gives
            	// "Disabled". Byte 1 is the region code.
            	String loraStatus = nfcUtils.hexToUInt8(data.substring(0, 2)) == 1 ? "Enabled" : "Disabled";
            	result.put("LoRa Status", loraStatus);

            	String loraRegion =  nfcUtils.getLORARegionName(nfcUtils.hexToUInt8(data.substring(2, 4)));
                result.put("LoRa Region", loraRegion);
            }
            if(block == 0x08)
            {
            	// Byte 1 is shown as a decimal number, byte 2 equal to 1 enables CSMA, and byte 0
            	// is passed to getPostMovementDR as raw hex.
            	String dbr = "" + nfcUtils.hexToUInt8(data.substring(2, 4));
            	 result.put("DBR", dbr);
            	 String csma = nfcUtils.hexToUInt8(data.substring(4, 6)) == 1 ? "Enabled" : "Disabled";
            	 result.put("CSMA", csma);

            	 String postMovementDR = nfcUtils.getPostMovementDR(data.substring(0, 2));
                 result.put("Post Movement DR", postMovementDR);

            }
            if(block == 0x09)
            {
            	 // Indoor Sat Check Uplink (bit 1)
                int satCheckUplink = (nfcUtils.hexToUInt8(data.substring(0, 2)) >> 1) & 0x01;
                // For example, byte 0 "06" is 0b110; shifting right by 1 and masking gives 1, so
                // "Enabled".
                result.put("Indoor Sat Check Uplink", satCheckUplink == 1 ? "Enabled" : "Disabled");

                // LoRaJoin Check Counter
                int failedDownlinkTrigger = nfcUtils.hexToUInt8(data.substring(4, 6));
                // Byte 2 is stored as a decimal number; byte 1 is not read.
                result.put("LoRaJoin Check Counter", "" + failedDownlinkTrigger);
            }
            
            // Dev EUI is block 0x0B followed by block 0x0C.
            if (block == 0x0B) loraDevEUI = data;
            if (block == 0x0C) {
                loraDevEUI += data;
                result.put("LoRa Dev EUI", loraDevEUI);
            }
            
            if(block == 0x0D)
            {
            	// Both flags come from byte 1: bit 4 (0x10) means awake and bit 0 enables debug
            	// tones, so "11" gives Awake and Enabled.
            	String dataBytes = data.substring(2, 4);
            	int flags = nfcUtils.hexToUInt8(dataBytes);
                boolean tagStatus = ((flags & 0x10) == 0x10);
                boolean debugTones = ((flags & 0x01) == 0x01);
            	result.put("Tag Status", tagStatus ? "Awake" : "Asleep");
                result.put("Debug Tones", debugTones ? "Enabled" : "Disabled");
                
                // Maintenance Uplink Interval - byte offset 2 (bytes 4-5), upper 3 bits (bits 5-7)
                int maintenanceByte = nfcUtils.hexToUInt8(data.substring(4, 6));
                int maintenanceMetrics = (maintenanceByte >> 5) & 0x07; // Upper 3 bits
                // For example, byte 2 "A0" is 0b10100000, so 5 is stored.
                result.put("Maintenance Uplink Interval", String.valueOf(maintenanceMetrics));
            }
            
            // Byte layout of this block: byte 0 is the HW revision, byte 1 the FW revision, byte 2
            // the device ID and byte 3 the settings version.
            if(block == 0x0F) {
            	
            	// HW Revision (byte 0)
                long hwId = nfcUtils.hexToUInt8(data.substring(0, 2));
                result.put("HW Revision", "" + hwId );

                // FW Revision
                long fwId = nfcUtils.hexToUInt8(data.substring(2, 4));
                result.put("FW Revision", "" + fwId);

                // Settings Version
                int settingsVersion = nfcUtils.hexToUInt8(data.substring(6, 8));
                result.put("Settings Version", ""+settingsVersion);

                // Device ID - byte offset 2 (bytes 4-5)
                int deviceId = nfcUtils.hexToUInt8(data.substring(4, 6));
                // Stored as a decimal string; readConfiguration compares it with "24", which hex
                // byte "18" produces.
                result.put("Device ID", "" + deviceId);

            }
            
            if( block == 0x10) {
            	// Blocks shorter than 8 hex chars produce neither buzzer field.
            	if (data != null && data.length() >= 8) {

                    // Alert Buzzer Duty (bytes 0 to 3)
                    String dutyHex = data.substring(0, 4);
                    // Each field is a 16-bit value stored low byte first: "E803" is reordered to
                    // "03E8", which is 1000.
                    int duty = Integer.parseInt(
                        dutyHex.substring(2, 4) + dutyHex.substring(0, 2), 16);

                    result.put("Alert Buzzer Duty", String.valueOf(duty));

                    // Alert Buzzer Frequency On (bytes 4 to 7)
                    String freqOnHex = data.substring(4, 8);
                    int freqOn = Integer.parseInt(
                        freqOnHex.substring(2, 4) + freqOnHex.substring(0, 2), 16);

                    result.put("Alert Buzzer Frequency On", String.valueOf(freqOn));
                }

            }
            
            if( block == 0x11) {
            	if (data != null && data.length() >= 8) {

                    // Alert Buzzer Frequency Off (bytes 0 to 3)
                    String freqOffHex = data.substring(0, 4);
                    // Same little-endian 16-bit layout as block 0x10.
                    int freqOff = Integer.parseInt(
                        freqOffHex.substring(2, 4) + freqOffHex.substring(0, 2), 16);

                    result.put("Alert Buzzer Frequency Off", String.valueOf(freqOff));

                    // Alert Duration (bytes 4 to 7)
                    String durationHex = data.substring(4, 8);
                    int duration = Integer.parseInt(
                        durationHex.substring(2, 4) + durationHex.substring(0, 2), 16);

                    result.put("Alert Duration", String.valueOf(duration));
                }

            }
            if(block == 0x12) {
            	// The MAC address is all of block 0x12 plus the first two bytes (four hex chars)
            	// of block 0x13, formatted and prefixed with "01:".
            	bleMacAddress = data;
            }
            if(block == 0x13) {
            	bleMacAddress += data.substring(0,4);
                result.put("BLE MAC Address", "01:" + nfcUtils.formatBLEMac(bleMacAddress));
                
                // BLE Tx Power (signed byte) - bytes 6-7
                int bleGain = (byte) nfcUtils.hexToUInt8(data.substring(6, 8));
                result.put("BLE Tx Power", "" + bleGain);

            }
          
            if(block == 0x14) {
                // BLE Scan Uplink Count (byte 0)
                int bleScanUplinkNo = nfcUtils.hexToUInt8(data.substring(0, 2));
                // Byte 0 is written under two keys with the same value.
                result.put("BLE Scan Uplink Count", "" + bleScanUplinkNo);
                result.put("BLE Reference Device Count", "" + bleScanUplinkNo);

                // BLE Advertisement Ratio (byte 1)
                String bleAdvRatio = nfcUtils.getBLEAdvertisingRatio(data.substring(2, 4));
                result.put("BLE Advertisement Ratio", bleAdvRatio);
            }
            
            if(block == 0x16) {
            	// The local name is the ASCII text of block 0x16 followed by block 0x17.
            	bleName = nfcUtils.hexToAscii(data);
            }
            
            if(block == 0x17) {
            	bleName += nfcUtils.hexToAscii(data);
                result.put("BLE Local Name", bleName);
            }
            
            if(block == 0x18) {
            	 // BLE Advertisement Rate (bytes 0-3)
                String advRateLittleEndian = nfcUtils.convertToLittleEndian(data.substring(0, 4));
                result.put("BLE Advertisement Rate", "" + nfcUtils.hexToUInt16(advRateLittleEndian));

                // BLE Scan Rate (bytes 4-7)
                String scanRateLittleEndian = nfcUtils.convertToLittleEndian(data.substring(4, 8));
                result.put("BLE Scan Rate", "" + nfcUtils.hexToUInt16(scanRateLittleEndian));
            }
            
            if(block == 0x19) {
            	// BLE Scan RSSI Threshold (signed byte) - byte 0
                int rssiThreshold = (byte) nfcUtils.hexToUInt8(data.substring(0, 2));
                result.put("BLE Scan RSSI Threshold", "" + rssiThreshold);

                // BLE Reference Tag Filter ID (starts at byte 1 of this block)
                bleRefFilterID = data.substring(2, 8);
            }
            // The filter ID is bytes 1–3 of block 0x19, all of blocks 0x1A to 0x1C, and byte 0 of
            // block 0x1D; it is written when block 0x1D is reached.
            if(block== 0x1A) {
            	bleRefFilterID = bleRefFilterID + data;
            }
            
            if(block== 0x1B) {
            	bleRefFilterID = bleRefFilterID + data;
            }
            
            if(block== 0x1C) {
            	bleRefFilterID = bleRefFilterID + data;
            }
            
            if(block== 0x1D) {
            	bleRefFilterID = bleRefFilterID + data.substring(0,2);
            	result.put("BLE Reference Tag Filter ID", bleRefFilterID);
            	 // Button Press Uplink (bit 0)
                int flags = nfcUtils.hexToUInt8(data.substring(4, 6));
                boolean buttonPress = (flags & 0x01) == 0x01;
                result.put("Button Press Uplink", buttonPress ? "Disabled" : "Enabled");
                // LoRa Class B Ping Slot (low nibble of byte offset 3)
                String classBPingSlot = nfcUtils.getClassBPingSlot(nfcUtils.hexToUInt8(data.substring(7, 8)));
                result.put("LoRa Class B Ping Slot", classBPingSlot);

                // BLE Advertisement Type (bit 0)
                result.put("BLE Advertisement Type", buttonPress ? "Default" : "SBeacon");
            }
            
            if(block == 0x1E) {
            	// LoRa Class (byte offset 3)
                String loraClass = nfcUtils.getLoRaClass(nfcUtils.extractLoraClassFromHex(data.substring(6, 8)));
                result.put("LoRa Class", loraClass);

                // BLE Scan Type (byte offset 3)
                String positionEngineScan = nfcUtils.getPositionEngineConfig(nfcUtils.extractPositionEngineFromHex(data.substring(6, 8)));
                result.put("BLE Scan Type", positionEngineScan);
            }
            if(block == 0x1F) {
            	

            	// LoRa Confirmed Uplinks (bits 0 to 1) - byte offset 0
                int loraFlags = nfcUtils.hexToUInt8(data.substring(0, 2));
                int confirmedUplinks = loraFlags & 0x03; // Extracting bits 0-1
                // For example, byte 0 "07" masked with 0x03 gives 3.
                result.put("LoRa Confirmed Uplinks", nfcUtils.getConfirmedUplinksName(confirmedUplinks));
            
            }
            if(block == 0x30)
            {
         	   // Try to extract CRC from memory blocks
            	try {
            	     // The stored CRC is the first two bytes, low byte first: "3412" parses to
            	     // 0x3412 and is swapped to "1234". A failure here only adds an "error" entry
            	     // and parsing continues, so readConfiguration can still add "status".
            	     String crcHex = data.substring(0,4);

            	     int stored = Integer.parseInt(crcHex, 16);

            	     // Swap byte order
            	     int unswapped = ((stored & 0xFF) << 8) | ((stored >> 8) & 0xFF);

            	     String displayCRC = String.format("%04X", unswapped);

            	     if (displayCRC != null && displayCRC.length() == 4) {
            	    	 
            	    	 result.put("CRC", displayCRC);
            	     } else {
            	    	 result.put("error", "readStoredCRC error: "+displayCRC);
            	     }
            	} catch (Exception e) {
            		
            		result.put("error", "readStoredCRC error: "+e.getMessage());
            		e.printStackTrace();
            	}
           }
         
           // Counter blocks: the first four bytes are read as a little-endian uint32, so
           // "0A000000" becomes "0000000A", which is 10. A long holds values above the int range.
           // A parse failure leaves the value at 0, and blocks shorter than 8 hex chars add no
           // entry.
           if (block >= 0x40 && block <= 0x4F) {
            if (data != null && data.length() >= 8) {
                // Read as little endian uint32
                String valueHex = data.substring(0, 8);
                long value = 0;
                try {
                    value = Long.parseLong(valueHex.substring(6, 8) + valueHex.substring(4, 6) + 
                                         valueHex.substring(2, 4) + valueHex.substring(0, 2), 16);
                } catch (Exception ignored) {}
                
                // Each of the 16 counter blocks maps to exactly one label.
                switch (block) {
                    case 0x40: result.put("Reboots", String.valueOf(value)); break;
                    case 0x41: result.put("Time On", String.valueOf(value)); break;
                    case 0x42: result.put("Time Sleep", String.valueOf(value)); break;
                    case 0x43: result.put("Time GNSS On", String.valueOf(value)); break;
                    case 0x44: result.put("Time Scanning", String.valueOf(value)); break;
                    case 0x45: result.put("Time Connected", String.valueOf(value)); break;
                    case 0x46: result.put("BLE Updates Successful", String.valueOf(value)); break;
                    case 0x47: result.put("BLE Updates Total", String.valueOf(value)); break;
                    case 0x48: result.put("LoRa Updates Successful", String.valueOf(value)); break;
                    case 0x49: result.put("LoRa Updates Total", String.valueOf(value)); break;
                    case 0x4A: result.put("Left LED Activations", String.valueOf(value)); break;
                    case 0x4B: result.put("Right LED Activations", String.valueOf(value)); break;
                    case 0x4C: result.put("RGB LED Activations", String.valueOf(value)); break;
                    case 0x4D: result.put("Piezo Activations", String.valueOf(value)); break;
                    case 0x4E: result.put("LoRa TX Time", String.valueOf(value)); break;
                    case 0x4F: result.put("LoRa RX Time", String.valueOf(value)); break;
                }
            }
		}

        }
    }
    
    
}
