/*
 * Builds and validates the configuration-detail rows of a quota-type generation setup, and the
 * lookup filters used on the detail form. Adding or editing opens a modal detail form, chosen by
 * the quota type's gentype ("A" static, "B" dynamic). The form gets the unit, the type id and the
 * special type as custom parameters, and a close-callback action id. The two closed-callback
 * methods write the returned map into the "entryentity" grid: a new row for add, the row encoded
 * in the action id for edit. The check and filter helpers are called from the detail form to
 * validate condition JSON, reject duplicate attendance items and limit selectable items.
 */
package kd.wtc.wtp.formplugin.web.quota.genconfig;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.hr.ruleengine.infos.ConditionExpressInfo;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleValidateInfo;
import kd.bos.ext.hr.ruleengine.utils.RuleValidateUtil;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.wtc.wtbs.common.util.WTCSerializationUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.WTCSymbolMultiLanguageUtil;
import kd.wtc.wtbs.common.util.third.collect.ImmutableList;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtp.business.ex.ExConditionFilterService;
import kd.wtc.wtp.business.ex.helper.ExKDStringHelper;
import kd.wtc.wtp.business.quota.QTKDStringHelper;
import kd.wtc.wtp.business.ruleenging.RulePreviewUtil;
import kd.wtc.wtp.common.enums.QtTypeUnitEnum;
import kd.wtc.wtp.common.enums.QtVarDateEnum;
import kd.wtc.wtp.enums.quota.QTAttItemDescEnum;
import kd.wtc.wtp.formplugin.web.quota.QTAttItemEnum;
import kd.wtc.wtp.formplugin.web.quota.QTAttItemFilterUtils;
import kd.wtc.wtp.utils.WTCSheetUtil;

public class QTGenConfigService {

    private static final Log LOG = LogFactory.getLog(QTGenConfigService.class);
    /**
     * Maximum number of decimal places passed to isDouble when checking age-type condition values.
     */
    private static final int SCALE = 2;
    /**
     * Condition params whose values must be numbers in [0, 9999] with at most SCALE decimals;
     * other params skip this check.
     */
    private static final Set<String> needCheckCondition = ImmutableSetUtil.of("companyage", "workage","age");
    /**
     * Custom-parameter key carrying the quota type id; addQtConfigDetail sets it and
     * fillSomeAttItem reads it on the opened form.
     */
    private static final String SELECTED_QT_TYPE = "SELECTED_QT_TYPE";
    /**
     * Custom-parameter key carrying the quota type's specialtype; both add and edit pass it to the
     * detail form.
     */
    private static final String SPECIAL_QUOTA_TYPE = "SPECIAL_QUOTA_TYPE";
    private static final String ITEM_TYPE = "itemtype";
    /**
     * itemtype codes allowed for result attendance items in getResAttItemQFilter.
     */
    private static final List<String> detailCalType = ImmutableList.of("1", "2");

    /**
     * 填充假期返回结果、假期属性
     *
     * @param view
     * @param model
     */
    public static void fillSomeAttItem(IFormView view, IDataModel model) {
        // Present only when the form was opened by addQtConfigDetail; a non-numeric value would
        // make Long.parseLong throw.
        Object customParam = view.getFormShowParameter().getCustomParam(SELECTED_QT_TYPE);
        if (customParam != null) {
            QTAttItemEnum presetItems = QTAttItemEnum.getByQTTypeId(Long.parseLong(customParam.toString()));
            if (presetItems != null) {
                model.setValue("resultattitem", presetItems.genValueItemId);
                model.setValue("enjoyattitem", presetItems.ownValueItemId);
                model.setValue("usableattitem", presetItems.usableValueItemId);
                // The max item is written only when the enum gives a positive id, so types without
                // one leave maxattitem unchanged.
                if (presetItems.maxAttItemId > 0L) {
                    model.setValue("maxattitem", presetItems.maxAttItemId);
                }
            }
        }
    }

