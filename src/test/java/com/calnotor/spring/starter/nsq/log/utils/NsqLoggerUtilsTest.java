/*
 * Captures what NsqLoggerUtils.firstStepLog writes to a logback logger with a ListAppender, then
 * checks that at INFO the payload is masked and at DEBUG it appears in full.
 */
package com.calnotor.spring.starter.nsq.log.utils;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import static org.assertj.core.api.Assertions.assertThat;

class NsqLoggerUtilsTest {

    @Test
    void infoMasksThePayloadWhichShowsOnlyWithDebug() {
        // The slf4j logger is cast to logback's Logger because only that class lets the test
        // attach an appender and set the level.
        Logger log = (Logger) LoggerFactory.getLogger("steps");
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        log.addAppender(appender);

        log.setLevel(Level.INFO);
        NsqLoggerUtils.firstStepLog(log, "r1", "payload");
        assertThat(appender.list).extracting(ILoggingEvent::getFormattedMessage).containsExactly("任务ID:r1---步骤:1---发送NSQ消息:屏蔽");

        log.setLevel(Level.DEBUG);
        NsqLoggerUtils.firstStepLog(log, "r2", "payload");
        // The appender still holds the INFO event, so only the last entry is checked.
        assertThat(appender.list).extracting(ILoggingEvent::getFormattedMessage).endsWith("任务ID:r2---步骤:1---发送NSQ消息:payload");
    }
}
