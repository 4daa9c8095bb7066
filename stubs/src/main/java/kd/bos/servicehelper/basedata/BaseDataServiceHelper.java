// Stand-in of the platform's base-data service: the rows of an entity that an org may use.
package kd.bos.servicehelper.basedata;

import java.util.Collections;

import kd.bos.orm.query.QFilter;
import reporthost.FormModel;

public class BaseDataServiceHelper {
    /** Rows created by the org, or by no org, are visible to it. */
    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return new QFilter("id", "in", FormModel.visibleIds(entity, Collections.singletonList(orgId)));
    }
}
