/*
 * Finds which persons need a new attendance license when files are saved. A person counts only if
 * no non-discarded file of theirs exists under a different BO.
 */
package kd.wtc.wtp.business.attfile.cert;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.wtc.wtp.business.attfile.AttFileFormUtils;

/**
 * 考勤档案许可：保存档案前确定哪些人员需要新占用考勤许可。
 */
public final class AttFileCertService {

    private AttFileCertService() {
    }

    /**
     * 需要新占用许可的人员：档案有人员，且该人员还没有其他未废弃的考勤档案（本档案BO之外）。
     *
     * @return 人员ID，不重复
     */
    public static List<Long> getAddCertDealId(List<DynamicObject> attFiles) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(AttFileFormUtils.ATT_FILE_ENTITY);
        List<Long> personIds = new ArrayList<>(attFiles.size());
        for (DynamicObject attFile : attFiles) {
            long personId = attFile.getLong("employee.id");
            // A zero id means the file has no person. The contains check skips persons already
            // listed, so only the first file seen for a person decides, using that file's boid.
            if (personId == 0L || personIds.contains(personId)) {
                continue;
            }
            // This runs one exists query per distinct person. The file's own BO is excluded so
            // that its other versions do not count as an existing license.
            boolean licensed = helper.isExists(new QFilter[] {new QFilter("employee.id", "=", personId),
                new QFilter("boid", "!=", attFile.getLong("boid")),
                new QFilter("usablestatus", "!=", AttFileFormUtils.USABLE_STATUS_DISCARD)});
            if (!licensed) {
                personIds.add(personId);
            }
        }
        return personIds;
    }
}
