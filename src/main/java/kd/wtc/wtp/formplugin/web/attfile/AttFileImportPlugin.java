/*
 * Adjusts the batch import of personal attendance files. Two radio fields are added to the UI
 * locked by default. Import is forced into batches sized by a project parameter. Before each save,
 * rows with no employee, or with an employee number already seen in the same batch, are removed
 * and an error is logged at the row's start index.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import com.alibaba.fastjson.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.history.impt.HisModelBatchImportPlugin;
import kd.wtc.wtbs.common.helper.WTCAppContextHelper;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Sets;

/**
 * 个人考勤档案导入插件
 *
 */
public final class AttFileImportPlugin extends HisModelBatchImportPlugin {

    /**
     * Read once when the class loads from kd.wtc.wtp.attfile.batchImportSize, defaulting to 1000;
     * later changes to the parameter are not picked up by this field.
     */
    private static final int IMP_BATCH_SIZE = WTCAppContextHelper.getProjectParams().getInteger("kd.wtc.wtp.attfile.batchImportSize", 1000);

    @Override
    public List<String> getDefaultLockUIs() {
        List<String> lockList = Lists.newArrayListWithExpectedSize(2);
        lockList.add("radiofield1");
        lockList.add("radiofield2");
        // The two keys are appended to the parent's list, so its locked fields are kept.
        List<String> defaultLockUIs = super.getDefaultLockUIs();
        defaultLockUIs.addAll(lockList);
        return defaultLockUIs;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);

        // The parent's checks run first; an empty batch then needs no further checks.
        if (CollectionUtils.isEmpty(billdatas)) {
            return;
        }

        Set<String> numberSets = Sets.newHashSetWithExpectedSize(billdatas.size());
        Iterator<ImportBillData> iterator = billdatas.iterator();
        // Removal through the iterator takes rejected rows out of billdatas itself, so they are
        // not saved.
        while (iterator.hasNext()) {
            ImportBillData billData = iterator.next();
            JSONObject employee = billData.getData().getJSONObject("employee");
            if (employee == null) {
                log(billData.getStartRowIndex(), ResManager.loadKDString("人员不能为空。", "AttFileImportPlugin_0", "wtc-wtp-formplugin", new Object[0]), logger);
                iterator.remove();
                continue;
            }

            // 校验人员是否存在重复
            String number = employee.getString("empnumber");
            // Rows with an empty empnumber are kept and skip the duplicate check; the first row
            // with a given number stays and later ones in the batch are removed.
            if (HRStringUtils.isNotEmpty(number)) {
                if (numberSets.contains(number)) {
                    log(billData.getStartRowIndex(), ResManager.loadKDString("新增导入人员不能重复。", "AttFileImportPlugin_1", "wtc-wtp-formplugin", new Object[0]), logger);
                    iterator.remove();
                    continue;
                }
                numberSets.add(number);
            }

        }
    }

    /**
     * A row that already has log entries gets the message appended to its list; otherwise
     * logger.log creates the row's first entry.
     */
    private void log(int rowIndex, String errorMsg, ImportLogger logger) {
        Map<Integer, List<ImportLogger.ImportLog>> logCache = logger.getLogCache();
        if (logCache.get(rowIndex) != null) {
            logCache.get(rowIndex).add(new ImportLogger.ImportLog(errorMsg));
            logger.setLogCache(logCache);
        } else {
            logger.log(rowIndex, errorMsg);
        }
    }

    /**
     * 是否强制分批导入
     *
     * @return true：强制分批； false：不强制分批
     */
    protected boolean isForceBatch() {
        return true;
    }

    /**
     * 单个批次导入数据量
     *
     * @return 每批导入数据量
     */
    protected int getBatchImportSize() {
        return IMP_BATCH_SIZE;
    }
}
