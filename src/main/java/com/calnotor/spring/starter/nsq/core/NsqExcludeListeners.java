/*
 * Spring Boot binds properties under nsq.exclude.consumers into the consumers map, one Boolean
 * flag per property key.
 */
package com.calnotor.spring.starter.nsq.core;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "nsq.exclude")
public class NsqExcludeListeners {
    /**
     * Starts as an empty map, so with no such properties set the getter returns an empty map
     * rather than null.
     */
    Map<String, Boolean> consumers = new HashMap<>();

    public Map<String, Boolean> getConsumers() {
        return consumers;
    }

    public void setConsumers(Map<String, Boolean> consumers) {
        this.consumers = consumers;
    }
}
