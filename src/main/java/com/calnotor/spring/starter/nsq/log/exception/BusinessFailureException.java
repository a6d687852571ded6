/*
 * Signals a business-rule failure as a BaseException. It can be built with no arguments, with a
 * message, or with a message plus the NsqOutParams response that was being built when the failure
 * happened.
 */
package com.calnotor.spring.starter.nsq.log.exception;

import com.calnotor.spring.starter.nsq.log.param.NsqOutParams;

/**
 * 业务错误异常
 */
public class BusinessFailureException extends BaseException {

    private static final long serialVersionUID = 1L;

    public BusinessFailureException(){
        super();
    }

    public BusinessFailureException(String message, NsqOutParams nsqOutParams){
        super(message,nsqOutParams);
    }

    public BusinessFailureException(String message){
        super(message);
    }

}
