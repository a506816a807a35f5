/*
 * Reads a tag's stored configuration and usage counters through a smart-card terminal and returns
 * them as a map of labelled text values. readConfiguration finds a terminal, waits for a tag,
 * connects and reads the UID. readFullMemory then reads blocks 0x00-0x4F into a map keyed by
 * two-digit hex, and parseMemory decodes that map into the result. The card and channel fields are
 * shared state set by readConfiguration, so readFullMemory can only run once a connection exists.
 * Callers tell the outcome from the map, which holds "status" = "success" on success or an "error"
 * entry on failure.
 */
package com.selbevia.nfc.assetplus;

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
 * Spring beans default to singleton scope, so one instance and its card and channel fields serve
 * every caller; calls to readConfiguration should not overlap, since each one overwrites both
 * fields.
 */
@Component
public class SenseAssetPlusReader {
    /**
     * Set by the protocol loop in readConfiguration and reset to null at the start of each attempt
     * and after a failed one; every path that returns after connecting disconnects it first.
     */
    private Card card;
    /**
     * Basic channel of the connected card; readFullMemory reads all blocks through this field, so
     * it must be assigned before that call.
     */
    private CardChannel channel;
    /**
     * Does the terminal lookup, UID read and block reads, and the hex-to-value decoding that
     * parseMemory relies on.
     */
    NFCUtils nfcUtils = new NFCUtils();

    /**
     * Runs one read from the command line; the returned map is discarded, so the console prints
     * are the only output.
     */
    public static void main(String[] args) {
        new SenseAssetPlusReader().readConfiguration();
    }

