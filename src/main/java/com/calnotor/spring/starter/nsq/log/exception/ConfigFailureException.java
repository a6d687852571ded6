/*
 * Unchecked exception that carries only a message and is raised for configuration failures.
 */
package com.calnotor.spring.starter.nsq.log.exception;

/**
 * 配置异常类
 */
public class ConfigFailureException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConfigFailureException(String message){
        super(message);
    }
}
