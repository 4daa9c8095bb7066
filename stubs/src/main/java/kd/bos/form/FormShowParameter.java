// Stand-in of the platform's form show parameter.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import reporthost.FormModel;

public class FormShowParameter {
    private String formId;
    private String appId;
    private String caption;
    private String parentFormId;
    private OperationStatus status;
    private CloseCallBack closeCallBack;
    private final OpenStyle openStyle = new OpenStyle();
    private Map<String, Object> customParams = new LinkedHashMap<>();

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getParentFormId() {
        return parentFormId;
    }

    public void setParentFormId(String parentFormId) {
        this.parentFormId = parentFormId;
    }

    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public Object getCustomParam(String key) {
        return customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        customParams = params == null ? new LinkedHashMap<>() : new LinkedHashMap<>(params);
    }

    public FormShowParameter getShowParameter() {
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(formId == null ? "" : formId);
        part(sb, "caption", caption);
        part(sb, "show", openStyle.toString().startsWith("null") ? null : openStyle);
        part(sb, "status", status);
        part(sb, "parent", parentFormId);
        part(sb, "callback", closeCallBack == null ? null : closeCallBack.getActionId());
        part(sb, "params", FormModel.show(customParams));
        return sb.toString().trim();
    }

    protected static void part(StringBuilder sb, String name, Object value) {
        if (value != null) {
            sb.append(' ').append(name).append('=').append(value);
        }
    }
}
