/*
 * Starts the whole application on a random port and drives its NFC write endpoints over HTTP. Each
 * result is checked either by reading the configuration back through the matching read endpoint or
 * by inspecting the tag image through TagImage. Most tests first load a known device image with
 * TagImage.put, so the expected block values are relative to that image. A successful write must
 * leave the stored CRC equal to the CRC that TagImage computes over the image. The last test skips
 * HTTP and calls NFCUtils.updateCRC with a channel that fails one block read.
 */
package com.selbevia.nfc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.ResponseEntity;

import com.selbevia.nfc.util.NFCUtils;

/** The writing jobs on the stand-in reader, through the HTTP layer. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TagWriteTest {
    @Autowired
    private TestRestTemplate rest;

    /**
     * Posts the body as JSON and reads the answer into a Map. TestRestTemplate does not throw on
     * error statuses, so tests can assert on error answers too. A null body sends the request with
     * no content.
     */
    private Map<?, ?> post(String path, Object body) {
        return rest.postForObject(path, body, Map.class);
    }

    @Test
    void writesSenseAssetPlusConfiguration() throws Exception {
        TagImage.put(TagImage.SENSE_ASSET_PLUS);
        // Values are written as option keys such as ADR_ON_0 and NBTrans3, but the read endpoint
        // answers with display text such as "ADR on DR=0", so the checks below cover both
        // directions.
        Map<?, ?> answer = post("/api/write/sense-asset", Map.of(
                "DBR", "3",
                "Stationary To Moved Threshold", "450",
                "Moved To Stationary Threshold", "700",
                "Post Movement DR", "ADR_ON_0",
                "LoRa Confirmed Uplinks", "NBTrans3",
                "LoRa Region", "AU915",
                "Motion Threshold", "35"));
        assertEquals("success", answer.get("status"));
        // The reported CRC must equal the CRC recomputed over the image after the write, so it
        // covers the finished image and not the one from before the field changes.
        assertEquals(TagImage.crc(), answer.get("CRC"));

        Map<?, ?> config = post("/api/read/sense-asset-plus", null);
        assertEquals("3", config.get("DBR"));
        assertEquals("450", config.get("Stationary To Moved Threshold"));
        assertEquals("700", config.get("Moved To Stationary Threshold"));
        assertEquals("ADR on DR=0", config.get("Post Movement DR"));
        assertEquals("Disabled NB Trans=3", config.get("LoRa Confirmed Uplinks"));
        assertEquals("AU915", config.get("LoRa Region"));
        assertEquals("35", config.get("Motion Threshold"));
        assertEquals(answer.get("CRC"), config.get("CRC"));
    }

    @Test
    void writesIndustrialCallButtonConfiguration() throws Exception {
        TagImage.put(TagImage.CALL_BUTTON);
        Map<?, ?> answer = post("/api/write/industrial-call-button", Map.of(
                "Maintenance Uplink Interval", "5",
                "Post Movement DR", "ADR_ON_0",
                "LoRa Confirmed Uplinks", "NBTrans3",
                "DBR", "4",
                "LoRa Class", "Class C",
                "Alert Duration", "30"));
        assertEquals("success", answer.get("status"));
        assertEquals(TagImage.crc(), answer.get("CRC"));

        Map<?, ?> config = post("/api/read/industrial-call-button", null);
        assertEquals("5", config.get("Maintenance Uplink Interval"));
        // Tag Status and BLE Scan Type were not in the request, so these two checks show that
        // untouched fields keep the values of the loaded image.
        assertEquals("Awake", config.get("Tag Status"));
        assertEquals("ADR on DR=0", config.get("Post Movement DR"));
        assertEquals("Disabled NB Trans=3", config.get("LoRa Confirmed Uplinks"));
        assertEquals("4", config.get("DBR"));
        assertEquals("Class C", config.get("LoRa Class"));
        assertEquals("BluFi", config.get("BLE Scan Type"));
        assertEquals("30", config.get("Alert Duration"));
    }

    @Test
    void togglesAssetPlusQcFlag() throws Exception {
        TagImage.put(TagImage.SENSE_ASSET_PLUS);
        Map<?, ?> answer = post("/api/write/toggle-assetplusqc", Map.of("enabled", true));
        assertEquals("success", answer.get("status"));
        // Only the lowest bit of the first byte of block 0x09 changes: 0x02 becomes 0x03 when
        // enabled, and the other bytes 14 05 00 stay as they were.
        assertEquals("02140500", answer.get("block_before"));
        assertEquals("03140500", answer.get("block_after"));
        assertEquals("03140500", TagImage.block(0x09));
        assertEquals(TagImage.crc(), answer.get("CRC"));
        // The stored CRC must match as well, so the toggle rewrites the CRC after changing block
        // 0x09.
        assertEquals(TagImage.crc(), TagImage.storedCrc());
    }

    @Test
    void togglesCallButtonQcFlag() throws Exception {
        TagImage.put(TagImage.CALL_BUTTON);
        Map<?, ?> answer = post("/api/write/toggle-callbuttonqc", Map.of("enabled", false));
        assertEquals("success", answer.get("status"));
        // Disabling clears the same bit: 0x03 becomes 0x02, and the rest of the block is kept.
        assertEquals("03000300", answer.get("block_before"));
        assertEquals("02000300", answer.get("block_after"));
        assertEquals("02000300", TagImage.block(0x09));
        assertEquals(TagImage.crc(), answer.get("CRC"));
        assertEquals(TagImage.crc(), TagImage.storedCrc());
    }

    @Test
    void resetsAssetPlusMetrics() throws Exception {
        TagImage.put(TagImage.SENSE_ASSET_PLUS);
        assertEquals("success", post("/api/write/reset-assetplus-metrics", null).get("status"));
        // subList(0x40, 0x50) covers blocks 64 to 79, the 16 blocks that must all read zero after
        // the reset.
        assertEquals(Collections.nCopies(16, "00000000"), TagImage.blocks().subList(0x40, 0x50));
        assertEquals(TagImage.crc(), TagImage.storedCrc());
    }

    @Test
    void resetsCallButtonMetrics() throws Exception {
        TagImage.put(TagImage.CALL_BUTTON);
        assertEquals("success", post("/api/write/reset-callbutton-metrics", null).get("status"));
        assertEquals(Collections.nCopies(16, "00000000"), TagImage.blocks().subList(0x40, 0x50));
        assertEquals(TagImage.crc(), TagImage.storedCrc());
    }

    @Test
    void harmlessMistakesGetTheCodesOwnAnswer() throws Exception {
        // An empty JSON object has no 'enabled' key. postForEntity is used so that the HTTP status
        // (400) can be checked along with the message.
        ResponseEntity<Map> missing = rest.postForEntity("/api/write/toggle-callbuttonqc", Map.of(), Map.class);
        assertEquals(400, missing.getStatusCode().value());
        assertEquals("Missing 'enabled' parameter", missing.getBody().get("message"));

        TagImage.put(TagImage.CALL_BUTTON);
        List<String> callButton = TagImage.blocks();
        Map<?, ?> answer = post("/api/write/sense-asset", Map.of("DBR", "3"));
        assertEquals("error", answer.get("status"));
        // The loaded image is a call button, so the sense-asset write is refused and its log names
        // the device type it found.
        assertEquals(true, answer.get("log").toString().contains("Wrong Device Type: 24"));
        assertEquals("error", post("/api/write/reset-assetplus-metrics", null).get("status"));
        // Neither refused request may change any block of the image.
        assertEquals(callButton, TagImage.blocks());

        TagImage.put(TagImage.SENSE_ASSET_PLUS);
        // DBR 300 is out of range: its byte stays, CSMA beside it is written
        assertEquals("success", post("/api/write/sense-asset", Map.of("DBR", "300", "CSMA", "Disabled")).get("status"));
        assertEquals("0A050000", TagImage.block(0x08));
    }

    @Test
    void fieldsSharingAByteKeepEachOther() throws Exception {
        TagImage.put(TagImage.SENSE_ASSET_PLUS);
        // Block 0x0D char 4: Maintenance Uplink Interval in bits 5-7, GNSS Constellation in bits 0-3
        post("/api/write/sense-asset", Map.of("Maintenance Uplink Interval", "3", "GNSS Constellation", "GPS_BIEDOU"));
        // The byte at chars 4-5 is 0x61: interval 3 shifted into bits 5-7 gives 0x60, and the GNSS
        // value puts 1 in bits 0-3.
        assertEquals("00106119", TagImage.block(0x0D));

        // Block 0x0D char 2: Tag Status bit 4, Debug Tones bit 0; block 0x1E char 6: LoRa Class bits 4-5, BLE Scan Type bits 0-3
        post("/api/write/sense-asset", Map.of("Tag Status", "Asleep", "Debug Tones", "Enabled",
                "LoRa Class", "ClassB", "BLE Scan Type", "Eddystone UUID"));
        // Chars 2-3 go from 0x10 to 0x01: Asleep clears bit 4 and Debug Tones sets bit 0, while
        // the 0x61 from the previous write survives. In block 0x1E, 0x14 holds 1 in bits 4-5 and 4
        // in bits 0-3.
        assertEquals("00016119", TagImage.block(0x0D));
        assertEquals("002C0114", TagImage.block(0x1E));
        assertEquals(TagImage.crc(), TagImage.storedCrc());
    }

    @Test
    void crcIsNotWrittenOverAFailedBlockRead() throws Exception {
        TagImage.put(TagImage.SENSE_ASSET_PLUS);
        CardChannel tag = TagImage.channel();
        // Writes block 0x0A straight to the tag with a write-block command, so the stored CRC no
        // longer matches the image before updateCRC runs.
        tag.transmit(new CommandAPDU(0xFF, 0xD6, 0x00, 0x0A, new byte[] {1, 2, 3, 4}));
        String staleCrc = TagImage.storedCrc();
        // the first read of block 0x05 fails, as on a tag moved on the reader
        CardChannel flaky = new CardChannel() {
            private boolean failed;

            @Override
            public ResponseAPDU transmit(CommandAPDU command) throws CardException {
                if (!failed && command.getINS() == 0xB0 && command.getP2() == 0x05) {
                    failed = true;
                    return new ResponseAPDU(new byte[] {0x6A, (byte) 0x82});
                }
                return tag.transmit(command);
            }

            @Override
            public int transmit(ByteBuffer command, ByteBuffer response) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Card getCard() {
                return tag.getCard();
            }

            @Override
            public int getChannelNumber() {
                return 0;
            }

            @Override
            public void close() {
            }
        };
        NFCUtils nfcUtils = new NFCUtils();
        // With one block unreadable, the update must report false and leave the stale CRC in place
        // rather than write one computed from partial data.
        assertFalse(nfcUtils.updateCRC(flaky));
        assertEquals(staleCrc, TagImage.storedCrc());
        // The second call reads block 0x05 normally, so the CRC is rewritten to match the image.
        assertTrue(nfcUtils.updateCRC(flaky));
        assertEquals(TagImage.crc(), TagImage.storedCrc());
    }
}
