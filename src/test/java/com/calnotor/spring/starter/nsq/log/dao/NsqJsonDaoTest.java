/*
 * Tests NsqJsonDao.parseInObject against the in-memory Mongo. A valid body returns NsqInParams,
 * copies partyCode into the out params and stores one document in the topic's params collection.
 * Each of the following is refused with code 20000: a body breaking a constraint, a body that is
 * not JSON or does not map onto NsqInParams, and a reqKey already recorded as successful or
 * waiting. Unparseable bodies are also saved to the topic's error collection.
 */
package com.calnotor.spring.starter.nsq.log.dao;

import com.calnotor.spring.starter.nsq.StarterTest;
import com.calnotor.spring.starter.nsq.log.exception.JsonParseFailureException;
import com.calnotor.spring.starter.nsq.log.exception.ValidJsonFailureException;
import com.calnotor.spring.starter.nsq.log.param.NsqInParams;
import com.calnotor.spring.starter.nsq.log.param.NsqOutParams;

import javax.validation.Validator;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowableOfType;

class NsqJsonDaoTest extends StarterTest {

    /**
     * Builds a valid body around the given reqKey so tests can vary just that field; passing an
     * empty string trips the reqKey constraint.
     */
    static String body(String reqKey) {
        return "{\"partyCode\":\"P1\",\"reqKey\":\"" + reqKey + "\",\"key\":\"k\",\"module\":\"m\","
                + "\"reqTime\":\"2026-12-18 10:00:00\",\"data\":[{\"sku\":\"a\"}]}";
    }

    @Autowired
    NsqJsonDao nsqJsonDao;

    @Autowired
    NsqMongoTemplateDao<?> nsqMongoTemplateDao;

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    Validator validator;

    /**
     * Counts documents by their reqKey field in the named collection, whatever type they were
     * stored as.
     */
    private long count(String collection, String reqKey) {
        return mongoTemplate.count(Query.query(Criteria.where("reqKey").is(reqKey)), Document.class, collection);
    }

    @Test
    void aGoodBodyIsReturnedAndStoredInParams() {
        NsqOutParams outParams = new NsqOutParams();
        NsqInParams<?> inParams = nsqJsonDao.parseInObject(validator, "parse", body("P1|good"), outParams);

        assertThat(inParams.getReqKey()).isEqualTo("P1|good");
        assertThat(inParams.getData()).hasSize(1);
        assertThat(outParams.getPartyCode()).isEqualTo("P1");
        // The params collection is the topic plus _params_nsq, here parse_params_nsq.
        assertThat(count("parse_params_nsq", "P1|good")).isEqualTo(1);
    }

    @Test
    void aBodyBreakingAConstraintIsRefusedWith20000() {
        ValidJsonFailureException e = catchThrowableOfType(
                () -> nsqJsonDao.parseInObject(validator, "parse", body(""), new NsqOutParams()), ValidJsonFailureException.class);

        assertThat(e).hasMessage("reqKey不能为空");
        assertThat(e.getNsqOutParams().getCode()).isEqualTo("20000");
    }

    @Test
    void aBodyThatIsNotJsonOrNotNsqInParamsIsRecordedAndRefusedWith20000() {
        JsonParseFailureException notJson = catchThrowableOfType(
                () -> nsqJsonDao.parseInObject(validator, "unparsed", "not json", new NsqOutParams()), JsonParseFailureException.class);
        assertThat(notJson.getNsqOutParams().getCode()).isEqualTo("20000");
        // Counted before the second call, so at this point only the not-JSON body has been
        // recorded.
        assertThat(mongoTemplate.getCollection("unparsed_error_nsq").countDocuments()).isEqualTo(1);

        // Valid JSON whose reqTime cannot be mapped: parsing fails, yet the reqKey is still
        // recovered into the out params. The body lands in both the topic's error collection and
        // the shared sync error collection.
        String wrongType = "{\"partyCode\":\"P1\",\"reqKey\":\"P1|wrong\",\"reqTime\":\"not a time\"}";
        JsonParseFailureException notInParams = catchThrowableOfType(
                () -> nsqJsonDao.parseInObject(validator, "unparsed", wrongType, new NsqOutParams()), JsonParseFailureException.class);
        assertThat(notInParams.getNsqOutParams().getCode()).isEqualTo("20000");
        assertThat(notInParams.getNsqOutParams().getReqKey()).isEqualTo("P1|wrong");
        assertThat(count("unparsed_error_nsq", "P1|wrong")).isEqualTo(1);
        assertThat(count(NsqMongoTemplateDao.SYNC_ERROR_TABLE_NAME, "P1|wrong")).isEqualTo(1);
    }

    @Test
    void aReqKeyAlreadyInSuccessOrWaitIsRefused() {
        NsqOutParams done = new NsqOutParams();
        done.setReqKey("P1|done");
        // Seeds one reqKey as already successful and another as waiting, both through the DAO with
        // a null first argument.
        nsqMongoTemplateDao.insertSuccess(null, "parse", done);
        NsqOutParams waiting = new NsqOutParams();
        waiting.setReqKey("P1|waiting");
        nsqMongoTemplateDao.insertWaitDispose(null, "parse", waiting);

        for (String reqKey : new String[] {"P1|done", "P1|waiting"}) {
            ValidJsonFailureException e = catchThrowableOfType(
                    () -> nsqJsonDao.parseInObject(validator, "parse", body(reqKey), new NsqOutParams()), ValidJsonFailureException.class);
            assertThat(e.getMessage()).contains("已经消费完成");
            assertThat(e.getNsqOutParams().getCode()).isEqualTo("20000");
            // A refused duplicate must not be stored as new input.
            assertThat(count("parse_params_nsq", reqKey)).isZero();
        }
    }
}
