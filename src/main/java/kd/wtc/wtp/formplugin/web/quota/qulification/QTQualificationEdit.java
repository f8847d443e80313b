/*
 * Edits a quota qualification record whose restriction is either a table of attendance-item
 * conditions or a set of variable conditions held in a rule-condition control, together with a
 * limit given as a fixed quantity or a percentage. beforeBindData prepares the page for the
 * history page type and copies the stored limit values into the editable fields, and afterBindData
 * builds the readable result text from the condition JSON in "conditionstr". On save, submit and
 * confirm-change, beforeDoOperation syncs the condition data, validates the entries and the
 * T01/T02 expression, and writes the edited limits back to the stored fields. afterDoOperation
 * then clears the entry table of the unused kind and rebuilds the result text. The page-cache keys
 * "IS_SYN" and "need_del" are shared state across these handlers, the two kind checkboxes are kept
 * opposite in propertyChanged, and the effective date "bsed" gates the choice of attendance items.
 */
package kd.wtc.wtp.formplugin.web.quota.qulification;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.ext.hr.ruleengine.infos.ConditionExpressInfo;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.business.history.service.WTCHisService;
import kd.wtc.wtbs.business.personfilter.enums.RuleOperatorEnum;
import kd.wtc.wtbs.business.rulecontrol.RuleConditionService;
import kd.wtc.wtbs.common.enums.AttitemUnitEnum;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCSerializationUtils;
import kd.wtc.wtbs.common.util.WTCSymbolMultiLanguageUtil;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.util.CollectionUtils;
import kd.wtc.wtbs.wtp.constants.QtQualificationConstants;
import kd.wtc.wtp.business.ex.ExConditionFilterService;
import kd.wtc.wtp.business.ex.helper.ExKDStringHelper;
import kd.wtc.wtp.business.incrdecrrules.IncDecConfKDStringHelper;
import kd.wtc.wtp.business.quota.QTKDStringHelper;
import kd.wtc.wtp.business.utils.ViewUtils;
import kd.wtc.wtp.constants.mobile.quota.QTQualificationInfo;
import kd.wtc.wtp.constants.quota.QTQualificationConstants;
import kd.wtc.wtp.enums.quota.QTLimitMethodEnum;
import kd.wtc.wtp.enums.quota.QTQualityTypeEnum;

/**
 * @Description: 限制条件编辑
 */
