/*
 * Serves device-read requests by handing each one to a reader or QC bean and returning that bean's
 * map as JSON. The three configuration reads print only the key names of the result to standard
 * output, skipping "status" and "error", and then return the map unchanged. QC status reads return
 * the service map directly with no logging of its contents. A fixed test endpoint and a preload
 * endpoint are also exposed, and the preload endpoint only sets caching headers and echoes the
 * escaped page type.
 */
package com.selbevia.nfc.controller;

import com.selbevia.nfc.WriteKeys;
import com.selbevia.nfc.assetplus.AssetPlusQC;
import com.selbevia.nfc.assetplus.SenseAssetPlusReader;
import com.selbevia.nfc.callbutton.CallButtonQC;
import com.selbevia.nfc.callbutton.IndustrialCallButtonReader;

import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;

@RestController
@RequestMapping("/api/read")
@CrossOrigin(origins = "*")
public class ReadController {

    @Autowired
    private SenseAssetPlusReader assetPlusReader;
    
    @Autowired
	private IndustrialCallButtonReader callButtonReader;

    /**
     * WriteKeys is injected here only for its readConfiguration method, which backs the /keys read
     * endpoint.
     */
    @Autowired
    private WriteKeys writeKeys;
    
    @Autowired
    private AssetPlusQC assetPlusQC;
    
    @Autowired
    private CallButtonQC callButtonQC;

    @PostMapping("/sense-asset-plus")
    public Map<String, String> readSenseAssetPlus() {
        System.out.println("API Called: Reading Sense Asset Plus...");

        // Whatever the reader puts in the map, including "status" or "error" entries on failure,
        // reaches the client as is, because this method adds no status of its own.
        Map<String, String> result = assetPlusReader.readConfiguration();
        
        System.out.println("\n=== SENDING TO UI ===");
        // Only keys are printed, never values, so read data such as keys stays out of the console
        // while the console still shows which fields were returned.
        for (Map.Entry<String, String> entry : result.entrySet()) {
            if (!entry.getKey().equals("status") && !entry.getKey().equals("error")) {
                System.out.println("  " + entry.getKey());
            }
        }
        return result;
    }
    
    @PostMapping("/industrial-call-button")
    public Map<String, String> readIndustrialCallButton() {
        System.out.println("API Called: Reading Sense Asset Plus...");
        
        Map<String, String> result = callButtonReader.readConfiguration();
        
        System.out.println("\n=== SENDING TO UI ===");
        for (Map.Entry<String, String> entry : result.entrySet()) {
            if (!entry.getKey().equals("status") && !entry.getKey().equals("error")) {
                System.out.println("  " + entry.getKey());
            }
        }
        
        return result;
    }

    @PostMapping("/keys")
    public Map<String, String> readKeys() {
        System.out.println("API Called: Reading Keys...");

        // Same print-keys-then-return pattern as the other reads, which matters most here because
        // the values may be LoRa keys.
        Map<String, String> result = writeKeys.readConfiguration();

        System.out.println("\n=== SENDING TO UI ===");
        for (Map.Entry<String, String> entry : result.entrySet()) {
            if (!entry.getKey().equals("status") && !entry.getKey().equals("error")) {
                System.out.println("  " + entry.getKey());
            }
        }
        return result;
    }

    @PostMapping("/assetplusqc-status")
    public Map<String, Object> getAssetPlusQCStatus() {
        System.out.println("API Called: Reading Asset Plus QC status...");
        // The QC service's map is returned as is, with a 200 status whatever it reports.
        return assetPlusQC.readQCMode();
    }

    @PostMapping("/callbuttonqc-status")
    public Map<String, Object> getCallButtonQCStatus() {
        System.out.println("API Called: Reading Call Button QC status...");
        return callButtonQC.readQCMode();
    }

    @GetMapping("/test")
    public Map<String, String> testRead() {
        System.out.println("Test endpoint called");
        // Map.of gives a fixed, immutable map, so this response never depends on any device or
        // bean.
        return Map.of(
                "status", "API is working",
                "testField1", "Test Value 1",
                "testField2", "Test Value 2"
        );
    }

    @GetMapping("/preload/{pageType}")
    public ResponseEntity<String> preloadResources(@PathVariable String pageType, HttpServletResponse response) {
        // max-age=31536000 is 365 days of 86400 seconds each, and "immutable" tells browsers not
        // to revalidate within that period.
        response.setHeader("Cache-Control", "public, max-age=31536000, immutable");
        response.setHeader("Pragma", "cache");
        System.out.println("Preload requested for: " + pageType);
        // The path variable is HTML-escaped before it is echoed, so input such as "<b>" comes back
        // as "&lt;b&gt;" in the body.
        return ResponseEntity.ok("Resources marked for caching: " + HtmlUtils.htmlEscape(pageType));
    }
}
