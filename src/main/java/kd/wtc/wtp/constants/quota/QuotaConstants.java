package kd.wtc.wtp.constants.quota;

/**
 * 定额相关常量; the quota plugins implement it to share its names.
 */
public interface QuotaConstants {

    /**
     * 分录行上定额类型的 id 路径。
     */
    String QTTYPE_ID = "qttype.id";
}
