/*
 * Builds the parameters for opening the personal attendance period list in a new main-window tab,
 * limited to the periods of the given attendance file BOs. Callers get the shared instance through
 * getInstance, and that instance holds no mutable state.
 */
package kd.wtc.wtp.business.attperiod;

import java.util.Map;
import java.util.Set;

import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 人员考勤期间数据服务
 */
public final class PerAttPeriodDataService {

    /** 人员考勤期间实体 */
    public static final String PER_ATT_PERIOD = "wtp_perattperiod";

    private static final PerAttPeriodDataService INSTANCE = new PerAttPeriodDataService();

    private PerAttPeriodDataService() {
    }

    public static PerAttPeriodDataService getInstance() {
        return INSTANCE;
    }

    /**
     * 人员考勤期间列表的打开参数：新页签打开，只列出给定考勤档案（BO）的期间，并带上调用方的自定义参数。
     *
     * @param pageId       页面ID，同一来源页面再次打开时复用同一页签
     * @param customParams 传给列表的自定义参数
     * @param attFileBoIds 考勤档案BO
     * @return 列表打开参数
     */
    public ListShowParameter showPerAttPeriod(String pageId, Map<String, Object> customParams, Set<Long> attFileBoIds) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(PER_ATT_PERIOD);
        parameter.setPageId(pageId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParams(customParams);
        // Keeps only periods whose attfile is one of the given BO ids; the set goes into the
        // filter as passed.
        parameter.getListFilterParameter().getQFilters().add(new QFilter("attfile", "in", attFileBoIds));
        return parameter;
    }
}
