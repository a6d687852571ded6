package com.calnotor.spring.starter.nsq.log.exception;

import com.calnotor.spring.starter.nsq.log.param.NsqOutParams;

/**
 * 数据库执行异常
 */
public class OptMongoFailureException extends BaseException {

    private static final long serialVersionUID = 1L;

    /**
     * Code 30000 and the MongoDB sub-code are fixed here and in the cause and no-argument forms;
     * the explicit-code and NsqOutParams forms set neither.
     */
    public OptMongoFailureException(String message){
         super("30000","BUSINESS.MONGODB_EXCUTE_PROCESS_ERROR",message);
     }

    public OptMongoFailureException(String message, Throwable cause) {
        super("30000","BUSINESS.MONGODB_EXCUTE_PROCESS_ERROR",message, cause);
    }

    public OptMongoFailureException(String code, String subCode, String message){
        super(code, subCode, message);
    }

    public OptMongoFailureException(){
        super("30000","BUSINESS.MONGODB_EXCUTE_PROCESS_ERROR","数据库执行异常");
    }

    public OptMongoFailureException(String message, NsqOutParams nsqOutParams){
        super(message,nsqOutParams);
    }


}
