/*
 * Stand-in for the HR layer's base list plugin of employee change coordination bills: the list
 * is split into one tab per change group, and subclasses may narrow the tab numbers it shows.
 */
package kd.hr.hbp.formplugin.web.coordination;

import java.util.ArrayList;
import java.util.List;

import kd.hr.hbp.common.constants.coordination.EmpChangeGroupEnum;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public abstract class EmpChgCoordinationListParentPlugin extends HRDataBaseList {

    private List<String> tabNumbers;

    /** The tabs the list shows: one per change group unless a subclass set them. */
    public List<String> getTabNumbers() {
        if (tabNumbers == null) {
            tabNumbers = new ArrayList<>();
            for (EmpChangeGroupEnum group : EmpChangeGroupEnum.values()) {
                tabNumbers.add("tab_" + group.getGroup().toLowerCase());
            }
        }
        return tabNumbers;
    }

    public void setTabNumbers(List<String> tabNumbers) {
        this.tabNumbers = tabNumbers;
    }
}
