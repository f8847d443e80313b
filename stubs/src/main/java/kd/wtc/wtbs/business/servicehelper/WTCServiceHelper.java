/*
 * Stand-in for the attendance apps' remote service call. The bill services are asked from the
 * store: each "personHas...Bill" method takes a list of PersonHasBillVo and answers, by question
 * id, TRUE for each employee that has a bill of its entity (employee, startdate, enddate) meeting
 * the question's dates; questions with no such bill get no entry.
 */
package kd.wtc.wtbs.business.servicehelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.business.model.PersonHasBillVo;

public final class WTCServiceHelper {

    /** The store entity of the bills each service method is asked about. */
    private static final Map<String, String> BILL_ENTITIES = new HashMap<>();

    static {
        BILL_ENTITIES.put("wtabm/IVaApplyBillService/personHasVaBill", "wtabm_vaapply");
        BILL_ENTITIES.put("wtom/IOverTimeApplyBillService/personHasOtBill", "wtom_overtimeapply");
        BILL_ENTITIES.put("wtam/IBusitripBillService/personHasBtBill", "wtam_busitripbill");
        BILL_ENTITIES.put("wtpm/ISupSignService/personHasSupBill", "wtpm_supsignpc");
    }

    private WTCServiceHelper() {
    }

    @SuppressWarnings("unchecked")
    public static Object invokeWtcBizService(String appId, String serviceName, String methodName, Object[] args) {
        String entity = BILL_ENTITIES.get(appId + "/" + serviceName + "/" + methodName);
        if (entity == null) {
            throw new IllegalArgumentException("No service " + appId + "/" + serviceName + "." + methodName);
        }
        Map<Long, Boolean> result = new LinkedHashMap<>();
        for (PersonHasBillVo vo : (List<PersonHasBillVo>) args[0]) {
            boolean has = !Store.select(entity, new QFilter[] {new QFilter("employee", "=", vo.getEmployeeId()),
                new QFilter("startdate", "<=", vo.getEndDate()), new QFilter("enddate", ">=", vo.getStartDate())}, null).isEmpty();
            if (has) {
                result.put(vo.getId(), Boolean.TRUE);
            }
        }
        return result;
    }
}
