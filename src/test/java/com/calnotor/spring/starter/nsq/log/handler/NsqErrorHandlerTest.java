/*
 * Checks through the nsqErrorHandler bean that a failed message's NsqOutParams is saved, with its
 * reqKey and code, into the wait collection named after the second argument, here failed_wait_nsq.
 */
package com.calnotor.spring.starter.nsq.log.handler;

import com.calnotor.spring.starter.nsq.StarterTest;
import com.calnotor.spring.starter.nsq.core.consumer.NsqListenerErrorHandler;
import com.calnotor.spring.starter.nsq.log.param.NsqOutParams;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.mongodb.core.MongoTemplate;

import static org.assertj.core.api.Assertions.assertThat;

class NsqErrorHandlerTest extends StarterTest {

    @Autowired
    @Qualifier("nsqErrorHandler")
    NsqListenerErrorHandler nsqErrorHandler;

    @Autowired
    MongoTemplate mongoTemplate;

    @Test
    void aFailureIsKeptInTheTopicsWaitCollection() {
        // buildCodeAndMsg sets code 20000 and the message on the new object and returns it, so it
        // can be used in this one line.
        NsqOutParams outParams = new NsqOutParams().buildCodeAndMsg("20000", "非法入参");
        outParams.setReqKey("P1|e1");

        nsqErrorHandler.handleError(null, "failed", "c", outParams);

        NsqOutParams waiting = mongoTemplate.findAll(NsqOutParams.class, "failed_wait_nsq").get(0);
        assertThat(waiting.getReqKey()).isEqualTo("P1|e1");
        assertThat(waiting.getCode()).isEqualTo("20000");
        // The three-argument overload returns null when all its arguments are null.
        assertThat(nsqErrorHandler.handleError(null, null, null)).isNull();
    }
}