    /**
     * 添加配置明细
     *
     * @param plugin
     * @param model
     * @param view
     */
    public static void addQtConfigDetail(IFormPlugin plugin, IDataModel model, IFormView view) {
        // Becomes the custom parameters of the detail form that is opened.
        HashMap<String, Object> map = new HashMap<>(16);
        DynamicObject dataEntity = model.getDataEntity();
        String genType = dataEntity.getString("qttype.gentype");
        String formId = "";
        // Any gentype other than "A" or "B" leaves formId empty.
        if ("A".equals(genType)) {
            formId = "wtp_qtgenconfigdetail";
        } else if ("B".equals(genType)) {
            formId = "wtp_qtdygenconfigdetail";
        }
        //带入假期单位
        map.put("unit", dataEntity.getString("qttype.unit"));
        // 带入假期类别的id
        map.put(SELECTED_QT_TYPE, model.getDataEntity().getLong("qttype.id"));
        // 带入期初导入类型
        map.put(SPECIAL_QUOTA_TYPE, dataEntity.getString("qttype.specialtype"));
        // The child form inherits this view's status, and its close is reported to the plugin
        // under the action id "addCallBack".
        FormShowParameter parameter = WTCSheetUtil.showFormParameter(ShowType.Modal, null, formId
                , new CloseCallBack(plugin, "addCallBack"), map,
                view.getFormShowParameter().getStatus());
        view.showForm(parameter);
    }

    /**
     * 添加配置明细回调
     *
     * @param returnData
     * @param model
     */
    public static void detailClosedCallBack(Map<String, Object> returnData, IDataModel model, IFormView view) {
        // Null return data means the detail form closed without returning anything, so no row is
        // added.
        if (returnData == null) {
            return;
        }
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // Row count before the append is the index of the row about to be created; with 3 rows the
        // new row gets index 3.
        int row = 0;
        if (entryEntity != null) {
            row = entryEntity.size();
        }
        // Values are written between beginInit and endInit, then the grid is refreshed explicitly
        // with updateView.
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", 1);
        setValue(returnData, model, row);
        model.endInit();
        view.updateView("entryentity");
    }

    /**
     * 配置明细集合给每行赋值
     *
     * @param returnData
     * @param model
     * @param row
     */
    private static void setValue(Map<String, Object> returnData, IDataModel model, int row) {
        // Copies returned values into the given row; the detail form's "value" key lands in the
        // entry field "itemvalue".
        model.setValue("conditionfiltershow", returnData.get("conditionfiltershow"), row);
        model.setValue("conditionfilter", returnData.get("conditionfilter"), row);
        model.setValue("resultshow", returnData.get("resultshow"), row);
        model.setValue("attitemshow", returnData.get("attitemshow"), row);
        model.setValue("itemvalue", returnData.get("value"), row);
        model.setValue("roundrule", returnData.get("roundrule"), row);
        model.setValue("resultattitem", returnData.get("resultattitem"), row);
        model.setValue("enjoyattitem", returnData.get("enjoyattitem"), row);
        model.setValue("usableattitem", returnData.get("usableattitem"), row);
        //设置资格
        model.setValue("qualification", returnData.get("qualification"), row);
        model.setValue("grantrule", returnData.get("grantrule"), row);
        DynamicObject dataEntity = model.getDataEntity();
        // Dynamic-only fields are copied only when the header's gentype is "B"; for "A" they are
        // left untouched.
        if ("B".equals(dataEntity.getString("qttype.gentype"))) {
            model.setValue("maxattitem", returnData.get("maxattitem"), row);
            model.setValue("attitem", returnData.get("attitem"), row);
            model.setValue("percent", returnData.get("percent"), row);
            model.setValue("roundpriority", returnData.get("roundpriority"), row);
        }
    }


