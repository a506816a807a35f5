/*
 * Checks a submitted password against one of two configured values and reports whether it matched.
 * Each endpoint reads the "password" field from the JSON body and always answers 200 with
 * {"valid": true} or {"valid": false}, so a wrong password is never an HTTP error.
 */
package com.selbevia.nfc.controller;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/auth")
public class AuthController {
	/**
	 * Comparison value for the LoRa key endpoint, injected from the lora.keys.password property at
	 * startup.
	 */
	@Value("${lora.keys.password}")
	private String configuredPassword;
	
    @Value("${chirpstack.logger.password}")
    private String chirpstackPassword;
    
    @PostMapping("/validate-lora-password")
	public ResponseEntity<Map<String, Object>> validatePassword(@RequestBody Map<String, String> request) {
		
		String enteredPassword = request.get("password");

		// The configured value is the receiver of equals, so a body without a "password" field
		// gives null here and yields false instead of throwing.
		if (configuredPassword.equals(enteredPassword)) {
			return ResponseEntity.ok(Map.of("valid", true));
		} else {
			return ResponseEntity.ok(Map.of("valid", false));
		}
	}
    @PostMapping("/validate-chirpstack-password")
    public ResponseEntity<Map<String, Object>> validateChirpstackPassword(@RequestBody Map<String, String> request) {
        String enteredPassword = request.get("password");
       
        if (chirpstackPassword.equals(enteredPassword)) {
            return ResponseEntity.ok(Map.of("valid", true));
        } else {
            return ResponseEntity.ok(Map.of("valid", false));
        }
    }
}
