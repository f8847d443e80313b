/*
 * Stand-in for the HR layer's licence notice kinds: the kind of notice page a licence check shows.
 */
package kd.hr.hbp.bussiness.cert;

public enum HRCertNoticeTypeEnum {

    WARNING("warning"),
    ERROR("error");

    private final String name;

    HRCertNoticeTypeEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