    /**
     * 获取基础结果字符串
     *
     * @param dy 配置分录行对象
     */
    public static String getResultStr(DynamicObject dy, String unitCode) {
        // Prefers "itemvalue", the entry field, and falls back to "value" for objects that hold
        // the amount under that name.
        BigDecimal value = dy.getBigDecimal("itemvalue") != null ? dy.getBigDecimal("itemvalue") : dy.getBigDecimal("value");
        String unit = QtTypeUnitEnum.getRetDesc(unitCode);
        // The amount and the unit description are passed, in that order, as format arguments to
        // the localized template.
        return MessageFormat.format(QTKDStringHelper.getBaseResultStr(), value, unit);
    }

    /**
     * 获取基础资源属性字符串
     *
     * @param dy 配置分录行对象
     */
    public static String getAttItemStr(DynamicObject dy) {
        String starAttItemName = dy.getString("resultattitem.name");
        String enjoyAttItemName = dy.getString("enjoyattitem.name");
        String avAttItemName = dy.getString("usableattitem.name");
        // Names of the result, enjoy and usable items are passed to the template in that order.
        return MessageFormat.format(QTKDStringHelper.getBaseAttItemStr(), starAttItemName, enjoyAttItemName, avAttItemName);
    }

    /**
     * 获取动态值的结果字符串
     *
     * @param dy
     * @return
     */
    public static String getDyResultStr(DynamicObject dy, String unitCode) {
        String attItemName = dy.getString("attitem.name");
        return MessageFormat.format(QTKDStringHelper.getDyBaseResultStr(), attItemName);
    }

    /**
     * 获取动态值的资源属性字符串
     *
     * @param dy
     * @return
     */
    public static String getDyAttItemStr(DynamicObject dy) {
        String starAttItemName = dy.getString("resultattitem.name");
        String enjoyAttItemName = dy.getString("enjoyattitem.name");
        String avAttItemName = dy.getString("usableattitem.name");
        String outAttItemName = dy.getString("maxattitem.name");
        // Same as getAttItemStr, with the max item name added as a fourth format argument.
        return MessageFormat.format(QTKDStringHelper.getDyBaseAttItemStr(),
                starAttItemName, enjoyAttItemName, avAttItemName, outAttItemName);
    }

    /**
     * 编辑配置明细
     *
     * @param plugin
     * @param model
     * @param view
     */
    public static void editConfigDetail(IFormPlugin plugin, IDataModel model, IFormView view, String opKey) {
        // Expects a current row; that row object is passed whole to the detail form under
        // "configdetail".
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        DynamicObject dy = entryEntity.get(entryCurrentRowIndex);
        HashMap<String, Object> map = new HashMap<>(16);
        //传入分录行
        map.put("configdetail", dy);
        DynamicObject dataEntity = view.getModel().getDataEntity();
        String genType = dataEntity.getString("qttype.gentype");
        map.put("unit", dataEntity.getString("qttype.unit"));
        map.put(SPECIAL_QUOTA_TYPE, dataEntity.getString("qttype.specialtype")); // 带入期初导入类型
        String formId = "";
        if ("A".equals(genType)) {
            formId = "wtp_qtgenconfigdetail";
        } else if ("B".equals(genType)) {
            formId = "wtp_qtdygenconfigdetail";
        }
        // The "see" operation forces view status; any other opKey keeps this view's status.
        OperationStatus status = view.getFormShowParameter().getStatus();
        if (HRStringUtils.equals(opKey, "see")) {
            status = OperationStatus.VIEW;
        }

        // The action id carries the row index so the closed callback can find the row to
        // overwrite; editEntryIndex decodes it.
        FormShowParameter parameter = WTCSheetUtil.showFormParameter(ShowType.Modal, null, formId
                , new CloseCallBack(plugin, QTGenConfigService.getEditActionId(entryCurrentRowIndex)), map,
                status);
        view.showForm(parameter);
    }

    /**
     * Row 4 gives "editconfiguredetail4".
     */
    public static String getEditActionId(int entryCurrentRowIndex) {
        return "editconfiguredetail" + entryCurrentRowIndex;
    }

