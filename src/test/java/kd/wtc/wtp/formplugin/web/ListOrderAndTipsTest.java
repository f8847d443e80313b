/*
 * Checks list plugins from several areas against an in-memory store: four lists that only change
 * the order of their rows, a rule list that caches the clicked row id, and two attendance-file
 * lists that show a configured tip. Each test seeds rows with Store.add, opens the list with the
 * plugin under test, and then reads rows, page cache or control state from the resulting ListView.
 */
package kd.wtc.wtp.formplugin.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.list.ListView;
import kd.wtc.wtp.formplugin.HostTest;
import kd.wtc.wtp.formplugin.web.abnormal.ExPushRuleList;
import kd.wtc.wtp.formplugin.web.attfile.AttFileNonTimeScheTipsPlugin;
import kd.wtc.wtp.formplugin.web.attfile.AttFileTimeScheTipsPlugin;
import kd.wtc.wtp.formplugin.web.incrdecrrules.IncrDecrPlanList;
import kd.wtc.wtp.formplugin.web.incrdecrrules.IncrDecrRuleList;
import kd.wtc.wtp.formplugin.web.quota.carrydown.QTCarryDownList;
import kd.wtc.wtp.formplugin.web.quota.genconfig.QTGenConfigList;

/**
 * The lists that only order their rows, the row-click cache and the configured tips.
 */
public class ListOrderAndTipsTest extends HostTest {

    /**
     * Builds a date d whole days after the epoch, so day(1) < day(2) < day(5) < day(9); only their
     * order matters to the sorting test.
     */
    private static Date day(int d) {
        return new Date(86400000L * d);
    }

    /**
     * Keeps the rows in the order the list returns them, unlike the sorted helpers elsewhere,
     * because row order is what is asserted.
     */
    private List<String> numbers(String entity, IFormPlugin plugin) {
        ListView list = openList(entity, plugin);
        return list.getRows().stream().map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    public void listsOrderTheirRows() {
        // All four entities get the same three rows: C has the latest modifytime, while A and B
        // tie on modifytime and differ only in createtime (A on day 2, B on day 1), so each
        // expected list shows how that tie is broken.
        for (String entity : new String[] {"wtp_incdecplan", "wtp_incdecrule", "wtp_qtcarrydown", "wtp_qtgenconfig"}) {
            Store.add(entity, "number", "B", "createtime", day(1), "modifytime", day(5));
            Store.add(entity, "number", "A", "createtime", day(2), "modifytime", day(5));
            Store.add(entity, "number", "C", "createtime", day(2), "modifytime", day(9));
        }
        // The plan list puts the older B ahead of A, whereas the other three lists put the
        // later-created A first.
        assertEquals(Arrays.asList("C", "B", "A"), numbers("wtp_incdecplan", new IncrDecrPlanList()));
        assertEquals(Arrays.asList("C", "A", "B"), numbers("wtp_incdecrule", new IncrDecrRuleList()));
        assertEquals(Arrays.asList("C", "A", "B"), numbers("wtp_qtcarrydown", new QTCarryDownList()));
        assertEquals(Arrays.asList("C", "A", "B"), numbers("wtp_qtgenconfig", new QTGenConfigList()));
    }

    @Test
    public void clickedRuleIsCachedOnlyForASingleSelection() {
        DynamicObject first = Store.add("wtp_expushrule", "number", "R1");
        DynamicObject second = Store.add("wtp_expushrule", "number", "R2");
        ListView list = openList("wtp_expushrule", new ExPushRuleList());

        // A single selection stores the primary key as a string under select_id; selecting two
        // rows leaves the earlier value in place, and a new single selection replaces it.
        host.select(list, first.getPkValue());
        assertEquals(String.valueOf(first.getPkValue()), list.getPageCache().get("select_id"));
        host.select(list, first.getPkValue(), second.getPkValue());
        assertEquals(String.valueOf(first.getPkValue()), list.getPageCache().get("select_id"));
        host.select(list, second.getPkValue());
        assertEquals(String.valueOf(second.getPkValue()), list.getPageCache().get("select_id"));
    }

    @Test
    public void configuredTipShowsOnItsListOnly() {
        // Only the time-schedule form has an enabled tip (enable "1"); the non-time-schedule
        // form's tip is stored with enable "0".
        Store.add("wtbs_tipsconfig", "formid", "wtp_attfiletimesche", "content", "Schedule before the period ends.", "enable", "1");
        Store.add("wtbs_tipsconfig", "formid", "wtp_attfilenontimesche", "content", "Disabled tip.", "enable", "0");

        ListView scheduled = openList("wtp_attfiletimesche", "wtp_attfilebase", new AttFileTimeScheTipsPlugin());
        assertTrue(scheduled.isVisible("tips"));
        assertEquals("Schedule before the period ends.", ((Label) scheduled.getControl("tips")).getText());

        // With its tip disabled the label stays hidden and its text is left null.
        ListView unscheduled = openList("wtp_attfilenontimesche", "wtp_attfilebase", new AttFileNonTimeScheTipsPlugin());
        assertFalse(unscheduled.isVisible("tips"));
        assertNull(((Label) unscheduled.getControl("tips")).getText());
    }
}
