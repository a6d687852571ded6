/*
 * Producer-package constants with the same seconds unit and 3600 delay cap.
 */
package com.calnotor.spring.starter.nsq.core.producer;

import java.util.concurrent.TimeUnit;

public class NsqConstant {
    public static final TimeUnit TIME_UNIT = TimeUnit.SECONDS;
    public static final int MAX_REQUEUE_DELAY = 3600;
}
