/*
 * Example program: main boots the application with configuration from a classpath folder and
 * publishes each command-line argument to topic "order". It then waits until the listener has
 * processed as many messages as were sent, or about ten seconds pass. onOrder takes one message at
 * a time: it calls createMongodbTable, parses and validates the body, inserts the input, then
 * calls insertSuccess; on a BaseException it hands the out params to the named error handler. main
 * prints each reqKey's outcome and the order_ collections holding it, and exits 1 if any message
 * went unprocessed.
 */
package com.calnotor.spring.starter.nsq.example;

import com.calnotor.spring.starter.nsq.core.consumer.NsqListener;
import com.calnotor.spring.starter.nsq.core.consumer.NsqListenerErrorHandler;
import com.calnotor.spring.starter.nsq.core.producer.NsqTemplate;
import com.calnotor.spring.starter.nsq.log.dao.NsqJsonDao;
import com.calnotor.spring.starter.nsq.log.dao.NsqMongoTemplateDao;
import com.calnotor.spring.starter.nsq.log.exception.BaseException;
import com.calnotor.spring.starter.nsq.log.param.NsqInParams;
import com.calnotor.spring.starter.nsq.log.param.NsqOutParams;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.validation.Validator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

/**
 * Example application using the starter: publishes each argument as one message to topic "order",
 * records its consumption in MongoDB and prints where each reqKey landed.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
public class ExampleApplication {

    private static final String TOPIC = "order";

    /**
     * Written on consumer threads and read by main, hence the copy-on-write list.
     */
    private final List<NsqOutParams> consumed = new CopyOnWriteArrayList<>();

    @Autowired
    NsqJsonDao nsqJsonDao;

    @Autowired
    NsqMongoTemplateDao<?> nsqMongoTemplateDao;

    @Resource(name = "nsqErrorHandler")
    NsqListenerErrorHandler nsqErrorHandler;

    @Autowired
    Validator validator;

    @NsqListener(topic = TOPIC, channel = "example", errorHandler = "nsqErrorHandler", rdy = 1)
    public void onOrder(String body) {
        NsqOutParams outParams = NsqOutParams.create();
        try {
            nsqMongoTemplateDao.createMongodbTable(TOPIC);
            NsqInParams<?> inParams = nsqJsonDao.parseInObject(validator, TOPIC, body, outParams);
            nsqMongoTemplateDao.insert(TOPIC, inParams, outParams);
            nsqMongoTemplateDao.insertSuccess(null, TOPIC, outParams.buildSuccess());
        } catch (BaseException e) {
            // Reached only for BaseException; any other exception reaches the container, which
            // calls the same nsqErrorHandler bean and, since no requeue policy is named, requeues
            // the message.
            nsqErrorHandler.handleError(null, TOPIC, "example", outParams);
        }
        // Added both on success and on a handled refusal, so main counts processed messages, not
        // successful ones.
        consumed.add(outParams);
    }

    public static void main(String[] args) throws InterruptedException {
        ConfigurableApplicationContext context = new SpringApplicationBuilder(ExampleApplication.class)
                .properties("spring.config.location=classpath:/com/calnotor/spring/starter/nsq/example/").run();
        int sent = context.getBean(NsqTemplate.class).execute(producer -> {
            for (String body : args) {
                try {
                    producer.produce(TOPIC, body.getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    throw new IllegalStateException("发送NSQ消息失败", e);
                }
            }
            return args.length;
        });
        ExampleApplication example = context.getBean(ExampleApplication.class);
        for (int i = 0; i < 100 && example.consumed.size() < sent; i++) {
            Thread.sleep(100);
        }
        MongoTemplate mongoTemplate = context.getBean(MongoTemplate.class);
        System.out.println("sent " + sent + ", consumed " + example.consumed.size());
        for (NsqOutParams outParams : example.consumed) {
            Query byReqKey = Query.query(Criteria.where(NsqMongoTemplateDao.REQ_KEY_NAME).is(outParams.getReqKey()));
            // A TreeSet sorts the names for stable output; only this topic's collections that
            // contain the reqKey are kept, such as order_params_nsq.
            String collections = new TreeSet<>(mongoTemplate.getCollectionNames()).stream()
                    .filter(name -> name.startsWith(TOPIC + "_") && mongoTemplate.exists(byReqKey, name))
                    .collect(Collectors.joining(", "));
            // Code "0" is reported as success; any other code is printed with its message.
            String result = "0".equals(outParams.getCode()) ? "stored and consumed"
                    : "refused with code " + outParams.getCode() + " (" + outParams.getMsg() + ")";
            System.out.println("reqKey [" + outParams.getReqKey() + "]: " + result + "; in " + collections);
        }
        context.close();
        // Exit status 0 only when every sent message was processed before polling gave up.
        System.exit(example.consumed.size() == sent ? 0 : 1);
    }
}
