package com.selbevia.nfc.util;

import java.util.List;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class NFCUtils {

    /**
     * Converts a hexadecimal string to a UInt8 (byte) value.
     * @param hexString The hexadecimal string (e.g., "0A").
     * @return The UInt8 value of the hexadecimal string.
     */
    public int hexToUInt8(String hexString) {
        try {
            // Only the low byte is kept, so "1FF" gives 0xFF. Null or non-hex input returns 0, the
            // same value as "00".
            return Integer.parseInt(hexString, 16) & 0xFF; // Mask to ensure it fits in 8 bits
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0; // Return 0 in case of an error
        }
    }
    public int mapBLEAdvertisementRatioToCode(String ratio) {
        // A String switch throws NullPointerException on null. An unknown label returns -1, and
        // matching is exact and case-sensitive.
        switch (ratio) {
            case "iBeacon disabled":   return 0x00;
            case "SBeacon disabled":   return 0x01;
            case "SBeacon 1, iBeacon 1": return 0x02;
            case "SBeacon 2, iBeacon 1": return 0x03;
            case "SBeacon 3, iBeacon 1": return 0x04;
            case "SBeacon 4, iBeacon 1": return 0x05;
            case "SBeacon 5, iBeacon 1": return 0x06;
            case "SBeacon 6, iBeacon 1": return 0x07;
            case "SBeacon 7, iBeacon 1": return 0x08;
            case "SBeacon 8, iBeacon 1": return 0x09;
            case "SBeacon 9, iBeacon 1": return 0x0A;
            case "SBeacon 10, iBeacon 1": return 0x0B;
            case "SBeacon 11, iBeacon 1": return 0x0C;
            case "SBeacon 12, iBeacon 1": return 0x0D;
            case "SBeacon 13, iBeacon 1": return 0x0E;
            case "SBeacon 14, iBeacon 1": return 0x0F;
            default: return -1; // Invalid input
        }
    }

    public int mapBLEScanTypeToCode(String scanType) {
        switch (scanType) {
            case "Disabled":              return 0x00;
            case "BluFi":                 return 0x02;
            case "Eddystone UUID":        return 0x04;
            case "BluFi + Eddystone UUID": return 0x06;
            default:                      return -1; // Invalid input
        }
    }
    public String getBLEAdvertisingRatio(String hexString) {
        int value = hexToUInt8(hexString);
        // Only the low nibble holds the ratio and the high nibble is ignored, so "A3" gives
        // "SBeacon 2, iBeacon 1". These labels must match mapBLEAdvertisementRatioToCode exactly
        // for a round trip.
        int ratio = value & 0x0F;

        switch (ratio) {
            case 0x00: return "iBeacon disabled";
            case 0x01: return "SBeacon disabled";
            case 0x02: return "SBeacon 1, iBeacon 1";
            case 0x03: return "SBeacon 2, iBeacon 1";
            case 0x04: return "SBeacon 3, iBeacon 1";
            case 0x05: return "SBeacon 4, iBeacon 1";
            case 0x06: return "SBeacon 5, iBeacon 1";
            case 0x07: return "SBeacon 6, iBeacon 1";
            case 0x08: return "SBeacon 7, iBeacon 1";
            case 0x09: return "SBeacon 8, iBeacon 1";
            case 0x0A: return "SBeacon 9, iBeacon 1";
            case 0x0B: return "SBeacon 10, iBeacon 1";
            case 0x0C: return "SBeacon 11, iBeacon 1";
            case 0x0D: return "SBeacon 12, iBeacon 1";
            case 0x0E: return "SBeacon 13, iBeacon 1";
            case 0x0F: return "SBeacon 14, iBeacon 1";
            default: return "Unknown ratio: " + ratio; // Mostra il valore se fuori rango
        }
    }

    /**
     * Converts a hexadecimal string to a UInt16 (2-byte) value.
     * @param hexString The hexadecimal string (e.g., "0A0B").
     * @return The UInt16 value of the hexadecimal string.
     */
    public int hexToUInt16(String hexString) {
        try {
            // Only the low 16 bits are kept, so "12345" gives 0x2345. Parse failures return 0.
            return Integer.parseInt(hexString, 16) & 0xFFFF; // Mask to ensure it fits in 16 bits
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0; // Return 0 in case of an error
        }
    }

    /**
     * Converts a hexadecimal string to a UInt32 (4-byte) value.
     * @param hexString The hexadecimal string (e.g., "0A0B0C0D").
     * @return The UInt32 value of the hexadecimal string.
     */
    public long hexToUInt32(String hexString) {
        try {
            // A long is used so values from 0x80000000 up stay positive. For example, "FFFFFFFF"
            // gives 4294967295.
            return Long.parseLong(hexString, 16) & 0xFFFFFFFFL; // Mask to ensure it fits in 32 bits
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0; // Return 0 in case of an error
        }
    }

    /**
     * Converts a hexadecimal string to an ASCII string.
     * @param hexString The hexadecimal string to convert.
     * @return The ASCII string representation of the hexadecimal input.
     */
    public String hexToAscii(String hexString) {
        try {
            StringBuilder ascii = new StringBuilder();
            // A trailing odd nibble is ignored. For example, "414" gives "A".
            for (int i = 0; i < hexString.length() && i + 2 <= hexString.length(); i += 2) {
                String hexByte = hexString.substring(i, i + 2);
                int charCode = Integer.parseInt(hexByte, 16);

                // Printable ASCII (32..126) is kept and a zero byte ends the text. Any other byte
                // becomes ".", so "410A0042" gives "A.".
                if (charCode >= 32 && charCode <= 126) {
                    ascii.append((char) charCode);
                } else if (charCode == 0) {
                    break;
                } else {
                    ascii.append(".");
                }
            }
            return ascii.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "Conversion error";
        }

    }

    public String convertToLittleEndian(String hexValue) {
        // Rimuovi spazi e caratteri non validi
        hexValue = hexValue.replaceAll("\\s+|0x", "").toUpperCase();

        // Controlla se la lunghezza è un multiplo di 2
        if (hexValue.length() % 2 != 0) {
            hexValue = "0" + hexValue;
        }

        // Dividi e riserva l'ordine dei byte
        StringBuilder littleEndian = new StringBuilder();
        // Odd-length input was padded with a leading zero above, so every step takes a whole byte.
        // For example, "0x12345" becomes "012345" and then "452301".
        for (int i = hexValue.length() - 2; i >= 0; i -= 2) {
            littleEndian.append(hexValue.substring(i, i + 2));
        }
        return littleEndian.toString();
    }

    /**
     * Converts an ASCII string to a hexadecimal string.
     * @param ascii The ASCII string to convert.
     * @return The hexadecimal representation of the ASCII string.
     */
    public String asciiToHex(String ascii) {
        if (ascii == null) return "";

        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < ascii.length(); i++) {
            // Characters up to 0xFF give exactly two hex digits. A character above 0xFF gives
            // more, for example U+20AC becomes "20AC", so the output then no longer has two
            // characters per character.
            hex.append(String.format("%02X", (int) ascii.charAt(i)));
        }
        return hex.toString();
    }

    /**
     * Formats a BLE MAC address hex string as colon-separated bytes in reversed byte order.
     * @param hexMac The BLE MAC address in hexadecimal format.
     * @return The formatted MAC address.
     */
    public String formatBLEMac(String hexMac) {
        try {
            hexMac = hexMac.replace(":", "").replace("-", "").trim();

            int length = hexMac.length();
            String[] bytes = new String[length / 2];
            // An odd-length address makes substring throw and returns "Format error". Otherwise
            // the byte order is reversed, so "112233445566" gives "66:55:44:33:22:11".
            for (int i = 0; i < length; i += 2) {
                bytes[i / 2] = hexMac.substring(i, i + 2);
            }

            // Rovescia i byte dell'array
            for (int i = 0; i < bytes.length / 2; i++) {
                String tempByte = bytes[i];
                bytes[i] = bytes[bytes.length - 1 - i];
                bytes[bytes.length - 1 - i] = tempByte;
            }

            return String.join(":", bytes);
        } catch (Exception e) {
            e.printStackTrace();
            return "Format error";
        }
    }




    /**
     * Returns the LORA region name based on the provided numeric value.
     * @param region The numeric region value (e.g., 0, 1, 5, 6, etc.).
     * @return The corresponding LORA region name.
     */
    public String getLORARegionName(int region) {
        // Codes are not contiguous. This table and mapRegionToCode must stay in step.
        switch (region) {
            case 0: return "AS923 Group 1";
            case 1: return "AU915";
            case 5: return "EU868";
            case 6: return "KR920";
            case 7: return "IN865";
            case 8: return "US915";
            case 10: return "AS923 Group 2";
            case 11: return "AS923 Group 3";
            default: return "Unknown (" + region + ")";
        }
    }

    /**
     * Returns the Class B Ping Slot name based on the provided value.
     * @param pingSlotValue The value of the Class B Ping Slot (0, 1, 2, etc.).
     * @return The corresponding Class B Ping Slot name.
     */
    public String getClassBPingSlot(int pingSlotValue) {
        // Code n stands for 2 to the power n, so 0..7 maps to 1..128. mapPingSlotToCode is the
        // inverse.
        switch (pingSlotValue) {
            case 0:  return "1";
            case 1:  return "2";
            case 2:  return "4";
            case 3:  return "8";
            case 4:  return "16";
            case 5:  return "32";
            case 6:  return "64";
            case 7:  return "128";
            default: return "Unknown (" + pingSlotValue + ")";
        }
    }

    /**
     * Returns the GNSS Region name based on the provided numeric value.
     * @param gnssRegion The numeric GNSS region value (e.g., 0, 1, 2, 3, 4).
     * @return The corresponding GNSS Region name.
     */
    public String getGnssRegion(int gnssRegion) {
        switch (gnssRegion) {
            case 0: return "GPS + GLONASS";
            case 1: return "GPS + BIEDOU";
            case 2: return "GPS";
            case 3: return "BIEDOU";
            case 4: return "GLONASS";
            default: return "Unknown (" + gnssRegion + ")";
        }
    }

    /**
     * Returns the Post Movement Data Rate name based on the provided value.
     * @param post_mv_dr The Post Movement Data Rate value (e.g., "0A", "0B", "0C", "0D").
     * @return The corresponding Post Movement Data Rate name.
     */
    public String getPostMovementDR(String post_mv_dr) {
        // Keys are compared as exact uppercase strings, so "0a" gives "Unknown (0a)".
        switch (post_mv_dr) {
            case "0A": return "ADR off DR=0";
            case "0B": return "ADR off DR=1";
            case "0C": return "ADR off DR=2";
            case "0D": return "ADR off DR=3";
            case "0E": return "ADR off DR=4";
            case "0F": return "ADR off DR=5";
            case "00": return "ADR on DR=0";
            case "FF": return "ADR";
            default: return "Unknown (" + post_mv_dr + ")";
        }
    }

    /**
     * Extracts the Position Engine from the lower 4 bits of a given byte.
     * Known Position Engine values:
     * - 0x00: Disabled
     * - 0x02: BluFi
     * - 0x04: Eddystone UUID
     * - 0x06: BluFi + Eddystone UUID
     *
     * @param hexString The hexadecimal string representing the byte (e.g., "0E").
     * @return The Position Engine as an integer that directly corresponds to the hex value.
     */
    public int extractPositionEngineFromHex(String hexString) {
        // Unlike hexToUInt8, this has no catch, so non-hex input throws NumberFormatException to
        // the caller. Example: "A6" gives 6.
        hexString = hexString.replace("0x", "");

        // Convert hex string to integer
        int intValue = Integer.parseInt(hexString, 16) & 0xFF;

        // Remove the top 4 bits
        intValue &= 0x0F;

        return intValue;
    }
    public String getPositionEngineConfig(int bleScanValue) {
        // Remove the top 4 bits
        bleScanValue = bleScanValue & 0x0F;
        switch (bleScanValue) {
            case 0:  return "Disabled";            // 0x00
            case 2:  return "BluFi";               // 0x02
            case 4:  return "Eddystone UUID";      // 0x04
            case 6:  return "BluFi + Eddystone UUID"; // 0x06
            default: return "Unknown (" + bleScanValue + ")";
        }
    }

    /**
     * Extracts the LORA Class from a given byte.
     * The LORA Class is represented by bits 5-4 of the byte.
     *
     * @param hexString The hexadecimal string representing the byte (e.g., "0E").
     * @return The LORA Class code (0-3).
     */
    public int extractLoraClassFromHex(String hexString) {
        hexString = hexString.replace("0x", "");

        // Convert hex string to integer
        int intValue = Integer.parseInt(hexString, 16) & 0xFF;

        // Example: "2E" is 0x2E, shifted right 4 and masked gives 2, which getLoRaClass names
        // "Class C". Bad input throws here too.
        return (intValue >> 4) & 0x03; // Mask for bits 5-4
    }
    public String getLoRaClass(int loraClassValue) {
        switch (loraClassValue) {
            case 0:  return "Class A";
            case 1:  return "Class B";
            case 2:  return "Class C";
            default: return "Unknown (" + loraClassValue + ")";
        }
    }

    public String getConfirmedUplinksName(int confirmedUplinksValue) {
        switch (confirmedUplinksValue) {
            case 0:  return "Disabled";
            case 1:  return "Disabled NB Trans=3";
            case 2:  return "Enabled";
            default: return "Unknown (" + confirmedUplinksValue + ")";
        }
    }

    public String bytesToHex(byte[] bytes) {
        if (bytes == null) return "";

        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // For a byte, %02X prints the unsigned value, so (byte) 0xAB becomes "AB", never a
            // sign-extended form.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    // Method to get the OMNIKEY Terminal
    public CardTerminal getOMNIKEYTerminal(List<CardTerminal> terminals) {
        for (CardTerminal terminal : terminals) {
            // The match is case-sensitive and the first matching terminal wins. The method returns
            // null when the list has none.
            if (terminal.getName().contains("OMNIKEY")) {
                return terminal;
            }
        }
        return null;
    }

    // Method to read a block
    public String readBlock(BlockRange blockRange, CardChannel channel) {
        try {
            StringBuilder combinedData = new StringBuilder();

            for (int block = blockRange.getStartBlock(); block <= blockRange.getEndBlock(); block++) {
                String blockData = readBlock(block, channel);
                if (blockData == null) {
                    return null;
                }
                combinedData.append(blockData);
            }

            return combinedData.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public String readBlock(int blockNumber, CardChannel channel) {
        try {
            // This is a PC/SC READ BINARY pseudo-APDU (FF B0 P1 P2 Le). The block number is split
            // into P1 (high byte) and P2 (low byte), and Le asks for 4 bytes. For example, block
            // 0x30 sends FF B0 00 30 04.
            byte[] readCommand = new byte[] {
                (byte) 0xFF, (byte) 0xB0, (byte) ((blockNumber >> 8) & 0xFF), (byte) (blockNumber & 0xFF), (byte) 0x04

            };

            ResponseAPDU response = channel.transmit(new CommandAPDU(readCommand));

            // A block counts as read only when the status is 0x9000 and exactly 4 bytes came back,
            // so a successful result is always 8 hex characters.
            if (response.getSW() == 0x9000 && response.getData().length == 4) {
                return bytesToHex(response.getData());
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads data from a range of blocks and optionally extracts specific bytes
     * @param blockRange The range of blocks to read
     * @param channel The card channel for communication
     * @param startByteOffset The byte offset to start reading (optional, null to read all)
     * @param numberOfBytes The number of bytes to read (optional, null to read all)
     * @return The read data as hex string, null if error occurs
     */
    public String readBlock(BlockRange blockRange, CardChannel channel, Integer startByteOffset, Integer numberOfBytes) {
        try {
            StringBuilder combinedData = new StringBuilder();

            // Any block that fails to read makes the whole call return null; partial data is never
            // returned.
            for (int block = blockRange.getStartBlock(); block <= blockRange.getEndBlock(); block++) {
                String blockData = readBlock(block, channel);
                if (blockData == null) {
                    return null;
                }
                combinedData.append(blockData);
            }

            String result = combinedData.toString();

            // Extract specific bytes if requested
            if (startByteOffset != null && numberOfBytes != null) {
                result = extractBytesFromData(result, startByteOffset, numberOfBytes);
            }

            return result;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Method to extract specific bytes from combined data
    private String extractBytesFromData(String combinedData, int startByteOffset, int numberOfBytes) {
        try {
            // Calculate hex string positions (each byte = 2 hex characters)
            int startHexPos = startByteOffset * 2;
            int endHexPos = startHexPos + (numberOfBytes * 2);

            // A span past the end returns null. A negative offset makes substring throw, and the
            // catch also returns null.
            if (endHexPos > combinedData.length()) {
                return null;
            }

            return combinedData.substring(startHexPos, endHexPos);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Method to write to block
    public boolean writeBlock(int blockNumber, String hexData, CardChannel channel) {
        try {
            if (hexData == null || hexData.length() != 8) {
                return false;
            }

            byte[] data = new byte[4];
            // Every pair is parsed before anything is transmitted, so a non-hex character returns
            // false with the card untouched.
            for (int i = 0; i < 8; i += 2) {
                String byteStr = hexData.substring(i, i + 2);
                try {
                    data[i/2] = (byte) Integer.parseInt(byteStr, 16);
                } catch (NumberFormatException e) {
                    return false;
                }
            }

            // This is a PC/SC UPDATE BINARY pseudo-APDU (FF D6 P1 P2 Lc data). For example, block
            // 5 with "A1B2C3D4" sends FF D6 00 05 04 A1 B2 C3 D4.
            byte[] writeCommand = new byte[5 + data.length];
            writeCommand[0] = (byte) 0xFF;
            writeCommand[1] = (byte) 0xD6;
            writeCommand[2] = (byte) ((blockNumber >> 8) & 0xFF);
            writeCommand[3] = (byte) (blockNumber & 0xFF);
            writeCommand[4] = (byte) data.length;

            System.arraycopy(data, 0, writeCommand, 5, data.length);

            ResponseAPDU response = channel.transmit(new CommandAPDU(writeCommand));

            return response.getSW() == 0x9000;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

// Method to write to blocks
    public boolean writeBlocks(BlockRange blockRange, String hexData, CardChannel channel) {
        try {
            int totalBlocks = blockRange.getBlockCount();
            // Each block takes exactly 8 hex characters. For example, blocks 0x10 to 0x12 need 24.
            int expectedLength = totalBlocks * 8; // 8 caratteri per blocco

            if (hexData == null || hexData.length() != expectedLength) {
                return false;
            }

            for (int blockNum = blockRange.getStartBlock(); blockNum <= blockRange.getEndBlock(); blockNum++) {
                int startIndex = (blockNum - blockRange.getStartBlock()) * 8;
                String blockData = hexData.substring(startIndex, startIndex + 8);
                // Blocks are written in order and writing stops at the first failure. Blocks
                // written before it keep their new data.
                if (!writeBlock(blockNum, blockData, channel)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Method to write multiple bytes in a block at a specific position
    public boolean writeBytesInBlock(int blockNumber, int startByte, String hexValues, CardChannel channel) {
        try {
            if (startByte < 0 || startByte > 3) {
                return false;
            }

            if (hexValues == null || hexValues.length() % 2 != 0 || hexValues.length() > 8) {
                return false;
            }

            int numBytes = hexValues.length() / 2;
            // The checks above limit startByte to 0..3 and the value to at most 4 bytes. This
            // check also keeps the span inside one 4-byte block, so startByte 3 with two bytes is
            // rejected.
            if (startByte + numBytes > 4) {
                return false;
            }

            // This is read-modify-write in two separate transmits. The bytes outside the requested
            // range are written back exactly as they were read.
            String currentData = readBlock(blockNumber, channel);
            if (currentData == null || currentData.length() != 8) {
                return false;
            }

            int startPos = startByte * 2;
            // Example: current "11223344" with startByte 1 and "ABCD" becomes "11ABCD44". An empty
            // hexValues passes every check and rewrites the block unchanged.
            String newData = currentData.substring(0, startPos) +
                    hexValues +
                    currentData.substring(startPos + hexValues.length());

            return writeBlock(blockNumber, newData, channel);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Method to write a single byte
    public boolean writeByteInBlock(int blockNumber, int byteIndex, String hexValue, CardChannel channel) {
        // The value is not limited to one byte here. Longer values follow the rules of
        // writeBytesInBlock.
        return writeBytesInBlock(blockNumber, byteIndex, hexValue, channel);
    }

    /**
     * Calculates the CRC16 CCITT checksum for the provided hex string.
     * @param hexData The hexadecimal string
     * @return The calculated CRC in hex format
     */
    public String calculateCRC16CCITT(String hexData) {
        try {
            byte[] data = new byte[hexData.length() / 2];
            // Odd-length input makes substring run past the end, and non-hex text fails to parse.
            // Both land in the catch and return "0000", the same text as a real CRC of zero.
            for (int i = 0; i < hexData.length(); i += 2) {
                data[i / 2] = (byte) Integer.parseInt(hexData.substring(i, i + 2), 16);
            }

            // This is MSB-first CRC-16 with polynomial 0x1021, initial value 0xFFFF, no reflection
            // and no final XOR. Input "313233343536373839" ("123456789") gives "29B1", and empty
            // input gives "FFFF".
            int crc = 0xFFFF;
            int polynomial = 0x1021;

            for (byte b : data) {
                crc ^= (b & 0xFF) << 8;
                for (int i = 0; i < 8; i++) {
                    if ((crc & 0x8000) != 0) {
                        crc = (crc << 1) ^ polynomial;
                    } else {
                        crc = crc << 1;
                    }
                }
                // Masking once per byte is enough. Bits shifted above bit 15 never move back down,
                // and the polynomial XOR only touches the low 16 bits.
                crc &= 0xFFFF;
            }

            return String.format("%04X", crc);
        } catch (Exception e) {
            e.printStackTrace();
            return "0000";
        }
    }

    /**
     * Updates the CRC in block 0x30 based on the data from blocks 0x00-0x2F
     * @param channel The card channel for communication
     * @return true if CRC update is successful
     */
    public boolean updateCRC(CardChannel channel) {
        try {
            StringBuilder allData = new StringBuilder();
            // The CRC covers blocks 0x00 to 0x2F, which is 48 blocks of 4 bytes, or 192 bytes.
            // Block 0x30 itself is outside that range. A block that cannot be read fails the
            // update, so no CRC over part of the data is written.
            for (int block = 0x00; block <= 0x2F; block++) {
                String blockData = readBlock(block, channel);
                if (blockData == null || blockData.length() != 8) {
                    return false;
                }
                allData.append(blockData);
            }

            String crc = calculateCRC16CCITT(allData.toString());
            System.out.println("Calculated CRC: 0x" + crc);

            int crcInt = Integer.parseInt(crc, 16);
            // The CRC goes into block 0x30 low byte first, so 0x1234 is stored as "3412".
            // verifyCRC applies the same swap before comparing, so the two methods must change
            // together.
            int swappedCrcInt = ((crcInt & 0xFF) << 8) | ((crcInt >> 8) & 0xFF);
            String swappedCrc = String.format("%04X", swappedCrcInt);
            System.out.println("Swapped CRC: 0x" + swappedCrc);

            // Block 0x30 is always written as four bytes: the two swapped CRC bytes followed by
            // two zero bytes. Whatever was in the last two bytes is overwritten.
            String blockData = swappedCrc + "0000";
            boolean success = writeBlock(0x30, blockData, channel);
            if (success) {
                System.out.println("Written to block 0x30: " + blockData);
            }
            return success;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Verifies if the CRC matches the calculated one.
     * @param channel The card channel for communication
     * @return true if the CRC is valid
     */
    public boolean verifyCRC(CardChannel channel) {
        try {
            StringBuilder allData = new StringBuilder();
            for (int block = 0x00; block <= 0x2F; block++) {
                String blockData = readBlock(block, channel);
                if (blockData != null && blockData.length() == 8) {
                    allData.append(blockData);
                }
            }

            String crc = calculateCRC16CCITT(allData.toString());
            int calculatedCrc = Integer.parseInt(crc, 16);

            String storedCrcBlock = readBlock(0x30, channel);
            if (storedCrcBlock == null || storedCrcBlock.length() < 4) {
                return false;
            }

            // Only the first two bytes of block 0x30 hold the CRC, and the trailing two bytes are
            // not compared. For example, a stored block of "34120000" matches a calculated CRC of
            // 0x1234.
            String storedCrcStr = storedCrcBlock.substring(0, 4);
            int storedCrcInt = Integer.parseInt(storedCrcStr, 16);

            int swappedCalculatedCrc = ((calculatedCrc & 0xFF) << 8) | ((calculatedCrc >> 8) & 0xFF);

            System.out.println("Verify CRC:");
            System.out.println("  Calculated: 0x" + crc);
            System.out.println("  Swapped:    0x" + String.format("%04X", swappedCalculatedCrc));
            System.out.println("  Stored:     0x" + storedCrcStr);

            return swappedCalculatedCrc == storedCrcInt;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public byte[] hexStringToByteArray(String s) {
        try {
            int len = s.length();
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                // Odd-length input makes charAt(i+1) throw, so the result is an empty array, not a
                // partial one.
                data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                        + Character.digit(s.charAt(i+1), 16));
            }
            return data;
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    public String byteArrayToHex(byte[] bytes) {
        return bytesToHex(bytes);
    }


    public String getUID(CardChannel channel) {
        try {
            // This is the PC/SC GET DATA pseudo-APDU. Le 00 lets the reader return a UID of
            // whatever length the card has.
            byte[] getUID = new byte[] {
                    (byte) 0xFF, (byte) 0xCA, (byte) 0x00, (byte) 0x00, (byte) 0x00
            };
            ResponseAPDU response = channel.transmit(new CommandAPDU(getUID));
            // Failure returns the text "Unknown", which is not hex, so callers can tell it apart
            // from a UID.
            if (response.getSW() != 0x9000) {
                return "Unknown";
            }
            return bytesToHex(response.getData());
        } catch (Exception e) {
            e.printStackTrace();
            return "Unknown";
        }
    }
    public int mapRegionToCode(String regionName) {
        switch (regionName) {
            case "AS923 Group 1":  return 0x00;
            case "AU915":          return 0x01;
            case "EU868":          return 0x05;
            case "KR920":          return 0x06;
            case "IN865":          return 0x07;
            case "US915":          return 0x08;
            case "AS923 Group 2":  return 0x0A;
            case "AS923 Group 3":  return 0x0B;
            default: return -1;
        }
    }

    public int mapPingSlotToCode(String pingSlot) {
        switch (pingSlot) {
            case "1":   return 0x00;
            case "2":   return 0x01;
            case "4":   return 0x02;
            case "8":   return 0x03;
            case "16":  return 0x04;
            case "32":  return 0x05;
            case "64":  return 0x06;
            case "128": return 0x07;
            default:    return -1; // Invalid value
        }
    }
    public int mapGnssRegionToCode(String gnssRegion) {
        switch (gnssRegion) {
            case "GPS + GLONASS":  return 0x00;
            case "GPS + BIEDOU":   return 0x01;
            case "GPS":            return 0x02;
            case "BIEDOU":         return 0x03;
            case "GLONASS":        return 0x04;
            default:               return -1;
        }
    }
    public String mapPostMovementDRToCode(String dr) {
        switch (dr) {
            case "ADR off DR=0": return "0A";
            case "ADR off DR=1": return "0B";
            case "ADR off DR=2": return "0C";
            case "ADR off DR=3": return "0D";
            case "ADR off DR=4": return "0E";
            case "ADR off DR=5": return "0F";
            case "ADR on DR=0":  return "00";
            case "ADR":          return "FF";
            // Unlike the other map methods, an unmatched label returns text starting with "Unknown
            // (" rather than -1.
            default:             return "Unknown (" + dr + ")";
        }
    }
    public int mapLoRaClassToCode(String cls) {
        switch (cls) {
            case "Class A": return 0x00;
            case "Class B": return 0x01;
            case "Class C": return 0x02;
            default:        return -1;
        }
    }

    public int mapConfirmedUplinksNameToCode(String cu) {
        switch (cu) {
            case "Disabled":           return 0x00;
            case "Disabled NB Trans=3":return 0x01;
            case "Enabled":            return 0x02;
            default:                   return -1;
        }

    }
}
