/*
 * Drives the attendance plan form under its rule-engine plugin, the rule list page it embeds and
 * the rule card opened from that list. A plan linked to a policy record with ruleset 2 opens with
 * way 2 and shows the wtp_ruleenginglist child, whose page id is kept in the plan's page cache.
 * The save and refreshcache services are stubbed per test through Operations.register:
 * refreshcache copies the list's rule numbers into the parent's page cache, and the save stub
 * captures the option variables the plugin passes. The card tests check what a valid card returns
 * and which bad conditions, names and results it refuses.
 */
package kd.wtc.wtp.formplugin.web.ruleenging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.Store;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.hr.ruleengine.controls.DefaultResult;
import kd.bos.ext.hr.ruleengine.controls.RuleCondition;
import kd.bos.ext.hr.ruleengine.controls.RuleResult;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.Operations;
import kd.bos.mvc.form.FormView;
import kd.wtc.wtbs.common.util.WTCSerializationUtils;
import kd.wtc.wtp.formplugin.HostTest;

public class RuleEngingJobsTest extends HostTest {

    private static final String PLAN = "wtp_attendplan";

    /**
     * A condition with one clause that has param, operator and value; the card test shows that a
     * clause without a value is refused.
     */
    private static final String CONDITION = "{\"conditionList\":[{\"name\":\"T01\",\"param\":\"empgroup.id\","
            + "\"operators\":\"=\",\"value\":\"5\"}]}";

    /**
     * Builds an instant d whole days after the epoch; day(5) comes before the plan's day(10) start
     * and day(20) after it.
     */
    private static Date day(int d) {
        return new Date(86400000L * d);
    }

    /**
     * Builds the rule-result JSON that points the attendplan parameter at one plan id.
     */
    private static String result(Object planId) {
        return "[{\"param\":\"attendplan\",\"paramName\":\"考勤方案\",\"value\":\"" + planId + "\"}]";
    }

    /**
     * Opens the plan with the attend plan flag and scene S1 as custom parameters.
     */
    private FormView openPlan(Object pk, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(PLAN);
        parameter.setPkId(pk);
        parameter.setStatus(status);
        parameter.setCustomParam("planFlag", "attend");
        parameter.setCustomParam("sceneid", "S1");
        return host.open(parameter, new RuleEngingPublicEdit());
    }

    /**
     * A stored plan starting at day 10 plus a policy link to policy 900 with ruleset 2; the tests
     * show that link opens the plan with way 2 and policy 900.
     */
    private DynamicObject enginePlan() {
        DynamicObject plan = Store.add(PLAN, "number", "AP01", "status", "A", "bsed", day(10));
        Store.add("wtp_planrulepolicy", "planid", plan.getPkValue(), "policyid", 900L, "ruleset", "2");
        return plan;
    }

    /**
     * Clears both stubbed services after each test by registering null for them.
     */
    @After
    public void dropServices() {
        Operations.register(PLAN, "save", null);
        Operations.register("wtp_ruleenginglist", "refreshcache", null);
    }

    /** The rule list page's own refreshcache service: it hands its rules to the card's page cache. */
    private void registerRuleListRefresh() {
        // Serialises the rule numbers of the list's entry as a JSON array, for one row R1 giving
        // ["R1"], into the parent view's page cache under entryrulelist.
        Operations.register("wtp_ruleenginglist", "refreshcache", (view, option) -> {
            view.getParentView().getPageCache().put("entryrulelist",
                    JSON.toJSONString(view.getModel().getEntryEntity("entryrulelist").stream()
                            .map(r -> r.getString("rulenumber")).toArray()));
            return new OperationResult();
        });
    }

