package com.calnotor.spring.starter.nsq.core;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from properties under nsq.
 */
@ConfigurationProperties(prefix = "nsq")
public class NsqProperties {

    /**
     * 是否记录生产的消息
     */
    private Boolean logProduce;

    /**
     * 生产消息记录表的后缀
     */
    private String tableExtName;

    public Boolean getLogProduce() {
        return logProduce;
    }

    public void setLogProduce(Boolean logProduce) {
        this.logProduce = logProduce;
    }

    public String getTableExtName() {
        return tableExtName;
    }

    public void setTableExtName(String tableExtName) {
        this.tableExtName = tableExtName;
    }
}
