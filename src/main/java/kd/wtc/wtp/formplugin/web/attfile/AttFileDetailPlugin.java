/*
 * Drives the attendance file detail form. On creation it copies the attfileid custom parameter
 * into the model. After binding it warns when the linked assignment is missing, deleted or not
 * primary, removes the QF schedule form when the QT formula switch is off, and shows tabs and
 * anchor items only for embedded forms the current user may view. Before a refresh it clears
 * cached embed-form keys. After the roster, per-period and employee operations it opens the
 * matching target form, using the boid in customvariables as the file id.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AnchorItems;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.embedform.EmbedForm;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.wtc.wtbs.business.person.WTCAssignmentQuerySupport;
import kd.wtc.wtbs.business.util.WtbsBusinessUtils;
import kd.wtc.wtbs.business.web.DataBaseEditService;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.util.WTCGrayscaleUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtp.business.attperiod.PerAttPeriodDataService;
import kd.wtc.wtp.common.kdstring.AttFileKDString;

/**
 * 考勤档案详情插件
 *
 */
public final class AttFileDetailPlugin extends HRDynamicFormBasePlugin {

    private static final Log LOG = LogFactory.getLog(AttFileDetailPlugin.class);
    /**
     * Operation keys that afterDoOperation matches to open the roster view, the per-person
     * attendance period list and the employee base info form.
     */
    private static final String BUTTON_VIEW_ROSTER = "viewroster";
    private static final String BUTTON_VIEW_PERPERIOD = "viewperperiod";
    private static final String BUTTON_VIEW_EMPLOYEE = "viewemployee";

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        // When the parameter is absent the model field is left unset; a value whose text is not a
        // plain long makes Long.parseLong throw.
        Object attFileBoIdObj = getView().getFormShowParameter().getCustomParam("attfileid");
        if (attFileBoIdObj != null) {
            Long attFileId = Long.parseLong(attFileBoIdObj.toString());
            this.getModel().setValue("attfileid", attFileId);
        }
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);

        // 校验人员当前档案的任职
        Map<String, Object> customParams = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("customvariables");
        // Requires customvariables with an empposorgrel entry: a null map or a missing entry
        // (parsed as the text "null") makes checkDepEmpJob throw before any tab setup runs.
        checkDepEmpJob(customParams);

        // 判断是否是灰度环境显示 QT计划
        setGrayScaleContent();

        // 初始化锚点区域显隐
        initTab();
    }

    /**
     * 判断是否是灰度环境显示 QT计划
     */
    private void setGrayScaleContent() {
        Container planContainer = this.getControl("flexpanelap4");
        if (null != planContainer && !WTCGrayscaleUtils.isQTFormulaOpen()) {
            // Both the rendered control and the server-side item list drop the QF form, so
            // initAnchorCtrl, which loops over getItems, never builds an anchor for it.
            planContainer.deleteControls(AttFileScheduleConfig.QF.getKey());
            planContainer.getItems().removeIf(item -> AttFileScheduleConfig.QF.getKey().equals(item.getKey()));
        }
    }

    private void initTab() {
        // Runs after setGrayScaleContent, so a removed QF form gets no anchor here; a container
        // with no viewable embedded form returns false and its tab is hidden.
        boolean isHasRightOnePageInBasePlan = initAnchorCtrl(getView(), "flexpanelap9", "anchorcontrolap1");
        // 基础计划权限
        getView().setVisible(isHasRightOnePageInBasePlan, "tabbaseplan");

        boolean isHasRightOnePageInRulePlan = initAnchorCtrl(getView(), "flexpanelap4", "anchorcontrolap3");
        // 规则计划权限
        getView().setVisible(isHasRightOnePageInRulePlan, "tabruleplan");

        // 嵌入页签权限
        setTabVisivle("attstateinfo", "tabpageap");
        // Each embedded form's tab page is shown or hidden by the user's view right on the entity
        // that form refers to.
        setTabVisivle("fileotherinfo", "tabpageap1");
    }

    /**
     * Checks view permission under the form's check-right app; when the key does not resolve to an
     * EmbedForm, the tab's visibility is left unchanged.
     */
    private void setTabVisivle(String embedFormKey, String tabPageKey) {
        Control embedFormCtrl = this.getControl(embedFormKey);
        if (embedFormCtrl instanceof EmbedForm) {
            String refEntityNumber = ((EmbedForm) embedFormCtrl).getRefEntityNumber();
            boolean hasRight = PermissionServiceHelper.hasViewPermission(RequestContext.get().getCurrUserId(), getView().getFormShowParameter().getCheckRightAppId(),
                    refEntityNumber);
            getView().setVisible(hasRight, tabPageKey);
        }
    }

    /**
     * Adds one anchor per EmbedForm child the user may view, captioned with its name (empty when
     * null) and targeting its key; other child types are skipped. For example, three embedded
     * forms with view right on two give two anchors and true. A missing container, item list or
     * anchor control returns false.
     */
    private boolean initAnchorCtrl(IFormView formView, String parentKey, String anchorKey) {
        AnchorControl anchorControl = formView.getControl(anchorKey);
        Container control = formView.getControl(parentKey);
        if (control != null && control.getItems() != null && anchorControl != null) {
            List<AnchorItems> anchorItemsList = Lists.newArrayListWithCapacity(control.getItems().size());
            for (Control item : control.getItems()) {
                if (item instanceof EmbedForm) {
                    EmbedForm embedForm = (EmbedForm) item;
                    String refEntityNumber = embedForm.getRefEntityNumber();

                    boolean hasRight = PermissionServiceHelper.hasViewPermission(RequestContext.get().getCurrUserId(), formView.getFormShowParameter().getCheckRightAppId(),
                            refEntityNumber);
                    if (hasRight) {
                        AnchorItems anchorItems = new AnchorItems();
                        anchorItems.setCaption(embedForm.getName() == null ? "" : embedForm.getName().toString());
                        anchorItems.setTarget(embedForm.getKey());
                        anchorItemsList.add(anchorItems);
                    }
                }
            }
            // Called even with an empty list; the return value then hides the tab.
            anchorControl.addItems(anchorItemsList);
            return !anchorItemsList.isEmpty();
        }
        return false;
    }

    /**
     * 校验当前人员关联的任职是否为有效的主任职
     *
     * @param customParams 参数
     */
    private void checkDepEmpJob(Map<String, Object> customParams) {
        Long empPosOrgRelId = Long.parseLong(String.valueOf(customParams.get("empposorgrel")));
        if (LOG.isInfoEnabled()) {
            LOG.info("kd.wtc.wtp.formplugin.web.attfile.AttFileDetailPlugin.checkDepEmpJob :{}", empPosOrgRelId);
        }
        Map<Long, DynamicObject> empposrelDyMap =
                WTCAssignmentQuerySupport.queryJobDetailsMapByIds(Sets.newHashSet(empPosOrgRelId), "id,isprimary,isdeleted");
        DynamicObject empposDy = null == empposrelDyMap ? null : empposrelDyMap.get(empPosOrgRelId);
        // 判断当前任职是否有效
        if (null == empposDy || empposDy.getBoolean("isdeleted")) {
            getView().showErrorNotification(AttFileKDString.empPosOrgRelNotEffect());
            // Stops here, so a missing or deleted assignment does not also get the non-primary
            // warning.
            return;
        }
        // 是否是主任职
        boolean isPrimary = empposDy.getBoolean("isprimary");
        // The non-primary case only notifies; the form still loads normally.
        if (!isPrimary) {
            getView().showErrorNotification(
                    ResManager.loadKDString("当前档案的任职已由主任职变为非主任职，请关注任职信息。", "AttFileDetailPlugin_2",
                            "wtc-wtp-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Only refresh on an AbstractFormView touches client state; every other operation passes
        // through unchanged.
        if (HRStringUtils.equals("refresh", operateKey) && getView() instanceof AbstractFormView) {
            //清除缓存的锚点
            Map controlMetaState = ((AbstractFormView) this.getView()).getClientProxy().getControlMetaState("embedform.state");
            if (controlMetaState != null) {
                // Only the keys entry is dropped; the rest of the embedform.state map is kept.
                controlMetaState.remove("keys");
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();

        // Evaluated for every operation, including ones the switch ignores, so customvariables
        // must hold a numeric boid or parsing throws.
        String attFileId = String.valueOf(((Map<String, Object>) getView().getFormShowParameter().getCustomParam("customvariables")).get("boid"));
        long fileId = Long.parseLong(String.valueOf(attFileId));
        switch (operateKey) {
            case BUTTON_VIEW_ROSTER:
                FormShowParameter rosterViewFormShowParameter =
                        DataBaseEditService.getFormShowParameter("wts_rosterview", ShowType.MainNewTabPage);
                // The roster view receives the attendance file id under the employee parameter
                // key.
                rosterViewFormShowParameter.setCustomParam("employee", fileId);
                // The org parameter is set only when a file with that id is found; otherwise the
                // roster opens without it.
                DynamicObject dynamicObject = AttFileQueryServiceImpl.getInstance().queryOneAttFile("org.id", fileId);
                if (dynamicObject != null) {
                    rosterViewFormShowParameter.setCustomParam("org", dynamicObject.getLong("org.id"));
                }
                WtbsBusinessUtils.openTargetFormView(getView(), rosterViewFormShowParameter, "wts");
                break;
            case BUTTON_VIEW_PERPERIOD:
                Map<String, Object> subCustomParams = Maps.newHashMapWithExpectedSize(16);
                DynamicObject dy = AttFileQueryServiceImpl.getInstance().queryOneAttFile("usablestatus,org,org.id", Long.valueOf(attFileId));
                if (dy != null) {
                    subCustomParams.put("usablestatus", dy.getString("usablestatus"));
                    // The org id is passed as text, and both values are left out when no file
                    // matches.
                    subCustomParams.put("perAttPeriodListDefaultOrg", String.valueOf(dy.getLong("org.id")));
                }
                // The page id is built from this page's id and wtp_perattperiod, and the id set
                // holds only this file.
                getView().showForm(PerAttPeriodDataService.getInstance().showPerAttPeriod(WTCStringUtils.joinStr(this.getView().getPageId(), "wtp_perattperiod"), subCustomParams, Sets.newHashSet(Long.valueOf(fileId))));

                break;
            case BUTTON_VIEW_EMPLOYEE:
                FormShowParameter employeeBaseInfoShowParameter = new FormShowParameter();
                // For page id P this gives P_wtp_employeebaseinfo.
                employeeBaseInfoShowParameter.setPageId(this.getView().getPageId() + "_" + "wtp_employeebaseinfo");
                employeeBaseInfoShowParameter.setFormId("wtp_employeebaseinfo");
                // The target form receives all of this form's custom parameters unchanged.
                employeeBaseInfoShowParameter.setCustomParams(this.getView().getFormShowParameter().getCustomParams());
                String textname = this.getModel().getDataEntity().getString("attfileid.textname");
                FormConfig formConfig = FormMetadataCache.getFormConfig("wtp_employeebaseinfo");
                // Caption becomes, for example, "Base info-Alice" only when both the form caption
                // and textname exist; otherwise the form's default caption is used.
                if (formConfig != null && formConfig.getCaption() != null && HRStringUtils.isNotEmpty(textname)) {
                    employeeBaseInfoShowParameter.setCaption(formConfig.getCaption().toString() + "-" + textname);
                }
                employeeBaseInfoShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(employeeBaseInfoShowParameter);
                break;
            default:
                break;
        }
    }
}
