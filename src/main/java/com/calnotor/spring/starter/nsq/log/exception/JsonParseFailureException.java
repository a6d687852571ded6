/*
 * Raised when JSON parsing fails; it hands the message and the NsqOutParams response in progress
 * to BaseException.
 */
package com.calnotor.spring.starter.nsq.log.exception;

import com.calnotor.spring.starter.nsq.log.param.NsqOutParams;

/**
 * json解析异常
 */
public class JsonParseFailureException extends BaseException {

    private static final long serialVersionUID = 1L;

    public JsonParseFailureException(String message, NsqOutParams nsqOutParams){
        super(message,nsqOutParams);
    }
}
