/*
 * Reads and writes the LoRa join EUI, app key, device EUI and BLE MAC on a tag placed on the
 * reader. It only acts on device IDs 21 and 24. Both public operations follow the same path.
 * connectToTag waits for a tag, verifyDeviceType checks its ID block, NFCUtils does the block
 * reads and writes, and disconnect runs in a finally block. writeConfiguration checks every input
 * before it opens a connection. After writing, it rewrites and verifies the CRC in block 0x30.
 * Progress goes out through the two callbacks, which stay set on this instance for every later
 * call, or to standard output when a callback is unset.
 */
package com.selbevia.nfc;

import com.selbevia.nfc.util.BlockRange;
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
 * Reads and writes the LoRa and BLE keys, which sit in the same blocks on both device types. The
 * App Key is never logged or sent in a message; only its field name is.
 */
@Component
public class WriteKeys {
    /**
     * The block sizes match the digit counts that writeConfiguration demands. Blocks hold 4 bytes
     * each, so the two blocks 0x00-0x01 hold 8 bytes, which is 16 hex digits.
     */
    private static final BlockRange LORA_JOIN_EUI = new BlockRange(0x00, 0x01);
    /**
     * Four blocks, 0x03-0x06, hold 16 bytes, which is the 32 hex digits checked for the app key.
     */
    private static final BlockRange LORA_APP_KEY = new BlockRange(0x03, 0x06);
    /**
     * Two blocks hold the 16 hex digits checked for the device EUI.
     */
    private static final BlockRange LORA_DEV_EUI = new BlockRange(0x0B, 0x0C);
    // Block 0x12 and the first two bytes of 0x13, stored in reversed byte order
    private static final BlockRange BLE_MAC = new BlockRange(0x12, 0x13);

    /**
     * Each instance has its own NFCUtils, and every read, write and CRC step goes through it.
     */
    private NFCUtils nfcUtils = new NFCUtils();
    /**
     * When this is null, sendMessage prints "[type] message" to standard output instead.
     */
    private BiConsumer<String, String> messageCallback;
    private BiConsumer<String, String> crcCallback;

    public void setMessageCallback(BiConsumer<String, String> callback) {
        this.messageCallback = callback;
    }

    public void setCrcCallback(BiConsumer<String, String> callback) {
        this.crcCallback = callback;
    }

    private void sendMessage(String type, String message) {
        if (messageCallback != null) {
            messageCallback.accept(type, message);
        } else {
            System.out.println("[" + type + "] " + message);
        }
    }

    /**
     * Without a dedicated CRC callback, the value goes through sendMessage under the type "crc",
     * so it still reaches the message callback or the console.
     */
    private void sendCrcUpdate(String crcValue) {
        if (crcCallback != null) {
            crcCallback.accept("crc", crcValue);
        } else {
            sendMessage("crc", crcValue);
        }
    }

    /**
     * Returns loraAppKey, loraDevEUI, loraJoinEUI and bleMacAddress (AA:BB:CC:DD:EE:FF) with
     * "status"="success", or only an "error" entry.
     */
    public Map<String, String> readConfiguration() {
        Map<String, String> result = new HashMap<>();
        Card card = null;
        try {
            card = connectToTag();
            CardChannel channel = card.getBasicChannel();
            verifyDeviceType(channel);

            String loraJoinEUI = nfcUtils.readBlock(LORA_JOIN_EUI, channel);
            String loraAppKey = nfcUtils.readBlock(LORA_APP_KEY, channel);
            String loraDevEUI = nfcUtils.readBlock(LORA_DEV_EUI, channel);
            // The 0 and 6 limit the read to the six MAC bytes, so the two trailing bytes of block
            // 0x13 are left out.
            String bleMac = nfcUtils.readBlock(BLE_MAC, channel, 0, 6);
            // A null from any read raises one exception, so the catch below turns a partial read
            // into a single error answer.
            if (loraJoinEUI == null || loraAppKey == null || loraDevEUI == null || bleMac == null) {
                throw new Exception("Failed to read keys");
            }

            result.put("loraJoinEUI", loraJoinEUI);
            result.put("loraAppKey", loraAppKey);
            result.put("loraDevEUI", loraDevEUI);
            // The tag stores the MAC reversed, and formatBLEMac puts it back in order: stored
            // FFEEDDCCBBAA comes out as AA:BB:CC:DD:EE:FF.
            result.put("bleMacAddress", nfcUtils.formatBLEMac(bleMac));
            result.put("status", "success");
        } catch (Exception e) {
            sendMessage("error", e.getMessage());
            // Clearing the map means an error answer never carries any key values next to the
            // "error" entry.
            result.clear();
            result.put("error", e.getMessage());
        } finally {
            // card is still null if connectToTag threw, and disconnect skips it in that case.
            disconnect(card);
        }
        return result;
    }

