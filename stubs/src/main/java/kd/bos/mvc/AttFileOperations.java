/*
 * Stand-in for the attendance-file operation services on the server side (wtp_attfilebase):
 * discard marks every version of the selected files' BOs as discarded (usablestatus -1);
 * file_modify writes the form's file version to the store; an added version (operation
 * "addversion") becomes the current row (id = boid) from its bsed, to 2999-12-31 when it has no
 * end, and the current version before it is kept as a history row ending the day before;
 * resigrollback takes back a resignation on the selected file versions (clears the end date
 * bsled) and, when the person is still resigned in HR (hrpi_employee.isresigned), says under
 * "rollbackFileOnly" that only the file was rolled back. btnok of the revise dialog
 * (wtp_adjustattconfirmdlg) saves the revision of the chosen version's effective date (variables
 * selectattfileversionid, bsed, syncplan) through the app's AttFileFormUtils.saveReviseInfo,
 * which also moves the plans and logs the revision.
 * batchrevise takes the fields named in the variable revisefields afresh from each file's job
 * record (empposorgrel); a discarded file is refused. save saves as usual and, once the save went
 * through and the core data edit sent its fileCoreDataVo, ends the person's open files in other
 * attendance orgs the day before the new file starts. btnok of the adjust dialog
 * (wtp_attfilebaseadjust) moves every version of the file (op_org_variables) to the dialog's
 * org, or, revising one version (revise "1"), relinks it to the job record in the variable
 * fileCoreDataVo; revise "2" leaves the date change to the dialog.
 */
package kd.bos.mvc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

final class AttFileOperations {

    private static final String FILE = "wtp_attfilebase";

    private AttFileOperations() {
    }

