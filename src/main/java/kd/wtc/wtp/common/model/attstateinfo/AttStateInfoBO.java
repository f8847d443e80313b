package kd.wtc.wtp.common.model.attstateinfo;

import java.io.Serializable;
import java.util.Date;

/**
 * 考勤状态信息：档案BO的核算、封存（锁定）、入库截止日期。
 */
public class AttStateInfoBO implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long fileBoId;
    private Date accountTo;
    private Date lockTo;
    private Date storageTo;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getFileBoId() {
        return fileBoId;
    }

    public void setFileBoId(Long fileBoId) {
        this.fileBoId = fileBoId;
    }

    public Date getAccountTo() {
        return accountTo;
    }

    public void setAccountTo(Date accountTo) {
        this.accountTo = accountTo;
    }

    /** 封存（结算锁定）截止日期 */
    public Date getLockTo() {
        return lockTo;
    }

    public void setLockTo(Date lockTo) {
        this.lockTo = lockTo;
    }

    public Date getStorageTo() {
        return storageTo;
    }

    public void setStorageTo(Date storageTo) {
        this.storageTo = storageTo;
    }
}
