/*
 * Base for the Spring Boot tests. It starts an in-memory MongoServer and an NsqStub once per JVM,
 * then points the Mongo URI and the nsq addresses at their actual ports: the stub's HTTP port for
 * lookupd and its TCP port for nsqd. The remaining starter properties are fixed here, and
 * subclasses poll for asynchronous results with await.
 */
package com.calnotor.spring.starter.nsq;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import nsqstub.NsqStub;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.BooleanSupplier;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * An application using the starter, on mongo-java-server and the NSQ stand-in.
 */
@SpringBootTest(classes = StarterTest.Application.class, properties = {
        "spring.data.mongodb.database=starter", "nsq.log-produce=true", "nsq.table-ext-name=log",
        "nsq.exclude.consumers.excluded=true"})
public abstract class StarterTest {

    protected static final MongoServer MONGO = new MongoServer(new MemoryBackend());
    protected static final NsqStub NSQ;

    static {
        // Bound in the static initializer so the ports exist before the DynamicPropertySource
        // suppliers are read; port 0 lets the OS pick a free port.
        MONGO.bind("127.0.0.1", 0);
        try {
            NSQ = new NsqStub(0, 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry registry) {
        registry.add("spring.data.mongodb.uri", () -> "mongodb://127.0.0.1:" + MONGO.getLocalAddress().getPort());
        registry.add("nsq.lookupd-addresses", () -> "127.0.0.1:" + NSQ.httpPort());
        registry.add("nsq.nsqd-addresses", () -> "127.0.0.1:" + NSQ.tcpPort());
    }

    // Polls at most 100 times with 50 ms pauses, about five seconds in all, and returns quietly on
    // timeout, so callers must assert afterwards.
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    public static class Application {
    }
}
