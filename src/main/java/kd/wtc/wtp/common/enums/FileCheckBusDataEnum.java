/*
 * Lists the kinds of business records to check, each with its own entity, an optional batch
 * entity, the date field to test and a localized description and handling hint. Callers pick a
 * kind by key through getEnumByCode and read the entity and date field from it.
 */
package kd.wtc.wtp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 档案废弃、停考勤时校验的业务数据类型。每种类型记录在自己的单据（或记录）实体上，以考勤档案BO
 * （attfileboid）关联，以 dateField 所指日期判断是否落在档案的有效区间内；batchEntity 为该类单据的批量单。
 */
public enum FileCheckBusDataEnum {

    /**
     * Only OT, VA and BUS carry a batch entity, and each names the entity of one BATCH_ constant,
     * e.g. OT's wtom_otbatchbill is BATCH_OT's entity.
     */
    OT("OT", "加班单", "wtom_otbill", "wtom_otbatchbill", "startdate", "请撤销或变更加班单"),
    BATCH_OT("BATCH_OT", "批量加班单", "wtom_otbatchbill", null, "startdate", "请撤销或变更批量加班单"),
    VA("VA", "休假单", "wtabm_vabill", "wtabm_vabatchbill", "startdate", "请撤销或变更休假单"),
    BATCH_VA("BATCH_VA", "批量休假单", "wtabm_vabatchbill", null, "startdate", "请撤销或变更批量休假单"),
    BUS("BUS", "出差单", "wtam_tripbill", "wtam_tripbatchbill", "startdate", "请撤销或变更出差单"),
    BATCH_TP("BATCH_TP", "批量出差单", "wtam_tripbatchbill", null, "startdate", "请撤销或变更批量出差单"),
    /**
     * The rows from here on test a different date field: signdate, shiftdate or pushdate instead
     * of startdate.
     */
    SUP("SUP", "补签卡单", "wtpm_supsignbill", null, "signdate", "请撤销或变更补签卡单"),
    SWS("SWS", "调班单", "wtss_swshiftbill", null, "shiftdate", "请撤销或变更调班单"),
    SIGN_CARD("SIGN_CARD", "打卡数据", "wtpd_signcard", null, "signdate", "请将打卡数据置为失效"),
    ATT_PUSH("ATT_PUSH", "考勤推送记录", "wtp_attpushrecord", null, "pushdate", "请处理考勤推送记录");

    private final String key;
    private final String description;
    private final String entity;
    private final String batchEntity;
    private final String dateField;
    private final String handleWay;

    FileCheckBusDataEnum(String key, String description, String entity, String batchEntity, String dateField,
            String handleWay) {
        this.key = key;
        this.description = description;
        this.entity = entity;
        this.batchEntity = batchEntity;
        this.dateField = dateField;
        this.handleWay = handleWay;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        // The translation key is built from the key field, e.g. OT loads FileCheckBusDataEnum_OT,
        // with the Chinese text as default.
        return ResManager.loadKDString(description, "FileCheckBusDataEnum_" + key, "wtc-wtp-common");
    }

    /** 记录所在实体 */
    public String getEntity() {
        return entity;
    }

    /** 对应批量单实体，没有时为 null */
    public String getBatchEntity() {
        return batchEntity;
    }

    /** 判断区间用的日期字段 */
    public String getDateField() {
        return dateField;
    }

    public String getHandleWay() {
        // Uses a separate hw_ key, e.g. FileCheckBusDataEnum_hw_VA for VA.
        return ResManager.loadKDString(handleWay, "FileCheckBusDataEnum_hw_" + key, "wtc-wtp-common");
    }

    public static FileCheckBusDataEnum getEnumByCode(String code) {
        // Exact, case-sensitive match on key; "ot", null or an unknown code returns null.
        for (FileCheckBusDataEnum value : values()) {
            if (value.key.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
