/*
 * Validation failure of an incoming JSON message; it carries the message and the NsqOutParams
 * response to BaseException.
 */
package com.calnotor.spring.starter.nsq.log.exception;

import com.calnotor.spring.starter.nsq.log.param.NsqOutParams;

public class ValidJsonFailureException extends BaseException {

    private static final long serialVersionUID = 1L;

    public ValidJsonFailureException(String message, NsqOutParams nsqOutParams){
        super(message,nsqOutParams);
    }


}
