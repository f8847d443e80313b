/*
 * Covers three account-step lists: AccountStepsList refuses to copy a system-preset step,
 * AccountStepsIsBlackList hides steps behind grayscale system properties, and AccountStageTypeList
 * drops one preset stage type. Results are read back from the store row count, the list's recorded
 * operations and notices, or the number column of the opened list.
 */
package kd.wtc.wtp.formplugin.web.accountsteps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.mvc.list.ListView;
import kd.wtc.wtbs.common.predata.wtp.PreDataAccountStageType;
import kd.wtc.wtp.formplugin.HostTest;

public class AccountStepsListsTest extends HostTest {

    @Test
    public void copyOfPresetStepIsCancelledWithError() {
        DynamicObject preset = Store.add("wtp_accountsteps", "number", "S1", "issyspreset", true);
        DynamicObject own = Store.add("wtp_accountsteps", "number", "S2", "issyspreset", false);
        ListView list = openList("wtp_accountsteps", new AccountStepsList());

        host.select(list, preset.getPkValue());
        host.operate(list, "copy");
        // getOperations keeps every operation run on this list, so index 0 is this copy and index
        // 1 the next one; the error says preset steps cannot be copied, and the refused copy adds
        // no row, leaving the count at 2.
        assertTrue(list.getOperations().get(0).cancelled);
        assertEquals("系统预置核算步骤不支持复制。", list.getNotices("error").get(0));
        assertEquals(2, Store.rows("wtp_accountsteps").size());

        host.select(list, own.getPkValue());
        host.operate(list, "copy");
        assertFalse(list.getOperations().get(1).cancelled);
        assertEquals(3, Store.rows("wtp_accountsteps").size());
    }

    @Test
    public void copyWithTwoRowsSelectedIsNotChecked() {
        DynamicObject preset = Store.add("wtp_accountsteps", "number", "S1", "issyspreset", true);
        DynamicObject own = Store.add("wtp_accountsteps", "number", "S2", "issyspreset", false);
        ListView list = openList("wtp_accountsteps", new AccountStepsList());

        // With two rows selected the preset check is skipped even though one of them is preset:
        // the copy is not cancelled and no notice is raised.
        host.select(list, preset.getPkValue(), own.getPkValue());
        host.operate(list, "copy");
        assertFalse(list.getOperations().get(0).cancelled);
        assertTrue(list.getNotices().isEmpty());
    }

    /**
     * Sorts the numbers so the assertions do not depend on the list's row order.
     */
    private List<String> numbersShown(ListView list) {
        return list.getRows().stream().map(r -> r.getString("number")).sorted().collect(Collectors.toList());
    }

    private void seedSteps() {
        // Each row differs in boid, calrule and account type so that a single switch adds it:
        // ELASTIC follows wtc.grayscale.elastic, TIE (type A, calrule 1) follows
        // wtc.grayscale.formula and QT (type C, calrule 1) follows wtc.grayscale.qtformula; PLAIN
        // shows with no switch at all.
        Store.add("wtp_accountsteps", "number", "ELASTIC", "boid", 1010L, "calrule", "0", "accounttype", "B");
        Store.add("wtp_accountsteps", "number", "TIE", "boid", 2L, "calrule", "1", "accounttype", "A");
        Store.add("wtp_accountsteps", "number", "QT", "boid", 3L, "calrule", "1", "accounttype", "C");
        Store.add("wtp_accountsteps", "number", "PLAIN", "boid", 4L, "calrule", "0", "accounttype", "AC");
    }

    @Test
    public void grayscaleSwitchesNarrowTheStepList() {
        seedSteps();
        assertEquals(java.util.Arrays.asList("PLAIN"), numbersShown(openList("wtp_accountsteps", new AccountStepsIsBlackList())));

        // wtc.grayscale.elastic is set once and stays on for the rest of the test, so ELASTIC
        // appears in every later result; a new list is opened after each change of properties.
        System.setProperty("wtc.grayscale.elastic", "true");
        System.setProperty("wtc.grayscale.qtformula", "true");
        assertEquals(java.util.Arrays.asList("ELASTIC", "PLAIN", "QT"),
                numbersShown(openList("wtp_accountsteps", new AccountStepsIsBlackList())));

        System.clearProperty("wtc.grayscale.qtformula");
        System.setProperty("wtc.grayscale.formula", "true");
        assertEquals(java.util.Arrays.asList("ELASTIC", "PLAIN", "TIE"),
                numbersShown(openList("wtp_accountsteps", new AccountStepsIsBlackList())));

        System.setProperty("wtc.grayscale.qtformula", "true");
        assertEquals(java.util.Arrays.asList("ELASTIC", "PLAIN", "QT", "TIE"),
                numbersShown(openList("wtp_accountsteps", new AccountStepsIsBlackList())));
    }

    @Test
    public void presetStageTypeIsLeftOut() {
        // The stage type stored under id PD_QT_1170_S is left out of the list; any other row
        // stays.
        Store.add("wtp_accountstagetype", "id", PreDataAccountStageType.PD_QT_1170_S, "number", "PRESET");
        Store.add("wtp_accountstagetype", "number", "OTHER");
        ListView list = openList("wtp_accountstagetype", new AccountStageTypeList());
        assertEquals(java.util.Arrays.asList("OTHER"), numbersShown(list));
    }
}
