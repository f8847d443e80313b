/*
 * Stand-in for the HR import framework's validator: its role places it among the validators, and
 * validate checks a batch of rows, writing row errors to the import log and removing rows.
 */
package kd.hr.impt.core.validate;

import java.util.List;

import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;

public abstract class AbstractValidateHandler {

    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.NORMAL;
    }

    public abstract void validate(List<ImportBillData> list, ImportLog importLog);
}
