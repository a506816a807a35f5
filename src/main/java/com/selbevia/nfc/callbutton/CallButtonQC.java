/*
 * Reads and sets one flag, bit 0 of the first byte of card block 9, on a contactless card held to
 * a PC/SC reader through javax.smartcardio. Both public methods take the same path: pick the
 * reader through NFCUtils, wait for a card, connect, read the UID, check that the third byte of
 * block 15 parses to 24, then read block 9. The write path also rewrites that byte, reads it back,
 * asks NFCUtils to update the CRC and reads block 48 for display. Each call retries the whole
 * sequence up to three times and reports the outcome in a status map, and a successful call stores
 * the flag in qcModeEnabled.
 */
package com.selbevia.nfc.callbutton;

import com.selbevia.nfc.util.NFCUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.springframework.stereotype.Service;

@Service("CallButtonQC")  
public class CallButtonQC {
    
    /**
     * Last flag value seen by a successful readQCMode or writeQCMode; it stays false until one of
     * them succeeds, and failed calls leave it unchanged.
     */
    private boolean qcModeEnabled = false;
    /**
     * Helper that does all reader lookup and block I/O; both methods share this one instance.
     */
    private NFCUtils nfcUtils = new NFCUtils();
    
    /**
     * Returns only the cached value and never touches the card, so call readQCMode first to get
     * the card's current state.
     */
    public boolean isQCModeEnabled() {
        return qcModeEnabled;
    }
    
