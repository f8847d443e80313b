/*
 * Maps each file group to its app id, file entity, info page and history page, and resolves a
 * group from an entity or an app id. Both lookups default to ATT, so they never return null.
 */
package kd.wtc.wtp.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 档案分组：考勤档案与假期档案共用一套档案页面，按分组区分所属应用、档案实体、档案信息维护页与历史页。
 */
public enum FileGroupEnum {

    /** 考勤档案 */
    ATT(1L, "wtp", "wtp_attfilebase", "wtp_fileinfoview", "wtp_attfilehis", "考勤档案"),

    /** 假期档案 */
    VA(2L, "wtabm", "wtabm_vafilebase", "wtabm_fileinfoview", "wtabm_vafilehis", "假期档案");

    private final Long id;
    private final String appId;
    private final String filePageId;
    private final String pageId;
    private final String hisPageId;
    private final String description;

    FileGroupEnum(Long id, String appId, String filePageId, String pageId, String hisPageId, String description) {
        this.id = id;
        this.appId = appId;
        this.filePageId = filePageId;
        this.pageId = pageId;
        this.hisPageId = hisPageId;
        this.description = description;
    }

    public Long getId() {
        return id;
    }

    public String getAppId() {
        return appId;
    }

    /** 档案实体（列表的单据标识） */
    public String getFilePageId() {
        return filePageId;
    }

    /** 档案信息维护页 */
    public String getPageId() {
        return pageId;
    }

    /** 历史（授权）页 */
    public String getHisPageId() {
        return hisPageId;
    }

    public String getDescription() {
        // The key uses the constant name, e.g. FileGroupEnum_VA.
        return ResManager.loadKDString(description, "FileGroupEnum_" + name(), "wtc-wtp-common");
    }

    /** 按档案实体取分组，未识别时为考勤档案 */
    public static FileGroupEnum of(String filePageId) {
        // Exact match on entity: "wtabm_vafilebase" gives VA; null or unknown ids fall back to
        // ATT.
        for (FileGroupEnum value : values()) {
            if (value.filePageId.equals(filePageId)) {
                return value;
            }
        }
        return ATT;
    }

    /** 按应用取分组，未识别时为考勤档案 */
    public static FileGroupEnum getEnumByAppId(String appId) {
        // Same fallback by app: "wtabm" gives VA, while anything else, including "wtp" or null,
        // gives ATT.
        for (FileGroupEnum value : values()) {
            if (value.appId.equals(appId)) {
                return value;
            }
        }
        return ATT;
    }
}
