package kd.wtc.wtp.formplugin.web.quota;

/**
 * 预置定额类型与其预置考勤项目：生成值、自有值（享有）、可用值和上限值项目。
 */
public enum QTAttItemEnum {
    /**
     * 年假
     */
    ANNUAL_LEAVE(1010L, 1011L, 1012L, 1013L, 0L),
    /**
     * 调休假
     */
    TRANSFER_LEAVE(1020L, 1021L, 1022L, 1023L, 1024L);

    public final long qtTypeId;
    public final long genValueItemId;
    public final long ownValueItemId;
    public final long usableValueItemId;
    /**
     * ANNUAL_LEAVE holds 0 here, where TRANSFER_LEAVE holds an item id.
     */
    public final long maxAttItemId;

    QTAttItemEnum(long qtTypeId, long genValueItemId, long ownValueItemId, long usableValueItemId,
            long maxAttItemId) {
        this.qtTypeId = qtTypeId;
        this.genValueItemId = genValueItemId;
        this.ownValueItemId = ownValueItemId;
        this.usableValueItemId = usableValueItemId;
        this.maxAttItemId = maxAttItemId;
    }

    /**
     * 按定额类型 id 取预置项目，非预置类型返回 null。
     */
    public static QTAttItemEnum getByQTTypeId(long qtTypeId) {
        // Scans the two constants by type id, so any id that is not preset, 0 included, returns
        // null.
        for (QTAttItemEnum value : values()) {
            if (value.qtTypeId == qtTypeId) {
                return value;
            }
        }
        return null;
    }
}