    /**
     * Lee valor de QC mode desde bloque 0x09 sin modificar datos
     */
    public Map<String, Object> readQCMode() {
        // Filled only at the end of a successful attempt or on an early-return error, so an empty
        // map after the loop means every attempt failed, which the check after the loop turns into
        // a generic error.
        Map<String, Object> response = new HashMap<>();
        // Each pass of the outer loop is one full attempt; the early continue paths and the
        // exception handler all advance retryCount, so the loop runs at most three passes.
        int maxRetries = 3;
        int retryCount = 0;
        // Declared outside the loop so the catch and finally blocks can disconnect whatever card
        // the failing attempt opened.
        Card card = null;
        
        while (retryCount < maxRetries) {
            try {
                System.out.println("===== READING QC MODE FROM NFC (Attempt " + (retryCount + 1) + "/" + maxRetries + ") =====");
                
                TerminalFactory factory = TerminalFactory.getDefault();
                List<CardTerminal> terminals = factory.terminals().list();
                
                // An empty terminal list uses up an attempt; three empty lists in a row end the
                // loop with no status, which yields the generic error after the loop.
                if (terminals.isEmpty()) {
                    System.out.println("No terminals found, retrying...");
                    retryCount++;
                    Thread.sleep(2000);
                    continue;
                }
                
                // Picks the reader from the list through NFCUtils; null means none of the listed
                // terminals matched its selection.
                CardTerminal terminal = nfcUtils.getOMNIKEYTerminal(terminals);
                if (terminal == null) {
                    // Try to refresh terminal list
                    int terminalRetries = 0;
                    // Up to three refreshes of the list, one second apart, before this attempt
                    // counts as having no reader; there is no pause after the last refresh.
                    while (terminal == null && terminalRetries < 3) {
                        System.out.println("No OMNIKEY terminal found, refreshing list...");
                        terminals = factory.terminals().list();
                        terminal = nfcUtils.getOMNIKEYTerminal(terminals);
                        terminalRetries++;
                        if (terminal == null && terminalRetries < 3) {
                            Thread.sleep(1000);
                        }
                    }
                    
                    if (terminal == null) {
                        // On the last attempt the missing reader is reported directly instead of
                        // falling through to the generic error after the loop.
                        if (retryCount < maxRetries - 1) {
                            System.out.println("No OMNIKEY NFC reader found, retrying...");
                            retryCount++;
                            Thread.sleep(2000);
                            continue;
                        }
                        
                        response.put("status", "error");
                        response.put("message", "No OMNIKEY NFC reader found after multiple attempts");
                        return response;
                    }
                }
                
                // Blocks for up to 30 seconds, so no extra sleep is needed before the next
                // attempt; the wait itself paces the retries.
                if (!terminal.waitForCardPresent(30000)) {
                    if (retryCount < maxRetries - 1) {
                        System.out.println("No NFC card present, retrying... (" + (retryCount + 1) + "/" + maxRetries + ")");
                        retryCount++;
                        continue;
                    }
                    
                    response.put("status", "error");
                    response.put("message", "No NFC card present after " + maxRetries + " attempts");
                    return response;
                }
                
                // Try to connect with different protocols
                String[] protocols = {"T=1", "T=0", "*"};
                // Reset so that, if every protocol fails, the null check below catches it instead
                // of reusing a card from an earlier attempt.
                card = null;
                // Tries T=1, then T=0, then "*" (any protocol the reader offers); a failing
                // connect throws and the next protocol is tried, and the first card obtained is
                // kept.
                for (String protocol : protocols) {
                    try {
                        card = terminal.connect(protocol);
                        if (card != null) {
                            System.out.println("Connected using protocol: " + protocol);
                            break;
                        }
                    } catch (Exception e) {
                        System.out.println("Failed to connect with protocol " + protocol + ": " + e.getMessage());
                        continue;
                    }
                }
                
                if (card == null) {
                    // Throwing hands the attempt to the catch block, which counts it, disconnects
                    // and waits two seconds before the next attempt.
                    throw new Exception("Failed to establish connection with any protocol");
                }
                
                // All later block reads and writes go through this basic channel of the connected
                // card.
                CardChannel channel = card.getBasicChannel();
                
                // Get UID with retry
                String uid = null;
                int uidRetries = 0;
                // The UID is only checked for presence and not used further; a null or "Unknown"
                // reply is retried three times, 500 ms apart, before the attempt fails.
                while ((uid == null || uid.equals("Unknown")) && uidRetries < 3) {
                    uid = nfcUtils.getUID(channel);
                    if (uid == null || uid.equals("Unknown")) {
                        System.out.println("Failed to read UID, retrying... (" + (uidRetries + 1) + "/3)");
                        uidRetries++;
                        Thread.sleep(500);
                    }
                }
                
                if (uid == null || uid.equals("Unknown")) {
                    throw new Exception("Failed to read card UID after multiple attempts");
                }
                System.out.println("UID: " + uid);
                
                // Check device type from block 0x0F with retry
                String deviceId = null;
                int deviceIdRetries = 0;
                // Each try catches its own exceptions, so a read error, a null or short block, or
                // an unparsable hex pair just uses up one of the three tries.
                while (deviceId == null && deviceIdRetries < 3) {
                    try {
                        String blockData = nfcUtils.readBlock(15, channel);
                        if (blockData != null && blockData.length() >= 8) {
                            // The device type is the third byte of block 15: for block data
                            // "0A0B18FF", substring(4, 6) is "18", which parses to 24.
                            int deviceIdValue = Integer.parseInt(blockData.substring(4, 6), 16);
                            deviceId = String.valueOf(deviceIdValue);
                            System.out.println("Read Device ID: " + deviceId);
                        }
                    } catch (Exception e) {
                        System.out.println("Failed to read Device ID, retrying... (" + (deviceIdRetries + 1) + "/3)");
                    }
                    deviceIdRetries++;
                    if (deviceId == null && deviceIdRetries < 3) {
                        Thread.sleep(500);
                    }
                }
                
                if (deviceId == null) {
                    throw new Exception("Could not read Device ID after multiple attempts");
                }
                
                // A readable but wrong device type returns at once without using further attempts;
                // the finally block still disconnects the card.
                if (!deviceId.equals("24")) {
                    String errorMsg = "Wrong Device Type: " + deviceId;
                    System.out.println("ERROR: " + errorMsg);
                    response.put("status", "error");
                    response.put("message", errorMsg);
                    response.put("device_id", deviceId);
                    return response;
                }
                System.out.println("Device type verified: " + deviceId + ")");
                
                // Read current value of block 0x09 with retry
                String blockData = null;
                int blockRetries = 0;
                // Only a null result is retried; a block of the wrong length leaves this loop at
                // once and fails the length check below.
                while (blockData == null && blockRetries < 3) {
                    blockData = nfcUtils.readBlock(9, channel);  // 0x09 = block 9
                    if (blockData == null) {
                        System.out.println("Failed to read block 0x09, retrying... (" + (blockRetries + 1) + "/3)");
                        blockRetries++;
                        Thread.sleep(500);
                    }
                }
                
                // Block data is expected as 8 hex characters, that is four bytes; anything else
                // fails this attempt.
                if (blockData == null || blockData.length() != 8) {
                    throw new Exception("Failed to read block 0x09 after multiple attempts");
                }
                
                System.out.println("Block 0x09 data: " + blockData);
                
                // Parse byte 0 (leftmost 2 characters)
                String firstByteHex = blockData.substring(0, 2);
                // Example: block "A3000000" gives byte 0xA3, whose bit 0 is 1, so QC mode reads as
                // enabled; "A2000000" reads as disabled.
                int byteValue = Integer.parseInt(firstByteHex, 16);
                
                // Check bit 0 (rightmost bit)
                qcModeEnabled = (byteValue & 0x01) == 1;
                
                System.out.println("Byte 0: 0x" + firstByteHex + " = " + 
                    String.format("%8s", Integer.toBinaryString(byteValue)).replace(' ', '0'));
                System.out.println("BIT0 (QC Mode): " + (qcModeEnabled ? "1 (Enabled)" : "0 (Disabled)"));
                
                response.put("status", "success");
                response.put("qc_enabled", qcModeEnabled);
                response.put("message", "QC Mode: " + (qcModeEnabled ? "Enabled" : "Disabled"));
                response.put("block_data", blockData);
                response.put("device_id", deviceId);
                
                System.out.println("===== READ COMPLETE =====");
                // Break rather than return so the finally block still disconnects the card.
                break;  // Success - exit the loop
                
            } catch (Exception e) {
                // An interrupt stays set, so the pause before the next attempt ends the retries
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                System.out.println("EXCEPTION in readQCMode attempt " + (retryCount + 1) + ": " + e.getMessage());
                e.printStackTrace();
                
                // Counting here covers every exception path, including the UID, device-ID and
                // block-read failures thrown above.
                retryCount++;
                // Disconnecting and clearing card here keeps the finally block from disconnecting
                // the same card a second time.
                if (card != null) {
                    try { card.disconnect(false); } catch (Exception ex) {}
                    card = null;
                }
                
                // No pause after the final attempt, so the method returns as soon as the budget is
                // spent.
                if (retryCount < maxRetries) {
                    System.out.println("Retrying in 2 seconds...");
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            } finally {
                // Runs after success, early returns and continues alike; disconnect(false) ends
                // the session without resetting the card.
                if (card != null) {
                    try { card.disconnect(false); } catch (Exception e) {}
                }
            }
        }
        
        // Status is still absent only when all three attempts ended by continue or by exception.
        if (retryCount >= maxRetries && !response.containsKey("status")) {
            response.put("status", "error");
            response.put("message", "Failed to read QC mode after " + maxRetries + " attempts");
        }
        
        return response;
    }
    
    /**
     * Escribe valor de QC mode en bloque 0x09 manteniendo otros datos
     */
    public Map<String, Object> writeQCMode(boolean enabled) {
        // Same attempt structure and status map as readQCMode; on success the map also carries the
        // block before and after the change and the CRC text.
        Map<String, Object> response = new HashMap<>();
        int maxRetries = 3;
        int retryCount = 0;
        Card card = null;
        
        while (retryCount < maxRetries) {
            try {
                System.out.println("\n===== WRITING QC MODE TO NFC: " + (enabled ? "ENABLED" : "DISABLED") + " (Attempt " + (retryCount + 1) + "/" + maxRetries + ") =====");
                
                TerminalFactory factory = TerminalFactory.getDefault();
                List<CardTerminal> terminals = factory.terminals().list();
                
                if (terminals.isEmpty()) {
                    System.out.println("No terminals found, retrying...");
                    retryCount++;
                    Thread.sleep(2000);
                    continue;
                }
                
                CardTerminal terminal = nfcUtils.getOMNIKEYTerminal(terminals);
                if (terminal == null) {
                    // Try to refresh terminal list
                    int terminalRetries = 0;
                    while (terminal == null && terminalRetries < 3) {
                        System.out.println("No OMNIKEY terminal found, refreshing list...");
                        terminals = factory.terminals().list();
                        terminal = nfcUtils.getOMNIKEYTerminal(terminals);
                        terminalRetries++;
                        if (terminal == null && terminalRetries < 3) {
                            Thread.sleep(1000);
                        }
                    }
                    
                    if (terminal == null) {
                        if (retryCount < maxRetries - 1) {
                            System.out.println("No OMNIKEY NFC reader found, retrying...");
                            retryCount++;
                            Thread.sleep(2000);
                            continue;
                        }
                        
                        response.put("status", "error");
                        response.put("message", "No OMNIKEY NFC reader found after multiple attempts");
                        return response;
                    }
                }
                
                if (!terminal.waitForCardPresent(30000)) {
                    if (retryCount < maxRetries - 1) {
                        System.out.println("No NFC card present, retrying... (" + (retryCount + 1) + "/" + maxRetries + ")");
                        retryCount++;
                        continue;
                    }
                    
                    response.put("status", "error");
                    response.put("message", "No NFC card present after " + maxRetries + " attempts");
                    return response;
                }
                
                // Try to connect with different protocols
                String[] protocols = {"T=1", "T=0", "*"};
                // Reset so that, if every protocol fails, the null check below catches it instead
                // of reusing a card from an earlier attempt.
                card = null;
                for (String protocol : protocols) {
                    try {
                        card = terminal.connect(protocol);
                        if (card != null) {
                            System.out.println("Connected using protocol: " + protocol);
                            break;
                        }
                    } catch (Exception e) {
                        System.out.println("Failed to connect with protocol " + protocol + ": " + e.getMessage());
                        continue;
                    }
                }
                
                if (card == null) {
                    throw new Exception("Failed to establish connection with any protocol");
                }
                
                CardChannel channel = card.getBasicChannel();
                
                // Get UID with retry
                String uid = null;
                int uidRetries = 0;
                while ((uid == null || uid.equals("Unknown")) && uidRetries < 3) {
                    uid = nfcUtils.getUID(channel);
                    if (uid == null || uid.equals("Unknown")) {
                        System.out.println("Failed to read UID, retrying... (" + (uidRetries + 1) + "/3)");
                        uidRetries++;
                        Thread.sleep(500);
                    }
                }
                
                if (uid == null || uid.equals("Unknown")) {
                    throw new Exception("Failed to read card UID after multiple attempts");
                }
                System.out.println("UID: " + uid);
                
                // Check device type from block 0x0F with retry
                String deviceId = null;
                int deviceIdRetries = 0;
                while (deviceId == null && deviceIdRetries < 3) {
                    try {
                        String blockData = nfcUtils.readBlock(15, channel);
                        if (blockData != null && blockData.length() >= 8) {
                            int deviceIdValue = Integer.parseInt(blockData.substring(4, 6), 16);
                            deviceId = String.valueOf(deviceIdValue);
                            System.out.println("Read Device ID: " + deviceId);
                        }
                    } catch (Exception e) {
                        System.out.println("Failed to read Device ID, retrying... (" + (deviceIdRetries + 1) + "/3)");
                    }
                    deviceIdRetries++;
                    if (deviceId == null && deviceIdRetries < 3) {
                        Thread.sleep(500);
                    }
                }
                
                if (deviceId == null) {
                    throw new Exception("Could not read Device ID after multiple attempts");
                }
                
                // Same device-type gate as the read path; a wrong type returns at once and nothing
                // is written.
                if (!deviceId.equals("24")) {
                    String errorMsg = "Wrong Device Type: " + deviceId;
                    System.out.println("ERROR: " + errorMsg);
                    response.put("status", "error");
                    response.put("message", errorMsg);
                    response.put("device_id", deviceId);
                    return response;
                }
                System.out.println("Device type verified: Sense Asset Plus (ID: " + deviceId + ")");
                
                // Read current value of block 0x09 with retry
                String currentBlock = null;
                int blockRetries = 0;
                while (currentBlock == null && blockRetries < 3) {
                    currentBlock = nfcUtils.readBlock(9, channel);  // 0x09 = block 9
                    if (currentBlock == null) {
                        System.out.println("Failed to read block 0x09, retrying... (" + (blockRetries + 1) + "/3)");
                        blockRetries++;
                        Thread.sleep(500);
                    }
                }
                
                // The write is built from this read, so a block that is missing or not 8 hex
                // characters fails the attempt before anything is written.
                if (currentBlock == null || currentBlock.length() != 8) {
                    throw new Exception("Failed to read block 0x09 after multiple attempts");
                }
                
                System.out.println("Current block 0x09: " + currentBlock);
                
                // Modify byte 0 (leftmost 2 hex characters)
                String firstByteHex = currentBlock.substring(0, 2);
                int currentValue = Integer.parseInt(firstByteHex, 16);
                
                // Modify bit 0 (rightmost bit) while preserving other bits
                int newValue;
                // Example: 0xA2 | 0x01 = 0xA3 and 0xA3 & 0xFE = 0xA2; setting a bit that is
                // already set, or clearing one already clear, writes the same byte back.
                if (enabled) {
                    newValue = currentValue | 0x01;   // Set bit 0
                } else {
                    newValue = currentValue & 0xFE;   // Clear bit 0 (1111 1110)
                }
                
                // Convert to hex keeping same format (2 digits with leading 0 if needed)
                String newByteHex = String.format("%02X", newValue);
                
                // Replace first byte keeping rest of block
                String modifiedBlock = newByteHex + currentBlock.substring(2);
                
                System.out.println("Byte 0 change: 0x" + firstByteHex + " -> 0x" + newByteHex);
                System.out.println("Current binary: " + String.format("%8s", Integer.toBinaryString(currentValue)).replace(' ', '0'));
                System.out.println("New binary:     " + String.format("%8s", Integer.toBinaryString(newValue)).replace(' ', '0'));
                System.out.println("BIT0 (QC Mode): " + ((newValue & 0x01) == 1 ? "1 (Enabled)" : "0 (Disabled)"));
                System.out.println("Modified block: " + modifiedBlock);
                
                // Write modified block back with retry
                boolean writeSuccess = false;
                int writeRetries = 0;
                while (!writeSuccess && writeRetries < 3) {
                    // Only byte 0 changes; the other three bytes are written back exactly as read,
                    // so the rest of block 9 is kept.
                    writeSuccess = nfcUtils.writeBlock(9, modifiedBlock, channel);  // 0x09 = block 9
                    if (!writeSuccess) {
                        System.out.println("Failed to write block 0x09, retrying... (" + (writeRetries + 1) + "/3)");
                        writeRetries++;
                        Thread.sleep(500);
                    }
                }
                
                if (!writeSuccess) {
                    throw new Exception("Failed to write block 0x09 after multiple attempts");
                }
                
                // Verify the write with retry
                String verifyBlock = null;
                int verifyRetries = 0;
                while (verifyBlock == null && verifyRetries < 3) {
                    verifyBlock = nfcUtils.readBlock(9, channel);
                    if (verifyBlock == null) {
                        System.out.println("Failed to verify block 0x09, retrying... (" + (verifyRetries + 1) + "/3)");
                        verifyRetries++;
                        Thread.sleep(500);
                    }
                }
                
                // A read-back that never succeeds leaves verifyBlock null, which fails this
                // comparison and with it the attempt.
                if (!modifiedBlock.equals(verifyBlock)) {
                    throw new Exception("Write verification failed - Expected: " + modifiedBlock + ", Got: " + verifyBlock);
                }
                System.out.println("Write verified successfully");
                
                // Update CRC
                System.out.println("Updating CRC...");
                boolean crcSuccess = false;
                int crcRetries = 0;
                while (!crcSuccess && crcRetries < 3) {
                    // Runs only after the read-back matches, so the CRC is never updated for a
                    // block write that did not land.
                    crcSuccess = nfcUtils.updateCRC(channel);
                    if (!crcSuccess) {
                        System.out.println("CRC update failed, retrying... (" + (crcRetries + 1) + "/3)");
                        crcRetries++;
                        Thread.sleep(500);
                    }
                }
                
                // A failed CRC update fails the attempt, so the write is tried again and never
                // reported as a success over a stale CRC.
                if (!crcSuccess) {
                    System.out.println("WARNING: CRC update failed after multiple attempts");
                    throw new Exception("CRC update failed after multiple attempts");
                }
                
                // Read updated CRC with retry
                String crcBlock = null;
                int crcReadRetries = 0;
                String crcValue = "";
                while (crcBlock == null && crcReadRetries < 3) {
                    crcBlock = nfcUtils.readBlock(48, channel);  // CRC is in block 0x30
                    if (crcBlock == null) {
                        System.out.println("Failed to read CRC block, retrying... (" + (crcReadRetries + 1) + "/3)");
                        crcReadRetries++;
                        Thread.sleep(500);
                    }
                }
                
                // A CRC block that cannot be read leaves CRC as an empty string in the response;
                // the write still reports success because the CRC update itself succeeded.
                if (crcBlock != null && crcBlock.length() >= 4) {
                    crcValue = crcBlock.substring(0, 4).toUpperCase();
                    // Byte swap for display
                    int stored = Integer.parseInt(crcValue, 16);
                    // Swaps the two stored bytes: "3412" parses to 0x3412 and becomes 0x1234; the
                    // next step then drops one leading zero, so 0x0ABC shows as "ABC".
                    int unswapped = ((stored & 0xFF) << 8) | ((stored >> 8) & 0xFF);
                    crcValue = String.format("%04X", unswapped);
                    // Remove leading zero if present
                    if (crcValue.startsWith("0")) {
                        crcValue = crcValue.substring(1);
                    }
                    System.out.println("New CRC: 0x" + crcValue);
                }
                
                // Update internal state
                qcModeEnabled = enabled;
                
                response.put("status", "success");
                response.put("qc_enabled", enabled);
                response.put("message", "QC Mode " + (enabled ? "Enabled" : "Disabled") + " successfully");
                response.put("CRC", crcValue);
                response.put("block_before", currentBlock);
                response.put("block_after", modifiedBlock);
                response.put("device_id", deviceId);
                
                System.out.println("===== WRITE COMPLETE =====");
                // Break rather than return so the finally block still disconnects the card.
                break;
                
            } catch (Exception e) {
                // An interrupt stays set, so the pause before the next attempt ends the retries
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                System.out.println("EXCEPTION in writeQCMode attempt " + (retryCount + 1) + ": " + e.getMessage());
                e.printStackTrace();
                
                // A failed write attempt reruns the whole sequence from reader lookup, including
                // the read of block 9, so each retry rebuilds the block from what the card holds
                // at that moment.
                retryCount++;
                if (card != null) {
                    try { card.disconnect(false); } catch (Exception ex) {}
                    card = null; // Reset card for retry
                }
                
                if (retryCount < maxRetries) {
                    System.out.println("Retrying in 2 seconds...");
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            } finally {
                if (card != null) {
                    try { card.disconnect(false); } catch (Exception e) {}
                }
            }
        }
        
        // Status is still absent only when all three attempts ended by continue or by exception,
        // for example three empty terminal lists.
        if (retryCount >= maxRetries && !response.containsKey("status")) {
            response.put("status", "error");
            response.put("message", "Failed to write QC mode after " + maxRetries + " attempts");
        }
        
        return response;
    }
}
