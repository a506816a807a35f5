/*
 * Reads and sets a one-bit QC flag on an NFC tag through the javax.smartcardio API. readQCMode and
 * writeQCMode run the same sequence inside up to three outer attempts: find a reader through
 * NFCUtils, wait for a card, connect, confirm a UID, check that the third byte of block 0x0F
 * decodes to 21, then read block 0x09. writeQCMode then rewrites bit 0 of that block's first byte,
 * reads the block back, has NFCUtils update the CRC and reads block 0x30 to report it. Results
 * come back as a map carrying a status and a message, and a success stores the flag in
 * qcModeEnabled, which isQCModeEnabled reports.
 */
package com.selbevia.nfc.assetplus;

import com.selbevia.nfc.util.NFCUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

import org.springframework.stereotype.Service;

/**
 * Registered under the bean name AssetPlusQC with no scope given, so Spring keeps one instance,
 * and one qcModeEnabled value serves every caller of the bean.
 */
@Service("AssetPlusQC")
public class AssetPlusQC {
    /**
     * Last QC state confirmed on a card. It is false until a read or write succeeds, and error
     * responses leave it unchanged.
     */
    private boolean qcModeEnabled = false;
    /**
     * Helper that does the reader lookup and the block-level card commands. It is created in the
     * constructor, so both methods share this one instance.
     */
    private NFCUtils nfcUtils;
    
    public AssetPlusQC() {
        this.nfcUtils = new NFCUtils();
    }
    
    /**
     * Returns the cached flag without touching the card, so it reflects only the last successful
     * readQCMode or writeQCMode in this instance.
     */
    public boolean isQCModeEnabled() {
        return qcModeEnabled;
    }
    
