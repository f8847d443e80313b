/*
 * Looks up attendance state info rows for a list of attendance file BO ids and turns each row into
 * an AttStateInfoBO that holds the file BO id and its lockto date. The service runs through a
 * stateless singleton.
 */
package kd.wtc.wtp.business.attstateinfo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtp.common.model.attstateinfo.AttStateInfoBO;

/**
 * 考勤状态信息服务（wtp_attstateinfo）
 */
public final class AttStateInfoService {

    private static final AttStateInfoService INSTANCE = new AttStateInfoService();

    private AttStateInfoService() {
    }

    public static AttStateInfoService getInstance() {
        return INSTANCE;
    }

    /** 档案BO的考勤状态信息 */
    public List<AttStateInfoBO> queryAttStateInfoByBoid(List<Long> fileBoIds) {
        // Selects only the file BO id, aliased back to fileboid, and lockto; one BO is built per
        // matching row, so several rows for one file give several BOs.
        DynamicObject[] rows = new HRBaseServiceHelper("wtp_attstateinfo").queryOriginalArray(
                "fileboid.id as fileboid,lockto", new QFilter[] {new QFilter("fileboid", "in", fileBoIds)});
        List<AttStateInfoBO> result = new ArrayList<>(rows.length);
        for (DynamicObject row : rows) {
            AttStateInfoBO bo = new AttStateInfoBO();
            bo.setFileBoId(row.getLong("fileboid"));
            bo.setLockTo(row.getDate("lockto"));
            result.add(bo);
        }
        return result;
    }
}
