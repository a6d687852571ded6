/*
 * Listener error handler that records failed NSQ processing in MongoDB through the injected
 * NsqMongoTemplateDao. It has two callbacks, and only the parameter-based one does any work: it
 * stores the response as a wait-dispose record under its topic.
 */
package com.calnotor.spring.starter.nsq.log.handler;

import com.calnotor.spring.starter.nsq.core.consumer.NsqListenerErrorHandler;
import com.calnotor.spring.starter.nsq.exception.ListenerExecutionFailedException;
import com.calnotor.spring.starter.nsq.log.dao.NsqMongoTemplateDao;
import com.calnotor.spring.starter.nsq.log.param.NsqInParams;
import com.calnotor.spring.starter.nsq.log.param.NsqOutParams;
import com.github.brainlag.nsq.NSQConsumer;
import com.github.brainlag.nsq.NSQMessage;

import javax.annotation.Resource;

public class NsqErrorHandler implements NsqListenerErrorHandler {

    @Resource
    private NsqMongoTemplateDao nsqMongoTemplateDao;


    @Override
    public Object handleError(NSQMessage message, ListenerExecutionFailedException exception, NSQConsumer consumer) {
        return null;
    }

    @Override
    public void handleError(NsqInParams nsqInParams,String topic, String channl, NsqOutParams nsqOutParams) {
        // The record is built from the topic and the response alone; the request parameters and
        // the channel are not passed on.
        nsqMongoTemplateDao.insertWaitDispose(null,topic,nsqOutParams);
    }

}
