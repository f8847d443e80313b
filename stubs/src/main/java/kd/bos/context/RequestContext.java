/*
 * Stand-in for the platform request context: the current user, org and session of this process. A run or test sets them.
 */
package kd.bos.context;

public class RequestContext {

    /**
     * One context serves every thread in this stub, unlike the platform, whose request context is
     * held per thread.
     */
    private static RequestContext current = new RequestContext();

    private long currUserId = 1L;
    private long orgId = 1L;
    private String globalSessionId = "session-1";
    private String userName = "user";

    public static RequestContext get() {
        return current;
    }

    public static RequestContext getOrCreate() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
