/*
 * Stand-in for the attendance base app's history service. The history framework opens a page of
 * a history-tracked record with the custom parameter "hisPage" naming its HisPageEnum kind; no
 * parameter means a plain page. A page is locked (read-only) when it is opened for viewing or as
 * a version view.
 */
package kd.wtc.wtbs.business.history.service;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.hr.hbp.common.constants.history.HisPageEnum;

public final class WTCHisService {

    /** The custom parameter that carries the history page kind. */
    public static final String HIS_PAGE = "hisPage";

    private WTCHisService() {
    }

    public static HisPageEnum getHisPage(FormShowParameter parameter) {
        Object page = parameter == null ? null : parameter.getCustomParam(HIS_PAGE);
        if (page instanceof HisPageEnum) {
            return (HisPageEnum) page;
        }
        return page == null ? HisPageEnum.NOT_HIS_PAGE : HisPageEnum.valueOf(page.toString());
    }

    public static boolean isLock(IFormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        return parameter.getStatus() == OperationStatus.VIEW || getHisPage(parameter) == HisPageEnum.VERSION_VIEW_PAGE;
    }

    /**
     * Writes the bill's real status (BillOperationStatus value) into the page cache under
     * "realBillStatus": a new or copied version page is a new bill whatever its form status.
     */
    public static void updateRealBillStatus(IFormView view) {
        FormShowParameter parameter = view.getFormShowParameter();
        HisPageEnum page = getHisPage(parameter);
        kd.bos.bill.BillOperationStatus status;
        if (page == HisPageEnum.NEW_VERSION_PAGE || page == HisPageEnum.COPY_VERSION_PAGE) {
            status = kd.bos.bill.BillOperationStatus.ADDNEW;
        } else if (parameter instanceof kd.bos.bill.BillShowParameter
                && ((kd.bos.bill.BillShowParameter) parameter).getBillStatus() != null) {
            status = ((kd.bos.bill.BillShowParameter) parameter).getBillStatus();
        } else {
            status = kd.bos.bill.BillOperationStatus.valueOf(parameter.getStatus().name());
        }
        view.getPageCache().put("realBillStatus", String.valueOf(status.getValue()));
    }
}
