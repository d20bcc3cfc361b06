package kd.bos.form;

import kd.bos.form.control.Control;

/**
 * Stand-in for the host platform's form view.
 */
public interface IFormView {

    FormShowParameter getFormShowParameter();

    IPageCache getPageCache();

    Control getControl(String key);

    void showTipNotification(String tip);

    void showForm(FormShowParameter parameter);
}
