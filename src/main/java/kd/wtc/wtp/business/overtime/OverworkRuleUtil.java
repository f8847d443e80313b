/*
 * Shared helpers for the overtime rule and calculation rule pages. They register F7 listeners,
 * limit F7 lists by effective date, and copy compensation-mode values between a page model and a
 * ChildInfo. Reading a page goes through id, which reduces a base-data value to a long where 0
 * means empty; writing to a page goes through pk, which turns 0 back into null. synChildInfoToView
 * works under the OtRuleCalculCacheService page lock, in the order lock, read, unlock.
 */
package kd.wtc.wtp.business.overtime;

import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtp.common.ot.ChildInfo;

/**
 * 加班规则工具：加班规则与计算规则页面共用的 F7 监听、过滤与补偿方式信息同步。
 */
public final class OverworkRuleUtil {

    private OverworkRuleUtil() {
    }

    /**
     * 为指定的基础资料字段注册 F7 选择前监听
     */
    public static void listenF7(Set<String> propertySet, IFormView view, BeforeF7SelectListener listener) {
        for (String key : propertySet) {
            // Every key must name a BasedataEdit control on the view, because the generic
            // getControl result is assigned to that type.
            BasedataEdit edit = view.getControl(key);
            edit.addBeforeF7SelectListener(listener);
        }
    }

    /**
     * 指定字段的 F7 只列出在页面生效日期（bsed）前已生效的数据（firstbsed &lt;= bsed）；无生效日期时不过滤。
     */
    public static void setFilter(Set<String> propertySet, IFormView view, BeforeF7SelectEvent event) {
        // The key of the field that raised the event decides whether to filter; fields outside the
        // set are left alone.
        String key = ((Control) event.getSource()).getKey();
        Date bsed = (Date) view.getModel().getValue("bsed");
        if (propertySet.contains(key) && bsed != null) {
            // Only records whose first effective date falls on or before the page's bsed are
            // listed.
            event.addCustomQFilter(new QFilter("firstbsed", "<=", bsed));
        }
    }

    /**
     * 将补偿方式页面上的值同步到 ChildInfo；页面已不存在时保留原值。
     */
    public static void synViewValToChildInfo(IFormView view, ChildInfo childInfo) {
        if (view == null) {
            return;
        }
        IDataModel model = view.getModel();
        // Each base-data field goes through id, so a DynamicObject, a numeric value or null all
        // end up as a long, with null giving 0.
        childInfo.setoTCompenMode(id(model, "otcompenmode"));
        childInfo.setOriginalPrj(id(model, "originalprj"));
        // originalconf is a number rather than base data, so it is read straight from the data
        // entity.
        childInfo.setOriginalConf(model.getDataEntity().getBigDecimal("originalconf"));
        childInfo.setOriginalCalPrj(id(model, "originalcalprj"));
        childInfo.setOverTimeSub(id(model, "overtimesub"));
        childInfo.setSubPrj(id(model, "subprj"));
        childInfo.setBfRoundingRule(id(model, "bfroundingrule"));
        childInfo.setResultPrj(id(model, "resultprj"));
        childInfo.setCreateOrg(id(model, "createorg"));
        childInfo.setBsed((Date) model.getValue("bsed"));
        // Stores the source page id alongside the copied values.
        childInfo.setPageId(view.getPageId());
    }

    /**
     * 打开计算规则页面时，将传入的第一条补偿方式（无员工自选时即唯一一条）放入页面上的补偿方式字段；
     * 没有传入补偿方式或页面正被处理时不变。
     */
    public static void synChildInfoToView(IFormView view) {
        OtRuleCalculCacheService cacheService = new OtRuleCalculCacheService(view);
        // If another instance already holds this page's lock, the method returns at once and the
        // page stays as it is.
        if (!cacheService.getLock()) {
            return;
        }
        try {
            List<ChildInfo> childInfos = cacheService.getChildInfoListWithLock();
            if (childInfos.isEmpty()) {
                return;
            }
            // Only the first entry is applied; any later entries are ignored here.
            ChildInfo childInfo = childInfos.get(0);
            IDataModel model = view.getModel();
            // pk turns 0 into null, so an empty compensation field clears the control instead of
            // pointing at id 0.
            model.setValue("otcompenmode", pk(childInfo.getoTCompenMode()));
            model.setValue("originalprj", pk(childInfo.getOriginalPrj()));
            model.setValue("originalconf", childInfo.getOriginalConf());
            model.setValue("originalcalprj", pk(childInfo.getOriginalCalPrj()));
            model.setValue("overtimesub", pk(childInfo.getOverTimeSub()));
            model.setValue("subprj", pk(childInfo.getSubPrj()));
            model.setValue("bfroundingrule", pk(childInfo.getBfRoundingRule()));
            model.setValue("resultprj", pk(childInfo.getResultPrj()));
        } finally {
            // Releasing the lock in finally frees it even if a setValue throws; without this the
            // page id would stay in the set and block every later call.
            cacheService.unLock();
        }
    }

    private static Long pk(long id) {
        return id == 0L ? null : id;
    }

    private static long id(IDataModel model, String key) {
        Object value = model.getValue(key);
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        // Other values are parsed from their text, so "123" gives 123, while non-numeric text
        // throws NumberFormatException.
        return value == null ? 0L : Long.parseLong(value.toString());
    }
}
