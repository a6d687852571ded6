/*
 * Holds the nsq-prefixed settings, bound with relaxed names such as nsq.lookupd-addresses,
 * nsq.nsqd-addresses, nsq.log-produce and nsq.table-ext-name; the listener container reads the
 * lookupd list and the template reads the nsqd list.
 */
package com.calnotor.spring.starter.nsq.core;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Bound from properties under nsq.
 */
@ConfigurationProperties(prefix = "nsq")
public class NsqProperties {

    /**
     * nsqlookupd地址（host:port），消费者使用
     */
    private List<String> lookupdAddresses = new ArrayList<>();

    /**
     * nsqd地址（host:port），生产者使用
     */
    private List<String> nsqdAddresses = new ArrayList<>();

    /**
     * 是否记录生产的消息
     */
    private Boolean logProduce;

    /**
     * 生产消息记录表的后缀
     */
    private String tableExtName;

    public List<String> getLookupdAddresses() {
        return lookupdAddresses;
    }

    /**
     * Entries must be host:port; both users split them at the last colon and parse the rest as the
     * port.
     */
    public void setLookupdAddresses(List<String> lookupdAddresses) {
        this.lookupdAddresses = lookupdAddresses;
    }

    public List<String> getNsqdAddresses() {
        return nsqdAddresses;
    }

    public void setNsqdAddresses(List<String> nsqdAddresses) {
        this.nsqdAddresses = nsqdAddresses;
    }

    public Boolean getLogProduce() {
        return logProduce;
    }

    /**
     * The Boolean stays null when nsq.log-produce is unset, so readers must handle null as well as
     * false.
     */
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
