/*
 * Fills the qtfirsteffectdate cell of each exported row before it is written. It collects the
 * number cell of every template row and loads current attendance files with those numbers and
 * usable status 0 or -1. It maps each number to its boid, then loads attendance info through the
 * files' employees and boids. Where a row's number leads to info with a non-null qtearliestdate,
 * that date is formatted in the system time zone and user format and written into the row.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.CollectionUtils;
import kd.hr.expt.common.plugin.BeforeWriteDataEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.WTCInteDateUtil;
import kd.wtc.wtbs.common.util.third.collect.Sets;
import kd.wtc.wtp.business.attfile.AttFileServiceHelper;

public class AttFileExportPlugin implements HRExportPlugin {

    @Override
    public void beforeWriteData(BeforeWriteDataEventArgs args) {
        HRExportPlugin.super.beforeWriteData(args);
        List<Map<Integer, Map<String, Object>>> tplDataRows = args.getTplDataRows();
        // Each row maps a column index to a cell map holding key and val; a row without a number
        // cell adds nothing, and a null val becomes the text "null".
        Set<String> attFileNumbers = tplDataRows.stream().flatMap(dataMap -> dataMap.values().stream().filter(map -> "number".equals(map.get("key")))
                .map(map -> String.valueOf(map.get("val")))).collect(Collectors.toSet());
        // 查询有效基础信息
        AttFileQueryParam queryParam = new AttFileQueryParam(false);
        queryParam.setSetFileNumber(attFileNumbers);
        queryParam.setBeCurrent(Boolean.TRUE);
        queryParam.setUsableStatus(Sets.newHashSet("0", "-1"));
        queryParam.setProperties("employee, number, boid");
        List<DynamicObject> dys = AttFileQueryServiceImpl.getInstance().queryAttFiles(queryParam);
        if (CollectionUtils.isNotEmpty(dys)) {
            // When two files share a number, the first one read is kept.
            Map<String, Long> fileNumberToBoId = dys.stream().collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy.getLong("boid"), (val1, val2) -> val1));
            List<Long> employeeIds = dys.stream().filter(Objects::nonNull).map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "employee")).collect(Collectors.toList());
            // The result is looked up by file boid below, so each row is matched through number,
            // then boid, then info.
            Map<Long, DynamicObject> attInfoDyMap = AttFileServiceHelper.getInstance().queryAttInfoDyMap(employeeIds,
                    fileNumberToBoId.values(), "id,attfile,employee,qtearliestdate");
            // With no info found, no cell is changed.
            if (WTCCollections.isEmpty(attInfoDyMap)) {
                return;
            }
            for (Map<Integer, Map<String, Object>> tplDataRow : tplDataRows) {
                String number = tplDataRow.values().stream().filter(map -> "number".equals(map.get("key")))
                        .map(map -> String.valueOf(map.get("val"))).findFirst().orElse(null);
                Long attFileBoId = fileNumberToBoId.get(number);
                if (null == attFileBoId) {
                    continue;
                }
                DynamicObject attInfoDyn = attInfoDyMap.get(attFileBoId);
                if (null == attInfoDyn) {
                    continue;
                }
                Date qtDate = attInfoDyn.getDate("qtearliestdate");
                if (null == qtDate) {
                    continue;
                }
                // Every cell keyed qtfirsteffectdate in the row is overwritten; rows skipped above
                // keep their exported value.
                for (Map.Entry<Integer, Map<String, Object>> next : tplDataRow.entrySet()) {
                    Map<String, Object> map = next.getValue();
                    if ("qtfirsteffectdate".equals(map.get("key"))) {
                        map.put("val", WTCInteDateUtil.formatDateBySysTzAndUserFmt(qtDate));
                    }
                }
            }
        }
    }
}