    static void register() {
        Operations.register(FILE, "discard", (view, option) -> {
            OperationResult result = new OperationResult();
            Object[] pks = view instanceof ListView ? ((ListView) view).getSelectedRows().getPrimaryKeyValues()
                    : new Object[] {view.getModel().getDataEntity().getPkValue()};
            for (Object pk : pks) {
                DynamicObject file = Store.find(FILE, pk);
                if (file == null) {
                    continue;
                }
                for (DynamicObject version : Store.select(FILE, new QFilter[] {new QFilter("boid", "=", file.get("boid"))}, null)) {
                    version.set("usablestatus", "-1");
                }
                result.getSuccessPkIds().add(pk);
            }
            return result;
        });
        Operations.register(FILE, "resigrollback", (view, option) -> {
            OperationResult result = new OperationResult();
            for (Object pk : ((ListView) view).getSelectedRows().getPrimaryKeyValues()) {
                DynamicObject file = Store.find(FILE, pk);
                if (file == null || file.get("bsled") == null) {
                    result.addErrorInfo(new OperateErrorInfo(pk, "The file has no resignation to roll back."));
                    continue;
                }
                file.set("bsled", null);
                result.getSuccessPkIds().add(pk);
                DynamicObject person = Store.find("hrpi_employee", file.get("employee") instanceof DynamicObject
                        ? ((DynamicObject) file.get("employee")).getPkValue() : file.get("employee"));
                if (person != null && person.getBoolean("isresigned")) {
                    result.getCustomData().put("rollbackFileOnly",
                            "Only the attendance file " + file.getString("number") + " was rolled back; the person is still resigned.");
                }
            }
            return result;
        });
        Operations.register("wtp_adjustattconfirmdlg", "btnok", (view, option) -> {
            OperationResult result = new OperationResult();
            Long versionId = Long.valueOf(option.getVariableValue("selectattfileversionid"));
            kd.wtc.wtp.business.attfile.AttFileFormUtils.saveReviseInfo(versionId, kd.wtc.wtbs.common.util.WTCDateUtils.str2Date(
                    option.getVariableValue("bsed"), "yyyy-MM-dd HH:mm:ss"), "true".equals(option.getVariableValue("syncplan")));
            result.getSuccessPkIds().add(versionId);
            return result;
        });
        Operations.register(FILE, "batchrevise", (view, option) -> {
            OperationResult result = new OperationResult();
            String[] fields = option.getVariableValue("revisefields", "").split(",");
            for (Object pk : ((ListView) view).getSelectedRows().getPrimaryKeyValues()) {
                DynamicObject file = Store.find(FILE, pk);
                if (file == null || "-1".equals(file.getString("usablestatus"))) {
                    result.addErrorInfo(new OperateErrorInfo(pk, "A discarded attendance file cannot be revised."));
                    continue;
                }
                Object relation = file.get("empposorgrel");
                DynamicObject job = Store.find("hrpi_empposorgrel", relation instanceof DynamicObject
                        ? ((DynamicObject) relation).getPkValue() : relation);
                for (String field : fields) {
                    if (job != null && !field.trim().isEmpty()) {
                        file.set(field.trim(), job.get(field.trim()));
                    }
                }
                result.getSuccessPkIds().add(pk);
            }
            return result;
        });
        Operations.register(FILE, "save", (view, option) -> {
            DynamicObject data = view.getModel().getDataEntity(true);
            java.util.Date start = data.getDate("startdate");
            OperationResult result = Operations.runDefault("save", view);
            if (option.containsVariable("fileCoreDataVo") && start != null && data.getLong("employee.id") != 0L
                    && !result.getSuccessPkIds().isEmpty()) {
                java.util.Date dayBefore = new java.util.Date(start.getTime() - 24L * 3600 * 1000);
                for (DynamicObject other : Store.select(FILE, new QFilter[] {new QFilter("employee.id", "=", data.getLong("employee.id")),
                    new QFilter("boid", "!=", data.getLong("boid")), new QFilter("iscurrentversion", "=", Boolean.TRUE),
                    new QFilter("usablestatus", "!=", "-1")}, null)) {
                    java.util.Date end = other.getDate("bsled");
                    boolean otherOrg = Store.values(other, "org.id").get(0) == null
                            || ((Number) Store.values(other, "org.id").get(0)).longValue() != data.getLong("org.id");
                    if (otherOrg && (end == null || !end.before(start))) {
                        other.set("bsled", dayBefore);
                    }
                }
            }
            return result;
        });
        Operations.register("wtp_attfilebaseadjust", "btnok", (view, option) -> {
            OperationResult result = new OperationResult();
            Object boId = Long.valueOf(option.getVariableValue("op_org_variables"));
            String revise = option.getVariableValue("revise", null);
            if (revise == null) {
                Object org = view.getModel().getDataEntity().get("org");
                for (DynamicObject version : Store.select(FILE, new QFilter[] {new QFilter("boid", "=", boId)}, null)) {
                    version.set("org", org);
                    result.getSuccessPkIds().add(version.getPkValue());
                }
            } else if ("1".equals(revise) && option.containsVariable("fileCoreDataVo")) {
                com.alibaba.fastjson.JSONObject dto = com.alibaba.fastjson.JSON.parseObject(option.getVariableValue("fileCoreDataVo"));
                DynamicObject version = Store.find(FILE, Long.valueOf(option.getVariableValue("selectattfileversionid")));
                version.set("empposorgrel", Store.find("hrpi_empposorgrel", dto.getLong("empPosOrgRelId")));
                version.set("assignment", Store.find("hrpi_assignment", dto.getLong("assignmentId")));
                version.set("position", dto.getLong("positionId"));
                version.set("adminorg", dto.getLong("adminOrgId"));
                version.set("affiliateadminorg", dto.getLong("adminOrgId"));
                result.getSuccessPkIds().add(version.getPkValue());
            }
            return result;
        });
        Operations.register(FILE, "file_modify", (view, option) -> {
            OperationResult result = new OperationResult();
            DynamicObject data = view.getModel().getDataEntity(true);
            java.util.Date start = data.getDate("bsed");
            if ("addversion".equals(view.getFormShowParameter().getCustomParam("operation")) && start != null) {
                DynamicObject current = Store.find(FILE, data.get("boid"));
                if (current != null && current.getDate("bsed") != null && current.getDate("bsed").before(start)) {
                    DynamicObject history = Store.copy(current);
                    history.set("id", kd.bos.id.ID.genLongId());
                    history.set("iscurrentversion", Boolean.FALSE);
                    history.set("bsled", kd.hr.hbp.common.util.HRDateTimeUtils.addDay(start, -1L));
                    Store.insert(history);
                }
                data.set("iscurrentversion", Boolean.TRUE);
                if (data.getDate("bsled") == null) {
                    data.set("bsled", kd.wtc.wtbs.common.util.WTCDateUtils.getMaxEndDate());
                }
            }
            Store.save(data);
            view.getModel().setDataChanged(false);
            result.getSuccessPkIds().add(data.getPkValue());
            return result;
        });
    }
}
