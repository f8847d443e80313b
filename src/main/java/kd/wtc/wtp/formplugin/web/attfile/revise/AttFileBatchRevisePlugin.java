/*
 * Dialog that batch-revises attendance files. When it opens from a "wtp_attfilebase" list, it
 * copies that list's selected rows into the "attfiles" field. After the "ensure" operation
 * succeeds, it runs "batchrevise" on the chosen files in chunks of 1000 and merges the chunk
 * results. It then hands the merged result back to the parent, shows a notification or the details
 * there, and closes itself.
 */
package kd.wtc.wtp.formplugin.web.attfile.revise;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.wtc.wtbs.business.util.WTCDynamicObjectUtils;
import kd.wtc.wtbs.common.util.WTCCollections;

/**
 * score:考勤档案批量修订插件
 */
public final class AttFileBatchRevisePlugin extends HRDynamicFormBasePlugin {
    private static final Log LOG = LogFactory.getLog(AttFileBatchRevisePlugin.class);

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        // 初始化数据，自动带上列表中已选择项
        initAttFileFromParentList();
    }


    private void initAttFileFromParentList() {
        IFormView parentViewNoPlugin = getView().getParentViewNoPlugin();
        // The parent is taken without plugins, and rows are copied only when it is a list of
        // "wtp_attfilebase".
        if (parentViewNoPlugin instanceof ListView) {
            ListView listView = (ListView) parentViewNoPlugin;
            if (WTCCollections.isNotEmpty(listView.getSelectedRows())
                    && "wtp_attfilebase".equals(listView.getEntityTypeId())) {
                getModel().setValue("attfiles",
                        listView.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).toArray());
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult opResult = args.getOperationResult();
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // Runs only after the "ensure" operation itself succeeds; failed or other operations leave
        // the dialog open.
        if (opResult != null && opResult.isSuccess()) {
            if ("ensure".equals(operateKey)) {
                DynamicObject dataEntity = getModel().getDataEntity();
                // 考勤档案ID
                DynamicObjectCollection attfilesColl = dataEntity.getDynamicObjectCollection("attfiles");
                if (WTCCollections.isNotEmpty(attfilesColl)) {
                    String revisefields = dataEntity.getString("fields");
                    // 考勤档案ID（基础档案ID）
                    List<Long> allIds = attfilesColl.stream()
                            .map(dy -> WTCDynamicObjectUtils.getBaseDataId(dy, "fbasedataid"))
                            .collect(Collectors.toList());
                    String pageId = getView().getPageId();
                    // 权限标识
                    String checkRightAppId = getView().getFormShowParameter().getCheckRightAppId();
                    // 调用考勤档案批量修订逻辑
                    int batchSize = 1000;
                    OperationResult result = null;
                    for (int start = 0; start < allIds.size(); start += batchSize) {
                        int end = Math.min(start + batchSize, allIds.size());
                        Long[] batchIds = allIds.subList(start, end).toArray(new Long[0]);
                        // Each chunk gets a fresh option carrying the same page id, revise fields
                        // and permission app id.
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("pageId", pageId);
                        option.setVariableValue("revisefields", revisefields);
                        option.setVariableValue("currbizappid", checkRightAppId);
                        OperationResult batchResult = OperationServiceHelper.executeOperate("batchrevise",
                                "wtp_attfilebase", batchIds, option);
                        // The first chunk's result becomes the accumulator, and later chunks are
                        // merged into it.
                        if (result == null) {
                            result = batchResult;
                        } else {
                            result.mergeOperateResult(batchResult);
                        }
                    }
                    if (result == null) {
                        return;
                    }
                    getView().returnDataToParent(result);
                    try {
                        IFormView parentView = getView().getParentView();
                        // The success message comes from the operation's metadata. Without one,
                        // the full result is shown instead, even when the run succeeded.
                        DefaultEntityOperate batchreviseOp = (DefaultEntityOperate) FormMetadataCache
                                .getFormOperation("wtp_attfilebase", "batchrevise");
                        if (result.isSuccess() && batchreviseOp.getSuccessMsg() != null) {
                            if (parentView instanceof ListView) {
                                ((ListView) parentView).refresh();
                            }
                            parentView.showSuccessNotification(batchreviseOp.getSuccessMsg().getLocaleValue());
                        } else {
                            parentView.showOperationResult(result);
                        }
                        // Pushes the refresh and message queued on the parent view to the client.
                        getView().sendFormAction(parentView);
                    } catch (Exception ex) {
                        LOG.warn("AttFileBatchRevisePlugin.getParentView.fail", ex);
                        getView().showOperationResult(result);
                        return;
                    }

                    // The dialog closes only after the parent has been updated.
                    getView().close();
                }
            }
        }
    }


}
