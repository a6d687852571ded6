/*
 * Checks the starter's wiring in two setups. The StarterTest application must bind the fixed and
 * dynamic nsq properties and register the imported Mongo configuration, the DAOs and the named
 * error handler. It must also have exactly one MongoClient, use the database named by property and
 * define no transaction manager. A separate runner in replset mode checks that the client requires
 * the named replica set, that a transaction manager appears, and that the database comes from the
 * URI.
 */
package com.calnotor.spring.starter.nsq;

import com.calnotor.spring.starter.nsq.core.NsqExcludeListeners;
import com.calnotor.spring.starter.nsq.core.NsqProperties;
import com.calnotor.spring.starter.nsq.log.dao.NsqJsonDao;
import com.calnotor.spring.starter.nsq.log.dao.NsqMongoTemplateDao;
import com.calnotor.spring.starter.nsq.log.handler.NsqErrorHandler;
import com.calnotor.spring.starter.nsq.log.mongo.MongodbConfigs;
import com.mongodb.client.MongoClient;
import com.mongodb.connection.ClusterSettings;
import com.mongodb.connection.ClusterType;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.data.mongo.MongoDataAutoConfiguration;
import org.springframework.boot.autoconfigure.mongo.MongoAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.data.mongodb.MongoTransactionManager;
import org.springframework.data.mongodb.core.MongoTemplate;

import static org.assertj.core.api.Assertions.assertThat;

class NsqAutoConfigurationTest extends StarterTest {

    @Autowired
    ApplicationContext context;

    @Test
    void startsWithTheStarterBeansBound() {
        NsqProperties nsqProperties = context.getBean(NsqProperties.class);
        assertThat(nsqProperties.getLogProduce()).isTrue();
        assertThat(nsqProperties.getTableExtName()).isEqualTo("log");
        // The port comes from StarterTest's DynamicPropertySource, not from a fixed value.
        assertThat(nsqProperties.getNsqdAddresses()).containsExactly("127.0.0.1:" + NSQ.tcpPort());
        // Bound from nsq.exclude.consumers.excluded=true, the same entry that keeps the excluded
        // listener from starting.
        assertThat(context.getBean(NsqExcludeListeners.class).getConsumers()).containsEntry("excluded", true);
        assertThat(context.getBean(MongodbConfigs.class)).isNotNull();
        // containsExactly would also fail if another MongoClient bean existed alongside
        // mongoClient.
        assertThat(context.getBeanNamesForType(MongoClient.class)).containsExactly("mongoClient");
        // StarterTest's URI names no database, so "starter" comes from
        // spring.data.mongodb.database.
        assertThat(context.getBean(MongoTemplate.class).getDb().getName()).isEqualTo("starter");
        assertThat(context.getBean(NsqJsonDao.class)).isNotNull();
        assertThat(context.getBean(NsqMongoTemplateDao.class)).isNotNull();
        assertThat(context.getBean("nsqErrorHandler")).isInstanceOf(NsqErrorHandler.class);
        assertThat(context.getBeansOfType(MongoTransactionManager.class)).isEmpty();
    }

    @Test
    void replsetModeRequiresAReplicaSetAndAddsTheTransactionManagerOnTheUrisDatabase() {
        // A fresh runner has none of StarterTest's properties, so nothing sets
        // spring.data.mongodb.database and the name "replset" is taken from the URI path.
        new ApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(NsqAutoConfiguration.class, MongoAutoConfiguration.class,
                        MongoDataAutoConfiguration.class))
                .withPropertyValues("spring.data.mongodb.mode=replset", "spring.data.mongodb.replica-set-name=rs0",
                        "spring.data.mongodb.uri=mongodb://127.0.0.1:" + MONGO.getLocalAddress().getPort() + "/replset")
                .run(replset -> {
                    ClusterSettings settings = replset.getBean(MongoClient.class).getClusterDescription().getClusterSettings();
                    assertThat(settings.getRequiredClusterType()).isEqualTo(ClusterType.REPLICA_SET);
                    assertThat(settings.getRequiredReplicaSetName()).isEqualTo("rs0");
                    assertThat(replset.getBean("mongoTransactionManager")).isInstanceOf(MongoTransactionManager.class);
                    assertThat(replset.getBean(MongoTemplate.class).getDb().getName()).isEqualTo("replset");
                });
    }
}
