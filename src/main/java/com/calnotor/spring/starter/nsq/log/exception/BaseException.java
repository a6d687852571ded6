/*
 * Unchecked base exception that can carry a code and sub-code, or the NsqOutParams of a refused
 * message. Each constructor sets only its own extras and leaves the other fields null.
 */
package com.calnotor.spring.starter.nsq.log.exception;

import com.calnotor.spring.starter.nsq.log.param.NsqOutParams;

/**
 * 异常基类
 */
public class BaseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private String code;

    private String subCode;

    private NsqOutParams nsqOutParams;

    public BaseException(){
        super();
    }

    public BaseException(String message){
        super(message);
    }

    /**
     * Only this constructor attaches out params, so getNsqOutParams returns null on instances
     * built any other way.
     */
    public BaseException(String message, NsqOutParams nsqOutParams){
        super(message);
        this.nsqOutParams = nsqOutParams;
    }

    public BaseException(String code, String subCode, String message){
        super(message);
        this.code = code;
        this.subCode = subCode;
    }

    public BaseException(String code, String subCode, String message, Throwable cause){
        super(message, cause);
        this.code = code;
        this.subCode = subCode;
    }

    public String getCode() {
        return this.code;
    }

    public String getSubCode() {
        return this.subCode;
    }

    public NsqOutParams getNsqOutParams() {
        return this.nsqOutParams;
    }
}
