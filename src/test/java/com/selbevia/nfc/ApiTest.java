/*
 * Starts the whole application on a random port and checks the simple HTTP endpoints through
 * TestRestTemplate: the test ping, the cache preload answer, and the two password checks.
 */
package com.selbevia.nfc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ApiTest {
    @Autowired
    private TestRestTemplate rest;

    @Test
    void testEndpointAnswers() {
        Map<?, ?> answer = rest.getForObject("/api/read/test", Map.class);
        assertEquals("API is working", answer.get("status"));
    }

    @Test
    void preloadMarksResourcesForCaching() {
        ResponseEntity<String> answer = rest.getForEntity("/api/read/preload/keys", String.class);
        // The preload answer must carry a one-year, immutable Cache-Control header, and it echoes
        // the page name in its body.
        assertEquals("public, max-age=31536000, immutable", answer.getHeaders().getCacheControl());
        assertEquals("Resources marked for caching: keys", answer.getBody());

        // a page name with markup comes back as text in an HTML answer
        HttpHeaders html = new HttpHeaders();
        html.setAccept(List.of(MediaType.TEXT_HTML));
        // The page name is expanded into the URI template and percent-encoded. Because the request
        // asks for HTML, the answer must escape the markup, so <i> comes back as &lt;i&gt;.
        answer = rest.exchange("/api/read/preload/{page}", HttpMethod.GET, new HttpEntity<>(html), String.class, "<i>keys");
        assertEquals("Resources marked for caching: &lt;i&gt;keys", answer.getBody());
    }

    @Test
    void loraPasswordIsChecked() {
        // Each endpoint accepts only its own password, and the other endpoint's password must be
        // refused.
        assertEquals(true, valid("/api/auth/validate-lora-password", "lora-keys"));
        assertEquals(false, valid("/api/auth/validate-lora-password", "chirpstack-logger"));
    }

    @Test
    void chirpstackPasswordIsChecked() {
        assertEquals(true, valid("/api/auth/validate-chirpstack-password", "chirpstack-logger"));
        assertEquals(false, valid("/api/auth/validate-chirpstack-password", "lora-keys"));
    }

    /**
     * Returns the raw "valid" value from the JSON answer, a Boolean, which assertEquals compares
     * with the boxed true or false.
     */
    private Object valid(String path, String password) {
        return rest.postForObject(path, Map.of("password", password), Map.class).get("valid");
    }
}