    /**
     * Inverse of getEditActionId: "editconfiguredetail4" gives 4, and other ids such as
     * "addCallBack" give -1; a non-numeric suffix makes parseInt throw.
     */
    public static int editEntryIndex(String actionId) {
        if (actionId.startsWith("editconfiguredetail")) {
            return Integer.parseInt(actionId.substring("editconfiguredetail".length()));
        }
        return -1;
    }

    /**
     * 编辑回调
     *
     * @param returnData
     * @param model
     * @param view
     */
    public static void editDetailClosedCallBack(Map<String, Object> returnData, IDataModel model, IFormView view, int row) {
        // Null data means the form closed without returning values, so the row stays unchanged.
        if (returnData == null) {
            return;
        }
        //直接更新当前行即可
        model.beginInit();
        // Overwrites the existing row in place instead of appending, unlike detailClosedCallBack.
        setValue(returnData, model, row);
        model.endInit();
        view.updateView("entryentity");
    }


    /**
     * 配置分录行明细赋值
     *
     * @param model
     * @param view
     */
    public static void setShowValue(IDataModel model, IFormView view) {
        // Rebuilds every row's display-only text from the stored data, such as the condition JSON,
        // item values and item names.
        DynamicObject dataEntity = model.getDataEntity();
        String genType = dataEntity.getString("qttype.gentype");
        String unit = dataEntity.getString("qttype.unit");
        DynamicObjectCollection entryData = model.getEntryEntity("entryentity");
        model.beginInit();
        if (entryData != null && !entryData.isEmpty()) {
            //构造像过滤条件格式化数据
            for (int index = 0; index < entryData.size(); index++) {
                DynamicObject eachDy = entryData.get(index);
                String dbCondition = eachDy.getString("conditionfilter");
                String condition;
                // An empty stored condition is shown as the "unlimited" text instead of being
                // previewed.
                if (HRStringUtils.isEmpty(dbCondition)) {
                    condition = ExConditionFilterService.getUnLimitStr();
                } else {
                    condition = RulePreviewUtil.getConditionPreviewStr(dbCondition);
                }
                model.setValue("conditionfiltershow", condition, index);
                // The header gentype picks the static or dynamic summaries; for any other value
                // only the condition text is refreshed.
                if ("A".equals(genType)) {
                    //重新赋值汇总字段
                    String resultStr = getResultStr(eachDy, unit);
                    String attItemStr = getAttItemStr(eachDy);
                    model.setValue("resultshow", resultStr, index);
                    model.setValue("attitemshow", attItemStr, index);
                } else if ("B".equals(genType)) {
                    String resultStr = getDyResultStr(eachDy, unit);
                    String attItemStr = getDyAttItemStr(eachDy);
                    model.setValue("resultshow", resultStr, index);
                    model.setValue("attitemshow", attItemStr, index);
                }
            }
        }
        model.endInit();
        view.updateView("entryentity");
    }


