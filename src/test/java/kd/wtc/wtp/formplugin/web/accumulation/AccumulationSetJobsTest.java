/*
 * Checks AccumulationSetEdit: a set referenced by an attendance plan has its dimension and
 * cycle-set fields locked, unaudit re-reads references before refreshing that lock, and the
 * cycle-set picker is filtered by cycle type, unit and start rule. A wtp_attplan row pointing at
 * the set is what counts as a reference.
 */
package kd.wtc.wtp.formplugin.web.accumulation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.mvc.form.FormView;
import kd.wtc.wtp.formplugin.HostTest;

public class AccumulationSetJobsTest extends HostTest {

    private FormView open(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("wtp_accumulationset");
        parameter.setPkId(pk);
        return host.open(parameter, new AccumulationSetEdit());
    }

    @Test
    public void referencedSetLocksDimensionAndCycleSet() {
        DynamicObject used = Store.add("wtp_accumulationset", "status", "C");
        Store.add("wtp_attplan", "accumulationset", used);
        FormView view = open(used.getPkValue());
        assertFalse(view.isEnable("dimension"));
        assertFalse(view.isEnable("cycset"));

        // A new set has no references, so cycset stays enabled.
        FormView fresh = open(null);
        assertTrue(fresh.isEnable("cycset"));
    }

    @Test
    public void unauditRechecksReferences() {
        DynamicObject set = Store.add("wtp_accumulationset", "status", "C");
        FormView view = open(set.getPkValue());
        assertTrue(view.isEnable("dimension"));

        // The reference is added after the view opened with dimension enabled, so only a recheck
        // during unaudit can lock the fields; unaudit also moves the stored status from C to A.
        Store.add("wtp_attplan", "accumulationset", set);
        host.operate(view, "unaudit");
        assertEquals("A", Store.find("wtp_accumulationset", set.getPkValue()).getString("status"));
        assertFalse(view.isEnable("dimension"));
        assertFalse(view.isEnable("cycset"));
    }

    @Test
    public void cycleSetPickerOffersOnlyMatchingSets() {
        // Only OK matches all three filters; TYPE and UNIT each differ from it in one field, and
        // START differs in both unit and start rule.
        Store.add("wtp_cycleset", "number", "OK", "cyctype", "A", "cycunit", "B", "prostartdate", "B");
        Store.add("wtp_cycleset", "number", "TYPE", "cyctype", "B", "cycunit", "B", "prostartdate", "B");
        Store.add("wtp_cycleset", "number", "UNIT", "cyctype", "A", "cycunit", "E", "prostartdate", "B");
        Store.add("wtp_cycleset", "number", "START", "cyctype", "A", "cycunit", "C", "prostartdate", "A");
        FormView view = open(null);
        List<String> offered = host.f7Rows(host.openF7(view, "cycset", -1)).stream()
                .map(r -> r.getString("number")).collect(Collectors.toList());
        assertEquals(java.util.Collections.singletonList("OK"), offered);
    }
}
