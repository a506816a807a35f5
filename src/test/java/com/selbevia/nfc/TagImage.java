package com.selbevia.nfc;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.TerminalFactory;

import com.selbevia.nfc.util.NFCUtils;

/** The tag on the stand-in reader: the file that the surefire flag omnikey.tag names. */
final class TagImage {
    static final String SENSE_ASSET_PLUS = "sense-asset-plus.tag";
    static final String CALL_BUTTON = "industrial-call-button.tag";
    private static final Path TAG = Paths.get(System.getProperty("omnikey.tag"));

    private TagImage() {
    }

    /** Puts a fresh copy of an image from stubs/omnikey-reader on the reader. */
    static void put(String image) throws IOException {
        Files.copy(Paths.get("stubs/omnikey-reader", image), TAG, StandardCopyOption.REPLACE_EXISTING);
    }

    static List<String> blocks() {
        try {
            return Files.readAllLines(TAG).stream().filter(l -> !l.isBlank() && !l.startsWith("#")).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static String block(int number) {
        return blocks().get(number);
    }

    /** CRC-16/CCITT of blocks 0x00-0x2F as the file holds them now. */
    static String crc() {
        return new NFCUtils().calculateCRC16CCITT(String.join("", blocks().subList(0, 0x30)));
    }

    /** The CRC that block 0x30 holds, low byte first on the tag. */
    static String storedCrc() {
        String block = block(0x30);
        return block.substring(2, 4) + block.substring(0, 2);
    }

    /** A channel to the tag, opened the way the program's classes open it. */
    static CardChannel channel() throws CardException {
        return TerminalFactory.getDefault().terminals().list().get(0).connect("*").getBasicChannel();
    }
}
