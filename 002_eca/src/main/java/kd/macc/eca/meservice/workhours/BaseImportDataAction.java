package kd.macc.eca.meservice.workhours;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.eca.common.enums.HourExpenseEnum;

/**
 * One step of the work-hours fee import, run on the shared context, with what the steps share. A
 * work-hours fee bill (eca_workhoursfee) made by the import has the header org, costaccount,
 * period, billno (the source row's), srcbillid, srcentryid and srcsonid (the source row's id,
 * entryId and sonid), the scheme's mapped fields, and one entry: costobject and amount (hours of
 * the source row times price of the rate).
 */
public abstract class BaseImportDataAction {

    private static final Log logger = LogFactory.getLog(BaseImportDataAction.class);

    private WorkHoursFeeContext workHoursFeeContext;

    /** Runs this step on the context. */
    public void execute(WorkHoursFeeContext context) {
        this.workHoursFeeContext = context;
        doExecute();
    }

    protected abstract void doExecute();

    protected WorkHoursFeeContext getWorkHoursFeeContext() {
        return workHoursFeeContext;
    }

    /** Logs the progress text at the step; the other two arguments are not shown. */
    protected void refreshProgress(String message, int step, int subStep, boolean append) {
        logger.info("progress {}: {}", step, message);
    }

    /** The id of the row referenced by the field, 0 when unset. */
    protected Long getDyId(DynamicObject bill, String field) {
        return bill.getLong(field);
    }

