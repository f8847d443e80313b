/*
 * Drives the history timeline list for one attendance file, which is identified by the numeric
 * "embedform_joinfieldvalue" custom parameter. Before binding, it hides the modify and edit
 * buttons when the discard check returns a message. Before packaging, it fills a summary of total
 * and valid change counts, each from its own id-only query. In card view with the show-valid flag
 * ticked, it adds a valid-status filter. Toggling that flag refreshes the list so the filter is
 * rebuilt.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.wtc.wtbs.business.history.service.WTCCommonHisService;
import kd.wtc.wtbs.business.history.service.WTCHisServiceHelper;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtbs.common.util.third.util.StringUtils;
import kd.wtc.wtp.business.attfile.AttFileFormUtils;

/**
 * score:考勤档案-历史轨迹页面
 */
public final class AttFileTimeLineList extends TimeLineTemplateList {

    private static final Log LOG = LogFactory.getLog(AttFileTimeLineList.class);


    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        Long attFileId = getAttFileBoId();
        String discardResultStr = AttFileFormUtils.checkAttFileIsDiscard(attFileId);
        // Any non-empty text from the discard check counts as discarded; an empty result leaves
        // both buttons visible.
        if (HRStringUtils.isNotEmpty(discardResultStr)) {
            getView().setVisible(Boolean.FALSE, "modify", "edit");
        }

    }

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        super.beforePackageData(event);
        // Only forms whose data entity declares the summary field get the counts, so views without
        // it skip both queries.
        if (getModel().getDataEntity().getDataEntityType().getProperties().get(SHOW_INFO1) != null) {
            int size = getAttFileAllSize();
            int valid = getAttFileValidSize();
            String timeLinePageZhCn = ResManager.loadKDString("考勤管理信息总的变动次数：%1$s。其中，有效记录数：%2$s。", "TabTemplateBasePlugin_1", "wtc-wtp-formplugin", new Object[0]);
            // With 5 total and 3 valid records, the placeholders %1$s and %2$s render as 5 and 3.
            String showInfo = String.format(timeLinePageZhCn, size, valid);
            getModel().setValue(SHOW_INFO1, showInfo);
            getView().updateView(SHOW_INFO1);
            getView().setVisible(Boolean.TRUE, SHOWVALID);
        }
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // The valid-only filter applies only in card view, which the parent class records in the
        // page cache, and only if the form has the flag field.
        if (isCardView() && getModel().getDataEntity().getDataEntityType().getProperties().get(SHOWVALID) != null) {
            boolean justShowValid = getModel().getDataEntity().getBoolean(SHOWVALID);
            if (event.getQFilters() != null) {
                if (justShowValid) {
                    event.getQFilters().add(WTCHisServiceHelper.dataStatusValidQFilter());
                }
            }
        }
    }

    /**
     * Counts records that match the valid data-status filter and isCurrentVersion(false) for this
     * file's business id, without an attendance status restriction.
     */
    private int getAttFileValidSize() {
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam();
        attFileQueryParam.setProperties("id");
        QFilter qFilter = WTCHisServiceHelper.dataStatusValidQFilter();
        qFilter.and(WTCHisServiceHelper.isCurrentVersion(false));
        attFileQueryParam.setqFilter(qFilter);
        attFileQueryParam.setBoId(getAttFileBoId());
        attFileQueryParam.setAttStatus(null);
        return AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam).size();
    }

    private Long getAttFileBoId() {
        Object attFileId = getView().getFormShowParameter().getCustomParams().get("embedform_joinfieldvalue");
        // A missing or non-numeric parameter gives 0, so "123" becomes 123 and "abc" becomes 0.
        return attFileId != null && StringUtils.isNumeric(attFileId.toString()) ? Long.parseLong(String.valueOf(attFileId)) : 0L;
    }


    /**
     * Unlike the valid count, this counts every history status from getAllDataStatusNoTemp, still
     * limited by isCurrentVersion(false) and the business id.
     */
    private int getAttFileAllSize() {
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam();
        attFileQueryParam.setProperties("id");
        Set<String> stringSet = Sets.newHashSet(WTCCommonHisService.getAllDataStatusNoTemp());
        attFileQueryParam.setqFilter(WTCHisServiceHelper.isCurrentVersion(false));
        attFileQueryParam.setHisStatus(stringSet);
        attFileQueryParam.setBoId(getAttFileBoId());
        attFileQueryParam.setAttStatus(null);
        return AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam).size();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.propertyChanged(evt);
        // Refreshing makes setFilter run again, so it reads the new flag value.
        if (SHOWVALID.equals(evt.getProperty().getName())) {
            ((ListView) this.getView()).refresh();
        }

    }
}
