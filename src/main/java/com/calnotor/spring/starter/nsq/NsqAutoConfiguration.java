/*
 * Wires the starter into a Spring Boot context. It binds the nsq properties and topic exclusions,
 * imports the Mongo configuration and the two logging DAOs, and defines the listener container,
 * the producer template and a named error handler. It is ordered before Spring Boot's two Mongo
 * auto-configurations, so the imported definitions are registered first.
 */
package com.calnotor.spring.starter.nsq;

import com.calnotor.spring.starter.nsq.core.NsqExcludeListeners;
import com.calnotor.spring.starter.nsq.core.NsqProperties;
import com.calnotor.spring.starter.nsq.core.consumer.NsqListenerContainer;
import com.calnotor.spring.starter.nsq.core.producer.NsqTemplate;
import com.calnotor.spring.starter.nsq.log.dao.NsqJsonDao;
import com.calnotor.spring.starter.nsq.log.dao.NsqMongoTemplateDao;
import com.calnotor.spring.starter.nsq.log.handler.NsqErrorHandler;
import com.calnotor.spring.starter.nsq.log.mongo.MongodbConfigs;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * 自动配置：NSQ监听、生产与Mongodb消费记录
 */
@Configuration
@AutoConfigureBefore({MongoAutoConfiguration.class, MongoDataAutoConfiguration.class})
@EnableConfigurationProperties({NsqProperties.class, NsqExcludeListeners.class})
@Import({MongodbConfigs.class, NsqJsonDao.class, NsqMongoTemplateDao.class})
public class NsqAutoConfiguration {

    // Static, so Spring can create this BeanPostProcessor without first instantiating the
    // configuration class; it must exist early to scan every other bean for listener methods.
    @Bean
    public static NsqListenerContainer nsqListenerContainer() {
        return new NsqListenerContainer();
    }

    @Bean
    public NsqTemplate nsqTemplate(NsqProperties nsqProperties) {
        return new NsqTemplate(nsqProperties);
    }

    // The name matters, because listeners point at it with errorHandler = "nsqErrorHandler" and
    // the container resolves it by name at start.
    @Bean("nsqErrorHandler")
    public NsqErrorHandler nsqErrorHandler() {
        return new NsqErrorHandler();
    }
}
