/*
 * Exercises AccountStepsEdit, which shows the calrule switch only for some account and result
 * types and only when the matching grayscale system properties are set, resets calrule when it is
 * hidden, and filters the calimpclass formula picker by account type. openStep stores a step with
 * the given account type, result type and calrule value and opens it, so each call adds another
 * row.
 */
package kd.wtc.wtp.formplugin.web.accountsteps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.mvc.form.FormView;
import kd.wtc.wtbs.common.predata.wtbs.PreInterfaceRegister;
import kd.wtc.wtbs.common.predata.wtp.PreDataAccountStepExecutors;
import kd.wtc.wtp.formplugin.HostTest;

public class AccountStepsEditJobsTest extends HostTest {

    private FormView open(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_accountsteps");
        parameter.setPkId(pk);
        return host.open(parameter, new AccountStepsEdit());
    }

    private FormView openStep(String accountType, String resultType, String calRule) {
        return open(Store.add("wtp_accountsteps", "number", "S", "accounttype", accountType, "resulttype", resultType,
                "calrule", calRule).getPkValue());
    }

    @Test
    public void calRuleShowsOnlyForAllowedTypesAndSwitches() {
        // Without wtc.grayscale.formula the switch is hidden and both calrule and filterrule read
        // "0" on open, even though the stored calrule is "1".
        FormView tieOff = openStep("A", "0", "1");
        assertFalse(tieOff.isVisible("calrule"));
        assertEquals("0", tieOff.getModel().getValue("calrule"));
        assertEquals("0", tieOff.getModel().getValue("filterrule"));

        System.setProperty("wtc.grayscale.formula", "true");
        FormView tie = openStep("A", "0", "1");
        assertTrue(tie.isVisible("calrule"));
        assertEquals("1", tie.getModel().getValue("calrule"));
        // Changing the account type to the multi-type value A,B hides the switch again and resets
        // calrule to "0".
        host.setValue(tie, "accounttype", "A,B");
        assertFalse(tie.isVisible("calrule"));
        assertEquals("0", tie.getModel().getValue("calrule"));

        // A,C also needs wtc.grayscale.qtformula. Properties set here are not cleared inside this
        // test, so every later openStep runs with both switches on; under them, C with result type
        // "1" keeps the switch while A,C with result type "1" loses it.
        assertFalse(openStep("A,C", "0", "1").isVisible("calrule"));
        System.setProperty("wtc.grayscale.qtformula", "true");
        assertTrue(openStep("A,C", "0", "1").isVisible("calrule"));
        assertTrue(openStep("C", "1", "1").isVisible("calrule"));
        assertFalse(openStep("A,C", "1", "1").isVisible("calrule"));
    }

    @Test
    public void turningCalRuleOffClearsOnlyADefaultFormula() {
        System.setProperty("wtc.grayscale.formula", "true");
        Store.add("wtp_calimpclass", "id", PreDataAccountStepExecutors.DEFAULT_DETAIL_FORMULA_CAL, "number", "DEF");
        Store.add("wtp_calimpclass", "id", 77L, "number", "OWN");
        FormView view = openStep("A", "0", "1");
        // Turning calrule off clears calimpclass only when it holds DEFAULT_DETAIL_FORMULA_CAL; a
        // user-chosen formula such as 77 survives the same change.
        host.setValue(view, "calimpclass", PreDataAccountStepExecutors.DEFAULT_DETAIL_FORMULA_CAL);
        host.setValue(view, "calrule", "0");
        assertNull(view.getModel().getValue("calimpclass"));

        host.setValue(view, "calrule", "1");
        host.setValue(view, "calimpclass", 77L);
        host.setValue(view, "calrule", "0");
        assertEquals(77L, ((DynamicObject) view.getModel().getValue("calimpclass")).getPkValue());
    }

    private List<String> offered(FormView view) {
        return host.f7Rows(host.openF7(view, "calimpclass", -1)).stream().map(r -> r.getString("number")).sorted()
                .collect(Collectors.toList());
    }

    @Test
    public void formulaPickerFollowsAccountType() {
        System.setProperty("wtc.grayscale.formula", "true");
        // TIE, SUM and QTI are non-preset rows on three interfaces. PRE is a preset tie evaluator
        // and is not offered in any case below, while DETAIL is preset too but carries the default
        // detail formula id, so it is the one preset row that can appear.
        Store.add("wtp_calimpclass", "number", "TIE", "interface", PreInterfaceRegister.PD_TIEEVALUATORSTD_ID, "issyspreset", false);
        Store.add("wtp_calimpclass", "number", "SUM", "interface", PreInterfaceRegister.PD_ATTPERIODSUMMARYSERVICE_ID, "issyspreset", false);
        Store.add("wtp_calimpclass", "number", "QTI", "interface", PreInterfaceRegister.PD_TIEEVALUATORSTD_QUOTA_ID, "issyspreset", false);
        Store.add("wtp_calimpclass", "number", "PRE", "interface", PreInterfaceRegister.PD_TIEEVALUATORSTD_ID, "issyspreset", true);
        Store.add("wtp_calimpclass", "id", PreDataAccountStepExecutors.DEFAULT_DETAIL_FORMULA_CAL, "number", "DETAIL",
                "interface", PreInterfaceRegister.PD_TIEEVALUATORSTD_ID, "issyspreset", true);

        // Only account type A with result type "0" and calrule "1" offers DETAIL; type C narrows
        // the picker to the quota interface alone, and an empty account type offers all three
        // non-preset interfaces.
        assertEquals(Arrays.asList("DETAIL", "SUM", "TIE"), offered(openStep("A", "0", "1")));
        assertEquals(Arrays.asList("SUM", "TIE"), offered(openStep("A", "1", "0")));
        assertEquals(Arrays.asList("QTI"), offered(openStep("C", "1", "0")));
        assertEquals(Arrays.asList("QTI", "SUM", "TIE"), offered(openStep("", "0", "1")));
    }
}
