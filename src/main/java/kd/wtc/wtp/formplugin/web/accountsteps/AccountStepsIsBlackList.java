/*
 * Narrows the accounting step list according to grayscale switches. With elasticity off, steps
 * whose boid is in ELASTIC_SET are hidden. Steps with calrule "1" are also hidden for each formula
 * kind whose switch is off.
 */
package kd.wtc.wtp.formplugin.web.accountsteps;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.wtc.wtbs.common.util.WTCGrayscaleUtils;

/**
 * 核算步骤管理列表
 * 
 */
public final class AccountStepsIsBlackList extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);

        if (!WTCGrayscaleUtils.isElastictityOpen()) {
            // 弹性未开启时过滤弹性相关核算步骤
            setFilterEvent.addCustomQFilter(new QFilter("boid", "not in", WTCGrayscaleUtils.ELASTIC_SET));
        }

        boolean tieFormulaOpen = WTCGrayscaleUtils.isFormulaOpen();
        boolean qtFormulaOpen = WTCGrayscaleUtils.isQTFormulaOpen();

        // Example: with only the QT switch on, a step whose accounttype contains A and whose
        // calrule is "1" is hidden, while C-only steps with calrule "1" stay. With both switches
        // on, no formula filter is added.
        if (!tieFormulaOpen && !qtFormulaOpen) {
            // 都不开启，不展示核算规则为允许自定义核算公式的核算步骤
            setFilterEvent.addCustomQFilter(new QFilter("calrule", "!=", "1"));
        } else if (!tieFormulaOpen) {
            // 只开启QT公式
            setFilterEvent.addCustomQFilter(
                new QFilter("accounttype", "not like", "%A%").
                or("calrule", "!=", "1")
            );
        } else if (!qtFormulaOpen) {
            // 只开启TIE公式
            setFilterEvent.addCustomQFilter(
                new QFilter("accounttype", "not like", "%C%")
                .or("calrule", "!=", "1")
            );
        }

    }
}
