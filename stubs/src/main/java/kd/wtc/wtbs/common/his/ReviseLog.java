/*
 * Stand-in for the attendance base app's revise log of a history-tracked record: which version
 * (opObjId) of which entity was revised, how (operateType), when, and what changed.
 */
package kd.wtc.wtbs.common.his;

import java.io.Serializable;
import java.util.Date;

public class ReviseLog implements Serializable {

    private static final long serialVersionUID = 1L;
    private Long id;
    private String entityNumber;
    private Long opObjId;
    private String operateType;
    private Date operateTime;
    private String modifyContent;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getOpObjId() {
        return opObjId;
    }

    public void setOpObjId(Long opObjId) {
        this.opObjId = opObjId;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public Date getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(Date operateTime) {
        this.operateTime = operateTime;
    }

    public String getModifyContent() {
        return modifyContent;
    }

    public void setModifyContent(String modifyContent) {
        this.modifyContent = modifyContent;
    }
}
