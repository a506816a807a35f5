/*
 * Writes configuration parameters from a name-to-value map onto an NFC tag through a smart-card
 * reader, and can also zero the metric blocks 0x40 to 0x4F. writeConfiguration connects with
 * layered retries, checks the UID and a device-type byte, groups parameters by block through
 * getBlockForParam and passes each group to processBlockChanges. That method reads the 4-byte
 * block as 8 hex characters, patches it in applyChangesToBlock using offsets and hex strings from
 * getHexModification, writes it and reads it back. Once any block is written, the tag CRC is
 * recomputed, read back for display and verified. Messages go through the callback fields or to
 * standard output.
 */
package com.selbevia.nfc.assetplus;

import com.selbevia.nfc.util.NFCUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component. The two callbacks are plain fields of this one instance, so
 * each setter call replaces the receiver for every later run on that instance, whichever caller
 * set it.
 */
@Component
public class SenseAssetPlusWriter {
    /**
     * Helper behind terminal lookup, UID reading, block reads and writes, CRC update and
     * verification, and the name-to-code tables for enumerated settings; this class passes it the
     * basic channel of the connected card on each call.
     */
    private NFCUtils nfcUtils = new NFCUtils();
    /**
     * Receives (type, text) pairs such as ("warning", ...) or ("success", ...); while it is null,
     * sendMessage prints the pair to standard output instead.
     */
    private BiConsumer<String, String> messageCallback;
    /**
     * Receives the display form of a newly written CRC, with "crc" as the type; while it is null,
     * sendCrcUpdate routes the value through sendMessage instead.
     */
    private BiConsumer<String, String> crcCallback;


