// Stand-in of the platform's list show parameter.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private String billFormId;
    private boolean f7ClickByFilter;
    private boolean showFilter;
    private boolean showQuickFilter;
    private boolean hasRight;
    private LinkQueryPkIdCollection linkQueryPkIds;

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter p) {
        this.listFilterParameter = p;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public void setF7ClickByFilter(boolean f7ClickByFilter) {
        this.f7ClickByFilter = f7ClickByFilter;
    }

    public void setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
    }

    public void setShowQuickFilter(boolean showQuickFilter) {
        this.showQuickFilter = showQuickFilter;
    }

    public void setHasRight(boolean hasRight) {
        this.hasRight = hasRight;
    }

    public void setLinkQueryPkIdCollection(LinkQueryPkIdCollection ids) {
        this.linkQueryPkIds = ids;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("list " + billFormId + " " + super.toString());
        part(sb, "filters", listFilterParameter.all());
        part(sb, "linkPkIds", linkQueryPkIds);
        sb.append(f7ClickByFilter ? " f7ClickByFilter" : "").append(showFilter ? " showFilter" : "")
                .append(showQuickFilter ? " showQuickFilter" : "").append(hasRight ? " hasRight" : "");
        return sb.toString().replace("  ", " ");
    }
}
