/*
 * Drives the key endpoints over HTTP against the tag image. It writes keys in mixed notations,
 * checks the raw blocks and the CRC, reads the keys back, and confirms that bad input or an empty
 * request leaves the tag untouched.
 */
package com.selbevia.nfc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

/** Reading and writing the LoRa and BLE keys on the stand-in reader. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class KeysTest {
    @Autowired
    private TestRestTemplate rest;

    @Test
    void writesAllFourKeysAndReadsThemBack() throws Exception {
        TagImage.put(TagImage.SENSE_ASSET_PLUS);
        // Keeps bytes 2-3 of block 0x13, which the MAC write must not change.
        String block13Tail = TagImage.block(0x13).substring(4);
        // The inputs use lowercase hex, dashes and colons, which the writer removes or uppercases
        // before validating.
        Map<?, ?> answer = rest.postForObject("/api/write/keys", Map.of(
                "loraAppKey", "00112233445566778899aabbccddeeff",
                "loraDevEUI", "01-02-03-04-05-06-07-08",
                "loraJoinEUI", "A1B2C3D4E5F60718",
                "bleMacAddress", "AA:BB:CC:DD:EE:FF"), Map.class);
        assertEquals("success", answer.get("status"));
        // The CRC in the answer must equal one computed over blocks 0x00-0x2F as the file now
        // holds them.
        assertEquals(TagImage.crc(), answer.get("CRC"));
        // The answer masks the app key instead of echoing it.
        assertEquals("*** (hidden)", ((Map<?, ?>) answer.get("writtenData")).get("loraAppKey"));
        assertEquals("FFEEDDCC", TagImage.block(0x12));
        // The MAC is stored reversed: AA:BB:CC:DD:EE:FF becomes FFEEDDCC in block 0x12 and BBAA at
        // the start of 0x13.
        assertEquals("BBAA" + block13Tail, TagImage.block(0x13));

        Map<?, ?> keys = rest.postForObject("/api/read/keys", null, Map.class);
        // Keys come back uppercase and without separators, except the MAC, which is formatted with
        // colons in normal order.
        assertEquals(Map.of("status", "success",
                "loraAppKey", "00112233445566778899AABBCCDDEEFF",
                "loraDevEUI", "0102030405060708",
                "loraJoinEUI", "A1B2C3D4E5F60718",
                "bleMacAddress", "AA:BB:CC:DD:EE:FF"), keys);

        Map<?, ?> config = rest.postForObject("/api/read/sense-asset-plus", null, Map.class);
        assertEquals("0102030405060708", config.get("LoRa Dev EUI"));
        // The full configuration read shows the same MAC after one extra leading byte.
        assertEquals("01:AA:BB:CC:DD:EE:FF", config.get("BLE MAC Address"));
        assertEquals(answer.get("CRC"), config.get("CRC"));
    }

    @Test
    void refusesBadKeysWithoutWriting() throws Exception {
        TagImage.put(TagImage.CALL_BUTTON);
        List<String> before = TagImage.blocks();

        // The device EUI has only 15 digits, so the request fails validation, and the valid MAC in
        // the same request is not written either.
        Map<?, ?> answer = rest.postForObject("/api/write/keys",
                Map.of("loraDevEUI", "010203040506070", "bleMacAddress", "AA:BB:CC:DD:EE:FF"), Map.class);
        assertEquals("error", answer.get("status"));
        assertEquals("[error] Invalid loraDevEUI: expected 16 hex digits\n", answer.get("log"));
        assertEquals(before, TagImage.blocks());

        // An empty body gives no key at all, which produces the "No keys to write" error.
        answer = rest.postForObject("/api/write/keys", Map.of(), Map.class);
        assertEquals("error", answer.get("status"));
        assertEquals("[error] No keys to write\n", answer.get("log"));
    }
}
