/*
 * Batch import plugin for rows tied to attendance files. It always imports in batches, with the
 * size read from a project parameter, and locks two radio fields during the import. Before each
 * save it looks up every row's attendance file by number in one query. It then fills the row's org
 * and, for schedule pages, its effective period.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.wtc.wtbs.business.web.file.AttFileQueryServiceImpl;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.model.attfile.AttFileQueryParam;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtbs.common.util.third.collect.Sets;

/**
 * @Description 人员排班表导入插件
 */
public class AttFileScheduleImportPlugin extends BatchImportPlugin {

    /**
     * 默认的批量导入每批次数量
     */
    private static final int IMP_BATCH_SIZE =
        WTCAppContextHelper.getProjectParams().getInteger("kd.wtc.wtp.attfile.schdule.batchImportSize", 1000);

    @Override
    public List<String> getDefaultLockUIs(){
        List<String> lockList = Lists.newArrayListWithExpectedSize(2);
        lockList.add("radiofield1");
        lockList.add("radiofield2");
        // The two radio fields are added after whatever the base plugin already locks.
        List<String> defaultLockUIs = super.getDefaultLockUIs();
        defaultLockUIs.addAll(lockList);
        return defaultLockUIs;
    }

    protected boolean isForceBatch() {
        return true;
    }

    protected int getBatchImportSize() {
        return IMP_BATCH_SIZE;
    }

    /**
     * 保存前, 自动赋值生效期间及部门
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        // step 1. 得到二维导入数据的人员档案编号集合
        Set<String> attFileNumberSet = billdatas.stream()
            .map(importBillData -> String.valueOf(((JSONObject)importBillData.getData().get("attfileid")).get("number")))
            .collect(Collectors.toSet());
        AttFileQueryParam attFileQueryParam = new AttFileQueryParam(false);
        attFileQueryParam.setSetFileNumber(attFileNumberSet);
        attFileQueryParam.setBeCurrent(Boolean.TRUE);
        attFileQueryParam.setUsableStatus(Sets.newHashSet("0", "-1")); // 「当前有效」或「待生效」状态的档案
        // Only the fields used below are loaded: number for matching, start and end dates for the
        // period, and org.number for the org.
        attFileQueryParam.setProperties("usablestatus, number, startdate, enddate, org.number");
        // step 2. 依据编号查询对应的有效档案信息和组织信息
        List<DynamicObject> attFileDys = AttFileQueryServiceImpl.getInstance().queryAttFiles(attFileQueryParam);
        // When two files share a number, the first one is kept. Without that merge function, toMap
        // would throw on the duplicate key.
        Map<String, DynamicObject> map = attFileDys.stream().
            collect(Collectors.toMap(dy -> dy.getString("number"), dy -> dy, (a, b) -> a));

        // step 3. 给导入数据的生效期间、部门信息自动赋值
        Set<String> schedulePageSet = Arrays.stream(AttFileScheduleConfig.getAllBasePlanScheduleEnum())
            .map(AttFileScheduleConfig::getPageNumber).collect(Collectors.toSet());
        // 逐一遍历导入数据给导入前对额外参数进行赋值
        for (ImportBillData billdata : billdatas) {
            String number = String.valueOf(((JSONObject)billdata.getData().get("attfileid")).get("number"));
            DynamicObject attFileDy = map.get(number);
            // Rows whose file is not found, or is neither current nor pending, are left unchanged
            // here.
            if (attFileDy != null) {
                JSONObject data = billdata.getData();
                // 如果表单编码是排班导入页面, 则需设置生效期间的默认值
                String billFormId = getBillFormId();
                // Only the schedule pages listed by AttFileScheduleConfig get a default period.
                // Other forms get only the org.
                if (schedulePageSet.contains(billFormId)) {
                    // 将档案的起止日期作为生效期间
                    data.put("bsed", attFileDy.getDate("startdate"));
                    data.put("bsled", attFileDy.getDate("enddate"));
                }
                // The org is written as a map that names number as the lookup property and carries
                // the file's org number. The expected size of 16 only presizes the map.
                Map<Object, Object> orgMap = Maps.newHashMapWithExpectedSize(16);
                orgMap.put("importprop", "number");
                orgMap.put("number", attFileDy.getString("org.number"));
                data.put("org", orgMap);
            }
        }
    }
}
