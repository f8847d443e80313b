/*
 * Form plugin for attendance parameters that controls the 24-hour custom period settings. When the
 * form loads, afterBindData shows or hides the period-type field and its panel according to the
 * stored switch and type. Later edits go through propertyChanged: switching the option off or
 * leaving the custom type clears the dependent fields to -1 or empty, and each edit of the start,
 * end or reference day is checked by validateDateRange. Times are stored as whole seconds after
 * midnight, and -1 marks a time as unset.
 */
package kd.wtc.wtp.formplugin.web.params;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 出勤参数基本插件
 *
 */
public class WTPParamsCommonPlugin extends HRDynamicFormBasePlugin {
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // Visibility is not saved with the data, so it is rebuilt from the loaded values after
        // every bind.
        dealAllow24HourCustomOnLoad();
    }

    /**
     * 监听属性修改
     * @param args 事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        //24小时自定义时段开关被修改
        if ("allow24hourcustom".equals(name)) {
            onAllow24HourCustomChanged();
        } else if ("daterangedeftype".equals(name)) {
            onDateRangeDefTypeChanged();
        } else if ("daterangestart".equals(name) || "daterangeend".equals(name) || "referenceendday".equals(name)) {
            // A failed check undoes only the field just edited: times go back to the -1 unset
            // marker, and the reference day goes back to empty.
            if (!this.validateDateRange()) {
                if ("daterangestart".equals(name) || "daterangeend".equals(name)) {
                    this.getModel().setValue(name, -1);
                } else {
                    this.getModel().setValue(name, null);
                }
            }
        }
    }

    private boolean validateDateRange () {
        String referenceEndDay = this.getModel().getDataEntity().getString("referenceendday");
        // For "C" the end time falls on the following day, so the span is 24 hours plus the end
        // offset minus the start offset.
        if ("C".equals(referenceEndDay)) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            int startSeconds = dataEntity.getInt("daterangestart");
            int endSeconds = dataEntity.getInt("daterangeend");
            // Both times must be set (0 or more) before the span can be measured; a -1 on either
            // side skips the check.
            if (startSeconds >= 0 && endSeconds >= 0) {
                // Today's midnight is only a base for the arithmetic; LocalDateTime has no time
                // zone, so the span is the same on any date.
                LocalDateTime dateTime = LocalDateTime.now().withHour(0).withMinute(0).withSecond(0).withNano(0);
                LocalDateTime rangeStart = dateTime.plusSeconds(startSeconds);
                LocalDateTime rangeEnd = dateTime.plusDays(1L).plusSeconds(endSeconds);
                // Example: start 28800 (08:00) and end 32400 (09:00) give 25 hours and fail; end
                // 21600 (06:00) gives 22 hours and passes, so any end later than the start fails.
                if (Duration.between(rangeStart, rangeEnd).compareTo(Duration.ofHours(24L)) > 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("自定义时段时间范围不能超过24小时。", "WTPParamsCommonPlugin_1",
                                    "wtc-wtp-formplugin", new Object[0]));
                    return false;
                }
            }
        } else if ("D".equals(referenceEndDay)) {
            int dateRangeStart = this.getModel().getDataEntity().getInt("daterangestart");
            int dateRangeEnd = this.getModel().getDataEntity().getInt("daterangeend");
            // Only an end that has been set is compared, so a start entered before the end is
            // accepted for now.
            if (dateRangeEnd >= 0 && dateRangeStart >= dateRangeEnd) {
                this.getView().showTipNotification(ResManager
                        .loadKDString("参照日（结束）为当日时，结束时间必须晚于开始时间。", "WTPParamsCommonPlugin_0",
                                "wtc-wtp-formplugin", new Object[0]));
                return false;
            }
        }
        return true;

    }

    /**
     * 加载时处理24小时自定义时段
     */
    private void dealAllow24HourCustomOnLoad () {
        // Visibility follows the stored switch: with it off both the period-type field and the
        // panel are hidden, and with it on the panel shows only for the "custom" type.
        boolean allow24HourCustom = (boolean)this.getModel().getValue("allow24hourcustom");
        if (allow24HourCustom) {
            this.getView().setVisible(true,"daterangedeftype");
            String dateRangeDefType = this.getModel().getDataEntity().getString("daterangedeftype");
            if ("custom".equals(dateRangeDefType)) {
                this.getView().setVisible(true,"vacontentpanel");
            } else {
                this.getView().setVisible(false,"vacontentpanel");
            }

        } else {
            this.getView().setVisible(false,"daterangedeftype");
            this.getView().setVisible(false,"vacontentpanel");
        }
    }

    /**
     * 24小时自定义时段开关被修改后
     */
    private void onAllow24HourCustomChanged () {
        boolean allow24HourCustom = (boolean)this.getModel().getValue("allow24hourcustom");
        if (allow24HourCustom) {
            this.getView().setVisible(true,"daterangedeftype");
            // Turning the switch on also presets offnoplanbilltypes to "va".
            this.getModel().setValue("offnoplanbilltypes","va");
        } else {
            this.getView().setVisible(false,"daterangedeftype");
            this.getView().setVisible(false,"vacontentpanel");
            // Turning the switch off clears every dependent value, so no stale period stays stored
            // while it is hidden.
            this.getModel().setValue("daterangedeftype",null);
            this.getModel().setValue("offnoplanbilltypes",null);
            this.getModel().setValue("daterangestart",-1);
            this.getModel().setValue("referenceendday",null);
            this.getModel().setValue("daterangeend",-1);
        }
    }

    /**
     * 参照周期类别被修改后
     */
    private void onDateRangeDefTypeChanged () {
        String dateRangeDefType = this.getModel().getDataEntity().getString("daterangedeftype");
        if ("custom".equals(dateRangeDefType)) {
            this.getView().setVisible(true,"vacontentpanel");
        } else {
            this.getView().setVisible(false,"vacontentpanel");
            // Leaving the custom type resets both times to -1 and clears the reference day, since
            // the hidden panel can no longer edit them.
            this.getModel().setValue("daterangestart",-1);
            this.getModel().setValue("referenceendday",null);
            this.getModel().setValue("daterangeend",-1);
        }
    }

}
