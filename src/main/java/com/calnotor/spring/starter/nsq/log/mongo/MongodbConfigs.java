/*
 * Builds the MongoDB client, the database name and an optional transaction manager from Spring
 * Boot's spring.data.mongodb properties, and backs off when another
 * AbstractMongoClientConfiguration bean exists. The base class calls configureClientSettings while
 * it assembles the settings that mongoClient hands to createMongoClient. Credentials, the URI and
 * the cluster mode therefore all come from MongoProperties plus the mode property. Setting mode to
 * replset forces replica-set cluster settings and also registers a MongoTransactionManager.
 */
package com.calnotor.spring.starter.nsq.log.mongo;

import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.client.MongoClient;
import com.mongodb.connection.ClusterConnectionMode;
import com.mongodb.connection.ClusterSettings;
import com.mongodb.connection.ClusterType;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.mongo.MongoProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.MongoDatabaseFactory;
import org.springframework.data.mongodb.MongoTransactionManager;
import org.springframework.data.mongodb.config.AbstractMongoClientConfiguration;
import org.springframework.data.mongodb.core.convert.MongoCustomConversions;

/**
 * @description mongodb配置
 */
@Configuration
@EnableConfigurationProperties({MongoProperties.class})
@ConditionalOnMissingBean(AbstractMongoClientConfiguration.class)
public class MongodbConfigs extends AbstractMongoClientConfiguration {

    private static final Logger log = LoggerFactory.getLogger(MongodbConfigs.class);

    @Autowired
    MongoProperties properties;

    // Defaults to single when the property is absent; only the exact value replset changes
    // behaviour.
    @Value("${spring.data.mongodb.mode:single}")
    String mongodbMode;

    @Override
    protected void configureClientSettings(MongoClientSettings.Builder builder) {
        // Credentials are added only when both the username and the authentication database are
        // non-blank. Because applyConnectionString runs afterwards, credentials embedded in the
        // URI replace these.
        if (StringUtils.isNotBlank(properties.getUsername())
                && StringUtils.isNotBlank(properties.getAuthenticationDatabase())) {
            builder.credential(MongoCredential.createCredential(properties.getUsername(), properties.getAuthenticationDatabase(),
                    properties.getPassword()));
        }
        // This lambda runs after applyConnectionString, so in replset mode these replace the
        // cluster values the URI sets.
        builder.applyConnectionString(new ConnectionString(properties.getUri())).applyToClusterSettings((ClusterSettings.Builder clusterBuilder) -> {
            // The comparison is exact and case-sensitive, so REPLSET or a blank value keeps the
            // cluster settings the URI produced.
            if ("replset".equals(mongodbMode)) {
                clusterBuilder.requiredClusterType(ClusterType.REPLICA_SET)
                        .mode(ClusterConnectionMode.MULTIPLE).requiredReplicaSetName(properties.getReplicaSetName());
            }
        });
    }

    // Exposes the client built from these settings as a bean, so injection points receive this
    // configured client.
    @Bean
    public MongoClient mongoClient() {
        return createMongoClient(mongoClientSettings());
    }

    // Registered only when spring.data.mongodb.mode is exactly replset. The @Value default of
    // single does not apply to this condition, so a missing property also skips the bean.
    @ConditionalOnProperty(prefix = "spring.data.mongodb", name = "mode", havingValue = "replset")
    @Bean("mongoTransactionManager")
    public MongoTransactionManager transactionManager(MongoDatabaseFactory dbFactory){
        log.debug("mongoTransactionManager---init");
        return new MongoTransactionManager(dbFactory);
    }

    @Override
    protected String getDatabaseName() {
        // The database property, else the database named in the URI.
        return properties.getMongoClientDatabase();
    }

    @Override
    protected void configureConverters(MongoCustomConversions.MongoConverterConfigurationAdapter converterConfigurationAdapter) {
        // Has the driver encode java.time values with its own codecs rather than Spring's
        // converters, which governs how LocalDateTime fields are written.
        converterConfigurationAdapter.useNativeDriverJavaTimeCodecs();
    }

}
