/*
 * Serializable holder for one compensation-mode row passed between the overtime rule and
 * calculation rule dialogs. It is made of ids, a BigDecimal, a date, a row index and a page id,
 * each with a plain getter and setter.
 */
package kd.wtc.wtp.common.ot;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 加班计算规则子分录（补偿方式）信息：一行 overworkcaldetail 在加班规则与计算规则弹框之间传递的内容。
 * pageId 为承载该补偿方式的子页面，subEntryId 为子分录 id（新行为 0），index 为其顺序。
 */
public class ChildInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Every id field here is a primitive long, so an unset value reads as 0, never null.
     */
    private long oTCompenMode;
    private long originalPrj;
    /**
     * originalConf and bsed are objects and stay null until set, unlike the primitive fields.
     */
    private BigDecimal originalConf;
    private long originalCalPrj;
    private long overTimeSub;
    private long subPrj;
    private long bfRoundingRule;
    private long resultPrj;
    private long createOrg;
    private Date bsed;
    private long subEntryId;
    /**
     * Primitive int as well; an unset value reads as 0.
     */
    private int index;
    /**
     * Null until set.
     */
    private String pageId;

    /**
     * The accessor names keep the field's lowercase o (getoTCompenMode, setoTCompenMode), so
     * callers must use these exact names.
     */
    public long getoTCompenMode() {
        return oTCompenMode;
    }

    public void setoTCompenMode(long oTCompenMode) {
        this.oTCompenMode = oTCompenMode;
    }

    public long getOriginalPrj() {
        return originalPrj;
    }

    public void setOriginalPrj(long originalPrj) {
        this.originalPrj = originalPrj;
    }

    /**
     * Returns the held BigDecimal, which may be null.
     */
    public BigDecimal getOriginalConf() {
        return originalConf;
    }

    public void setOriginalConf(BigDecimal originalConf) {
        this.originalConf = originalConf;
    }

    public long getOriginalCalPrj() {
        return originalCalPrj;
    }

    public void setOriginalCalPrj(long originalCalPrj) {
        this.originalCalPrj = originalCalPrj;
    }

    public long getOverTimeSub() {
        return overTimeSub;
    }

    public void setOverTimeSub(long overTimeSub) {
        this.overTimeSub = overTimeSub;
    }

    public long getSubPrj() {
        return subPrj;
    }

    public void setSubPrj(long subPrj) {
        this.subPrj = subPrj;
    }

    public long getBfRoundingRule() {
        return bfRoundingRule;
    }

    public void setBfRoundingRule(long bfRoundingRule) {
        this.bfRoundingRule = bfRoundingRule;
    }

    public long getResultPrj() {
        return resultPrj;
    }

    public void setResultPrj(long resultPrj) {
        this.resultPrj = resultPrj;
    }

    public long getCreateOrg() {
        return createOrg;
    }

    public void setCreateOrg(long createOrg) {
        this.createOrg = createOrg;
    }

    public Date getBsed() {
        return bsed;
    }

    public void setBsed(Date bsed) {
        this.bsed = bsed;
    }

    public long getSubEntryId() {
        return subEntryId;
    }

    public void setSubEntryId(long subEntryId) {
        this.subEntryId = subEntryId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }
}
