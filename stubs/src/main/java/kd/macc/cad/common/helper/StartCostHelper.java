package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

/**
 * Stand-in for the maker's cost-accounting library: an org's cost accounts (cad_costaccount) as
 * options.
 */
public class StartCostHelper {

    public static List<ComboItem> getCostAccountItems(Long orgId, String appNum) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject account : DataStore.find("cad_costaccount", new QFilter[] { new QFilter("org", "=", orgId) })) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(account.getString("name")));
            item.setValue(account.getString("id"));
            items.add(item);
        }
        return items;
    }
}
