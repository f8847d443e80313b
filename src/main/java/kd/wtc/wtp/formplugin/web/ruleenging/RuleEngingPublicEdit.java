/*
 * Drives the plan's public settings card, where "setruleway" picks between the default setting
 * ("1") and rule-engine setting ("2"). When RuleEngingService.checkRuleEngingEnableSet returns
 * true, afterBindData and afterDoOperation return early and beforeDoOperation only forwards
 * setruleway. Otherwise binding resolves the plan id (the source id when copying), loads the
 * linked policy and shows the rule-engine child page, whose page id is read from the page cache
 * under "childpageid". Before an operation the child page is refreshed and setruleway, the cached
 * policy number and the rule list are passed to the server. After a successful operation the
 * card's edit or view status is pushed to the child page.
 */
package kd.wtc.wtp.formplugin.web.ruleenging;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.hr.ruleengine.controls.DefaultResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.business.history.service.WTCHisService;
import kd.wtc.wtp.business.ruleenging.RuleEngingHelper;
import kd.wtc.wtp.business.ruleenging.RuleEngingService;
import kd.wtc.wtp.common.constants.RuleEngingConstants;

/**
 * 规则引擎公共设置卡片
 */
public final class RuleEngingPublicEdit extends HRDataBaseEdit implements RuleEngingConstants {


    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // When checkRuleEngingEnableSet returns true, none of the copy handling, initData or the
        // data-changed reset below runs.
        if (RuleEngingService.checkRuleEngingEnableSet()) {
            return;
        }
        // A copied page carries over the source plan's setruleway and policyid; initData runs
        // afterwards and can set them again.
        Boolean iscopy = (Boolean) getView().getFormShowParameter().getCustomParam("iscopy");
        if (Boolean.TRUE.equals(iscopy)) {
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            // getCurrentDataId already returns the source pk for a copy; the BillShowParameter
            // branch replaces it with the raw pk object.
            Object pkId = getCurrentDataId();
            if (formShowParameter instanceof BillShowParameter) {
                pkId = ((BillShowParameter) formShowParameter).getPkId();
            }
            if (pkId != null) {
                // 复制的数据
                DynamicObject dy = RuleEngingHelper
                        .queryPolicyDataByPlanId(
                                Long.parseLong(String.valueOf(pkId)));
                if (dy != null) {
                    getModel().setValue("setruleway", dy.getString("ruleset"));
                    getModel().setValue("policyid", dy.getLong("policyid"));
                }
            }
        }
        initData();
        // Clears the dirty flag after the setValue calls above, so the defaults and policy data
        // written during binding do not count as user edits.
        getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate operate = (FormOperate) args.getSource();
        final String operateKey = operate.getOperateKey();

