// Stand-in of the platform's form view (what a plugin tells the page).
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    void showTipNotification(String msg);

    FormShowParameter getFormShowParameter();

    void updateView(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    IDataModel getModel();

    void showForm(FormShowParameter parameter);

    String getEntityId();

    <T extends Control> T getControl(String key);

    PageCache getPageCache();
}