    /**
     * Returns rather than throws on failure: every exception raised inside an attempt is caught
     * below and either retried or turned into an "error" entry. Success adds "status" and logs
     * each field.
     */
    public Map<String, String> readConfiguration() {
        Map<String, String> result = new HashMap<>();
        // Counts outer attempts. An empty terminal list, a tag timeout and any thrown exception
        // each use up one attempt.
        final int maxRetries = 3;
        int retryCount = 0;

        while (retryCount < maxRetries) {
            try {
                // Get OMNIKEY terminal with retry
                TerminalFactory factory = TerminalFactory.getDefault();
                // The list is a snapshot, so the inner loop below asks for a fresh one to see a
                // reader attached after this call.
                List<CardTerminal> terminals = factory.terminals().list();

                // An empty list uses an attempt and pauses 2 s; after the third, the loop ends and
                // the generic failure error is returned.
                if (terminals.isEmpty()) {
                    System.out.println("No terminals found, retrying... ("+(retryCount+1)+"/"+maxRetries+")");
                    retryCount++;
                    Thread.sleep(2000);
                    continue;
                }

                CardTerminal terminal = null;
                int terminalRetries = 0;

                // Up to 3 lookups, each miss refreshing the list and waiting 1 s. Unlike the other
                // failures, finding no terminal here ends the whole call at once instead of using
                // another outer attempt.
                while (terminal == null && terminalRetries < 3) {
                    terminal = nfcUtils.getOMNIKEYTerminal(terminals);
                    if (terminal == null) {
                        System.out.println("No OMNIKEY terminal found, refreshing list...");
                        terminals = factory.terminals().list();
                        terminalRetries++;
                        Thread.sleep(1000);
                    }
                }

                if (terminal == null) {
                    result.put("error", "No OMNIKEY terminal found after multiple attempts");
                    return result;
                }

                System.out.println("Using: " + terminal.getName());

                System.out.println("Please place tag on reader...");
                // Waits up to 30000 ms (30 s). On a timeout, retryCount 0 and 1 retry at once with
                // no pause (0 < 2, 1 < 2), and at retryCount 2 the timeout error is returned.
                if (!terminal.waitForCardPresent(30000)) {
                    if (retryCount < maxRetries - 1) {
                        System.out.println("No tag detected, retrying... ("+(retryCount+1)+"/"+maxRetries+")");
                        retryCount++;
                        continue;
                    }
                    result.put("error", "Timeout: No tag detected after "+maxRetries+" attempts");
                    return result;
                }

                // Connect with multiple protocol attempts
                card = null;
                // Protocols are tried in this order, and "*" lets the terminal choose. The first
                // connect that returns a card ends the loop; an exception from one protocol is
                // logged and the next is tried.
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

                // Throwing sends control to the outer catch, which counts a failed attempt and
                // pauses 3 s before the next one.
                if (card == null) {
                    throw new Exception("Failed to establish connection with any protocol");
                }

                // Must be set here, before getUID and readFullMemory, which both read through this
                // channel.
                channel = card.getBasicChannel();
                System.out.println("ATR: " + nfcUtils.bytesToHex(card.getATR().getBytes()));

                // Read UID with retry
                String uid = null;
                int uidRetries = 0;
                // A returned "Unknown" is treated the same as null. Up to 3 reads run, 500 ms
                // apart.
                while ((uid == null || uid.equals("Unknown")) && uidRetries < 3) {
                    uid = nfcUtils.getUID(channel);
                    if (uid == null || uid.equals("Unknown")) {
                        System.out.println("Failed to read UID, retrying... ("+(uidRetries+1)+"/3)");
                        uidRetries++;
                        Thread.sleep(500);
                    }
                }

                if (uid == null || uid.equals("Unknown")) {
                    throw new Exception("Failed to read card UID after multiple attempts");
                }

                System.out.println("UID: " + uid);

                // Read memory with retry
                Map<String, String> memoryMap = null;
                int readRetries = 0;
                // readFullMemory either returns a full map or throws, so each retry rereads every
                // block from 0x00 and memoryMap is never partial. A successful read ends the loop
                // at once.
                while (memoryMap == null && readRetries < 3) {
                    try {
                        memoryMap = readFullMemory();
                    } catch (Exception e) {
                        System.out.println("Memory read failed, retrying... ("+(readRetries+1)+"/3)");
                        readRetries++;
                        Thread.sleep(1000);
                    }
                }

                if (memoryMap == null) {
                    throw new Exception("Failed to read memory after multiple attempts");
                }

                parseMemory(memoryMap, result);

                // Validate device ID
                String deviceId = result.get("Device ID");
                if (deviceId == null) {
                    throw new Exception("Could not read Device ID");
                }

                if (!deviceId.equals("21")) {
                    result.clear();
                    result.put("error", "Wrong Device Type: " + deviceId);
                    card.disconnect(false);
                    return result;
                }

                // Reached only after the device check passes.
                result.put("status", "success");
                card.disconnect(false);
                System.out.println("Disconnected");

                // ===== LOG ALL RETURNED FIELDS =====
                System.out.println("\n=== FIELDS RETURNED BY READER ===");
                for (Map.Entry<String, String> entry : result.entrySet()) {
                    if (!entry.getKey().equals("status") && !entry.getKey().equals("error")) {
                        // The LoRa app key is a secret and is not written to the log
                        String shownValue = entry.getKey().equals("LoRa App Key") ? "****" : entry.getValue();
                        System.out.println("  " + entry.getKey() + ": " + shownValue);
                    }
                }
                // status and error entries are left out of the count. For example, 62 entries
                // including "status" and no "error" print 61.
                System.out.println("Total fields: " + (result.size() - (result.containsKey("status") ? 1 : 0) - (result.containsKey("error") ? 1 : 0)));
                return result;

            } catch (Exception e) {
                // An interrupt stays set, so the pause before the next attempt ends the retries
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                // retryCount is shared with the other failure paths, so three failures of any mix
                // end the loop.
                System.out.println("Attempt "+(retryCount+1)+" failed: " + e.getMessage());
                retryCount++;
                // A failed disconnect is ignored because the card is dropped anyway. Resetting
                // card and channel makes the next attempt start unconnected.
                if (card != null) {
                    try { card.disconnect(false); } catch (Exception ex) {}
                    card = null;
                    channel = null;
                }

                // The last failed attempt gets no pause; the loop ends and the generic error below
                // is returned.
                if (retryCount < maxRetries) {
                    System.out.println("Retrying in 3 seconds...");
                    try { Thread.sleep(3000); } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }

        result.put("error", "Failed to read configuration after "+maxRetries+" attempts");
        return result;
    }

    /**
     * Reads the 80 blocks 0x00-0x4F one at a time, each as a single-block BlockRange. Each block
     * gets up to 3 tries 200 ms apart, and a null result and an exception both count as a try. The
     * first block that fails all three aborts the whole read with a RuntimeException, so no
     * partial map is returned.
     */
    private Map<String, String> readFullMemory() {
        Map<String, String> memoryMap = new LinkedHashMap<>();
        for (int block = 0; block <= 0x4F; block++) {
            String data = null;
            int retries = 0;
            while (data == null && retries < 3) {
                try {
                    data = nfcUtils.readBlock(new BlockRange(block), channel);
                    if (data == null) {
                        System.out.println("Failed to read block 0x" + String.format("%02X", block) + ", retrying... ("+(retries+1)+"/3)");
                        retries++;
                        Thread.sleep(200);
                    }
                } catch (Exception e) {
                    System.out.println("Error reading block 0x" + String.format("%02X", block) + ": " + e.getMessage());
                    retries++;
                    // An interrupted pause leaves the retry loop with data still null, so the
                    // check below throws for this block.
                    try { Thread.sleep(200); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
                }
            }
            if (data == null) {
                throw new RuntimeException("Failed to read block 0x" + String.format("%02X", block) + " after 3 attempts");
            }
            // Block 10 becomes "0A". parseMemory builds its keys with the same "%02X" format; any
            // other format would make its lookups miss.
            String blockHex = String.format("%02X", block);
            memoryMap.put(blockHex, data);
            // Blocks 0x03-0x06 hold the LoRa app key and are not written to the log
            boolean appKeyBlock = block >= 0x03 && block <= 0x06;
            System.out.println("Read block 0x" + blockHex + ": " + (appKeyBlock ? "****" : data));
        }
        return memoryMap;
    }

    /**
     * Walks blocks in ascending order because several values span consecutive blocks and build up
     * in local strings that are stored at their last block. The beacon fallbacks also read the Dev
     * EUI from 0x0B-0x0C, which comes earlier in this order. Offsets are character positions in
     * the hex text, so substring(2, 4) is byte 1. Blocks with no branch, such as 0x02 and 0x0A,
     * add nothing.
     */
    private void parseMemory(Map<String, String> memoryMap, Map<String, String> result) {
        // Accumulators start empty, not null, so the += appends below always produce a string.
        String loraJoinEUI = "";
        String loraDevEUI = "";
        String loraAppKey = "";
        String bleMacAddress = "";
        String bleName = "";
        String iBeaconUUID = "";
        String bleRefFilterID = "";

        for (int block = 0; block <= 0x4F; block++) {
            String blockHex = String.format("%02X", block);
            String data = memoryMap.get(blockHex);
            // readFullMemory either fills every key or throws, so with its map no block is skipped
            // here.
            if (data == null) continue;

            // Join EUI is the hex text of blocks 0x00 and 0x01 joined and stored when 0x01 is
            // reached; the App Key below joins 0x03-0x06 the same way.
            if (block == 0x00) loraJoinEUI = data;
            if (block == 0x01) {
                loraJoinEUI += data;
                result.put("LoRa Join EUI", loraJoinEUI);
            }
            if (block == 0x03) loraAppKey = data;
            if (block == 0x04) loraAppKey += data;
            if (block == 0x05) loraAppKey += data;
            if (block == 0x06) {
                loraAppKey += data; result.put("LoRa App Key", loraAppKey);
            }
            if (block == 0x07) {
                // Byte 0 is parsed as hex: "01" gives Enabled, and other values give Disabled.
                String loraStatus = nfcUtils.hexToUInt8(data.substring(0, 2)) == 1 ? "Enabled" : "Disabled"; result.put("LoRa Status", loraStatus);
                String loraRegion = nfcUtils.getLORARegionName(nfcUtils.hexToUInt8(data.substring(2, 4)));result.put("LoRa Region", loraRegion);
            }
            if (block == 0x08) {
                // Byte 1 is DBR as a number, and byte 2 gives CSMA Enabled only when it is exactly
                // 1. Byte 0 goes to getPostMovementDR as raw hex text.
                String dbr = "" + nfcUtils.hexToUInt8(data.substring(2, 4)); result.put("DBR", dbr);
                String csma = nfcUtils.hexToUInt8(data.substring(4, 6)) == 1 ? "Enabled" : "Disabled"; result.put("CSMA", csma);
                String postMovementDR = nfcUtils.getPostMovementDR(data.substring(0, 2)); result.put("Post Movement DR", postMovementDR);
            }
            if (block == 0x09) {
                int motionThreshold = nfcUtils.hexToUInt8(data.substring(2, 4));
                result.put("Motion Threshold", motionThreshold + "");

                // Bit 1 of byte 0: 0x02 and 0x03 give (x >> 1) & 1 = 1, which is Enabled, and 0x01
                // gives 0.
                int satCheckUplink = (nfcUtils.hexToUInt8(data.substring(0, 2)) >> 1) & 0x01;
                result.put("Indoor Sat Check Uplink", satCheckUplink == 1 ? "Enabled" : "Disabled");

                int failedDownlinkTrigger = nfcUtils.hexToUInt8(data.substring(4, 6));
                result.put("LoRaJoin Check Counter", failedDownlinkTrigger + "");
            }
            if (block == 0x0B) loraDevEUI = data;
            if (block == 0x0C) {
                loraDevEUI += data;
                result.put("LoRa Dev EUI", loraDevEUI);
            }
            if (block == 0x0D) {
                String dataBytes = data.substring(2, 4);
                int flags = nfcUtils.hexToUInt8(dataBytes);
                // Byte 1 carries two flags: bit 4 (0x10) means Awake and bit 0 (0x01) turns debug
                // tones on. For example, 0x11 gives Awake and Enabled.
                boolean tagStatus = (flags & 0x10) == 0x10;
                boolean debugTones = (flags & 0x01) == 0x01;
                result.put("Tag Status", tagStatus ? "Awake" : "Asleep");
                result.put("Debug Tones", debugTones ? "Enabled" : "Disabled");

                // Declared as float so that dividing by 10 keeps the decimal: 25 becomes "2.5",
                // where int division would give 2.
                float stopDopThreshold = nfcUtils.hexToUInt8(data.substring(6, 8));

                int packedByte = nfcUtils.hexToUInt8(data.substring(4, 6));
                // Byte 2 is packed: the low nibble is the constellation code, bit 4 is the
                // DevEUI-as-MAC flag and bits 5-7 are the maintenance value. For example, 0xA3
                // gives 3, "No" and 5.
                int gnssRegion = packedByte & 0x0F;
                String gnssConstellation = nfcUtils.getGnssRegion(gnssRegion);
                result.put("GNSS Constellation", gnssConstellation);
                boolean useDevEUIasMAC = (packedByte & 0x10) == 0x10;
                result.put("Use DevEUI as MAC", useDevEUIasMAC ? "Yes" : "No");

                // Maintenance Metrics (bits 5-7)
                int maintenanceMetrics = (packedByte >> 5) & 0x07;
                result.put("Maintenance Uplink Interval", String.valueOf(maintenanceMetrics));

                result.put("GNSS Stop DOP Threshold", (stopDopThreshold/10) + "");
            }
            if (block == 0x0E) {
                int overrunTimer = nfcUtils.hexToUInt8(data.substring(0, 2));

                int maxLockTime = nfcUtils.hexToUInt8(data.substring(2, 4));

                float dopThreshold = nfcUtils.hexToUInt8(data.substring(4, 6));

                int movingOverrunTimer = nfcUtils.hexToUInt8(data.substring(6,8));

                // Same divide-by-ten float conversion as the stop DOP threshold.
                result.put("GNSS DOP Threshold", (dopThreshold/10) + "");
                result.put("GNSS Overrun Timer", overrunTimer + "");
                result.put("GNSS Max Lock Time", maxLockTime + "");
                result.put("GNSS Moving Overrun Timer", movingOverrunTimer + "");
            }
            if (block == 0x0F) {
                // Block 0x0F layout: byte 0 is HW, byte 1 FW, byte 2 Device ID (checked by
                // readConfiguration) and byte 3 settings version.
                long hwId = nfcUtils.hexToUInt8(data.substring(0, 2));
                result.put("HW Revision", hwId + "");
                long fwId = nfcUtils.hexToUInt8(data.substring(2, 4));
                result.put("FW Revision", fwId + "");

                int settingsVersion = nfcUtils.hexToUInt8(data.substring(6, 8));
                result.put("Settings Version", settingsVersion + "");
                int deviceId = nfcUtils.hexToUInt8(data.substring(4, 6));
                result.put("Device ID", deviceId + "");
            }
            if (block == 0x10) {
                // Blocks shorter than 8 characters are skipped so the substrings below can't
                // throw; continue moves on to the next block.
                if (data == null || data.length() < 8) continue;
                String dutyHex = data.substring(0, 4);
                // A two-byte value stored low byte first; swapping the byte pairs before parsing
                // turns "E803" into "03E8", which is 1000.
                int duty = Integer.parseInt(dutyHex.substring(2, 4) + dutyHex.substring(0, 2), 16);
                result.put("Alert Buzzer Duty", String.valueOf(duty));

                String freqOnHex = data.substring(4, 8);
                int freqOn = Integer.parseInt(freqOnHex.substring(2, 4) + freqOnHex.substring(0, 2), 16);
                result.put("Alert Buzzer Frequency On", String.valueOf(freqOn));
            }
            if (block == 0x11) {
                if (data == null || data.length() < 8) continue;
                String freqOffHex = data.substring(0, 4);
                // The same low-byte-first swap applies to frequency off (bytes 0-1) and duration
                // (bytes 2-3).
                int freqOff = Integer.parseInt(freqOffHex.substring(2, 4) + freqOffHex.substring(0, 2), 16);
                result.put("Alert Buzzer Frequency Off", String.valueOf(freqOff));

                String durationHex = data.substring(4, 8);
                int duration = Integer.parseInt(durationHex.substring(2, 4) + durationHex.substring(0, 2), 16);
                result.put("Alert Duration", String.valueOf(duration));
            }
            if (block == 0x12) bleMacAddress = data;
            if (block == 0x13) {
                // MAC is all of block 0x12 plus the first two bytes of 0x13, which makes 12 hex
                // characters when blocks hold 8. It is formatted by formatBLEMac and prefixed with
                // "01:".
                bleMacAddress += data.substring(0, 4);
                result.put("BLE MAC Address", "01:" + nfcUtils.formatBLEMac(bleMacAddress));
                int abr = nfcUtils.hexToUInt8(data.substring(4, 6));
                result.put("ABR", "" + abr);
                // The (byte) cast reads the value as signed, so 0xF4 (244) becomes -12; RSSI
                // threshold below is read the same way.
                int bleGain = (byte)nfcUtils.hexToUInt8(data.substring(6, 8));
                result.put("BLE Tx Power", "" + bleGain);
            }
            if (block == 0x14) {
                // Two-byte fields pass through convertToLittleEndian before hexToUInt16; blocks
                // 0x15 and 0x18 do the same.
                int stationaryThreshold = nfcUtils.hexToUInt16(nfcUtils.convertToLittleEndian(data.substring(4, 8)));
                result.put("Stationary To Moved Threshold", stationaryThreshold + "");
                // Byte 0 is written under two keys, the scan uplink count and the reference device
                // count.
                int bleScanUplinkNo = nfcUtils.hexToUInt8(data.substring(0, 2));
                result.put("BLE Scan Uplink Count", bleScanUplinkNo + "");

                result.put("BLE Reference Device Count" ,bleScanUplinkNo+"");
                String bleAdvRatio = nfcUtils.getBLEAdvertisingRatio(data.substring(2, 4));
                result.put("BLE Advertisement Ratio", bleAdvRatio);
            }
            if (block == 0x15) {
                int movingThreshold = nfcUtils.hexToUInt16(nfcUtils.convertToLittleEndian(data.substring(0, 4)));
                int accelActivityWindow = nfcUtils.hexToUInt8(data.substring(4, 6));
                int accelActivityThreshold = nfcUtils.hexToUInt8(data.substring(6, 8));
                result.put("Moved To Stationary Threshold", movingThreshold + "");
                result.put("Activity Window", accelActivityWindow + "");
                result.put("Activity Threshold", accelActivityThreshold + "");
            }
            if (block == 0x16) {
                // Block 0x16 and 0x17 are each decoded to text by hexToAscii and joined into the
                // local name.
                bleName = nfcUtils.hexToAscii(data);
            }
            if (block == 0x17) {
                bleName += nfcUtils.hexToAscii(data);
                result.put("BLE Local Name", bleName);
            }
            if (block == 0x18) {
                result.put("BLE Advertisement Rate", nfcUtils.hexToUInt16(nfcUtils.convertToLittleEndian(data.substring(0, 4))) + "");
                result.put("BLE Scan Rate", nfcUtils.hexToUInt16(nfcUtils.convertToLittleEndian(data.substring(4, 8))) + "");
            }
            if (block == 0x19){
                int rssiThreshold = (byte)nfcUtils.hexToUInt8(data.substring(0, 2));
                result.put("BLE Scan RSSI Threshold", rssiThreshold + "");
                // Filter ID is bytes 1-3 of block 0x19, all of 0x1A-0x1C and byte 0 of 0x1D. With
                // 8-character blocks that is 6 + 24 + 2 = 32 hex characters.
                bleRefFilterID = data.substring(2,8);
            }
            if (block == 0x1A){
                bleRefFilterID = bleRefFilterID + data;
            }
            if (block == 0x1B){
                bleRefFilterID = bleRefFilterID + data;
            }
            if (block == 0x1C){
                bleRefFilterID = bleRefFilterID + data;
            }
            if (block == 0x1D){
                bleRefFilterID = bleRefFilterID + data.substring(0, 2);
                result.put("BLE Reference Tag Filter ID", bleRefFilterID);
                // Bit 0 of byte 2 drives two fields: when set, Button Press Uplink is Disabled and
                // the advertisement type is Default; when clear, Enabled and SBeacon.
                int flags = nfcUtils.hexToUInt8(data.substring(4, 6));
                boolean buttonPress = (flags & 0x01) == 0x01;
                result.put("Button Press Uplink", buttonPress ? "Disabled" : "Enabled");
                String classBPingSlot = nfcUtils.getClassBPingSlot(nfcUtils.hexToUInt8(data.substring(7, 8)));
                result.put("LoRa Class B Ping Slot", classBPingSlot);

                result.put("BLE Advertisement Type", buttonPress ? "Default" : "SBeacon");

            }
            if (block == 0x1E) {
                // Byte 3 feeds both the class and the scan type, each through its own extract
                // helper.
                String loraClass = nfcUtils.getLoRaClass( nfcUtils.extractLoraClassFromHex(data.substring(6, 8)));
                result.put("LoRa Class", loraClass);
                String positionEngineScan = nfcUtils.getPositionEngineConfig( nfcUtils.extractPositionEngineFromHex(data.substring(6, 8)));
                result.put("BLE Scan Type", positionEngineScan);
                int bleMoveRate = 0;
                // Bytes 1-2 are stored low byte first, so "1027" is swapped to "2710" before
                // hexToUInt16.
                String moveRateHex = data.substring(2, 6);
                String bigEndian = moveRateHex.substring(2, 4) + moveRateHex.substring(0, 2);
                bleMoveRate = nfcUtils.hexToUInt16(bigEndian);
                result.put("Move Rate", bleMoveRate + "");
            }
            if (block == 0x1F) {
                int snrThreshold = nfcUtils.hexToUInt8(data.substring(2, 4));

                int firstSatCheck = nfcUtils.hexToUInt8(data.substring(4, 6));

                int secondSatCheck = nfcUtils.hexToUInt8(data.substring(6, 8));

                result.put("GNSS SNR Threshold", snrThreshold + "");
                result.put("First Sat Time Check", firstSatCheck + "");
                result.put("Second Sat Time Check", secondSatCheck + "");

                int loraFlags = nfcUtils.hexToUInt8(data.substring(0, 2));
                // Low two bits of byte 0: 0x07 & 0x03 = 3 is the value passed to
                // getConfirmedUplinksName.
                int confirmedUplinks = loraFlags & 0x03;
                result.put("LoRa Confirmed Uplinks", nfcUtils.getConfirmedUplinksName(confirmedUplinks));
            }
            if (block == 0x20) {
                int thirdSatCheck = nfcUtils.hexToUInt8(data.substring(0, 2));

                result.put("Third Sat Time Check", thirdSatCheck + "");
            }
            if (block == 0x21) iBeaconUUID = data;
            if (block == 0x22) iBeaconUUID += data;
            if (block == 0x23) iBeaconUUID += data;
            // UUID joins four blocks. An all-zero value is replaced by 24 zeros plus the first 8
            // hex characters of the Dev EUI, which keeps the length at 32.
            if (block == 0x24) {
                iBeaconUUID += data;
                if (iBeaconUUID.equals("00000000000000000000000000000000")) {
                    iBeaconUUID = "000000000000000000000000" + loraDevEUI.substring(0, 8);
                    result.put("iBeacon UUID", iBeaconUUID);
                } else {
                    result.put("iBeacon UUID", iBeaconUUID);
                }
            }
            if (block == 0x25) {
                // A "0000" major is replaced by Dev EUI characters 8-11, and a "0000" minor by
                // characters 12 to the end; with a 16-character Dev EUI each fallback is 4 hex
                // characters.
                String major = data.substring(0, 4);
                if (major.equals("0000")) {
                    major = loraDevEUI.substring(8, 12);
                    result.put("iBeacon Major", nfcUtils.hexToUInt16(major) + "");
                } else {
                    result.put("iBeacon Major", nfcUtils.hexToUInt16(major) + "");
                }

                String minor = data.substring(4, 8);
                if (minor.equals("0000")) {
                    minor = loraDevEUI.substring(12, loraDevEUI.length());
                    result.put("iBeacon Minor", nfcUtils.hexToUInt16(minor) + "");
                } else {
                    result.put("iBeacon Minor", nfcUtils.hexToUInt16(minor) + "");
                }
            }
            if (block == 0x26) {
                // Kept as raw hex text, not converted to a number.
                String config = data.substring(0, 2);
                result.put("iBeacon Calibration Byte", config);
            }
            if (block == 0x30) {
                try {
                    // CRC is stored low byte first: "3412" parses to 0x3412, is swapped to 0x1234
                    // and shown as "1234". A parse failure puts its message under "error", and
                    // parsing carries on with the next block.
                    String crcHex = data.substring(0, 4);
                    int stored = Integer.parseInt(crcHex, 16);
                    int unswapped = ((stored & 0xFF) << 8) | ((stored >> 8) & 0xFF);
                    String displayCRC = String.format("%04X", unswapped);
                    if (displayCRC != null && displayCRC.length() == 4) {
                        result.put("CRC", displayCRC);
                    } else {
                        result.put("error", "readStoredCRC error: " + displayCRC);
                    }
                } catch (Exception e) {
                    result.put("error", "readStoredCRC error: " + e.getMessage());
                    e.printStackTrace();
                }
            }
            // Counter blocks: the first 4 bytes are read as a 32-bit little-endian unsigned value
            // into a long. "01000000" is reordered to "00000001", which is 1, and "FFFFFFFF" gives
            // 4294967295, too large for an int. An unparsable value becomes 0.
            if (block >= 0x40 && block <= 0x4F) {
                if (data == null || data.length() < 8) continue;
                String valueHex = data.substring(0, 8);
                long value = 0;
                try {
                    value = Long.parseLong(valueHex.substring(6, 8) + valueHex.substring(4, 6) + valueHex.substring(2, 4) + valueHex.substring(0, 2), 16);
                } catch (Exception e) {
                    value = 0;
                }
                // Each of the 16 counter blocks maps to its own key.
                switch (block) {
                    case 0x40: {
                        result.put("Reboots", String.valueOf(value));
                        break;
                    }
                    case 0x41: {
                        result.put("Time On", String.valueOf(value));
                        break;
                    }
                    case 0x42: {
                        result.put("Time Sleep", String.valueOf(value));
                        break;
                    }
                    case 0x43: {
                        result.put("Time GNSS On", String.valueOf(value));
                        break;
                    }
                    case 0x44: {
                        result.put("Time Scanning", String.valueOf(value));
                        break;
                    }
                    case 0x45: {
                        result.put("Time Connected", String.valueOf(value));
                        break;
                    }
                    case 0x46: {
                        result.put("BLE Updates Successful", String.valueOf(value));
                        break;
                    }
                    case 0x47: {
                        result.put("BLE Updates Total", String.valueOf(value));
                        break;
                    }
                    case 0x48: {
                        result.put("LoRa Updates Successful", String.valueOf(value));
                        break;
                    }
                    case 0x49: {
                        result.put("LoRa Updates Total", String.valueOf(value));
                        break;
                    }
                    case 0x4A: {
                        result.put("Left LED Activations", String.valueOf(value));
                        break;
                    }
                    case 0x4B: {
                        result.put("Right LED Activations", String.valueOf(value));
                        break;
                    }
                    case 0x4C: {
                        result.put("RGB LED Activations", String.valueOf(value));
                        break;
                    }
                    case 0x4D: {
                        result.put("Piezo Activations", String.valueOf(value));
                        break;
                    }
                    case 0x4E: {
                        result.put("LoRa TX Time", String.valueOf(value));
                        break;
                    }
                    case 0x4F: {
                        result.put("LoRa RX Time", String.valueOf(value));
                        break;
                    }
                }
            }
        }
    }
}
