/*
 * Stores message-queue request and response records in MongoDB, in collections named by a method
 * prefix plus a fixed suffix (bean, params, error, wait, success, alert, measure), plus one
 * merge-error collection shared by all methods. Before a method's records are written,
 * createMongodbTable creates its collections and reqKey indexes; threads coordinate through the
 * static METHOD_BEGIN and METHOD_END sets. The insert helpers look up the reqKey before writing,
 * and then reject a conflict, skip an existing record or write anyway. The combined operations run
 * their steps through mongodbTransactional, which opens a session transaction unless the client is
 * in SINGLE connection mode; in that mode the session is null and each helper falls back to plain
 * MongoTemplate calls. The logProduce methods save produced messages to a topic-named collection,
 * but only when the logProduce property is true.
 */
package com.calnotor.spring.starter.nsq.log.dao;

import com.calnotor.spring.starter.nsq.core.NsqProperties;
import com.calnotor.spring.starter.nsq.log.exception.OptMongoFailureException;
import com.calnotor.spring.starter.nsq.log.param.NsqInParams;
import com.calnotor.spring.starter.nsq.log.param.NsqOutParams;
import com.calnotor.spring.starter.nsq.log.utils.NsqConstantUtils;
import com.calnotor.spring.starter.nsq.log.utils.NsqLoggerUtils;
import com.mongodb.client.ClientSession;
import com.mongodb.client.MongoClient;
import com.mongodb.connection.ClusterConnectionMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import lombok.Data;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.index.Index;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 *
 * Mongodb数据操作
 *
 */
@Component
public class NsqMongoTemplateDao<T> {

    private static final Logger log = LoggerFactory.getLogger(NsqMongoTemplateDao.class);

    /**
     * Methods whose collection setup a thread has claimed; as a concurrent key set, add is atomic,
     * so only one thread at a time wins the claim for a method.
     */
    public static final Set<String> METHOD_BEGIN = ConcurrentHashMap.newKeySet();
    /**
     * Methods whose collections all exist; threads that lost the claim poll this set until the
     * method appears.
     */
    public static final Set<String> METHOD_END = ConcurrentHashMap.newKeySet();
    /**
     * Appended to a collection name to name its reqKey index, so collection "order_bean_nsq" gets
     * index "order_bean_nsq_key".
     */
    public static final String KEY_EXT_NAME = "_key";
    /**
     * Collection suffixes: a collection name is the method plus a suffix, so method "order" with
     * "_wait_nsq" gives "order_wait_nsq".
     */
    public static final String PARAMS_EXT_NAME = "_params_nsq";
    public static final String BEAN_EXT_NAME = "_bean_nsq";
    public static final String ERROR_EXT_NAME = "_error_nsq";
    public static final String WAIT_EXT_NAME = "_wait_nsq";
    public static final String SUCCESS_EXT_NAME = "_success_nsq";
    public static final String ALERT_EXT_NAME = "_alert_nsq";
    public static final String MEASURE_EXT_NAME = "_measure_nsq";
    /**
     * Field used by every reqKey lookup and delete here, and indexed in each collection this class
     * creates.
     */
    public static final String REQ_KEY_NAME = "reqKey";
    public static final String REQ_KEY_SYMBOL = "|";
    /**
     * Shared collection that receives a copy of each error record, whatever the method.
     */
    public static final String SYNC_ERROR_TABLE_NAME = "omdmain_nsq_merge_error_nsq";
    /**
     * Params records also get a descending index on this field.
     */
    public static final String PARAMS_FIELD_REQTIME = "reqTime";

    @Autowired
    MongoTemplate mongoTemplate;

    /**
     * Used only to check the cluster connection mode and to open sessions; all reads and writes go
     * through mongoTemplate.
     */
    @Autowired
    MongoClient mongoClient;
    @Resource
    private ConfigurableEnvironment environment;

    @Resource
    private NsqProperties nsqProperties;

