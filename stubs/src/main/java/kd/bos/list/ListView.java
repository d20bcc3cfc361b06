package kd.bos.list;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;

/**
 * Stand-in for the host platform's list page: the entity it lists, its show parameter, a page
 * cache and its controls by key, the bill list "billlistap" among them. Tips and forms shown are
 * recorded for the host to read.
 */
public class ListView implements IListView {

    private final String entityName;
    private final ListShowParameter showParameter;
    private final Map<String, String> pageCache = new LinkedHashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<String> tips = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();

    public ListView(String entityName, ListShowParameter showParameter) {
        this.entityName = entityName;
        this.showParameter = showParameter;
        controls.put("billlistap", new BillList("billlistap"));
    }

    @Override
    public IListModel getListModel() {
        return () -> new MainEntityType(entityName);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public String toString() {
                return pageCache.toString();
            }
        };
    }

    @Override
    public Control getControl(String key) {
        return controls.get(key);
    }

    @Override
    public void showTipNotification(String tip) {
        tips.add(tip);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // The parameter is only recorded; no form opens, unlike the platform's view.
        shownForms.add(parameter);
    }

    public List<String> getTips() {
        return tips;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }
}
