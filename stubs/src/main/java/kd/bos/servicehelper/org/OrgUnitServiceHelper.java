package kd.bos.servicehelper.org;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

/**
 * Stand-in for the host platform's org service: an org (bos_org) lists its function codes in the
 * text field "functions", for example "10" for accounting.
 */
public class OrgUnitServiceHelper {

    public static boolean checkOrgFunction(Long orgId, String function) {
        for (DynamicObject org : DataStore.find("bos_org", new QFilter[] { new QFilter("id", "=", orgId) })) {
            String functions = org.getString("functions");
            if (functions != null && Arrays.asList(functions.replace(" ", "").split(",")).contains(function)) {
                return true;
            }
        }
        return false;
    }
}
