/*
 * Runs the stop-attendance dialog, which lists each business data type that blocks stopping
 * attendance for one file, with its total count and the count the user can process. The opener
 * passes boid, start and end dates, the top tips and an initial count map as custom parameters.
 * beforeBindData shows the tips and builds the entry rows from those counts, and the refresh link
 * re-queries the counts from AttFileCheckService. Every build also caches bill numbers per type in
 * the page cache, which afterDoOperation reads to filter the page it jumps to. The OK button
 * returns OK to the parent and closes the dialog.
 */
package kd.wtc.wtp.formplugin.web.attfile.stopattendance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.wtc.wtbs.common.util.WTCCollections;
import kd.wtc.wtbs.common.util.third.collect.Lists;
import kd.wtc.wtbs.common.util.third.collect.Maps;
import kd.wtc.wtp.business.attfile.AttFileCheckService;
import kd.wtc.wtp.business.attfile.AttFileFormUtils;
import kd.wtc.wtp.common.enums.FileCheckBusDataEnum;

/**
 * 档案停止考勤弹窗
 *
 */
public final class AttFileStopAttendanceDlgPlugin extends HRDynamicFormBasePlugin {
    /**
     * Business data types whose records carry a billno. Only these types have bill numbers cached,
     * and only their rows keep the bill-change actions.
     */
    private static final List<String> billCheckBusDataTypes = Arrays.asList(
            FileCheckBusDataEnum.OT.getKey(),
            FileCheckBusDataEnum.BATCH_VA.getKey(),
            FileCheckBusDataEnum.BATCH_TP.getKey(),
            FileCheckBusDataEnum.BATCH_OT.getKey(),
            FileCheckBusDataEnum.VA.getKey(),
            FileCheckBusDataEnum.BUS.getKey(),
            FileCheckBusDataEnum.SUP.getKey(),
            FileCheckBusDataEnum.SWS.getKey());

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // refresh is a Label and btnok a Button, so click first tells them apart by control type
        // and then compares keys.
        this.addClickListeners("refresh", "btnok");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        //页面顶部文案
        initTopTips(customParams);
        //分录-待整理数据
        initEntryData(customParams,false);
    }

    private void initTopTips(Map<String, Object> customParams ) {
        Label label = (Label) this.getControl("tips");
        // String.valueOf turns a missing parameter into the text "null" instead of throwing.
        String tips = String.valueOf(customParams.get("stopatttips"));
        label.setText(tips);
    }

    private void initEntryData(Map<String, Object> customParams, boolean isRefresh) {
        // The opener writes the dates as JSON text, and they are parsed back to Date here. boid is
        // parsed from its text form to Long.
        Long boId = JSON.parseObject(String.valueOf(customParams.get("boid")), Long.class);
        Date startDate = JSON.parseObject(String.valueOf(customParams.get("startdate")),Date.class);
        Date endDate = JSON.parseObject(String.valueOf(customParams.get("enddate")),Date.class);
        Map<String, Integer> allDataMap ;
        // Total counts come from one of two sources. On refresh they are recomputed by the service
        // call with false, the same call the edit plugin uses to decide whether to open this
        // dialog. On first bind they are read from the businessData parameter.
        if (isRefresh) {
            // 查询业务数据防停考勤数据，并组装结果
            allDataMap = AttFileFormUtils.getCheckMap(AttFileCheckService.getInstance()
                    .getStopAttCheckDataMap(Collections.singletonList(boId), false, startDate, endDate), true);
            //刷新操作后，如果没有单据，按钮切换
            boolean isNoData = WTCCollections.isEmpty(allDataMap);
            // If a refresh finds nothing left to process, OK becomes visible and cancel is hidden.
            // While data remains, cancel stays and OK is hidden.
            this.getView().setVisible(isNoData, "btnok");
            this.getView().setVisible(!isNoData, "btncancel");
        } else {
            //通过页签 custom 属性获取数据
            Object object = customParams.get("businessData");
            // Without businessData the entry keeps its designed rows, and no bill numbers are
            // cached.
            if (object == null) {
                return;
            }
            // Parsing into a LinkedHashMap keeps the rows in the key order of the JSON text.
            allDataMap = JSON.parseObject(String.valueOf(object), LinkedHashMap.class);
        }

        // 查询业务数据防停考勤数据，并组装结果
        Map<String, List<DynamicObject>> stopAttCheckDataMap = AttFileCheckService.getInstance()
                .getStopAttCheckDataMap(Collections.singletonList(boId), true, startDate, endDate);
        //【待处理（有权限）】结果组装
        Map<String, Integer> hasAuthDataMap = AttFileFormUtils.getCheckMap(stopAttCheckDataMap, true);
        //缓存单据编号，变更跳转至单据数据页面时作为过滤条件传递
        cacheBillNoMap(stopAttCheckDataMap);
        //刷新分录
        refreshEntryData(allDataMap, hasAuthDataMap);
    }

    private void cacheBillNoMap(Map<String, List<DynamicObject>> stopAttCheckDataMap) {
        // Example: a result holding OT and SIGN_CARD lists yields a cache with only the OT entry,
        // because SIGN_CARD is not in billCheckBusDataTypes. Null records are dropped before
        // billno is read.
        Map<String, List<String>> stopAttCheckDataBillNoMap = Maps.newHashMapWithExpectedSize(stopAttCheckDataMap.size());
        for (Map.Entry<String, List<DynamicObject>> mapEntry : stopAttCheckDataMap.entrySet()) {
            if (billCheckBusDataTypes.contains(mapEntry.getKey())) {
                List<DynamicObject> dyList = mapEntry.getValue();
                List<String> billNoList = dyList.stream().filter(Objects::nonNull).map(dy->dy.getString("billno")).collect(Collectors.toList());
                stopAttCheckDataBillNoMap.put(mapEntry.getKey(), billNoList);
            }
        }
        // The cache is overwritten on every build, so after a refresh the jump filters use the
        // latest query.
        getPageCache().put("businessBillNumberData", JSONArray.toJSONString(stopAttCheckDataBillNoMap));
    }

    private void refreshEntryData(Map<String, Integer> allDataMap, Map<String, Integer> hasAuthDataMap) {
        DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        // Because the collection is cleared first, index starts at zero and tracks the grid row of
        // each added entry for hideOperateItems. Skipped codes do not advance it.
        entryEntity.clear();
        int index = entryEntity.size();
        for (Map.Entry<String, Integer> mapEntry : allDataMap.entrySet()) {
            // 进行排除无名业务数据
            FileCheckBusDataEnum busDataEnum = FileCheckBusDataEnum.getEnumByCode(mapEntry.getKey());
            // A key that FileCheckBusDataEnum does not recognise produces no row.
            if (busDataEnum == null) {
                continue;
            }
            DynamicObject entryDy = entryEntity.addNew();
            entryDy.set("checkbustype", busDataEnum.getKey());
            entryDy.set("businessdatatype", busDataEnum.getDescription());
            entryDy.set("tobeprocessednum", mapEntry.getValue());

            // A type with no records the user can process gets 0 instead of a null count.
            Integer processableNum = hasAuthDataMap.get(busDataEnum.getKey());
            if (processableNum == null) {
                entryDy.set("processablenum",0);
            } else {
                entryDy.set("processablenum",processableNum);
            }
            //按业务数据类型隐藏操作按钮
            EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
            // SIGN_CARD rows hide both bill-change actions and keep failuredata. All other rows
            // hide failuredata. Bill types other than VA, BUS and OT, for example BATCH_VA, also
            // hide changebatchbill, because afterDoOperation maps only those three to a batch bill
            // list.
            if (FileCheckBusDataEnum.SIGN_CARD == busDataEnum) {
                entryGrid.hideOperateItems("operatecolunm",index,
                        Arrays.asList("changebill","changebatchbill"));
            } else {
                entryGrid.hideOperateItems("operatecolunm",index,
                        Collections.singletonList("failuredata"));
                if (billCheckBusDataTypes.contains(busDataEnum.getKey())
                        && FileCheckBusDataEnum.VA != busDataEnum
                        && FileCheckBusDataEnum.BUS != busDataEnum
                        && FileCheckBusDataEnum.OT != busDataEnum ) {
                    entryGrid.hideOperateItems("operatecolunm",index,
                            Collections.singletonList("changebatchbill"));
                }
            }
            index ++;
        }
        // Pushes the rebuilt collection to the client grid so the new rows appear.
        this.getView().updateView("entryentity");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only a successful operation leads to a jump.
        if (args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
            String operateKey = args.getOperateKey();
            switch (operateKey) {
                case "failuredata":
                case "changebill":
                case "changebatchbill":
                    // The row acted on is the entry's current row as held by the model.
                    int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
                    DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
                    if (null != entryRowEntity) {
                        List<String> billNoList = Lists.newArrayListWithExpectedSize(0);
                        String checkBusType = entryRowEntity.getString("checkbustype");
                        FileCheckBusDataEnum busDataEnum = FileCheckBusDataEnum.getEnumByCode(checkBusType);
                        //考勤打卡、考勤推送记录以外的单据情况
                        if (FileCheckBusDataEnum.SIGN_CARD != busDataEnum
                                && FileCheckBusDataEnum.ATT_PUSH != busDataEnum
                                && billCheckBusDataTypes.contains(checkBusType)) {
                            String billNumberData = this.getPageCache().get("businessBillNumberData");
                            if (HRStringUtils.isNotEmpty(billNumberData)) {
                                // The cache is a JSON object keyed by type code, written by
                                // cacheBillNoMap.
                                Map<String, List<String>> map = JSONObject.parseObject(billNumberData, Map.class);
                                // For changebatchbill on a VA, BUS or OT row, the bill numbers of
                                // the matching batch type are used: BATCH_VA, BATCH_TP or
                                // BATCH_OT. Every other case uses the row's own type.
                                if (FileCheckBusDataEnum.VA.getKey().equals(checkBusType) && "changebatchbill".equals(operateKey)) {
                                    billNoList = map.get(FileCheckBusDataEnum.BATCH_VA.getKey());
                                } else if (FileCheckBusDataEnum.BUS.getKey().equals(checkBusType) && "changebatchbill".equals(operateKey)) {
                                    billNoList = map.get(FileCheckBusDataEnum.BATCH_TP.getKey());
                                } else if (FileCheckBusDataEnum.OT.getKey().equals(checkBusType) && "changebatchbill".equals(operateKey)) {
                                    billNoList = map.get(FileCheckBusDataEnum.BATCH_OT.getKey());
                                } else {
                                    billNoList = map.get(checkBusType);
                                }
                            }
                        }

                        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                        // The file and date range are read again from the show parameters, so the
                        // jump covers the same scope that initEntryData queried.
                        Long boId = JSON.parseObject(String.valueOf(customParams.get("boid")), Long.class);
                        Date startDate = JSON.parseObject(String.valueOf(customParams.get("startdate")),Date.class);
                        Date endDate = JSON.parseObject(String.valueOf(customParams.get("enddate")),Date.class);
                        //跳页带入过滤数据
                        AttFileFormUtils.jumpToCheckDataPage(entryRowEntity.getString("checkbustype"),Collections.singletonList(boId),
                                startDate,endDate,billNoList,this.getView(),operateKey);

                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Label) {
            String key = ((Label) source).getKey();
            if ("refresh".equals(key)) {
                // Refresh reuses the original show parameters, so it re-queries the same file and
                // date range.
                initEntryData(this.getView().getFormShowParameter().getCustomParams(),true);
            }
        } else if (source instanceof Button) {
            String key = ((Button) source).getKey();
            if ("btnok".equals(key)) {
                // The OK result is what AttFileStopAttendanceEdit's close callback checks before
                // it runs file_modify again.
                this.getView().returnDataToParent(MessageBoxResult.OK);
                this.getView().close();
            }
        }
    }

}
