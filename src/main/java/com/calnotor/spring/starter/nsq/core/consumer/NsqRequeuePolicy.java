/*
 * Decides from the consumer, message and thrown error whether the message is requeued.
 */
package com.calnotor.spring.starter.nsq.core.consumer;

import com.github.brainlag.nsq.NSQConsumer;
import com.github.brainlag.nsq.NSQMessage;

public interface NsqRequeuePolicy {

    boolean requeue(NSQConsumer consumer, NSQMessage message, Throwable e);

}
