/*
 * Stand-in for the attendance grayscale switches: each is read from a system property ("wtc.grayscale.<name>", default off) so a run or test turns it on.
 */
package kd.wtc.wtbs.common.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class WTCGrayscaleUtils {

    /** The boids of the accounting steps that belong to elastic attendance. */
    public static final Set<Long> ELASTIC_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            Long.getLong("wtc.grayscale.elastic.steps", 1010L))));

    private WTCGrayscaleUtils() {
    }

    public static boolean isElastictityOpen() {
        return Boolean.getBoolean("wtc.grayscale.elastic");
    }

    public static boolean isFormulaOpen() {
        return Boolean.getBoolean("wtc.grayscale.formula");
    }

    public static boolean isQTFormulaOpen() {
        return Boolean.getBoolean("wtc.grayscale.qtformula");
    }

    public static boolean isArchCtrlOpen() {
        return Boolean.getBoolean("wtc.grayscale.archctrl");
    }

    /** Whether rule-engine settings of plans are kept by the rule engine's own operations. */
    public static boolean isRuleEngingEnableSet() {
        return Boolean.getBoolean("wtc.grayscale.ruleengingenableset");
    }
}
