/*
 * Drives the edit form of a quota generation configuration: it shows, hides and requires header
 * controls depending on the quota type's generation type, the cycle setting and the chosen issue
 * method, and it opens and receives detail entry rows through QTGenConfigService. A change of
 * quota type while detail rows exist goes through a confirm box, and the page cache carries the
 * old value and a "confirm pending" flag across that round trip. Before saving, each entry row is
 * checked for clashes. Scene conditions stored as JSON are normalised by splitCondition into
 * OR-groups of AND terms, so two rows can be compared without regard to term order.
 */
package kd.wtc.wtp.formplugin.web.quota.genconfig;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.ext.hr.ruleengine.infos.ConditionExpressInfo;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.business.history.service.WTCHisService;
import kd.wtc.wtbs.business.personfilter.enums.RuleOperatorEnum;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCSerializationUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.ImmutableList;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtp.business.ex.ExConditionFilterService;
import kd.wtc.wtp.business.quota.QTKDStringHelper;
import kd.wtc.wtp.business.ruleenging.RulePreviewUtil;
import kd.wtc.wtp.common.constants.QTGenConfigConstants;
import kd.wtc.wtp.formplugin.web.ex.common.ExCommonViewService;

/**
 * Registers itself as the F7 listener of the cycset field so that it can narrow the cycle settings
 * offered in the lookup.
 */
