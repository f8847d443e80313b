/*
 * Stand-in for the HR layer's history page kinds: which page of a history-tracked record a form
 * is opened as (plain edit, change, version view, new version, copied version, revision).
 */
package kd.hr.hbp.common.constants.history;

public enum HisPageEnum {
    NOT_HIS_PAGE,
    CHANGE_PAGE,
    VERSION_PAGE,
    VERSION_VIEW_PAGE,
    COPY_VERSION_PAGE,
    NEW_VERSION_PAGE,
    REVISE_VERSION_PAGE;

    /** The page kind as a form's hisPage custom parameter holds it. */
    public String getPage() {
        return name();
    }
}