public final class QTQualificationEdit extends HRDataBaseEdit
        implements QTQualificationConstants, BeforeF7SelectListener {
    private static final String CHANG_BSED = "changBsed";
    private static final HRBaseServiceHelper ATTIEM_HELPER = new HRBaseServiceHelper("wtbd_attitem");
    private static final HRBaseServiceHelper VAR_CONTION_HELPER = new HRBaseServiceHelper("wtbd_qtvarcondition");
    /**
     * Per-instance service bound to the "conditionfilterlap" control; every use re-binds the
     * current view through setView before reading or writing the control.
     */
    private RuleConditionService ruleConditionService =
            RuleConditionService.getInstance("conditionfilterlap");
    /**
     * Looks up scene field configs by id in getStrOfSettingCondition to give variable conditions a
     * display name.
     */
    private static final HRBaseServiceHelper sceneBaseHelper =
            new HRBaseServiceHelper("wtbd_scenefieldcfg");
    // and 分隔符
    private static final String AND_NO_SPACE = "\"and\"";
    /**
     * Replacement for AND_NO_SPACE used by replaceConditionExpress: the quoted token "and" inside
     * the stored JSON becomes " and " with spaces, and OR_SPACE does the same for "or".
     */
    private static final String AND_SPACE = "\" and \"";
    // or 分隔符
    private static final String OR_NO_SPACE = "\"or\"";
    private static final String OR_SPACE = "\" or \"";

    /**
     * 数据绑定前 获取默认属性
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        HisPageEnum hisPage = WTCHisService.getHisPage(this.getView().getFormShowParameter());
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 当前的页面类型为新版本页面
        boolean isNewVersion = HisPageEnum.NEW_VERSION_PAGE == hisPage;
        // 当前的页面类型为版本复制
        boolean isCopyHis = HisPageEnum.COPY_VERSION_PAGE == hisPage;
        // 当前的页面类型为变更
        boolean isUpdateHis = HisPageEnum.CHANGE_PAGE == hisPage;
        // A missing "iscopy" parameter counts as false; a present value is cast to boolean, so a
        // non-Boolean value throws ClassCastException.
        boolean isCopy = customParams.get("iscopy") != null ?
                ((boolean) customParams.get("iscopy")) : false;
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        // True for every status except ADDNEW; it both collapses the base-info panel and allows
        // stored limits to be copied into the view fields below.
        boolean tag = !OperationStatus.ADDNEW.equals(opStatus);
        Container infoContainer = this.getView().getControl("fs_baseinfo");
        // 设置基本信息Panel展开/折叠
        infoContainer.setCollapse(tag);

        // A new-version page starts from empty condition tables. The deletes run between beginInit
        // and endInit so they raise no change events, attendance fields and the fixed quantity
        // become required, and the early return skips all value copying and control setup.
        if (isNewVersion) {
            IDataModel model = this.getModel();
            model.beginInit();
            model.deleteEntryData("condsubentryentity");
            model.deleteEntryData("varcondsubentryentity");
            model.endInit();
            this.getView().updateView("condsubentryentity");
            this.getView().updateView("varcondsubentryentity");

            this.setConditionMustInput(true);
            this.setReslutMustInput(true);
            return;
        }
        // A stored quality type decides the checkboxes: the ATTITEM code selects attendance items,
        // and any other non-empty code selects variables. An empty type leaves the checkboxes
        // untouched but still makes the attendance fields required.
        String vale = (String) this.getModel().getValue("qualitytypem");

        if (!HRStringUtils.isEmpty(vale)) {
            boolean vTag = QTQualityTypeEnum.ATTITEM.getCode().equals(vale);
            this.getModel().setValue("attitemcheckbox", vTag);
            this.getModel().setValue("varcheckbox", !vTag);
            this.setConditionMustInput(vTag);
        } else {
            this.setConditionMustInput(true);
        }

        // 根据限制方式，将存储的结果值回填到界面字段
        boolean isFixedValue = QTLimitMethodEnum.FIXED_VALE.getCode().equals(
                dynamicObject.getString("limitmethodm"));
        // Only one of quantity or percentage is required, following the stored limit method.
        this.setReslutMustInput(isFixedValue);
        // Stored limits reach the view field for any non-ADDNEW page and for copy, copy-version
        // and change pages. A plain new record in ADDNEW status with no copy flags gets nothing
        // copied.
        if (isFixedValue && (tag || isCopyHis || isCopy || isUpdateHis)) {
            this.getModel().setValue("limitquatityv", this.getModel().getValue("limitquatitym"));
        } else if (!isFixedValue && (tag || isCopyHis || isCopy || isUpdateHis)) {
            this.getModel().setValue("limitprecentgv", this.getModel().getValue("limitprecentgm"));
        }

        // Read after the checkbox writes above, so it reflects the stored quality type rather than
        // the raw entity value.
        boolean var = this.getModel().getDataEntity().getBoolean("varcheckbox");
        String conditionStr = this.getModel().getDataEntity().getString("conditionstr");
        // 如果是变量条件，设置控件
        if (var && !HRStringUtils.isEmpty(conditionStr)) {
            // Maps three quoted numeric param ids to quoted field paths and gives the map to the
            // control as replace text; the same ids and paths are resolved to display names in
            // getStrOfSettingCondition.
            Map<String, String> replaceMap = Maps.newHashMapWithExpectedSize(16);
            replaceMap.put("\"1630552211756952576\"", "\"CT_1308_S.entservicelen\"");
            replaceMap.put("\"1630552761034615808\"", "\"CT_1308_S.hrpi_employee.age\"");
            replaceMap.put("\"1630552491819020288\"", "\"CT_1308_S.servicelen\"");
            // First pads the quoted and/or tokens with spaces, then turns full-width brackets and
            // localized and/or into ASCII brackets and English keywords, before the JSON is pushed
            // into the control.
            conditionStr = replaceConditionExpress(conditionStr);
            conditionStr = parseToCulCondition(conditionStr);
            this.ruleConditionService.setView(this.getView()).setReplaceText(replaceMap);
            this.ruleConditionService.setView(this.getView()).setValue(conditionStr);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after the base binding so the entry rows that setResult reads by index are already
        // loaded.
        this.setResult();
        // Locked history pages put the rule control into view state; all others are editable.
        String pageState = WTCHisService.isLock(this.getView()) ? "view" : "edit";
        ruleConditionService.setView(this.getView()).setPageState(pageState);
        // The writes during binding (checkboxes, limit copies, resultm) are reset so they do not
        // count as user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * 数据校验
     *
     * @param args 操作参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // The source is cast to FormOperate before the SaveAndNew check, so a save-and-new runs
        // under its original key, for example "save".
        String operateKey = ((FormOperate) source).getOperateKey();
        // 判断是否为保存并新增
        if (source instanceof SaveAndNew) {
            SaveAndNew opSource = (SaveAndNew) source;
            operateKey = opSource.getOriOperateKey();
        }
        // 判断数据是否同步完成
        String isSyn = this.getPageCache().get("IS_SYN");
        boolean isVar = this.getModel().getDataEntity().getBoolean("varcheckbox");
        HisPageEnum hisPage = WTCHisService.getHisPage(this.getView().getFormShowParameter());
        boolean isUpdateHis =
                HisPageEnum.CHANGE_PAGE == hisPage || HisPageEnum.VERSION_PAGE == hisPage;
        switch (operateKey) {
            case "save":
            case "saveandnew":
            case "submit":
            case "submitandaudit":
                // 数据尚未同步时先取消本次操作
                if (isSyn == null && !isUpdateHis && !isVar) {
                    args.setCancel(true);
                }
                // 变更页面的保存按确认变更处理
                if (isUpdateHis) {
                    // There is no break here: save-type keys fall through into the confirm-change
                    // branch, and on change or version pages the key sent to the custom control
                    // becomes "confirmchange".
                    operateKey = "confirmchange";
                }
            case "confirmchange":
            case "confirmchangenoaudit":
                // Names the logic control that the get-data event targets, which differs by
                // condition kind.
                String controlType = isVar ? "varconditionlogic" : "conditionlogic";
                // 变量条件从控件获取值到model中
                if (isVar) {
                    // In variable mode the JSON is pulled from the rule control into
                    // "conditionstr" before it is read, so the stored value always matches what
                    // the user built.
                    this.getModel().setValue("conditionstr",
                            ruleConditionService.setView(this.getView()).getValue());
                }
                String conditionFilter = (String) this.getModel().getValue("conditionstr");
                // 考勤项目条件需要通知自定义控件同步数据
                if (!isVar && isSyn == null) {
                    QTQualificationCusEdit.sendGetDataEvent(this.getView(), operateKey, controlType);
                }
                // 表达式为空表示根本没有录入条件设置信息
                if (HRStringUtils.isEmpty(conditionFilter)) {
                    args.setCancel(true);
                    return;
                }
                // 如果不放行，就不需要执行后续的操作
                if (args.isCancel()) {
                    return;
                }
                // 重置
                this.getPageCache().put("IS_SYN", null);
                // 将界面值回写到存储字段，空值按0处理
                BigDecimal value = (BigDecimal) this.getModel().getValue("limitquatityv");
                value = value != null ? value : BigDecimal.ZERO;
                this.getModel().setValue("limitquatitym", value);
                BigDecimal percentValue = (BigDecimal) this.getModel().getValue("limitprecentgv");
                percentValue = percentValue != null ? percentValue : BigDecimal.ZERO;
                this.getModel().setValue("limitprecentgm", percentValue);
                // 校验分录
                boolean validEntry = this.isValidEntry(this.getView());
                if (!validEntry) {
                    args.setCancel(true);
                    return;
                }
                // 根据条件类型设置资格类型
                String qualityValue =
                        isVar ? QTQualityTypeEnum.CONDITION.getCode() : QTQualityTypeEnum.ATTITEM.getCode();
                this.getModel().setValue("qualitytypem", qualityValue);

                // 校验条件表达式
                boolean validCondition = isValidCondition(this.getView(), conditionFilter, isVar);
                if (!validCondition) {
                    args.setCancel(true);
                    return;
                }
                DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(
                        "condsubentryentity");
                // Rows are checked against "bsed". A null bsed flags every row with an item, and
                // numbering starts at 1, so failing rows 0 and 2 are reported as "1" and "3".
                List<String> indexs = new ArrayList<>(dynamicObjectCollection.size());
                Date bsed = this.getModel().getDataEntity().getDate("bsed");
                boolean delTag = false;
                for (int index = 0; index < dynamicObjectCollection.size(); index++) {
                    DynamicObject attDy = dynamicObjectCollection.get(index).getDynamicObject("condattitem");
                    if (attDy != null) {
                        Date firstBsed = attDy.getDate("firstbsed");
                        if (bsed == null || firstBsed.after(bsed)) {
                            // 设置页面索引
                            int row = index + 1;
                            indexs.add(String.valueOf(row));
                            delTag = true;
                        }
                    }
                }
                // 当前分录中存在最早生效时间晚于生效时间的时候，报错
                // 变量不予校验
                if (delTag && !isVar) {
                    String indexText = String.join(
                            WTCSymbolMultiLanguageUtil.getCommonSymbol(), indexs);
                    String errorMsg = ResManager.loadKDString("请注意，第%s行的考勤项目的最早生效时间应早于“生效时间”。",
                            "QTQualificationEdit_4", "wtc-wtp-formplugin", indexText);
                    args.setCancel(true);
                    this.getView().showErrorNotification(errorMsg);
                    return;
                }

                break;
            case "vardeleteentry":
            case "deleteentry":
                // Marks a delete-entry operation in the page cache; afterDoOperation sets the key
                // back to null.
                getPageCache().put("need_del", "need_del");
                break;
            default:
                break;
        }
    }

    /**
     * 校验分录信息
     *
     * @return boolean
     */
    private boolean isValidEntry(IFormView view) {
        // 判断当前为哪一种
        boolean var = (Boolean) this.getModel().getValue("varcheckbox");
        // The (Boolean) cast unboxes the checkbox value, so a null value would throw
        // NullPointerException.
        String entryType = var ? "varcondsubentryentity" : "condsubentryentity";
        boolean tag = true;
        // 如果是变量，只校验条件是否存在
        if (var) {
            // Variable mode validates only the JSON: conditions with a null param are dropped, and
            // if none remain an error is shown and false is returned.
            String conditionFilter = (String) this.getModel().getValue("conditionstr");
            RuleConditionInfo ruleConditionInfo = JSON.parseObject(conditionFilter,
                    RuleConditionInfo.class);
            List<ConditionInfo> conditionInfos = ruleConditionInfo.getConditionList();
            if (conditionInfos != null) {
                conditionInfos = conditionInfos.stream().filter(
                        conditionInfo -> conditionInfo.getParam() != null
                ).collect(Collectors.toList());
            }
            if (WTCCollections.isEmpty(conditionInfos)) {
                view.showErrorNotification(QTKDStringHelper.qtQualificationEntity());
                tag = false;
            }

            return tag;
        }
        // 获取分录信息
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(entryType);
        if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
            view.showErrorNotification(QTKDStringHelper.qtQualificationEntity());
            return false;
        }
        // Every row is checked instead of stopping at the first bad one, with one notification per
        // incomplete row. For example, a second row missing both relation and value gets a message
        // with index 2 and the two field names joined by the split string.
        for (int index = 0; index < dynamicObjectCollection.size(); index++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(index);
            String msg = "";
            // 考勤项目
            if (HRStringUtils.isEmpty(dynamicObject.getString("condattitem"))) {
                msg = QTKDStringHelper.qtQualificationCondattitem();
                tag = false;
            }
            // 关系
            if (HRStringUtils.isEmpty(dynamicObject.getString("condrel"))) {
                msg = StringUtils.isEmpty(msg)
                        ? QTKDStringHelper.qtQualificationCondrel()
                        : msg
                                + QTKDStringHelper.qtQualificationSpliStr()
                                + QTKDStringHelper.qtQualificationCondrel();
                tag = false;
            }
            // 值
            if (dynamicObject.getBigDecimal("condvalue") == null) {
                msg = StringUtils.isEmpty(msg)
                        ? QTKDStringHelper.qtQualificationCondVal()
                        : msg
                                + QTKDStringHelper.qtQualificationSpliStr()
                                + QTKDStringHelper.qtQualificationCondVal();
                tag = false;
            }
            // 存在未填写的字段，进行报警提醒。
            if (StringUtils.isNotEmpty(msg)) {
                view.showErrorNotification(
                        MessageFormat.format(
                                QTKDStringHelper.qtQualificationIndex(), index + 1, msg));
            }
        }
        return tag;
    }

    /**
     * 判断条件设置是否正确
     *
     * @param view
     * @return boolean
     */
    private boolean isValidCondition(IFormView view, String conditionFilter, boolean isVar) {
        // Rejects an empty expression with a tip notification, apart from the caller's own empty
        // check.
        if (HRStringUtils.isEmpty(conditionFilter)) {
            view.showTipNotification(QTKDStringHelper.qtQualificationEntity());
            return false;
        }
        RuleConditionInfo ruleConditionInfo = JSON.parseObject(conditionFilter,
                RuleConditionInfo.class);
        // 从控件获取表达式；该表达式中可能是中文括号，计算表达式需要英文括号。
        String logicStr = ruleConditionInfo.getConditionExpressStr();
        // 修改成规则引擎的计算表达式
        String expressStr = parseToCulCondition(logicStr);

        // 表达式类型 T01 and T02
        // 获取条件表达式信息
        List<ConditionExpressInfo> expressInfos = ruleConditionInfo.getConditionExpressList();
        // A missing express list is an error only for attendance conditions; variable conditions
        // go on to the rule-engine check.
        if (WTCCollections.isEmpty(expressInfos) && !isVar) {
            // 如果表达式为空，直接报错
            view.showTipNotification(ExKDStringHelper.expressTypeError());
            return false;
        }
        // 条件个数判断，表达总个数不能超过10个
        List<ConditionInfo> conditionInfos = ruleConditionInfo.getConditionList();
        // Up to 10 conditions pass; an 11th is rejected.
        if (conditionInfos.size() > 10) {
            // 如果条件超过最大个数，直接报错
            view.showTipNotification(ExKDStringHelper.getMaxConditionNum());
            return false;
        }
        // 变量需要调用其语法判断功能，进行验证
        if (isVar) {
            // Variable conditions are also checked as a whole by the rule engine after the bracket
            // and keyword normalization, and all of its messages are joined into one tip.
            String conditionStr = parseToCulCondition(conditionFilter);
            RuleValidateInfo info = RuleValidateUtil.validCondition(conditionStr, true);
            if (!info.isSuccess()) {
                view.showTipNotification(
                        String.join(WTCSymbolMultiLanguageUtil.getCommonSymbol(), info.getMsgList()));
                return false;
            }
        }

        // 自由表达式仅仅支持符合表达式编号格式的公式， 如T01 and T02
        String pattern = "^\\(*T[0-9]+\\)*((and|or)\\(*T[0-9]+\\)*)*$";
        if (!Pattern.matches(pattern, expressStr.replaceAll(" ", ""))) {
            // 如果表达式验证不通过，直接报错
            view.showTipNotification(ExKDStringHelper.expressTypeError());
            return false;
        }
        // 将表达式拆分成数组 如["T01", "and", "T02"]
        String[] exprTokens = expressStr.split(" ");
        /**
         * 检查公式中有效的占位符：
         *
         * <p>1.对括号进行校验，左右括号数量应一致
         *
         * <p>2.存在非法的字符判断
         */
        // 左括号和右括号，用于验证公式的正确性
        int leftBracket = 0;
        int rightBracket = 0;
        Set<String> expressNameSet = conditionInfos.stream().
                map(ConditionInfo::getName).collect(Collectors.toSet());
        // 遍历判断所有字符串是否正确
        for (int i = 0; i < exprTokens.length; i++) {
            // 如果字符串为空，直接跳过验证
            if (StringUtils.isEmpty(exprTokens[i])) {
                continue;
            }
            if ("(".equals(exprTokens[i])) {
                leftBracket++;
            } else if (")".equals(exprTokens[i])) {
                rightBracket++;
                // 对于and和or 不需要验证
            } else if (!"and".equals(exprTokens[i]) && !"or".equals(exprTokens[i])) {
                // 检查是否为条件编号格式，且编号存在于条件中
                if (!Pattern.matches("^T\\d{2,}$", exprTokens[i])) {
                    view.showTipNotification(ExKDStringHelper.expressTypeError());
                    return false;
                }
                if (!expressNameSet.contains(exprTokens[i])) {
                    view.showTipNotification(ExKDStringHelper.expressTypeError());
                    return false;
                }
            }
        }
        // 经过编号验证后，正确的表达式的左右括号的数量应当一致，若不一致则可以判定为表达式填写错误
        if (leftBracket != rightBracket) {
            view.showTipNotification(ExKDStringHelper.expressTypeError());
            return false;
        }
        return true;
    }

    /**
     * 将表达式转换成系统的规则引擎 U+FF08 U+FF09
     *
     * @param condition 表达条件 表达式( T01 or T02 ) and T03 or ( T08 or T10 )
     * @return java.lang.String
     */
    private static String parseToCulCondition(String condition) {
        // replaceAll treats its first argument as a regex and "\\(" in the replacement gives a
        // literal bracket; the localized "or" word is replaced before the "and" word.
        return condition.replaceAll("（", "\\(")
                .replaceAll("）", ")")
                .replaceAll(IncDecConfKDStringHelper.or(), "or")
                .replaceAll(IncDecConfKDStringHelper.and(), "and");
    }

    /**
     * Only the quoted JSON tokens "and" and "or" are padded, so condition names and values in the
     * JSON stay as they are.
     */
    private static String replaceConditionExpress(String condition) {
        return condition.replaceAll(AND_NO_SPACE, AND_SPACE).replaceAll(OR_NO_SPACE, OR_SPACE);
    }

    /**
     * 操作完成后清理另一类条件分录并刷新结果
     *
     * @param afterDoOperationEventArgs
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String opKey = afterDoOperationEventArgs.getOperateKey();
        // 生效日期为空的时候不能新增考勤项目
        if ("newentry".equals(opKey) && !bsedIsNotEmpty()) {
            return;
        }
        this.getPageCache().put("need_del", null);
        switch (opKey) {
            case "save":
            case "saveandnew":
            case "submit":
            case "submitandaudit":
            case "confirmchange":
            case "confirmchangenoaudit":
                boolean var = this.getModel().getDataEntity().getBoolean("varcheckbox");
                // Clears the table of the kind that is not in use: variable mode clears the
                // attendance rows and attendance mode clears the variable rows, so only the active
                // kind's rows remain.
                String entryType = var ? "condsubentryentity" : "varcondsubentryentity";
                this.getModel().beginInit();
                this.getModel().deleteEntryData(entryType);
                this.getModel().endInit();
                this.getView().updateView(entryType);
                this.getView().updateView("conditionfilterlap");
                String pageState =
                        WTCHisService.isLock(this.getView()) ? "view" : "edit";
                ruleConditionService.setView(this.getView()).setPageState(pageState);
                // The result text and page state are rebuilt after the save, and the dirty flag is
                // cleared because these writes are not user edits.
                this.setResult();
                this.getModel().setDataChanged(false);
                break;
            default:
                break;
        }

    }

    /**
     * 初始化结果值
     */
    private void setResult() {
        boolean var = this.getModel().getDataEntity().getBoolean("varcheckbox");
        boolean att = this.getModel().getDataEntity().getBoolean("attitemcheckbox");
        // Variable mode takes precedence; attendance mode uses the attendance table.
        String entryType = var ? "varcondsubentryentity" : att ? "condsubentryentity" : "";
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(entryType);
        String conditionStr = this.getModel().getDataEntity().getString("conditionstr");
        if (dynamicObjectCollection == null || HRStringUtils.isEmpty(conditionStr)) {
            return;
        }
        RuleConditionInfo ruleConditionInfo = JSON.parseObject(conditionStr,
                RuleConditionInfo.class);
        for (int index = 0; index < dynamicObjectCollection.size(); index++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(index);
            // Entry rows and conditionList must line up by position; a table with more rows than
            // conditions throws IndexOutOfBoundsException.
            ConditionInfo conditionInfo = ruleConditionInfo.getConditionList().get(index);
            // 如果是变量，设置显示名称
            if ("varcondsubentryentity".equals(entryType)) {
                // For variable rows, the referenced condition's name becomes the condition's
                // display param, and the JSON is serialized again with that name.
                DynamicObject varCondition = dynamicObject.getDynamicObject("varconditionm");
                if (varCondition != null) {
                    conditionInfo.setDisplayParam(varCondition.getString("name"));
                }
            }
        }
        // 获取表达式
        String newConditionStr = JSON.toJSONString(ruleConditionInfo);
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        if (!HRStringUtils.isEmpty(newConditionStr)) {
            // The condition description goes through QTQualificationInfo, which adds the range
            // text from the entity; it is written with set, so no change event fires, and the
            // field is then refreshed.
            QTQualificationInfo qualificationInfo = new QTQualificationInfo();
            qualificationInfo.changToMobile(dynamicObject);
            String condStr =
                    getStrOfSettingCondition(dynamicObjectCollection, newConditionStr, entryType);

            dynamicObject.set("resultm", qualificationInfo.getInspectRangDescV2(condStr));
            this.getView().updateView("resultm");
        }
    }

    /**
     * Turns the condition JSON into readable text by putting each condition's description in place
     * of its name in the express string; with no conditions, or no descriptions built, it returns
     * the "unlimited" text.
     */
    static String getStrOfSettingCondition(DynamicObjectCollection dynamicObjectCollection,
                                           String conditions, String entryType) {
        RuleConditionInfo accessDto = WTCSerializationUtils.fromJsonString(conditions,
                RuleConditionInfo.class);
        List<ConditionInfo> conditionList = accessDto.getConditionList();
        // Per-call cache, so each scene config id is queried at most once.
        Map<Long, DynamicObject> itemDyMap = Maps.newHashMapWithExpectedSize(3);
        // 为空的情况下说明没有条件
        if (conditionList == null || conditionList.isEmpty()) {
            return ExConditionFilterService.getUnLimitStr();
        }
        Map<String, String> map = Maps.newHashMapWithExpectedSize(conditionList.size());
        // 封装条件设置描述 name、desc映射
        if ("condsubentryentity".equals(entryType)) {
            for (int index = 0; index < dynamicObjectCollection.size(); index++) {
                DynamicObject dynamicObject = dynamicObjectCollection.get(index);
                String paramName = "";
                String unit = "";
                DynamicObject attitem = dynamicObject.getDynamicObject("condattitem");
                if (attitem != null) {
                    paramName = attitem.getString("name");
                    AttitemUnitEnum attitemUnitEnum = AttitemUnitEnum.of(
                            attitem.getString("unit"));
                    unit = attitemUnitEnum.getDescription();
                }
                ConditionInfo dto = conditionList.get(index);
                String desc = String.format(Locale.ROOT, ResManager.loadKDString(
                                "【%1$s】%2$s“%3$s”%4$s", "QTQualificationEdit_01",
                                "wtc-wtp-formplugin"),
                        paramName,
                        RuleOperatorEnum.getEnum(dto.getOperators()).getName(),
                        dto.getDisplayValue(),
                        unit
                );
                // 描述格式 【考勤项目】关系"值"单位
                map.put(dto.getName(), desc);
            }
        } else {
            for (ConditionInfo dto : conditionList) {
                // A variable condition without a display name has its param looked up in a fixed
                // map. Each pair of keys (a numeric id and its field path) leads to the same scene
                // config id, so both forms get the same name; params not in the map keep a null
                // name.
                if (dto.getDisplayParam() == null) {
                    Map<String, Long> itemMap = new HashMap<>();
                    itemMap.put("1630552211756952576", QtQualificationConstants.PD_3601_S);
                    itemMap.put("CT_1308_S.entservicelen", QtQualificationConstants.PD_3601_S);
                    itemMap.put("1630552761034615808", QtQualificationConstants.PD_3603_S);
                    itemMap.put("CT_1308_S.hrpi_employee.age", QtQualificationConstants.PD_3603_S);
                    itemMap.put("1630552491819020288", QtQualificationConstants.PD_3602_S);
                    itemMap.put("CT_1308_S.servicelen", QtQualificationConstants.PD_3602_S);
                    Long id = itemMap.get(dto.getParam());
                    if (id != null) {
                        // 同一字段只查询一次
                        DynamicObject dy = itemDyMap.get(id);
                        if (dy == null) {
                            QFilter qFilter = new QFilter("id", "=", id);
                            dy = sceneBaseHelper.queryOne("name", qFilter);
                            itemDyMap.put(id, dy);
                        }
                        dto.setDisplayParam(
                                dy.getLocaleString("name").getLocaleValue());
                    }

                }
                String desc;
                // Without a display value the description omits the quoted value and the unit.
                if (dto.getDisplayValue() == null) {
                    desc = String.format(Locale.ROOT, ResManager.loadKDString(
                                    "【%1$s】%2$s%3$s", "QTQualificationEdit_02",
                                    "wtc-wtp-formplugin"), dto.getDisplayParam(),
                            RuleOperatorEnum.getEnum(dto.getOperators()).getName(), "");
                } else {
                    desc = String.format(Locale.ROOT, ResManager.loadKDString(
                                    "【%1$s】%2$s“%3$s”%4$s", "QTQualificationEdit_01",
                                    "wtc-wtp-formplugin"),
                            dto.getDisplayParam(),
                            RuleOperatorEnum.getEnum(dto.getOperators()).getName(),
                            dto.getDisplayValue(),
                            ""
                    );
                }
                map.put(dto.getName(), desc);
            }
        }

        // 如果map为空，返回不限制
        if (map.isEmpty()) {
            return ExConditionFilterService.getUnLimitStr();
        }
        // and/or are replaced with localized words before the names are replaced, so keywords
        // inside the inserted descriptions stay as they are. For example, "T01 and T02" becomes
        // the first description, the localized "and", then the second description.
        String result = accessDto.getConditionExpressStr();
        result = result.replace("and", ExKDStringHelper.getAndStr());
        result = result.replace("or", ExKDStringHelper.getPerhapsStr());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // 将条件编号替换为描述内容
            result = result.replace(entry.getKey(), entry.getValue());
        }
        return result;
    }

    private boolean bsedIsNotEmpty() {
        // 生效日期为空的时候不能新增考勤项目
        Date bsed = this.getModel().getDataEntity().getDate("bsed");
        // Shows the date tip and returns false when "bsed" is empty; both adding an entry and
        // choosing an attendance item depend on this.
        if (bsed == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请按要求填写“生效日期”。",
                            "QTQualificationEdit_0", "wtc-wtp-formplugin")
            );
            return false;
        }
        return true;
    }

    /**
     * 根据条件设置固定值及百分百进行判断是否编辑和必填
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String name = event.getProperty().getName();
        ChangeData[] changeSet = event.getChangeSet();
        // Only the first change entry is read; its new value decides the limit method.
        ChangeData changeData = changeSet[0];
        if ("varcheckbox".equals(name) || "attitemcheckbox".equals(name)) {
            // Keeps the two kind checkboxes opposite; isAttitem is true when the attendance box is
            // checked or the variable box is unchecked.
            boolean tag = (Boolean) this.getModel().getValue(name);
            String setValueFile = "varcheckbox".equals(name) ? "attitemcheckbox" : "varcheckbox";
            this.getModel().setValue(setValueFile, !tag);
            boolean isAttitem = "attitemcheckbox".equals(name) ? tag : !tag;

            // 清空结果值
            this.getModel().getDataEntity().set("resultm", null);
            getView().updateView("resultm");
            this.setConditionMustInput(isAttitem);
        }
        // 限制方式变更的时候
        if ("limitmethodm".equals(name)) {
            boolean isFixedValue =
                    QTLimitMethodEnum.FIXED_VALE.getCode().equals(changeData.getNewValue());
            this.setReslutMustInput(isFixedValue);
            // 切换的时候清空另一种类型
            if (isFixedValue) {
                // The value field of the kind not chosen is set to null, and null is stored as
                // zero on save.
                this.getModel().setValue("limitprecentgv", null);
            } else {
                this.getModel().setValue("limitquatityv", null);
            }
        }
    }

    /**
     * 根据是否考勤项目设置分录字段必填
     */
    private void setConditionMustInput(boolean isAttitem) {
        FieldEdit attControl = (FieldEdit) this.getView().getControl("condattitem");
        FieldEdit condreControl = (FieldEdit) this.getView().getControl("condrel");
        FieldEdit condValueControl = (FieldEdit) this.getView().getControl("condvalue");
        // Attendance-row fields are required only in attendance mode, and variable-row fields only
        // in the other mode.
        attControl.setMustInput(isAttitem);
        condreControl.setMustInput(isAttitem);
        condValueControl.setMustInput(isAttitem);
        this.getView().updateView("condsubentryentity");
        FieldEdit varControl = (FieldEdit) this.getView().getControl("varconditionm");
        FieldEdit varCondreControl = (FieldEdit) this.getView().getControl("varcondrel");
        FieldEdit varCondValueControl = (FieldEdit) this.getView().getControl("varcondvalue");
        varControl.setMustInput(!isAttitem);
        varCondreControl.setMustInput(!isAttitem);
        varCondValueControl.setMustInput(!isAttitem);
        this.getView().updateView("varcondsubentryentity");
    }

    /**
     * 根据限制方式设置组件的必填情况
     */
    private void setReslutMustInput(boolean isFixedValue) {
        FieldEdit preControl = (FieldEdit) this.getView().getControl("limitprecentgv");
        FieldEdit quatityControl = (FieldEdit) this.getView().getControl("limitquatityv");
        // Exactly one of percentage or quantity is required, following the limit method.
        preControl.setMustInput(!isFixedValue);
        quatityControl.setMustInput(isFixedValue);
        this.getView().updateView("limitprecentgv");
        this.getView().updateView("limitquatityv");
    }

    /**
     * 注册考勤项目F7选择监听
     */
    @Override
    public void registerListener(EventObject event) {
        // 考勤项目字段
        BasedataEdit fieldEdit = (BasedataEdit) this.getView().getControl("condattitem");
        // Batch fill is off, so each row's item is chosen one at a time through this plugin's F7
        // listener.
        fieldEdit.setF7BatchFill(false);
        fieldEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Item selection is cancelled with a tip when "bsed" is empty, so the filter below never
        // compares against a null date.
        if ("condattitem".equals(beforeF7SelectEvent.getProperty().getName()) && !bsedIsNotEmpty()) {
            beforeF7SelectEvent.setCancel(true);
            return;
        }
        // 过滤出最早生效时间小于等于资格条件生效时间的考勤项目
        Date bsed = (Date) this.getModel().getValue("bsed");
        // Only items whose first effective date is on or before "bsed" are offered, which matches
        // the save-time check that rejects rows whose item starts later.
        QFilter corQfliter = new QFilter("firstbsed", "<=", bsed);
        beforeF7SelectEvent.addCustomQFilter(corQfliter);
    }

    /**
     * 关闭页面的时候进行的一系列操作
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The entryboid fields of both tables are marked as unchanged so they do not count as
        // edits when the page closes.
        ViewUtils.setEntryFieldNotChanged(this.getView(), "varcondsubentryentity",
                new String[]{"entryboid2"});
        ViewUtils.setEntryFieldNotChanged(this.getView(), "condsubentryentity",
                new String[]{"entryboid1"});
    }
}
