// Stand-in of the platform's request context: user, org, client and login IP from the data file's settings.
package kd.bos.context;

import reporthost.DataStore;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public long getOrgId() {
        return DataStore.get().settingLong("orgId");
    }

    public String getUserId() {
        return String.valueOf(DataStore.get().settingLong("userId"));
    }

    public String getClient() {
        return DataStore.get().setting("client");
    }

    public String getLoginIP() {
        return DataStore.get().setting("loginIP");
    }
}
