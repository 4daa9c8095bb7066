// Stand-in of the platform's service factory: the operation-log service, recording what it is given.
package kd.bos.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class ServiceFactory {
    /** Operation log entries recorded so far (the host prints and clears them). */
    public static final List<AppLogInfo> LOGGED = new ArrayList<>();
    private static final ILogService LOG_SERVICE = LOGGED::add;

    /**
     * Only ILogService is served here; the platform serves many services.
     */
    public static <T> T getService(Class<T> type) {
        if (type == ILogService.class) {
            return type.cast(LOG_SERVICE);
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}