    /**
     * 检查条件的json字符串
     *
     * @param conditions
     * @param view
     */
    public static boolean checkConditionJson(final String conditions, IFormView view) {
        // No condition at all counts as valid.
        if (HRStringUtils.isEmpty(conditions)) {
            return true;
        }
        //分级格式
        if (conditions.contains("is_or_isSub")) {
            view.showTipNotification(ExKDStringHelper.gradeError());
            return false;
        }
        RuleConditionInfo accessDto = WTCSerializationUtils.fromJsonString(conditions, RuleConditionInfo.class);
        List<ConditionInfo> conditionList = accessDto.getConditionList();
        // At most 10 conditions are accepted; the 11th causes rejection.
        if (conditionList.size() > 10) {
            view.showTipNotification(ExKDStringHelper.getMaxConditionNum());
            return false;
        }
        for (ConditionInfo conditionDto : conditionList) {
            String param = conditionDto.getParam();
            String value = conditionDto.getValue();
            String operators = conditionDto.getOperators();
            // Operators that need no value skip the empty-field check entirely, including the
            // param and operator checks.
            boolean noNeedSetValue = ExConditionFilterService.isNoNeedSetValue(operators);
            if (!noNeedSetValue && (HRStringUtils.isEmpty(value) || HRStringUtils.isEmpty(param)
                    || HRStringUtils.isEmpty(operators))) {
                view.showTipNotification(ExKDStringHelper.conditionDtoError());
                return false;
            }

            // Age-type params must pass isDouble: "12.5" passes, while "12.345", "-1" and "10000"
            // fail. A missing value fails too, because isDouble returns false for it.
            if (needCheckCondition.contains(param) && !isDouble(value, SCALE)) {
                view.showTipNotification(ResManager.loadKDString("{0}的值请输入[0，9999]范围内的小数点后两位数值。",
                        "QTGenConfigService_1", "wtc-wtp-formplugin", new Object[]{QtVarDateEnum.getRetDesc(param)}));
                return false;
            }
        }
        List<ConditionExpressInfo> conditionExpressList = accessDto.getConditionExpressList();
        // Each bracket, after trimming, must be exactly one "(" or ")"; a value such as "((" is
        // rejected.
        for (ConditionExpressInfo expressType : conditionExpressList) {
            String leftBracket = expressType.getLeftBracket();
            if (HRStringUtils.isNotEmpty(leftBracket) && !"(".equals(WTCStringUtils.trim(leftBracket))) {
                view.showTipNotification(ExKDStringHelper.expressTypeError());
                return false;
            }
            String rightBracket = expressType.getRightBracket();
            if (HRStringUtils.isNotEmpty(rightBracket) && !")".equals(WTCStringUtils.trim(rightBracket))) {
                view.showTipNotification(ExKDStringHelper.expressTypeError());
                return false;
            }
        }
        // 表达式校验
        RuleValidateInfo info = RuleValidateUtil.validCondition(conditions, true);
        if (!info.isSuccess()) {
            view.showTipNotification(String.join(WTCSymbolMultiLanguageUtil.getCommonSymbol(), info.getMsgList()));
            return false;
        }
        return true;
    }

    /**
     * 检查汇总关联资源属性是否有重复
     *
     * @param dynamicObject
     * @param view
     * @param genType
     */
    public static boolean checkAttitemEqual(DynamicObject dynamicObject, IFormView view, String genType, Long seq) {
        // The item fields that must all reference different attendance items; dynamic (B) configs
        // also include the max item.
        List<String> pros = new ArrayList<>();
        pros.add("enjoyattitem");
        pros.add("usableattitem");
        pros.add("resultattitem");
        if ("B".equals(genType)) {
            pros.add("maxattitem");
        }
        boolean hasDuplicate = false;
        // Groups field labels by referenced item id; any id with more than one label is a clash.
        Map<Long, List<String>> map = Maps.newHashMapWithExpectedSize(pros.size());
        for (String str : pros) {
            String pro = new StringBuilder().append(str).append(".").append("id").toString();
            // For example, enjoy and usable both on id 100 give {100: [enjoy, usable]}, which is
            // reported.
            Long itemId = dynamicObject.getLong(pro);
            List<String> proList = map.get(itemId) != null ? map.get(itemId) : new ArrayList<>();
            String msg = WTCSymbolMultiLanguageUtil.getOpenQuotaSymbol() + QTAttItemDescEnum.getEnumDesc(str) + WTCSymbolMultiLanguageUtil.getCloseQuotaSymbol();
            proList.add(msg);
            map.put(itemId, proList);
        }
        for (Map.Entry<Long, List<String>> entry : map.entrySet()) {
            if (entry.getValue().size() > 1) {
                String itemMsg = String.join(WTCSymbolMultiLanguageUtil.getCaesuraSymbol(), entry.getValue());
                // Without seq the message names only the fields; with seq it also names the entry
                // row number.
                String msg = seq == null ? ResManager.loadKDString("{0}不能为同一个考勤项目。", "QTGenConfigService_2",
                        "wtc-wtp-formplugin", new Object[]{itemMsg}) :
                        ResManager.loadKDString("分录中#{0},{1}不能为同一个考勤项目。", "QTGenConfigService_3",
                                "wtc-wtp-formplugin", new Object[]{seq, itemMsg});
                // Each clashing item id raises its own notification; the loop does not stop at the
                // first.
                view.showErrorNotification(msg);
                hasDuplicate = true;
            }
        }
        // True means a duplicate was found, so callers treat true as a failure.
        return hasDuplicate;
    }


