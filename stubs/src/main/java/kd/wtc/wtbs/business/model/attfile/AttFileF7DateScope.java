/*
 * Stand-in for the attendance base app's date scope of an attendance-file picker, passed as JSON
 * under "dateScope": whether the date area shows, whether it can be edited, and the start and end
 * dates, used when custom dates are allowed.
 */
package kd.wtc.wtbs.business.model.attfile;

import java.util.Date;

public class AttFileF7DateScope {

    private Boolean visible;
    private Boolean allowEdit;
    private boolean allowCustomDate;
    private Date startDate;
    private Date endDate;

    public Boolean isVisible() {
        return visible;
    }

    public void setVisible(Boolean visible) {
        this.visible = visible;
    }

    public Boolean isAllowEdit() {
        return allowEdit;
    }

    public void setAllowEdit(Boolean allowEdit) {
        this.allowEdit = allowEdit;
    }

    public boolean getAllowCustomDate() {
        return allowCustomDate;
    }

    public void setAllowCustomDate(boolean allowCustomDate) {
        this.allowCustomDate = allowCustomDate;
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