   /**
    * Logs step two and writes the bean record. Any exception, including the Assert failure for a
    * conflicting duplicate, is logged as a step-2 error. Its message is written into outParams
    * with SQL_CODE and then rethrown inside OptMongoFailureException, so the caller receives the
    * filled response.
    */
   public <T> void insert(String method, NsqInParams<T> inParams, NsqOutParams outParams) throws OptMongoFailureException{
       String reqKey = inParams.getReqKey();
       try{
           NsqLoggerUtils.secondStepLog(log, reqKey);
           this.insertBeanWithValid(method, inParams);
       }catch (Exception e){
           log.error("写入Mongodb错误信息", e);
           NsqLoggerUtils.stepErrorLog(log, reqKey, 2, e.getMessage());
           outParams.buildCodeAndMsg(NsqConstantUtils.SQL_CODE, e.getMessage());
           throw new OptMongoFailureException(e.getMessage(), outParams);
       }
   }

    /**
     * Makes repeated bean writes idempotent. The existing record is read back as the runtime class
     * of inParams. Equal content passes and writes nothing. Different content makes Assert.isTrue
     * throw IllegalArgumentException. The record is inserted only when no record with that reqKey
     * exists.
     */
    public <T> void insertBeanWithValid(String method, NsqInParams<T> inParams){
        String tableName = this.bulidTableName(method, BEAN_EXT_NAME);
        String reqKey = inParams.getReqKey();
        NsqInParams<T> oldInParams = this.mongoTemplate.findOne(Query.query(Criteria.where(REQ_KEY_NAME).is(reqKey)), inParams.getClass(), tableName);
        if(null != oldInParams){
            // What counts as the same content is decided by NsqInParams.equals.
            boolean beanBlanceValid = oldInParams.equals(inParams);
            Assert.isTrue(beanBlanceValid, String.format("partyCode|reqKey:%1$s--reqKey重复，内容不同，拒绝接收，请检查数据唯一性！！！", reqKey));
        }else {
            this.mongoTemplate.insert(inParams, tableName);
        }
    }

    /**
     * session 为空时按照普通模式否则按照事物模式
     * @param session
     * @param method
     * @param inParams
     * @param <T>
     */
    public <T> void insertNewBean(ClientSession session, String method, NsqInParams<T> inParams){
        String tableName = this.bulidTableName(method, BEAN_EXT_NAME);
        // Unlike insertBeanWithValid there is no duplicate lookup; with a session the insert joins
        // that session's transaction and commits or aborts with it.
        if(null == session){
            this.mongoTemplate.insert(inParams, tableName);
        }else {
            mongoTemplate.withSession(session).insert(inParams, tableName);
        }
    }

