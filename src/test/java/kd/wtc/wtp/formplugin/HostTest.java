package kd.wtc.wtp.formplugin;

import org.junit.Before;

import kd.bos.context.RequestContext;
import kd.bos.db.Store;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.FormHost;
import kd.bos.mvc.list.ListView;

/**
 * Base of the job tests: an empty store, a fresh host and request context for each test.
 */
public abstract class HostTest {

    protected FormHost host;

    @Before
    public void resetHost() {
        Store.clear();
        RequestContext.set(new RequestContext());
        System.getProperties().stringPropertyNames().stream().filter(k -> k.startsWith("wtc."))
                .forEach(System::clearProperty);
        host = new FormHost();
    }

    /** Opens the list of an entity with the given plugins, as the platform opens a list page. */
    protected ListView openList(String entity, IFormPlugin... plugins) {
        return openList("bos_list", entity, plugins);
    }

    /** Opens a list form (its own form id) over an entity. */
    protected ListView openList(String formId, String entity, IFormPlugin... plugins) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(formId);
        parameter.setBillFormId(entity);
        return host.open(parameter, plugins);
    }
}
