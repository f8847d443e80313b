/*
 * Stand-in for the HR import framework's base of every plugin event: the import's context.
 */
package kd.hr.impt.common.plugin;

import kd.hr.impt.common.dto.ImptPluginContext;

public class ImportBaseEventArgs {

    private final ImptPluginContext context;

    public ImportBaseEventArgs(ImptPluginContext context) {
        this.context = context;
    }

    public ImptPluginContext getContext() {
        return context;
    }
}
