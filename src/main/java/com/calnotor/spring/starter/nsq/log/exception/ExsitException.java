/*
 * Checked exception for an existence condition, so callers must catch or declare it; it takes a
 * message and an optional cause.
 */
package com.calnotor.spring.starter.nsq.log.exception;

/**
 * 存在异常
 */
public class ExsitException extends Exception {

    public ExsitException(String message) {
        super(message);
    }

    public ExsitException(String message, Throwable cause) {
        super(message, cause);
    }

}