    /**
     * Writes each non-empty key, then rewrites and verifies the CRC. Every value is checked before
     * anything is written. Returns true only when every given key was written and the CRC was
     * updated and verified.
     */
    public boolean writeConfiguration(String loraAppKey, String loraDevEUI, String loraJoinEUI, String bleMacAddress) {
        // Separators are removed and letters uppercased, so "01-02-03-04-05-06-07-08" becomes
        // 0102030405060708 and lowercase hex passes the uppercase-only check.
        String appKey = stripSeparators(loraAppKey);
        String devEUI = stripSeparators(loraDevEUI);
        String joinEUI = stripSeparators(loraJoinEUI);
        String mac = stripSeparators(bleMacAddress);

        if (appKey.isEmpty() && devEUI.isEmpty() && joinEUI.isEmpty() && mac.isEmpty()) {
            sendMessage("error", "No keys to write");
            return false;
        }
        // Every field is validated before the tag is touched, so one bad field, for example a
        // 15-digit device EUI, leaves the tag unchanged even if the other fields are valid.
        if (!isValidHex("loraAppKey", appKey, 32) || !isValidHex("loraDevEUI", devEUI, 16)
                || !isValidHex("loraJoinEUI", joinEUI, 16) || !isValidHex("bleMacAddress", mac, 12)) {
            return false;
        }

        Card card = null;
        try {
            card = connectToTag();
            CardChannel channel = card.getBasicChannel();
            verifyDeviceType(channel);

            // The &= operator always runs the write on its right-hand side, so a failed key does
            // not stop the later keys from being written.
            boolean allWritten = true;
            if (!joinEUI.isEmpty()) {
                allWritten &= reportWrite("loraJoinEUI", nfcUtils.writeBlocks(LORA_JOIN_EUI, joinEUI, channel));
            }
            if (!appKey.isEmpty()) {
                allWritten &= reportWrite("loraAppKey", nfcUtils.writeBlocks(LORA_APP_KEY, appKey, channel));
            }
            if (!devEUI.isEmpty()) {
                allWritten &= reportWrite("loraDevEUI", nfcUtils.writeBlocks(LORA_DEV_EUI, devEUI, channel));
            }
            if (!mac.isEmpty()) {
                // formatBLEMac reverses the byte order; the last two bytes of 0x13 are kept
                String storedMac = nfcUtils.formatBLEMac(mac).replace(":", "");
                // For AA:BB:CC:DD:EE:FF, the stored form is FFEEDDCCBBAA. FFEEDDCC fills block
                // 0x12 and BBAA goes into bytes 0-1 of 0x13. The && skips the 0x13 write if the
                // 0x12 write fails.
                allWritten &= reportWrite("bleMacAddress",
                        nfcUtils.writeBlocks(new BlockRange(BLE_MAC.getStartBlock()), storedMac.substring(0, 8), channel)
                        && nfcUtils.writeBytesInBlock(BLE_MAC.getEndBlock(), 0, storedMac.substring(8), channel));
            }

            // The CRC is rewritten even when a key write failed, so the checksum matches whatever
            // the blocks now hold.
            sendMessage("info", "Updating CRC...");
            boolean crcUpdated = nfcUtils.updateCRC(channel);
            String crcBlock = crcUpdated ? nfcUtils.readBlock(0x30, channel) : null;
            if (crcBlock != null) {
                // The CRC sits low byte first. Stored F9D2 is swapped to 0xD2F9 and shown as D2F9.
                int stored = Integer.parseInt(crcBlock.substring(0, 4), 16);
                int unswapped = ((stored & 0xFF) << 8) | ((stored >> 8) & 0xFF);
                String displayCRC = String.format("%04X", unswapped);
                // Only one leading zero is dropped: 0ABC is shown as ABC.
                if (displayCRC.startsWith("0")) {
                    displayCRC = displayCRC.substring(1);
                }
                sendMessage("success", "CRC updated: 0x" + displayCRC);
                sendCrcUpdate(displayCRC);
            } else {
                sendMessage("error", "CRC update failed");
            }

            // The && skips verifyCRC when the update or the read-back failed, so crcValid is then
            // false.
            boolean crcValid = crcBlock != null && nfcUtils.verifyCRC(channel);
            sendMessage(crcValid ? "success" : "error", crcValid ? "CRC verification passed" : "CRC verification failed");
            return allWritten && crcValid;
        } catch (Exception e) {
            sendMessage("error", e.getMessage());
            return false;
        } finally {
            disconnect(card);
        }
    }