    /**
     * Returns true once the method's collections are ready, whether this thread created them or
     * waited for another thread to finish. Returns false when creation throws or a waiting thread
     * is interrupted.
     */
    public boolean createMongodbTable(String method){
        boolean endTag = false;
        // Set.add returns true only for the first caller per method in this JVM, or the first after
        // a failed creation, so one thread creates the collections; the others go to the wait loop.
        if(METHOD_BEGIN.add(method)){
            // 创建mongodb表
            String mergeErrorTableName = SYNC_ERROR_TABLE_NAME;

            // Maps each collection to whether its reqKey index is unique: bean, wait, success and
            // measure are unique, while params, error, alert and the shared merge-error table
            // allow repeated reqKeys.
            Map<String, Boolean> kv = new HashMap<>();
            kv.put(mergeErrorTableName, false);
            String beanTableName = this.initTableName(method, BEAN_EXT_NAME);
            kv.put(beanTableName, true);
            String paramsTableName = this.initTableName(method, PARAMS_EXT_NAME);
            kv.put(paramsTableName, false);
            String errorTableName = this.initTableName(method, ERROR_EXT_NAME);
            kv.put(errorTableName, false);
            String waitTableName = this.initTableName(method, WAIT_EXT_NAME);
            kv.put(waitTableName, true);
            String successTableName = this.initTableName(method, SUCCESS_EXT_NAME);
            kv.put(successTableName, true);
            String alertTableName = this.initTableName(method, ALERT_EXT_NAME);
            kv.put(alertTableName, false);
            String measureTableName = this.initTableName(method, MEASURE_EXT_NAME);
            kv.put(measureTableName, true);
            List<String> tableNames = new ArrayList<>();
            tableNames.add(beanTableName);
            tableNames.add(paramsTableName);
            tableNames.add(errorTableName);
            tableNames.add(waitTableName);
            tableNames.add(successTableName);
            tableNames.add(alertTableName);
            tableNames.add(measureTableName);
            tableNames.add(mergeErrorTableName);
            for(String tableName : tableNames){
                try{
                    boolean exsits = this.mongoTemplate.collectionExists(tableName);
                    // Every pass that does not throw leaves endTag true, whether the collection
                    // already existed or was just created, so completing the loop always marks the
                    // method finished.
                    endTag = exsits;
                    if(!exsits){
                        // Indexes are built only together with a newly created collection; a
                        // collection that already exists is left with whatever indexes it has.
                        this.mongoTemplate.createCollection(tableName);
                        // 创建REQ_KEY_NAME索引
                        this.createIndex(tableName, REQ_KEY_NAME, kv.get(tableName), Sort.Direction.ASC);
                        // 在创建参数表时，创建 reqTime 字段索引
                        if(tableName.endsWith(PARAMS_EXT_NAME)){
                            this.createFiledIndex(tableName, PARAMS_FIELD_REQTIME, Sort.Direction.DESC);
                        }
                        // 标记索引需要创建的表索引已经创建完成
                        endTag = true;
                    }
                }catch (Throwable e){
                    log.error("错误堆栈信息", e);
                    // On failure the method leaves METHOD_BEGIN, so the next caller for it tries
                    // again and marks it finished for the callers waiting in the loop below.
                    METHOD_BEGIN.remove(method);
                    return false;
                }

            }
            // 创建完成后添加完成标记
            if(endTag) METHOD_END.add(method);

        }else{
            // Polls METHOD_END every 10 seconds for the first 19 checks, then every minute with an
            // error log, until the creating thread marks the method finished or this thread is
            // interrupted.
            int i = 0;
            while(true){
                if(!METHOD_END.contains(method)){
                    // Checks 1 to 19 each sleep 10 seconds, about 190 seconds in all; every later
                    // check sleeps one minute and logs an error, with no upper limit.
                    if(++i < 20){
                        try {
                            // 10秒钟重新循环一次
                            TimeUnit.SECONDS.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            // Restores the interrupt flag so the caller can still see the
                            // interrupt, then reports failure.
                            Thread.currentThread().interrupt();
                            return false;
                        }
                        log.info(method + "等待mongodb表状态初始化！！！");
                    }else{
                        try {
                            // 休眠1分钟
                            TimeUnit.MINUTES.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Thread.currentThread().interrupt();
                            return false;
                        }
                        // 超过等待次数后仍未完成，初始化mongodb表失败
                        log.error(method + "mongodb创建表失败，请检查mongodb数据库运行是否正常，！！！");
                    }
                }else{
                    // Another thread has finished setup for this method, so the method falls
                    // through and returns true.
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Builds an index named after the collection. When unique is set, MongoDB rejects a second
     * document with the same key value. ensureIndex creates the index only if it is not already
     * there.
     */
    private void createIndex(String tableName, String key, boolean isUnique, Sort.Direction direction){
        String indexName = tableName + KEY_EXT_NAME;
        Index index = new Index().on(key, direction).named(indexName);
        if(isUnique){
            index.unique();
        }
        this.mongoTemplate.indexOps(tableName).ensureIndex(index);
    }

    private void createFiledIndex(String tableName, String fieldName, Sort.Direction sort){
        // No name is given, so MongoDB uses its default index name built from field and direction,
        // such as "reqTime_-1".
        Index index = new Index().on(fieldName, sort);
        this.mongoTemplate.indexOps(tableName).ensureIndex(index);
    }

    /**
     * Rejects a reqKey already present in the success or wait collection by throwing
     * IllegalArgumentException. Otherwise it inserts with no further check; the params index is
     * not unique, so the same reqKey can be recorded many times.
     */
    public void insertParamsBeforeValid(String method, NsqInParams nsqInParams){
        // 校验该数据是否已经被消费完成
        boolean isConsumed = this.isConsumed(method, nsqInParams);
        Assert.isTrue(!isConsumed, String.format("partyCode|reqKey:%1$s--reqKey已经消费完成，拒绝重复发送，请检查全局唯一！！！", nsqInParams.getReqKey()));
        String tableName = this.bulidTableName(method, PARAMS_EXT_NAME);
        this.mongoTemplate.insert(nsqInParams, tableName);
    }

    /**
     * Writes the full response to the method's error collection and a property copy of it to the
     * shared merge-error collection. With a session, both writes commit or abort together. Neither
     * write checks for an existing reqKey.
     */
    public void insertError(ClientSession session, String method, NsqOutParams outParams){
        String tableName = this.bulidTableName(method, ERROR_EXT_NAME);
        NsqOutParams baseOutParams = new NsqOutParams();
        BeanUtils.copyProperties(outParams, baseOutParams);
        if(null == session){
            this.mongoTemplate.insert(outParams, tableName);
            this.mongoTemplate.insert(baseOutParams, SYNC_ERROR_TABLE_NAME);
        }else {
            mongoTemplate.withSession(session).insert(outParams, tableName);
            mongoTemplate.withSession(session).insert(baseOutParams, SYNC_ERROR_TABLE_NAME);
        }
    }

    /**
     * 校验是否被消费完成
     *
     * 从success表和wait表中按照reqKey进行查找，如果查询不等于空，则不正常
     * @param method
     * @param nsqInParams
     * @return
     */
    private boolean isConsumed(String method, NsqInParams nsqInParams){
        String tableName = this.bulidTableName(method, SUCCESS_EXT_NAME);
        String reqKey = nsqInParams.getReqKey();
        NsqOutParams outParams = this.mongoTemplate.findOne(Query.query(Criteria.where(REQ_KEY_NAME).is(reqKey)), NsqOutParams.class, tableName);
        // Success is checked first; a hit in either collection counts as consumed, and only a miss
        // in both returns false.
        if(null != outParams) return true;
        tableName = this.bulidTableName(method, WAIT_EXT_NAME);
        outParams = this.mongoTemplate.findOne(Query.query(Criteria.where(REQ_KEY_NAME).is(reqKey)), NsqOutParams.class, tableName);
        if(null != outParams) return true;
        return false;
    }

    /**
     * 插入成功
     * @param method
     * @param outParams
     */
    public void insertSuccess(ClientSession session, String method, NsqOutParams outParams){
        // Goes through the private insert helper, so a reqKey that is already in the success
        // collection is skipped without error.
        this.insert(session, method, outParams, SUCCESS_EXT_NAME);
    }

    /**
     * 插入待处理记录
     * @param method
     * @param outParams
     */
    public void insertWaitDispose(ClientSession session, String method, NsqOutParams outParams){
        // Same skip rule: a reqKey that is already waiting keeps its first wait record and no
        // second one is written.
        this.insert(session, method, outParams, WAIT_EXT_NAME);
    }

    public void deleteWaitDispose(ClientSession session, String method, NsqOutParams outParams){
        String tableName = this.bulidTableName(method, WAIT_EXT_NAME);
        if(null == session){
            // remove deletes every wait document that matches the reqKey, not just the first.
            mongoTemplate.remove(Query.query(Criteria.where(REQ_KEY_NAME).is(outParams.getReqKey())), tableName);
        }else {
            mongoTemplate.withSession(session).remove(Query.query(Criteria.where(REQ_KEY_NAME).is(outParams.getReqKey())), tableName);
        }
    }

    /**
     *  提供删除wait表数据的方法，不是出参类型的删除
     * @param session
     * @param method
     * @param reqKey
     */
    public void deleteWaitDispose(ClientSession session, String method, String reqKey){
        String tableName = this.bulidTableName(method, WAIT_EXT_NAME);
        log.info("开始删除wait表...");
        if(null == session){
            mongoTemplate.remove(Query.query(Criteria.where(REQ_KEY_NAME).is(reqKey)), tableName);
            log.info("删除wait表成功--reqKey=[{}],method=[{}]", reqKey, method);
        }else {
            mongoTemplate.withSession(session).remove(Query.query(Criteria.where(REQ_KEY_NAME).is(reqKey)), tableName);
            log.info("事务删除wait表成功--reqKey=[{}],method=[{}]", reqKey, method);
        }
    }

    /**
     * When a session is given the check runs inside it, so a transaction sees the writes made
     * earlier in that same transaction.
     */
    private boolean existsMongodbData(ClientSession session, String reqKey, String tableName){
        Query query = Query.query(Criteria.where(REQ_KEY_NAME).is(reqKey));
        if(null == session) return this.mongoTemplate.exists(query, tableName);
        return this.mongoTemplate.withSession(session).exists(query, tableName);
    }

    /**
     * Check-then-write helper: when a record with the reqKey already exists the call does nothing
     * and reports nothing.
     */
    private void insert(ClientSession session, String method, NsqOutParams outParams, String extName){
        String tableName = this.bulidTableName(method, extName);
        // 查询该记录是否存在，如果不存在则可以进行保存操作,这一步也就是一个校验操作
        boolean exists = existsMongodbData(session, outParams.getReqKey(), tableName);
        if (!exists) {
            if(null == session){
                this.mongoTemplate.insert(outParams, tableName);
            }else {
                this.mongoTemplate.withSession(session).insert(outParams, tableName);
            }
        }
    }

    /**
     * Plain concatenation of method and suffix, e.g. "order" and "_success_nsq" give
     * "order_success_nsq"; initTableName builds names the same way.
     */
    private String bulidTableName(String method, String extName){
        StringBuilder sb = new StringBuilder(method);
        return sb.append(extName).toString();
    }

    private String initTableName(String extPrefix, String extName){
        StringBuilder sb = new StringBuilder(extPrefix);
        return sb.append(extName).toString();
    }

    /**
     * 在bean表中根据reqKey中查询数据
     * @param reqKey
     * @return
     */
    public <T extends NsqInParams> T findBeanByReqKey(String method, String reqKey, Class<T> tClass){
        String tableName = this.bulidTableName(method, BEAN_EXT_NAME);
        // Returns null when no bean record has the reqKey; the document is mapped into the class
        // the caller supplies.
        return this.mongoTemplate.findOne(Query.query(Criteria.where(REQ_KEY_NAME).is(reqKey)), tClass, tableName);
    }

    /**
     * 查询所有等待执行的
     * @param method
     * @return
     */
    public List<NsqOutParams> findWaitList(String method) {
        String tableName = this.bulidTableName(method, WAIT_EXT_NAME);
        // Loads the entire wait collection into memory.
        return this.mongoTemplate.findAll(NsqOutParams.class, tableName);
    }

    /**
     * 查询所有等待执行的reqKey
     * @param method
     * @return
     */
    public List<String> findWaitReqKeyList(String method) {
        // The reqKeys keep the order in which findAll returned the wait records.
        List<NsqOutParams> outParamsList = this.findWaitList(method);
        List<String> reqKeys = new ArrayList<>();
        for(NsqOutParams o : outParamsList){
            reqKeys.add(o.getReqKey());
        }
        return reqKeys;
    }

    /**
     * 查询批量的wait reqkey
     *
     * @param method
     * @param batchSize
     * @return
     */
    public List<String> findBatchWaitReqKeyList(String method, int batchSize) {
        String tableName = this.bulidTableName(method, WAIT_EXT_NAME);
        Query query = new Query();
        // Oldest wait records first by createDateTime; a batchSize of 0 sets no limit in MongoDB and
        // returns the whole table.
        query.with(Sort.by(Sort.Order.asc("createDateTime")));
        query.limit(batchSize);
        List<NsqOutParams> outParamsList = this.mongoTemplate.find(query, NsqOutParams.class, tableName);
        // Only the reqKey of each record is kept, in the sorted order.
        return outParamsList.stream().map(c -> c.getReqKey()).collect(Collectors.toList());
    }

    private <T> MPage<T> wrap(PageImpl<T> tPageImpl){
        // Copies the page content, total element count and total page count into the simpler MPage
        // form.
        return new MPage<>(tPageImpl.getContent(), tPageImpl.getTotalElements(), tPageImpl.getTotalPages());
    }

    /**
     * A unit of work that is given either an open session or null; it has to pass that session on
     * to the helpers so that its writes join the transaction.
     */
    public interface CallBack{
        void execute(ClientSession session);
    }

    @Data
    public static class MPage<T>{
        List<T> content;
        long total;
        long totalPage;

        public MPage(List<T> content, long total, long totalPage){
            this.content = content;
            this.total = total;
            this.totalPage = totalPage;
        }
    }

    /**
     * 正常成功：
     * 第一步：向bean表中插入
     * 第二步：向wait表中插入
     * @param method
     * @param inParams
     * @param outParams
     */
    public <T> void insertBeanAndWait(String method, NsqInParams<T> inParams, NsqOutParams outParams){
        // The bean insert has no duplicate check, while the wait insert skips a reqKey that is
        // already waiting. Inside a transaction, a failure in either step aborts both.
        this.mongodbTransactional(new CallBack() {
            @Override
            public void execute(ClientSession session) {
                insertNewBean(session, method, inParams);
                insertWaitDispose(session, method, outParams);
            }
        });
    }

    /**
     * 第一步：向success表中插入旧的出参数据
     * 第二步：向bean表中插入新的bean数据，
     * 第三步：向wait表中插入新的待执行数据
     * @param method
     * @param inParams
     * @param outParams
     */
    public <T> void insertSuccessAndBeanAndWait(String method, NsqInParams<T> inParams, NsqOutParams outParams, NsqOutParams oldOutParams){
        // The old response goes to the success collection and the new response to the wait
        // collection. Both of those writes skip reqKeys already present; the bean insert does not.
        this.mongodbTransactional(new CallBack() {
            @Override
            public void execute(ClientSession session) {
                insertSuccess(session, method, oldOutParams);
                insertNewBean(session, method, inParams);
                insertWaitDispose(session, method, outParams);
            }
        });
    }

    /**
     * 正常执行成功
     * 第一步：删除wait表
     * 第二步：向success表中插入数据
     * @param method
     * @param outParams
     */
    public void insertSuccessAndRemoveWait(String method, NsqOutParams outParams){
        this.mongodbTransactional(new CallBack() {
            @Override
            public void execute(ClientSession session) {
                // Inside a transaction the delete and the success insert commit together. In
                // SINGLE mode they are separate writes, so if the success insert throws, the wait
                // record has already been removed.
                deleteWaitDispose(session, method, outParams.getReqKey());
                insertSuccess(session, method, outParams);
            }
        });
    }

    /**
     * 正常执行失败
     * 第一步：向error表中插入错误数据
     * 第二步：向wait表中插入新的待执行数据
     * @param method
     * @param outParams
     */
    public void insertErrorAndWaitDispose(String method, NsqOutParams outParams){
        this.mongodbTransactional(new CallBack() {
            @Override
            public void execute(ClientSession session) {
                // The error record is always added, but the wait insert is skipped when the reqKey
                // is already waiting, so a repeated failure adds another error and keeps the
                // existing wait record.
                insertError(session, method, outParams);
                insertWaitDispose(session, method, outParams);
            }
        });
    }

    /**
     * Mongodb操作事物
     * @param callBack
     */
    private void mongodbTransactional(CallBack callBack){
        // In SINGLE connection mode the callback runs with a null session, so each helper writes
        // directly with no transaction around the steps.
        if(!mongoClient.getClusterDescription().getConnectionMode().equals(ClusterConnectionMode.SINGLE)){
            try (ClientSession session = mongoClient.startSession()) {
                session.startTransaction();
                try {
                    callBack.execute(session);
                    session.commitTransaction();
                } catch (Exception e) {
                    log.error("Mongodb事务失败错误信息", e);
                    session.abortTransaction();
                    // This rethrow compiles without a throws clause because execute declares no
                    // checked exceptions, so e can only be unchecked; the caller sees the original
                    // exception after the abort.
                    throw e;
                } finally {
                    session.close();
                }
            }
        }else{
            callBack.execute(null);
        }
    }

    /**
     * Does nothing unless the logProduce property is true; a null value counts as off. The object
     * is saved to the collection topic + "_" + tableExtName, so topic "order" with extension "log"
     * gives "order_log". save inserts the object or replaces it by id.
     */
    public void logProduce(String topic, T t) {
        Boolean logProduce = nsqProperties.getLogProduce();
        if(Objects.isNull(logProduce)||!logProduce){
            return;
        }
        String tableNameExtName = nsqProperties.getTableExtName();
        mongoTemplate.save(t,topic+"_"+tableNameExtName);
    }

    /**
     * Builds a document from the message and, when the key is neither null nor empty, the key. It
     * is saved to the same topic-based collection name as the other logProduce method, under the
     * same property switch.
     */
    public void logProduce(String key, String topic, String message) {
        Boolean logProduce = nsqProperties.getLogProduce();
        if(Objects.isNull(logProduce)||!logProduce){
            return;
        }
        String tableNameExtName = nsqProperties.getTableExtName();
        Map<String,String> map = new HashMap<>();
        if(!StringUtils.isEmpty(key)){
            map.put("key",key);
        }
        map.put("message",message);
        mongoTemplate.save(map,topic+"_"+tableNameExtName);
    }
}
