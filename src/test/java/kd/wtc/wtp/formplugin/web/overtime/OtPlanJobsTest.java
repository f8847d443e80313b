/*
 * Checks OtPlanEdit on wtp_otplan. The form loads a tip into the page cache, and "setruleway"
 * toggles visibility, required state and the value of "overworkrule" and "timecut". Their F7 lists
 * and the save checks depend on the effective date "bsed". When the plugin receives the answer
 * from the wtp_otplantip dialog, it opens the time cut list. day() builds March 2024 dates, and
 * timeCut() stores a time cut whose one entry row links a date-type-time and an attendance item,
 * each with its own firstbsed.
 */
package kd.wtc.wtp.formplugin.web.overtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.wtc.wtbs.common.util.WTCDateUtils;
import kd.wtc.wtp.formplugin.HostTest;

public class OtPlanJobsTest extends HostTest {

    /**
     * One plugin instance is shared, so the CloseCallBack built in the dialog test reaches the
     * same object the form runs with.
     */
    private final OtPlanEdit plugin = new OtPlanEdit();

    private FormView open() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_otplan");
        return host.open(parameter, plugin);
    }

    /**
     * Single-digit days get a leading zero, so day(5) parses "2024-03-05".
     */
    private static Date day(int d) {
        return WTCDateUtils.str2Date("2024-03-" + (d < 10 ? "0" + d : d), null);
    }

    /**
     * dateTypeStart and itemStart become the firstbsed of new wtp_datetypetime and wtbd_attitem
     * rows. cutItem sets iscutattitem on the entry row.
     */
    private static DynamicObject timeCut(String number, Date dateTypeStart, Date itemStart, boolean cutItem) {
        DynamicObject cut = Store.newObject("wtp_timecut");
        cut.set("number", number);
        DynamicObject row = cut.getDynamicObjectCollection("timecutentry").addNew();
        row.set("datetypetime", Store.add("wtp_datetypetime", "firstbsed", dateTypeStart));
        row.set("cutattitem", Store.add("wtbd_attitem", "firstbsed", itemStart));
        row.set("iscutattitem", cutItem);
        return Store.insert(cut);
    }

    /**
     * Row index -1 opens the F7 of a header field, and the numbers are sorted for a stable
     * comparison.
     */
    private List<String> offered(FormView view, String key) {
        BeforeF7SelectEvent event = host.openF7(view, key, -1);
        return host.f7Rows(event).stream().map(r -> r.getString("number")).sorted().collect(Collectors.toList());
    }

    @Test
    public void ruleWayDrivesFieldsAndPickersFollowTheEffectiveDate() {
        // An enabled tips config for this form's "tipslabelap" label, whose content must end up in
        // the page cache under "tips".
        Store.add("wtbs_tipsconfig", "formid", "wtp_otplan", "labelkey", "tipslabelap", "content", "Plan tip", "enable", "1");
        Store.add("wtp_overworkrule", "number", "EARLY", "firstbsed", day(1));
        Store.add("wtp_overworkrule", "number", "LATE", "firstbsed", day(20));
        // With bsed on day 10, only CUT_OK is offered. CUT_LATE_TYPE's date type starts on day 15,
        // after bsed. CUT_LATE_ITEM's item starts on day 15 with iscutattitem true. CUT_OK's item
        // starts later, on day 25, but its flag is false, so that date does not count.
        timeCut("CUT_OK", day(5), day(25), false);
        timeCut("CUT_LATE_TYPE", day(15), day(1), true);
        timeCut("CUT_LATE_ITEM", day(1), day(15), true);
        FormView view = open();
        assertEquals("Plan tip", view.getPageCache().get("tips"));

        host.setValue(view, "setruleway", "1");
        assertTrue(view.isVisible("overworkrule"));
        assertTrue(view.isVisible("timecut"));
        assertTrue(((FieldEdit) view.getControl("overworkrule")).isMustInput());

        // Without bsed, the rule F7 is cancelled and a tip asks for the effective date.
        BeforeF7SelectEvent noDate = host.openF7(view, "overworkrule", -1);
        assertTrue(noDate.isCancel());
        assertEquals("请按要求填写“生效日期”。", view.getNotices("tip").get(0));

        host.setValue(view, "bsed", day(10));
        // EARLY (firstbsed day 1) is on or before day 10, and LATE (day 20) is not.
        assertEquals(Collections.singletonList("EARLY"), offered(view, "overworkrule"));
        assertEquals(Collections.singletonList("CUT_OK"), offered(view, "timecut"));

        host.setValue(view, "overworkrule", Store.rows("wtp_overworkrule").get(0).getPkValue());
        // Switching to way "2" hides both fields, drops the required mark and clears the rule
        // already chosen.
        host.setValue(view, "setruleway", "2");
        assertFalse(view.isVisible("overworkrule"));
        assertFalse(view.isVisible("timecut"));
        assertFalse(((FieldEdit) view.getControl("overworkrule")).isMustInput());
        assertNull(view.getModel().getValue("overworkrule"));
    }

    @Test
    public void saveChecksRuleDateAndChosenTimeCut() {
        // Both time cuts have an item date on day 15 and differ only in iscutattitem. Only the cut
        // with the flag set trips the item-date check against bsed day 10.
        DynamicObject late = Store.add("wtp_overworkrule", "number", "LATE", "firstbsed", day(20));
        DynamicObject early = Store.add("wtp_overworkrule", "number", "EARLY", "firstbsed", day(1));
        DynamicObject lateItem = timeCut("CUT_LATE_ITEM", day(1), day(15), true);
        DynamicObject ok = timeCut("CUT_OK", day(1), day(15), false);
        FormView view = open();
        host.setValue(view, "setruleway", "1");
        host.setValue(view, "bsed", day(10));
        // LATE starts on day 20, after bsed, so save gives the rule-date tip.
        host.setValue(view, "overworkrule", late.getPkValue());
        host.operate(view, "save");
        assertEquals("规则最早生效日期应早于或等于生效日期。", view.getNotices("tip").get(0));

        host.setValue(view, "overworkrule", early.getPkValue());
        host.setValue(view, "timecut", lateItem.getPkValue());
        host.operate(view, "save");
        // Operation index 1 is the second save. It is cancelled and the message goes to the
        // "error" notices, not "tip".
        assertTrue(view.getOperations().get(1).cancelled);
        assertEquals("加班方案生效日期应晚于或等于所选工时切分配置的“班次内时长”考勤项目的生效日期。", view.getNotices("error").get(0));

        host.setValue(view, "timecut", ok.getPkValue());
        host.operate(view, "save");
        // The third save passes with EARLY and the unflagged cut, and the plan is stored.
        assertFalse(view.getOperations().get(2).cancelled);
        assertEquals(1, Store.rows("wtp_otplan").size());
    }

    @Test
    public void timeCutDialogAnswerOpensTheTimeCutList() {
        FormView view = open();
        // The dialog is opened as a child of the plan form, with a close callback keyed
        // "open_timecut_list" on the shared plugin.
        FormShowParameter dialog = new FormShowParameter();
        dialog.setFormId("wtp_otplantip");
        dialog.setParentPageId(view.getPageId());
        dialog.setCloseCallBack(new CloseCallBack(plugin, "open_timecut_list"));
        FormView child = host.open(dialog);
        // Returning true under that key and then closing the child triggers the callback, which
        // shows a bos_list of wtp_timecut.
        child.returnDataToParent(Collections.singletonMap("open_timecut_list", Boolean.TRUE));
        host.close(child);
        ListShowParameter list = (ListShowParameter) view.getShownForms().get(0);
        assertEquals("wtp_timecut", list.getBillFormId());
        assertEquals("bos_list", list.getFormId());
    }
}