    // One attempt, as resetDeviceMetrics makes it: reader, tag (30 s), T=1
    private Card connectToTag() throws Exception {
        List<CardTerminal> terminals = TerminalFactory.getDefault().terminals().list();
        // A missing reader is reported through this exception's message, which writeConfiguration
        // and readConfiguration pass on as an "error" message.
        CardTerminal terminal = nfcUtils.getOMNIKEYTerminal(terminals);
        if (terminal == null) {
            throw new Exception("No OMNIKEY terminal found");
        }
        sendMessage("info", "Using: " + terminal.getName());
        sendMessage("info", "Place tag on reader...");
        // The wait is 30000 ms, and waitForCardPresent returns false on timeout rather than
        // throwing.
        if (!terminal.waitForCardPresent(30000)) {
            throw new Exception("Timeout: No tag detected");
        }
        // Only the T=1 protocol is requested, so a tag that cannot use it fails here and its
        // exception reaches the caller's catch block.
        Card card = terminal.connect("T=1");
        sendMessage("success", "Connected! Protocol: " + card.getProtocol());
        return card;
    }

    // Both device types hold the keys in the same blocks: "21" Sense Asset Plus, "24" Call Button
    private void verifyDeviceType(CardChannel channel) throws Exception {
        sendMessage("debug", "UID: " + nfcUtils.getUID(channel));
        String blockData = nfcUtils.readBlock(0x0F, channel);
        if (blockData == null) {
            throw new Exception("Failed to read Device ID");
        }
        // The ID is the third byte of block 0x0F, hex characters 4-5. Its hexToUInt8 value is
        // turned into text and compared with "21" and "24".
        String deviceId = String.valueOf(nfcUtils.hexToUInt8(blockData.substring(4, 6)));
        if (!deviceId.equals("21") && !deviceId.equals("24")) {
            throw new Exception("Wrong Device Type: " + deviceId);
        }
        sendMessage("success", "Device type verified (ID: " + deviceId + ")");
    }

    private String stripSeparators(String value) {
        return value.replace(":", "").replace("-", "").replace(" ", "").toUpperCase();
    }

    private boolean isValidHex(String field, String value, int length) {
        // An empty value counts as valid because empty means that key is skipped. Anything else
        // must be exactly length uppercase hex digits.
        if (value.isEmpty() || value.matches("[0-9A-F]{" + length + "}")) {
            return true;
        }
        sendMessage("error", "Invalid " + field + ": expected " + length + " hex digits");
        return false;
    }

    private boolean reportWrite(String field, boolean written) {
        // Only the field name goes into the message, never the value, for example "Written:
        // loraAppKey".
        sendMessage(written ? "success" : "error", (written ? "Written: " : "Failed to write ") + field);
        return written;
    }

    private void disconnect(Card card) {
        if (card != null) {
            try {
                // Passing false ends the session without resetting the card. Cleanup errors are
                // swallowed so they cannot replace the result or the error that was already
                // reported.
                card.disconnect(false);
            } catch (Exception e) {
                // Ignore cleanup error
            }
        }
    }
}