    @Test
    public void engineSettingShowsTheRulePageAndPassesItsRulesOnSave() {
        registerRuleListRefresh();
        Map<String, String> sent = new HashMap<>();
        // Save stub that records the option variables set by the plugin and stores the data
        // entity.
        Operations.register(PLAN, "save", (view, option) -> {
            sent.putAll(option.getVariables());
            Store.save(view.getModel().getDataEntity());
            return new OperationResult();
        });
        FormView plan = openPlan(enginePlan().getPkValue(), OperationStatus.EDIT);
        // Opening a stored engine plan sets way 2, copies policy 900 and builds a policy number
        // starting with the plan number AP01 and an underscore, yet reports no data change.
        assertEquals("2", plan.getModel().getValue("setruleway"));
        assertEquals(900L, plan.getModel().getValue("policyid"));
        assertTrue(((String) plan.getModel().getValue("policynumber")).startsWith("AP01_"));
        assertFalse(plan.isVisible("advconap"));
        assertTrue(plan.isVisible("ruleengingpanel"));
        assertFalse(plan.getModel().getDataChanged());

        // The embedded list gets the policy id as the text 900, and its page id is kept under
        // childpageid.
        FormShowParameter child = plan.getShownForms().get(0);
        assertEquals("wtp_ruleenginglist", child.getFormId());
        assertEquals("900", child.getCustomParam("policyid"));
        assertEquals(child.getPageId(), plan.getPageCache().get("childpageid"));
        FormView list = host.open(child);
        int row = host.addEntryRow(list, "entryrulelist");
        host.setValue(list, "rulenumber", "R1", row);

        // Saving passes the list's rules as gathered by refreshcache, the way and the policy
        // number as option variables; it also sends an action to the child page, switches the list
        // to edit and shows a second child form.
        host.operate(plan, "save");
        assertEquals("[\"R1\"]", sent.get("entryrulelist"));
        assertEquals("2", sent.get("setruleway"));
        assertEquals(plan.getModel().getValue("policynumber"), sent.get("policynumber"));
        assertTrue(plan.getUpdatedKeys().contains("action:" + child.getPageId()));
        assertEquals(OperationStatus.EDIT, list.getFormShowParameter().getStatus());
        assertEquals("EDIT", ((DefaultResult) list.getControl("defaultresultap")).getState().get("pageState"));
        assertEquals(2, plan.getShownForms().size());
    }

    @Test
    public void newPlanStartsWithDefaultWayAndTheWayTogglesAdvancedConditions() {
        // A new plan starts on way 1 with advanced conditions shown and no rule page; way 2 hides
        // them, and the new operation resets to way 1.
        FormView plan = openPlan(null, OperationStatus.ADDNEW);
        assertEquals("1", plan.getModel().getValue("setruleway"));
        assertTrue(plan.isVisible("advconap"));
        assertFalse(plan.isVisible("ruleengingpanel"));
        assertTrue(plan.getShownForms().isEmpty());

        host.setValue(plan, "setruleway", "2");
        assertFalse(plan.isVisible("advconap"));
        host.operate(plan, "new");
        assertEquals("1", plan.getModel().getValue("setruleway"));
        assertTrue(plan.isVisible("advconap"));

        // A stored plan without a policy link opens on way 1 with no policy id.
        DynamicObject plain = Store.add(PLAN, "number", "AP02", "status", "A");
        FormView stored = openPlan(plain.getPkValue(), OperationStatus.EDIT);
        assertEquals("1", stored.getModel().getValue("setruleway"));
        assertNull(stored.getModel().getValue("policyid"));
    }

    @Test
    public void submittedOrLockedPlanPutsTheRulePageInViewAndUnsubmitReopensEditing() {
        registerRuleListRefresh();
        FormView plan = openPlan(enginePlan().getPkValue(), OperationStatus.EDIT);
        FormView list = host.open(plan.getShownForms().get(0));
        // Submit puts the rule list in view status; unsubmit returns the plan to edit in both its
        // form status and bill status.
        host.operate(plan, "submit");
        assertEquals(OperationStatus.VIEW, list.getFormShowParameter().getStatus());

        host.operate(plan, "unsubmit");
        assertEquals(OperationStatus.EDIT, plan.getFormShowParameter().getStatus());
        assertEquals(BillOperationStatus.EDIT, ((BillShowParameter) plan.getFormShowParameter()).getBillStatus());

        // A plan opened in view status passes it to its list, and after audit the result control
        // still reports view state.
        FormView viewOnly = openPlan(Store.rows(PLAN).get(0).getPkValue(), OperationStatus.VIEW);
        FormView viewList = host.open(viewOnly.getShownForms().get(0));
        assertEquals(OperationStatus.VIEW, viewList.getFormShowParameter().getStatus());
        host.operate(viewOnly, "audit");
        assertEquals("VIEW", ((DefaultResult) viewList.getControl("defaultresultap")).getState().get("pageState"));

        // With the grayscale property set to true the plugin shows no rule page and leaves the way
        // empty.
        System.setProperty("wtc.grayscale.ruleengingenableset", "true");
        FormView operational = openPlan(enginePlan().getPkValue(), OperationStatus.EDIT);
        assertTrue(operational.getShownForms().isEmpty());
        assertNull(operational.getModel().getValue("setruleway"));
    }

