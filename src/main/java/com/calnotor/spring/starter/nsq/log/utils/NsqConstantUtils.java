/*
 * Shared constant strings: top-level response codes, each paired with a message, plus dotted
 * sub-codes that refine them, exception description texts, and SLF4J templates whose {}
 * placeholders NsqLoggerUtils fills in order. The constants are implicitly public static final, so
 * callers read them without any instance.
 */
package com.calnotor.spring.starter.nsq.log.utils;

/**
 * 常量类
 */
public interface  NsqConstantUtils  {
	
	
	/**
	  *     调用成功的响应码
	  */
    String SUCESS_CODE = "0";
    /**
     * Message paired with SUCESS_CODE; top-level codes are numeric strings, while sub-codes are
     * dotted uppercase strings.
     */
    String SUCESS_MSG = "执行成功";
    /**
      *     调用成功的子响应码
      */
    String SUCESS_SUB_CODE = "RESULT.SUCCESS";
    /**
     * Message paired with SUCESS_SUB_CODE, used when every item succeeded.
     */
    String SUCESS_SUB_MSG = "全部成功";
    
    /**
     *     部分调用成功的子响应码
     */
   String PART_SUCESS_SUB_CODE = "RESULT.PART_SUCCESS";
   /**
    * Message paired with PART_SUCESS_SUB_CODE, for results where only some items succeeded.
    */
   String PART_SUCESS_SUB_MSG = "局部成功";
    /**
      *     入参校验失败的响应码
      */
    String VALID_PARAMS_CODE = "20000";
    /**
     * Message for VALID_PARAMS_CODE; the parse, invalid-field and repeat-send sub-codes below
     * refine it.
     */
    String VALID_PARAMS_MSG = "非法入参";
    /**
      * 参数解析异常
      */
    String PARSE_PARAMS_SUB_CODE = "JSON.PARSE_FILEDS";
    /**
      *     入参校验失败的原因说明:参数不合法
      */
    String VALID_PARAMS_SUB_CODE = "JSON.INVALID_FILEDS";
    /**
     *     重复推送提醒
     */
   String VALID_REPEAT_SUB_CODE = "JSON.REPEAT_SEND";
    /**
      *   数据库执行异常的响应码
      */
    String SQL_CODE = "30000";
    /**
     * Message for SQL_CODE; the MongoDB sub-codes below refine it.
     */
    String SQL_MSG = "数据库执行异常";
    /**
      * 预校验错误响应码
      */
    String BEFOR_VALID_MONGODB_SQL_SUB_CODE = "MONGODB.BEFOR_VALID_MONGODB_ERROR";
    /**
      * 一致执行错误响应码
      */
    String ONE_STEP_MONGODB_SQL_SUB_CODE = "MONGODB.ONE_STEP_MONGODB_ERROR";
    /**
	  * 创建表错误
	  */
	String MONGODB_CREATE_TABLE_SUB_CODE = "MONGODB.CREATE_TABLE_ERROR";
    /**
      *     执行失败的响应码
      */
    String FAILURE_CODE = "10000";
    /**
     * Message for FAILURE_CODE.
     */
    String FAILURE_MSG = "执行失败";
    /**
      *     系统级别故障，需要人工介入的响应码
      */
    String FAILURE_MANUAL_SUB_CODE = "FAILURE.MANUAL_WORK";
    /**
     * Message paired with FAILURE_MANUAL_SUB_CODE.
     */
    String FAILURE_MANUAL_SUB_MSG = "系统依赖故障，需要人工介入";
    /**
      *  服务不可用的响应码
      */
    String SERVICE_CODE = "40000";
    /**
     * Message for SERVICE_CODE, refined by SERVICE_SUB_CODE.
     */
    String SERVICE_MSG = "服务不可用";
    /**
      * 服务不可用的子响应码
      */
    String SERVICE_SUB_CODE = "SERVICE.UNUSABLE_ERROR";
    /**
      * 业务异常的响应码
      */
    String BUSINESS_CODE = "50005";
    /**
     * Message for BUSINESS_CODE.
     */
    String BUSINESS_MSG = "业务错误";
    /**
     * Sub-codes under BUSINESS_CODE have no message constants of their own.
     */
    String BUSINESS_SUB_CODE = "BUSINESS.PROCESS_ERROR";
    String BUSINESS_BLANCE_SUB_CODE = "BUSINESS.BLANCE_ERROR";
    String BUSINESS_THROWABLE_SUB_CODE = "BUSINESS.THROWABLE_ERROR";
    String BUSINESS_MYSQL_SUB_CODE = "BUSINESS.MYSQL_EXCUTE_PROCESS_ERROR";
    String BUSINESS_MONGODB_SUB_CODE = "BUSINESS.MONGODB_EXCUTE_PROCESS_ERROR";
    /** 需要人工介入日志模板  */
    String MANUAL_INTERVENTION_NEED = "需要人工介入---reqKey:{}---异常信息:{}";
    /** 错误堆栈信息  */
    String EXCEPTION_STACK_INFO = "错误堆栈信息";
    /**
     * Plain exception descriptions with no placeholders.
     */
    String EXCEPTION_JSON_PARESE_INFO = "JSON数据解析失败";
    String EXCEPTION_BARCH_INSERT_FAIL = "批量插入失败";
    String EXCEPTION_BARCH_UPDATE_FAIL = "批量更新失败";
    String EXCEPTION_ONE_INSERT_FAIL = "单条插入失败";
    String EXCEPTION_ONE_UPDATE_FAIL = "单条更新失败";
    /** 步骤日志模板  */
    String LOG_STEP_ONE_INFO_TAG = "任务ID:{}---步骤:{}---发送NSQ消息:{}";
    /**
     * Step templates take the task key then the step number; only the step-one, step-five and
     * error templates take a third argument.
     */
    String LOG_STEP_TWO_INFO_TAG = "任务ID:{}---步骤:{}---参数写入Mongodb";
    String LOG_STEP_THREE_INFO_TAG = "任务ID:{}---步骤:{}---fastjson解析开始";
    String LOG_STEP_FOUR_INFO_TAG = "任务ID:{}---步骤:{}---fastjson解析完成";
    String LOG_STEP_FIVE_INFO_TAG = "任务ID:{}---步骤:{}---消费成功";
    /**
     * Filled by stepErrorLog, which passes the step number supplied by the caller.
     */
    String LOG_STEP_ERROR_TAG = "任务ID:{}---步骤:{}---错误信息:{}";

}
