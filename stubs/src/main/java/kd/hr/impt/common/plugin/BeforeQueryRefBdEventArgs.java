/*
 * Stand-in for the HR import framework's event before the base data a field names is queried:
 * the field, and the fields the query reads (a plugin may add some).
 */
package kd.hr.impt.common.plugin;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.hr.impt.common.dto.ImptPluginContext;

public class BeforeQueryRefBdEventArgs extends ImportBaseEventArgs {

    private final IDataEntityProperty prop;
    private final Set<String> selectFields;
    private final boolean importInvoke;

    public BeforeQueryRefBdEventArgs(ImptPluginContext context, IDataEntityProperty prop, Set<String> selectFields,
            boolean importInvoke) {
        super(context);
        this.prop = prop;
        this.selectFields = selectFields;
        this.importInvoke = importInvoke;
    }

    public IDataEntityProperty getProp() {
        return prop;
    }

    public Set<String> getSelectFields() {
        return selectFields;
    }

    public boolean isImportInvoke() {
        return importInvoke;
    }
}
