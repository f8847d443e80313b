/*
 * Serializable carrier pairing a file BO id with its lock-to date, with plain getters and setters.
 */
package kd.wtc.wtp.common.model.attstateinfo;

import java.io.Serializable;
import java.util.Date;

/**
 * 考勤状态信息：档案BO的封存（结算锁定）截止日期。
 */
public class AttStateInfoBO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both fields are objects and stay null until set.
     */
    private Long fileBoId;
    private Date lockTo;

    public Long getFileBoId() {
        return fileBoId;
    }

    public void setFileBoId(Long fileBoId) {
        this.fileBoId = fileBoId;
    }

    /** 封存（结算锁定）截止日期 */
    public Date getLockTo() {
        return lockTo;
    }

    public void setLockTo(Date lockTo) {
        this.lockTo = lockTo;
    }
}
