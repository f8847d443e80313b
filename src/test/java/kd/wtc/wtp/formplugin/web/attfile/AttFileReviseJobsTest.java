/*
 * Runs the revise dialog on a chain of three pages: the file list, an adjust page and the dialog.
 * It checks where a confirmed date ends up: on the version rows, on the schedule plans and in the
 * revise log. Each test builds the chain through openRevise and then presses btnok. A plan
 * conflict or a denied permission leaves every date unchanged. grantAll runs after each test and
 * restores any permission a test denied.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.After;
import org.junit.Test;

import kd.bos.db.Store;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.wtc.wtbs.common.enums.AttFileScheduleConfig;
import kd.wtc.wtp.formplugin.HostTest;

/**
 * The revise dialog that moves one file version's effective date, optionally with its plans.
 */
public class AttFileReviseJobsTest extends HostTest {

    /**
     * The file list that openRevise opens; a successful revise posts its success notice on this
     * page.
     */
    private ListView list;
    /**
     * The adjust page between the list and the dialog; a successful revise closes it.
     */
    private FormView parent;

    @After
    public void grantAll() {
        PermissionServiceHelper.grantAll();
    }

    private FormView openRevise(String tips) {
        // Seeds two versions of boid 10: id 10 from 1 Jan 2020 and id 11 from 1 Feb 2020. new
        // Date(120, m, d) counts years from 1900 and months from 0.
        Store.add("wtp_attfilebase", "id", 10L, "boid", 10L, "number", "F1", "bsed", new Date(120, 0, 1));
        Store.add("wtp_attfilebase", "id", 11L, "boid", 10L, "number", "F1", "bsed", new Date(120, 1, 1));
        list = openList("wtp_attfilebase");
        FormShowParameter adjust = new FormShowParameter();
        adjust.setFormId("wtp_attfilebaseadjust");
        adjust.setParentPageId(list.getPageId());
        parent = host.open(adjust);
        FormShowParameter revise = new FormShowParameter();
        revise.setFormId("wtp_adjustattconfirmdlg");
        revise.setParentPageId(parent.getPageId());
        revise.setAppId("wtp");
        // tips is a JSON array of "plan:influence" strings, or null for none; the dialog's entry
        // grid is filled from it.
        revise.setCustomParam("tips", tips);
        revise.setCustomParam("selectattfileversionid", 11L);
        revise.setCustomParam("cache_boid", 10L);
        // The new effective date, 10 Feb 2020, moves version 11 forward by nine days, while
        // version 10 must keep its own date.
        revise.setCustomParam("bsed", "2020-02-10 00:00:00");
        return host.open(revise, new AttFileBaseRevisePlugin());
    }

    private Date bsed(long id) {
        return Store.find("wtp_attfilebase", id).getDate("bsed");
    }

    @Test
    public void reviseMovesVersionAndPlansThenClosesParent() {
        // A work schedule plan of file 10 from 1 Feb to 31 Dec 2020, so syncing moves its start to
        // the new date.
        Store.add(AttFileScheduleConfig.WS.getPageNumber(), "attfileid", 10L, "startdate", new Date(120, 1, 1), "enddate", new Date(120, 11, 31));
        FormView dlg = openRevise("[\"Work plan:starts later\"]");
        // The tip "Work plan:starts later" is split at the colon into a plan name and an
        // influence.
        assertEquals("Work plan", dlg.getModel().getEntryRowEntity("entryentity", 0).getString("planname"));
        assertEquals("starts later", dlg.getModel().getEntryRowEntity("entryentity", 0).getString("influence"));
        host.setValue(dlg, "syncplan", Boolean.TRUE);
        host.operate(dlg, "btnok");

        assertEquals(new Date(120, 1, 10), bsed(11L));
        assertEquals(new Date(120, 0, 1), bsed(10L));
        assertEquals(new Date(120, 1, 10), Store.rows(AttFileScheduleConfig.WS.getPageNumber()).get(0).getDate("startdate"));
        assertEquals(1, list.getNotices("success").size());
        assertTrue(parent.isClosed());
        assertEquals(1, Store.rows("hbp_hisreviselog").size());
    }

    @Test
    public void planEndingBeforeNewDateBlocksOnlyWhenSynced() {
        // A card plan that ends on 5 Feb 2020, before the new date of 10 Feb, so moving its start
        // would place it after its own end.
        Store.add(AttFileScheduleConfig.CARD.getPageNumber(), "attfileid", 10L, "startdate", new Date(120, 0, 1), "enddate", new Date(120, 1, 5));
        FormView dlg = openRevise(null);
        // Without tips the plan block stays hidden.
        assertFalse(dlg.isVisible("plan"));
        host.setValue(dlg, "syncplan", Boolean.TRUE);
        host.operate(dlg, "btnok");
        assertTrue(dlg.getNotices("tip").get(0).contains("考勤卡号计划"));
        // The refused confirm must also end the dialog's loading state, so that btnok can be
        // pressed again.
        assertFalse(dlg.isLoading());
        assertEquals(new Date(120, 1, 1), bsed(11L));

        // With syncing off, the same confirm goes through and the card plan keeps its start of 1
        // Jan.
        host.setValue(dlg, "syncplan", Boolean.FALSE);
        host.operate(dlg, "btnok");
        assertEquals(new Date(120, 1, 10), bsed(11L));
        assertEquals(new Date(120, 0, 1), Store.rows(AttFileScheduleConfig.CARD.getPageNumber()).get(0).getDate("startdate"));
    }

    @Test
    public void reviseNeedsRevisePermission() {
        // Denies one permission item of app wtp on wtp_attfilebase, which is enough to make the
        // revise refuse.
        PermissionServiceHelper.deny("wtp", "wtp_attfilebase", "0NXNH9TN69JH");
        FormView dlg = openRevise(null);
        host.operate(dlg, "btnok");
        assertEquals(1, dlg.getNotices("error").size());
        assertEquals(new Date(120, 1, 1), bsed(11L));
        assertFalse(parent.isClosed());
    }
}
