/*
 * Holds the lookup maps that lead from an employee to assignments, from an assignment to tenure
 * records, and from a tenure record to its file save data, plus a default tenure record id. The
 * getters return the held maps themselves, so callers can fill them in place; the setters replace
 * them.
 */
package kd.wtc.wtp.common.model.file;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 档案核心数据：人员有策略的任职、任职下的岗位经历，以及每段岗位经历对应的档案保存数据。
 */
public class FileCoreDataVo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 人员 -> 有策略的任职（按查询顺序、去重） */
    private Map<Long, List<Long>> empIdToAssignmentMap = new HashMap<>();
    /** 任职 -> 岗位经历（按开始日期升序） */
    private Map<Long, List<Long>> assignmentIdToEmpPosOrgRelMap = new HashMap<>();
    /** 岗位经历 -> 档案保存数据 */
    private Map<Long, FileSaveDto> empPosOrgRelToFileCoreDataVo = new HashMap<>();
    /** 默认岗位经历 */
    private Long empPosOrgRelId;

    /** 登记一段岗位经历（岗位经历查询行）的档案保存数据 */
    public void addFileCoreDataVo(DynamicObject empPosOrgRel) {
        // FileSaveDto.of reads the query row; the map key is the row's id, so a row whose id is
        // already present replaces the earlier entry.
        FileSaveDto dto = FileSaveDto.of(empPosOrgRel);
        empPosOrgRelToFileCoreDataVo.put(dto.getEmpPosOrgRelId(), dto);
    }

    public Map<Long, List<Long>> getEmpIdToAssignmentMap() {
        return empIdToAssignmentMap;
    }

    public void setEmpIdToAssignmentMap(Map<Long, List<Long>> empIdToAssignmentMap) {
        this.empIdToAssignmentMap = empIdToAssignmentMap;
    }

    public Map<Long, List<Long>> getAssignmentIdToEmpPosOrgRelMap() {
        return assignmentIdToEmpPosOrgRelMap;
    }

    public void setAssignmentIdToEmpPosOrgRelMap(Map<Long, List<Long>> assignmentIdToEmpPosOrgRelMap) {
        this.assignmentIdToEmpPosOrgRelMap = assignmentIdToEmpPosOrgRelMap;
    }

    public Map<Long, FileSaveDto> getEmpPosOrgRelToFileCoreDataVo() {
        return empPosOrgRelToFileCoreDataVo;
    }

    public void setEmpPosOrgRelToFileCoreDataVo(Map<Long, FileSaveDto> empPosOrgRelToFileCoreDataVo) {
        this.empPosOrgRelToFileCoreDataVo = empPosOrgRelToFileCoreDataVo;
    }

    /**
     * Null until set.
     */
    public Long getEmpPosOrgRelId() {
        return empPosOrgRelId;
    }

    public void setEmpPosOrgRelId(Long empPosOrgRelId) {
        this.empPosOrgRelId = empPosOrgRelId;
    }
}
