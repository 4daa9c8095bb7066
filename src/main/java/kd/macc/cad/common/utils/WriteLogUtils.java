/*
 * Fills one AppLogInfo from the request context and the caller's operation text and hands it to
 * the given log service. The model overload takes the app id from the model's entity type and
 * delegates.
 */
package kd.macc.cad.common.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

/** Writes one operation log entry. */
public class WriteLogUtils {

    public static void writeLog(ILogService logService, RequestContext ctx, String opName, String opDescription,
            String entityId, String appId) {
        AppLogInfo info = new AppLogInfo();
        info.setUserID(Long.valueOf(ctx.getUserId()));
        info.setOrgID(ctx.getOrgId());
        info.setBizAppID(appId);
        info.setBizObjID(entityId);
        // The operation time is the server clock at the moment of the call.
        info.setOpTime(new Date());
        info.setClientType(ctx.getClient());
        info.setClientIP(ctx.getLoginIP());
        info.setOpName(opName);
        info.setOpDescription(opDescription);
        logService.addLog(info);
    }

    /** The same, under the app of the model's entity. */
    public static void writeLog(ILogService logService, RequestContext ctx, String opName, String opDescription,
            String entityId, IDataModel model) {
        // Only the app id comes from the model; entityId is still passed separately and need not
        // be the model's entity.
        writeLog(logService, ctx, opName, opDescription, entityId, model.getDataEntityType().getAppId());
    }
}
