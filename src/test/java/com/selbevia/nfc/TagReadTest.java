/*
 * Runs the read endpoints for both device IDs over HTTP against fresh copies of the tag images.
 * Each read is checked both on its matching image and on the wrong one, where it must be refused.
 */
package com.selbevia.nfc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

import com.selbevia.nfc.util.NFCUtils;

/** The reading jobs on the stand-in reader, through the HTTP layer. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class TagReadTest {
    @Autowired
    private TestRestTemplate rest;

    private Map<?, ?> post(String path) {
        // Every read endpoint is a POST without a body, and its JSON answer is bound to a Map.
        return rest.postForObject(path, null, Map.class);
    }

    @Test
    void readsSenseAssetPlus() throws Exception {
        TagImage.put(TagImage.SENSE_ASSET_PLUS);
        Map<?, ?> answer = post("/api/read/sense-asset-plus");
        assertEquals("success", answer.get("status"));
        assertEquals("21", answer.get("Device ID"));
        assertEquals("EU868", answer.get("LoRa Region"));
        assertEquals("01:C8:2B:96:1A:2E:4F", answer.get("BLE MAC Address"));
        assertEquals("86400", answer.get("Time On"));
        // The CRC shown for this image, as the read endpoint formats it.
        assertEquals("D2F9", answer.get("CRC"));

        TagImage.put(TagImage.CALL_BUTTON);
        // A wrong device gives an answer holding only the error text, with no status or values.
        assertEquals(Map.of("error", "Wrong Device Type: 24"), post("/api/read/sense-asset-plus"));
    }

    @Test
    void readsIndustrialCallButton() throws Exception {
        TagImage.put(TagImage.CALL_BUTTON);
        Map<?, ?> answer = post("/api/read/industrial-call-button");
        assertEquals("success", answer.get("status"));
        assertEquals("24", answer.get("Device ID"));
        assertEquals("US915", answer.get("LoRa Region"));
        assertEquals("01:C8:2E:3D:4C:5B:6A", answer.get("BLE MAC Address"));
        assertEquals("36000", answer.get("Time On"));
        assertEquals("3", answer.get("Maintenance Uplink Interval"));

        TagImage.put(TagImage.SENSE_ASSET_PLUS);
        assertEquals(Map.of("error", "Wrong Device Type: 21"), post("/api/read/industrial-call-button"));
    }

    @Test
    void readsAssetPlusQcFlagFromBlock9() throws Exception {
        TagImage.put(TagImage.SENSE_ASSET_PLUS);
        Map<?, ?> answer = post("/api/read/assetplusqc-status");
        assertEquals("success", answer.get("status"));
        assertEquals(false, answer.get("qc_enabled"));
        // block_data is block 0x09 in the same hex form that the image file holds.
        assertEquals(TagImage.block(0x09), answer.get("block_data"));

        TagImage.put(TagImage.CALL_BUTTON);
        // The QC endpoints put the refusal text under "message" rather than "error".
        assertEquals("Wrong Device Type: 24", post("/api/read/assetplusqc-status").get("message"));
    }

    @Test
    void readsCallButtonQcFlagFromBlock9() throws Exception {
        TagImage.put(TagImage.CALL_BUTTON);
        Map<?, ?> answer = post("/api/read/callbuttonqc-status");
        assertEquals("success", answer.get("status"));
        // The two images differ in this flag: the device-24 image reads as enabled and the
        // device-21 image as disabled.
        assertEquals(true, answer.get("qc_enabled"));
        assertEquals(TagImage.block(0x09), answer.get("block_data"));

        TagImage.put(TagImage.SENSE_ASSET_PLUS);
        assertEquals("Wrong Device Type: 21", post("/api/read/callbuttonqc-status").get("message"));
    }

    @Test
    void loraStatusByteIsReadAsHex() throws Exception {
        // block 0x07 byte 0 holds 0x0A: not 1, so Disabled
        TagImage.put(TagImage.CALL_BUTTON);
        // Rewrites block 0x07 directly through NFCUtils. Byte 0 becomes 0A and the other three
        // bytes are copied from the image through substring(2).
        new NFCUtils().writeBlock(0x07, "0A" + TagImage.block(0x07).substring(2), TagImage.channel());
        Map<?, ?> answer = post("/api/read/industrial-call-button");
        assertEquals("success", answer.get("status"));
        assertEquals("Disabled", answer.get("LoRa Status"));

        TagImage.put(TagImage.SENSE_ASSET_PLUS);
        // The same change on the other image must give the same result through that device's own
        // read endpoint.
        new NFCUtils().writeBlock(0x07, "0A" + TagImage.block(0x07).substring(2), TagImage.channel());
        answer = post("/api/read/sense-asset-plus");
        assertEquals("success", answer.get("status"));
        assertEquals("Disabled", answer.get("LoRa Status"));
    }
}
