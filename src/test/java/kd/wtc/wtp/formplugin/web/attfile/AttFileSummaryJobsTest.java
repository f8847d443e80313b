/*
 * Tests the summary card of one attendance file and the leader list it opens. The leader tests
 * give wtp_leaderlist an allInfo JSON built with person and group. They then read the generated
 * contentpanel layout back through items. The summary tests seed one file with seedFile and open
 * the card under a wtp_attfilebaserelateb page with openSummary. They check fields, labels and
 * which blocks are visible, then click labelap4 and inspect the form the parent page shows.
 * Visibility depends on usable status, on the seeded supervisors, managers and service-length
 * rows, and on the user's org permission.
 */
package kd.wtc.wtp.formplugin.web.attfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.wtc.wtp.formplugin.HostTest;

/**
 * The summary card of one attendance file and the leader cards it opens.
 */
public class AttFileSummaryJobsTest extends HostTest {

    /**
     * One leader entry in the shape the leader list reads: a display name and a head picture path,
     * which may be null or empty.
     */
    private static JSONObject person(String name, String pic) {
        JSONObject person = new JSONObject();
        person.put("name", name);
        person.put("headsculpture", pic);
        return person;
    }

    /**
     * One group: titleInfo becomes the heading of a row and detailInfo holds the people shown as
     * cards.
     */
    private static JSONObject group(String title, List<JSONObject> people) {
        JSONObject group = new JSONObject();
        group.put("titleInfo", title);
        group.put("detailInfo", people);
        return group;
    }

    private FormView openLeaders(String allInfo) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtp_leaderlist");
        parameter.setCustomParam("allInfo", allInfo);
        return host.open(parameter, new AttFileLeaderPlugin());
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> items(Map<String, Object> control) {
        return (List<Map<String, Object>>) control.get("items");
    }

    @Test
    public void leaderListBuildsATitledRowOfCardsPerGroup() {
        List<JSONObject> supers = new ArrayList<>();
        supers.add(person("Ann", "/images/pc/emotion/default_person_82_82.png"));
        supers.add(person("Bob", "photo/bob.png"));
        List<JSONObject> managers = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            managers.add(person("M" + i, ""));
        }
        List<JSONObject> all = new ArrayList<>();
        // Two groups give four rows: a title row followed by a card row for each group.
        all.add(group("直接上级", supers));
        all.add(group("部门负责人", managers));
        FormView view = openLeaders(JSON.toJSONString(all));

