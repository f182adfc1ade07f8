// Stand-in for the host platform: the current user and org, read from the data file's "_context".
package kd.bos.context;

import kd.bos.host.Store;
import kd.bos.host.Values;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private static final String TRACE_ID = java.util.UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public long getCurrUserId() {
        Object id = Store.context().get("userId");
        return id == null ? 1L : Values.toLong(id);
    }

    public long getOrgId() {
        Object id = Store.context().get("orgId");
        return id == null ? 1L : Values.toLong(id);
    }

    public String getUserName() {
        Object name = Store.context().get("userName");
        return name == null ? "user" + getCurrUserId() : name.toString();
    }

    public String getAccountId() {
        return "local";
    }

    public String getTenantId() {
        return "local";
    }

    /** The trace id of this run's requests. */
    public String getTraceId() {
        return TRACE_ID;
    }
}
