/*
 * Response record for an NSQ message, filled through chained build methods that each return this.
 * create starts a response with a statistics block whose validTime is the current epoch
 * milliseconds. The two build methods take reqKey from the request, and the success and failure
 * builders set code and msg from NsqConstantUtils and stamp respTime. Equality and hashing cover
 * all nine fields, including both timestamps and the statistics block, so two responses stamped at
 * different moments are unequal.
 */
package com.calnotor.spring.starter.nsq.log.param;

import com.calnotor.spring.starter.nsq.log.utils.NsqConstantUtils;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.Serializable;
import java.time.LocalDateTime;

import org.springframework.util.StringUtils;

public class NsqOutParams {

    /**
     * build(NsqInParams) stores the request key without its partyCode prefix, while
     * build(NsqInParams, NsqOutParams) keeps it whole.
     */
    private String reqKey;
    private String code;

    private String partyCode;
    /**
     * 返回消息
     */
    private String msg;
    /**
     * 响应时间
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime respTime;
    /**
     * 关联的请求Key
     */
    private String refReqKey;
    /**
     * 统计信息
     */
    private StatisticsInfo statisticsInfo;

    /**
     * Jackson writes this field as yyyy-MM-dd HH:mm:ss, which drops fractional seconds.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private LocalDateTime createDateTime;

    /**
     * Kept apart from msg: no build method sets it, only setMessage.
     */
    private String message;


    /**
     * Every instance, including ones Jackson creates, starts with createDateTime set to now. The
     * other fields stay null until a builder or setter fills them, so getStatisticsInfo() is null
     * here.
     */
    public NsqOutParams() {
        this.setCreateDateTime(LocalDateTime.now());
    }

    /**
     * Attaches a StatisticsInfo whose validTime is System.currentTimeMillis(); elapsedTime stays 0
     * and method stays null until they are set.
     */
    public static NsqOutParams create(){
        NsqOutParams outParams =  new NsqOutParams();
        NsqOutParams.StatisticsInfo statisticsInfo = new NsqOutParams.StatisticsInfo();
        statisticsInfo.setValidTime(System.currentTimeMillis());
        outParams.setStatisticsInfo(statisticsInfo);
        return outParams;
    }

    /**
     * reqKey 去掉 "partyCode|" 前缀
     */
    public NsqOutParams build( NsqInParams inParams){
        // String.replace removes every occurrence of partyCode followed by a pipe, not only a
        // leading one. For example, partyCode A1 and reqKey A1|order-7 give order-7. A null
        // partyCode makes the pattern null|, and a null reqKey throws NullPointerException.
        this.reqKey = inParams.getReqKey().replace(inParams.getPartyCode() + "|", "");
        return this;
    }

    /**
     * Keeps the full reqKey with any prefix and copies code and msg from an earlier response.
     * respTime, refReqKey and the statistics block are not copied.
     */
    public NsqOutParams build( NsqInParams inParams,NsqOutParams oldOutParams){
        this.reqKey = inParams.getReqKey();
        this.code = oldOutParams.getCode();
        this.msg = oldOutParams.getMsg();
        return this;
    }

    /**
     * Sets a code and msg chosen by the caller and stamps respTime with the call time.
     */
    public NsqOutParams buildCodeAndMsg(String code,String msg){
        this.code = code;
        this.msg = msg;
        this.respTime = LocalDateTime.now();
        return this;
    }

    /**
     * Sets the same code, msg and respTime as buildSuccess; nothing here marks a partial result.
     */
    public NsqOutParams buildPartSuccess(){
        this.code = NsqConstantUtils.SUCESS_CODE;
        this.msg = NsqConstantUtils.SUCESS_MSG;
        this.respTime = LocalDateTime.now();
        return this;
    }

    public NsqOutParams buildSuccess(){
        this.code = NsqConstantUtils.SUCESS_CODE;
        this.msg = NsqConstantUtils.SUCESS_MSG;
        this.respTime = LocalDateTime.now();
        return this;
    }

    /**
     * Sets the same values as buildFailure().
     */
    public NsqOutParams buildManuFailure(){
        this.code = NsqConstantUtils.FAILURE_CODE;
        this.msg = NsqConstantUtils.FAILURE_MSG;
        this.respTime = LocalDateTime.now();
        return this;
    }

