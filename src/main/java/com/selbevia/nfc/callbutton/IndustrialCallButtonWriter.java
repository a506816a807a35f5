/*
 * Writes user-edited configuration parameters to a tag through a card reader using the
 * javax.smartcardio API, and can also zero a range of metrics blocks. writeConfiguration finds a
 * reader and connects to the tag. It checks that the byte read from block 0x0F gives "24", groups
 * the named parameters by the 4-byte block that holds them, and for each block reads the current
 * hex, patches only the affected characters or bits, writes it back and reads it again to compare.
 * Once any block is written, it has the helper recompute the CRC, reads it back from block 0x30
 * and verifies it. Progress goes through two optional callbacks set beforehand, falling back to
 * standard output, and all tag access goes through the one NFCUtils instance built in the
 * constructor.
 */
package com.selbevia.nfc.callbutton;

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
 * Registered as a Spring component, so the container builds it through the public no-argument
 * constructor. The two callback fields are plain instance state, so a setter call affects every
 * later write or reset made on the same instance.
 */
@Component
public class IndustrialCallButtonWriter {

    // Callback để gửi message ra ngoài
    private BiConsumer<String, String> messageCallback;

    /**
     * Manual test entry point. It builds its own instance outside Spring, prints every message and
     * CRC update to the console, and runs writeConfiguration with a single parameter. It therefore
     * needs a real reader and tag; without them the retries run out and it ends on the FAILED
     * line.
     */
    public static void main(String[] args) {
        System.out.println("=== Testing SenseAssetPlusWriter ===");

        // Khởi tạo instance để test
        IndustrialCallButtonWriter writer = new IndustrialCallButtonWriter();

        // Tạo callback để print ra console
        writer.setMessageCallback((msgType, msg) -> {
            System.out.println("[" + msgType + "] " + msg);
        });

        // Test CRC callback
        writer.setCrcCallback((msgType, crcValue) -> {
            System.out.println("[CRC UPDATE] " + crcValue);
        });

        // Tạo TEST CONFIGURATION - chỉ set BLE Advertisement Ratio = 1:3
        Map<String, String> testConfig = new HashMap<>();
        // Only one key is set, so only block 0x14 is read, patched and written. Its code comes
        // from NFCUtils.mapBLEAdvertisementRatioToCode and lands in the low four bits of that
        // block's second byte.
        testConfig.put("BLE Advertisement Ratio", "1:3");

        // Hiển thị cấu hình test
        System.out.println("\nTest Configuration:");
        for (Map.Entry<String, String> entry : testConfig.entrySet()) {
            System.out.println("  " + entry.getKey() + " = " + entry.getValue());
        }

        // Gọi writeConfiguration
        System.out.println("\n=== Starting write test ===");
        try {
            // writeConfiguration handles its own reader and tag exceptions, so this catch only
            // sees failures from outside its retry loop, such as a null map. The result is true
            // only when at least one block was written and every block and the CRC step succeeded.
            boolean success = writer.writeConfiguration(testConfig);

            // Hiển thị kết quả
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
     * Single helper used for terminal lookup, UID reads, block reads and writes, name-to-code
     * lookups and CRC work. It is created in the constructor and never replaced afterwards.
     */
    private NFCUtils nfcUtils;

    /**
     * Creates the helper directly rather than receiving it, so every instance, the Spring bean
     * included, owns its own NFCUtils.
     */
    public IndustrialCallButtonWriter() {
        this.nfcUtils = new NFCUtils();
    }

    /**
     * Until this is set, messages go to standard output with the type in brackets; passing null
     * restores that behavior.
     */
    public void setMessageCallback(BiConsumer<String, String> callback) {
        this.messageCallback = callback;
    }

    // Callback đặc biệt cho CRC update
    private BiConsumer<String, String> crcCallback;

    /**
     * Until this is set, CRC updates go through sendMessage with type "crc"; passing null restores
     * that route.
     */
    public void setCrcCallback(BiConsumer<String, String> callback) {
        this.crcCallback = callback;
    }

    /**
     * Status lines from writeConfiguration, resetDeviceMetrics and readDeviceId pass through here.
     * processBlockChanges, applyChangesToBlock and getHexModification print directly to standard
     * output, so a callback sees only per-block summaries and never the byte-level details.
     */
    private void sendMessage(String type, String message) {
        if (messageCallback != null) {
            messageCallback.accept(type, message);
        } else {
            System.out.println("[" + type + "] " + message);
        }
    }

    // Phương thức riêng để gửi CRC update
    private void sendCrcUpdate(String crcValue) {
        // Falls back to sendMessage, so without a CRC callback the value still reaches the message
        // callback, or the console, with type "crc".
        if (crcCallback != null) {
            crcCallback.accept("crc", crcValue);
        } else {
            sendMessage("crc", crcValue);
        }
    }



    /**
     * Writes each recognised parameter of config to the tag and returns whether the whole run
     * succeeded. The outer loop allows three attempts. An empty terminal list, a tag that does not
     * appear within 30 seconds, or any exception each use up one attempt. A missing terminal after
     * the inner search or a wrong device ID returns false at once. Within one attempt the order is
     * fixed: connect, read UID, check device ID, write blocks, update the CRC only if something
     * was written, read and verify the CRC, then disconnect. The map is only read, never changed.
     */
    public boolean writeConfiguration(Map<String, String> config) {
        System.out.println("\n" + "=".repeat(50));
        System.out.println("WRITE CONFIGURATION STARTED");
        System.out.println("=".repeat(50));

        // HIỂN THỊ NỘI DUNG CONFIG TỪ UI
        System.out.println("\n=== ALL USER CHANGES FROM UI ===");
        // Numbering is for the log only; map iteration order decides which parameter gets which
        // number.
        int count = 1;
        for (Map.Entry<String, String> entry : config.entrySet()) {
            System.out.println(String.format("%2d. %-35s = %s",
                    count++, entry.getKey(), entry.getValue()));
        }

        // Declared outside the loop so the catch block can disconnect a card left open by a failed
        // attempt before the next one begins.
        Card card = null;
        int maxRetries = 3;
        int retryCount = 0;

        // retryCount is advanced by the empty-terminal branch, the no-tag branch and the catch
        // block. Every successful path returns from inside the loop, so falling out of it means
        // all three attempts were used or the retry pause was interrupted.
        while (retryCount < maxRetries) {
            try {
                // Tìm danh sách terminal
                TerminalFactory factory = TerminalFactory.getDefault();
                // The list is fetched fresh on every attempt, so a reader attached during the
                // two-second pause is found on the next pass.
                List<CardTerminal> terminals = factory.terminals().list();

                // An empty list counts as a whole attempt. After three empty lists the loop ends
                // and the final failure message is sent.
                if (terminals.isEmpty()) {
                    sendMessage("warning", "No terminals found, retrying... (" + (retryCount + 1) + "/" + maxRetries + ")");
                    retryCount++;
                    Thread.sleep(2000);
                    continue;
                }

                // Tìm OMNIKEY terminal
                CardTerminal terminal = null;
                int terminalRetries = 0;

                // Separate three-try search that refreshes the list and pauses one second between
                // tries. It does not consume an outer attempt. If it still finds nothing, the
                // method returns false instead of trying the outer loop again.
                while (terminal == null && terminalRetries < 3) {
                    terminal = nfcUtils.getOMNIKEYTerminal(terminals);
                    if (terminal == null) {
                        sendMessage("warning", "No OMNIKEY terminal found, refreshing list...");
                        terminals = factory.terminals().list();
                        terminalRetries++;
                        Thread.sleep(1000);
                    }
                }

                if (terminal == null) {
                    sendMessage("error", "No OMNIKEY terminal found after multiple attempts");
                    return false;
                }

                sendMessage("info", "Using: " + terminal.getName());
                sendMessage("info", "Please place tag on reader...");

                // Blocks for up to 30 seconds. The first two timeouts advance the attempt count
                // and restart from the terminal search. The third timeout returns false directly,
                // so at most about 90 seconds are spent waiting for a tag.
                if (!terminal.waitForCardPresent(30000)) {
                    if (retryCount < maxRetries - 1) {
                        sendMessage("warning", "No tag detected, retrying... (" + (retryCount + 1) + "/" + maxRetries + ")");
                        retryCount++;
                        continue;
                    }
                    sendMessage("error", "Timeout: No tag detected after " + maxRetries + " attempts");
                    return false;
                }

                // Kết nối với nhiều protocol
                card = null;
                // Protocols are tried in this order, and the first connect that returns a card
                // wins. A failure is only logged at debug level before moving to the next
                // protocol, and "*" lets the reader pick any protocol.
                String[] protocols = {"T=1", "T=0", "*"};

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

                // Throwing here, rather than returning, sends control to the catch block. The
                // whole attempt, including the wait for the tag, is then retried after three
                // seconds.
                if (card == null) {
                    throw new Exception("Failed to establish connection with any protocol");
                }

                // This basic channel is reused for every later read, write and CRC call in the
                // attempt, so all of them depend on the card staying connected.
                CardChannel channel = card.getBasicChannel();
                sendMessage("debug", "ATR: " + nfcUtils.bytesToHex(card.getATR().getBytes()));

                // Đọc UID
                String uid = null;
                int uidRetries = 0;
                // A null result and the literal "Unknown" from the helper both count as a failed
                // read. Three failures throw and cost one outer attempt. The UID is only logged
                // and not used afterwards.
                while ((uid == null || uid.equals("Unknown")) && uidRetries < 3) {
                    uid = nfcUtils.getUID(channel);
                    if (uid == null || uid.equals("Unknown")) {
                        sendMessage("warning", "Failed to read UID, retrying... (" + (uidRetries + 1) + "/3)");
                        uidRetries++;
                        Thread.sleep(500);
                    }
                }

                if (uid == null || uid.equals("Unknown")) {
                    throw new Exception("Failed to read card UID after multiple attempts");
                }

                sendMessage("debug", "UID: " + uid);

                // ==================== KIỂM TRA DEVICE ID ====================
                sendMessage("info", "Checking device type...");

                String deviceId = null;
                int deviceIdRetries = 0;
                // readDeviceId catches its own exceptions and returns null, so a failure reaches
                // the retry path through the exception thrown below. Each try waits half a second,
                // and three failures throw out of the attempt.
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

                if (deviceId == null) {
                    throw new Exception("Could not read Device ID after multiple attempts");
                }

                // Kiểm tra device ID
                if (!deviceId.equals("24")) {
                    // The comparison is against the decimal string built by readDeviceId, so the
                    // tag's byte must read 0x18 in hex. A mismatch disconnects and returns false
                    // without using the remaining attempts.
                    sendMessage("error", "Wrong Device Type: " + deviceId);
                    card.disconnect(false);
                    return false;
                }
                sendMessage("success", "Device type verified (ID: " + deviceId + ")");


                // Nhóm các thay đổi theo block
                Map<Integer, Map<String, String>> changesByBlock = new HashMap<>();

                // Grouping by block lets each block be read and written once even when several
                // parameters share it, for example Tag Status, Debug Tones and Maintenance Uplink
                // Interval in block 0x0D. A "CRC" entry never reaches a block. Names unknown to
                // getBlockForParam only produce a warning and are not written.
                for (Map.Entry<String, String> entry : config.entrySet()) {
                    // Bỏ qua CRC vì nó được tính tự động
                    if (entry.getKey().equals("CRC")) {
                        continue;
                    }

                    int blockNumber = getBlockForParam(entry.getKey());
                    if (blockNumber >= 0) {
                        changesByBlock.computeIfAbsent(blockNumber, k -> new HashMap<>())
                                .put(entry.getKey(), entry.getValue());
                    } else {
                        sendMessage("warning", "Unknown parameter: " + entry.getKey());
                    }
                }

                // Xử lý từng block
                boolean anyWrite = false;
                // anyWrite records that at least one block succeeded and so gates the CRC update.
                // allBlocksSuccess turns false as soon as one block exhausts its retries, but the
                // remaining blocks are still written.
                boolean allBlocksSuccess = true;

                // HashMap order, so blocks are not necessarily written in ascending number order;
                // nothing in this loop depends on that order.
                for (Map.Entry<Integer, Map<String, String>> blockEntry : changesByBlock.entrySet()) {
                    int blockNumber = blockEntry.getKey();
                    Map<String, String> blockChanges = blockEntry.getValue();

                    boolean blockSuccess = false;
                    int blockRetries = 0;

                    // Up to three calls to processBlockChanges, which has its own read, write and
                    // verify retries, so one block can be tried many times before it is given up.
                    // A false result and an exception each cost one retry and a half-second pause.
                    while (!blockSuccess && blockRetries < 3) {
                        try {
                            blockSuccess = processBlockChanges(blockNumber, blockChanges, channel);

                            if (blockSuccess) {
                                sendMessage("success", "Block 0x" + String.format("%02X", blockNumber) + " written successfully");
                            } else {
                                sendMessage("warning", "Block 0x" + String.format("%02X", blockNumber) + " write failed, retrying... (" + (blockRetries + 1) + "/3)");
                                blockRetries++;
                                Thread.sleep(500);
                            }
                        } catch (Exception e) {
                            sendMessage("error", "Exception writing block 0x" + String.format("%02X", blockNumber) + ": " + e.getMessage());
                            blockRetries++;
                            Thread.sleep(500);
                        }
                    }

                    if (blockSuccess) {
                        anyWrite = true;
                    } else {
                        allBlocksSuccess = false;
                        sendMessage("error", "Failed to write block 0x" + String.format("%02X", blockNumber) + " after 3 attempts");
                    }
                }

                // Cập nhật CRC
                boolean crcSuccess = true;
                // When no block succeeded, the CRC is left untouched and the method later returns
                // false.
                if (anyWrite) {
                    sendMessage("info", "Updating CRC...");

                    int crcRetries = 0;
                    boolean crcUpdated = false;

                    while (!crcUpdated && crcRetries < 3) {
                        try {
                            // The helper recomputes and stores the CRC; its boolean result decides
                            // whether the value is read back and verified.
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

                    if (crcUpdated) {
                        // Đọc giá trị CRC mới
                        String crcValue = null;
                        int crcReadRetries = 0;

                        while (crcValue == null && crcReadRetries < 3) {
                            try {
                                // The new CRC is taken from the first four hex characters (two
                                // bytes) of block 0x30 and shown with its two bytes swapped. A
                                // block shorter than four characters, or non-hex text, lands in
                                // the catch and counts as one failed read.
                                String crcBlock = nfcUtils.readBlock(0x30, channel);
                                if (crcBlock != null && crcBlock.length() >= 4) {
                                    crcValue = crcBlock.substring(0, 4).toUpperCase();

                                    // Đảo byte để hiển thị
                                    int stored = Integer.parseInt(crcValue, 16);
                                    // The low stored byte moves to the top and the high one comes
                                    // down. Example: stored 0xB20A gives 0x0A00 | 0xB2 = 0x0AB2,
                                    // formatted as "0AB2".
                                    int unswapped = ((stored & 0xFF) << 8) | ((stored >> 8) & 0xFF);
                                    String displayCRC = String.format("%04X", unswapped);

                                    // Bỏ số 0 đầu nếu có (ví dụ 0D64 → D64)
                                    if (displayCRC.startsWith("0")) {
                                        // Only one leading zero is removed, so 0x00AB displays as
                                        // "0AB". The shortened text is what both the message and
                                        // the CRC callback receive.
                                        displayCRC = displayCRC.substring(1);
                                    }

                                    sendMessage("success", "CRC updated: 0x" + displayCRC);
                                    // Sent after the success line, so a listener with both
                                    // callbacks sees the text message first.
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

                        // A CRC that was written but cannot be read back still fails the run, but
                        // verification below is attempted anyway.
                        if (crcValue == null) {
                            sendMessage("warning", "CRC updated but cannot read value");
                            crcSuccess = false;
                        }

                        // Xác thực CRC
                        sendMessage("debug", "Verifying CRC...");
                        boolean crcValid = false;
                        int verifyRetries = 0;

                        // Nothing is rewritten between tries; each try only calls verifyCRC again
                        // after half a second, and an exception counts as a failed try.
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

                // Ngắt kết nối
                try {
                    // Disconnect runs whether or not the block and CRC steps succeeded.
                    // disconnect(false) closes without resetting the card, and an error here is
                    // only logged and does not change the result.
                    card.disconnect(false);
                    sendMessage("info", "Disconnected from tag");
                } catch (Exception e) {
                    sendMessage("debug", "Disconnect error: " + e.getMessage());
                }

                // Kiểm tra toàn bộ quá trình
                boolean overallSuccess = anyWrite && allBlocksSuccess && (!anyWrite || crcSuccess);

                // overallSuccess comes down to anyWrite, allBlocksSuccess and crcSuccess all being
                // true, because its last term is only evaluated when anyWrite is already true. A
                // map with no writable parameter therefore returns false even though nothing
                // failed.
                System.out.println("\n" + "=".repeat(50));
                if (overallSuccess) {
                    System.out.println("✓ WRITE CONFIGURATION SUCCESSFUL");
                } else {
                    System.out.println("✗ WRITE CONFIGURATION FAILED");
                    if (!allBlocksSuccess) sendMessage("error", "Some blocks failed to write");
                    if (!crcSuccess && anyWrite) sendMessage("error", "CRC update/verification failed");
                }
                System.out.println("=".repeat(50) + "\n");

                return overallSuccess;

            } catch (Exception e) {
                // An interrupt stays set, so the pause before the next attempt ends the retries
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                // Every exception from the attempt lands here, including those thrown on purpose
                // for connect, UID and device ID failures. The message shows the attempt number
                // before it is advanced.
                sendMessage("error", "Attempt " + (retryCount + 1) + " failed: " + e.getMessage());
                e.printStackTrace();

                retryCount++;

                // The card is dropped so the next attempt connects fresh. A disconnect failure is
                // swallowed so it cannot replace the original error.
                if (card != null) {
                    try {
                        card.disconnect(false);
                    } catch (Exception e1) {
                        // Ignore
                    }
                    card = null;
                }

                // No pause follows the last attempt. An interrupted pause stops retrying and leads
                // straight to the final failure message.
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

        // Reached only when attempts are exhausted or the retry pause is interrupted; every early
        // rejection has already returned.
        sendMessage("error", "Failed to write configuration after " + maxRetries + " attempts");
        return false;
    }

    // Đọc Device ID
    private String readDeviceId(CardChannel channel) {
        // Reads block 0x0F and turns hex characters 4-5 into a decimal string; for example,
        // characters "0A" give "10". A null or short block returns null. Any exception, including
        // non-hex text, sends an error message and also returns null, so callers see either a
        // decimal string or null.
        try {
            // Block 0F (blockNumber = 15)
            String blockData = nfcUtils.readBlock(15, channel);
            // At least eight hex characters (four bytes) are required even though only characters
            // 4-5 are used.
            if (blockData == null || blockData.length() < 8) {
                return null;
            }

            // Byte 2 của block (hex chars 4-5)
            String deviceIdHex = blockData.substring(4, 6);
            return String.valueOf(Integer.parseInt(deviceIdHex, 16));

        } catch (Exception e) {
            sendMessage("error", "Failed to read Device ID: " + e.getMessage());
            return null;
        }
    }

    // Ánh xạ parameter names sang block number (block nguyên)
    private int getBlockForParam(String paramName) {
        // Fixed table from UI parameter name to the block that holds it. Names are matched exactly
        // and case-sensitively, and anything else gives -1, which writeConfiguration reports as
        // unknown. Several names map to the same block, which is what lets writeConfiguration
        // group them into one read-modify-write.
        switch (paramName) {
            // Block 0x00
            case "LoRa Join EUI": return 0x00;

            // Block 0x07
            case "LoRa Status":
            case "LoRa Region": return 0x07;

            // Block 0x08
            case "Post Movement DR":
            case "DBR":
            case "CSMA": return 0x08;

            // Block 0x09
            case "LoRaJoin Check Counter":
            case "Indoor Sat Check Uplink": return 0x09;

            // Block 0x0B
            case "LoRa Dev EUI": return 0x0B;

            // Block 0x0D
            case "Tag Status":
            case "Debug Tones":
            case "Maintenance Uplink Interval": return 0x0D;

            // Block 0x10
            case "Alert Buzzer Duty": return 0x10;
            case "Alert Buzzer Frequency On": return 0x10;

            // Block 0x11
            case "Alert Buzzer Frequency Off": return 0x11;
            case "Alert Duration": return 0x11;

            // Block 0x13
            case "BLE Tx Power": return 0x13;

            // Block 0x14
            case "BLE Scan Uplink Count":
            case "BLE Reference Device Count":
            case "BLE Advertisement Ratio": return 0x14;

            // Block 0x18
            case "BLE Scan Rate":
            case "BLE Advertisement Rate": return 0x18;

            // Block 0x19
            case "BLE Scan RSSI Threshold": return 0x19;

            // Block 0x1D
            case "LoRa Class B Ping Slot":
            case "Button Press Uplink":
            case "BLE Advertisement Type": return 0x1D;

            // Block 0x1E
            case "LoRa Class":
            case "BLE Scan Type": return 0x1E;

            // Block 0x1F
            case "LoRa Confirmed Uplinks": return 0x1F;

            default:
                return -1;
        }
    }

    // Xử lý thay đổi cho một block
    private boolean processBlockChanges(int blockNumber, Map<String, String> changes, CardChannel channel) {
        // Read-modify-write of one 4-byte block. It returns true when the written block reads back
        // equal, or when it cannot be read back at all. A read or write that still fails after
        // three tries returns false at once. Only a read-back mismatch or an exception restarts
        // the whole cycle, up to three times, and each cycle rereads the block so the patch is
        // reapplied to whatever the tag now holds.
        int maxRetries = 3;
        int retryCount = 0;

        while (retryCount < maxRetries) {
            try {
                System.out.println("\n=== PROCESSING BLOCK 0x" + String.format("%02X", blockNumber) + " ===");
                System.out.println("Changes to apply: " + changes);

                // Xử lý đặc biệt cho BLE Reference Tag Filter ID (14 bytes)
                if (changes.containsKey("BLE Reference Tag Filter ID")) {
                    // The Filter ID spans blocks 0x19 to 0x1C, so it is written by its own method
                    // and that method's result is returned directly.
                    return writeBLEReferenceTagFilterID(changes.get("BLE Reference Tag Filter ID"), channel);
                }

                // Đọc block hiện tại
                String currentBlock = null;
                int readRetries = 0;
                while (currentBlock == null && readRetries < 3) {
                    currentBlock = nfcUtils.readBlock(blockNumber, channel);
                    if (currentBlock == null) {
                        System.out.println("    Failed to read block, retrying... (" + (readRetries + 1) + "/3)");
                        readRetries++;
                        Thread.sleep(200);
                    }
                }

                // The block must be exactly eight hex characters. Every offset used by
                // applyChangesToBlock and getHexModification assumes that length.
                if (currentBlock == null || currentBlock.length() != 8) {
                    System.out.println("✗ FAILED to read block after 3 attempts");
                    return false;
                }

                // The patch is computed from this freshly read text, so bits and bytes not named
                // in changes are written back exactly as read.
                System.out.println("Current Block 0x" + String.format("%02X", blockNumber) + " = " + currentBlock);

                // Xử lý thay đổi cho block này
                String modifiedBlock = applyChangesToBlock(blockNumber, currentBlock, changes);
                System.out.println("Updated  Block 0x" + String.format("%02X", blockNumber) + " = " + modifiedBlock);

                // Ghi block
                boolean writeSuccess = false;
                int writeRetries = 0;
                while (!writeSuccess && writeRetries < 3) {
                    // Three write tries with 200 ms pauses, resending the same modified text each
                    // time.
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

                // Xác minh write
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

                // A caller therefore cannot tell a verified block from an unverified one by the
                // return value.
                if (verifyBlock == null) {
                    System.out.println("⚠ WARNING: Cannot verify block write!");
                    return true; // Vẫn coi là thành công vì đã ghi
                }

                // equals is case-sensitive, so the read-back text must match the uppercase hex the
                // patch inserted as well as the untouched characters.
                if (verifyBlock.equals(modifiedBlock)) {
                    System.out.println("✓ SUCCESS: Block written correctly");
                    return true;
                } else {
                    System.out.println("⚠ WARNING: Block mismatch after write!");
                    System.out.println("    Expected: " + modifiedBlock);
                    System.out.println("    Actual:   " + verifyBlock);

                    // A mismatch uses up one of three cycles. The next cycle reads the block again
                    // rather than resending the same text.
                    retryCount++;

                    if (retryCount < maxRetries) {
                        System.out.println("    Retrying block write... (" + retryCount + "/" + maxRetries + ")");
                        Thread.sleep(500);
                    } else {
                        return false;
                    }
                }

            } catch (Exception e) {
                // An exception, such as non-hex text in the block, also uses up a cycle. An
                // interrupted pause here ends the method with false.
                System.out.println("    Exception in processBlockChanges: " + e.getMessage());
                e.printStackTrace();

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

        // Reached when the third cycle ends in an exception.
        return false;
    }

    // Áp dụng thay đổi vào block data - XỬ LÝ ĐẶC BIỆT CHO BLOCK 0x0D, 0x1E, 0x13
    private String applyChangesToBlock(int blockNumber, String blockData, Map<String, String> changes) {
        // Returns a patched copy of the block hex; blockData itself is not changed. Blocks 0x0D
        // and 0x1E have a byte shared by two bit fields, so that byte is updated once from a
        // combined calculation before any other parameters are applied one at a time to the
        // running result. Block 0x13 applies its two names in turn. Every other block uses the
        // two-step general path. Unmapped or invalid parameters leave their characters as read.
        StringBuilder result = new StringBuilder(blockData);

        // XỬ LÝ ĐẶC BIỆT CHO BLOCK 0x0D - Tag Status và Debug Tones cùng byte 2
        if (blockNumber == 0x0D && (changes.containsKey("Tag Status") || changes.containsKey("Debug Tones"))) {
            // This branch runs only when one of the two bit parameters is present. A block 0x0D
            // change with only Maintenance Uplink Interval takes the general path instead.
            System.out.println("    Special handling for block 0x0D byte 2 (shared by Tag Status and Debug Tones)");

            // Đọc byte 2 hiện tại
            String currentByte = blockData.substring(2, 4);
            // Both bit changes are applied to one integer before it is written back, so setting
            // both parameters together cannot lose either. Example: 0x01 with Tag Status "Awake"
            // becomes 0x11, then Debug Tones "Disabled" clears bit 0, giving 0x10.
            int currentValue = Integer.parseInt(currentByte, 16);
            int newValue = currentValue;

            System.out.println(String.format("    Initial byte 2 value: 0x%02X", currentValue));

            // Xử lý Tag Status (bit 4)
            if (changes.containsKey("Tag Status")) {
                String paramValue = changes.get("Tag Status");
                // Any value other than exactly "Awake" clears the bit, misspellings included.
                int status = "Awake".equals(paramValue) ? 1 : 0;
                newValue = status == 1 ? (newValue | 0x10) : (newValue & ~0x10);
                System.out.println(String.format("    Tag Status: %s -> bit 4 %s", paramValue, status == 1 ? "set" : "cleared"));
            }

            // Xử lý Debug Tones (bit 0)
            if (changes.containsKey("Debug Tones")) {
                String paramValue = changes.get("Debug Tones");
                // Likewise, any value other than exactly "Enabled" clears bit 0.
                int debug = "Enabled".equals(paramValue) ? 1 : 0;
                newValue = debug == 1 ? (newValue | 0x01) : (newValue & ~0x01);
                System.out.println(String.format("    Debug Tones: %s -> bit 0 %s", paramValue, debug == 1 ? "set" : "cleared"));
            }

            // Cập nhật byte 2
            String newHex = String.format("%02X", newValue);
            result.replace(2, 4, newHex);

            System.out.println(String.format("    Byte 2 updated: 0x%02X -> 0x%02X", currentValue, newValue));

            // Xử lý các parameter khác trong block này nếu có
            Map<String, String> remainingChanges = new HashMap<>(changes);
            // Works on a copy so the caller's map keeps both entries. The remaining parameters are
            // looked up against result, which already carries the new byte.
            remainingChanges.remove("Tag Status");
            remainingChanges.remove("Debug Tones");

            // Xử lý các parameter còn lại theo cách thông thường
            for (Map.Entry<String, String> change : remainingChanges.entrySet()) {
                String paramName = change.getKey();
                String paramValue = change.getValue();

                // Unlike the general path, each change is applied at once, so later lookups that
                // read the block see earlier changes.
                HexModification mod = getHexModification(blockNumber, paramName, paramValue, result.toString());
                if (mod != null) {
                    String oldChars = result.substring(mod.position, mod.position + mod.newHex.length());
                    System.out.println(String.format("    %s: %s → %s", paramName, oldChars, mod.newHex));

                    for (int i = 0; i < mod.newHex.length(); i++) {
                        result.setCharAt(mod.position + i, mod.newHex.charAt(i));
                    }
                }
            }

            return result.toString();
        }
        // XỬ LÝ ĐẶC BIỆT CHO BLOCK 0x1E - LoRa Class và BLE Scan Type cùng byte 6
        else if (blockNumber == 0x1E && (changes.containsKey("LoRa Class") || changes.containsKey("BLE Scan Type"))) {
            // Same shared-byte approach for characters 6-7: LoRa Class owns bits 4-5, BLE Scan
            // Type owns bits 0-3, and bits 6-7 keep their read value.
            System.out.println("    Special handling for block 0x1E byte 6 (shared by LoRa Class and BLE Scan Type)");

            // Đọc byte 6 hiện tại
            String currentByte = blockData.substring(6, 8);
            // Example: 0x25 with class code 1 gives 0x25 & 0xCF = 0x05, then 0x05 | 0x10 = 0x15. A
            // scan-type code of 3 then gives 0x15 & 0xF0 = 0x10, then 0x13.
            int currentValue = Integer.parseInt(currentByte, 16);
            int newValue = currentValue;

            System.out.println(String.format("    Initial byte 6 value: 0x%02X", currentValue));

            // Xử lý LoRa Class (bits 4-5) - HTML: "ClassA" -> Java: "Class A"
            if (changes.containsKey("LoRa Class")) {
                String paramValue = changes.get("LoRa Class");

                // Chuyển giá trị HTML sang giá trị Java
                String javaClass = convertLoRaClass(paramValue);
                int classCode = nfcUtils.mapLoRaClassToCode(javaClass);

                // Clear bits 4-5 và set new value; a negative code leaves the bits as they are
                if (classCode >= 0) {
                    newValue = (newValue & 0xCF); // Clear bits 4-5 (11001111)
                    // Only the class code's low two bits are kept, so a code above 3 wraps into
                    // bits 4-5 rather than spilling into bits 6-7.
                    newValue = newValue | ((classCode & 0x03) << 4); // Set bits 4-5

                    System.out.println(String.format("    LoRa Class: %s -> code=%d, bits 4-5 set", paramValue, classCode));
                } else {
                    System.out.println("    ERROR: Invalid LoRa Class: " + paramValue);
                }
            }

            // Xử lý BLE Scan Type (bits 0-3)
            if (changes.containsKey("BLE Scan Type")) {
                String paramValue = changes.get("BLE Scan Type");
                int scanTypeCode = nfcUtils.mapBLEScanTypeToCode(paramValue);

                // Clear bits 0-3 và set new value; a negative code leaves the bits as they are
                if (scanTypeCode >= 0) {
                    newValue = (newValue & 0xF0); // Clear bits 0-3 (11110000)
                    // Only the scan-type code's low four bits survive the mask, so bits 4-7 are
                    // never touched here.
                    newValue = newValue | (scanTypeCode & 0x0F); // Set bits 0-3

                    System.out.println(String.format("    BLE Scan Type: %s -> code=%d, bits 0-3 set", paramValue, scanTypeCode));
                } else {
                    System.out.println("    ERROR: Invalid BLE Scan Type: " + paramValue);
                }
            }

            // Cập nhật byte 6
            String newHex = String.format("%02X", newValue);
            // Written back even if both lookups failed, in which case the byte is unchanged.
            result.replace(6, 8, newHex);

            System.out.println(String.format("    Byte 6 updated: 0x%02X -> 0x%02X", currentValue, newValue));

            // Xử lý các parameter khác trong block này nếu có
            Map<String, String> remainingChanges = new HashMap<>(changes);
            remainingChanges.remove("LoRa Class");
            remainingChanges.remove("BLE Scan Type");

            // Xử lý các parameter còn lại theo cách thông thường
            for (Map.Entry<String, String> change : remainingChanges.entrySet()) {
                String paramName = change.getKey();
                String paramValue = change.getValue();

                HexModification mod = getHexModification(blockNumber, paramName, paramValue, result.toString());
                if (mod != null) {
                    String oldChars = result.substring(mod.position, mod.position + mod.newHex.length());
                    System.out.println(String.format("    %s: %s → %s", paramName, oldChars, mod.newHex));

                    for (int i = 0; i < mod.newHex.length(); i++) {
                        result.setCharAt(mod.position + i, mod.newHex.charAt(i));
                    }
                }
            }

            return result.toString();
        }

        // Each of the two names is looked up and applied to the running result in turn, so the
        // second lookup sees the first change.
        if (blockNumber == 0x13 && (changes.containsKey("ABR") || changes.containsKey("BLE Tx Power"))) {
            System.out.println("    Special handling for block 0x13 (ABR and BLE Tx Power)");

            if (changes.containsKey("ABR")) {
                String paramValue = changes.get("ABR");
                HexModification mod = getHexModification(blockNumber, "ABR", paramValue, result.toString());
                if (mod != null) {
                    String oldChars = result.substring(mod.position, mod.position + mod.newHex.length());
                    System.out.println(String.format("    ABR: %s → %s", oldChars, mod.newHex));

                    for (int i = 0; i < mod.newHex.length(); i++) {
                        result.setCharAt(mod.position + i, mod.newHex.charAt(i));
                    }
                }
            }

            // BLE Tx Power is at position 6 of block 0x13
            if (changes.containsKey("BLE Tx Power")) {
                String paramValue = changes.get("BLE Tx Power");
                HexModification mod = getHexModification(blockNumber, "BLE Tx Power", paramValue, result.toString());
                if (mod != null) {
                    String oldChars = result.substring(mod.position, mod.position + mod.newHex.length());
                    System.out.println(String.format("    BLE Tx Power: %s → %s", oldChars, mod.newHex));

                    for (int i = 0; i < mod.newHex.length(); i++) {
                        result.setCharAt(mod.position + i, mod.newHex.charAt(i));
                    }
                }
            }

            return result.toString();
        }

        // XỬ LÝ THÔNG THƯỜNG CHO CÁC BLOCK KHÁC
        System.out.println("    Using generalized approach for block 0x" + String.format("%02X", blockNumber));

        // Maps each target character position to its new hex. All modifications are computed
        // against the unmodified block and written only in step two. If two parameters resolve to
        // the same position, only one entry is kept.
        Map<Integer, String> positionToHex = new HashMap<>();

        // Bước 1: Xác định vị trí hex từ parameter names
        for (Map.Entry<String, String> change : changes.entrySet()) {
            String paramName = change.getKey();
            String paramValue = change.getValue();

            // result still equals blockData throughout this loop, so bit-level parameters read the
            // original byte.
            HexModification mod = getHexModification(blockNumber, paramName, paramValue, result.toString());
            if (mod != null) {
                positionToHex.put(mod.position, mod.newHex);
                System.out.println(String.format("    %s: position %d -> %s",
                        paramName, mod.position, mod.newHex));
            } else {
                System.out.println("    ⚠ No mapping found for " + paramName);
            }
        }

        // Bước 2: Thay đổi hex tại vị trí được xác định
        for (Map.Entry<Integer, String> entry : positionToHex.entrySet()) {
            int position = entry.getKey();
            String newHex = entry.getValue();

            String oldChars = result.substring(position, position + newHex.length());
            System.out.println(String.format("    Updating position %d: %s → %s",
                    position, oldChars, newHex));

            for (int i = 0; i < newHex.length(); i++) {
                result.setCharAt(position + i, newHex.charAt(i));
            }
        }

        return result.toString();
    }

    // Lớp nội bộ để lưu thay đổi hex
    private static class HexModification {
        /**
         * Character offset into the 8-character block hex string; 0, 2, 4 and 6 address the
         * block's four bytes.
         */
        int position;
        /**
         * Replacement hex text, copied over the block string starting at position. It is two
         * characters for one byte and four for a little-endian 16-bit value.
         */
        String newHex;

        HexModification(int position, String newHex) {
            this.position = position;
            this.newHex = newHex;
        }
    }

    // Ánh xạ tên parameter sang vị trí hex và giá trị

    private HexModification getHexModification(int blockNumber, String paramName, String paramValue, String blockData) {
        // Translates one parameter into the hex text and character position it occupies in the
        // given block. It returns null when the block and name pair is unknown or the value is
        // invalid. Whole-byte parameters ignore blockData. Bit-level ones read the current byte
        // from blockData, change only their bits and return the whole byte, so the caller must
        // pass the block's current text. 16-bit numbers are returned little-endian. Invalid values
        // print an error and fall through to the final null.
        System.out.println("    Processing: " + paramName + " = " + paramValue);

        switch (blockNumber) {
            case 0x07:
                // Accepts both the UI words Active/Inactive and Enabled/Disabled. Only Active or
                // Enabled give 01; every other value writes 00 to characters 0-1.
                if (paramName.equals("LoRa Status")) {
                    // Map sang Java format: "Active" -> "Enabled", "Inactive" -> "Disabled"
                    String status = paramValue;
                    if ("Active".equals(paramValue)) status = "Enabled";
                    else if ("Inactive".equals(paramValue)) status = "Disabled";

                    int statusCode = "Enabled".equals(status) ? 1 : 0;
                    return new HexModification(0, String.format("%02X", statusCode));
                }
                if (paramName.equals("LoRa Region")) {
                    // Only a non-negative region code is written, as a whole byte at characters
                    // 2-3.
                    int regionCode = nfcUtils.mapRegionToCode(paramValue);
                    if (regionCode >= 0) {
                        return new HexModification(2, String.format("%02X", regionCode));
                    } else {
                        System.out.println("    ERROR: Invalid region code for: " + paramValue);
                    }
                }
                break;

            case 0x08:
                if (paramName.equals("Post Movement DR")) {
                    // HTML: "ADR_ON_0" -> Java: "ADR on DR=0"
                    // HTML: "ADR" -> Java: "ADR"
                    // HTML: "ADR_OFF_0" -> Java: "ADR off DR=0"
                    // HTML: "ADR_OFF_1" -> Java: "ADR off DR=1"
                    // etc.

                    String drCode = convertPostMovementDR(paramValue);
                    // drCode is the UI value after convertPostMovementDR. The helper's result is
                    // used as the hex text as-is unless it begins with "Unknown", so its length
                    // decides how many characters are replaced from position 0.
                    String hexCode = nfcUtils.mapPostMovementDRToCode(drCode);
                    if (!hexCode.startsWith("Unknown")) {
                        return new HexModification(0, hexCode);
                    } else {
                        System.out.println("    ERROR: Invalid DR code for: " + paramValue);
                    }
                }
                if (paramName.equals("DBR")) {
                    try {
                        // Decimal 0-255 becomes one byte at characters 2-3; for example, 10
                        // becomes "0A". Out-of-range or non-numeric values give null.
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
                    // Exactly "Enabled" writes 01 to characters 4-5; anything else writes 00.
                    int csma = "Enabled".equals(paramValue) ? 1 : 0;
                    return new HexModification(4, String.format("%02X", csma));
                }
                break;

            case 0x09:
                if (paramName.equals("Indoor Sat Check Uplink")) {
                    // Parameter Indoor Sat Check Uplink là bit 1 của byte đầu tiên (byte 0)
                    // Giá trị: "Disabled" = 0, "Enabled" = 1
                    int satCheck = "Enabled".equals(paramValue) ? 1 : 0;

                    try {
                        // Đọc byte 0 hiện tại
                        String currentByte = blockData.substring(0, 2);
                        // Example: 0x05 becomes 0x07 when enabled, and 0x07 becomes 0x05 when
                        // disabled; bits other than bit 1 are kept.
                        int currentValue = Integer.parseInt(currentByte, 16);

                        int newValue;
                        if (satCheck == 1) {
                            // Enable: set bit 1
                            newValue = currentValue | (1 << 1);  // 0x02
                        } else {
                            // Disable: clear bit 1
                            newValue = currentValue & ~(1 << 1);  // & 0xFD
                        }

                        System.out.println(String.format("    Indoor Sat Check: current=0x%02X, new=0x%02X",
                                currentValue, newValue));

                        return new HexModification(0, String.format("%02X", newValue));

                    } catch (Exception e) {
                        System.out.println("    ERROR processing Indoor Sat Check Uplink: " + e.getMessage());
                    }
                }
                if (paramName.equals("LoRaJoin Check Counter")) {
                    try {
                        // Values outside 0-255 print only the final no-mapping line before
                        // returning null.
                        int counter = Integer.parseInt(paramValue);
                        if (counter >= 0 && counter <= 255) {
                            return new HexModification(4, String.format("%02X", counter));
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid LoRaJoin Check Counter: " + paramValue);
                    }
                }
                break;

            case 0x0D:
                if (paramName.equals("Maintenance Uplink Interval")) {
                    // Parameter này CHỈ cập nhật bits 5-7 (3 bit cao) của byte 2
                    try {
                        // Maintenance interval: 0-7
                        int maintenanceCode = Integer.parseInt(paramValue);
                        // An out-of-range code returns null directly and skips the final
                        // no-mapping message.
                        if (maintenanceCode < 0 || maintenanceCode > 7) {
                            System.out.println("    ERROR: Maintenance Uplink Interval must be 0-7");
                            return null;
                        }

                        // Đọc byte hiện tại (byte 2, hex chars 4-5)
                        String currentByte = blockData.substring(4, 6);
                        // Example: current 0x3A and code 5 give 0x3A & 0x1F = 0x1A, then 0x1A |
                        // 0xA0 = 0xBA, written at characters 4-5.
                        int currentValue = Integer.parseInt(currentByte, 16);

                        System.out.println("DEBUG: Current byte 54 value: 0x" + String.format("%02X", currentValue) +
                                " (binary: " + String.format("%8s", Integer.toBinaryString(currentValue)).replace(' ', '0') + ")");

                        // Giữ nguyên các bit thấp (bit 0-4), chỉ thay đổi bits 5-7
                        // Công thức: (giữ_bit_thấp) | (giá_trị_mới << 5)
                        int clearedValue = currentValue & 0x1F;  // 0x1F = 00011111, giữ lại 5 bit thấp

                        // Set bits 5-7 với giá trị maintenance
                        int newValue = clearedValue | ((maintenanceCode & 0x07) << 5);  // << 5 để đưa vào bits 5-7

                        System.out.println(String.format("    Maintenance Uplink Interval: %s -> code=%d, current=0x%02X, new=0x%02X",
                                paramValue, maintenanceCode, currentValue, newValue));

                        System.out.println("DEBUG: New binary: " +
                                String.format("%8s", Integer.toBinaryString(newValue)).replace(' ', '0'));

                        return new HexModification(4, String.format("%02X", newValue));

                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid Maintenance Uplink Interval (must be 0-7): " + paramValue);
                    }
                }

                // KHÔNG xử lý Tag Status và Debug Tones vì đã xử lý riêng cho block 0x0D
                if (paramName.equals("Tag Status") || paramName.equals("Debug Tones")) {
                    return null;
                }
                break;

            case 0x10:
                if (paramName.equals("Alert Buzzer Duty")) {
                    try {
                        int duty = Integer.parseInt(paramValue);
                        if (duty >= 0 && duty <= 65535) {
                            // Example: 2500 formats as "09C4" and is swapped to "C409" for
                            // characters 0-3.
                            String hexValue = String.format("%04X", duty);
                            // Convert big-endian (001E) to little-endian (1E00)
                            String littleEndian = hexValue.substring(2, 4) + hexValue.substring(0, 2);
                            System.out.println("    Alert Buzzer Duty: " + duty + "ms -> 0x" + hexValue +
                                    " (LE: " + littleEndian + ") at position 0");
                            return new HexModification(0, littleEndian);
                        } else {
                            System.out.println("    ERROR: Alert Buzzer Duty out of range (0-65535): " + duty);
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid Alert Buzzer Duty: " + paramValue);
                    }
                }
                // The name with "(Hz)" is accepted too; the value goes little-endian into
                // characters 4-7.
                if (paramName.equals("Alert Buzzer Frequency On") || paramName.equals("Alert Buzzer Frequency On (Hz)")) {
                    try {
                        int freq = Integer.parseInt(paramValue);
                        if (freq >= 0 && freq <= 65535) {
                            String hexValue = String.format("%04X", freq);
                            // Convert big-endian (03E8) to little-endian (E803)
                            String littleEndian = hexValue.substring(2, 4) + hexValue.substring(0, 2);
                            System.out.println("    Alert Buzzer Frequency On: " + freq + "Hz -> 0x" + hexValue +
                                    " (LE: " + littleEndian + ") at position 4");
                            return new HexModification(4, littleEndian);
                        } else {
                            System.out.println("    ERROR: Alert Buzzer Frequency On out of range (0-65535): " + freq);
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid Alert Buzzer Frequency On: " + paramValue);
                    }
                }
                break;

            case 0x11:
                if (paramName.equals("Alert Buzzer Frequency Off") || paramName.equals("Alert Buzzer Frequency Off (Hz)")) {
                    try {
                        int freq = Integer.parseInt(paramValue);
                        // Little-endian into characters 0-3; for example, 5000 gives "1388",
                        // stored as "8813".
                        if (freq >= 0 && freq <= 65535) {
                            String hexValue = String.format("%04X", freq);
                            // Convert big-endian (01F4) to little-endian (F401)
                            String littleEndian = hexValue.substring(2, 4) + hexValue.substring(0, 2);
                            System.out.println("    Alert Buzzer Frequency Off: " + freq + "Hz -> 0x" + hexValue +
                                    " (LE: " + littleEndian + ") at position 0");
                            return new HexModification(0, littleEndian);
                        } else {
                            System.out.println("    ERROR: Alert Buzzer Frequency Off out of range (0-65535): " + freq);
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid Alert Buzzer Frequency Off: " + paramValue);
                    }
                }
                if (paramName.equals("Alert Duration")) {
                    try {
                        int duration = Integer.parseInt(paramValue);
                        if (duration >= 0 && duration <= 65535) {
                            // Example: 60 formats as "003C" and is stored as "3C00" at characters
                            // 4-7.
                            String hexValue = String.format("%04X", duration);
                            // Convert big-endian to little-endian, ghi tại position 4
                            String littleEndian = hexValue.substring(2, 4) + hexValue.substring(0, 2);
                            System.out.println("    Alert Duration: " + duration + "s -> 0x" + hexValue +
                                    " (LE: " + littleEndian + ") at position 4");
                            return new HexModification(4, littleEndian);
                        } else {
                            System.out.println("    ERROR: Alert Duration out of range (0-65535): " + duration);
                        }
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid Alert Duration: " + paramValue);
                    }
                }
                break;

            case 0x13:
                // Chỉ xử lý BLE Tx Power ở block 0x13
                if (paramName.equals("BLE Tx Power")) {
                    try {
                        int power = Integer.parseInt(paramValue);
                        // Chuyển thành signed byte nếu âm, unsigned nếu dương
                        byte powerByte = (byte) power;  // Tự động xử lý signed/unsigned
                        // Casting to byte keeps the low eight bits, so -4 becomes FC and 4 becomes
                        // 04. Values outside -128 to 255 wrap; for example, 300 becomes 2C.
                        return new HexModification(6, String.format("%02X", powerByte & 0xFF));
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid BLE Tx Power: " + paramValue);
                    }
                }
                break;

            case 0x14:
                // Both count names write the same byte at characters 0-1. If both are in one
                // change set, the general path keeps only one of them.
                if (paramName.equals("BLE Scan Uplink Count") || paramName.equals("BLE Reference Device Count")) {
                    try {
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
                        // Lấy code từ NFCUtils
                        int ratioCode = nfcUtils.mapBLEAdvertisementRatioToCode(paramValue);

                        // The helper's code must be non-negative. This break leaves the switch and
                        // returns null after the no-mapping message.
                        if (ratioCode < 0) {
                            System.out.println("    ERROR: Invalid BLE Advertisement Ratio: " + paramValue);
                            break;
                        }

                        // Xử lý vị trí byte (4 bit thấp của byte 1)
                        try {
                            String currentByte = blockData.substring(2, 4);
                            int currentValue = Integer.parseInt(currentByte, 16);
                            // Keeps the high nibble of the block's second byte and replaces the
                            // low nibble with the code. For example, 0xA7 with code 2 becomes
                            // 0xA2. Only the code's low four bits are used.
                            int newValue = (currentValue & 0xF0) | (ratioCode & 0x0F);
                            return new HexModification(2, String.format("%02X", newValue));
                        } catch (Exception e) {
                            System.out.println("    ERROR processing BLE Advertisement Ratio: " + e.getMessage());
                        }

                    } catch (Exception e) {
                        System.out.println("    ERROR: Invalid BLE Advertisement Ratio format: " + paramValue);
                    }
                }
                break;

            case 0x18:
                if (paramName.equals("BLE Advertisement Rate")) {
                    try {
                        int rate = Integer.parseInt(paramValue);
                        // Only these four rates are accepted. For example, 10000 formats as "2710"
                        // and is stored as "1027" at characters 0-3.
                        if (rate == 0 || rate == 2500 || rate == 5000 || rate == 10000) {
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
                        // Any rate from 1000 to 65535 is written little-endian at characters 4-7.
                        // For example, 1200 formats as "04B0" and is stored as "B004".
                        if (rate >= 1000 && rate <= 65535) {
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

            case 0x19:
                if (paramName.equals("BLE Scan RSSI Threshold")) {
                    try {
                        int rssi = Integer.parseInt(paramValue);
                        // RSSI thường là số âm, như -90, -85
                        byte rssiByte = (byte) rssi;  // Chuyển thành signed byte
                        // For example, -90 becomes A6. A positive value up to 255 is written as
                        // its own hex byte, and larger values wrap.
                        return new HexModification(0, String.format("%02X", rssiByte & 0xFF));
                    } catch (NumberFormatException e) {
                        System.out.println("    ERROR: Invalid BLE Scan RSSI Threshold: " + paramValue);
                    }
                }
                break;

            case 0x1D:
                if (paramName.equals("LoRa Class B Ping Slot")) {
                    // Chuyển sang chữ hoa trước khi tra code
                    String pingSlot = paramValue.toUpperCase();
                    // The helper always receives uppercase text, so lowercase and mixed-case input
                    // are looked up the same way.
                    int pingSlotCode = nfcUtils.mapPingSlotToCode(pingSlot);
                    if (pingSlotCode >= 0) {
                        return new HexModification(6, String.format("%02X", pingSlotCode));
                    } else {
                        System.out.println("    ERROR: Invalid Ping Slot: " + paramValue);
                    }
                }
                if (paramName.equals("Button Press Uplink")) {
                    // Parameter Button Press Uplink là bit 0 của byte 2
                    // Giá trị: "Enabled" = 0, khác = 1 (logic ngược lại)
                    int button = "Enabled".equals(paramValue) ? 0 : 1;

                    try {
                        // Đọc byte hiện tại
                        String currentByte = blockData.substring(4, 6);
                        int currentValue = Integer.parseInt(currentByte, 16);

                        int newValue;
                        // Example: 0x11 becomes 0x10 for "Enabled", and 0x10 becomes 0x11 for any
                        // other value; the other seven bits are kept.
                        if (button == 1) {
                            // Disable: set bit 0
                            newValue = currentValue | 0x01;
                        } else {
                            // Enable: clear bit 0
                            newValue = currentValue & ~0x01;
                        }

                        // Byte 2 trong block data là hex chars 4-5
                        return new HexModification(4, String.format("%02X", newValue));

                    } catch (Exception e) {
                        System.out.println("    ERROR processing Button Press Uplink: " + e.getMessage());
                    }
                }
                if (paramName.equals("BLE Advertisement Type")) {
                    // Parameter BLE Advertisement Type là bit 0 của byte 2
                    // Giá trị: "Default" = 1, khác = 0
                    int advType = "Default".equals(paramValue) ? 1 : 0;

                    try {
                        // Đọc byte hiện tại
                        String currentByte = blockData.substring(4, 6);
                        int currentValue = Integer.parseInt(currentByte, 16);

                        int newValue;
                        // Same byte and bit as Button Press Uplink but with the opposite sense:
                        // "Default" sets bit 0 and any other value clears it.
                        if (advType == 1) {
                            // Default: set bit 0
                            newValue = currentValue | 0x01;
                        } else {
                            // Khác: clear bit 0
                            newValue = currentValue & ~0x01;
                        }

                        // Byte 2 trong block data là hex chars 4-5
                        return new HexModification(4, String.format("%02X", newValue));

                    } catch (Exception e) {
                        System.out.println("    ERROR processing BLE Advertisement Type: " + e.getMessage());
                    }
                }
                break;

            case 0x1E:
                if (paramName.equals("LoRa Class")) {
                    // Convert từ HTML format sang Java format
                    String javaClass = convertLoRaClass(paramValue);
                    int classCode = nfcUtils.mapLoRaClassToCode(javaClass);
                    if (classCode >= 0) {
                        // Bit 4-5 (0x30 mask) của byte tại hex chars 6-7
                        try {
                            // Đọc byte tại hex chars 6-7
                            String currentByte = blockData.substring(6, 8);
                            // Example: 0xC3 with class code 2 gives 0xC3 & 0xCF = 0xC3, then 0xC3
                            // | 0x20 = 0xE3 at characters 6-7.
                            int currentValue = Integer.parseInt(currentByte, 16);

                            // Clear bit 4-5 (0x30 = 00110000)
                            int clearedValue = currentValue & 0xCF;  // 11001111 giữ nguyên bit khác

                            // Set bit 4-5 theo giá trị mới
                            int newValue = clearedValue | ((classCode & 0x03) << 4);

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
                    // BLE Scan Type và LoRa Class cùng thuộc một byte

                    // Lấy code từ NFCUtils
                    int scanTypeCode = nfcUtils.mapBLEScanTypeToCode(paramValue);
                    // Example: 0x35 with scan-type code 9 gives 0x35 & 0xF0 = 0x30, then 0x30 |
                    // 0x09 = 0x39.
                    if (scanTypeCode >= 0) {
                        // Bit 0-3 (0x0F mask) của byte tại hex chars 6-7
                        try {
                            // Đọc byte tại hex chars 6-7
                            String currentByte = blockData.substring(6, 8);
                            int currentValue = Integer.parseInt(currentByte, 16);

                            // Clear bit 0-3 (0x0F = 00001111)
                            int clearedValue = currentValue & 0xF0;  // 11110000 giữ nguyên bit khác

                            // Set bit 0-3 theo giá trị mới
                            int newValue = clearedValue | (scanTypeCode & 0x0F);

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
                break;

            case 0x1F:
                if (paramName.equals("LoRa Confirmed Uplinks")) {
                    // Convert từ HTML format sang Java format
                    String javaFormat = convertConfirmedUplinks(paramValue);
                    // Only "NBTrans3" is renamed before lookup, and only a non-negative code is
                    // applied.
                    int confirmedCode = nfcUtils.mapConfirmedUplinksNameToCode(javaFormat);
                    if (confirmedCode >= 0) {
                        // Byte 0, bit 0-1 (0x03 mask)
                        try {
                            // Đọc byte 0 (hex chars 0-1)
                            String currentByte = blockData.substring(0, 2);
                            int currentValue = Integer.parseInt(currentByte, 16);

                            // Clear bit 0-1 (0x03 = 00000011)
                            int clearedValue = currentValue & 0xFC;  // 11111100 giữ nguyên bit khác

                            // Set bit 0-1 theo giá trị mới
                            int newValue = clearedValue | (confirmedCode & 0x03);

                            // The code's low two bits replace bits 0-1 of byte 0; for example,
                            // 0xF1 with code 2 gives 0xF0 | 0x02 = 0xF2.
                            return new HexModification(0, String.format("%02X", newValue));

                        } catch (Exception e) {
                            System.out.println("    ERROR processing Confirmed Uplinks: " + e.getMessage());
                        }
                    } else {
                        System.out.println("    ERROR: Invalid Confirmed Uplinks: " + paramValue);
                    }
                }
                break;
        }

        System.out.println("    ⚠ No hex modification mapping found for " + paramName + " in block 0x" +
                String.format("%02X", blockNumber));
        return null;
    }

    /**
     * Convert HTML format sang Java format cho Post Movement DR
     */
    private String convertPostMovementDR(String htmlValue) {
        // Maps UI tokens to the spelled-out names passed to NFCUtils.mapPostMovementDRToCode. Any
        // unlisted value, including one already spelled out, is returned unchanged so the lookup
        // sees it as given.
        switch (htmlValue) {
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

    /**
     * Convert HTML format sang Java format cho LoRa Class
     */
    private String convertLoRaClass(String htmlValue) {
        // Only ClassA, ClassB and ClassC are rewritten. Other text passes through, so a value
        // already written with a space reaches mapLoRaClassToCode unchanged.
        switch (htmlValue) {
            case "ClassA": return "Class A";
            case "ClassB": return "Class B";
            case "ClassC": return "Class C";
            default: return htmlValue;
        }
    }

    /**
     * Convert HTML format sang Java format cho Confirmed Uplinks
     */
    private String convertConfirmedUplinks(String htmlValue) {
        // Nếu giá trị đã là Java format thì giữ nguyên
        switch (htmlValue) {
            // Single rename; every other value reaches mapConfirmedUplinksNameToCode exactly as
            // given.
            case "NBTrans3": return "Disabled NB Trans=3";
            // Các giá trị khác giữ nguyên
            default: return htmlValue;
        }
    }

    // Phương thức XỬ LÝ ĐẶC BIỆT cho BLE Reference Tag Filter ID (14 bytes)
    private boolean writeBLEReferenceTagFilterID(String filterID, CardChannel channel) {
        // Removes colons, dashes, spaces and every "0x" or "0X" anywhere in the string, not only
        // at the front, then requires exactly 28 characters. The text is spread over blocks 0x19
        // to 0x1C: eight characters each to the first three blocks and four to the start of 0x1C,
        // whose last four characters are kept. Blocks are written in order without read-back. The
        // first failure returns false with earlier blocks already written. Any exception is
        // printed and returns false.
        try {
            System.out.println("\n=== WRITING BLE REFERENCE TAG FILTER ID ===");

            // Chuẩn hóa: bỏ dấu :, -, khoảng trắng, và 0x prefix
            String cleanID = filterID.replace(":", "")
                    .replace("-", "")
                    .replace(" ", "")
                    .replace("0x", "")
                    .replace("0X", "");

            // Kiểm tra độ dài (phải là 28 ký tự hex cho 14 bytes)
            if (cleanID.length() != 28) {
                System.out.println("ERROR: BLE Reference Tag Filter ID must be 14 bytes (28 hex chars)");
                System.out.println("Got: " + cleanID + " (" + cleanID.length() + " chars)");
                return false;
            }

            System.out.println("Writing 14-byte Filter ID: " + cleanID);

            // 1. Block 0x19: filterID bytes 0-3 (8 ký tự hex)
            String block19Current = nfcUtils.readBlock(0x19, channel);
            // Block 0x19 must read as exactly eight characters before it is replaced; otherwise
            // nothing is written.
            if (block19Current == null || block19Current.length() != 8) {
                System.out.println("ERROR: Cannot read block 0x19");
                return false;
            }

            String newBlock19 = cleanID.substring(0, 8) + block19Current.substring(8, 8);
            System.out.println("Block 0x19: " + block19Current + " -> " + newBlock19);

            if (!nfcUtils.writeBlock(0x19, newBlock19, channel)) {
                System.out.println("ERROR: Failed to write block 0x19");
                return false;
            }

            // 2. Block 0x1A: filterID bytes 4-7 (8 ký tự hex)
            String newBlock1A = cleanID.substring(8, 16);
            System.out.println("Block 0x1A: " + newBlock1A);

            if (!nfcUtils.writeBlock(0x1A, newBlock1A, channel)) {
                System.out.println("ERROR: Failed to write block 0x1A");
                return false;
            }

            // 3. Block 0x1B: filterID bytes 8-11 (8 ký tự hex)
            String newBlock1B = cleanID.substring(16, 24);
            System.out.println("Block 0x1B: " + newBlock1B);

            if (!nfcUtils.writeBlock(0x1B, newBlock1B, channel)) {
                System.out.println("ERROR: Failed to write block 0x1B");
                return false;
            }

            // 4. Block 0x1C: filterID bytes 12-13 (4 ký tự hex) + 2 byte cuối của block hiện tại
            String block1CCurrent = nfcUtils.readBlock(0x1C, channel);
            // Block 0x1C is read so its last two bytes survive. For example, an ID ending "ABCD"
            // over a current "11223344" gives "ABCD3344".
            if (block1CCurrent == null || block1CCurrent.length() != 8) {
                System.out.println("ERROR: Cannot read block 0x1C");
                return false;
            }

            String newBlock1C = cleanID.substring(24, 28) + block1CCurrent.substring(4, 8);
            System.out.println("Block 0x1C: " + block1CCurrent + " -> " + newBlock1C);

            if (!nfcUtils.writeBlock(0x1C, newBlock1C, channel)) {
                System.out.println("ERROR: Failed to write block 0x1C");
                return false;
            }

            System.out.println("✓ BLE Reference Tag Filter ID written successfully");
            return true;

        } catch (Exception e) {
            System.out.println("ERROR in writeBLEReferenceTagFilterID: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Single-attempt counterpart of writeConfiguration. It connects with "*" only, checks the same
     * device ID, writes 00000000 to each of the sixteen blocks 0x40 to 0x4F and reads each one
     * back. The CRC is updated and verified only when every block was reset and read back
     * correctly. A CRC that cannot be read back is not an error, but a failed verification is. The
     * finally block disconnects whenever a card was connected.
     */
    public boolean resetDeviceMetrics() {
        System.out.println("\n" + "=".repeat(50));
        System.out.println("RESET DEVICE METRICS STARTED");
        System.out.println("=".repeat(50));

        Card card = null;
        try {
            TerminalFactory factory = TerminalFactory.getDefault();
            List<CardTerminal> terminals = factory.terminals().list();
            CardTerminal terminal = nfcUtils.getOMNIKEYTerminal(terminals);

            // No retries here: a missing terminal or a tag absent for 30 seconds returns false at
            // once.
            if (terminal == null || !terminal.waitForCardPresent(30000)) {
                sendMessage("error", "No terminal or tag detected");
                return false;
            }

            // Unlike writeConfiguration, only "*" is tried, and a connect failure goes straight to
            // the catch block.
            card = terminal.connect("*");
            CardChannel channel = card.getBasicChannel();

            // Kiểm tra Device ID (giống ở writeConfiguration)
            String deviceId = readDeviceId(channel);
            // A null from an unreadable block 0x0F is reported as "Unknown" and rejected like a
            // wrong ID.
            if (deviceId == null || !deviceId.equals("24")) {
                sendMessage("error", "Wrong Device Type Selected, Device ID: " + (deviceId != null ? deviceId : "Unknown"));
                card.disconnect(false);
                return false;
            }

            // Ghi blocks 0x40-0x4F = 00000000
            sendMessage("info", "Resetting device metrics blocks 0x40-0x4F...");

            boolean allSuccess = true;
            String zeroBlock = "00000000";

            // All sixteen blocks are attempted even after one fails; each failure only clears
            // allSuccess.
            for (int block = 0x40; block <= 0x4F; block++) {
                String blockHex = String.format("0x%02X", block);
                sendMessage("debug", "Writing " + zeroBlock + " to block " + blockHex);

                boolean success = nfcUtils.writeBlock(block, zeroBlock, channel);
                if (success) {
                    // Xác minh write
                    String verifyBlock = nfcUtils.readBlock(block, channel);
                    // Verification needs the exact text "00000000"; a null read counts as a
                    // failure.
                    if (verifyBlock != null && verifyBlock.equals(zeroBlock)) {
                        sendMessage("success", "Block " + blockHex + " reset successfully");
                    } else {
                        sendMessage("error", "Block " + blockHex + " verification failed");
                        allSuccess = false;
                    }
                } else {
                    sendMessage("error", "Failed to write block " + blockHex);
                    allSuccess = false;
                }
            }

            // Update CRC
            if (allSuccess) {
                // Any failed block skips both updateCRC and verifyCRC, and the reset reports
                // failure.
                sendMessage("info", "Updating CRC after metrics reset...");
                boolean crcSuccess = nfcUtils.updateCRC(channel);
                if (crcSuccess) {
                    // Đọc giá trị CRC mới
                    String crcBlock = nfcUtils.readBlock(0x30, channel);
                    // Same read and byte swap as in writeConfiguration, done once without retries.
                    // A short block only skips the message.
                    if (crcBlock != null && crcBlock.length() >= 4) {
                        String crcValue = crcBlock.substring(0, 4).toUpperCase();

                        // Đảo byte để hiển thị
                        int stored = Integer.parseInt(crcValue, 16);
                        int unswapped = ((stored & 0xFF) << 8) | ((stored >> 8) & 0xFF);
                        String displayCRC = String.format("%04X", unswapped);

                        // Bỏ số 0 đầu nếu có (0D64 → D64)
                        if (displayCRC.startsWith("0")) {
                            displayCRC = displayCRC.substring(1);
                        }

                        sendMessage("success", "CRC updated: 0x" + displayCRC);
                        sendCrcUpdate(displayCRC);
                    }
                }

                // Xác thực CRC
                boolean crcValid = nfcUtils.verifyCRC(channel);
                // verifyCRC runs even when updateCRC returned false, and its result alone decides
                // whether the CRC step fails the reset.
                if (crcValid) {
                    sendMessage("success", "CRC verification passed");
                } else {
                    sendMessage("warning", "CRC verification failed");
                    allSuccess = false;
                }
            }

            System.out.println("\n" + "=".repeat(50));
            System.out.println(allSuccess ?
                    "✓ RESET DEVICE METRICS SUCCESSFUL" :
                    "✗ RESET DEVICE METRICS FAILED");
            System.out.println("=".repeat(50) + "\n");

            return allSuccess;

        } catch (Exception e) {
            sendMessage("error", "Exception during metrics reset: " + e.getMessage());
            e.printStackTrace();
            return false;
        } finally {
            // Disconnect errors are ignored so they cannot change the returned result.
            if (card != null) {
                try { card.disconnect(false); } catch (Exception e) {}
            }
        }
    }

}
