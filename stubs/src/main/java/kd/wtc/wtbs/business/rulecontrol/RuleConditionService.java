/*
 * Stand-in for the attendance base app's rule-condition control service. One instance serves the
 * custom control of one key on the view it is given: the control keeps the condition JSON and its
 * page state ("edit"/"view"). The replace map pairs the app's own field paths (key) with the
 * standard entity's (value): a JSON read from the control has the key replaced by the value, a
 * JSON set into it the value replaced by the key.
 */
package kd.wtc.wtbs.business.rulecontrol;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class RuleConditionService {

    private final String controlKey;
    private IFormView view;

    private RuleConditionService(String controlKey) {
        this.controlKey = controlKey;
    }

    public static RuleConditionService getInstance(String controlKey) {
        return new RuleConditionService(controlKey);
    }

    public RuleConditionService setView(IFormView view) {
        this.view = view;
        return this;
    }

    private Control control() {
        return view.getControl(controlKey);
    }

    /** The replace map, kept by the control so it lasts as long as the page. */
    @SuppressWarnings("unchecked")
    private Map<String, String> replaceText() {
        return (Map<String, String>) control().getState().computeIfAbsent("replaceText", k -> new LinkedHashMap<String, String>());
    }

    public void setReplaceText(Map<String, String> replaceText) {
        replaceText().putAll(replaceText);
    }

    public void setValue(String json) {
        String value = json;
        if (value != null) {
            for (Map.Entry<String, String> pair : replaceText().entrySet()) {
                value = value.replace(pair.getValue(), pair.getKey());
            }
        }
        control().setState("value", value);
    }

    public String getValue() {
        String value = (String) control().getState().get("value");
        if (value != null) {
            for (Map.Entry<String, String> pair : replaceText().entrySet()) {
                value = value.replace(pair.getKey(), pair.getValue());
            }
        }
        return value;
    }

    public void setPageState(String pageState) {
        control().setState("pageState", pageState);
    }

    /** Forgets the replace map given so far. */
    public void clear() {
        replaceText().clear();
    }
}
