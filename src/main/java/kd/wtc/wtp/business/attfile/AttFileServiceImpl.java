/*
 * Holds one eagerly created instance returned by getInstance and declares no other behaviour.
 */
package kd.wtc.wtp.business.attfile;

/**
 * 考勤档案服务
 */
public final class AttFileServiceImpl {

    private static final AttFileServiceImpl INSTANCE = new AttFileServiceImpl();

    private AttFileServiceImpl() {
    }

    public static AttFileServiceImpl getInstance() {
        return INSTANCE;
    }
}
