/*
 * Stand-in for the attendance base app's preset attendance tags (wtbd_atttag ids): left (resigned).
 */
package kd.wtc.wtbs.common.enums;

public enum AttendEnum {

    LEAVE(1020L);

    private final Long id;

    AttendEnum(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
