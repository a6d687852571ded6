/*
 * Builds one NSQProducer from the nsqd host:port list and starts it in the constructor; each entry
 * is split at its last colon, so a malformed entry fails bean creation. The producer is lent to
 * callers through execute and shut down when the context destroys the bean.
 */
package com.calnotor.spring.starter.nsq.core.producer;

import com.calnotor.spring.starter.nsq.core.NsqProperties;
import com.github.brainlag.nsq.NSQProducer;

import org.springframework.beans.factory.DisposableBean;

/**
 * 持有一个已启动的NSQProducer，交给ProducerCallback发送
 */
public class NsqTemplate implements DisposableBean {

    private final NSQProducer producer = new NSQProducer();

    public NsqTemplate(NsqProperties nsqProperties) {
        for (String address : nsqProperties.getNsqdAddresses()) {
            int colon = address.lastIndexOf(':');
            producer.addAddress(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
        }
        producer.start();
    }

    /**
     * Returns whatever the callback returns; the callback's exceptions reach the caller unchanged.
     */
    public <T> T execute(ProducerCallback<T> callback) {
        return callback.doSend(producer);
    }

    @Override
    public void destroy() {
        producer.shutdown();
    }
}
