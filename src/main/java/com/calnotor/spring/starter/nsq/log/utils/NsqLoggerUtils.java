/*
 * Wraps the caller's SLF4J logger to write the five numbered processing steps and step errors with
 * the templates from NsqConstantUtils. Payload text is masked with a fixed placeholder at the
 * normal level and written in full only when debug is enabled.
 */
package com.calnotor.spring.starter.nsq.log.utils;

import org.slf4j.Logger;

/**
 * log工具类（封装）
 * */
public class NsqLoggerUtils {

	/**
	 * Throwing here stops any instance being made, even by reflection.
	 */
	private NsqLoggerUtils(){
		throw new IllegalStateException("Utility class");
	}
	
	/** 屏蔽字段  */
	private static String ignore = "屏蔽";
	
	/** 
	  * 发送NSQ消息
	  */
	public static void firstStepLog(Logger log, String reqKey, String info){
		
		// Logs the placeholder instead of info, so the payload stays out of info-level output.
		log.info(NsqConstantUtils.LOG_STEP_ONE_INFO_TAG, reqKey,1,ignore);
		// The full payload is logged only at debug level, after the masked line.
		if(log.isDebugEnabled()){
			log.debug(NsqConstantUtils.LOG_STEP_ONE_INFO_TAG, reqKey,1,info);
		}
	}
	
	/** 
	  * 保存参数到Mongodb
    */
	public static void secondStepLog(Logger log, String reqKey){
		
		// Step number is fixed; this template has no payload slot.
		log.info(NsqConstantUtils.LOG_STEP_TWO_INFO_TAG,reqKey,2);
	}
	
	/** 
	  * fastjson解析参数开始
    */
	public static void thirdStepLog(Logger log, String reqKey){
		
		log.info(NsqConstantUtils.LOG_STEP_THREE_INFO_TAG,reqKey,3);
	}
	
	/** 
	  * fastjson解析参数完成
    */
	public static void fourthStepLog(Logger log, String reqKey){
		
		log.info(NsqConstantUtils.LOG_STEP_FOUR_INFO_TAG,reqKey,4);
	}
	
	/** 
	  * 消费成功
   */
	public static void fifthStepLog(Logger log, String reqKey, String info){
		
		// Same masking as step one.
		log.info(NsqConstantUtils.LOG_STEP_FIVE_INFO_TAG,reqKey,5,ignore);
		if(log.isDebugEnabled()){
			log.debug(NsqConstantUtils.LOG_STEP_FIVE_INFO_TAG,reqKey,5,info);
		}
		
	}
	
	/** 
	  * 步骤异常
   */
	public static void stepErrorLog(Logger log, String reqKey, int stepNum, String info){
		
		// The masked line is always written at error level.
		log.error(NsqConstantUtils.LOG_STEP_ERROR_TAG,reqKey,stepNum,ignore);
		if(log.isDebugEnabled()){
			// The unmasked info is also written at error level, but only when debug is enabled.
			log.error(NsqConstantUtils.LOG_STEP_ERROR_TAG,reqKey,stepNum,info);
		}
		
	}
	
}
