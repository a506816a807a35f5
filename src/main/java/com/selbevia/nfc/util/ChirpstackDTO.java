/*
 * Plain JSON binding target for the logger start request, made only of fields with matching
 * getters and setters.
 */
package com.selbevia.nfc.util;

import java.util.List;

/**
 * JSON body of POST /api/mqtt/start: the broker to connect to and the topics to log.
 */
public class ChirpstackDTO {
    private String brokerAddress;
    /**
     * When the JSON leaves a field out, binding keeps the Java default: 0 here, false for the
     * three flags, and null for the strings and topics.
     */
    private int brokerPort;
    private boolean useTls;
    /**
     * MqttLoggerTest sends false together with useTls true to connect to a broker whose
     * certificate is self-signed.
     */
    private boolean verifyCert;
    private boolean useAuth;
    private String username;
    private String password;
    /**
     * MqttLoggerTest shows that an empty list makes the logger subscribe its four default filters,
     * while an omitted list arrives as null.
     */
    private List<String> topics;

    public String getBrokerAddress() {
        return brokerAddress;
    }

    public void setBrokerAddress(String brokerAddress) {
        this.brokerAddress = brokerAddress;
    }

    public int getBrokerPort() {
        return brokerPort;
    }

    public void setBrokerPort(int brokerPort) {
        this.brokerPort = brokerPort;
    }

    public boolean isUseTls() {
        return useTls;
    }

    public void setUseTls(boolean useTls) {
        this.useTls = useTls;
    }

    public boolean isVerifyCert() {
        return verifyCert;
    }

    public void setVerifyCert(boolean verifyCert) {
        this.verifyCert = verifyCert;
    }

    public boolean isUseAuth() {
        return useAuth;
    }

    public void setUseAuth(boolean useAuth) {
        this.useAuth = useAuth;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public List<String> getTopics() {
        return topics;
    }

    public void setTopics(List<String> topics) {
        this.topics = topics;
    }
}