    /**
     * 获取关联属性的过滤条件
     *
     * @return
     */
    public static QFilter getAttItemQFilter(IFormView view) {
        // Items are filtered as of the parent form's bsed date when there is a parent, otherwise
        // as of now.
        IFormView parentView = view.getParentView();
        QFilter qFilter = null;
        if (parentView != null) {
            qFilter = QTAttItemFilterUtils.getQTConfigItemFilter(parentView.getModel().getDataEntity().getDate("bsed"));
        } else {
            qFilter = QTAttItemFilterUtils.getQTConfigItemFilter(new Date());
        }
        // The unit custom parameter supplied by addQtConfigDetail or editConfigDetail restricts
        // items to the matching attendance-item unit.
        String unit = (String) view.getFormShowParameter().getCustomParam("unit");
        qFilter.and(getAttItemUnitQFilter(unit));
        // Only items with issave set to true can be selected.
        qFilter.and(new QFilter("issave", "=", Boolean.TRUE));
        return qFilter;
    }

    /**
     * 获取结果属性的过滤条件
     *
     * @return
     */
    public static QFilter getResAttItemQFilter(IFormView view) {
        QFilter qFilter = getAttItemQFilter(view);
        // Result items are further limited to itemtype "1" or "2".
        qFilter.and(new QFilter(ITEM_TYPE, "in", detailCalType));
        return qFilter;
    }


    /**
     * 资格组的过滤条件
     *
     * @param view
     * @return
     */
    public static QFilter getQualificationQFilter(IFormView view) {
        // Date basis matches getAttItemQFilter: the parent's bsed if a parent exists, else the
        // current date.
        IFormView parentView = view.getParentView();
        Date date = new Date();
        if (parentView != null) {
            date = parentView.getModel().getDataEntity().getDate("bsed");
        }
        // Keeps qualification groups whose firstbsed is on or before that date.
        return new QFilter("firstbsed", "<=", date);
    }


    /**
     * 判断值是否为保留两位小数的数值
     *
     * @param value
     * @return
     */

    private static boolean isDouble(String value, int scale) {
        try {
            // Splits on a literal dot; a fraction part longer than scale is rejected before
            // parsing, so "1.234" with scale 2 gives false.
            String[] parts = value.split("\\.");
            if (parts.length > 1) {
                String doubleStr = parts[1];
                if (doubleStr.length() > scale) {
                    return false;
                }
            }
            // A non-numeric string such as "abc" makes the constructor throw, which the catch
            // turns into false.
            final BigDecimal bValue = new BigDecimal(value);
            // 不允许小于0的负值
            if (bValue.compareTo(BigDecimal.ZERO) < 0 || bValue.compareTo(BigDecimal.valueOf(9999)) > 0) {
                return false;
            }

            return true;
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * 获取资源属性单位的过滤条件
     *
     * @param qtTypeUnit
     * @return
     */
    private static QFilter getAttItemUnitQFilter(String qtTypeUnit) {
        // Converts the quota type's unit code into the matching attendance-item unit through
        // QtTypeUnitEnum.
        return new QFilter("unit", "=", QtTypeUnitEnum.getAttItemUnit(qtTypeUnit));
    }
}
