/*
 * Static helpers for a schedule list. addOp and modifyOp open the list's bill form as a modal
 * page, passing file and record context as custom parameters. queryAttFileDyByBoid loads a file's
 * current version by BO id. Both opening methods cast the view to IListView to get the bill form
 * id, so they must be called from a list view.
 */
package kd.wtc.wtp.business.attfile.schedule;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;

/**
 * 档案计划页面工具：从计划列表打开计划的新增、编辑页面
 */
public final class AttFileScheduleFormUtils {

    private AttFileScheduleFormUtils() {
    }

    /**
     * 以弹窗打开计划的新增（无记录ID）或编辑（有记录ID）页面。
     *
     * @param view        计划列表
     * @param attFileVid  档案版本ID，可为空
     * @param isBaseSche  是否为基础计划（"true"/"false"）
     * @param rowId       计划记录ID，新增时为空
     * @param attFileBoId 档案BoId，0表示未限定档案
     */
    public static void addOp(IFormView view, Object attFileVid, String isBaseSche, Object rowId, Object attFileBoId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(((IListView) view).getBillFormId());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setAppId(view.getFormShowParameter().getAppId());
        parameter.setCheckRightAppId(view.getFormShowParameter().getCheckRightAppId());
        parameter.setCustomParam("isBaseSche", isBaseSche);
        // The list's own isHavePlan parameter is passed on unchanged.
        parameter.setCustomParam("isHavePlan", view.getFormShowParameter().getCustomParam("isHavePlan"));
        if (attFileVid != null) {
            parameter.setCustomParam("attfilevid", attFileVid);
        }
        // Going through toString accepts a Long or a numeric string. A value of 0 means no file is
        // selected, so attfileid is not set.
        Long boId = attFileBoId == null ? null : Long.valueOf(attFileBoId.toString());
        if (boId != null && boId != 0L) {
            parameter.setCustomParam("attfileid", boId);
        }
        // With no row id the page opens in add mode. Otherwise the row is both the primary key and
        // a Long rowid parameter in edit mode.
        if (rowId == null) {
            parameter.setStatus(OperationStatus.ADDNEW);
            parameter.setCustomParam("operation", "add");
            parameter.setCustomParam("isAddNew", "true");
        } else {
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setPkId(rowId);
            parameter.setCustomParam("operation", "edit");
            parameter.setCustomParam("rowid", Long.valueOf(rowId.toString()));
        }
        view.showForm(parameter);
    }

    /**
     * 以弹窗打开计划记录的维度编辑（editrule）页面。
     *
     * @param view  计划列表
     * @param rowId 计划记录ID
     */
    public static void modifyOp(IFormView view, Object rowId) {
        String entityId = ((IListView) view).getBillFormId();
        // The stored record is read only to pass its file BO id on. If the record is not found,
        // attfileid is omitted and the page still opens.
        DynamicObject schedule = new HRBaseServiceHelper(entityId).queryOriginalOne("attfileid", rowId);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entityId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setAppId(view.getFormShowParameter().getAppId());
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setPkId(rowId);
        parameter.setCustomParam("operation", "editrule");
        parameter.setCustomParam("rowid", Long.valueOf(rowId.toString()));
        if (schedule != null) {
            parameter.setCustomParam("attfileid", WTCDynamicObjectUtils.getBaseDataId(schedule, "attfileid"));
        }
        view.showForm(parameter);
    }

    /**
     * 按档案BoId查询档案当前版本
     *
     * @param attFileBoId 档案BoId
     * @return 档案，不存在时为空
     */
    public static DynamicObject queryAttFileDyByBoid(Long attFileBoId) {
        if (attFileBoId == null) {
            return null;
        }
        // This loads full objects, not just selected fields. If several current versions match,
        // the first is returned.
        DynamicObject[] files = new HRBaseServiceHelper("wtp_attfilebase").loadDynamicObjectArray(new QFilter[] {
            new QFilter("boid", "=", attFileBoId), new QFilter("iscurrentversion", "=", true)});
        return files.length == 0 ? null : files[0];
    }
}
