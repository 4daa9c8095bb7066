/*
 * Reads the app id from a form's show parameters, with a variant that falls back to sca when the
 * form names no app.
 */
package kd.macc.cad.common.helper;

import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;

/** Application number ("sca", "aca", "eca", "pct") of the app a form was opened in. */
public class AppIdHelper {

    public static String getCurAppNum(IFormView view) {
        // Returns whatever the show parameter holds, which may be null or empty when no app was
        // given.
        return view.getFormShowParameter().getAppId();
    }

    public static String getCurAppNumAndDefaultSca(IFormView view) {
        String appNum = getCurAppNum(view);
        // The fallback applies to empty values as well as null ones.
        return StringUtils.isEmpty(appNum) ? "sca" : appNum;
    }
}