    /**
     * Finds the org's existing work-hours fee bills of the cost account and cost centers built from
     * the source rows. Fills changeMap (key "sourceId-entryId-sonId" to the bill, loaded with the
     * given fields), voucherMap (bill id to the voucher number of its eca_costcarrybill, for those
     * that have one) and billNos, and returns the keys.
     */
    protected Set<String> dealExistsManu(Long acctOrg, Long costAccountId, List<Long> costCenters, List<DynamicObject> srcBills, Set<String> fields, Map<String, DynamicObject> changeMap, Map<Long, String> voucherMap, List<String> billNos) {
        Set<Long> srcIds = new HashSet<>();
        srcBills.forEach(srcBill -> srcIds.add(srcBill.getLong("id")));
        QFilter[] filters = { new QFilter("org", "=", acctOrg), new QFilter("costaccount", "=", costAccountId), new QFilter("costcenter", "in", costCenters), new QFilter("srcbillid", "in", srcIds) };
        String selects = "id,billno,srcbillid,srcentryid,srcsonid,entryentity," + String.join(",", fields);
        List<Long> billIds = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load("eca_workhoursfee", selects, filters)) {
            changeMap.put(bill.getLong("srcbillid") + "-" + bill.getLong("srcentryid") + "-" + bill.getLong("srcsonid"), bill);
            billNos.add(bill.getString("billno"));
            billIds.add(bill.getLong("id"));
        }
        QFilter[] carryFilters = { new QFilter("billtype", "=", "eca_workhoursfee"), new QFilter("srcbillid", "in", billIds), new QFilter("vouchernum", "!=", " ") };
        for (DynamicObject carry : QueryServiceHelper.query("eca_costcarrybill", "srcbillid,vouchernum", carryFilters)) {
            voucherMap.put(carry.getLong("srcbillid"), carry.getString("vouchernum"));
        }
        return new HashSet<>(changeMap.keySet());
    }

    /** Sets the bill's header: the org of its cost center, the args' account and period, and the source row's ids. */
    protected void setValuePlanData(DynamicObject srcBill, DynamicObject targetBill, WorkHoursFeeContext context) {
        WorkHoursFeeArgs args = context.getWorkHoursFeeArgs();
        Long costCenterId = getDyId(targetBill, "costcenter");
        context.getAcctOrgCostCentersMap().forEach((orgId, costCenters) -> {
            if (costCenters.contains(costCenterId)) {
                targetBill.set("org", ref("bos_org", orgId));
            }
        });
        targetBill.set("costaccount", ref("cad_costaccount", args.getCostAccountId()));
        targetBill.set("period", ref("bd_period", args.getPeriodId()));
        targetBill.set("billno", srcBill.getString("billno"));
        targetBill.set("srcbillid", srcBill.getLong("id"));
        targetBill.set("srcentryid", srcBill.getLong("entryId"));
        targetBill.set("srcsonid", srcBill.getLong("sonid"));
    }

    /**
     * Finds the cost object (by the cost center and the bill's values of the rule mapping's fields)
     * and the rate (by rate key of the org's checked dimensions), and puts the entry with amount =
     * hours × price on the bill. The hours come from srcEntry, or from the source row when it is
     * null. Returns an error text when the cost object or the rate is missing, else null.
     */
    protected String calWorkHoursFee(DynamicObject srcBill, DynamicObject srcEntry, DynamicObject targetBill, Map<String, DynamicObject> workHoursRateMap, WorkHoursFeeContext context, Map<String, Map<String, DynamicObject>> existCostObjectMap, TreeMap<String, String> collConfigRuleMappingMap, Map<Long, String> costCarryBillVoucher) {
        List<String> values = new ArrayList<>();
        collConfigRuleMappingMap.values().forEach(field -> values.add(value(targetBill, field)));
        Map<String, DynamicObject> costObjects = existCostObjectMap.get(String.valueOf(getDyId(targetBill, "costcenter")));
        DynamicObject costObject = costObjects == null ? null : costObjects.get(String.join(",", values));
        if (costObject == null) {
            return String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的成本核算对象", "BaseImportDataAction_0", "macc-eca-mservice"), srcBill.getString("billno"), srcBill.getString("entryseq"));
        }
        DynamicObject rate = workHoursRateMap.get(rateKey(targetBill, context.getWorkHoursFeeArgs().getHourExpenses()));
        if (rate == null) {
            return String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的工时费率", "BaseImportDataAction_1", "macc-eca-mservice"), srcBill.getString("billno"), srcBill.getString("entryseq"));
        }
        DynamicObject entry = new DynamicObject("entryentity");
        entry.set("costobject", ref("cad_costobject", costObject.getLong("id")));
        entry.set("amount", (srcEntry != null ? srcEntry : srcBill).getBigDecimal("hours").multiply(rate.getBigDecimal("price")));
        targetBill.getDynamicObjectCollection("entryentity").add(entry);
        return null;
    }

    /**
     * Whether the existing bill holds the new bill's values: every field of the new bill, its entries
     * included; referenced rows compare by id and numbers by value.
     */
    protected Boolean compareIsExistSame(DynamicObject plan, DynamicObject targetBill) {
        for (String field : targetBill.getValues().keySet()) {
            if (!Objects.equals(norm(plan.get(field)), norm(targetBill.get(field)))) {
                return false;
            }
        }
        return true;
    }

    /** Copies the new bill's values onto the existing bill. */
    protected void updateData(DynamicObject plan, DynamicObject targetBill) {
        plan.getValues().putAll(targetBill.getValues());
    }

    /**
     * The rate key of a rate or bill row: its cost center and, for each hour-expense dimension, the
     * row's value when the dimension is among those given, else empty.
     */
    public static String rateKey(DynamicObject row, Collection<String> dimensions) {
        StringBuilder key = new StringBuilder(String.valueOf(row.getLong("costcenter")));
        for (HourExpenseEnum dimension : HourExpenseEnum.values()) {
            key.append('|').append(dimensions.contains(dimension.getValue()) ? value(row, dimension.getValue()) : "");
        }
        return key.toString();
    }

    private static String value(DynamicObject row, String field) {
        Object value = norm(row.get(field));
        return value == null ? "" : value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    private static Object norm(Object value) {
        if (value instanceof DynamicObjectCollection) {
            List<Map<String, Object>> entries = new ArrayList<>();
            for (DynamicObject entry : (DynamicObjectCollection) value) {
                Map<String, Object> values = new HashMap<>();
                entry.getValues().forEach((field, fieldValue) -> values.put(field, norm(fieldValue)));
                entries.add(values);
            }
            return entries;
        }
        if (value instanceof DynamicObject) {
            return norm(((DynamicObject) value).getPkValue());
        }
        return value instanceof Number ? new BigDecimal(value.toString()).stripTrailingZeros() : value;
    }

    private static DynamicObject ref(String entityName, Long id) {
        DynamicObject row = new DynamicObject(entityName);
        row.set("id", id);
        return row;
    }
}