    /**
     * Reads bit 0 of block 0x09's first byte from the presented card and returns it as qc_enabled,
     * with the raw block and the device ID. An exception ends an attempt and is followed by a
     * 2-second pause. A missing reader or card on the last attempt, or a wrong device ID on any
     * attempt, returns an error at once.
     */
    public Map<String, Object> readQCMode() {
        Map<String, Object> response = new HashMap<>();
        CardChannel channel = null;
        // Declared outside the loop so the catch and finally blocks can disconnect whichever card
        // the current attempt connected.
        Card card = null;
        // Counts outer attempts. Each path that abandons an attempt increments it, which is what
        // ends the loop when nothing succeeds.
        int maxRetries = 3;
        int retryCount = 0;
        
        while (retryCount < maxRetries) {
            try {
                System.out.println("===== READING QC MODE FROM NFC (Attempt " + (retryCount + 1) + "/" + maxRetries + ") =====");
                
                // The reader list is fetched again on each attempt, so a reader plugged in between
                // attempts is picked up.
                TerminalFactory factory = TerminalFactory.getDefault();
                List<CardTerminal> terminals = factory.terminals().list();
                
                // An empty list uses up a whole attempt. On the third, the count reaches 3, the
                // loop exits, and the final check below supplies the error.
                if (terminals.isEmpty()) {
                    System.out.println("No terminals found, retrying...");
                    retryCount++;
                    Thread.sleep(2000);
                    continue;
                }
                
                CardTerminal terminal = nfcUtils.getOMNIKEYTerminal(terminals);
                
                // Before the attempt is abandoned, the list is re-read up to three times, 1 second
                // apart, so a reader that appears shortly afterwards is still found.
                if (terminal == null) {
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
                        // Only the last attempt reports the missing reader directly. Earlier
                        // attempts are counted, wait 2 seconds and start over.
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
                
                // Blocks for up to 30 seconds waiting for a card. No extra sleep follows a
                // timeout, because the wait itself already spaced the attempts.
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
                
                // Protocols are tried in this order and the first connection that succeeds is
                // kept. A failure is only logged so the next protocol is tried, and "*" lets the
                // terminal use any available protocol.
                String[] protocols = {"T=1", "T=0", "*"};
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
                    }
                }
                
                // Thrown into the outer catch, which counts the attempt and retries after 2
                // seconds.
                if (card == null) {
                    throw new Exception("Failed to establish connection with any protocol");
                }
                
                // The basic channel is logical channel 0, and every UID and block command later in
                // this attempt goes through it.
                channel = card.getBasicChannel();
                
                String uid = null;
                int uidRetries = 0;
                // A null or "Unknown" UID is read again, up to three reads 500 ms apart.
                while ((uid == null || uid.equals("Unknown")) && uidRetries < 3) {
                    uid = nfcUtils.getUID(channel);
                    if (uid == null || uid.equals("Unknown")) {
                        System.out.println("Failed to read UID, retrying... (" + (uidRetries + 1) + "/3)");
                        uidRetries++;
                        Thread.sleep(500);
                    }
                }
                
                // The UID is only logged, but a card that cannot report one is treated as
                // unreadable and fails the attempt.
                if (uid == null || uid.equals("Unknown")) {
                    throw new Exception("Failed to read card UID after multiple attempts");
                }
                
                System.out.println("UID: " + uid);
                
                // Device ID is the third byte of block 0x0F
                String deviceId = null;
                int deviceIdRetries = 0;
                // Each pass counts as one try whether readBlock returned short data or threw, so
                // at most three reads are made. Example: block data "0A0B1500" gives substring(4,
                // 6) = "15", which parses as hex to 21, so the check below passes.
                while (deviceId == null && deviceIdRetries < 3) {
                    try {
                        String blockData = nfcUtils.readBlock(15, channel);
                        // At least 8 hex characters (4 bytes) are needed before characters 4 and
                        // 5, the third byte, are taken.
                        if (blockData != null && blockData.length() >= 8) {
                            deviceId = String.valueOf(Integer.parseInt(blockData.substring(4, 6), 16));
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
                
                // The ID is compared as a decimal string. Any other value ends the whole call with
                // an error and makes no further attempts.
                if (!deviceId.equals("21")) {
                    String errorMsg = "Wrong Device Type: " + deviceId;
                    System.out.println("ERROR: " + errorMsg);
                    response.put("status", "error");
                    response.put("message", errorMsg);
                    response.put("device_id", deviceId);
                    return response;
                }
                
                System.out.println("Device type verified: " + deviceId + ")");
                
                String blockData = null;
                int blockRetries = 0;
                // Unlike the device-ID loop, an exception from readBlock here is not caught
                // locally; it ends the attempt through the outer catch. Only a null result is
                // retried.
                while (blockData == null && blockRetries < 3) {
                    blockData = nfcUtils.readBlock(9, channel);
                    if (blockData == null) {
                        System.out.println("Failed to read block 0x09, retrying... (" + (blockRetries + 1) + "/3)");
                        blockRetries++;
                        Thread.sleep(500);
                    }
                }
                
                // The block must be exactly 8 hex characters (4 bytes). Anything else fails the
                // attempt instead of being parsed.
                if (blockData == null || blockData.length() != 8) {
                    throw new Exception("Failed to read block 0x09 after multiple attempts");
                }
                
                System.out.println("Block 0x09 data: " + blockData);
                
                // Example: block "03A10000" gives first byte "03" = 3, and 3 & 0x01 = 1, so QC
                // mode is reported enabled. "02A10000" would give 0 and disabled.
                String firstByteHex = blockData.substring(0, 2);
                int byteValue = Integer.parseInt(firstByteHex, 16);
                
                // QC mode is bit 0 of the first byte of block 0x09
                qcModeEnabled = (byteValue & 0x01) == 1;
                
                // The binary string is left-padded to 8 digits, so 3 prints as 00000011.
                System.out.println("Byte 0: 0x" + firstByteHex + " = " + String.format("%8s", Integer.toBinaryString(byteValue)).replace(' ', '0'));
                System.out.println("BIT0 (QC Mode): " + (qcModeEnabled ? "1 (Enabled)" : "0 (Disabled)"));
                
                // The map holds mixed types: qc_enabled is a Boolean and the other values are
                // strings.
                response.put("status", "success");
                response.put("qc_enabled", qcModeEnabled);
                response.put("message", "QC Mode: " + (qcModeEnabled ? "Enabled" : "Disabled"));
                response.put("block_data", blockData);
                response.put("device_id", deviceId);
                
                System.out.println("===== READ COMPLETE =====");
                // The break skips the retry bookkeeping. The finally block still runs and
                // disconnects the card.
                break;
                
            } catch (Exception e) {
                // An interrupt stays set, so the pause before the next attempt ends the retries
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                System.out.println("EXCEPTION in readQCMode attempt " + (retryCount + 1) + ": " + e.getMessage());
                e.printStackTrace();
                
                retryCount++;
                
                // The card is disconnected and set to null here so the finally block does not
                // disconnect it a second time. disconnect(false) leaves the card unreset, and its
                // errors are ignored because the attempt has already failed.
                if (card != null) {
                    try {
                        card.disconnect(false);
                    } catch (Exception ex) {}
                    card = null;
                }
                
                // No pause follows the last failed attempt, so the method returns as soon as that
                // attempt is counted.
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
                // Runs on success, on the wrong-device return and on any other path that still
                // holds the card, releasing the connection before the method returns.
                if (card != null) {
                    try {
                        card.disconnect(false);
                    } catch (Exception e) {}
                }
            }
        }
        
        // Adds an error only when all attempts were used and no path set a status. A success, or
        // an early error already in the map, keeps its own message.
        if (retryCount >= maxRetries && !response.containsKey("status")) {
            response.put("status", "error");
            response.put("message", "Failed to read QC mode after " + maxRetries + " attempts");
        }
        
        return response;
    }
    
    /**
     * Sets bit 0 of block 0x09's first byte when enabled is true and clears it otherwise, keeping
     * the other bits and bytes. Connection, device check and retry handling match readQCMode.
     * After writing, it reads the block back, asks NFCUtils to update the CRC and reports the CRC
     * from block 0x30 with the block before and after.
     */
    public Map<String, Object> writeQCMode(boolean enabled) {
        Map<String, Object> response = new HashMap<>();
        CardChannel channel = null;
        Card card = null;
        int maxRetries = 3;
        int retryCount = 0;
        
        // A failure after the write, in verification or the CRC update, restarts the whole
        // sequence. The restart re-reads block 0x09 and computes the same target byte from the
        // already changed value, so repeating the write does no harm.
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
                
                // Same 30-second wait as in readQCMode; nothing is written unless a card is
                // present.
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
                
                String[] protocols = {"T=1", "T=0", "*"};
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
                    }
                }
                
                if (card == null) {
                    throw new Exception("Failed to establish connection with any protocol");
                }
                
                channel = card.getBasicChannel();
                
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
                
                // Device ID is the third byte of block 0x0F
                String deviceId = null;
                int deviceIdRetries = 0;
                while (deviceId == null && deviceIdRetries < 3) {
                    try {
                        String blockData = nfcUtils.readBlock(15, channel);
                        if (blockData != null && blockData.length() >= 8) {
                            deviceId = String.valueOf(Integer.parseInt(blockData.substring(4, 6), 16));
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
                
                // Checked before any write, so a card of another type is never modified.
                if (!deviceId.equals("21")) {
                    String errorMsg = "Wrong Device Type: " + deviceId;
                    System.out.println("ERROR: " + errorMsg);
                    response.put("status", "error");
                    response.put("message", errorMsg);
                    response.put("device_id", deviceId);
                    return response;
                }
                
                System.out.println("Device type verified: Sense Asset Plus (ID: " + deviceId + ")");
                
                String currentBlock = null;
                int blockRetries = 0;
                // The block is read just before writing so that only the first byte is replaced
                // and bytes 1 to 3 are written back as the card holds them.
                while (currentBlock == null && blockRetries < 3) {
                    currentBlock = nfcUtils.readBlock(9, channel);
                    if (currentBlock == null) {
                        System.out.println("Failed to read block 0x09, retrying... (" + (blockRetries + 1) + "/3)");
                        blockRetries++;
                        Thread.sleep(500);
                    }
                }
                
                if (currentBlock == null || currentBlock.length() != 8) {
                    throw new Exception("Failed to read block 0x09 after multiple attempts");
                }
                
                System.out.println("Current block 0x09: " + currentBlock);
                
                String firstByteHex = currentBlock.substring(0, 2);
                int currentValue = Integer.parseInt(firstByteHex, 16);
                
                // Set or clear bit 0 (QC mode) of the first byte
                int newValue;
                // Example: current 0x02 with enabled gives 0x02 | 0x01 = 0x03, and current 0x03
                // with disabled gives 0x03 & 0xFE = 0x02. The mask keeps the result within one
                // byte, and setting a bit that is already set leaves the value unchanged.
                if (enabled) {
                    newValue = currentValue | 0x01;
                } else {
                    newValue = currentValue & 0xFE;
                }
                
                // %02X always yields two uppercase digits, so "02A10000" with enabled becomes "03"
                // + "A10000" = "03A10000", still 8 characters.
                String newByteHex = String.format("%02X", newValue);
                String modifiedBlock = newByteHex + currentBlock.substring(2);
                
                System.out.println("Byte 0 change: 0x" + firstByteHex + " -> 0x" + newByteHex);
                System.out.println("Current binary: " + String.format("%8s", Integer.toBinaryString(currentValue)).replace(' ', '0'));
                System.out.println("New binary:     " + String.format("%8s", Integer.toBinaryString(newValue)).replace(' ', '0'));
                System.out.println("BIT0 (QC Mode): " + ((newValue & 0x01) == 1 ? "1 (Enabled)" : "0 (Disabled)"));
                System.out.println("Modified block: " + modifiedBlock);
                
                boolean writeSuccess = false;
                int writeRetries = 0;
                // Only a false result is retried here. An exception from writeBlock goes to the
                // outer catch and restarts the whole attempt.
                while (!writeSuccess && writeRetries < 3) {
                    writeSuccess = nfcUtils.writeBlock(9, modifiedBlock, channel);
                    if (!writeSuccess) {
                        System.out.println("Failed to write block 0x09, retrying... (" + (writeRetries + 1) + "/3)");
                        writeRetries++;
                        Thread.sleep(500);
                    }
                }
                
                if (!writeSuccess) {
                    throw new Exception("Failed to write block 0x09 after multiple attempts");
                }
                
                String verifyBlock = null;
                int verifyRetries = 0;
                // If all three reads return null, verifyBlock stays null and the comparison below
                // fails the attempt.
                while (verifyBlock == null && verifyRetries < 3) {
                    verifyBlock = nfcUtils.readBlock(9, channel);
                    if (verifyBlock == null) {
                        System.out.println("Failed to verify block 0x09, retrying... (" + (verifyRetries + 1) + "/3)");
                        verifyRetries++;
                        Thread.sleep(500);
                    }
                }
                
                // Compared as exact strings, so a read-back that differs in any character counts
                // as a failed write.
                if (!modifiedBlock.equals(verifyBlock)) {
                    throw new Exception("Write verification failed - Expected: " + modifiedBlock + ", Got: " + verifyBlock);
                }
                
                System.out.println("Write verified successfully");
                
                System.out.println("Updating CRC...");
                // Runs only after the write is verified. A failed update fails the attempt, so the
                // write is tried again and never reported as a success over a stale CRC.
                boolean crcSuccess = false;
                int crcRetries = 0;
                while (!crcSuccess && crcRetries < 3) {
                    crcSuccess = nfcUtils.updateCRC(channel);
                    if (!crcSuccess) {
                        System.out.println("CRC update failed, retrying... (" + (crcRetries + 1) + "/3)");
                        crcRetries++;
                        Thread.sleep(500);
                    }
                }
                
                // The warning is logged before the exception, so the CRC failure shows in the
                // output even though the attempt is then retried.
                if (!crcSuccess) {
                    System.out.println("WARNING: CRC update failed after multiple attempts");
                    throw new Exception("CRC update failed after multiple attempts");
                }
                
                // If block 0x30 cannot be read after three tries, the write is still reported as a
                // success, with no CRC digits in the response.
                String crcBlock = null;
                int crcReadRetries = 0;
                String crcValue = "";
                while (crcBlock == null && crcReadRetries < 3) {
                    crcBlock = nfcUtils.readBlock(0x30, channel);
                    if (crcBlock == null) {
                        System.out.println("Failed to read CRC block, retrying... (" + (crcReadRetries + 1) + "/3)");
                        crcReadRetries++;
                        Thread.sleep(500);
                    }
                }
                
                // Only the first two bytes are used. Example: stored "B40A" parses to 0xB40A,
                // swapping gives 0x0AB4, which formats as "0AB4", and dropping the leading zero
                // reports "AB4".
                if (crcBlock != null && crcBlock.length() >= 4) {
                    crcValue = crcBlock.substring(0, 4).toUpperCase();
                    // The CRC is stored with its two bytes swapped
                    int stored = Integer.parseInt(crcValue, 16);
                    int unswapped = ((stored & 0xFF) << 8) | ((stored >> 8) & 0xFF);
                    crcValue = String.format("%04X", unswapped);
                    // Only one leading zero is removed, so 0x00AB is reported as "0AB".
                    if (crcValue.startsWith("0")) {
                        crcValue = crcValue.substring(1);
                    }
                    System.out.println("New CRC: 0x" + crcValue);
                }
                
                // Updated only here, after a verified write and CRC update.
                qcModeEnabled = enabled;
                
                // block_before is the block as read, and block_after is the written value, which
                // the read-back has already matched.
                response.put("status", "success");
                response.put("qc_enabled", enabled);
                response.put("message", "QC Mode " + (enabled ? "Enabled" : "Disabled") + " successfully");
                response.put("CRC", crcValue);
                response.put("block_before", currentBlock);
                response.put("block_after", modifiedBlock);
                response.put("device_id", deviceId);
                
                System.out.println("===== WRITE COMPLETE =====");
                break;
                
            } catch (Exception e) {
                // An interrupt stays set, so the pause before the next attempt ends the retries
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                System.out.println("EXCEPTION in writeQCMode attempt " + (retryCount + 1) + ": " + e.getMessage());
                e.printStackTrace();
                
                retryCount++;
                
                // Same release as in readQCMode. A card left connected after a failed write or
                // verify is dropped before the next attempt reconnects.
                if (card != null) {
                    try {
                        card.disconnect(false);
                    } catch (Exception ex) {}
                    card = null;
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
                // Also releases the card after a successful write or a wrong-device return.
                if (card != null) {
                    try {
                        card.disconnect(false);
                    } catch (Exception e) {}
                }
            }
        }
        
        // Same fallback as in readQCMode: an error is added only when every attempt was used and
        // none set a status.
        if (retryCount >= maxRetries && !response.containsKey("status")) {
            response.put("status", "error");
            response.put("message", "Failed to write QC mode after " + maxRetries + " attempts");
        }
        
        return response;
    }
}
