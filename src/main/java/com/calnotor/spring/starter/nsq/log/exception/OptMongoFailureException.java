/*
 * Database-operation failure for MongoDB, built on BaseException. Three of the five constructors
 * fix the code to NsqConstantUtils.SQL_CODE and the sub-code to BUSINESS_MONGODB_SUB_CODE, so
 * callers give only a message, a message and cause, or nothing, in which case SQL_MSG is the text.
 * One constructor lets both codes be chosen, and another carries an NsqOutParams instead of codes.
 */
package com.calnotor.spring.starter.nsq.log.exception;

import com.calnotor.spring.starter.nsq.log.param.NsqOutParams;
import com.calnotor.spring.starter.nsq.log.utils.NsqConstantUtils;

/**
 * 数据库执行异常
 */
public class OptMongoFailureException extends BaseException {

    private static final long serialVersionUID = 1L;

    public OptMongoFailureException(String message){
         super(NsqConstantUtils.SQL_CODE,NsqConstantUtils.BUSINESS_MONGODB_SUB_CODE,message);
     }

    public OptMongoFailureException(String message, Throwable cause) {
        super(NsqConstantUtils.SQL_CODE,NsqConstantUtils.BUSINESS_MONGODB_SUB_CODE,message, cause);
    }

    public OptMongoFailureException(String code, String subCode, String message){
        super(code, subCode, message);
    }

    public OptMongoFailureException(){
        super(NsqConstantUtils.SQL_CODE,NsqConstantUtils.BUSINESS_MONGODB_SUB_CODE,NsqConstantUtils.SQL_MSG);
    }

    public OptMongoFailureException(String message, NsqOutParams nsqOutParams){
        super(message,nsqOutParams);
    }


}