    // ============ TEST METHOD: in ra toàn bộ form UI ============
    public static void main(String[] args) {
        // Manual run against a real reader: both test keys map to block 0x0D, so one
        // read-modify-write of that block sets bit 4 and bit 0 of its second byte, then the CRC is
        // refreshed. With no reader attached, writeConfiguration spends its three attempts about
        // two seconds apart and returns false.
        System.out.println("=== Testing SenseAssetPlusWriter ===");

        // The no-argument constructor is used, so nfcUtils is created by the field initializer and
        // no framework injection is involved.
        SenseAssetPlusWriter writer = new SenseAssetPlusWriter();

        // Set up message callback
        writer.setMessageCallback((type, message) -> {
            System.out.println("[" + type + "] " + message);
        });

        // Set up CRC callback
        writer.setCrcCallback((type, crcValue) -> {
            System.out.println("[CRC UPDATE] " + crcValue);
        });

        // Test configuration based on what user sees
        Map<String, String> testConfig = new HashMap<>();

        // Test with both Tag Status and Debug Tones
        testConfig.put("Tag Status", "Awake");  // Will set bit 4
        // Any value other than "Awake" or "Enabled" would clear these bits rather than leave them
        // as they are.
        testConfig.put("Debug Tones", "Enabled"); // Will set bit 0

        System.out.println("\nTest Configuration:");
        for (Map.Entry<String, String> entry : testConfig.entrySet()) {
            System.out.println("  " + entry.getKey() + " = " + entry.getValue());
        }

        System.out.println("\n=== Starting write test ===");

        try {
            // writeConfiguration reports the failures it handles by returning false, so this catch
            // only sees what escapes its own handlers.
            boolean success = writer.writeConfiguration(testConfig);

            System.out.println("\n=== Test Result ===");
            if (success) {
                System.out.println("✓ SUCCESS: Configuration written");
            } else {
                System.out.println("✗ FAILED: Configuration not written");
            }

        } catch (Exception e) {
            System.out.println("✗ EXCEPTION: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Replaces any earlier callback; passing null sends messages back to standard output.
     */
    public void setMessageCallback(BiConsumer<String, String> callback) {
        this.messageCallback = callback;
    }

    public void setCrcCallback(BiConsumer<String, String> callback) {
        this.crcCallback = callback;
    }

    /**
     * Single funnel for user-facing messages; the type string passes through unchanged, and the
     * types used in this class are "info", "warning", "error", "success", "debug" and "crc".
     */
    private void sendMessage(String type, String message) {
        if (messageCallback != null) {
            messageCallback.accept(type, message);
        } else {
            System.out.println("[" + type + "] " + message);
        }
    }

    /**
     * Falls back to sendMessage with type "crc", so a listener set only through setMessageCallback
     * still sees new CRC values.
     */
    private void sendCrcUpdate(String crcValue) {
        if (crcCallback != null) {
            crcCallback.accept("crc", crcValue);
        } else {
            sendMessage("crc", crcValue);
        }
    }

    /**
     * Returns true only when at least one block was written, every mapped block was reported
     * written by processBlockChanges, and the CRC was updated, read back and verified. A map
     * holding nothing, only "CRC" or only unknown keys returns false after connecting to the tag.
     * Connection problems restart the whole attempt, up to three times; a wrong device type, or no
     * matching reader after three list refreshes, ends the call at once. Keys are the parameter
     * names matched in getBlockForParam.
     */
    public boolean writeConfiguration(Map<String, String> config) {
        System.out.println("\n" + "=".repeat(50));
        System.out.println("WRITE CONFIGURATION STARTED");
        System.out.println("=".repeat(50));

        // ============ 1. IN RA TẤT CẢ THAY ĐỔI TỪ UI ============
        System.out.println("\n=== ALL USER CHANGES FROM UI ===");
        // The entries are numbered in the map's own iteration order, which need not match the
        // order in which the values were chosen.
        int count = 1;
        for (Map.Entry<String, String> entry : config.entrySet()) {
            System.out.println(String.format("%2d. %-35s = %s",
                count++, entry.getKey(), entry.getValue()));
        }

        // Declared outside the loop so the catch block can disconnect a card left open by a failed
        // attempt before the next try starts.
        Card card = null;
        // Counts outer attempts; the no-terminal, card-timeout and exception paths each use one,
        // while a completed pass returns from inside the loop.
        int maxRetries = 3;
        int retryCount = 0;

        while (retryCount < maxRetries) {
            try {
                // 1. Connect to reader with retry
                TerminalFactory factory = TerminalFactory.getDefault();
                // The terminal list is fetched afresh on each outer attempt, so a reader attached
                // between attempts is picked up.
                List<CardTerminal> terminals = factory.terminals().list();

                // With no terminals the attempt is spent and the loop still waits two seconds,
                // even after the third attempt, before falling through to the final failure
                // message.
                if (terminals.isEmpty()) {
                    sendMessage("warning", "No terminals found, retrying... (" + (retryCount + 1) + "/" + maxRetries + ")");
                    retryCount++;
                    Thread.sleep(2000);
                    continue;
                }

                CardTerminal terminal = null;
                int terminalRetries = 0;
                // Up to three list refreshes, one second apart, while the helper finds no matching
                // reader among the attached terminals; these refreshes do not use outer attempts.
                while (terminal == null && terminalRetries < 3) {
                    terminal = nfcUtils.getOMNIKEYTerminal(terminals);
                    if (terminal == null) {
                        sendMessage("warning", "No OMNIKEY terminal found, refreshing list...");
                        terminals = factory.terminals().list();
                        terminalRetries++;
                        Thread.sleep(1000);
                    }
                }

                // Failing to find the reader ends the call immediately with false instead of
                // spending the remaining outer attempts.
                if (terminal == null) {
                    sendMessage("error", "No OMNIKEY terminal found after multiple attempts");
                    return false;
                }

                sendMessage("info", "Using: " + terminal.getName());
                sendMessage("info", "Please place tag on reader...");

                // Wait for tag with timeout
                if (!terminal.waitForCardPresent(30000)) {
                    // waitForCardPresent waits up to 30000 ms. While another attempt remains, a
                    // timeout advances the counter and restarts the loop, including a fresh
                    // terminal lookup; otherwise the call returns false.
                    if (retryCount < maxRetries - 1) {
                        sendMessage("warning", "No tag detected, retrying... (" + (retryCount + 1) + "/" + maxRetries + ")");
                        retryCount++;
                        continue;
                    } else {
                        sendMessage("error", "Timeout: No tag detected after " + maxRetries + " attempts");
                        return false;
                    }
                }

                // 2. Connect with different protocols
                String[] protocols = { "T=1", "T=0", "*" };
                card = null;

                // Protocols are tried in the order T=1, T=0, then "*", which lets the reader
                // choose; the first connect that returns a card wins, and failed ones are only
                // logged at debug level.
                for (String protocol : protocols) {
                    try {
                        card = terminal.connect(protocol);
                        if (card != null) {
                            sendMessage("success", "Connected using protocol: " + protocol);
                            break;
                        }
                    } catch (Exception e) {
                        sendMessage("debug", "Failed to connect with protocol " + protocol + ": " + e.getMessage());
                    }
                }

                // Throwing here, rather than returning, routes the failure into the outer catch,
                // so it counts as one of the three attempts.
                if (card == null) {
                    throw new Exception("Failed to establish connection with any protocol");
                }

                // The basic channel is what every later nfcUtils call in this pass receives for
                // talking to the tag.
                CardChannel channel = card.getBasicChannel();

                // Debug info
                sendMessage("debug", "ATR: " + nfcUtils.bytesToHex(card.getATR().getBytes()));

                // 3. Get UID with retry
                String uid = null;
                int uidRetries = 0;
                // This loop treats both null and the text "Unknown" as a failed UID read, retrying
                // up to three times, 500 ms apart.
                while ((uid == null || uid.equals("Unknown")) && uidRetries < 3) {
                    uid = nfcUtils.getUID(channel);
                    if (uid == null || uid.equals("Unknown")) {
                        sendMessage("warning", "Failed to read UID, retrying... (" + (uidRetries + 1) + "/3)");
                        uidRetries++;
                        Thread.sleep(500);
                    }
                }

                // Three failed UID reads throw into the outer catch, which disconnects and spends
                // an outer attempt, so the UID may be read up to nine times across attempts.
                if (uid == null || uid.equals("Unknown")) {
                    throw new Exception("Failed to read card UID after multiple attempts");
                }

                sendMessage("debug", "UID: " + uid);

                // 4. Verify device type (block 15) with retry
                sendMessage("info", "Checking device type...");
                String deviceId = null;
                int deviceIdRetries = 0;
                // readDeviceId returns null instead of throwing, so the null check below throws to
                // make a null result and a real exception share the same catch and retry path; up
                // to three tries, 500 ms apart.
                while (deviceId == null && deviceIdRetries < 3) {
                    try {
                        deviceId = readDeviceId(channel);
                        if (deviceId == null) {
                            throw new Exception("Failed to read Device ID");
                        }
                    } catch (Exception e) {
                        sendMessage("warning", "Failed to read Device ID, retrying... (" + (deviceIdRetries + 1) + "/3)");
                        deviceIdRetries++;
                        Thread.sleep(500);
                    }
                }

                // Like the UID case, this throw spends an outer attempt and triggers a reconnect
                // rather than ending the call.
                if (deviceId == null) {
                    throw new Exception("Could not read Device ID after multiple attempts");
                }

                // The comparison uses the decimal text from readDeviceId, so a type byte of hex 15
                // is what yields "21". A mismatch disconnects and returns false with no retry.
                if (!deviceId.equals("21")) {
                    sendMessage("error", "Wrong Device Type: " + deviceId);
                    card.disconnect(false);
                    return false;
                }

                sendMessage("success", "Device type verified (ID: " + deviceId + ")");

                // ============ 2. NHÓM CÁC THAY ĐỔI THEO BLOCK ============
                Map<Integer, Map<String, String>> changesByBlock = new HashMap<>();

                // Groups parameters into one map per block so each block is read, patched and
                // written once even when several parameters share it; Tag Status and Debug Tones,
                // for example, both land in the group for block 0x0D.
                for (Map.Entry<String, String> entry : config.entrySet()) {
                    // A "CRC" entry from the caller is never written as data; the CRC is refreshed
                    // through nfcUtils.updateCRC after the data blocks change.
                    if (entry.getKey().equals("CRC")) continue;

                    // -1 marks an unknown name; such an entry is warned about and dropped, and the
                    // rest of the configuration still goes ahead.
                    int blockNumber = getBlockForParam(entry.getKey());
                    if (blockNumber >= 0) {
                        changesByBlock.computeIfAbsent(blockNumber, k -> new HashMap<>())
                                      .put(entry.getKey(), entry.getValue());
                    } else {
                        sendMessage("warning", "Unknown parameter: " + entry.getKey());
                    }
                }

                // ============ 3. XỬ LÝ CÁC BLOCK THAY ĐỔI ============
                boolean anyWrite = false;
                boolean allBlocksSuccess = true;

                // Blocks are processed in HashMap order, not ascending block number, so nothing
                // here places one block's write before another's.
                for (Map.Entry<Integer, Map<String, String>> blockEntry : changesByBlock.entrySet()) {
                    int blockNumber = blockEntry.getKey();
                    Map<String, String> blockChanges = blockEntry.getValue();

                    boolean blockSuccess = false;
                    int blockRetries = 0;

                    // Up to three calls of processBlockChanges, each with its own nested retries
                    // for reading, writing and reading back; a false result and an exception each
                    // use one try and wait 500 ms.
                    while (!blockSuccess && blockRetries < 3) {
                        try {
                            blockSuccess = processBlockChanges(blockNumber, blockChanges, channel);

                            if (blockSuccess) {
                                sendMessage("success", "Block 0x" + String.format("%02X", blockNumber) + " written successfully");
                            } else {
                                sendMessage("warning", "Block 0x" + String.format("%02X", blockNumber) +
                                         " write failed, retrying... (" + (blockRetries + 1) + "/3)");
                                blockRetries++;
                                Thread.sleep(500);
                            }
                        } catch (Exception e) {
                            sendMessage("error", "Exception writing block 0x" + String.format("%02X", blockNumber) +
                                     ": " + e.getMessage());
                            blockRetries++;
                            Thread.sleep(500);
                        }
                    }

                    // anyWrite and allBlocksSuccess are kept separately: a partial success still
                    // leads to a CRC update for the blocks that did change, while the final result
                    // reports failure.
                    if (blockSuccess) {
                        anyWrite = true;
                    } else {
                        allBlocksSuccess = false;
                        sendMessage("error", "Failed to write block 0x" + String.format("%02X", blockNumber) +
                                 " after 3 attempts");
                    }
                }

                // ============ 4. UPDATE CRC ĐÚNG CÁCH ============
                boolean crcSuccess = true;
                // The CRC step runs only when at least one block was written, so a run in which
                // nothing was written leaves the stored CRC untouched.
                if (anyWrite) {
                    sendMessage("info", "Updating CRC...");

                    // Update CRC with retry
                    boolean crcUpdated = false;
                    int crcRetries = 0;
                    // updateCRC is retried up to three times, 500 ms apart; a false return and an
                    // exception each use one try.
                    while (!crcUpdated && crcRetries < 3) {
                        try {
                            crcUpdated = nfcUtils.updateCRC(channel);
                            if (!crcUpdated) {
                                sendMessage("warning", "CRC update failed, retrying... (" + (crcRetries + 1) + "/3)");
                                crcRetries++;
                                Thread.sleep(500);
                            }
                        } catch (Exception e) {
                            sendMessage("error", "Exception during CRC update: " + e.getMessage());
                            crcRetries++;
                            Thread.sleep(500);
                        }
                    }

                    // If updateCRC never succeeds, neither the read-back nor the verification runs
                    // and the CRC step is marked failed.
                    if (crcUpdated) {
                        // Read and display CRC
                        String crcValue = null;
                        int crcReadRetries = 0;
                        // The CRC block is read back so its stored value can be shown and passed
                        // to the CRC callback; up to three tries, 500 ms apart.
                        while (crcValue == null && crcReadRetries < 3) {
                            try {
                                String crcBlock = nfcUtils.readBlock(0x30, channel);
                                if (crcBlock != null && crcBlock.length() >= 4) {
                                    // crcValue keeps the raw first four characters, upper-cased;
                                    // only the swapped and trimmed form below is shown and sent to
                                    // the callback.
                                    crcValue = crcBlock.substring(0, 4).toUpperCase();
                                    int stored = Integer.parseInt(crcValue, 16);
                                    // The first two bytes are swapped for display: stored text
                                    // "3412" parses to 0x3412 and becomes 0x1234, formatted as
                                    // "1234".
                                    int unswapped = ((stored & 0xFF) << 8) | ((stored >> 8) & 0xFF);
                                    String displayCRC = String.format("%04X", unswapped);
                                    // One leading zero is removed, so 0x0ABC shows as "ABC" while
                                    // 0x00AB shows as "0AB"; the callback receives the same
                                    // trimmed text.
                                    if (displayCRC.startsWith("0")) {
                                        displayCRC = displayCRC.substring(1);
                                    }
                                    sendMessage("success", "CRC updated: 0x" + displayCRC);
                                    sendCrcUpdate(displayCRC);
                                } else {
                                    throw new Exception("Invalid CRC block read");
                                }
                            } catch (Exception e) {
                                sendMessage("warning", "Failed to read CRC, retrying... (" + (crcReadRetries + 1) + "/3)");
                                crcReadRetries++;
                                Thread.sleep(500);
                            }
                        }

                        // A failed read-back marks the CRC step failed but does not skip the
                        // verification that follows.
                        if (crcValue == null) {
                            sendMessage("warning", "CRC updated but cannot read value");
                            crcSuccess = false;
                        }

                        // Verify CRC with retry
                        sendMessage("debug", "Verifying CRC...");
                        boolean crcValid = false;
                        int verifyRetries = 0;
                        // verifyCRC is retried up to three times, 500 ms apart, whether or not the
                        // value could be read back above.
                        while (!crcValid && verifyRetries < 3) {
                            try {
                                crcValid = nfcUtils.verifyCRC(channel);
                                if (!crcValid) {
                                    sendMessage("warning", "CRC verification failed, retrying... (" + (verifyRetries + 1) + "/3)");
                                    verifyRetries++;
                                    Thread.sleep(500);
                                }
                            } catch (Exception e) {
                                sendMessage("error", "Exception during CRC verification: " + e.getMessage());
                                verifyRetries++;
                                Thread.sleep(500);
                            }
                        }

                        if (crcValid) {
                            sendMessage("success", "CRC verification passed");
                        } else {
                            sendMessage("warning", "CRC verification failed after 3 attempts");
                            crcSuccess = false;
                        }
                    } else {
                        sendMessage("error", "CRC update failed after 3 attempts");
                        crcSuccess = false;
                    }
                } else {
                    sendMessage("warning", "No parameters were written - skipping CRC update");
                }

                // 5. Disconnect
                try {
                    // Passing false asks the reader to leave the card without a reset. Disconnect
                    // errors are only logged, so they do not change the result already decided by
                    // the write and CRC steps.
                    card.disconnect(false);
                    sendMessage("info", "Disconnected from tag");
                } catch (Exception e) {
                    sendMessage("debug", "Disconnect error: " + e.getMessage());
                }

                // Return overall success
                boolean overallSuccess = anyWrite && allBlocksSuccess && (!anyWrite || crcSuccess);

                // overallSuccess requires anyWrite, so together with the CRC clause it comes to
                // anyWrite, allBlocksSuccess and crcSuccess all being true; a run with no writable
                // parameter returns false here.
                System.out.println("\n" + "=".repeat(50));
                if (overallSuccess) {
                    System.out.println("✓ WRITE CONFIGURATION SUCCESSFUL");
                } else {
                    System.out.println("✗ WRITE CONFIGURATION FAILED");
                    if (!allBlocksSuccess) {
                        sendMessage("error", "Some blocks failed to write");
                    }
                    if (!crcSuccess && anyWrite) {
                        sendMessage("error", "CRC update/verification failed");
                    }
                }
                System.out.println("=".repeat(50) + "\n");

                return overallSuccess;

            } catch (Exception e) {
                // An interrupt stays set, so the pause before the next attempt ends the retries
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                // The attempt number is printed before the counter is incremented, so the first
                // failure reports "Attempt 1".
                sendMessage("error", "Attempt " + (retryCount + 1) + " failed: " + e.getMessage());
                e.printStackTrace();
                retryCount++;

                // Cleanup before retry
                if (card != null) {
                    // Disconnect errors during cleanup are ignored so they cannot replace the
                    // original failure; setting card to null keeps a later pass from disconnecting
                    // the same card again.
                    try {
                        card.disconnect(false);
                    } catch (Exception ex) {
                        // Ignore
                    }
                    card = null;
                }

                // The three-second pause is skipped after the last attempt; an interrupt during it
                // stops retrying and goes straight to the final failure message.
                if (retryCount < maxRetries) {
                    sendMessage("info", "Retrying in 3 seconds...");
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
        }

        // Reached when all three attempts are used up or a retry pause is interrupted; the return
        // statements inside the loop bypass it.
        sendMessage("error", "Failed to write configuration after " + maxRetries + " attempts");
        return false;
    }

    /**
     * Reads block 0x0F and returns its third byte, hex characters 4 and 5, as a decimal string:
     * block text "00001500" gives "15", parsed as hex to 21 and returned as "21". Text shorter
     * than 8 characters gives null, and a read or parse error is reported through sendMessage and
     * also gives null, so callers only need a null check.
     */
    private String readDeviceId(CardChannel channel) {
        try {
            String blockData = nfcUtils.readBlock(0x0F, channel);
            if (blockData == null || blockData.length() < 8) {
                return null;
            }

            String deviceIdHex = blockData.substring(4, 6);
            return String.valueOf(Integer.parseInt(deviceIdHex, 16));

        } catch (Exception e) {
            sendMessage("error", "Failed to read Device ID: " + e.getMessage());
            return null;
        }
    }

    /**
     * Maps a parameter name to the tag block that holds it, or -1 for an unknown name. Several
     * names can share a block; the offsets inside each block are decided in getHexModification and
     * applyChangesToBlock, so a new parameter needs an entry here and a matching branch there
     * under the same block number.
     */
    private int getBlockForParam(String paramName) {
        switch (paramName) {
            case "LoRa Join EUI": return 0x00;
            case "LoRa Region": case "LoRa Status": return 0x07;
            case "Post Movement DR": case "DBR": case "CSMA": return 0x08;
            case "Indoor Sat Check Uplink": case "Motion Threshold": case "LoRaJoin Check Counter": return 0x09;
            case "LoRa Dev EUI": return 0x0B;
            case "Tag Status": case "Debug Tones": case "GNSS Constellation": case "GNSS Stop DOP Threshold": case "Maintenance Uplink Interval": return 0x0D;
            case "GNSS Max Lock Time": case "GNSS DOP Threshold": case "GNSS Overrun Timer": case "GNSS Moving Overrun Timer": return 0x0E;
            case "Alert Buzzer Duty": return 0x10;
            case "Alert Buzzer Frequency On": return 0x10;
            case "Alert Buzzer Frequency Off": return 0x11;
            case "Alert Duration": return 0x11;
            case "ABR": case "BLE Tx Power": return 0x13;
            case "Stationary To Moved Threshold": case "BLE Scan Uplink Count": case "BLE Advertisement Ratio": case "BLE Reference Device Count": return 0x14;
            case "Moved To Stationary Threshold": case "Activity Window": case "Activity Threshold": return 0x15;
            case "BLE Scan Rate": case "BLE Advertisement Rate": return 0x18;
            case "BLE Scan RSSI Threshold": return 0x19;
            case "BLE Advertisement Type": case "Button Press Uplink": case "LoRa Class B Ping Slot": return 0x1D;
            case "BLE Scan Type": case "LoRa Class": case "Move Rate": return 0x1E;
            case "LoRa Confirmed Uplinks": case "GNSS SNR Threshold": case "First Sat Time Check": case "Second Sat Time Check":return 0x1F;
            case "Third Sat Time Check":return 0x20;
            // The UUID starts at block 0x21 but spans four blocks; processBlockChanges hands it to
            // the dedicated writer instead of the single-block path.
            case "iBeacon UUID": return 0x21;
            case "iBeacon Major": return 0x25;
            case "iBeacon Minor": return 0x25;
            case "iBeacon Calibration Byte": return 0x26;
            default: return -1;
        }
    }

    /**
     * Applies one block's changes through a read, patch, write and read-back cycle. Returns true
     * when the read-back matches or cannot be read at all, and false when reading or writing keeps
     * failing or three cycles end in a mismatch or an exception. A mismatch restarts the cycle
     * from a fresh read.
     */
    private boolean processBlockChanges(int blockNumber, Map<String, String> changes, CardChannel channel) {
        int maxRetries = 3;
        int retryCount = 0;

        while (retryCount < maxRetries) {
            try {
                System.out.println("\n=== PROCESSING BLOCK 0x" + String.format("%02X", blockNumber) + " ===");
                System.out.println("Changes to apply: " + changes);

                // Multi-block values skip the read-modify-write cycle and return the dedicated
                // writer's result directly.
                if (changes.containsKey("iBeacon UUID")) {
                    return writeiBeaconUUID(changes.get("iBeacon UUID"), channel);
                }

                if (changes.containsKey("BLE Reference Tag Filter ID")) {
                    return writeBLEReferenceTagFilterID(changes.get("BLE Reference Tag Filter ID"), channel);
                }

                // 1. ĐỌC BLOCK HIỆN TẠI với retry
                String currentBlock = null;
                int readRetries = 0;
                // A null read is retried three times, 200 ms apart; a non-null read of the wrong
                // length is not retried and fails the check below.
                while (currentBlock == null && readRetries < 3) {
                    currentBlock = nfcUtils.readBlock(blockNumber, channel);
                    if (currentBlock == null) {
                        System.out.println("    Failed to read block, retrying... (" + (readRetries + 1) + "/3)");
                        readRetries++;
                        Thread.sleep(200);
                    }
                }

                // Blocks are 4 bytes, read as exactly 8 hex characters; every offset used by
                // applyChangesToBlock and getHexModification assumes that length.
                if (currentBlock == null || currentBlock.length() != 8) {
                    System.out.println("✗ FAILED to read block after 3 attempts");
                    return false;
                }

                System.out.println("Current Block 0x" + String.format("%02X", blockNumber) + " = " + currentBlock);

                // 2. TẠO BLOCK MỚI
                String modifiedBlock = applyChangesToBlock(blockNumber, currentBlock, changes);
                System.out.println("Updated  Block 0x" + String.format("%02X", blockNumber) + " = " + modifiedBlock);

                // 3. GHI BLOCK với retry
                boolean writeSuccess = false;
                int writeRetries = 0;
                // Write retries reuse the patched text computed once above; the block is not
                // re-read between write tries.
                while (!writeSuccess && writeRetries < 3) {
                    writeSuccess = nfcUtils.writeBlock(blockNumber, modifiedBlock, channel);
                    if (!writeSuccess) {
                        System.out.println("    Failed to write block, retrying... (" + (writeRetries + 1) + "/3)");
                        writeRetries++;
                        Thread.sleep(200);
                    }
                }

                if (!writeSuccess) {
                    System.out.println("✗ FAILED to write block after 3 attempts");
                    return false;
                }

                // 4. VERIFY WRITE với retry
                String verifyBlock = null;
                int verifyRetries = 0;
                while (verifyBlock == null && verifyRetries < 3) {
                    verifyBlock = nfcUtils.readBlock(blockNumber, channel);
                    if (verifyBlock == null) {
                        System.out.println("    Failed to verify block, retrying... (" + (verifyRetries + 1) + "/3)");
                        verifyRetries++;
                        Thread.sleep(200);
                    }
                }

                if (verifyBlock == null) {
                    System.out.println("⚠ WARNING: Cannot verify block write!");
                    return true; // Vẫn coi là thành công vì đã ghi
                }

                // The comparison is an exact string match, so the patched text and the read-back
                // must use the same letter case for a correct write to be recognised.
                if (verifyBlock.equals(modifiedBlock)) {
                    System.out.println("✓ SUCCESS: Block written correctly");
                    return true;
                } else {
                    System.out.println("⚠ WARNING: Block mismatch after write!");
                    System.out.println("    Expected: " + modifiedBlock);
                    System.out.println("    Actual:   " + verifyBlock);
                    // On mismatch the loop starts over from a fresh read, so the next patch is
                    // computed from what the tag now holds.
                    retryCount++;
                    if (retryCount < maxRetries) {
                        System.out.println("    Retrying block write... (" + retryCount + "/" + maxRetries + ")");
                        Thread.sleep(500);
                    }
                }

            } catch (Exception e) {
                System.out.println("    Exception in processBlockChanges: " + e.getMessage());
                e.printStackTrace();
                // Exceptions, including an interrupted 200 ms pause inside the cycle, use one of
                // the three cycles; an interrupt during the 500 ms pause here returns false at
                // once.
                retryCount++;
                if (retryCount < maxRetries) {
                    System.out.println("    Retrying block... (" + retryCount + "/" + maxRetries + ")");
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Builds the new block text from the current 8-character text and the changes for that block.
     * Block 0x0D in every case, and blocks 0x1E and 0x13 when their listed keys are present, write
     * each change straight into result so later fields see earlier ones; otherwise all changes are
     * first computed against the unmodified block and then copied in. Offsets count characters,
     * two per byte.
     */
    private String applyChangesToBlock(int blockNumber, String blockData, Map<String, String> changes) {
        // result starts as a copy of the current block, so any byte no change touches is written
        // back exactly as it was read.
        StringBuilder result = new StringBuilder(blockData);

        // ✅ KHỞI TẠO MẢNG TRACK HEX MODIFICATIONS
        Map<Integer, String> positionToHex = new HashMap<>();

        // ✅ XỬ LÝ ĐẶC BIỆT CHO BLOCK 0x0D (byte 2) - Chứa cả Tag Status và Debug Tones
        if (blockNumber == 0x0D) {
            // Byte 2 of block 0x0D carries Tag Status in bit 4 and Debug Tones in bit 0. Both are
            // folded into one read of the byte so setting one keeps the other. Every block 0x0D
            // change takes this branch, so the fields sharing char 4 are applied one after another.
            System.out.println("    Special handling for block 0x0D byte 2 (shared by Tag Status and Debug Tones)");

            // Lấy giá trị byte hiện tại tại position 2
            String currentByte = blockData.substring(2, 4);
            // Characters 2 and 3 hold the second byte; it is parsed once so both flags can be
            // folded into the same value.
            int currentValue = Integer.parseInt(currentByte, 16);
            int newValue = currentValue;

            System.out.println(String.format("    Initial byte 2 value: 0x%02X", currentValue));

            // Xử lý Tag Status
            if (changes.containsKey("Tag Status")) {
                String paramValue = changes.get("Tag Status");
                // Any value other than "Awake", a missing one included, clears bit 4. Example: a
                // byte of 0x05 with Tag Status "Awake" becomes 0x15.
                int status = "Awake".equals(paramValue) ? 1 : 0;

                if (status == 1) {
                    newValue = newValue | 0x10;  // Set bit 4 (1 << 4 = 16 = 0x10)
                } else {
                    newValue = newValue & ~0x10; // Clear bit 4
                }
                System.out.println(String.format("    Tag Status: %s -> bit 4 %s",
                    paramValue, status == 1 ? "set" : "cleared"));
            }

            // Xử lý Debug Tones
            if (changes.containsKey("Debug Tones")) {
                String paramValue = changes.get("Debug Tones");
                // Continuing the example, Debug Tones "Disabled" clears bit 0, so 0x15 becomes
                // 0x14 and is written back as "14".
                int debug = "Enabled".equals(paramValue) ? 1 : 0;

                if (debug == 1) {
                    newValue = newValue | 0x01;  // Set bit 0
                } else {
                    newValue = newValue & ~0x01; // Clear bit 0
                }
                System.out.println(String.format("    Debug Tones: %s -> bit 0 %s",
                    paramValue, debug == 1 ? "set" : "cleared"));
            }

            // Update byte 2 trong block
            String newHex = String.format("%02X", newValue);
            // The byte is written back even when neither key is present, which leaves it unchanged
            // because newValue starts as currentValue.
            result.replace(2, 4, newHex);
            System.out.println(String.format("    Byte 2 updated: 0x%02X -> 0x%02X", currentValue, newValue));

            // Xóa các parameter đã xử lý khỏi changes để không xử lý lại
            // Tạo bản sao của changes để tránh ConcurrentModificationException
            Map<String, String> remainingChanges = new HashMap<>(changes);
            // The keys are removed from a copy so the caller's map stays intact;
            // getHexModification would return null for them in any case.
            remainingChanges.remove("Tag Status");
            remainingChanges.remove("Debug Tones");

            // Xử lý các parameter khác trong block 0x0D nếu có
            for (Map.Entry<String, String> change : remainingChanges.entrySet()) {
                String paramName = change.getKey();
                String paramValue = change.getValue();

                // Each remaining field is computed against result as already patched, so the two
                // fields sharing the third byte merge: from 0x00, Maintenance Uplink Interval 3
                // gives 0x60 and GNSS Constellation code 2 then gives 0x62, and the reverse order
                // also ends at 0x62.
                HexModification mod = getHexModification(blockNumber, paramName, paramValue, result.toString());
                if (mod != null) {
                    String oldChars = result.substring(mod.position, mod.position + mod.newHex.length());
                    System.out.println(String.format("    %s: %s → %s", paramName, oldChars, mod.newHex));

                    // Update ngay vào result
                    for (int i = 0; i < mod.newHex.length(); i++) {
                        // The number of characters replaced equals newHex.length(), so a
                        // 4-character value overwrites two bytes starting at mod.position.
                        result.setCharAt(mod.position + i, mod.newHex.charAt(i));
                    }
                }
            }

            return result.toString();
        }

        // ✅ XỬ LÝ ĐẶC BIỆT CHO BLOCK 0x1E (byte 6) - Chứa cả LoRa Class và BLE Scan Type
        if (blockNumber == 0x1E && (changes.containsKey("LoRa Class") || changes.containsKey("BLE Scan Type"))) {
            // This branch runs only when one of the two shared-byte keys is present; a group
            // holding just Move Rate takes the generalized path instead.
            System.out.println("    Special handling for block 0x1E byte 6 (shared by LoRa Class and BLE Scan Type)");

            // Lấy giá trị byte hiện tại tại position 6
            String currentByte = blockData.substring(6, 8);
            int currentValue = Integer.parseInt(currentByte, 16);
            int newValue = currentValue;

            System.out.println(String.format("    Initial byte 6 value: 0x%02X", currentValue));

            // Xử lý LoRa Class (bits 4-5)
            if (changes.containsKey("LoRa Class")) {
                String paramValue = changes.get("LoRa Class");

                String javaClass = convertLoRaClass(paramValue);
                // convertLoRaClass turns UI tokens such as "ClassB" into the name form passed to
                // mapLoRaClassToCode.
                int classCode = nfcUtils.mapLoRaClassToCode(javaClass);

                // Clear bits 4-5, then set classCode; a negative code leaves the bits as they are
                // classCode << 4 để đặt vào bits 4-5
                if (classCode >= 0) {
                    // Example: a byte of 0x3A with code 1 becomes (0x3A & 0xCF) | 0x10 = 0x1A;
                    // bits 6-7 and 0-3 stay as read.
                    newValue = (newValue & 0xCF) | ((classCode & 0x03) << 4);
                    System.out.println(String.format("    LoRa Class: %s -> code=%d, bits 4-5 set", paramValue, classCode));
                } else {
                    System.out.println("    ERROR: Invalid LoRa Class: " + paramValue);
                }
            }

            // Xử lý BLE Scan Type (bits 0-3)
            if (changes.containsKey("BLE Scan Type")) {
                String paramValue = changes.get("BLE Scan Type");

                int scanTypeCode = nfcUtils.mapBLEScanTypeToCode(paramValue);

                // Clear bits 0-3, then set scanTypeCode; a negative code leaves the bits as they are
                if (scanTypeCode >= 0) {
                    // Applied after the class bits, this keeps the upper nibble: 0x1A with scan
                    // code 5 becomes 0x15.
                    newValue = (newValue & 0xF0) | (scanTypeCode & 0x0F);
                    System.out.println(String.format("    BLE Scan Type: %s -> code=%d, bits 0-3 set", paramValue, scanTypeCode));
                } else {
                    System.out.println("    ERROR: Invalid BLE Scan Type: " + paramValue);
                }
            }

            // Update byte 6 trong block
            String newHex = String.format("%02X", newValue);
            // Characters 6 and 7 are the fourth and last byte of the block.
            result.replace(6, 8, newHex);
            System.out.println(String.format("    Byte 6 updated: 0x%02X -> 0x%02X", currentValue, newValue));

            // Xóa các parameter đã xử lý khỏi changes để không xử lý lại
            Map<String, String> remainingChanges = new HashMap<>(changes);
            remainingChanges.remove("LoRa Class");
            remainingChanges.remove("BLE Scan Type");

            // Xử lý các parameter khác trong block 0x1E nếu có
            for (Map.Entry<String, String> change : remainingChanges.entrySet()) {
                String paramName = change.getKey();
                String paramValue = change.getValue();

                HexModification mod = getHexModification(blockNumber, paramName, paramValue, result.toString());
                if (mod != null) {
                    String oldChars = result.substring(mod.position, mod.position + mod.newHex.length());
                    System.out.println(String.format("    %s: %s → %s", paramName, oldChars, mod.newHex));

                    // Update ngay vào result
                    for (int i = 0; i < mod.newHex.length(); i++) {
                        result.setCharAt(mod.position + i, mod.newHex.charAt(i));
                    }
                }
            }

            return result.toString();
        }

        // ✅ XỬ LÝ ĐẶC BIỆT CHO BLOCK 0x13 (byte 4-6) - Chứa ABR và BLE Tx Power
        if (blockNumber == 0x13 && (changes.containsKey("ABR") || changes.containsKey("BLE Tx Power"))) {
            // ABR at offset 4 and BLE Tx Power at offset 6 are separate whole bytes, so the two
            // fields cannot affect each other whichever is applied first.
            System.out.println("    Special handling for block 0x13 (ABR and BLE Tx Power)");

            if (changes.containsKey("ABR")) {
                String paramValue = changes.get("ABR");
                HexModification mod = getHexModification(blockNumber, "ABR", paramValue, result.toString());
                if (mod != null) {
                    String oldChars = result.substring(mod.position, mod.position + mod.newHex.length());
                    System.out.println(String.format("    ABR: %s → %s", oldChars, mod.newHex));
                    // Update ngay vào result
                    for (int i = 0; i < mod.newHex.length(); i++) {
                        result.setCharAt(mod.position + i, mod.newHex.charAt(i));
                    }
                }
            }

            if (changes.containsKey("BLE Tx Power")) {
                String paramValue = changes.get("BLE Tx Power");
                HexModification mod = getHexModification(blockNumber, "BLE Tx Power", paramValue, result.toString());
                if (mod != null) {
                    String oldChars = result.substring(mod.position, mod.position + mod.newHex.length());
                    System.out.println(String.format("    BLE Tx Power: %s → %s", oldChars, mod.newHex));
                    // Update ngay vào result
                    for (int i = 0; i < mod.newHex.length(); i++) {
                        result.setCharAt(mod.position + i, mod.newHex.charAt(i));
                    }
                }
            }

            return result.toString();
        }

        // ✅ XỬ LÝ CHUNG CHO CÁC BLOCK KHÁC
        System.out.println("    Using generalized approach for block 0x" + String.format("%02X", blockNumber));

        // Bước 1: Tính toán tất cả modifications
        for (Map.Entry<String, String> change : changes.entrySet()) {
            String paramName = change.getKey();
            String paramValue = change.getValue();

            // In this path every modification is computed from result before any is applied, so
            // fields that read and modify a byte see it as read from the tag.
            HexModification mod = getHexModification(blockNumber, paramName, paramValue, result.toString());
            if (mod != null) {
                // The map is keyed by start offset, so each offset holds one hex string when the
                // changes are copied in.
                positionToHex.put(mod.position, mod.newHex);
                System.out.println(String.format("    %s: position %d -> %s",
                    paramName, mod.position, mod.newHex));
            } else {
                // An unmapped or invalid value is skipped and its bytes keep their read value; the
                // block is still written with the other changes.
                System.out.println("    ⚠ No mapping found for " + paramName);
            }
        }

        // Bước 2: Apply modifications vào result string
        for (Map.Entry<Integer, String> entry : positionToHex.entrySet()) {
            int position = entry.getKey();
            String newHex = entry.getValue();

            // oldChars only feeds the log line and is taken before those characters are
            // overwritten.
            String oldChars = result.substring(position, position + newHex.length());
            System.out.println(String.format("    Updating position %d: %s → %s",
                position, oldChars, newHex));

            for (int i = 0; i < newHex.length(); i++) {
                result.setCharAt(position + i, newHex.charAt(i));
            }
        }

        return result.toString();
    }

    /**
     * A patch to the block text: position is the character offset, an even number because each
     * byte takes two characters, and newHex replaces the same number of characters starting there.
     */
    private static class HexModification {
        int position;
        String newHex;

        HexModification(int position, String newHex) {
            this.position = position;
            this.newHex = newHex;
        }
    }

    /**
     * Turns one parameter value into a HexModification for the given block, or null. Fields that
     * share a byte read it from blockData and change only their own bits; whole-byte fields ignore
     * blockData. Most invalid or out-of-range input is logged and falls through to the end, which
     * logs the missing mapping and returns null, so callers leave those bytes unchanged.
     */
    private HexModification getHexModification(int blockNumber, String paramName, String paramValue, String blockData) {
        System.out.println("    Processing: " + paramName + " = " + paramValue);

        switch (blockNumber) {
            case 0x07: // LoRa Region, LoRa Status
                // The older form values "Active" and "Inactive" are accepted as "Enabled" and
                // "Disabled"; any value other than "Enabled" writes 00, so the whole first byte
                // becomes 01 or 00.
                if (paramName.equals("LoRa Status")) {
                    String status = paramValue;
                    // Xử lý compatibility với form cũ
                    if ("Active".equals(paramValue)) status = "Enabled";
                    else if ("Inactive".equals(paramValue)) status = "Disabled";

                    int statusCode = "Enabled".equals(status) ? 1 : 0;
                    return new HexModification(0, String.format("%02X", statusCode));
                }
                if (paramName.equals("LoRa Region")) {
                    // A negative code from mapRegionToCode means the name is unknown; a valid code
                    // fills the whole second byte.
                    int regionCode = nfcUtils.mapRegionToCode(paramValue);
                    if (regionCode >= 0) {
                        return new HexModification(2, String.format("%02X", regionCode));
                    } else {
                        System.out.println("    ERROR: Invalid region code for: " + paramValue);
                    }
                }
                break;

            case 0x08: // Post Movement DR, DBR, CSMA
                if (paramName.equals("Post Movement DR")) {
                    String drCode = convertPostMovementDR(paramValue);
                    String hexCode = nfcUtils.mapPostMovementDRToCode(drCode);
                    // mapPostMovementDRToCode reports failure with text starting "Unknown";
                    // otherwise its hex text is placed at offset 0 as returned. Example: the UI
                    // token "ADR_OFF_2" becomes "ADR off DR=2" before the lookup.
                    if (!hexCode.startsWith("Unknown")) {
                        return new HexModification(0, hexCode);
                    } else {
                        System.out.println("    ERROR: Invalid DR code for: " + paramValue);
                    }
                }
                if (paramName.equals("DBR")) {
                    try {
                        // Example: "40" gives "28" at offset 2, while "300" or "abc" is rejected,
                        // logged, and the method ends returning null.
                        int dbr = Integer.parseInt(paramValue);
                        if (dbr >= 0 && dbr <= 255) {
                            return new HexModification(2, String.format("%02X", dbr));
                        } else {
                            System.out.println("    ERROR: DBR value out of range (0-255): " + dbr);
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid DBR value (not a number): " + paramValue);
                    }
                }
                if (paramName.equals("CSMA")) {
                    // Any value other than "Enabled" writes 00 to the third byte.
                    int csma = "Enabled".equals(paramValue) ? 1 : 0;
                    return new HexModification(4, String.format("%02X", csma));
                }
                break;

            case 0x09: // Indoor Sat Check Uplink, Motion Threshold, LoRaJoin Check Counter
                if (paramName.equals("Motion Threshold")) {
                    try {
                        // Whole-byte fields like this accept 0-255; an out-of-range number gets no
                        // message of its own, only the final no-mapping line.
                        int threshold = Integer.parseInt(paramValue);
                        if (threshold >= 0 && threshold <= 255) {
                            return new HexModification(2, String.format("%02X", threshold));
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid Motion Threshold: " + paramValue);
                    }
                }
                if (paramName.equals("Indoor Sat Check Uplink")) {
                    // Đọc giá trị hiện tại tại position 0 để giữ độ dài 2 ký tự
                    int satCheck = "Enabled".equals(paramValue) ? 1 : 0;

                    try {
                        // ✅ QUAN TRỌNG: Lấy hex hiện tại tại position 0, giữ nguyên độ dài
                        String currentByte = blockData.substring(0, 2);
                        // Only bit 1 of the first byte changes: 0x05 becomes 0x07 when enabled,
                        // and 0x07 becomes 0x05 otherwise.
                        int currentValue = Integer.parseInt(currentByte, 16);

                        // Update chỉ bit Indoor Sat Check (bit 1 = value 2)
                        int newValue;
                        if (satCheck == 1) {
                            newValue = currentValue | 0x02;  // Set bit 1
                        } else {
                            newValue = currentValue & ~0x02; // Clear bit 1
                        }

                        System.out.println(String.format("    Indoor Sat Check: current=0x%02X, new=0x%02X",
                            currentValue, newValue));

                        // Trả về vị trí 0 với giá trị mới (vẫn là 1 byte = 2 ký tự)
                        return new HexModification(0, String.format("%02X", newValue));
                    } catch (Exception e) {
                        System.out.println("    ERROR processing Indoor Sat Check Uplink: " + e.getMessage());
                    }
                }
                if (paramName.equals("LoRaJoin Check Counter")) {
                    try {
                        int counter = Integer.parseInt(paramValue);
                        if (counter >= 0 && counter <= 255) {
                            return new HexModification(4, String.format("%02X", counter));
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid LoRaJoin Check Counter: " + paramValue);
                    }
                }
                break;

            case 0x0D: // Tag Status, Debug Tones
                if (paramName.equals("Maintenance Uplink Interval")) {
                    try {
                        // The code must be 0-7 because it fills bits 5-7 of the third byte.
                        // Example: a byte of 0x1F with code 3 gives (0x1F & 0x1F) | 0x60 = 0x7F. A
                        // number outside 0-7 returns null at once, without the final no-mapping
                        // message.
                        int maintenanceCode = Integer.parseInt(paramValue);
                        if (maintenanceCode >= 0 && maintenanceCode <= 0x07) {
                            // Lấy giá trị byte hiện tại tại position 4
                            String currentByte = blockData.substring(4, 6);
                            int currentValue = Integer.parseInt(currentByte, 16);

                            // Debug: In ra giá trị hiện tại
                            System.out.println("DEBUG: Current byte 54 value: 0x" + String.format("%02X", currentValue) +
                                                " (binary: " + String.format("%8s", Integer.toBinaryString(currentValue)).replace(' ', '0') + ")");

                            // Clear bits 5-7 (0xE0 = 11100000 in binary)
                            int clearedValue = currentValue & 0x1F; // 0x1F = 00011111 (giữ lại bits 0-4)

                            // Set bits 5-7 với giá trị maintenanceCode (left shift by 5)
                            // maintenanceCode (0-7) nằm ở bits 0-2 ban đầu, shift sang bits 5-7
                            int newValue = clearedValue | ((maintenanceCode & 0x07) << 5);

                            System.out.println(String.format("    Maintenance Uplink Interval: %s -> code=%d, current=0x%02X, new=0x%02X",
                                paramValue, maintenanceCode, currentValue, newValue));
                            System.out.println("DEBUG: New binary: " + String.format("%8s", Integer.toBinaryString(newValue)).replace(' ', '0'));

                            return new HexModification(4, String.format("%02X", newValue));
                        } else {
                            System.out.println("    ERROR: Maintenance Uplink Interval must be 0-7");
                            return null;
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid Maintenance Uplink Interval (must be 0-7): " + paramValue);
                    }
                }
                // Tag Status và Debug Tones được xử lý riêng trong applyChangesToBlock
                if (paramName.equals("Tag Status") || paramName.equals("Debug Tones")) {
                    // Returning null leaves these two to the bit handling in applyChangesToBlock,
                    // which removes them before calling here.
                    return null;
                }

                if (paramName.equals("GNSS Constellation")) {
                    // The constellation code fills bits 0-3 of the third byte, whose bits 5-7
                    // belong to Maintenance Uplink Interval; bits 4-7 are kept as read. Example: a
                    // byte of 0x60 with code 2 gives 0x62.
                    String javaFormat = convertGNSSConstellation(paramValue);
                    int regionCode = nfcUtils.mapGnssRegionToCode(javaFormat);
                    if (regionCode >= 0) {
                        try {
                            // Lấy hex hiện tại tại position 4
                            String currentByte = blockData.substring(4, 6);
                            int currentValue = Integer.parseInt(currentByte, 16);

                            // Clear bits 0-3, set regionCode vào bits 0-3
                            int newValue = (currentValue & 0xF0) | (regionCode & 0x0F);

                            System.out.println(String.format("    GNSS Constellation: current=0x%02X, new=0x%02X, code=%d",
                                currentValue, newValue, regionCode));

                            return new HexModification(4, String.format("%02X", newValue));
                        } catch (Exception e) {
                            System.out.println("    ERROR processing GNSS Constellation: " + e.getMessage());
                        }
                    } else {
                        System.out.println("    ERROR: Invalid GNSS Constellation code for: " + paramValue);
                    }
                }
                if (paramName.equals("GNSS Stop DOP Threshold")) {
                    try {
                        // The threshold is stored in tenths, rounded: "2.5" gives 25, written "19"
                        // at offset 6, while "25.6" gives 256 and is rejected.
                        float threshold = Float.parseFloat(paramValue);
                        int intValue = Math.round(threshold * 10);
                        if (intValue >= 0 && intValue <= 255) {
                            System.out.println("    GNSS Stop DOP Threshold: " + threshold + " -> 0x" + String.format("%02X", intValue));
                            return new HexModification(6, String.format("%02X", intValue));
                        } else {
                            System.out.println("    ERROR: GNSS Stop DOP Threshold out of range: " + intValue);
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid GNSS Stop DOP Threshold (not a number): " + paramValue);
                    }
                }
                break;

            case 0x0E: // GNSS Overrun Timer, GNSS Max Lock Time, GNSS DOP Threshold, GNSS Moving Overrun Timer
                // Block 0x0E holds four single-byte values: overrun timer at offset 0, max lock
                // time at 2, DOP threshold at 4 and moving overrun timer at 6.
                if (paramName.equals("GNSS Max Lock Time")) {
                    try {
                        int time = Integer.parseInt(paramValue);
                        if (time >= 0 && time <= 255) {
                            return new HexModification(2, String.format("%02X", time));
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid GNSS Max Lock Time: " + paramValue);
                    }
                }
                 if (paramName.equals("GNSS DOP Threshold")) {
                    try {
                        float threshold = Float.parseFloat(paramValue);
                        // Same tenths scaling as the stop threshold: "1.2" gives 12, written "0C";
                        // out-of-range results get only the final no-mapping line.
                        int intValue = Math.round(threshold * 10);
                        if (intValue >= 0 && intValue <= 255) {
                            return new HexModification(4, String.format("%02X", intValue));
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid GNSS DOP Threshold: " + paramValue);
                    }
                }
                if (paramName.equals("GNSS Overrun Timer")) {
                    try {
                        int timer = Integer.parseInt(paramValue);
                        if (timer >= 0 && timer <= 255) {
                            return new HexModification(0, String.format("%02X", timer));
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid GNSS Overrun Timer: " + paramValue);
                    }
                }
                if (paramName.equals("GNSS Moving Overrun Timer")) {
                    try {
                        int timer = Integer.parseInt(paramValue);
                        if (timer >= 0 && timer <= 255) {
                            return new HexModification(6, String.format("%02X", timer));
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid GNSS Moving Overrun Timer: " + paramValue);
                    }
                }
                break;

            case 0x10: // Alert Buzzer Duty, Alert Buzzer Frequency On
                if (paramName.equals("Alert Buzzer Duty")) {
                    try {
                        int duty = Integer.parseInt(paramValue);
                        if (duty >= 0 && duty <= 65535) {
                            String hexValue = String.format("%04X", duty);
                            // Two-byte values here are stored low byte first: 500 is "01F4" and is
                            // written "F401", covering offsets 0-3.
                            String littleEndian = hexValue.substring(2, 4) + hexValue.substring(0, 2);
                            System.out.println("    Alert Buzzer Duty: " + duty + "ms -> 0x" + hexValue + " (LE: " + littleEndian + ") at position 0");
                            return new HexModification(0, littleEndian);
                        } else {
                            System.out.println("    ERROR: Alert Buzzer Duty out of range (0-65535): " + duty);
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid Alert Buzzer Duty: " + paramValue);
                    }
                }
                // Frequency On nằm ở position 4
                if (paramName.equals("Alert Buzzer Frequency On") || paramName.equals("Alert Buzzer Frequency On (Hz)")) {
                    try {
                        // Frequency On fills offsets 4-7, the second half of the block, low byte
                        // first: 2000 Hz is "07D0", written "D007".
                        int freq = Integer.parseInt(paramValue);
                        if (freq >= 0 && freq <= 65535) {
                            String hexValue = String.format("%04X", freq);
                            String littleEndian = hexValue.substring(2, 4) + hexValue.substring(0, 2);
                            System.out.println("    Alert Buzzer Frequency On: " + freq + "Hz -> 0x" + hexValue + " (LE: " + littleEndian + ") at position 4");
                            return new HexModification(4, littleEndian); // ✅ Position 4
                        } else {
                            System.out.println("    ERROR: Alert Buzzer Frequency On out of range (0-65535): " + freq);
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid Alert Buzzer Frequency On: " + paramValue);
                    }
                }
                break;

            case 0x11: // Alert Duration, Alert Buzzer Frequency Off
                // Frequency Off nằm ở position 0
                if (paramName.equals("Alert Buzzer Frequency Off") || paramName.equals("Alert Buzzer Frequency Off (Hz)")) {
                    try {
                        // Block 0x11 continues the alert settings: Frequency Off at offsets 0-3
                        // and Alert Duration at 4-7, both low byte first.
                        int freq = Integer.parseInt(paramValue);
                        if (freq >= 0 && freq <= 65535) {
                            String hexValue = String.format("%04X", freq);
                            String littleEndian = hexValue.substring(2, 4) + hexValue.substring(0, 2);
                            System.out.println("    Alert Buzzer Frequency Off: " + freq + "Hz -> 0x" + hexValue + " (LE: " + littleEndian + ") at position 0");
                            return new HexModification(0, littleEndian); // ✅ Position 0
                        } else {
                            System.out.println("    ERROR: Alert Buzzer Frequency Off out of range (0-65535): " + freq);
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid Alert Buzzer Frequency Off: " + paramValue);
                    }
                }
                // Alert Duration ở position 4
                if (paramName.equals("Alert Duration")) {
                    try {
                        // Example: 30 seconds is "001E", written "1E00".
                        int duration = Integer.parseInt(paramValue);
                        if (duration >= 0 && duration <= 65535) {
                            String hexValue = String.format("%04X", duration);
                            String littleEndian = hexValue.substring(2, 4) + hexValue.substring(0, 2);
                            System.out.println("    Alert Duration: " + duration + "s -> 0x" + hexValue + " (LE: " + littleEndian + ") at position 4");
                            return new HexModification(4, littleEndian); // ✅ Position 4
                        } else {
                            System.out.println("    ERROR: Alert Duration out of range (0-65535): " + duration);
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid Alert Duration: " + paramValue);
                    }
                }
                break;

            case 0x13: // ABR, BLE Tx Power
                if (paramName.equals("ABR")) {
                    try {
                        int abr = Integer.parseInt(paramValue);
                        if (abr >= 0 && abr <= 255) {
                            return new HexModification(4, String.format("%02X", abr));
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid ABR: " + paramValue);
                    }
                }
                if (paramName.equals("BLE Tx Power")) {
                    try {
                        // Cast về signed byte trước khi convert sang unsigned cho hex
                        int power = Integer.parseInt(paramValue);
                        // The cast keeps the low 8 bits, so "-4" is written "FC" and "300" wraps
                        // to "2C"; values outside -128 to 255 wrap in the same way.
                        byte powerByte = (byte) power;  // Cast về signed byte
                        return new HexModification(6, String.format("%02X", powerByte & 0xFF));
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid BLE Tx Power: " + paramValue);
                    }
                }
                break;

            case 0x14: // Stationary To Moved Threshold, BLE Scan Uplink Count, BLE Advertisement Ratio, BLE Reference Device Count
                if (paramName.equals("Stationary To Moved Threshold")) {
                    try {
                        int threshold = Integer.parseInt(paramValue);
                        if (threshold >= 0 && threshold <= 65535) {
                            String hexValue = String.format("%04X", threshold);
                            // Two-byte threshold at offsets 4-7, low byte first: 300 is "012C",
                            // written "2C01".
                            return new HexModification(4, hexValue.substring(2, 4) + hexValue.substring(0, 2));
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid Stationary To Moved Threshold: " + paramValue);
                    }
                }
                if (paramName.equals("BLE Scan Uplink Count") || paramName.equals("BLE Reference Device Count")) {
                    try {
                        // Both names write the same whole first byte of block 0x14.
                        int count = Integer.parseInt(paramValue);
                        if (count >= 0 && count <= 255) {
                            return new HexModification(0, String.format("%02X", count));
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid BLE Scan Uplink Count: " + paramValue);
                    }
                }
                if (paramName.equals("BLE Advertisement Ratio")) {
                    try {
                        // The ratio code fills bits 0-3 of the second byte while bits 4-7 stay as
                        // read: 0xA3 with code 5 gives 0xA5.
                        int ratioCode = nfcUtils.mapBLEAdvertisementRatioToCode(paramValue);
                        if (ratioCode >= 0) {
                            try {
                                // Lấy hex hiện tại tại position 2
                                String currentByte = blockData.substring(2, 4);
                                int currentValue = Integer.parseInt(currentByte, 16);

                                // Clear bits 0-3, set ratioCode vào bits 0-3
                                int newValue = (currentValue & 0xF0) | (ratioCode & 0x0F);

                                return new HexModification(2, String.format("%02X", newValue));
                            } catch (Exception e) {
                                System.out.println("    ERROR processing BLE Advertisement Ratio: " + e.getMessage());
                            }
                        } else {
                            System.out.println("    ERROR: Invalid BLE Advertisement Ratio: " + paramValue);
                        }
                    } catch (Exception e) {
                        System.out.println("    ERROR: Invalid BLE Advertisement Ratio format: " + paramValue);
                    }
                }
                break;

            case 0x15: // Moved To Stationary Threshold, Activity Window, Activity Threshold
                if (paramName.equals("Moved To Stationary Threshold")) {
                    try {
                        // Moved To Stationary Threshold fills offsets 0-3 low byte first; Activity
                        // Window and Activity Threshold are single bytes at offsets 4 and 6.
                        int threshold = Integer.parseInt(paramValue);
                        if (threshold >= 0 && threshold <= 65535) {
                            String hexValue = String.format("%04X", threshold);
                            return new HexModification(0, hexValue.substring(2, 4) + hexValue.substring(0, 2));
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid Moved To Stationary Threshold: " + paramValue);
                    }
                }
                if (paramName.equals("Activity Window")) {
                    try {
                        int window = Integer.parseInt(paramValue);
                        if (window >= 0 && window <= 255) {
                            return new HexModification(4, String.format("%02X", window));
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid Activity Window: " + paramValue);
                    }
                }
                if (paramName.equals("Activity Threshold")) {
                    try {
                        int threshold = Integer.parseInt(paramValue);
                        if (threshold >= 0 && threshold <= 255) {
                            return new HexModification(6, String.format("%02X", threshold));
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid Activity Threshold: " + paramValue);
                    }
                }
                break;

            case 0x18: // BLE Scan Rate, BLE Advertisement Rate
                if (paramName.equals("BLE Advertisement Rate")) {
                    try {
                        // Only the four listed rates are accepted; 2500 is "09C4", written "C409"
                        // at offsets 0-3.
                        int rate = Integer.parseInt(paramValue);
                        // Validate 4 giá trị được cho phép
                        if (rate == 0 || rate == 2500 || rate == 5000 || rate == 10000) {
                            // Chuyển về little-endian hex
                            String hexRate = String.format("%04X", rate);
                            String littleEndianRate = hexRate.substring(2, 4) + hexRate.substring(0, 2);
                            return new HexModification(0, littleEndianRate);
                        } else {
                            System.out.println("    ERROR: BLE Advertisement Rate must be 0, 2500, 5000, or 10000");
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid BLE Advertisement Rate: " + paramValue);
                    }
                }
                if (paramName.equals("BLE Scan Rate")) {
                    try {
                        int rate = Integer.parseInt(paramValue);
                        // The scan rate must be 1000-65535 and fills offsets 4-7 low byte first:
                        // 1000 is "03E8", written "E803".
                        if (rate >= 1000 && rate <= 65535) {
                            // Biến thành little-endian
                            String hexRate = String.format("%04X", rate);
                            String littleEndianRate = hexRate.substring(2, 4) + hexRate.substring(0, 2);
                            return new HexModification(4, littleEndianRate);
                        } else {
                            System.out.println("    ERROR: BLE Scan Rate must be between 1000 and 65535");
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid BLE Scan Rate: " + paramValue);
                    }
                }
                break;

            case 0x19: // BLE Scan RSSI Threshold
                if (paramName.equals("BLE Scan RSSI Threshold")) {
                    try {
                        // Cast về signed byte trước khi convert sang unsigned cho hex
                        int rssi = Integer.parseInt(paramValue);
                        // Same signed-byte cast as BLE Tx Power: "-80" becomes 176 and is written
                        // "B0".
                        byte rssiByte = (byte) rssi;  // Cast về signed byte
                        return new HexModification(0, String.format("%02X", rssiByte & 0xFF));
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid BLE Scan RSSI Threshold: " + paramValue);
                    }
                }
                break;

            case 0x1D: // BLE Advertisement Type, Button Press Uplink, LoRa Class B Ping Slot
                if (paramName.equals("LoRa Class B Ping Slot")) {

                    // The value is upper-cased first, so the lookup sees upper-case text whatever
                    // case the UI sends.
                    String pingSlot = paramValue.toUpperCase();

                    int pingSlotCode = nfcUtils.mapPingSlotToCode(pingSlot);

                    if (pingSlotCode >= 0) {
                        return new HexModification(6, String.format("%02X", pingSlotCode));
                    } else {
                        System.out.println("    ERROR: Invalid Ping Slot: " + paramValue);
                    }
                }
                if (paramName.equals("Button Press Uplink")) {
                    // Special handling - UI: Enabled=0, Disabled=1
                    int button = "Enabled".equals(paramValue) ? 0 : 1;
                    // Lấy hex hiện tại tại position 4
                    try {
                        // The sense is inverted: "Enabled" clears bit 0 of the third byte and any
                        // other value sets it, so 0x00 becomes 0x01 for "Disabled".
                        String currentByte = blockData.substring(4, 6);
                        int currentValue = Integer.parseInt(currentByte, 16);

                        // Update bit 0
                        int newValue;
                        if (button == 1) {
                            newValue = currentValue | 0x01;  // Set bit 0
                        } else {
                            newValue = currentValue & ~0x01; // Clear bit 0
                        }
                        return new HexModification(4, String.format("%02X", newValue));
                    } catch (Exception e) {
                        System.out.println("    ERROR processing Button Press Uplink: " + e.getMessage());
                    }
                }
                if (paramName.equals("BLE Advertisement Type")) {
                    // Default=1, others=0
                    int advType = "Default".equals(paramValue) ? 1 : 0;

                    // Lấy hex hiện tại tại position 4
                    try {
                        // This field shares bit 0 of the third byte with Button Press Uplink but
                        // with the opposite sense: "Default" sets the bit and any other value
                        // clears it.
                        String currentByte = blockData.substring(4, 6);
                        int currentValue = Integer.parseInt(currentByte, 16);

                        // Update bit 0
                        int newValue;
                        if (advType == 1) {
                            newValue = currentValue | 0x01;  // Set bit 0
                        } else {
                            newValue = currentValue & ~0x01; // Clear bit 0
                        }

                        return new HexModification(4, String.format("%02X", newValue));
                    } catch (Exception e) {
                        System.out.println("    ERROR processing BLE Advertisement Type: " + e.getMessage());
                    }
                }
                break;

            case 0x1E: // BLE Scan Type, LoRa Class, Move Rate
                if (paramName.equals("LoRa Class")) {
                    // Convert từ HTML format sang Java format
                    String javaClass = convertLoRaClass(paramValue);

                    // Same layout as the block 0x1E branch of applyChangesToBlock: the class code
                    // fills bits 4-5 of the fourth byte and the other bits stay as read.
                    int classCode = nfcUtils.mapLoRaClassToCode(javaClass);
                    if (classCode >= 0) {
                        try {
                            // Lấy hex hiện tại tại position 6
                            String currentByte = blockData.substring(6, 8);
                            int currentValue = Integer.parseInt(currentByte, 16);

                            // Clear bits 4-5, then set classCode
                            // shift left 4 bits
                            int newValue = (currentValue & 0xCF) | ((classCode & 0x03) << 4);

                            System.out.println(String.format("    LoRa Class: %s -> code=%d, current=0x%02X, new=0x%02X",
                                paramValue, classCode, currentValue, newValue));

                            return new HexModification(6, String.format("%02X", newValue));
                        } catch (Exception e) {
                            System.out.println("    ERROR processing LoRa Class: " + e.getMessage());
                        }
                    } else {
                        System.out.println("    ERROR: Invalid LoRa Class: " + paramValue);
                    }
                }
                if (paramName.equals("BLE Scan Type")) {
                    // Bits 0-3 of the fourth byte, as in applyChangesToBlock; bits 4-7 stay as
                    // read.
                    int scanTypeCode = nfcUtils.mapBLEScanTypeToCode(paramValue);
                    if (scanTypeCode >= 0) {
                        try {
                            // Lấy hex hiện tại tại position 6
                            String currentByte = blockData.substring(6, 8);
                            int currentValue = Integer.parseInt(currentByte, 16);

                            // Clear bits 0-3, then set scanTypeCode
                            int newValue = (currentValue & 0xF0) | (scanTypeCode & 0x0F);

                            System.out.println(String.format("    BLE Scan Type: %s -> code=%d, current=0x%02X, new=0x%02X",
                                paramValue, scanTypeCode, currentValue, newValue));

                            return new HexModification(6, String.format("%02X", newValue));
                        } catch (Exception e) {
                            System.out.println("    ERROR processing BLE Scan Type: " + e.getMessage());
                        }
                    } else {
                        System.out.println("    ERROR: Invalid BLE Scan Type: " + paramValue);
                    }
                }
                if (paramName.equals("Move Rate")) {
                    try {
                        int rate = Integer.parseInt(paramValue);
                        if (rate >= 0 && rate <= 65535) {
                            // Tạo little-endian hex string
                            String hexRate = String.format("%04X", rate);
                            // Move Rate fills offsets 2-5, the middle two bytes, low byte first:
                            // 600 is "0258", written "5802"; the fourth byte at offset 6 is not
                            // touched.
                            String littleEndian = hexRate.substring(2, 4) + hexRate.substring(0, 2);

                            System.out.println("    Move Rate: " + rate + " -> 0x" + hexRate + " (LE: " + littleEndian + ")");
                            return new HexModification(2, littleEndian); // Nằm ở position 2
                        } else {
                            System.out.println("    ERROR: Move Rate must be between 0 and 65535");
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid Move Rate: " + paramValue);
                    }
                }
                break;

            case 0x1F: // GNSS SNR Threshold, First Sat Time Check, Second Sat Time Check, Confirmed Uplinks
                if (paramName.equals("LoRa Confirmed Uplinks")) {
                    // Convert từ HTML format sang Java format
                    String javaFormat = convertConfirmedUplinks(paramValue);

                    // convertConfirmedUplinks rewrites the token "NBTrans3" before lookup; the
                    // code fills bits 0-1 of the first byte, so 0xFF with code 2 gives 0xFE.
                    int confirmedCode = nfcUtils.mapConfirmedUplinksNameToCode(javaFormat);
                    if (confirmedCode >= 0) {
                        try {
                            // Lấy hex hiện tại tại position 0
                            String currentByte = blockData.substring(0, 2);
                            int currentValue = Integer.parseInt(currentByte, 16);

                            // Clear bits 0-1, then set confirmedCode
                            int newValue = (currentValue & 0xFC) | (confirmedCode & 0x03);
                            return new HexModification(0, String.format("%02X", newValue));
                        } catch (Exception e) {
                            System.out.println("    ERROR processing Confirmed Uplinks: " + e.getMessage());
                        }
                    } else {
                        System.out.println("    ERROR: Invalid Confirmed Uplinks: " + paramValue);
                    }
                }
                if (paramName.equals("GNSS SNR Threshold")) {
                    try {
                        // GNSS SNR Threshold and the first two sat time checks are single bytes at
                        // offsets 2, 4 and 6; the third check is the first byte of block 0x20.
                        int snr = Integer.parseInt(paramValue);
                        if (snr >= 0 && snr <= 255) {
                            return new HexModification(2, String.format("%02X", snr));
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid GNSS SNR Threshold: " + paramValue);
                    }
                }
                if (paramName.equals("First Sat Time Check")) {
                    try {
                        int time = Integer.parseInt(paramValue);
                        if (time >= 0 && time <= 255) {
                            return new HexModification(4, String.format("%02X", time));
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid First Sat Time Check: " + paramValue);
                    }
                }
                if (paramName.equals("Second Sat Time Check")) {
                    try {
                        int time = Integer.parseInt(paramValue);
                        if (time >= 0 && time <= 255) {
                            return new HexModification(6, String.format("%02X", time));
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid Second Sat Time Check: " + paramValue);
                    }
                }
                break;

            case 0x20: // Third Sat Time Check
                if (paramName.equals("Third Sat Time Check")) {
                    try {
                        int time = Integer.parseInt(paramValue);
                        if (time >= 0 && time <= 255) {
                            return new HexModification(0, String.format("%02X", time));
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid Third Sat Time Check: " + paramValue);
                    }
                }
                break;

            case 0x25: // iBeacon Major, iBeacon Minor
                if (paramName.equals("iBeacon Major")) {
                    try {
                        int major = Integer.parseInt(paramValue);
                        if (major >= 0 && major <= 65535) {
                            // Major and minor are written high byte first, unlike the other
                            // two-byte fields here: 1000 is written "03E8" at offsets 0-3.
                            String hexMajor = String.format("%04X", major);
                            return new HexModification(0, hexMajor);
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid iBeacon Major: " + paramValue);
                    }
                }
                if (paramName.equals("iBeacon Minor")) {
                    try {
                        int minor = Integer.parseInt(paramValue);
                        if (minor >= 0 && minor <= 65535) {
                            // Minor fills offsets 4-7 in the same high-byte-first order.
                            String hexMinor = String.format("%04X", minor);
                            return new HexModification(4, hexMinor);
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid iBeacon Minor: " + paramValue);
                    }
                }
                break;

            case 0x26: // iBeacon Calibration Byte
                if (paramName.equals("iBeacon Calibration Byte")) {
                    try {
                        // Calibration byte được nhập dưới dạng hexadecimal
                        String cleanValue = paramValue.replace("0x", "").replace("0X", "");
                        // The input is read as hex, not decimal: "0xC5" and "C5" both give "C5",
                        // while "100" parses to 256 and is rejected.
                        int calByte = Integer.parseInt(cleanValue, 16);  // Parse như hex
                        if (calByte >= 0 && calByte <= 255) {
                            return new HexModification(0, String.format("%02X", calByte));
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid iBeacon Calibration Byte (must be hex 00-FF): " + paramValue);
                    }
                }
                break;

            default:
                // Warning for unknown blocks is logged below
                break;
        }

        // If no modification found, return null
        System.out.println("    ⚠ No hex modification mapping found for " + paramName + " in block 0x" +
            String.format("%02X", blockNumber));
        // Also reached after invalid input for a known parameter, so this line appears alongside
        // the specific error printed above.
        return null;
    }

    /**
     * Spreads a 14-byte ID over blocks 0x19 to 0x1C: 8 hex characters each to 0x19, 0x1A and 0x1B,
     * and the last 4 into the first half of 0x1C, whose second half is kept. Colons, dashes,
     * spaces and "0x" prefixes are removed first. Nothing is read back, and a failed write stops
     * at that block with the earlier blocks already changed.
     */
    private boolean writeBLEReferenceTagFilterID(String filterID, CardChannel channel) {
        try {
            System.out.println("\n=== WRITING BLE REFERENCE TAG FILTER ID ===");

            // Remove any separators và prefix
            String cleanID = filterID.replace(":", "").replace("-", "").replace(" ", "").replace("0x", "").replace("0X", "");

            // Validate: phải đúng 28 hex chars (14 bytes)
            if (cleanID.length() != 28) {
                // The length is checked after cleaning, so 14 colon-separated pairs pass just like
                // 28 bare characters.
                System.out.println("ERROR: BLE Reference Tag Filter ID must be 14 bytes (28 hex chars)");
                System.out.println("Got: " + cleanID + " (" + cleanID.length() + " chars)");
                return false;
            }

            System.out.println("Writing 14-byte Filter ID: " + cleanID);

            // 1. ĐỌC BLOCK 0x19 HIỆN TẠI
            String block19Current = nfcUtils.readBlock(0x19, channel);
            // Block 0x19 must read as 8 characters before anything is written, so an unreadable
            // tag fails before any block changes.
            if (block19Current == null || block19Current.length() != 8) {
                System.out.println("ERROR: Cannot read block 0x19");
                return false;
            }

            // 2. GHI BLOCK 0x19: 4 bytes đầu của Filter ID
            // Filter ID bytes 1-4 (8 hex chars)
            String newBlock19 = cleanID.substring(0, 8) + block19Current.substring(8, 8);
            // Block 0x19 ends up holding the first 8 characters of the cleaned ID.
            System.out.println("Block 0x19: " + block19Current + " -> " + newBlock19);
            if (!nfcUtils.writeBlock(0x19, newBlock19, channel)) {
                System.out.println("ERROR: Failed to write block 0x19");
                return false;
            }

            // 3. GHI BLOCK 0x1A: Bytes 5-8 của Filter ID (8 hex chars)
            String newBlock1A = cleanID.substring(8, 16);
            System.out.println("Block 0x1A: " + newBlock1A);
            if (!nfcUtils.writeBlock(0x1A, newBlock1A, channel)) {
                System.out.println("ERROR: Failed to write block 0x1A");
                return false;
            }

            // 4. GHI BLOCK 0x1B: Bytes 9-12 của Filter ID (8 hex chars)
            String newBlock1B = cleanID.substring(16, 24);
            System.out.println("Block 0x1B: " + newBlock1B);
            if (!nfcUtils.writeBlock(0x1B, newBlock1B, channel)) {
                System.out.println("ERROR: Failed to write block 0x1B");
                return false;
            }

            // 5. ĐỌC BLOCK 0x1C HIỆN TẠI
            String block1CCurrent = nfcUtils.readBlock(0x1C, channel);
            // Block 0x1C is read only after three blocks have been written; if it cannot be read,
            // the ID stays partly written.
            if (block1CCurrent == null || block1CCurrent.length() != 8) {
                System.out.println("ERROR: Cannot read block 0x1C");
                return false;
            }

            // 6. GHI BLOCK 0x1C: 2 bytes cuối Filter ID + 2 bytes cũ của block
            // Filter ID bytes 13-14 (4 hex chars)
            String newBlock1C = cleanID.substring(24, 28) + block1CCurrent.substring(4, 8);
            // Example: an ID ending "BEEF" with block 0x1C holding "11223344" gives "BEEF3344".
            System.out.println("Block 0x1C: " + block1CCurrent + " -> " + newBlock1C);
            if (!nfcUtils.writeBlock(0x1C, newBlock1C, channel)) {
                System.out.println("ERROR: Failed to write block 0x1C");
                return false;
            }

            // 7. KHÔNG CẦN update CRC riêng vì writeConfiguration() sẽ gọi sau

            System.out.println("✓ BLE Reference Tag Filter ID written successfully");
            return true;

        } catch (Exception e) {
            System.out.println("ERROR in writeBLEReferenceTagFilterID: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes a 16-byte UUID as four 8-character pieces to blocks 0x21 to 0x24 in order. Dashes,
     * spaces and "0x" prefixes are removed first, and anything other than 32 characters is
     * rejected before writing. Nothing is read back, and a failed write stops at that block with
     * the earlier ones already changed.
     */
    private boolean writeiBeaconUUID(String uuid, CardChannel channel) {
        String cleanUUID = uuid.replace("-", "").replace(" ", "").replace("0x", "").replace("0X", "");
        if (cleanUUID.length() != 32) {
            System.out.println("ERROR: iBeacon UUID must be 32 hex characters");
            return false;
        }

        // Chia UUID thành 4 phần cho 4 block
        String[] blocks = new String[4];
        // Characters 0-7 go to block 0x21, 8-15 to 0x22, 16-23 to 0x23 and 24-31 to 0x24.
        for (int i = 0; i < 4; i++) {
            blocks[i] = cleanUUID.substring(i * 8, (i + 1) * 8);
        }

        // Ghi từng block UUID (0x21, 0x22, 0x23, 0x24)
        for (int i = 0; i < 4; i++) {
            // 0x21 + i walks the four consecutive blocks while the same i selects the matching
            // piece.
            if (!nfcUtils.writeBlock(0x21 + i, blocks[i], channel)) {
                return false;
            }
        }

        return true;
    }

    // Convert Post Movement DR from HTML format to Java format
    private String convertPostMovementDR(String htmlValue) {
        // Unknown tokens pass through unchanged, so a value already in table form still reaches
        // mapPostMovementDRToCode as given.
        switch(htmlValue) {
            case "ADR_ON_0": return "ADR on DR=0";
            case "ADR": return "ADR";
            case "ADR_OFF_0": return "ADR off DR=0";
            case "ADR_OFF_1": return "ADR off DR=1";
            case "ADR_OFF_2": return "ADR off DR=2";
            case "ADR_OFF_3": return "ADR off DR=3";
            case "ADR_OFF_4": return "ADR off DR=4";
            case "ADR_OFF_5": return "ADR off DR=5";
            default: return htmlValue;
        }
    }

    // Convert GNSS Constellation from HTML format to Java format
    private String convertGNSSConstellation(String htmlValue) {
        // Only the two combined tokens are rewritten; other names pass through unchanged to
        // mapGnssRegionToCode.
        switch(htmlValue) {
            case "GPS_BIEDOU": return "GPS + BIEDOU";
            case "GPS_GLONASS": return "GPS + GLONASS";
            default: return htmlValue;
        }
    }

    // Convert LoRa Class from HTML format to Java format
    private String convertLoRaClass(String htmlValue) {
        // HTML: ClassA → Java: Class A
        switch(htmlValue) {
            case "ClassA": return "Class A";
            case "ClassB": return "Class B";
            case "ClassC": return "Class C";
            default: return htmlValue; // Fallback
        }
    }

    /**
     * Only "NBTrans3" is rewritten; other values reach mapConfirmedUplinksNameToCode as given.
     */
    private String convertConfirmedUplinks(String htmlValue) {
        switch(htmlValue) {
            case "NBTrans3": return "Disabled NB Trans=3";
            default: return htmlValue;
        }
    }

    /**
     * Zeroes the sixteen blocks 0x40 to 0x4F and refreshes the CRC, making one attempt at each
     * connection step instead of the retries in writeConfiguration. Every block is tried even
     * after a failure, but the CRC is touched only if all sixteen were written and read back as
     * zero. Returns true only when all blocks and the CRC update, read-back and verification
     * succeed.
     */
    public boolean resetDeviceMetrics() {
        sendMessage("info", "=".repeat(50));
        sendMessage("info", "RESET DEVICE METRICS STARTED");
        sendMessage("info", "=".repeat(50));

        // Held outside the try so the finally block can release the card on every exit, the early
        // returns included.
        Card card = null;
        try {
            // 1. Connect to reader and tag
            TerminalFactory factory = TerminalFactory.getDefault();
            List<CardTerminal> terminals = factory.terminals().list();
            // There is no refresh loop here: a reader missing from the first list fails the call
            // immediately.
            CardTerminal terminal = nfcUtils.getOMNIKEYTerminal(terminals);

            if (terminal == null) {
                sendMessage("error", "No OMNIKEY terminal found");
                return false;
            }

            sendMessage("info", "Using: " + terminal.getName());
            sendMessage("info", "Place tag on reader...");

            if (!terminal.waitForCardPresent(30000)) {
                sendMessage("error", "Timeout: No tag detected");
                return false;
            }

            // Only T=1 is tried; a connect failure throws into the outer catch and returns false.
            card = terminal.connect("T=1");
            CardChannel channel = card.getBasicChannel();

            sendMessage("success", "Connected! Protocol: " + card.getProtocol());
            sendMessage("debug", "ATR: " + nfcUtils.bytesToHex(card.getATR().getBytes()));

            // Get UID
            String uid = nfcUtils.getUID(channel);
            // The UID is only logged here; a null or "Unknown" value does not stop the reset.
            sendMessage("debug", "UID: " + uid);

            // 2. Verify device type (block 15)
            String deviceId = readDeviceId(channel);
            if (deviceId == null) {
                sendMessage("error", "Failed to read Device ID");
                return false;
            }

            // Same device-type rule as writeConfiguration: the third byte of block 0x0F must read
            // as decimal "21".
            if (!deviceId.equals("21")) {
                sendMessage("error", "Wrong Device Type Selected, Device ID: " + deviceId);
                return false;
            }

            sendMessage("success", "Device type verified (ID: " + deviceId + ")");

            // 3. Reset blocks 0x40-0x4F to 0x00000000
            sendMessage("info", "Resetting device metrics blocks 0x40-0x4F...");

            boolean allSuccess = true;
            String zeroBlock = "00000000";

            // Sixteen blocks, 0x40 through 0x4F inclusive, each written and read back; a failure
            // is recorded and the loop goes on to the next block.
            for (int block = 0x40; block <= 0x4F; block++) {
                String blockHex = String.format("0x%02X", block);
                sendMessage("debug", "Writing " + zeroBlock + " to block " + blockHex);

                try {
                    boolean success = nfcUtils.writeBlock(block, zeroBlock, channel);

                    // A write reported as failed is not read back; the block is marked failed and
                    // the loop moves on.
                    if (success) {
                        // Verify write
                        String verifyBlock = nfcUtils.readBlock(block, channel);
                        // The read-back must equal "00000000" exactly; a null read counts as a
                        // failure.
                        if (verifyBlock != null && verifyBlock.equals(zeroBlock)) {
                            sendMessage("success", "Block " + blockHex + " reset successfully");
                        } else {
                            sendMessage("error", "Block " + blockHex + " verification failed - Read: " + verifyBlock);
                            allSuccess = false;
                        }
                    } else {
                        sendMessage("error", "Failed to write block " + blockHex);
                        allSuccess = false;
                    }
                } catch (Exception e) {
                    sendMessage("error", "Exception writing block " + blockHex + ": " + e.getMessage());
                    e.printStackTrace();
                    allSuccess = false;
                }
            }

            // 4. Update CRC after reset
            if (allSuccess) {
                // A failed updateCRC does not skip verifyCRC below, which still runs and sets the
                // result.
                sendMessage("info", "Updating CRC after metrics reset...");

                try {
                    boolean crcSuccess = nfcUtils.updateCRC(channel);

                    if (crcSuccess) {
                        // Read and display CRC
                        String crcBlock = nfcUtils.readBlock(0x30, channel);
                        if (crcBlock != null && crcBlock.length() >= 4) {
                            String crcValue = crcBlock.substring(0, 4).toUpperCase();
                            // Same display conversion as writeConfiguration: the first two bytes
                            // are swapped and one leading zero is dropped, so stored "3412" shows
                            // as "1234".
                            int stored = Integer.parseInt(crcValue, 16);
                            int unswapped = ((stored & 0xFF) << 8) | ((stored >> 8) & 0xFF);
                            String displayCRC = String.format("%04X", unswapped);
                            if (displayCRC.startsWith("0")) {
                                displayCRC = displayCRC.substring(1);
                            }
                            sendMessage("success", "CRC updated: 0x" + displayCRC);
                            sendCrcUpdate(displayCRC);
                        } else {
                            sendMessage("warning", "CRC updated but cannot read value");
                            allSuccess = false;
                        }
                    } else {
                        sendMessage("warning", "CRC update failed");
                        allSuccess = false;
                    }

                    // Verify CRC
                    sendMessage("debug", "Verifying CRC...");
                    boolean crcValid = nfcUtils.verifyCRC(channel);

                    if (crcValid) {
                        sendMessage("success", "CRC verification passed");
                    } else {
                        sendMessage("warning", "CRC verification failed");
                        allSuccess = false;
                    }
                } catch (Exception e) {
                    sendMessage("error", "Exception during CRC update/verify: " + e.getMessage());
                    e.printStackTrace();
                    allSuccess = false;
                }
            }

            // 5. Disconnect
            card.disconnect(false);
            // The finally block disconnects again after this; any error from that second call is
            // ignored.
            sendMessage("info", "Disconnected");

            sendMessage("info", "=".repeat(50));
            if (allSuccess) {
                sendMessage("success", "✓ RESET DEVICE METRICS SUCCESSFUL");
            } else {
                sendMessage("error", "✗ RESET DEVICE METRICS FAILED");
            }
            sendMessage("info", "=".repeat(50));

            return allSuccess;

        } catch (Exception e) {
            sendMessage("error", "Exception during metrics reset: " + e.getMessage());
            e.printStackTrace();
            return false;
        } finally {
            // Releases the card after the early returns and exceptions above, which do not
            // disconnect on their own.
            if (card != null) {
                try {
                    card.disconnect(false);
                } catch (Exception e) {
                    // Ignore cleanup error
                }
            }
        }
    }
}
