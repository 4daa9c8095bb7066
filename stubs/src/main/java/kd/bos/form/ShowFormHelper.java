// Stand-in of the platform's show-form helper.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    /**
     * isLookUp and f7Style are ignored in this stub, unlike the platform helper, which applies
     * them to the list it builds.
     */
    public static ListShowParameter createShowListForm(String formId, boolean isLookUp, int f7Style, boolean showQuickFilter) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(formId);
        p.setShowQuickFilter(showQuickFilter);
        return p;
    }
}
