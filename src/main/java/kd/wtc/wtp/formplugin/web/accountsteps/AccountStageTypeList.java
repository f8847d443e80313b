/*
 * Keeps the preset stage type PD_QT_1170_S out of the stage-type list by adding an id "not in"
 * filter on top of whatever the parent list plugin sets.
 */
package kd.wtc.wtp.formplugin.web.accountsteps;

import java.util.Set;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.wtc.wtbs.common.predata.wtp.PreDataAccountStageType;
import kd.wtc.wtp.constants.account.AccountConstants;

/**
 * 核算阶段类型列表插件
 *
 */
public final class AccountStageTypeList extends HRDataBaseList implements AccountConstants {

    /**
     * Holds the ids to hide; any id added to this set is also left out of the list.
     */
    private static final Set<Long> DEFAULT_FILTER_ID_SET = ImmutableSetUtil.of(PreDataAccountStageType.PD_QT_1170_S);

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // The parent's filters are applied first, and the custom filter then narrows the list
        // further.
        super.setFilter(setFilterEvent);
        setFilterEvent.addCustomQFilter(new QFilter("id", "not in", DEFAULT_FILTER_ID_SET));
    }
}
