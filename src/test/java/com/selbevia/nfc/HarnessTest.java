/*
 * Runs the command-line main methods of the four reader and writer harnesses against a fresh tag
 * image, and checks both their console output and the tag blocks they leave behind.
 */
package com.selbevia.nfc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.selbevia.nfc.assetplus.SenseAssetPlusReader;
import com.selbevia.nfc.assetplus.SenseAssetPlusWriter;
import com.selbevia.nfc.callbutton.IndustrialCallButtonReader;
import com.selbevia.nfc.callbutton.IndustrialCallButtonWriter;

/** The command-line harnesses, each main() run on the stand-in reader. */
class HarnessTest {

    /**
     * Captures everything main prints. The finally block restores the real System.out even when
     * main throws, so later tests still print normally.
     */
    private static String run(Runnable main) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush is on, so every println reaches the buffer before it is read.
        System.setOut(new PrintStream(captured, true));
        try {
            main.run();
        } finally {
            System.setOut(out);
        }
        return captured.toString();
    }

    @Test
    void senseAssetPlusHarnessesWriteAndRead() throws Exception {
        // Each test copies a fresh image first, so an earlier test's writes cannot change what
        // this one reads.
        TagImage.put(TagImage.SENSE_ASSET_PLUS);
        assertTrue(run(() -> SenseAssetPlusWriter.main(new String[0])).contains("SUCCESS: Configuration written"));
        // Tag Status Awake (bit 4) and Debug Tones Enabled (bit 0) in block 0x0D
        assertEquals("00112019", TagImage.block(0x0D));

        String read = run(() -> SenseAssetPlusReader.main(new String[0]));
        assertTrue(read.contains("Debug Tones: Enabled"));
        assertTrue(read.contains("CRC: " + TagImage.crc()));
    }

    @Test
    void callButtonHarnessesWriteAndRead() throws Exception {
        TagImage.put(TagImage.CALL_BUTTON);
        // A snapshot of every data line is taken so the write can be compared block by block
        // afterwards.
        List<String> before = TagImage.blocks();
        String write = run(() -> IndustrialCallButtonWriter.main(new String[0]));
        // The harness's ratio "1:3" is no label the writer knows, so block 0x14 is written back unchanged
        assertTrue(write.contains("ERROR: Invalid BLE Advertisement Ratio: 1:3"));
        assertTrue(write.contains("SUCCESS: Configuration written"));
        // The writer reports success and still leaves every block, including the CRC block,
        // exactly as it was.
        assertEquals(before, TagImage.blocks());

        assertTrue(run(() -> IndustrialCallButtonReader.main(new String[0])).contains("Device ID: 24"));
    }
}
