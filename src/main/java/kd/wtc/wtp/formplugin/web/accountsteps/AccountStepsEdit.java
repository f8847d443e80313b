/*
 * Edit form for accounting steps. It shows calrule only for certain combinations of account types,
 * result type and two formula grayscale switches. When custom formulas are not allowed, it resets
 * calrule to "0" and clears a default formula class. It also narrows the calimpclass picker by
 * account type. afterBindData, propertyChanged and beforeF7Select all read the same fields
 * (accounttype, resulttype, calrule), so a change to their codes must be made in all three places.
 */
package kd.wtc.wtp.formplugin.web.accountsteps;

import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.wtc.wtbs.common.predata.wtbs.PreInterfaceRegister;
import kd.wtc.wtbs.common.predata.wtp.PreDataAccountStepExecutors;
import kd.wtc.wtbs.common.util.WTCGrayscaleUtils;
import kd.wtc.wtbs.common.util.WTCStringUtils;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.util.StringUtils;

/**
 * 核算步骤管理
 *
 */
public final class AccountStepsEdit extends HRDataBaseEdit implements BeforeF7SelectListener {

    /**
     * These preset interface ids are used by beforeF7Select to limit calimpclass to
     * implementations of them; the token "C" maps to the quota id.
     */
    private static final Long DEFAULT_TIEEVALUATORSTD_ID = PreInterfaceRegister.PD_TIEEVALUATORSTD_ID;

    private static final Long DEFAULT_ATTPERIODSUMMARYSERVICE_ID = PreInterfaceRegister.PD_ATTPERIODSUMMARYSERVICE_ID;

