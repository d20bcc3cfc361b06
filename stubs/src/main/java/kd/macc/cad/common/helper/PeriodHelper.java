package kd.macc.cad.common.helper;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;

/**
 * Stand-in for the maker's cost-accounting library: periods from the stand-in store. A cost
 * account (cad_costaccount) names its current period; periods (bd_period) follow one another in
 * the order of their number.
 */
public class PeriodHelper {

    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        List<DynamicObject> accounts = DataStore.find("cad_costaccount", new QFilter[] { new QFilter("id", "=", costAccountId) });
        if (accounts.isEmpty() || accounts.get(0).getLong("currentperiod") == 0L) {
            return null;
        }
        return getPeriod(accounts.get(0).getLong("currentperiod"), 0);
    }

    public static DynamicObject getNextPeriod(Object periodId) {
        return getPeriod(periodId, 1);
    }

    public static DynamicObject getPreviousPeriod(Object periodId) {
        return getPeriod(periodId, -1);
    }

    private static DynamicObject getPeriod(Object periodId, int step) {
        List<DynamicObject> periods = DataStore.rows("bd_period").stream()
                .sorted(Comparator.comparing(p -> p.getString("number"))).collect(Collectors.toList());
        QFilter idFilter = new QFilter("id", "=", periodId);
        for (int i = 0; i < periods.size(); i++) {
            if (idFilter.test(periods.get(i))) {
                int index = i + step;
                return index >= 0 && index < periods.size() ? periods.get(index) : null;
            }
        }
        return null;
    }
}