        // String.valueOf turns an empty field into "null", which never equals "2", so an unset way
        // takes the plain path at the end.
        final String setRuleWay = String.valueOf(getModel().getValue("setruleway"));
        if (!RuleEngingService.checkRuleEngingEnableSet() && RULE_SET_WAY_ENGING.equals(setRuleWay)) {
            // Every operation except "new" first makes the child page run its refreshcache
            // operation, before the variables below are read from the page cache.
            if (!"new".equals(operateKey)) {
                handleChildPage();
            }
            // 增加标识审核的操作
            if ("audit".equals(operateKey)) {
                operate.getOption().setVariableValue("option", "audit");
            }
            operate.getOption().setVariableValue("setruleway",
                    String.valueOf(getModel().getValue("setruleway")));
            // "number" is the policy number cached by fillPagePolicyData; it is null if that
            // method never ran for this page.
            operate.getOption().setVariableValue("policynumber", getView().getPageCache().get("number"));
            operate.getOption().setVariableValue("entryrulelist", getView().getPageCache().get("entryrulelist"));
            // Returns so the plain setruleway variable below is not written a second time.
            return;
        }
        // 传递给后台校验的参数
        operate.getOption().setVariableValue("setruleway", setRuleWay);
    }

    /**
     * 处理子页面
     */
    private void handleChildPage() {
        // Without a cached child page id nothing is refreshed or sent.
        final String childPageId = getPageCache().get(CHILD_PAGE_ID);
        if (StringUtils.isNotBlank(childPageId)) {
            IFormView childView = getView().getView(childPageId);
            // 刷新缓存
            childView.invokeOperation("refreshcache");
            // 发送action
            getView().sendFormAction(childView);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // 规则引擎操作化设置就不需要处理
        if (RuleEngingService.checkRuleEngingEnableSet()) {
            return;
        }

        String operateKey = args.getOperateKey();
        // After "new", the way defaults to "1" and the rule-engine page is shown again; clearing
        // the dirty flag keeps that default from counting as an edit.
        if (HRStringUtils.equals("new", operateKey)) {
            getModel().setValue("setruleway", "1");
            //公共设置首次显示规则引擎更新视图状态
            RuleEngingService.genShowRuleEngingPage(getView(), true);
            getModel().setDataChanged(false);
        }
        // A null operation result counts as failure, so status pushing and the rule-engine refresh
        // happen only after success.
        if (Objects.nonNull(args.getOperationResult()) && args.getOperationResult().isSuccess()) {
            // Unsubmit and change make the record editable again, so the show parameter is
            // switched to EDIT and recached for later reloads of this form.
            if ("unsubmit".equals(operateKey) || "change".equals(operateKey)) {
                FormShowParameter formShowParameter = getView().getFormShowParameter();
                formShowParameter.setStatus(OperationStatus.EDIT);
                if (formShowParameter instanceof BillShowParameter) {
                    ((BillShowParameter) formShowParameter).setBillStatus(BillOperationStatus.EDIT);
                }
                getView().cacheFormShowParameter();
            }

            // 将公共设置的状态传递到子页面
            String pageId = this.getPageCache().get(CHILD_PAGE_ID);
            if (pageId != null) {
                IFormView view = getView().getView(pageId);
                view.setStatus(RuleEngingService.getFormStatus(getView(), true));
                // The child's default result control is read-only while the history record is
                // locked, otherwise editable.
                String pageState = WTCHisService.isLock(getView()) ? "VIEW" : "EDIT";
                getDefaultResult().setPageState(pageState);
                // updateView and sendFormAction push the child page's new status and control state
                // to the client.
                getView().updateView(pageId);
                // 通知子页面刷新
                getView().sendFormAction(view);
            }

            // 规则引擎开启保存/提交/变更保存/变更提交
            final boolean isSaveOrSubmit = "save".equals(operateKey) || "submit".equals(operateKey)
                    || "confirmchangenoaudit".equals(operateKey) || "confirmchange".equals(operateKey);
            if (isSaveOrSubmit) {
                // 规则引擎关联更新数据
                RuleEngingService.genShowRuleEngingPage(getView(), true);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if ("setruleway".equals(name)) {
            // An empty change set carries no new value, so nothing is toggled.
            if(ArrayUtils.isEmpty(args.getChangeSet())){
                return;
            }
            String newValue = (String) args.getChangeSet()[0].getNewValue();
            // The advanced condition panel "advconap" is shown for any way except "2"; e.g. "1"
            // shows it, "2" hides it.
            boolean isEngineSetWay = StringUtils.equals(RULE_SET_WAY_ENGING, newValue);
            //规则引擎设置方式时隐藏高级条件
            getView().setVisible(!isEngineSetWay, "advconap");
        }
    }

    /**
     * Takes the child page id from the page cache; its only caller checks that id is not null
     * first.
     */
    private DefaultResult getDefaultResult() {
        String pageId = this.getPageCache().get(CHILD_PAGE_ID);
        return (DefaultResult) getView().getView(pageId).getControl("defaultresultap");
    }

    private void initData() {
        FormShowParameter parameter = getView().getFormShowParameter();
        HisPageEnum hisPage = WTCHisService.getHisPage(parameter);
        // Writes "realBillStatus" into the page cache, which the next line reads, so this call
        // must come first.
        WTCHisService.updateRealBillStatus(getView());
        String realBillStatus = getView().getPageCache().get("realBillStatus");
        boolean isAddNew = String.valueOf(BillOperationStatus.ADDNEW.getValue()).equals(realBillStatus);
        boolean isFromHisAction = hisPage != HisPageEnum.NOT_HIS_PAGE;
        boolean isRevise = HisPageEnum.REVISE_VERSION_PAGE == hisPage;
        boolean isOpenInsertNewDataPage = HisPageEnum.NEW_VERSION_PAGE == hisPage;
        Boolean iscopy = (Boolean) getView().getFormShowParameter().getCustomParam("iscopy");
        boolean isOpenVersionPage = HisPageEnum.VERSION_VIEW_PAGE == hisPage;
        boolean isHisCopy = HisPageEnum.COPY_VERSION_PAGE == hisPage;
        //新增时默认单独设置
        if (isAddNew && (!isFromHisAction || isOpenInsertNewDataPage)
                && !isRevise && (!Boolean.TRUE.equals(iscopy) || isFromHisAction)
                && !isOpenVersionPage && !isHisCopy) {
            getModel().setValue("setruleway", "1");
            getView().setVisible(Boolean.TRUE, "advconap");
        } else {
            // 根据id查询计划数据，如果有引用规则引擎，则显示关联单据的数据
            long id = getCurrentDataId();
            if (RuleEngingService.checkRuleEngingAssociation(id)) {
                fillPagePolicyData(id);
            } else {
                getModel().setValue("setruleway", "1");
                getView().setVisible(Boolean.TRUE, "advconap");
            }
        }
        //公共设置首次显示规则引擎更新视图状态
        RuleEngingService.genShowRuleEngingPage(getView(), false);
    }

    private void fillPagePolicyData(final long id) {
        DynamicObject ruleDy = RuleEngingHelper.queryPolicyDataByPlanId(id);
        getModel().setValue("policyid", ruleDy.getLong("policyid"));
        String ruleSet = ruleDy.getString("ruleset");
        // A missing ruleset falls back to "1", the default way.
        if (ruleSet == null) {
            ruleSet = "1";
        }
        getModel().setValue("setruleway", ruleSet);

        String number = String.valueOf(getModel().getValue("number"));
        // The plan number is cut to 30 characters before the code-rule suffix is appended; e.g. a
        // 35-character number keeps its first 30. An empty number becomes the text "null".
        number = number.length() > 30 ? number.substring(0, 30) : number;
        final String policyNumber = number + RuleEngingService.getCodeRuleNumber();
        getModel().setValue("policynumber", policyNumber);

        // Cached for beforeDoOperation, which passes it to the server as "policynumber".
        getView().getPageCache().put("number", policyNumber);
        if (RULE_SET_WAY_ENGING.equals(ruleSet)) {
            // 规则引擎设置方式时隐藏高级条件
            getView().setVisible(Boolean.FALSE, "advconap");
        }
    }

    /**
     * Picks the id in this order: the "id" custom parameter on a history copy page, the
     * BillShowParameter pk for a base-data copy, then the model's own id. Long and String values
     * are accepted, so "1001" gives 1001L. A null or any other type falls back to the model id,
     * and a non-numeric string throws NumberFormatException.
     */
    private long getCurrentDataId() {
        final FormShowParameter formShowParameter = getView().getFormShowParameter();
        Boolean iscopy = (Boolean) getView().getFormShowParameter().getCustomParam("iscopy");
        HisPageEnum hisPage = WTCHisService.getHisPage(formShowParameter);
        Object pkId = null;

        if (HisPageEnum.COPY_VERSION_PAGE == hisPage) {
            // 复制版本数据
            final Map<String, Object> customParams = formShowParameter.getCustomParams();
            pkId = customParams.get("id");
        } else if (Boolean.TRUE.equals(iscopy) && formShowParameter instanceof BillShowParameter) {
            // 复制基础数据
            pkId = ((BillShowParameter) formShowParameter).getPkId();
        }

        if (pkId instanceof Long) {
            return (Long) pkId;
        } else if (pkId instanceof String) {
            return Long.parseLong((String) pkId);
        }

        return getModel().getDataEntity().getLong("id");
    }


}
