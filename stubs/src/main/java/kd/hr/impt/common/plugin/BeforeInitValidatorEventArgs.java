/*
 * Stand-in for the HR import framework's event before the validators are set up: the validator of
 * each slot, which a plugin may replace or add.
 */
package kd.hr.impt.common.plugin;

import java.util.Map;

import kd.hr.impt.common.dto.ImptPluginContext;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;

public class BeforeInitValidatorEventArgs extends ImportBaseEventArgs {

    private final Map<ValidatorEnum, AbstractValidateHandler> validators;

    public BeforeInitValidatorEventArgs(ImptPluginContext context, Map<ValidatorEnum, AbstractValidateHandler> validators) {
        super(context);
        this.validators = validators;
    }

    public void setValidator(ValidatorEnum slot, AbstractValidateHandler handler) {
        validators.put(slot, handler);
    }

    public Map<ValidatorEnum, AbstractValidateHandler> getValidators() {
        return validators;
    }
}
