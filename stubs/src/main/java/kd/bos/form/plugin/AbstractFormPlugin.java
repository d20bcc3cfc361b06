package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;

/**
 * Stand-in for the host platform's form plug-in base: the host hands in the view and calls the
 * events; the keys given to addClickListeners are kept for the host.
 */
public abstract class AbstractFormPlugin {

    private IFormView view;
    private final List<String> clickListeners = new ArrayList<>();

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public Control getControl(String key) {
        return view.getControl(key);
    }

    public void registerListener(EventObject e) {
    }

    public void addClickListeners(String... keys) {
        clickListeners.addAll(Arrays.asList(keys));
    }

    public List<String> getClickListeners() {
        return clickListeners;
    }
}
