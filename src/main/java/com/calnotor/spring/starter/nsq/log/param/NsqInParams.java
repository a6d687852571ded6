/*
 * Generic request envelope for an NSQ message: identifying strings, a module, a request time and a
 * list of business data items. equals and hashCode use only partyCode, reqKey, key and reqTime, so
 * two envelopes that differ only in module, data or createDateTime count as the same request.
 * build copies reqTime and partyCode from an earlier envelope onto this one and restamps its
 * creation time.
 */
package com.calnotor.spring.starter.nsq.log.param;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

public class NsqInParams<T> implements Serializable {

    /**
     * These constraints are declarative and take effect only when a Bean Validation validator
     * checks the object. data must hold 1 to 20 items, and reqTime is read and written as
     * yyyy-MM-dd HH:mm:ss.
     */
    @NotEmpty(message = "partyCode不能为空")
    private String partyCode;

    /**
     * 请求Key
     */
    @NotEmpty(message = "reqKey不能为空")
    private String reqKey;

    /**
     * 关键字
     */
    @NotEmpty(message = "key不能为空")
    private String key;

    /**
     * 模块标识
     */
    @NotEmpty(message = "module不能为空")
    private String module;

    /**
     * 请求时间
     */
    @NotNull(message = "reqTime不能为空")
    @JsonFormat(timezone = "GMT+8",pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime reqTime;

    /**
     * 业务Data
     */
    @NotEmpty(message = "data消息体不能为空")
    @Size(min = 1, max = 20, message = "data的Size在[1,20]")
    public List<T> data ;

    /**
     * Stamped when the object is constructed, unless a setter or a deserialized value replaces it.
     */
    private LocalDateTime createDateTime = LocalDateTime.now();

    /**
     * Copies reqTime and partyCode from old and sets createDateTime to now. reqKey, key, module
     * and data keep their values on this object, and old must be non-null.
     */
    public NsqInParams<T> build( NsqInParams<T> old){
        this.setReqTime(old.getReqTime());
        this.setCreateDateTime(LocalDateTime.now());
        this.setPartyCode(old.getPartyCode());
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if(this == o){
            return true;
        }
        if(o == null || getClass() != o.getClass()){
            return false;
        }
        NsqInParams<?> that = (NsqInParams<?>) o;
        // Compares identity fields only: module, data and createDateTime are ignored, so a message
        // received again with new data still compares equal.
        return Objects.equals(partyCode, that.partyCode) &&
                Objects.equals(reqKey, that.reqKey) &&
                Objects.equals(key, that.key) &&
                Objects.equals(reqTime, that.reqTime);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so the two stay consistent in
        // hash-based collections.
        return Objects.hash(partyCode, reqKey, key, reqTime);
    }

    public String getPartyCode() {
        return this.partyCode;
    }

    public String getReqKey() {
        return this.reqKey;
    }

    public String getKey() {
        return this.key;
    }

    public String getModule() {
        return this.module;
    }

    public LocalDateTime getReqTime() {
        return this.reqTime;
    }

    public List<T> getData() {
        return this.data;
    }

    public LocalDateTime getCreateDateTime() {
        return this.createDateTime;
    }

    public void setPartyCode(String partyCode) {
        this.partyCode = partyCode;
    }

    public void setReqKey(String reqKey) {
        this.reqKey = reqKey;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public void setReqTime(LocalDateTime reqTime) {
        this.reqTime = reqTime;
    }

    public void setData(List<T> data) {
        this.data = data;
    }

    public void setCreateDateTime(LocalDateTime createDateTime) {
        this.createDateTime = createDateTime;
    }

    @Override
    public String toString() {
        return "NsqInParams(partyCode=" + this.getPartyCode() + ", reqKey=" + this.getReqKey() + ", key=" + this.getKey() + ", module=" + this.getModule() + ", reqTime=" + this.getReqTime() + ", data=" + this.getData() + ", createDateTime=" + this.getCreateDateTime() + ")";
    }
}
