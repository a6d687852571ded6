/*
 * Parses a JSON string into NsqInParams, records it through NsqMongoTemplateDao, and validates it
 * with a javax Validator, filling an NsqOutParams with reqKey, partyCode and a code and message
 * along the way. parseInObject is the entry point and calls validateObject as its last step, which
 * throws ValidationException for the first constraint violation it finds. Every failure path sets
 * a code and message on outParams and then throws an exception that carries the same outParams, so
 * the caller gets the filled-in object whether parsing succeeds or fails.
 */
package com.calnotor.spring.starter.nsq.log.dao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnotor.spring.starter.nsq.log.exception.JsonParseFailureException;
import com.calnotor.spring.starter.nsq.log.exception.OptMongoFailureException;
import com.calnotor.spring.starter.nsq.log.exception.ValidJsonFailureException;
import com.calnotor.spring.starter.nsq.log.param.NsqInParams;
import com.calnotor.spring.starter.nsq.log.param.NsqOutParams;
import com.calnotor.spring.starter.nsq.log.utils.NsqConstantUtils;
import com.calnotor.spring.starter.nsq.log.utils.NsqLoggerUtils;

import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.ValidationException;
import javax.validation.Validator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

@Component
public class NsqJsonDao {

    private static final Logger log = LoggerFactory.getLogger(NsqJsonDao.class);

    @Autowired
    public NsqMongoTemplateDao nsqMongoTemplateDao;

    @Autowired
    public MongoTemplate mongoTemplate;

    /**
     * outParams is changed in place and also carried inside any exception thrown, and topicChannl
     * is passed unchanged to each NsqMongoTemplateDao call.
     */
    public NsqInParams parseInObject(final Validator validator, final String topicChannl, final String jsonParams, final NsqOutParams outParams) throws OptMongoFailureException, ValidJsonFailureException, JsonParseFailureException {
        NsqInParams nsqInParams = null;
        try {
            nsqInParams = JSON.parseObject(jsonParams, NsqInParams.class);
        } catch (Exception e) {
            log.error("JSON数据解析失败", e);
            // Falls back to a generic JSON parse, so reqKey and partyCode can still be recorded
            // when the text is valid JSON that does not map onto NsqInParams.
            try {
                final JSONObject jsonObject = JSON.parseObject(jsonParams);
                outParams.setReqKey(jsonObject.getString("reqKey"));
                outParams.setPartyCode(jsonObject.getString("partyCode"));
            } catch (Exception notJson) {
                // 非JSON入参，reqKey与partyCode留空
            }
            outParams.buildCodeAndMsg(NsqConstantUtils.VALID_PARAMS_CODE, NsqConstantUtils.VALID_PARAMS_MSG);
            // The error record gets null in-params because parsing produced none, and any
            // exception thrown here escapes before the JsonParseFailureException.
            nsqMongoTemplateDao.insertError(null, topicChannl, outParams);
            throw new JsonParseFailureException(e.getMessage(), outParams);
        }
        outParams.build(nsqInParams);
        final String reqKey = nsqInParams.getReqKey();
        try {
            // Takes reqKey and partyCode straight from the raw JSON, after build(nsqInParams) has
            // already run.
            final JSONObject jsonObject = JSON.parseObject(jsonParams);
            outParams.setReqKey(jsonObject.getString("reqKey"));
            outParams.setPartyCode(jsonObject.getString("partyCode"));
            // The insert runs before validation, so input that later fails validation is still
            // stored.
            nsqMongoTemplateDao.insertParamsBeforeValid(topicChannl, nsqInParams);
            NsqLoggerUtils.firstStepLog(log, reqKey, jsonParams);
            // Set before validateObject so that a failure from here on already carries the
            // validation code.
            outParams.buildCodeAndMsg(NsqConstantUtils.VALID_PARAMS_CODE, NsqConstantUtils.VALID_PARAMS_MSG);
            validateObject(validator, nsqInParams);
            return nsqInParams;
        } catch (Exception e) {
            log.error("错误堆栈信息", e);
            NsqLoggerUtils.stepErrorLog(log, reqKey, 6, e.getMessage());
            // ValidationException from validateObject and IllegalArgumentException both become
            // ValidJsonFailureException with the validation code. Anything else, including
            // failures from insertParamsBeforeValid or the logging calls, becomes
            // OptMongoFailureException with the SQL code.
            if (e instanceof ValidationException) {
                outParams.buildCodeAndMsg(NsqConstantUtils.VALID_PARAMS_CODE, NsqConstantUtils.VALID_PARAMS_MSG);
                throw new ValidJsonFailureException(e.getMessage(), outParams);
            } else if (e instanceof IllegalArgumentException) {
                outParams.buildCodeAndMsg(NsqConstantUtils.VALID_PARAMS_CODE, NsqConstantUtils.VALID_PARAMS_MSG);
                throw new ValidJsonFailureException(e.getMessage(), outParams);
            } else {
                outParams.buildCodeAndMsg(NsqConstantUtils.SQL_CODE, NsqConstantUtils.SQL_MSG);
                throw new OptMongoFailureException(e.getMessage(), outParams);
            }
        }
    }

    /**
     * Checks every constraint on t but reports only the message of the first violation the set's
     * iterator returns, so with several violations the set's order decides which one is reported.
     * With no violations the method returns normally.
     */
    public <T> void validateObject(Validator validator, T t) {
        final Set<ConstraintViolation<T>> constraintViolations = validator.validate(t);
        if (!constraintViolations.isEmpty()) {
            final ConstraintViolation<T> constraintViolation = constraintViolations.iterator().next();
            final String message = constraintViolation.getMessage();
            throw new ValidationException(message);
        }
    }
}
