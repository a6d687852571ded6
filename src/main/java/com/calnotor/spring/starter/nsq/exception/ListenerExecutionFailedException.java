/*
 * Unchecked wrapper that the listener container uses to report a listener method's failure
 * together with its underlying cause.
 */
package com.calnotor.spring.starter.nsq.exception;

/**
 * 监听方法执行失败
 */
public class ListenerExecutionFailedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ListenerExecutionFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