    @Test
    public void copiedPlanTakesTheSourcePolicy() {
        DynamicObject source = enginePlan();
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(PLAN);
        parameter.setPkId(source.getPkValue());
        // A copy loads the source's data without its pk but keeps the way, policy 900 and rule
        // page, with no pending change.
        parameter.setCustomParam("iscopy", Boolean.TRUE);
        parameter.setCustomParam("planFlag", "attend");
        FormView copy = host.open(parameter, new RuleEngingPublicEdit());
        assertNull(copy.getModel().getDataEntity().getPkValue());
        assertEquals("2", copy.getModel().getValue("setruleway"));
        assertEquals(900L, copy.getModel().getValue("policyid"));
        assertEquals("wtp_ruleenginglist", copy.getShownForms().get(0).getFormId());
        assertFalse(copy.getModel().getDataChanged());
    }

    /**
     * Opens the card as a child of the list page with scene S1 and policy 900; a given rule row is
     * passed as entryrulelist, and lock, when given, is passed as isLock.
     */
    private FormView openRuleCard(FormView list, Map<String, Object> ruleRow, Boolean lock) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("wtp_ruleengingset");
        parameter.setParentPageId(list.getPageId());
        parameter.setCustomParam("sceneid", "S1");
        parameter.setCustomParam("policyid", 900L);
        parameter.setCustomParam("planFlag", "attend");
        if (ruleRow != null) {
            parameter.setCustomParam("entryrulelist", ruleRow);
        }
        if (lock != null) {
            parameter.setCustomParam("isLock", lock);
        }
        return host.open(parameter, new RuleEngingSetPlugin());
    }

    /**
     * Builds an engine plan, optionally puts tips into its page cache, opens its list and adds
     * rule R1 named Office, the name the duplicate check later matches.
     */
    private FormView ruleList(String tips) {
        FormView plan = openPlan(enginePlan().getPkValue(), OperationStatus.EDIT);
        if (tips != null) {
            plan.getPageCache().put("tips", tips);
        }
        FormView list = host.open(plan.getShownForms().get(0));
        int row = host.addEntryRow(list, "entryrulelist");
        host.setValue(list, "rulenumber", "R1", row);
        host.setValue(list, "rulename", "Office", row);
        return list;
    }

    @Test
    public void ruleCardReturnsItsRuleToTheList() {
        DynamicObject target = Store.add(PLAN, "name", "Standard", "enable", "1", "firstbsed", day(5));
        FormView list = ruleList("Mind the scene");
        FormView card = openRuleCard(list, null, null);
        // The card passes scene and policy to the condition control, numbers a new rule with the
        // RULE prefix and shows the tips cached on the plan.
        RuleCondition condition = card.getControl("ruleconditionap");
        assertEquals("S1", condition.getState().get("scene"));
        assertEquals("900", condition.getState().get("policy"));
        assertTrue(((String) card.getModel().getValue("number")).startsWith("RULE"));
        assertEquals("Mind the scene", card.getModel().getValue("tips"));
        assertFalse(card.getModel().getDataChanged());

        // A complete condition, a result pointing at an enabled plan starting at day 5, and a new
        // name let the save pass; the card returns the condition and result as set, the name
        // serialised to Base64, and a ruleDesign JSON holding the name.
        condition.setValue(CONDITION);
        ((RuleResult) card.getControl("ruleresultap")).setValue(result(target.getPkValue()));
        host.setValue(card, "name", new LocaleString("Workshop"));
        host.operate(card, "save");
        assertFalse(card.getOperations().get(0).cancelled);
        @SuppressWarnings("unchecked")
        Map<String, Object> returned = (Map<String, Object>) card.getReturnData();
        assertEquals(CONDITION, returned.get("conditions"));
        assertEquals(result(target.getPkValue()), returned.get("results"));
        assertEquals("Workshop", WTCSerializationUtils.deSerializeFromBase64((String) returned.get("name")).toString());
        assertEquals("Workshop", JSON.parseObject((String) returned.get("ruleDesign")).getString("name"));
    }

    @Test
    public void ruleCardRejectsBadRulesAndDuplicateNames() {
        // Late starts after the plan's day 10 and Off has enable 0, so each makes an invalid
        // result.
        DynamicObject late = Store.add(PLAN, "name", "Late", "enable", "1", "firstbsed", day(20));
        DynamicObject off = Store.add(PLAN, "name", "Off", "enable", "0", "firstbsed", day(1));
        FormView list = ruleList(null);
        Map<String, Object> row = new HashMap<>();
        row.put("rulenumber", "R2");
        row.put("rulename", "Office");
        // The clause has no value and the name equals row R1's, so the first save reports both
        // errors and is cancelled.
        row.put("filtercondition", "{\"conditionList\":[{\"name\":\"T01\",\"param\":\"empgroup.id\",\"operators\":\"=\"}]}");
        row.put("filterresult", "[]");
        FormView card = openRuleCard(list, row, null);
        // The card keeps the passed row's number R2, and with no tips cached the tips panel is
        // hidden.
        assertEquals("R2", card.getModel().getValue("number"));
        assertFalse(card.isVisible("tipsflex"));

        host.operate(card, "save");
        List<String> errors = card.getNotices("error");
        assertEquals("条件T01未填写值。", errors.get(0));
        assertEquals("“规则名称”与第1行名称重复。", errors.get(1));
        assertTrue(card.getOperations().get(0).cancelled);

        ((RuleCondition) card.getControl("ruleconditionap")).setValue(CONDITION);
        // With the condition fixed and the name changed, the empty result list is the remaining
        // error.
        host.setValue(card, "name", "Shop");
        host.operate(card, "save");
        assertEquals("请设置返回结果。", card.getNotices("error").get(2));

        ((RuleResult) card.getControl("ruleresultap")).setValue(result(late.getPkValue()));
        // Each bad result plan raises its own tip, and no failed save sets return data.
        host.operate(card, "save");
        assertEquals("返回结果中考勤方案“Late”的首次生效日期晚于当前生效日期，请调整。", card.getNotices("tip").get(0));
        ((RuleResult) card.getControl("ruleresultap")).setValue(result(off.getPkValue()));
        host.operate(card, "save");
        assertEquals("“Off”已禁用，请重新选择。", card.getNotices("tip").get(1));
        assertNull(card.getReturnData());
    }

    @Test
    public void pickedDateGoesToBothControlsAndLockedCardOnlyCloses() {
        // A locked card disables the name, hides save and puts the result control in view state.
        FormView card = openRuleCard(ruleList(null), null, Boolean.TRUE);
        assertFalse(card.isEnable("name"));
        assertFalse(card.isVisible("save"));
        assertEquals("VIEW", ((RuleResult) card.getControl("ruleresultap")).getState().get("pageState"));

        // A picked rule date is formatted with the cached pattern into both controls' date state
        // and then cleared from the model; 365 days after the epoch formats as 1971/01/01.
        card.getPageCache().put("ruleDateFormat", "yyyy/MM/dd");
        host.setValue(card, "ruledate", new Date(86400000L * 365));
        assertEquals("1971/01/01", ((RuleCondition) card.getControl("ruleconditionap")).getState().get("date"));
        assertEquals("1971/01/01", ((RuleResult) card.getControl("ruleresultap")).getState().get("date"));
        assertNull(card.getModel().getValue("ruledate"));
    }
}
