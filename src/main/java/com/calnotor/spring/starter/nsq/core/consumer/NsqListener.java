/*
 * Marks a method as an NSQ listener for one topic and channel, plus options that name an error
 * handler, decoder and requeue policy as strings. Runtime retention lets these values be read by
 * reflection.
 */
package com.calnotor.spring.starter.nsq.core.consumer;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface NsqListener {

    /**
     * topic has no default, so every use of the annotation must give it.
     */
    String topic();

    String channel() default "default";

    boolean autoFinish() default true;

    String errorHandler() default "";

    String messageDecoder() default "";

    String requeuePolicy() default "";

    int rdy() default 0;

    boolean open() default true;

    int msgType() default 0;

}
