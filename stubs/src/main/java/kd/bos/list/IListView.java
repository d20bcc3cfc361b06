package kd.bos.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.form.IFormView;

/**
 * Stand-in for the host platform's list view.
 */
public interface IListView extends IFormView {

    IListModel getListModel();
}