    public NsqOutParams buildFailure(){
        this.code = NsqConstantUtils.FAILURE_CODE;
        this.msg = NsqConstantUtils.FAILURE_MSG;
        this.respTime = LocalDateTime.now();
        return this;
    }

    public NsqOutParams buildFailure(String message){
        this.code = NsqConstantUtils.FAILURE_CODE;
        // Spring's StringUtils.isEmpty treats null and "" as empty, so either falls back to
        // FAILURE_MSG. A blank string such as "  " counts as non-empty and is kept.
        if(!StringUtils.isEmpty(message)){
            this.msg = message;
        }else{
            this.msg = NsqConstantUtils.FAILURE_MSG;
        }
        this.respTime = LocalDateTime.now();
        return this;
    }

    /**
     * Restamps respTime only, leaving code and msg unchanged.
     */
    public NsqOutParams buildRespTime(){
        this.respTime  = LocalDateTime.now();
        return this;
    }

    public NsqOutParams buildRefReqKey(String refReqKey){
        this.refReqKey = refReqKey;
        return this;
    }

    public String getReqKey() {
        return this.reqKey;
    }

    public String getCode() {
        return this.code;
    }

    public String getPartyCode() {
        return this.partyCode;
    }

    public String getMsg() {
        return this.msg;
    }

    public LocalDateTime getRespTime() {
        return this.respTime;
    }

    public String getRefReqKey() {
        return this.refReqKey;
    }

    public StatisticsInfo getStatisticsInfo() {
        return this.statisticsInfo;
    }

    public LocalDateTime getCreateDateTime() {
        return this.createDateTime;
    }

    public String getMessage() {
        return this.message;
    }

    public void setReqKey(String reqKey) {
        this.reqKey = reqKey;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setPartyCode(String partyCode) {
        this.partyCode = partyCode;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setRespTime(LocalDateTime respTime) {
        this.respTime = respTime;
    }

    public void setRefReqKey(String refReqKey) {
        this.refReqKey = refReqKey;
    }

    public void setStatisticsInfo(StatisticsInfo statisticsInfo) {
        this.statisticsInfo = statisticsInfo;
    }

    public void setCreateDateTime(LocalDateTime createDateTime) {
        this.createDateTime = createDateTime;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Compares all nine fields with null-safe checks, so even identical content built a moment
     * apart differs through createDateTime or respTime.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof NsqOutParams)) return false;
        final NsqOutParams other = (NsqOutParams) o;
        // canEqual lets a subclass that overrides it refuse equality with this class, which keeps
        // equals symmetric.
        if (!other.canEqual(this)) return false;
        final Object this$reqKey = this.getReqKey();
        final Object other$reqKey = other.getReqKey();
        if (this$reqKey == null ? other$reqKey != null : !this$reqKey.equals(other$reqKey)) return false;
        final Object this$code = this.getCode();
        final Object other$code = other.getCode();
        if (this$code == null ? other$code != null : !this$code.equals(other$code)) return false;
        final Object this$partyCode = this.getPartyCode();
        final Object other$partyCode = other.getPartyCode();
        if (this$partyCode == null ? other$partyCode != null : !this$partyCode.equals(other$partyCode)) return false;
        final Object this$msg = this.getMsg();
        final Object other$msg = other.getMsg();
        if (this$msg == null ? other$msg != null : !this$msg.equals(other$msg)) return false;
        final Object this$respTime = this.getRespTime();
        final Object other$respTime = other.getRespTime();
        if (this$respTime == null ? other$respTime != null : !this$respTime.equals(other$respTime)) return false;
        final Object this$refReqKey = this.getRefReqKey();
        final Object other$refReqKey = other.getRefReqKey();
        if (this$refReqKey == null ? other$refReqKey != null : !this$refReqKey.equals(other$refReqKey)) return false;
        final Object this$statisticsInfo = this.getStatisticsInfo();
        final Object other$statisticsInfo = other.getStatisticsInfo();
        if (this$statisticsInfo == null ? other$statisticsInfo != null : !this$statisticsInfo.equals(other$statisticsInfo))
            return false;
        final Object this$createDateTime = this.getCreateDateTime();
        final Object other$createDateTime = other.getCreateDateTime();
        if (this$createDateTime == null ? other$createDateTime != null : !this$createDateTime.equals(other$createDateTime))
            return false;
        final Object this$message = this.getMessage();
        final Object other$message = other.getMessage();
        if (this$message == null ? other$message != null : !this$message.equals(other$message)) return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof NsqOutParams;
    }

