package com.calnotor.spring.starter.nsq.log.exception;

/**
 * 数据库执行异常
 */
public class OptMysqlFailureException extends BaseException {

    private static final long serialVersionUID = 1L;

    /**
     * Same 30000 code as the Mongo variant, so only the sub-code tells MySQL failures apart.
     */
    public OptMysqlFailureException(String message){
         super("30000","BUSINESS.MYSQL_EXCUTE_PROCESS_ERROR",message);
     }

    public OptMysqlFailureException(String message, Throwable cause) {
        super("30000","BUSINESS.MYSQL_EXCUTE_PROCESS_ERROR",message, cause);
    }

    /**
     * Lets callers replace the default code and sub-code.
     */
    public OptMysqlFailureException(String code, String subCode, String message){
        super(code, subCode, message);
    }

    public OptMysqlFailureException(){
        super("30000","BUSINESS.MYSQL_EXCUTE_PROCESS_ERROR","数据库执行异常");
    }

}
