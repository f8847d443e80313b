/*
 * Stand-in for the attendance base app's question to a bill service: does the employee have a
 * bill between the start and end dates; the id ties the answer to the question.
 */
package kd.wtc.wtbs.business.model;

import java.io.Serializable;
import java.util.Date;

public class PersonHasBillVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long employeeId;
    private Date startDate;
    private Date endDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getEmployeeId() {
        return employeeId;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
