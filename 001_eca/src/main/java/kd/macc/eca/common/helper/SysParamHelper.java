package kd.macc.eca.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.eca.common.enums.HourExpenseEnum;

/**
 * Reads an org's cost parameters (entity eca_costparameter, one row per org). Its field
 * hourexpense lists the checked work-hours fee dimensions, for example "trade,role", and its field
 * enableeffect lists the entities whose bills take effect by org.
 */
public class SysParamHelper {

    private static final String COST_PARAMETER = "eca_costparameter";

    /** Each work-hours fee dimension mapped to whether the org's cost parameter checks it. */
    public static Map<String, Boolean> getHourExpense(Long orgId) {
        List<String> checked = getHourExpenseDimensions(orgId);
        Map<String, Boolean> hourExpense = new HashMap<>(4);
        for (HourExpenseEnum dimension : HourExpenseEnum.values()) {
            hourExpense.put(dimension.getValue(), checked.contains(dimension.getValue()));
        }
        return hourExpense;
    }

    /** The work-hours fee dimensions that the org's cost parameter checks. */
    public static List<String> getHourExpenseDimensions(Long orgId) {
        return getListParam(orgId, "hourexpense");
    }

    /** Whether bills of the entity take effect by org, as the org's cost parameter sets. */
    public static Boolean getEnableEffectByOrg(Long orgId, String entityName) {
        return getListParam(orgId, "enableeffect").contains(entityName);
    }

    private static List<String> getListParam(Long orgId, String field) {
        DynamicObjectCollection params = QueryServiceHelper.query(COST_PARAMETER, field,
                new QFilter[] { new QFilter("org", "=", orgId) });
        List<String> values = new ArrayList<>();
        for (DynamicObject param : params) {
            String value = param.getString(field);
            if (value != null) {
                Arrays.stream(value.split(",")).map(String::trim).filter(v -> !v.isEmpty()).forEach(values::add);
            }
        }
        return values;
    }
}
