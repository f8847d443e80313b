/*
 * Exposes one shared HRBaseServiceHelper bound to the quota carry-forward record entity; the class
 * itself is never instantiated.
 */
package kd.wtc.wtp.business.cumulate.trading;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 定额结转记录（wtte_qtcarrydownrecord）的数据访问。
 */
public final class QTCarryRecordDBService {

    public static final HRBaseServiceHelper QTCARRYRECORDSERVICE = new HRBaseServiceHelper("wtte_qtcarrydownrecord");

    private QTCarryRecordDBService() {
    }
}
