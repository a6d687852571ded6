/*
 * Empty public class with no fields, methods or behavior.
 */
package com.calnotor.spring.starter.nsq.log.service;

public class LogService {
}