public final class QTGenConfigEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(QTGenConfigEdit.class);
    /**
     * Page cache key holding the previous qttype value, serialized to Base64 because the page
     * cache stores strings, so that a cancelled confirm can put that value back.
     */
    private final static String OLD_QT_TYPE = "OLD_QT_TYPE";
    /**
     * Page cache key whose presence means the next qttype change is the restore done by
     * confirmCallBack, and so must not open a second confirm.
     */
    private final static String EXIST_CONFIRM_EVENT = "EXIST_CONFIRM_EVENT";
    /**
     * Control keys below are used twice in setDyQtTypleView, once for visibility and once for
     * must-input.
     */
    private final static String CONVERT = "convert";
    private final static String CONDITIONCONVERT = "conditionconvert";

    private final static String CONVERTIME = "convertime";

    /**
     * History page modes in which qttype and cycset are locked; only NEW_VERSION_PAGE also copies
     * their values from the original record.
     */
    private final static List<HisPageEnum> HIS_PAGE_ENUMS = ImmutableList.of(HisPageEnum.CHANGE_PAGE, HisPageEnum.VERSION_PAGE,
            HisPageEnum.COPY_VERSION_PAGE, HisPageEnum.NEW_VERSION_PAGE);
    /**
     * Bound to wtp_qtgenconfig and used only to read the original record's qttype and cycset by
     * boid.
     */
    HRBaseServiceHelper helper = new HRBaseServiceHelper("wtp_qtgenconfig");


    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);

        HisPageEnum hisPage = WTCHisService.getHisPage(this.getView().getFormShowParameter());
        // 新版本清空明细
        boolean isNewVersion = HisPageEnum.NEW_VERSION_PAGE == hisPage;
        // A new version starts with no detail rows, so the entries loaded from the source version
        // are dropped before the controls are set up.
        if (isNewVersion) {
            this.getModel().deleteEntryData("entryentity");
        }
        // The dotted path reads gentype from the referenced quota type; "B" switches the form to
        // the dynamic-generation layout.
        final String genType = this.getModel().getDataEntity().getString("qttype.gentype");

        setQtTypeAndCysSetDisEnable();
        setDyQtTypleView(HRStringUtils.equals("B", genType));
        // 是否展示发放方式
        setInstallmentIssueVisibility();
        // 根据发放方式 设置 分期发放日期 下拉项是否可见
        setInstallmentIssueDateComboItems();
        // 设置显示值
        QTGenConfigService.setShowValue(this.getModel(), this.getView());

        // 分期发放满XX次数 有值显示具体值
        BigDecimal installFullIssue = this.getModel().getDataEntity().getBigDecimal("installmentfullissue");
        // A blank entry is saved as zero by clearInstallmentIssueValueBeforeSave, so only a
        // nonzero stored value is copied back into the display field. For example, 3 shows as 3,
        // while 0 leaves the display field empty.
        if (installFullIssue != null
                && BigDecimal.ZERO.compareTo(installFullIssue) != 0) {
            getModel().setValue("installmentfullissuev", installFullIssue);
        }

        // The setValue calls made during binding mark the model as changed; resetting the flag
        // keeps a form that was only opened from counting as edited.
        this.getModel().setDataChanged(false);
    }

    /*
     * 各历史版本场景时设置对应的可编辑性
     */
    private void setQtTypeAndCysSetDisEnable() {
        // The page mode is worked out from the form's show parameters, so the same form serves
        // normal editing and every history mode.
        HisPageEnum hisPage = WTCHisService.getHisPage(this.getView().getFormShowParameter());
        // 变更、版本、复制版本、新版本页面不可以修改假期类型，周期设置
        if (HIS_PAGE_ENUMS.stream().anyMatch(hisPageEnum -> hisPageEnum == hisPage)) {
            this.getView().setEnable(false, new String[]{"qttype", "cycset"});
        }
        // 只有新版本，需要根据boid把原版的假期类型、周期设置设置进去，其他都不用操作
        if (HisPageEnum.NEW_VERSION_PAGE == hisPage) {
            // On a new version page, the stored qttype and cycset of the record that shares this
            // boid are read and written into the model, so the locked fields show the original
            // values.
            Object boid = this.getModel().getDataEntity(true).get("boid");
            DynamicObject qtDy = helper.queryOriginalOne(String.join(",", "qttype", "cycset"),
                                                                    new QFilter("boid", "=", boid));
            this.getModel().setValue("qttype", qtDy.getString("qttype"));
            this.getModel().setValue("cycset", qtDy.getString("cycset"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // The property name picks the branch; each branch only refreshes the controls that depend
        // on that field.
        final String changeKey = args.getProperty().getName();
        String genType = "";
        switch (changeKey) {
            case "qttype":
                // 未选假期类型时，直接返回
                if (ArrayUtils.isEmpty(args.getChangeSet())) {
                    break;
                }

                // When the flag is set, this change is the restore made after Cancel. The flag is
                // cleared and no new confirm is shown.
                boolean changeByConfirmFail = this.existConfirmEvent();
                if (!changeByConfirmFail) {
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                    // The confirm is needed only when detail rows exist; with an empty entry the
                    // new quota type is applied directly.
                    if (WTCCollections.isNotEmpty(entryEntity)) {
                        this.getView().showConfirm(QTKDStringHelper.genConfigClearEntity(),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("qttype"));
                        // Only the first change's old value is kept, and the flag is set after the
                        // confirm is requested so that confirmCallBack can find both.
                        this.getPageCache().put(OLD_QT_TYPE, WTCSerializationUtils.serializeToBase64(args.getChangeSet()[0].getOldValue()));
                        this.launchConfirmEvent();
                    }
                } else {
                    this.finishConfirmEvent();
                }

                // Whether confirmed, restored or applied directly, the layout is rebuilt from the
                // quota type now in the model.
                genType = this.getModel().getDataEntity().getString("qttype.gentype");
                this.setDyQtTypleView(HRStringUtils.equals("B", genType));
                break;
            // These fields feed the visibility rules inside setDyQtTypleView, so any change to
            // them reruns the whole layout.
            case "transferorg":
            case "gencondition":
            case CONDITIONCONVERT:
                genType = this.getModel().getDataEntity().getString("qttype.gentype");
                this.setDyQtTypleView(HRStringUtils.equals("B", genType));
                break;
            // Order matters: visibility first, then clearing a value the new cycle unit no longer
            // allows, then rebuilding the combo items from the updated cycle unit.
            case "cycset":
                // 根据周期单位 设置 发放方式是否可见
                setInstallmentIssueVisibility();
                // 周期单位下不可选的发放方式需要清空
                cycsetChangeIssueMethodValueSet();
                // 设置发放方式的下拉框数据
                setInstallmentIssueComboItems();
                break;
            // The associated controls and the default date are set before the date combo items are
            // filtered, so the default lands on a value that stays visible.
            case "installmentissue":
                // 设置发放方式关联控件的展示与否
                setDisbMethodAssociatedControlView();
                // 设置分期发放日期字段的默认取值
                setInstallmentIssueDateDefaultValue();
                // 根据发放方式，设置分期发放日期的下拉隐藏
                setInstallmentIssueDateComboItems();
                // 发放方式从一次性发放修改为分期发放会导致额度出现超休的情况
                if (ArrayUtils.isNotEmpty(args.getChangeSet())) {
                    String oldValue = (String) args.getChangeSet()[0].getOldValue();
                    String newValue = (String) args.getChangeSet()[0].getNewValue();
                    HisPageEnum hisPage = WTCHisService.getHisPage(this.getView().getFormShowParameter());
                    if (!HisPageEnum.NOT_HIS_PAGE.equals(hisPage) && "A".equals(oldValue) && !"A".equals(newValue)) {
                        this.getView().showTipNotification(ResManager.loadKDString("发放方式由一次性发放修改为分期发放会导致额度出现超休的情况。",
                                "QTGenConfigEdit_1", "wtc-wtp-formplugin",
                                new Object[0]));
                    }
                }
                break;
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Only the quota type confirm is handled here; other callback ids are ignored.
        String callBackId = evt.getCallBackId();
        if ("qttype".equals(callBackId)) {
            // Yes keeps the new quota type already in the model, removes the now mismatched detail
            // rows and clears the pending flag.
            if (evt.getResult() == MessageBoxResult.Yes) {
                this.getModel().deleteEntryData("entryentity");
                this.finishConfirmEvent();
            } else {
                // Cancel writes the old value back. This fires propertyChanged again, where the
                // still-set flag stops a second confirm and is then cleared.
                this.getModel().setValue("qttype",
                    WTCSerializationUtils.deSerializeFromBase64(this.getPageCache().get(OLD_QT_TYPE)));
            }
            // The stored old value is dropped on both paths so a later change cannot restore a
            // stale value.
            this.getPageCache().remove(OLD_QT_TYPE);
        }
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // 周期设置 F7 过滤
        BasedataEdit cycSet = this.getView().getControl("cycset");
        // The null check lets the listener be skipped when the form layout has no cycset control.
        if (cycSet != null) {
            cycSet.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 获取到触发F7事件的标识
        String key = ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey();
        // The cycset lookup is narrowed to cycle type "A", with cycle unit "E" excluded; both
        // filters are added together as custom filters.
        if (HRStringUtils.equals("cycset", key)) {
            QFilter cycTypeQFilter = new QFilter("cyctype", "=", "A");
            beforeF7SelectEvent.addCustomQFilter(cycTypeQFilter);
            QFilter cycUnitQFilter = new QFilter("cycunit", "!=", "E");
            beforeF7SelectEvent.addCustomQFilter(cycUnitQFilter);
        }


    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // "addCallBack" marks a newly added detail; any other action id that editEntryIndex
        // decodes to a nonnegative row index marks an edit of that row.
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals("addCallBack", actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            this.closedCallBackOfAdd(returnData);

        } else if (QTGenConfigService.editEntryIndex(actionId) >= 0) {
            // 编辑
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            this.closedCallBackOfEdit(returnData, actionId);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // If a super class handler already cancelled the operation, no further checks or setup are
        // done.
        if (args.isCancel()){
            return;
        }
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit":
            case "submitandaudit":
            case "confirmchange":
            case "confirmchangenoaudit":
                // checkAndSaveData shows its own tip on a clash; here the operation is only
                // cancelled.
                boolean check = this.checkAndSaveData(args);
                if (!check) {
                    args.setCancel(true);
                    return;
                }
                // 保存前设置数据
                clearInstallmentIssueValueBeforeSave();
                break;
            case "add":
                // The same checkBeSd gate guards both adding and editing details; a failure
                // cancels the operation.
                boolean checkBeSd = ExCommonViewService.checkBeSd(this.getView());
                if (!checkBeSd) {
                    args.setCancel(true);
                    return;
                }
                DynamicObject qtType = this.getModel().getDataEntity().getDynamicObject("qttype");
                // A detail needs a chosen quota type. A missing reference or an id of 0 both count
                // as not chosen.
                if (null == qtType || 0 == qtType.getLong("id")) {
                    this.getView().showTipNotification(QTKDStringHelper.qtType());
                    args.setCancel(true);
                    return;
                }
                // 新增明细
                QTGenConfigService.addQtConfigDetail(this, this.getModel(), this.getView());
                break;
            case "modifyentry":
            case "see":
                boolean checkBesd = ExCommonViewService.checkBeSd(this.getView());
                if (!checkBesd) {
                    args.setCancel(true);
                    return;
                }
                // 修改 查看
                QTGenConfigService.editConfigDetail(this, this.getModel(), this.getView(), operateKey);
                break;
            default:
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    private void closedCallBackOfAdd(Map<String, Object> returnData) {
        // 存在返回值 即保存成功
        if (returnData != null && !returnData.isEmpty()) {
            QTGenConfigService.detailClosedCallBack(returnData, this.getModel(), this.getView());

        }

    }

    private void closedCallBackOfEdit(Map<String, Object> returnData, String actionId) {
        if (returnData != null && !returnData.isEmpty()) {
            // The row index is decoded from the action id again; it is the same index that
            // closedCallBack already tested as nonnegative.
            int row = QTGenConfigService.editEntryIndex(actionId);
            QTGenConfigService.editDetailClosedCallBack(returnData, this.getModel(), this.getView(), row);
        }
    }

    /**
     * Returns true when saving may go on; every failure path has already shown a tip.
     */
    private boolean checkAndSaveData(BeforeDoOperationEventArgs args) {
        String genType = this.getModel().getDataEntity().getString("qttype.gentype");
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        // With no detail rows there is nothing to compare, so saving is allowed.
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return true;
        }

        for (DynamicObject dy : dynamicObjects) {
            // The service returns true on a clash for this row, and the row's seq is passed for
            // its message; the first clash stops the check.
            if (QTGenConfigService.checkAttitemEqual(dy, this.getView(), genType, dy.getLong("seq"))) {
                return false;
            }
        }

        // 生成类型为A的不再校验场景条件
        if ("A".equals(genType)) {
            return true;
        }

        // 校验场景条件、考勤项目是否相同
        for (DynamicObject dy : dynamicObjects) {
            String conditionStr = dy.getString("conditionfilter");
            Long attitemId = dy.getLong("attitem.id");
            Long seq = dy.getLong("seq");
            // The first argument tells whether this row's condition is empty, which changes how
            // rows are matched in dyConditionAndAttiemIsOnly.
            boolean isUnique = this.dyConditionAndAttiemIsOnly(StringUtils.isEmpty(conditionStr), conditionStr,
                attitemId, seq);
            if (!isUnique) {
                String param = "";
                if (StringUtils.isEmpty(conditionStr)) {
                    // An empty condition is shown in the message as the service's "unlimited"
                    // text, and any other condition as its preview string.
                    param = ExConditionFilterService.getUnLimitStr();
                } else {
                    param = RulePreviewUtil
                        .getConditionPreviewStr(conditionStr);
                }

                this.getView().showTipNotification(
                    ResManager.loadKDString(
                        "当前场景条件下{0}，{1}的已存在相同的计算规则，请更换动态生成的考勤项目或修改场景条件。",
                        "QTDyGenConfigDetailPlugin_1",
                        "wtc-wtp-formplugin",
                        new Object[] {param, dy.getString("attitem.name")}));
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false when a later row has the same attendance item and an equivalent scene
     * condition. Only rows with a larger seq are compared, so each pair is checked once. For
     * example, with seq 1 and seq 2 both using item 10 and no condition, checking seq 1 finds seq
     * 2 and returns false.
     */
    private boolean dyConditionAndAttiemIsOnly(boolean emptyJudge, String conditionFilter, Long newAttitemId,
                                                      Long seq) {
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(dynamicObjects)) {
            return true;
        }
        // 截取条件，组成一个条件的二维集合
        List<List<String>> newConditionStr = this.splitCondition(conditionFilter);
        for (DynamicObject dy : dynamicObjects) {
            // 只校验位置在当前行之后的行
            Long newSeq = dy.getLong("seq");
            if (newSeq <= seq) {
                continue;
            }

            // 如果当前行的考勤项目和输入的不同，则不再校验
            Long attitemId = dy.getLong("attitem.id");
            if (!attitemId.equals(newAttitemId)) {
                continue;
            }

            // 两行场景条件都为空则重复；输入条件为空而当前行不为空则不重复
            String conditionStr = dy.getString("conditionfilter");
            // Both conditions empty counts as a duplicate. An empty input against a non-empty row
            // counts as different, which the next check skips.
            if (StringUtils.isEmpty(conditionStr) && emptyJudge) {
                return false;
            }
            if (emptyJudge) {
                continue;
            }

            // 截取当前行的场景条件
            List<List<String>> oldConditionStr = this.splitCondition(conditionStr);

            // 集合长度不同
            if (newConditionStr.size() != oldConditionStr.size()) {
                continue;
            }

            boolean isEqual = true;
            // 集合里面的元素内容不同
            for (List<String> strs : newConditionStr) {
                isEqual = this.isEqualCondition(strs, oldConditionStr);
                if (!isEqual) {
                    break;
                }
            }

            // 集合里面的元素内容也都相等，返回false
            if (isEqual) {
                return false;
            }

        }
        return true;
    }

    /**
     * Looks for a group of the same size that contains every string of strs, ignoring order. For
     * example, ["a","b"] matches [["c"],["b","a"]]. When no group matches, the last group's
     * result, false, is returned. An empty list of old groups returns true, but the caller reaches
     * here only when both sides have the same number of groups.
     */
    private boolean isEqualCondition(List<String> strs, List<List<String>> oldConditionStr) {
        boolean tag = true;
        for (List<String> oldStrs : oldConditionStr) {
            tag = true;
            // 长度不同则不是同一集合
            if (oldStrs.size() != strs.size()) {
                tag = false;
                continue;
            }
            // 长度相同则判断内容是否相同
            for (String str : strs) {
                if (!oldStrs.contains(str)) {
                    tag = false;
                    break;
                }
            }
            if (tag) {
                return tag;
            }
        }
        return tag;
    }

    /**
     * 将字段转换成id+条件+值 然后使用最小的单元使用且进行拼接 ，然后将Or为条件拆出来
     */
    private List<List<String>> splitCondition(String conditionFilter) {
        /* conditionExpressList 为几个And和Or拼接产生的结果 */
        List<List<String>> expressList = new ArrayList<>();
        // An empty string, or JSON with no conditions, gives an empty list; callers compare its
        // size like any other result.
        if (HRStringUtils.isEmpty(conditionFilter)) {
            return expressList;
        }
        RuleConditionInfo accessDto = WTCSerializationUtils.fromJsonString(conditionFilter, RuleConditionInfo.class);
        List<ConditionInfo> conditionList = accessDto.getConditionList();
        if (conditionList == null || conditionList.isEmpty()) {
            return expressList;
        }

        Map<String, String> map = Maps.newHashMapWithExpectedSize(conditionList.size());
        for (ConditionInfo dto : conditionList) {
            String param = dto.getParam();
            String operator = dto.getOperators();
            // The display value is quoted with a leading space, so param, operator and value form
            // one comparable string.
            String quotedValue = " \"" + dto.getDisplayValue() + "\"";
            String str = "";
            // Null and not-null operators take no value, so their term is only param plus
            // operator.
            if (RuleOperatorEnum.IS_NULL.getValue().equals(dto.getOperators())
                || RuleOperatorEnum.IS_NOT_NULL.getValue().equals(dto.getOperators())) {
                str = param + operator;
            } else {
                str = param + operator + quotedValue;
            }
            map.put(dto.getName(), str);
        }
        if (map.isEmpty()) {
            return expressList;
        }

        List<ConditionExpressInfo> expressInfos = accessDto.getConditionExpressList();
        // One empty group is seeded so the helpers can always append to the last group.
        expressList.add(new ArrayList<>());
        /*
         * bracketList 用于存储 从 括号开始到 括号结束，中间产生的内容，（1&2|3&4） |5 比如这个，存储的内容为 1，2，3，4
         */
        List<List<String>> bracketList = new ArrayList<>();
        // 标记左括号的
        boolean isBracket = false;
        for (ConditionExpressInfo expressInfo : expressInfos) {
            // 标记右括号的
            boolean isCloseBracket = false;
            // A left bracket starts a fresh bracket buffer with one empty sublist; "or" inside the
            // bracket opens further sublists.
            if (expressInfo.getLeftBracket() != null && "(".equals(expressInfo.getLeftBracket().trim())) {
                bracketList = new ArrayList<>();
                bracketList.add(new ArrayList<>());
                isBracket = true;
            }

            // A right bracket ends bracket mode for this and later entries, so the helper merges
            // the buffer into the current group.
            if (expressInfo.getRightBracket() != null && ")".equals(expressInfo.getRightBracket().trim())) {
                isCloseBracket = true;
                isBracket = false;
            }

            // "or" is attached to the entry that comes before it: this entry's term goes into the
            // current group, then a new group is opened.
            if (expressInfo.getLogical() != null && "or".equals(expressInfo.getLogical().trim())) {
                splitOrCondition(isBracket, isCloseBracket, bracketList, expressList,
                    map.get(expressInfo.getName()));
                continue;
            }
            splitAndCondition(isBracket, isCloseBracket, bracketList, expressList,
                map.get(expressInfo.getName()));
        }

        // 当前里面的元素也需要进行去重
        expressList.forEach(list -> {
            // Duplicate terms inside a group are removed, keeping their first order, so "a and a"
            // compares equal to "a".
            List<String> conditionStrs = list.stream().distinct().collect(Collectors.toList());
            list.clear();
            list.addAll(conditionStrs);
        });

        // 对集合整体去重
        return expressList.stream().distinct().collect(Collectors.toList());
    }

    // 根据括号处理条件拼接规则
    private void splitAndCondition(boolean isBracket, boolean isCloseBracket,
                                          List<List<String>> bracketList, List<List<String>> expressList, String conditionStr) {
        // Inside a bracket, an AND term joins the open sublist of the buffer.
        if (isBracket) {
            bracketList.get(bracketList.size() - 1).add(conditionStr);
        } else if (isCloseBracket) {
            bracketList.get(bracketList.size() - 1).add(conditionStr);
            // A bracket with no "or" inside is only grouping, so its terms are merged into the
            // current group as plain AND terms.
            if (bracketList.size() == 1) {
                expressList.get(expressList.size() - 1).addAll(bracketList.get(0));
            } else {
                // 括号内含Or时，对括号内容排序、去重后转换成JSON串作为一个条件
                // 排序
                Collections.sort(bracketList.get(bracketList.size() - 1));
                bracketList = bracketList.stream().sorted(Comparator.comparing(v -> v.get(0)))
                    .collect(Collectors.toList());
                // 去重
                for (List<String> list : bracketList) {
                    List<String> conditionStrs = list.stream().distinct().collect(Collectors.toList());
                    list.clear();
                    list.addAll(conditionStrs);
                }
                bracketList = bracketList.stream().distinct().collect(Collectors.toList());
                // 当集合里面只有一个值的时候，拆成一个就行了
                if (bracketList.size() == 1) {
                    expressList.get(expressList.size() - 1).addAll(bracketList.get(0));
                }
                // 多个集合时拼成二维集合的JSON串
                else {
                    // A bracket that still has several alternatives after de-duplication becomes
                    // one JSON string, so it acts as a single AND term of the group.
                    String str = JSON.toJSONString(bracketList);
                    expressList.get(expressList.size() - 1).add(str);
                }
            }
        } else {
            // Outside any bracket, the term joins the current OR-group.
            expressList.get(expressList.size() - 1).add(conditionStr);
        }
    }

    private void splitOrCondition(boolean isBracket, boolean isCloseBracket,
                                         List<List<String>> bracketList, List<List<String>> expressList,
                                         String conditionStr) {
        List<String> lists = new ArrayList<>();

        // Inside a bracket, "or" closes the current sublist after sorting it and opens the empty
        // list as the next alternative.
        if (isBracket) {
            List<String> tempList = bracketList.get(bracketList.size() - 1);
            tempList.add(conditionStr);
            Collections.sort(bracketList.get(bracketList.size() - 1));
            bracketList.add(lists);
        } else if (!isBracket && isCloseBracket) {
            bracketList.get(bracketList.size() - 1).add(conditionStr);
            if (bracketList.size() == 1) {
                expressList.get(expressList.size() - 1).addAll(bracketList.get(0));
                expressList.add(lists);
            } else {
                Collections.sort(bracketList.get(bracketList.size() - 1));

                // Sublists are ordered by their first term so that alternatives written in
                // different orders serialize alike.
                bracketList = bracketList.stream().sorted(Comparator.comparing(v -> v.get(0)))
                    .collect(Collectors.toList());
                bracketList = bracketList.stream().sorted(Comparator.comparing(v -> v.get(0)))
                    .collect(Collectors.toList());

                for (List<String> list : bracketList) {
                    List<String> conditionStrs = list.stream().distinct().collect(Collectors.toList());
                    list.clear();
                    list.addAll(conditionStrs);
                }

                bracketList = bracketList.stream().distinct().collect(Collectors.toList());
                // 当集合里面只有一个值的时候，拆成一个就行了
                if (bracketList.size() == 1) {
                    expressList.get(expressList.size() - 1).addAll(bracketList.get(0));
                } else {
                    String str = JSON.toJSONString(bracketList);
                    expressList.get(expressList.size() - 1).add(str);
                }

                expressList.add(lists);
            }
        } else {
            // Outside a bracket, the term ends the current group and a new empty group is opened
            // for what follows the "or".
            expressList.get(expressList.size() - 1).add(conditionStr);
            expressList.add(lists);
        }
    }

    // 记录已开启确认框事件
    private void launchConfirmEvent() {
        // Only the key's presence is tested, so the stored value just has to be non-empty.
        this.getPageCache().put(EXIST_CONFIRM_EVENT, "EXIST_CONFIRM_EVENT");
    }

    // 存在确认框
    private boolean existConfirmEvent() {
        return WTCStringUtils.isNotEmpty(this.getPageCache().get(EXIST_CONFIRM_EVENT));
    }

    // 删除确认框存储的事件
    private void finishConfirmEvent() {
        this.getPageCache().remove(EXIST_CONFIRM_EVENT);
    }

    /**
     * The must-input flags start as false and are applied at the end of both branches, so in
     * dynamic mode all three convert combos become optional as well as hidden.
     */
    private void setDyQtTypleView(boolean dyQtTyple) {
        boolean convertMustInput = false;
        Boolean convertview = Boolean.FALSE;
        boolean conditionconvertMustInput = false;
        Boolean conditionconvertview = Boolean.FALSE;
        boolean convertimeMustInput = false;
        // 动态生成时显示是否生成明细
        this.getView().setVisible(dyQtTyple, new String[]{"isgendetails"});
        if (dyQtTyple) {
            // 动态生成考勤项目时，其他的都要隐藏
            this.getView().setVisible(false, QTGenConfigConstants.DYTYPE_HIDE_CONTROL);
        } else {
            // 非动态生成考勤项目时，其他的都显示
            this.getView().setVisible(true, QTGenConfigConstants.DYTYPE_DISPLAY_CONTROL);

            // 设置发放方式关联控件的展示与否
            this.setDisbMethodAssociatedControlView();

            final String transferorg = this.getModel().getDataEntity().getString("transferorg");
            // 是否转调休 ，是 显示 休假转换
            if (HRStringUtils.equals("1", transferorg)) {
                convertview = Boolean.TRUE;
                convertMustInput = true;
            }
            this.getView().setVisible(convertview, CONVERT);

            // 是否分条件生成 ，是 显示 分条件转换
            final String genCondition = this.getModel().getDataEntity().getString("gencondition");
            if (HRStringUtils.equals("1", genCondition)) {
                conditionconvertMustInput = true;
                conditionconvertview = Boolean.TRUE;
            }
            this.getView().setVisible(conditionconvertview, CONDITIONCONVERT);

            // 是否分条件生成 是，分条件转换，转换时间段也是必填并显示
            if (conditionconvertview) {
                convertimeMustInput = true;
            }
            this.getView().setVisible(convertimeMustInput, CONVERTIME);

            // 是否展示发放方式
            setInstallmentIssueVisibility();
        }
        ComboEdit convertEdit = this.getView().getControl(CONVERT);
        convertEdit.setMustInput(convertMustInput);
        ComboEdit conditionconvertEdit = this.getView().getControl(CONDITIONCONVERT);
        conditionconvertEdit.setMustInput(conditionconvertMustInput);
        ComboEdit converttimeEdit = this.getView().getControl(CONVERTIME);
        converttimeEdit.setMustInput(convertimeMustInput);
    }

    /**
     * 需要分期发放时，发放方式可见且必录
     */
    private void setInstallmentIssueVisibility() {
        ComboEdit installmentIssueEdit = this.getView().getControl("installmentissue");
        // isNeedInstallment is evaluated twice against the same model, once for must-input and
        // once for visibility, so the two always agree.
        installmentIssueEdit.setMustInput(isNeedInstallment());
        if (!isNeedInstallment()) {
            // When installment issue does not apply, the whole installment group is hidden; when
            // it does, only the method combo is shown here and the rest depends on the method
            // value.
            this.getView().setVisible(false, QTGenConfigConstants.INSTALLMENT_ISSUE_CONTROL);
        } else {
            this.getView().setVisible(true, new String[]{"installmentissue"});
            // 关联控件展示的内容需要根据发放方式的值来确定
            this.setDisbMethodAssociatedControlView();
        }
    }

    /**
     * 判断是否需要发放方式
     */
    private boolean isNeedInstallment() {
        // cycunit is read through the cycset reference and is null when no cycle setting is
        // chosen.
        final String cycUnit = this.getModel().getDataEntity().getString("cycset.cycunit");
        final String genType = this.getModel().getDataEntity().getString("qttype.gentype");
        final String specialType = this.getModel().getDataEntity().getString("qttype.specialtype");
        // 周期单位为空或在可分期的周期单位内，生成类型为A且特殊类型不为A时需要选择
        return (QTGenConfigConstants.INSTALLMENT_ISSUE_MONTH_CYCUNIT_VALUE.stream().anyMatch(item -> item.equals(cycUnit))
                || cycUnit == null) && "A".equals(genType) && !"A".equals(specialType);
    }

    /**
     * 根据发放方式配置设置表头发放方式关联控件的可见性
     */
    private void setDisbMethodAssociatedControlView() {
        // Method "A" hides the one-time group. Any other value, including null, shows the other
        // group, so an empty method displays the installment fields.
        final String method = this.getModel().getDataEntity().getString("installmentissue");
        if ("A".equals(method)) {
            this.getView().setVisible(false, QTGenConfigConstants.ONE_TIME_INSTALLMENT_HIDE_CONTROL);
        } else {
            this.getView().setVisible(true, QTGenConfigConstants.NO_ONE_TIME_INSTALLMENT_DISPLAY_CONTROL);
        }
    }

    /**
     * 设置发放方式下拉框可见内容
     */
    private void setInstallmentIssueComboItems() {
        // Items are rebuilt from metadata each time, so an item hidden under an earlier cycle unit
        // reappears when the unit changes.
        final String cycUnit = this.getModel().getDataEntity().getString("cycset.cycunit");
        // 获取下拉框内容
        IDataEntityProperty iDataEntityProperty = this.getModel().getDataEntity().getDataEntityType().getProperties().get("installmentissue");
        if (iDataEntityProperty instanceof ComboProp) {
            List<ValueMapItem> comboProps = ((ComboProp) iDataEntityProperty).getComboItems();
            List<ComboItem> installmentIssueComboItems = comboProps.stream().map(valueMapItem -> {
                ComboItem comboItem = new ComboItem(valueMapItem.getName(), valueMapItem.getValue());
                comboItem.setItemVisible(this.shouldShowItem(valueMapItem.getValue(), cycUnit));
                return comboItem;
            }).collect(Collectors.toList());
            // 发放方式下拉框可见内容赋值
            if (WTCCollections.isNotEmpty(installmentIssueComboItems)) {
                final ComboEdit comboEdit = this.getControl("installmentissue");
                comboEdit.setComboItems(installmentIssueComboItems);
                this.getView().updateView("installmentissue");
            }
        }
    }

    /**
     * Only cycle unit "C" hides method item "C"; a null or any other unit shows every item.
     */
    private boolean shouldShowItem(String itemValue, String cycUnit) {
        if ("C".equals(cycUnit)) {
            // 周期单位为C时 隐藏发放方式C
            return !"C".equals(itemValue);
        }
        // 其他情况都显示
        return true;
    }

    /**
     * 设置分期发放日期下拉框可见内容
     */
    private void setInstallmentIssueDateComboItems() {
        // Same rebuild as the method combo, but driven by the current issue method instead of the
        // cycle unit.
        final String issueMethod = this.getModel().getDataEntity().getString("installmentissue");
        // 获取下拉框内容
        IDataEntityProperty iDataEntityProperty = this.getModel().getDataEntity().getDataEntityType().getProperties()
                .get("installmentissuedate");

        if (iDataEntityProperty instanceof ComboProp) {
            List<ValueMapItem> comboProps = ((ComboProp) iDataEntityProperty).getComboItems();
            List<ComboItem> installmentIssueDateComboItems = comboProps.stream().map(valueMapItem -> {
                ComboItem comboItem = new ComboItem(valueMapItem.getName(), valueMapItem.getValue());
                comboItem.setItemVisible(shouldShowInstallmentIssueDateItem(valueMapItem.getValue(), issueMethod));
                return comboItem;
            }).collect(Collectors.toList());

            if (WTCCollections.isNotEmpty(installmentIssueDateComboItems)) {
                final ComboEdit comboEdit = this.getControl("installmentissuedate");
                comboEdit.setComboItems(installmentIssueDateComboItems);
                this.getView().updateView("installmentissuedate");
            }
        }
    }

    private boolean shouldShowInstallmentIssueDateItem(String itemValue, String installmentIssueMethod) {
        // Method "B" hides the quarter items and method "C" hides the month items; any other
        // method, including null, shows all date items.
        if ("B".equals(installmentIssueMethod)
            && QTGenConfigConstants.INSTALLMENT_ISSUE_DATE_FIELD_VALUE_QUARTER.contains(itemValue)) {
            // 发放方式为B时隐藏季度选项
            return false;
        }
        if ("C".equals(installmentIssueMethod)
            && QTGenConfigConstants.INSTALLMENT_ISSUE_DATE_FIELD_VALUE_MONTH.contains(itemValue)) {
            // 发放方式为C时隐藏月度选项
            return false;
        }
        // 其他情况都显示
        return true;

    }

    /**
     * 设置分期发放日期字段默认值
     */
    private void setInstallmentIssueDateDefaultValue() {
        // Each method gets a default date item: "B" gives "A", "C" gives "B", and any other method
        // clears the date to null.
        final String issueMethod = this.getModel().getDataEntity().getString("installmentissue");
        String issueDate = null;
        if ("B".equals(issueMethod)) {
            issueDate = "A";
        } else if ("C".equals(issueMethod)) {
            issueDate = "B";
        }
        this.getModel().setValue("installmentissuedate", issueDate);
    }

    /**
     * 保存前同步分期发放满次数，并按生成类型和周期单位重置发放方式
     */
    private void clearInstallmentIssueValueBeforeSave() {
        // The display value is copied into the stored field, with an empty entry saved as zero;
        // afterBindData reverses this when the form is loaded.
        final String cycUnit = this.getModel().getDataEntity().getString("cycset.cycunit");
        BigDecimal fullIssue = (BigDecimal) this.getModel().getValue("installmentfullissuev");
        if (fullIssue != null) {
            getModel().setValue("installmentfullissue", fullIssue);
        } else {
            getModel().setValue("installmentfullissue", BigDecimal.ZERO);
        }
        final String genType = this.getModel().getDataEntity().getString("qttype.gentype");
        // Generation type "B", or a cycle unit in the one-time list, forces method "A", clears the
        // date and resets the count to zero, overriding the value copied above.
        if ("B".equals(genType) || QTGenConfigConstants.INSTALLMENT_ISSUE_ONE_TIME_CYCUNIT_VALUE.stream().anyMatch(item -> item.equals(cycUnit))) {
            this.getModel().setValue("installmentissue", "A");
            this.getModel().setValue("installmentissuedate", null);
            this.getModel().setValue("installmentfullissue", BigDecimal.ZERO);
        }
    }

    /**
     * 周期设置字段变更后，发放方式的当前值不可选时将其清除
     */
    private void cycsetChangeIssueMethodValueSet() {
        // Uses the same rule as the combo filter, so a value the rebuilt combo would hide is not
        // kept. For example, method "C" under cycle unit "C" is cleared to null.
        String installmentIssueMethod = (String) this.getModel().getValue("installmentissue");
        final String cycUnit = this.getModel().getDataEntity().getString("cycset.cycunit");
        if (!shouldShowItem(installmentIssueMethod, cycUnit)) {
            this.getModel().setValue("installmentissue", null);
            this.getView().updateView("installmentissue");
        }
    }

}
