package kd.bos.context;

/**
 * Stand-in for the host platform's request context: the current user and org, set by the host.
 */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long orgId;
    private long currUserId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }
}
