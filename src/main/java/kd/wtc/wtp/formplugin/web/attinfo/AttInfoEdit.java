/*
 * Shows and edits the "other info" record of one attendance file and employee, given through the
 * custom params "attfileid" and "employee". createNewData swaps the blank entity for the newest
 * existing wtp_attinfo record of that pair, and afterCreateNewData sets both ids on the model. The
 * form opens read-only, and resetEnableAndVisible switches the panel, the status and the toolbar
 * buttons between view and edit after the edit, save and cancel operations. A discarded file never
 * shows the edit button. The viewhis operation opens the wtp_attinfolog list filtered to the same
 * pair.
 */
package kd.wtc.wtp.formplugin.web.attinfo;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.util.Tuple;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtp.business.attfile.AttFileFormUtils;

/**
 * 人员档案-其他信息编辑界面插件
 */
public final class AttInfoEdit extends HRDataBaseEdit {

    private static final Log LOG = LogFactory.getLog(AttInfoEdit.class);

    /**
     * Toolbar item keys that resetEnableAndVisible and beforeBindData show and hide.
     */
    private static final String BAR_OTHERINFO_SAVE = "bar_otherinfo_save";
    private static final String BAR_OTHERINFO_CANCLE = "bar_otherinfo_cancle";
    private static final String BAR_OTHERINFO_EDIT = "bar_otherinfo_edit";
    private static final String BAR_OTHERINFO_VIEWHIS = "bar_otherinfo_viewhis";

    @Override
    public void createNewData(BizDataEventArgs args) {
        super.createNewData(args);
        Tuple<Long,Long> attFileInfo = getAttFileInfo();
        if (attFileInfo == null) {
            return;
        }
        // If either custom param is missing, the platform's blank entity is kept.
        HRBaseServiceHelper helper = HRBaseServiceHelper.create("wtp_attinfo");
        // 加载单据

        QFilter[] qFilters = {
                new QFilter("employee", "=", attFileInfo.getValue()),
                new QFilter("attfile", "=", attFileInfo.getKey()),
             };
        // Only the id is fetched. The ordering "createtime desc" makes the newest record for the
        // pair the one picked.
        DynamicObject attInfoDy = helper.queryOriginalOne("id", qFilters, "createtime desc");
        if (attInfoDy == null) {
            return ;
        }
        // The full record is loaded by that id and replaces the new data entity. When no record
        // exists, the blank entity stays.
        args.setDataEntity(helper.loadSingle(attInfoDy.get("id")));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Tuple<Long,Long> attFileInfo = getAttFileInfo();
        if (attFileInfo == null) {
            return;
        }

        // The key of the tuple is the attendance file id and the value is the employee id, as
        // built by getAttFileInfo.
        this.getModel().setValue("attfile",attFileInfo.getKey());
        this.getModel().setValue("employee",attFileInfo.getValue());
    }

    private Tuple<Long,Long> getAttFileInfo() {
        Object attFileId = this.getView().getFormShowParameter().getCustomParam("attfileid");
        Object employeeId = this.getView().getFormShowParameter().getCustomParam("employee");
        // Both params are required. Either one missing returns null, and the callers then skip or
        // throw.
        if (attFileId == null || employeeId == null) {
            return null;
        }
        // Both values go through toString and Long.valueOf, so a non-numeric param throws
        // NumberFormatException.
        return Tuple.of(Long.valueOf(attFileId.toString()),Long.valueOf(employeeId.toString()));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 默认非编辑态
        resetEnableAndVisible(false);
        
        //若档案为历史档案，则无法进行编辑
        long attFileId = WTCDynamicObjectUtils.getBaseDataId(this.getModel().getDataEntity(),"attfile");
        // An id of 0 means no file is set, and the discard check is skipped. A non-empty result
        // from checkAttFileIsDiscard hides the edit button. This runs after the reset above, so it
        // overrides the visibility set there.
        if(attFileId != 0 && StringUtils.isNotEmpty(AttFileFormUtils.checkAttFileIsDiscard(attFileId))){
            this.getView().setVisible(Boolean.FALSE,BAR_OTHERINFO_EDIT);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);

        // Edit switches modes only on success. Cancel always returns to view mode and then
        // refreshes the form, so unsaved changes are reloaded from storage.
        if ("edit".equals(arg.getOperateKey()) && arg.getOperationResult().isSuccess()) {
            resetEnableAndVisible(true);
        } else if ("cancel".equals(arg.getOperateKey())) {
            resetEnableAndVisible(false);
            this.getView().invokeOperation("refresh");
        } else if ("save".equals(arg.getOperateKey()) && arg.getOperationResult().isSuccess()) {
            resetEnableAndVisible(false);
        } else if ("viewhis".equals(arg.getOperateKey()) && arg.getOperationResult().isSuccess()) {
            showHisPage();
        }
    }

    private void showHisPage() {
        Tuple<Long,Long> attFileInfo = getAttFileInfo();
        if (attFileInfo == null) {
            // The history list filters by the same two ids, so it cannot open without them.
            throw new KDBizException("attfileInfo is null.");
        }

        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_list");
        listShowParameter.setBillFormId("wtp_attinfolog");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listShowParameter.setShowTitle(false);

        // 设置查询条件
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(new QFilter("employee", "=", attFileInfo.getValue()));
        listFilterParameter.getQFilters().add(new QFilter("attfile", "=", attFileInfo.getKey()));
        listShowParameter.setListFilterParameter(listFilterParameter);

        listShowParameter.setMultiSelect(true);
        this.getView().showForm(listShowParameter);
    }

    private void resetEnableAndVisible(boolean isEdit) {
        // The field panel is enabled only in edit mode, and the form status follows the same flag.
        this.getView().setEnable(isEdit,"fieldsetpanelap");
        this.getView().setStatus(isEdit?OperationStatus.EDIT:OperationStatus.VIEW);

        // Save and cancel are shown only while editing, and edit only while viewing, so exactly
        // one set of buttons is visible.
        this.getView().setVisible(isEdit,BAR_OTHERINFO_CANCLE,BAR_OTHERINFO_SAVE);
        this.getView().setVisible(!isEdit,BAR_OTHERINFO_EDIT);
    }
}
