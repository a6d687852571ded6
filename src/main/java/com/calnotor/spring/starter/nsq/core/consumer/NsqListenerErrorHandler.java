package com.calnotor.spring.starter.nsq.core.consumer;

import com.calnotor.spring.starter.nsq.exception.ListenerExecutionFailedException;
import com.calnotor.spring.starter.nsq.log.param.NsqInParams;
import com.calnotor.spring.starter.nsq.log.param.NsqOutParams;
import com.github.brainlag.nsq.NSQConsumer;
import com.github.brainlag.nsq.NSQMessage;

/**
 * Implementations supply both overloads. One handles a failed raw NSQ message and returns a
 * result. The other handles parsed input together with its output record.
 */
public interface NsqListenerErrorHandler {

    /**
     * Handling the given error properly.
     *
     * @param message   the message to consume.
     * @param e         the listener execution failure.
     * @param consumer  the consumer that received the message.
     * @return          the handling result.
     */
    public Object handleError(NSQMessage message, ListenerExecutionFailedException e, NSQConsumer consumer);

    void handleError(NsqInParams nsqInParams, String topic, String channel, NsqOutParams outParams);

}