        List<Map<String, Object>> rows = items(view.getControlMetadata().get("contentpanel"));
        assertEquals(4, rows.size());
        assertEquals("titleflex0", rows.get(0).get("key"));
        // The title label shows the group title with a colon appended.
        assertEquals("直接上级:", items(rows.get(0)).get(0).get("name"));
        assertEquals("myflex0", rows.get(1).get("key"));
        List<Map<String, Object>> cards = items(rows.get(1));
        assertEquals(2, cards.size());
        // A picture that already uses the default person image path is kept as it is.
        assertEquals("/images/pc/emotion/default_person_82_82.png", items(cards.get(0)).get(0).get("imageKey"));
        assertEquals("Ann", items(cards.get(0)).get(1).get("name"));
        // A relative picture path becomes a URL that ends in the path with a leading slash, here
        // path=/photo/bob.png.
        assertTrue(((String) items(cards.get(1)).get(0).get("imageKey")).endsWith("path=/photo/bob.png"));
        List<Map<String, Object>> managerCards = items(rows.get(3));
        // Twelve managers give only ten cards, and the tenth card is M9.
        assertEquals(10, managerCards.size());
        // An empty picture falls back to the default head icon.
        assertEquals("/icons/pc/other/default_head.png", items(managerCards.get(9)).get(0).get("imageKey"));
        assertEquals("M9", items(managerCards.get(9)).get(1).get("name"));
    }

    @Test
    public void leaderListOfOneGroupHasNoTitleAndWithoutInfoKeepsItsLayout() {
        List<JSONObject> one = new ArrayList<>();
        one.add(group("直接上级", java.util.Collections.singletonList(person("Ann", null))));
        // With a single group no title row is built, so the only row is the card row myflex0.
        List<Map<String, Object>> rows = items(openLeaders(JSON.toJSONString(one)).getControlMetadata().get("contentpanel"));
        assertEquals(1, rows.size());
        assertEquals("myflex0", rows.get(0).get("key"));
        // Without allInfo the page adds no controls at all.
        assertTrue(openLeaders(null).getControlMetadata().isEmpty());
    }

    private static java.util.Date day(int d) {
        // Returns d whole days after the epoch of 1 Jan 1970 UTC, so day(5) is later than day(1).
        return new java.util.Date(86400000L * d);
    }

    /** File 100 of employee 5 on job record 40 (admin org 21), assignment 300, in attendance org 1. */
    private void seedFile(String usable) {
        kd.bos.db.Store.add("bos_org", "id", 1L, "name", "Att Org");
        kd.bos.db.Store.add("haos_adminorghr", "id", 20L, "name", "Company");
        kd.bos.db.Store.add("haos_adminorghr", "id", 21L, "name", "Sales");
        kd.bos.db.Store.add("hbss_sex", "id", 1L, "name", "女");
        kd.bos.db.Store.add("hbss_nationality", "id", 1L, "name", "中国");
        kd.bos.db.Store.add("hbss_laborrelstatus", "id", 1L, "name", "在职");
        kd.bos.db.Store.add("hbjm_jobhr", "id", 1L, "name", "Engineer");
        kd.bos.db.Store.add("hrpi_employee", "id", 5L, "empnumber", "E005", "name", "Eve", "gender", 1L, "nationality", 1L,
                "laborrelstatus", 1L, "headsculpture", "p/eve.png");
        kd.bos.db.Store.add("hrpi_empposorgrel", "id", 40L, "company", 20L, "adminorg", 21L, "job", 1L);
        kd.bos.db.Store.add("wtbd_atttag", "id", 7L, "attendstatus", "1");
        // affiliateadminorg 21 is also the org whose managers the tests seed. usablestatus "0"
        // gives a usable file and "-1" a discarded one.
        kd.bos.db.Store.add("wtp_attfilebase", "id", 100L, "boid", 100L, "number", "F100", "textname", "Eve", "employee", 5L,
                "empposorgrel", 40L, "assignment", 300L, "org", 1L, "affiliateadminorg", 21L, "atttag", 7L, "usablestatus", usable);
    }

    private FormView openSummary(Object attFileId) {
        // The summary runs inside this parent page. The leader list is shown from the parent,
        // which is why the tests read getShownForms on getParentView.
        FormShowParameter parent = new FormShowParameter();
        parent.setFormId("wtp_attfilebaserelateb");
        FormView page = host.open(parent);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtp_attfilesummary");
        parameter.setParentPageId(page.getPageId());
        parameter.setCustomParam("attfileid", attFileId);
        return host.open(parameter, new AttFileSummaryPlugin());
    }

    private static String text(FormView view, String key) {
        // Label texts are set on the control, not on the model, so they are read from the view.
        return ((kd.bos.form.control.Label) view.getControl(key)).getText();
    }

    @Test
    public void summaryCardShowsTheFileItsPeopleAndOpensTheLeaders() {
        seedFile("0");
        // Two service-length rows for assignment 300. The card takes the row that starts on day 5,
        // not the one on day 1, as the 3.3 below shows.
        kd.bos.db.Store.add("hrpi_perserlen", "assignment", 300L, "startdate", day(5), "comserviceyear", new java.math.BigDecimal("3.25"),
                "socialworkage", new java.math.BigDecimal("0.04"));
        kd.bos.db.Store.add("hrpi_perserlen", "assignment", 300L, "startdate", day(1), "comserviceyear", new java.math.BigDecimal("1"),
                "socialworkage", new java.math.BigDecimal("2"));
        for (String name : new String[] {"Ann", "Bob", "Cid"}) {
            // Each supervisor is a new employee row, and its generated key links it to employee 5.
            Object sup = kd.bos.db.Store.add("hrpi_employee", "name", name, "headsculpture", "p/" + name + ".png").getPkValue();
            kd.bos.db.Store.add("hrpi_empsupervisor", "employee", 5L, "supervisor", sup);
        }
        // Adds a manager without a name next to one named Dee. Only Dee is shown, both on the card
        // and in the leader list.
        kd.bos.db.Store.add("haos_adminorgmanager", "adminorg", 21L, "manager", kd.bos.db.Store.add("hrpi_employee").getPkValue());
        kd.bos.db.Store.add("haos_adminorgmanager", "adminorg", 21L,
                "manager", kd.bos.db.Store.add("hrpi_employee", "name", "Dee").getPkValue());
        FormView view = openSummary(100L);

        assertEquals("E005", view.getModel().getValue("personnumber"));
        assertEquals("Eve", view.getModel().getValue("personname"));
        assertEquals("Company", view.getModel().getValue("company"));
        assertEquals("Sales", view.getModel().getValue("adminorg"));
        assertEquals("Engineer", view.getModel().getValue("position"));
        assertEquals("Att Org", view.getModel().getValue("org"));
        // Shows the nationality name with a fixed suffix appended.
        assertEquals("中国国籍", text(view, "nationality"));
        assertEquals("在职", text(view, "laborrelstatus"));
        assertFalse(view.isVisible("laborreltype"));
        assertFalse(view.isVisible("workplace"));
        assertFalse(view.isVisible("vectorap4"));
        assertFalse(view.isVisible("dependency"));
        assertTrue(((String) view.getControlMetadata().get("headsculpture").get("imageKey")).endsWith("path=/p/eve.png"));
        // The company service of 3.25 years is shown with one decimal, as 3.3.
        assertEquals("司龄3.3年", text(view, "companyyears"));
        // A social work age of 0.04 leaves the work-years label hidden.
        assertFalse(view.isVisible("workyears"));
        // atttag 7 with attendstatus "1" shows the normal-attendance label, and the other status
        // label and the discard label stay hidden.
        assertEquals("正常考勤", text(view, "atttagstatusv"));
        assertFalse(view.isVisible("atttagstatuss"));
        assertFalse(view.isVisible("usablestatus_discard"));
        // Supervisors fill only the first slot, here with Ann, the first one added.
        assertEquals("Ann", view.getModel().getValue("supername1"));
        // one slot per kind: the other supervisors are only in the leader list
        assertFalse(view.getModel().getDataEntity().containsProperty("supername2"));
        assertFalse(view.getControlMetadata().containsKey("superimg2"));
        assertEquals("Dee", view.getModel().getValue("depname1"));
        // With three supervisors and one named manager the more link is visible; the
        // discarded-file test, with no supervisors and one manager, hides it.
        assertTrue(view.isVisible("moreap"));

        host.click(view, "labelap4");
        FormView parent = (FormView) view.getParentView();
        // The click makes the parent page show the leader list, captioned with the general
        // more-information title when both groups are present.
        FormShowParameter leaders = parent.getShownForms().get(0);
        assertEquals("wtp_leaderlist", leaders.getFormId());
        assertEquals("更多信息", leaders.getCaption());
        List<Map<String, Object>> rows = items(host.open(leaders, new AttFileLeaderPlugin()).getControlMetadata().get("contentpanel"));
        // Four rows: the supervisors come first with three cards, then the managers with the
        // single named card.
        assertEquals(4, rows.size());
        assertEquals(3, items(rows.get(1)).size());
        assertEquals("部门负责人:", items(rows.get(2)).get(0).get("name"));
        assertEquals(1, items(rows.get(3)).size());
    }

    @Test
    public void summaryCardOfADiscardedFileWithoutPeopleHidesTheirBlocks() {
        seedFile("-1");
        kd.bos.db.Store.add("haos_adminorgmanager", "adminorg", 21L,
                "manager", kd.bos.db.Store.add("hrpi_employee", "name", "Dee").getPkValue());
        // The file id is passed as a String here, and the card still loads file 100.
        FormView view = openSummary("100");
        assertFalse(view.isVisible("atttagstatusv"));
        assertFalse(view.isVisible("atttagstatuss"));
        assertTrue(view.isVisible("usablestatus_discard"));
        // A file without supervisors hides their block, while the managers' block stays.
        assertFalse(view.isVisible("superap"));
        assertTrue(view.isVisible("depchargeap"));
        assertFalse(view.isVisible("moreap"));
        assertFalse(view.isVisible("companyyears"));
        assertFalse(view.isVisible("workyears"));

        host.click(view, "labelap4");
        // With only the managers' group, the leader list takes that group's title as its caption.
        assertEquals("部门负责人", ((FormView) view.getParentView()).getShownForms().get(0).getCaption());
    }

    @Test
    public void summaryCardLeavesTheLeadersClosedWithoutPermission() {
        seedFile("0");
        // Grants the current user org 2 only, while the file belongs to org 1, so the card loads
        // without the leader and message blocks.
        kd.bos.db.Store.add("perm_userorg", "user", kd.bos.context.RequestContext.get().getCurrUserId(), "org", 2L);
        FormView view = openSummary(100L);
        assertFalse(view.isVisible("superap"));
        assertFalse(view.isVisible("messageap"));
        host.click(view, "labelap4");
        // The click then opens nothing and reports the missing view permission instead.
        assertTrue(((FormView) view.getParentView()).getShownForms().isEmpty());
        assertEquals("无该数据的查看权限。", view.getNotices("error").get(0));

        // An id that matches no file leaves the model empty, and unlike file 100 the supervisor
        // block is not hidden.
        FormView empty = openSummary(999L);
        assertNull(empty.getModel().getValue("personname"));
        assertTrue(empty.isVisible("superap"));
    }
}
