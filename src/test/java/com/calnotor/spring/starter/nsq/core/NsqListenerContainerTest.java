/*
 * Runs the listener container with extra listener beans imported into the StarterTest application.
 * Messages go out through NsqTemplate and arrive on consumer threads, so every observation goes
 * into a CopyOnWriteArrayList and tests call await before asserting. The cases cover argument
 * conversion per channel, skipped listeners, the rdy limit with manual finishing, and the error
 * handler with requeue or a refusing policy.
 */
package com.calnotor.spring.starter.nsq.core;

import com.calnotor.spring.starter.nsq.StarterTest;
import com.calnotor.spring.starter.nsq.core.consumer.NsqListener;
import com.calnotor.spring.starter.nsq.core.consumer.NsqListenerErrorHandler;
import com.calnotor.spring.starter.nsq.core.consumer.NsqMessageDecoder;
import com.calnotor.spring.starter.nsq.core.consumer.NsqRequeuePolicy;
import com.calnotor.spring.starter.nsq.core.producer.NsqTemplate;
import com.calnotor.spring.starter.nsq.exception.ListenerExecutionFailedException;
import com.calnotor.spring.starter.nsq.log.param.NsqInParams;
import com.calnotor.spring.starter.nsq.log.param.NsqOutParams;
import com.github.brainlag.nsq.NSQConsumer;
import com.github.brainlag.nsq.NSQMessage;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

import static org.assertj.core.api.Assertions.assertThat;

@Import(NsqListenerContainerTest.Listeners.class)
class NsqListenerContainerTest extends StarterTest {

    static class Listeners {
        final List<String> received = new CopyOnWriteArrayList<>();
        final List<NSQMessage> held = new CopyOnWriteArrayList<>();
        final List<Integer> failedAttempts = new CopyOnWriteArrayList<>();
        final List<Throwable> handled = new CopyOnWriteArrayList<>();

        @NsqListener(topic = "consume", channel = "text")
        public void text(String body) {
            received.add("text:" + body);
        }

        @NsqListener(topic = "consume", channel = "message")
        public void message(NSQMessage message) {
            received.add("message:" + new String(message.getMessage(), StandardCharsets.UTF_8) + "@" + message.getAttempts());
        }

        @NsqListener(topic = "consume", channel = "decoded", messageDecoder = "upperCase")
        public void decoded(String body) {
            received.add("decoded:" + body);
        }

        /**
         * rdy = 1 allows one message in flight, and autoFinish = false leaves finishing to the
         * test, which keeps the message here.
         */
        @NsqListener(topic = "held", rdy = 1, autoFinish = false)
        public void held(NSQMessage message) {
            held.add(message);
        }

        @NsqListener(topic = "retried", errorHandler = "recordingErrorHandler")
        public void retried(NSQMessage message) {
            failedAttempts.add(message.getAttempts());
            // Only the first delivery fails; with no policy the container requeues it, and the
            // redelivery with attempts 2 succeeds.
            if (message.getAttempts() == 1) {
                throw new IllegalStateException("first attempt fails");
            }
        }

        @NsqListener(topic = "refused", errorHandler = "recordingErrorHandler", requeuePolicy = "never")
        public void refused(NSQMessage message) {
            // Negated to keep these entries apart from the retried topic's entries in the shared
            // list; the never policy finishes the message, so only -1 should appear.
            failedAttempts.add(-message.getAttempts());
            throw new IllegalStateException("always fails");
        }

        @NsqListener(topic = "closed", open = false)
        public void closed(String body) {
            received.add("closed:" + body);
        }

        @NsqListener(topic = "excluded")
        public void excluded(String body) {
            received.add("excluded:" + body);
        }

        @Bean
        NsqMessageDecoder<String> upperCase() {
            return message -> new String(message.getMessage(), StandardCharsets.UTF_8).toUpperCase();
        }

        @Bean
        NsqRequeuePolicy never() {
            return (consumer, message, e) -> false;
        }

        @Bean
        NsqListenerErrorHandler recordingErrorHandler() {
            return new NsqListenerErrorHandler() {
                @Override
                public Object handleError(NSQMessage message, ListenerExecutionFailedException e, NSQConsumer consumer) {
                    handled.add(e);
                    // The container ignores this return value.
                    return null;
                }

                // Not called by the container, which only uses the message overload.
                @Override
                public void handleError(NsqInParams nsqInParams, String topic, String channel, NsqOutParams outParams) {
                }
            };
        }
    }

    @Autowired
    NsqTemplate nsqTemplate;

    @Autowired
    Listeners listeners;

    private void send(String topic, String... bodies) {
        // Checked exceptions from produce are rethrown unchecked, and the returned marker shows
        // that execute hands back the callback's result.
        String result = nsqTemplate.execute(producer -> {
            try {
                for (String body : bodies) {
                    producer.produce(topic, body.getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return "sent";
        });
        assertThat(result).isEqualTo("sent");
    }

    @Test
    void aSentMessageReachesEachChannelOnceDecodedOrAsBodyOrMessage() throws InterruptedException {
        // The closed and excluded topics are sent first; if either listener ran, its entry would
        // appear in received and break the exact match below.
        send("closed", "c1");
        send("excluded", "e1");
        send("consume", "hello");

        await(() -> listeners.received.size() >= 3);
        // Extra wait so a stray or duplicate delivery has time to arrive before the exact-content
        // check.
        Thread.sleep(300);
        assertThat(listeners.received).containsExactlyInAnyOrder("text:hello", "message:hello@1", "decoded:HELLO");
    }

    @Test
    void rdyLimitsMessagesInFlightAndWithoutAutoFinishTheListenerFinishes() throws InterruptedException {
        send("held", "h1", "h2");

        await(() -> listeners.held.size() >= 1);
        Thread.sleep(300);
        // The second message stays undelivered while the first is unfinished, because rdy allows
        // one message in flight.
        assertThat(listeners.held).hasSize(1);
        // Finishing the held message frees the rdy slot, so h2 arrives next and the order is h1
        // then h2.
        listeners.held.get(0).finished();
        await(() -> listeners.held.size() >= 2);
        assertThat(listeners.held).extracting(m -> new String(m.getMessage(), StandardCharsets.UTF_8)).containsExactly("h1", "h2");
    }

    @Test
    void aThrowIsHandledThenRequeuedUnlessThePolicySaysNo() throws InterruptedException {
        send("retried", "r1");
        send("refused", "x1");

        await(() -> listeners.failedAttempts.contains(2));
        Thread.sleep(300);
        // Expected: 1 and 2 from retried's failure and redelivery, and -1 from refused's single
        // delivery, which is finished, not requeued.
        assertThat(listeners.failedAttempts).containsExactlyInAnyOrder(1, 2, -1);
        // Both failures reach the handler, each wrapping the IllegalStateException the listener
        // threw, unwrapped from reflection.
        assertThat(listeners.handled).hasSize(2).allSatisfy(e -> assertThat(e)
                .isInstanceOf(ListenerExecutionFailedException.class).hasCauseInstanceOf(IllegalStateException.class));
    }
}
