/*
 * Checks NsqMongoTemplateDao inside the Spring context of StarterTest, then reads the collections
 * it writes directly through MongoTemplate to see what was stored. Each prefix passed to the DAO
 * gets its own set of collections named by suffixes such as _bean_nsq, _wait_nsq, _success_nsq and
 * _error_nsq, alongside one shared sync-error collection and a _log collection for produced
 * messages. Every test uses its own prefix, so only the shared sync-error collection can carry
 * documents over from other tests. The helpers in and out build parameter objects for a reqKey,
 * and reqKeys lists the stored reqKeys so exact contents and order can be asserted.
 */
package com.calnotor.spring.starter.nsq.log.dao;

import com.alibaba.fastjson.JSON;
import com.calnotor.spring.starter.nsq.StarterTest;
import com.calnotor.spring.starter.nsq.core.NsqProperties;
import com.calnotor.spring.starter.nsq.log.exception.OptMongoFailureException;
import com.calnotor.spring.starter.nsq.log.param.NsqInParams;
import com.calnotor.spring.starter.nsq.log.param.NsqOutParams;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bson.Document;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.index.IndexInfo;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowableOfType;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class NsqMongoTemplateDaoTest extends StarterTest {

    @Autowired
    NsqMongoTemplateDao<Object> nsqMongoTemplateDao;

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    NsqProperties nsqProperties;

    /**
     * Parses the JSON body that NsqJsonDaoTest.body gives for the reqKey, then overwrites key, so
     * a test can send the same reqKey with different content by changing only key.
     */
    static NsqInParams<?> in(String reqKey, String key) {
        NsqInParams<?> inParams = JSON.parseObject(NsqJsonDaoTest.body(reqKey), NsqInParams.class);
        inParams.setKey(key);
        return inParams;
    }

    static NsqOutParams out(String reqKey) {
        NsqOutParams outParams = new NsqOutParams();
        outParams.setReqKey(reqKey);
        return outParams;
    }

    /**
     * The containsExactly checks below rely on findAll returning the documents in the order they
     * were stored.
     */
    private List<String> reqKeys(String collection) {
        return mongoTemplate.findAll(Document.class, collection).stream().map(d -> d.getString("reqKey")).collect(Collectors.toList());
    }

    @Test
    void createMongodbTableMakesTheEightCollectionsWithTheirIndexes() {
        // True means creation succeeded; the loop then expects seven suffixed collections, which
        // with the shared sync-error collection make the eight in the test name.
        assertThat(nsqMongoTemplateDao.createMongodbTable("tables")).isTrue();

        for (String ext : new String[] {"_bean_nsq", "_params_nsq", "_error_nsq", "_wait_nsq", "_success_nsq", "_alert_nsq", "_measure_nsq"}) {
            assertThat(mongoTemplate.collectionExists("tables" + ext)).as(ext).isTrue();
        }
        assertThat(mongoTemplate.collectionExists(NsqMongoTemplateDao.SYNC_ERROR_TABLE_NAME)).isTrue();
        Map<String, IndexInfo> bean = indexes("tables_bean_nsq");
        // The bean collection's key index is unique and the params collection's is not, and params
        // also needs an index whose first field is reqTime.
        assertThat(bean.get("tables_bean_nsq_key").isUnique()).isTrue();
        Map<String, IndexInfo> params = indexes("tables_params_nsq");
        assertThat(params.get("tables_params_nsq_key").isUnique()).isFalse();
        assertThat(params.values()).anyMatch(i -> i.getIndexFields().get(0).getKey().equals("reqTime"));
    }

    @Test
    void aFailedCreationIsTriedAgainByTheNextCaller() {
        // MongoDB does not allow '$' in collection names, so creation fails and returns false
        // instead of throwing.
        assertThat(nsqMongoTemplateDao.createMongodbTable("bad$name")).isFalse();
        // The second call must also return false, and finish within five seconds, so a failed
        // attempt is neither remembered as done nor left blocking the next caller.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThat(nsqMongoTemplateDao.createMongodbTable("bad$name")).isFalse());
    }

    private Map<String, IndexInfo> indexes(String collection) {
        return mongoTemplate.indexOps(collection).getIndexInfo().stream().collect(Collectors.toMap(IndexInfo::getName, i -> i));
    }

    @Test
    void aBeanIsStoredOnceAndOtherContentUnderItsReqKeyIsRefused() {
        nsqMongoTemplateDao.insert("once", in("P1|b1", "k"), out("P1|b1"));
        // Storing the same content again under the same reqKey is accepted without error and adds
        // no second bean.
        nsqMongoTemplateDao.insert("once", in("P1|b1", "k"), out("P1|b1"));
        assertThat(reqKeys("once_bean_nsq")).containsExactly("P1|b1");

        NsqOutParams outParams = out("P1|b1");
        // Same reqKey with key "other" is different content: the exception carries the very
        // outParams passed in, whose code becomes 30000, and its message contains 内容不同.
        OptMongoFailureException e = catchThrowableOfType(
                () -> nsqMongoTemplateDao.insert("once", in("P1|b1", "other"), outParams), OptMongoFailureException.class);
        assertThat(e.getNsqOutParams()).isSameAs(outParams);
        assertThat(outParams.getCode()).isEqualTo("30000");
        assertThat(e.getMessage()).contains("内容不同");
        // The refused insert leaves the first bean as the only one stored.
        assertThat(reqKeys("once_bean_nsq")).containsExactly("P1|b1");
    }

    @Test
    void aReqKeyMovesThroughWaitSuccessAndError() {
        // The sync-error collection is shared by all prefixes, so it is emptied first and the
        // exact three-entry check further down sees only this test's errors.
        mongoTemplate.dropCollection(NsqMongoTemplateDao.SYNC_ERROR_TABLE_NAME);
        assertThat(nsqMongoTemplateDao.createMongodbTable("flow")).isTrue();
        nsqMongoTemplateDao.insertBeanAndWait("flow", in("P1|f1", "k"), out("P1|f1"));
        assertThat(reqKeys("flow_bean_nsq")).containsExactly("P1|f1");
        assertThat(reqKeys("flow_wait_nsq")).containsExactly("P1|f1");

        // Moving P1|f1 to success removes its wait entry; the second success call with the same
        // reqKey still leaves one success document, so success is kept once per reqKey.
        nsqMongoTemplateDao.insertSuccessAndRemoveWait("flow", out("P1|f1"));
        nsqMongoTemplateDao.insertSuccess(null, "flow", out("P1|f1"));
        assertThat(reqKeys("flow_wait_nsq")).isEmpty();
        assertThat(reqKeys("flow_success_nsq")).containsExactly("P1|f1");

        // One call records success for the previous reqKey P1|f0 and stores bean and wait for the
        // new P1|f2, giving success f1, f0 and bean f1, f2.
        nsqMongoTemplateDao.insertSuccessAndBeanAndWait("flow", in("P1|f2", "k"), out("P1|f2"), out("P1|f0"));
        assertThat(reqKeys("flow_success_nsq")).containsExactly("P1|f1", "P1|f0");
        assertThat(reqKeys("flow_bean_nsq")).containsExactly("P1|f1", "P1|f2");
        assertThat(reqKeys("flow_wait_nsq")).containsExactly("P1|f2");

        // Errors are not deduplicated: both f2 errors are kept, and each error is also copied into
        // the sync-error collection, while the wait entry for f2 stays single.
        nsqMongoTemplateDao.insertErrorAndWaitDispose("flow", out("P1|f2"));
        nsqMongoTemplateDao.insertErrorAndWaitDispose("flow", out("P1|f2"));
        nsqMongoTemplateDao.insertError(null, "flow", out("P1|f3"));
        assertThat(reqKeys("flow_error_nsq")).containsExactly("P1|f2", "P1|f2", "P1|f3");
        assertThat(reqKeys(NsqMongoTemplateDao.SYNC_ERROR_TABLE_NAME)).containsExactly("P1|f2", "P1|f2", "P1|f3");
        assertThat(reqKeys("flow_wait_nsq")).containsExactly("P1|f2");

        // deleteWaitDispose takes either the NsqOutParams or the bare reqKey string.
        nsqMongoTemplateDao.deleteWaitDispose(null, "flow", out("P1|f2"));
        assertThat(reqKeys("flow_wait_nsq")).isEmpty();
        nsqMongoTemplateDao.insertWaitDispose(null, "flow", out("P1|f4"));
        nsqMongoTemplateDao.deleteWaitDispose(null, "flow", "P1|f4");
        assertThat(reqKeys("flow_wait_nsq")).isEmpty();
    }

    @Test
    void queriesReturnTheStoredRecordsAndTheOldestBatch() {
        nsqMongoTemplateDao.insertBeanAndWait("query", in("P1|q1", "k"), out("P1|q1"));
        // Wait entries q4, q3, q2 are stored in that order with createDateTime 4, 3 and 2 minutes
        // ago, after q1, which was stored just now.
        for (int i = 4; i >= 2; i--) {
            NsqOutParams outParams = out("P1|q" + i);
            outParams.setCreateDateTime(LocalDateTime.now().minusMinutes(i));
            nsqMongoTemplateDao.insertWaitDispose(null, "query", outParams);
        }

        NsqInParams<?> bean = nsqMongoTemplateDao.findBeanByReqKey("query", "P1|q1", NsqInParams.class);
        assertThat(bean.getKey()).isEqualTo("k");
        // Both wait lists follow stored order, q1 first; the batch of 2 instead takes the oldest
        // by createDateTime, q4 at minus 4 minutes and q3 at minus 3, leaving q2 and the current
        // q1 out.
        assertThat(nsqMongoTemplateDao.findWaitList("query")).extracting(NsqOutParams::getReqKey).containsExactly("P1|q1", "P1|q4", "P1|q3", "P1|q2");
        assertThat(nsqMongoTemplateDao.findWaitReqKeyList("query")).containsExactly("P1|q1", "P1|q4", "P1|q3", "P1|q2");
        assertThat(nsqMongoTemplateDao.findBatchWaitReqKeyList("query", 2)).containsExactly("P1|q4", "P1|q3");
    }

    @Test
    void producedMessagesAreLoggedOnlyWithLogProduceOn() {
        // One overload logs a ready Document and the other builds one from key, prefix and
        // message; both write to the prefix's _log collection.
        nsqMongoTemplateDao.logProduce("produced", new Document("message", "m1"));
        nsqMongoTemplateDao.logProduce("k2", "produced", "m2");
        nsqProperties.setLogProduce(false);
        try {
            nsqMongoTemplateDao.logProduce("produced", new Document("message", "m3"));
            nsqMongoTemplateDao.logProduce("k4", "produced", "m4");
        } finally {
            nsqProperties.setLogProduce(true);
        }

        List<Document> logged = mongoTemplate.findAll(Document.class, "produced_log");
        // Only m1 and m2 were logged; m3 and m4 were skipped while logProduce was off, and the
        // second entry keeps its key k2.
        assertThat(logged).extracting(d -> d.getString("message")).containsExactly("m1", "m2");
        assertThat(logged.get(1).getString("key")).isEqualTo("k2");
    }
}