    /**
     * Starts at 1 and, for each of the nine fields in order, multiplies by 59 and adds the field's
     * hash, using 43 for null. Field order therefore affects the result.
     */
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $reqKey = this.getReqKey();
        result = result * PRIME + ($reqKey == null ? 43 : $reqKey.hashCode());
        final Object $code = this.getCode();
        result = result * PRIME + ($code == null ? 43 : $code.hashCode());
        final Object $partyCode = this.getPartyCode();
        result = result * PRIME + ($partyCode == null ? 43 : $partyCode.hashCode());
        final Object $msg = this.getMsg();
        result = result * PRIME + ($msg == null ? 43 : $msg.hashCode());
        final Object $respTime = this.getRespTime();
        result = result * PRIME + ($respTime == null ? 43 : $respTime.hashCode());
        final Object $refReqKey = this.getRefReqKey();
        result = result * PRIME + ($refReqKey == null ? 43 : $refReqKey.hashCode());
        final Object $statisticsInfo = this.getStatisticsInfo();
        result = result * PRIME + ($statisticsInfo == null ? 43 : $statisticsInfo.hashCode());
        final Object $createDateTime = this.getCreateDateTime();
        result = result * PRIME + ($createDateTime == null ? 43 : $createDateTime.hashCode());
        final Object $message = this.getMessage();
        result = result * PRIME + ($message == null ? 43 : $message.hashCode());
        return result;
    }

    public String toString() {
        return "NsqOutParams(reqKey=" + this.getReqKey() + ", code=" + this.getCode() + ", partyCode=" + this.getPartyCode() + ", msg=" + this.getMsg() + ", respTime=" + this.getRespTime() + ", refReqKey=" + this.getRefReqKey() + ", statisticsInfo=" + this.getStatisticsInfo() + ", createDateTime=" + this.getCreateDateTime() + ", message=" + this.getMessage() + ")";
    }

    /**
     * Timing block attached by create(). It is Serializable and is compared by value inside
     * NsqOutParams.equals.
     */
    public static class StatisticsInfo implements Serializable {
        /**
         * Epoch milliseconds set by create(); elapsedTime and method are filled only through their
         * setters.
         */
        long validTime;
        long elapsedTime;
        String method;

        public long getValidTime() {
            return this.validTime;
        }

        public long getElapsedTime() {
            return this.elapsedTime;
        }

        public String getMethod() {
            return this.method;
        }

        public void setValidTime(long validTime) {
            this.validTime = validTime;
        }

        public void setElapsedTime(long elapsedTime) {
            this.elapsedTime = elapsedTime;
        }

        public void setMethod(String method) {
            this.method = method;
        }

        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof NsqOutParams.StatisticsInfo)) return false;
            final NsqOutParams.StatisticsInfo other = (NsqOutParams.StatisticsInfo) o;
            if (!other.canEqual(this)) return false;
            if (this.getValidTime() != other.getValidTime()) return false;
            if (this.getElapsedTime() != other.getElapsedTime()) return false;
            final Object this$method = this.getMethod();
            final Object other$method = other.getMethod();
            if (this$method == null ? other$method != null : !this$method.equals(other$method)) return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof NsqOutParams.StatisticsInfo;
        }

        /**
         * Uses the same 59-multiplier scheme as the outer class. For example, validTime 0,
         * elapsedTime 0 and a null method give 1*59+0=59, then 59*59+0=3481, then
         * 3481*59+43=205422.
         */
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            final long $validTime = this.getValidTime();
            // Folds the long into an int by XOR-ing its high and low 32 bits, the same folding
            // that Long.hashCode uses.
            result = result * PRIME + (int) ($validTime >>> 32 ^ $validTime);
            final long $elapsedTime = this.getElapsedTime();
            result = result * PRIME + (int) ($elapsedTime >>> 32 ^ $elapsedTime);
            final Object $method = this.getMethod();
            result = result * PRIME + ($method == null ? 43 : $method.hashCode());
            return result;
        }

        public String toString() {
            return "NsqOutParams.StatisticsInfo(validTime=" + this.getValidTime() + ", elapsedTime=" + this.getElapsedTime() + ", method=" + this.getMethod() + ")";
        }
    }
}
