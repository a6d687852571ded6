/*
 * Lets a caller run a send on an NSQProducer and return a T.
 */
package com.calnotor.spring.starter.nsq.core.producer;

import com.github.brainlag.nsq.NSQProducer;

public interface ProducerCallback<T> {
    T doSend(NSQProducer producer);
}
