/*
 * Exposes one shared HRBaseServiceHelper bound to the quota line detail entity; the class itself
 * is never instantiated.
 */
package kd.wtc.wtp.business.cumulate.trading;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 定额明细（wtte_qtlinedetail）的数据访问。
 */
public final class QTLineDetailDBService {

    public static final HRBaseServiceHelper lineDetailDao = new HRBaseServiceHelper("wtte_qtlinedetail");

    private QTLineDetailDBService() {
    }
}
