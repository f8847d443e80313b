package kd.wtc.wtp.constants.attfile;

/**
 * 考勤要素校验项配置常量; the validator edit plugin implements it to share its names.
 */
public interface ValidateConst {

    /** 通用校验类型（预置）：其校验项可被任一校验类型引用 */
    Long GENERAL_VALIDATETYPE_ID = 1010L;
}