    private static final Long DEFAULT_TIEEVALUATORSTD_QUOTA_ID = PreInterfaceRegister.PD_TIEEVALUATORSTD_QUOTA_ID;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit basedataEdit = getView().getControl("calimpclass");
        // There is no null check, so the form must contain the calimpclass control.
        basedataEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject evt) {
        // 设置表单初始值：是否过滤 默认是：否
        initVaule();
        super.afterBindData(evt);

        setCalRuleVisible();

        boolean issyspreset = getModel().getDataEntity().getBoolean("issyspreset");
        // System-preset steps hide the modify history button; other steps keep its default
        // visibility.
        if (issyspreset) {
            // 如果是系统预置核算步骤，隐藏【修改历史】按钮
            getView().setVisible(Boolean.FALSE, "bar_modifyhis");
        }
    }

    /**
     * 核算规则下拉框控制
     */
    private void setCalRuleVisible(){
        // 核算类型
        String accountType = (String)getModel().getValue("accounttype");
        // 结果形式
        String resultType = (String)getModel().getValue("resulttype");
        // 是否选择了A类型
        boolean selTie = StringUtils.contains(accountType, "A");
        // 是否选择了B类型
        boolean selVa = StringUtils.contains(accountType, "B");
        // 是否选择了C类型
        boolean selQt = StringUtils.contains(accountType, "C");
        // 结果形式为 0
        boolean retItem = HRStringUtils.equals(resultType, "0");

        // 灰度公式判断
        boolean tieFormulaOpen = WTCGrayscaleUtils.isFormulaOpen();
        // The contains checks above match substrings, so an accounttype of "A,C" counts as both A
        // and C selected.
        boolean qtTieFormulaOpen = WTCGrayscaleUtils.isQTFormulaOpen();

        // 单选择了某些类型
        boolean justShowForTie = selTie && retItem && !selVa && !selQt;
        // Case one: A alone with result type "0" shows calrule when the TIE formula switch is on.
        if (justShowForTie && tieFormulaOpen) {
            getView().setVisible(Boolean.TRUE, "calrule");
            return;
        }

        // 单选择了某些类型
        boolean justShowForQT = selQt && !selTie && !selVa;
        // Case two: C alone, whatever the result type, needs only the QT switch.
        if (justShowForQT && qtTieFormulaOpen) {
            getView().setVisible(Boolean.TRUE, "calrule");
            return;
        }
        // 选择了某些类型
        boolean showForQtAndTie = selTie && retItem && selQt && !selVa;
        // Case three: A and C together with result type "0" need both switches; for example, "A,C"
        // with only the TIE switch on fails all three cases.
        if (showForQtAndTie && tieFormulaOpen && qtTieFormulaOpen) {
            getView().setVisible(Boolean.TRUE, "calrule");
            return;
        }

        // Every other combination, including any selection that contains B, hides calrule and
        // resets it to "0", so a hidden calrule never keeps the value "1".
        getView().setVisible(Boolean.FALSE, "calrule");
        getModel().setValue("calrule", "0");
    }

    /**
     * 核算属性改写公式变更处理
     */
    private void setCalruleChange(){
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        // 不允许改写核算公式时，若核算公式为默认公式实现类则清空核算公式字段
        if (HRStringUtils.equals(dynamicObject.getString("calrule"), "0")) {
            Long defalutFormulaClassId = dynamicObject.getLong("calimpclass.id");
            List<Long> defaultFormula = Lists.newArrayListWithExpectedSize(16);
            defaultFormula.add(PreDataAccountStepExecutors.DEFAULT_DETAIL_FORMULA_CAL);
            defaultFormula.add(PreDataAccountStepExecutors.DEFAULT_PERIOD_FORMULA_CAL);
            defaultFormula.add(PreDataAccountStepExecutors.DEFAULT_QT_FORMULA_CAL);
            if (defaultFormula.contains(defalutFormulaClassId)) {
                getModel().setValue("calimpclass", null);
            }
        }
    }

    /**
     * 是否过滤字段初始化
     */
    private void initVaule(){
        getModel().setValue("filterrule", "0");
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs args) {
        // A calrule change may clear calimpclass, accounttype and resulttype changes recompute
        // calrule visibility, and all other fields are ignored.
        if (HRStringUtils.equals(args.getProperty().getName(), "calrule")) {
            setCalruleChange();
        } else if (HRStringUtils.equals(args.getProperty().getName(), "accounttype")) {
            setCalRuleVisible();
        } else if (HRStringUtils.equals(args.getProperty().getName(), "resulttype")) {
            setCalRuleVisible();
        }
    }
    
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        // 核算公式F7按核算类型过滤
        boolean isAddFormula = true;

        if (HRStringUtils.equals("calimpclass", beforeF7SelectEvent.getProperty().getName())) {
            Set<Long> filterIdSet = Sets.newHashSetWithExpectedSize(16);
            String accountType = getModel().getDataEntity().getString("accounttype");
            
            // With an empty account type, all three interfaces are allowed and no preset formula
            // class is added.
            if (HRStringUtils.isEmpty(accountType)) {
                // 核算类型为空情况下，全部接口均作为过滤条件
                filterIdSet.add(DEFAULT_TIEEVALUATORSTD_ID);
                filterIdSet.add(DEFAULT_ATTPERIODSUMMARYSERVICE_ID);
                filterIdSet.add(DEFAULT_TIEEVALUATORSTD_QUOTA_ID);
                isAddFormula = false;
            } else {
                // 核算类型不为空情况下，勾选了哪个核算类型就作为哪个过滤条件
                String[] accountSplit = accountType.split(",");
                // Tokens come from splitting on commas, and blank ones are skipped. "C" adds the
                // quota interface, and any other token adds the TIE standard and period summary
                // interfaces. For example, "A,C" yields all three ids and "B" yields two.
                for (String account : accountSplit) {
                    if (HRStringUtils.isEmpty(account)) {
                        continue;
                    } else if (HRStringUtils.equals("C", account)) {
                        filterIdSet.add(DEFAULT_TIEEVALUATORSTD_QUOTA_ID);
                    } else {
                        filterIdSet.add(DEFAULT_TIEEVALUATORSTD_ID);
                        filterIdSet.add(DEFAULT_ATTPERIODSUMMARYSERVICE_ID);
                    }
                }
            }

            // The set is empty only when every token was blank, and then no interface filter is
            // added.
            if (!CollectionUtils.isEmpty(filterIdSet)) {
                QFilter filter = new QFilter("interface", "in", filterIdSet);
                beforeF7SelectEvent.addCustomQFilter(filter);
            }

            // 系统预置过滤
            QFilter isSysPresetFilter = new QFilter("issyspreset", "=", "0");

            String resultType = (String)getModel().getValue("resulttype");
            String calRule = (String)getModel().getValue("calrule");
            // Preset default formula classes are offered only when accounttype is set, resulttype
            // is "0" and calrule is "1". A adds the detail and period formulas, and C adds the QT
            // formula.
            if (isAddFormula && HRStringUtils.equals(resultType, "0")
                && HRStringUtils.equals(calRule, "1")) {

                List<Long> defaultFormula = Lists.newArrayListWithExpectedSize(16);
                // 根据前端勾选的核算类型
                // A类型，添加明细取数核算公式和期间核算公式
                if (WTCStringUtils.isNotEmpty(accountType) && accountType.contains("A")) {
                    defaultFormula.add(PreDataAccountStepExecutors.DEFAULT_DETAIL_FORMULA_CAL);
                    defaultFormula.add(PreDataAccountStepExecutors.DEFAULT_PERIOD_FORMULA_CAL);
                }

                // C类型，添加QT核算公式
                if (WTCStringUtils.isNotEmpty(accountType) && accountType.contains("C")) {
                    defaultFormula.add(PreDataAccountStepExecutors.DEFAULT_QT_FORMULA_CAL);
                }
                // The OR keeps the non-preset condition and admits these preset ids as well; for
                // example, "A,C" admits all three default formula classes.
                isSysPresetFilter.or(new QFilter("id", "in", defaultFormula));
            }

            // This filter is added alongside the interface filter above.
            beforeF7SelectEvent.addCustomQFilter(isSysPresetFilter);

        }
    }

}
