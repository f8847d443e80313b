/*
 * Drives the attendance-parameters form through WTPParamsCommonPlugin in the test host and checks
 * two things: how the allow24hourcustom switch and the date-range type show and clear their
 * dependent fields, and how custom start and end times are checked against the reference end day.
 * Each test calls open, which stores a wtp_attparams record and opens the bill on it. The test
 * then changes values through the host and reads notices, visibility and model values back.
 */
package kd.wtc.wtp.formplugin.web.params;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.mvc.form.FormView;
import kd.wtc.wtp.formplugin.HostTest;

public class WTPParamsJobsTest extends HostTest {

    /**
     * The record is stored first so the bill opens on its primary key. allow and defType seed the
     * switch and the type, and both times start at -1, the value the plugin is expected to write
     * back when it undoes a time.
     */
    private FormView open(boolean allow, String defType) {
        DynamicObject stored = Store.add("wtp_attparams", "allow24hourcustom", allow, "daterangedeftype", defType,
                "daterangestart", -1, "daterangeend", -1);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_attparams");
        parameter.setPkId(stored.getPkValue());
        return host.open(parameter, new WTPParamsCommonPlugin());
    }

    @Test
    public void customPeriodOverTwentyFourHoursIsUndone() {
        FormView view = open(true, "custom");
        assertTrue(view.isVisible("daterangedeftype"));
        assertTrue(view.isVisible("vacontentpanel"));

        // With reference end day C, an end of 21600 below the 28800 start raises no notice.
        // Raising the end to 32400 trips the 24-hour rule, and only the end is reset to -1 while
        // the start keeps 28800.
        host.setValue(view, "referenceendday", "C");
        host.setValue(view, "daterangestart", 28800);
        host.setValue(view, "daterangeend", 21600);
        assertTrue(view.getNotices().isEmpty());
        host.setValue(view, "daterangeend", 32400);
        assertEquals("自定义时段时间范围不能超过24小时。", view.getNotices("tip").get(0));
        assertEquals(-1, view.getModel().getValue("daterangeend"));
        assertEquals(28800, view.getModel().getValue("daterangestart"));
    }

    @Test
    public void sameDayEndMustFollowStartAndStartCheckWaitsForEnd() {
        FormView view = open(true, "custom");
        // With reference end day D, a start alone raises nothing because its check waits for an
        // end. An end equal to the start, 36000 and 36000, is refused and reset.
        host.setValue(view, "referenceendday", "D");
        host.setValue(view, "daterangestart", 36000);
        assertTrue(view.getNotices().isEmpty());
        host.setValue(view, "daterangeend", 36000);
        assertEquals("参照日（结束）为当日时，结束时间必须晚于开始时间。", view.getNotices("tip").get(0));
        assertEquals(-1, view.getModel().getValue("daterangeend"));

        host.setValue(view, "daterangeend", 50000);
        // With times 36000 to 50000, switching the day to C breaks the 24-hour rule. Here the
        // rejected day is cleared to null instead of a time, and its tip is the second one in the
        // list.
        host.setValue(view, "referenceendday", "C");
        assertEquals("自定义时段时间范围不能超过24小时。", view.getNotices("tip").get(1));
        assertNull(view.getModel().getValue("referenceendday"));
    }

    @Test
    public void switchAndTypeDriveVisibilityAndClearTheirFields() {
        FormView view = open(false, null);
        assertFalse(view.isVisible("daterangedeftype"));
        assertFalse(view.isVisible("vacontentpanel"));

        // Turning the switch on also fills offnoplanbilltypes with va, which turning it off clears
        // again further down.
        host.setValue(view, "allow24hourcustom", true);
        assertTrue(view.isVisible("daterangedeftype"));
        assertEquals("va", view.getModel().getValue("offnoplanbilltypes"));
        host.setValue(view, "daterangedeftype", "custom");
        assertTrue(view.isVisible("vacontentpanel"));
        host.setValue(view, "referenceendday", "D");
        host.setValue(view, "daterangestart", 3600);

        // Leaving custom for natural hides the panel, puts the start back to -1 and clears the
        // reference end day.
        host.setValue(view, "daterangedeftype", "natural");
        assertFalse(view.isVisible("vacontentpanel"));
        assertEquals(-1, view.getModel().getValue("daterangestart"));
        assertNull(view.getModel().getValue("referenceendday"));

        host.setValue(view, "allow24hourcustom", false);
        assertFalse(view.isVisible("daterangedeftype"));
        assertNull(view.getModel().getValue("daterangedeftype"));
        assertNull(view.getModel().getValue("offnoplanbilltypes"));
    }
}
