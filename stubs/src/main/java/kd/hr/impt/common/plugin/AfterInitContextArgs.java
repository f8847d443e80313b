/*
 * Stand-in for the HR import framework's event after the context is made: the plugin's tuning
 * values go onto the context.
 */
package kd.hr.impt.common.plugin;

import kd.hr.impt.common.dto.ImptPluginContext;

public class AfterInitContextArgs extends ImportBaseEventArgs {

    public AfterInitContextArgs(ImptPluginContext context) {
        super(context);
    }

    public void setCallopStandExpense(int value) {
        getContext().setCallopStandExpense(value);
    }

    public void setEnableSequenceInstore(boolean value) {
        getContext().setEnableSequenceInstore(value);
    }

    public void setCusValidateBatchSize(String value) {
        getContext().setCusValidateBatchSize(value);
    }

    public void setCusQueueSize(String value) {
        getContext().setCusQueueSize(value);
    }
}
