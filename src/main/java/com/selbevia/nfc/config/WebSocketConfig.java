/*
 * Sets up STOMP messaging for browser clients. MqttLoggerTest connects to the /ws endpoint and
 * receives logger details under /topic/message-details.
 */
package com.selbevia.nfc.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.messaging.simp.config.MessageBrokerRegistry;
import org.springframework.web.socket.config.annotation.EnableWebSocketMessageBroker;
import org.springframework.web.socket.config.annotation.StompEndpointRegistry;
import org.springframework.web.socket.config.annotation.WebSocketMessageBrokerConfigurer;

/**
 * STOMP over WebSocket at /ws, with Spring's simple broker serving the /topic destinations that
 * ChirpStackMqttService sends to.
 */
@Configuration
@EnableWebSocketMessageBroker
public class WebSocketConfig implements WebSocketMessageBrokerConfigurer {

    @Override
    public void configureMessageBroker(MessageBrokerRegistry registry) {
        // The simple broker keeps its subscriptions in memory and delivers only to destinations
        // that start with /topic.
        registry.enableSimpleBroker("/topic");
    }

    @Override
    public void registerStompEndpoints(StompEndpointRegistry registry) {
        // The "*" pattern accepts WebSocket handshakes from pages of any origin.
        registry.addEndpoint("/ws").setAllowedOriginPatterns("*");
    }
}
