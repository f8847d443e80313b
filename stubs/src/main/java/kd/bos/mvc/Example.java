/*
 * The start: an example run through the stand-in host. It seeds the store with two accounting
 * steps, one system preset and one not, opens the list wtp_accountsteps with the app's
 * AccountStepsList plugin, selects each row in turn, runs the copy operation, and prints what
 * the view showed and whether the copy ran.
 */
package kd.bos.mvc;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.wtc.wtp.formplugin.web.accountsteps.AccountStepsList;

public final class Example {

    private Example() {
    }

    public static void main(String[] args) {
        FormHost host = new FormHost();
        Store.add("wtp_accountsteps", "number", "STEP-PRESET", "name", "Preset step", "issyspreset", true);
        Store.add("wtp_accountsteps", "number", "STEP-OWN", "name", "Own step", "issyspreset", false);

        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("wtp_accountsteps");
        ListView list = host.open(parameter, new AccountStepsList());

        for (DynamicObject row : list.getRows().toArray(new DynamicObject[0])) {
            host.select(list, row.getPkValue());
            int shown = list.getNotices().size();
            host.operate(list, "copy");
            List<FormView.OperationRun> runs = list.getOperations();
            FormView.OperationRun run = runs.get(runs.size() - 1);
            System.out.println("Step " + row.getString("number") + " (preset: " + row.getBoolean("issyspreset") + ")");
            List<FormView.Notice> notices = list.getNotices().subList(shown, list.getNotices().size());
            System.out.println("  view showed: " + (notices.isEmpty() ? "nothing" : notices));
            System.out.println("  copy " + (run.cancelled ? "cancelled" : "ran, new id " + run.result.getSuccessPkIds()));
        }
        System.out.println("Steps in the store: " + Store.rows("wtp_accountsteps").size());
    }
}
