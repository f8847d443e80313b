/*
 * Stand-in for the HR rule engine's validation result: success, or the messages of what is wrong.
 */
package kd.bos.ext.hr.ruleengine.infos;

import java.util.ArrayList;
import java.util.List;

public class RuleValidateInfo {

    private final List<String> msgList = new ArrayList<>();

    public boolean isSuccess() {
        return msgList.isEmpty();
    }

    public List<String> getMsgList() {
        return msgList;
    }

    public void addMsg(String msg) {
        msgList.add(msg);
    }
}
