/*
 * Turns a received NSQMessage into a value of type T.
 */
package com.calnotor.spring.starter.nsq.core.consumer;

import com.github.brainlag.nsq.NSQMessage;

public interface NsqMessageDecoder<T> {

    T decode(NSQMessage message);

}
