package com.selbevia.nfc;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Spring Boot entry point; scanning com.selbevia.nfc and its subpackages registers the AssetPlusQC
 * service.
 */
@SpringBootApplication
public class HidNfcApplication {

    public static void main(String[] args) {
        SpringApplication.run(HidNfcApplication.class, args);
    }
}
