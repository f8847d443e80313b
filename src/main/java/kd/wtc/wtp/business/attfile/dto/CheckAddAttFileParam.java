/*
 * Immutable holder for the add-file check inputs, built only through of(). The map and list are
 * stored as given and returned by the getters as the same objects, so later changes by the caller
 * show through.
 */
package kd.wtc.wtp.business.attfile.dto;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.wtc.wtp.common.model.file.FileSaveDto;

/**
 * 新增档案校验参数：人员可选的岗位经历（岗位经历 -> 档案保存数据）、待校验的档案，以及是否为新增。
 */
public final class CheckAddAttFileParam {

    private final Map<Long, FileSaveDto> empPosOrgRelMap;
    private final List<DynamicObject> attFiles;
    private final boolean addNew;

    private CheckAddAttFileParam(Map<Long, FileSaveDto> empPosOrgRelMap, List<DynamicObject> attFiles, boolean addNew) {
        this.empPosOrgRelMap = empPosOrgRelMap;
        this.attFiles = attFiles;
        this.addNew = addNew;
    }

    /**
     * No argument is checked or copied, so null values pass straight into the getters.
     */
    public static CheckAddAttFileParam of(Map<Long, FileSaveDto> empPosOrgRelMap, List<DynamicObject> attFiles,
            boolean addNew) {
        return new CheckAddAttFileParam(empPosOrgRelMap, attFiles, addNew);
    }

    public Map<Long, FileSaveDto> getEmpPosOrgRelMap() {
        return empPosOrgRelMap;
    }

    public List<DynamicObject> getAttFiles() {
        return attFiles;
    }

    public boolean isAddNew() {
        return addNew;
    }
}
