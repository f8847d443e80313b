/*
 * Stand-in for the attendance base app's attendance-file support: the header of a file, read
 * from the store through the file's stored row. Names come from the employee (hrpi_employee), its
 * job record (empposorgrel: company, adminorg, position, job, workplace, postype) and the file's
 * orgs; direct supervisors are the "hrpi_empsupervisor" rows of the employee (supervisor), and
 * department managers the "haos_adminorgmanager" rows of the job record's admin org (manager),
 * each in store order.
 */
package kd.wtc.wtbs.business.attfile;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.orm.query.QFilter;
import kd.wtc.wtbs.business.attfile.dto.AttFileHeaderDto;

public final class AttFileServiceSupport {

    private AttFileServiceSupport() {
    }

    public static AttFileHeaderDto getAttFileHeader(DynamicObject attFile) {
        DynamicObject file = Store.find("wtp_attfilebase", attFile.getPkValue());
        if (file == null) {
            file = attFile;
        }
        AttFileHeaderDto header = new AttFileHeaderDto();
        header.setEmpNumber(text(file, "employee.empnumber"));
        String textName = text(file, "textname");
        header.setTextName(textName == null ? text(file, "employee.name") : textName);
        header.setCompanyName(text(file, "empposorgrel.company.name"));
        header.setAdminOrgName(text(file, "empposorgrel.adminorg.name"));
        header.setPositionName(text(file, "empposorgrel.position.name"));
        header.setJobName(text(file, "empposorgrel.job.name"));
        header.setHrWorkPlaceName(text(file, "empposorgrel.workplace.name"));
        header.setPosTypeName(text(file, "empposorgrel.postype.name"));
        header.setGenderName(text(file, "employee.gender.name"));
        header.setHeadSculpture(text(file, "employee.headsculpture"));
        header.setLaborRelStatusName(text(file, "employee.laborrelstatus.name"));
        header.setLaborRelTypeName(text(file, "employee.laborreltype.name"));
        header.setNationalityName(text(file, "employee.nationality.name"));
        header.setOrgName(text(file, "org.name"));
        header.setAffiliateAdminOrgName(text(file, "affiliateadminorg.name"));
        header.setDependencyName(text(file, "dependency.name"));
        header.setAttStatus(text(file, "atttag.attendstatus"));
        header.setUsableStatus(text(file, "usablestatus"));
        Object employee = first(file, "employee.id");
        for (DynamicObject row : Store.select("hrpi_empsupervisor", new QFilter[] {new QFilter("employee", "=", employee)}, null)) {
            header.getDirectSupervisors().add(new AttFileHeaderDto.DirectSupervisor(text(row, "supervisor.name"),
                    text(row, "supervisor.headsculpture")));
        }
        Object adminOrg = first(file, "empposorgrel.adminorg.id");
        for (DynamicObject row : Store.select("haos_adminorgmanager", new QFilter[] {new QFilter("adminorg", "=", adminOrg)}, null)) {
            header.getDepartmentManagers().add(new AttFileHeaderDto.DepartmentManager(text(row, "manager.name"),
                    text(row, "manager.headsculpture")));
        }
        return header;
    }

    private static Object first(DynamicObject row, String path) {
        List<Object> values = Store.values(row, path);
        Object value = values.isEmpty() ? null : values.get(0);
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    private static String text(DynamicObject row, String path) {
        Object value = first(row, path);
        return value == null ? null : value.toString();
    }
}
