/*
 * Database-operation failure for MySQL. The message-only, message-and-cause and no-argument
 * constructors fix SQL_CODE with BUSINESS_MYSQL_SUB_CODE, and the no-argument one also uses
 * SQL_MSG as its text. The three-string constructor takes explicit codes, and none carries an
 * NsqOutParams.
 */
package com.calnotor.spring.starter.nsq.log.exception;

import com.calnotor.spring.starter.nsq.log.utils.NsqConstantUtils;

/**
 * 数据库执行异常
 */
public class OptMysqlFailureException extends BaseException {

    private static final long serialVersionUID = 1L;

    public OptMysqlFailureException(String message){
         super(NsqConstantUtils.SQL_CODE,NsqConstantUtils.BUSINESS_MYSQL_SUB_CODE,message);
     }

    public OptMysqlFailureException(String message, Throwable cause) {
        super(NsqConstantUtils.SQL_CODE,NsqConstantUtils.BUSINESS_MYSQL_SUB_CODE,message, cause);
    }

    public OptMysqlFailureException(String code, String subCode, String message){
        super(code, subCode, message);
    }

    public OptMysqlFailureException(){
        super(NsqConstantUtils.SQL_CODE,NsqConstantUtils.BUSINESS_MYSQL_SUB_CODE,NsqConstantUtils.SQL_MSG);
    }

}
