package kd.macc.cad.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * Stand-in for the maker's cost-accounting library: the accounting orgs (bos_org with function
 * "10") that the current user may use, as granted by perm_userorg rows (user, org).
 */
public class OrgHelper {

    public static List<ComboItem> getAccountOrg(String entityName, String appId) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject org : getAccountOrgs()) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(org.getString("name")));
            item.setValue(org.getString("id"));
            items.add(item);
        }
        return items;
    }

    public static List<Long> getHasPermAccountOrgIds(String entityName, String appNum) {
        List<Long> ids = new ArrayList<>();
        getAccountOrgs().forEach(org -> ids.add(org.getLong("id")));
        return ids;
    }

    private static List<DynamicObject> getAccountOrgs() {
        List<Object> permitted = new ArrayList<>();
        QFilter userFilter = new QFilter("user", "=", RequestContext.get().getCurrUserId());
        DataStore.find("perm_userorg", new QFilter[] { userFilter }).forEach(p -> permitted.add(p.getLong("org")));
        List<DynamicObject> orgs = new ArrayList<>();
        for (DynamicObject org : DataStore.find("bos_org", new QFilter[] { new QFilter("id", "in", permitted) })) {
            if (OrgUnitServiceHelper.checkOrgFunction(org.getLong("id"), "10")) {
                orgs.add(org);
            }
        }
        return orgs;
    }
}
