/*
 * Stand-in for the attendance base app's quota-qualification constants: the preset scene-field
 * records (wtbd_scenefieldcfg) behind the service-length and age variables.
 */
package kd.wtc.wtbs.wtp.constants;

public final class QtQualificationConstants {

    /** 司龄 */
    public static final Long PD_3601_S = 3601L;
    /** 工龄 */
    public static final Long PD_3602_S = 3602L;
    /** 年龄 */
    public static final Long PD_3603_S = 3603L;

    private QtQualificationConstants() {
    }
}
