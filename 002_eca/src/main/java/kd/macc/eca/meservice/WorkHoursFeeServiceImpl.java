package kd.macc.eca.meservice;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.eca.common.enums.HourExpenseEnum;
import kd.macc.eca.meservice.workhours.BaseImportDataAction;
import kd.macc.eca.meservice.workhours.WorkHoursFeeArgs;
import kd.macc.eca.meservice.workhours.WorkHoursFeeContext;
import kd.macc.eca.meservice.workhours.WorkHoursFeeForCUAction;
import kd.macc.eca.meservice.workhours.WorkHoursFeeForSPAction;
import kd.macc.eca.meservice.workhours.WorkHoursFeeForSWAction;
import kd.macc.eca.meservice.workhours.WorkHoursFeeTransferAction;
import kd.macc.eca.meservice.workhours.WorkHoursResultBuilder;

/**
 * Imports work-hours fee bills (eca_workhoursfee) from the source rows of the orgs' collection
 * config schemes. It fills the context from the store: the orgs' cost centers (bos_costcenter:
 * org, calmethod), their cost object rules (cad_costobjectrule: org, costcalcdimension, number,
 * fieldmap) and the rates of the cost account (eca_workhoursrate: org, costaccount, costcenter,
 * trade, role, resource, price). Then it runs the transfer, CU, SP and SW actions, saves the
 * planned bills and returns the result.
 */
public class WorkHoursFeeServiceImpl implements WorkHoursFeeService {

    @Override
    public Map<String, String> importWorkHoursFee(WorkHoursFeeArgs args) {
        WorkHoursFeeContext context = new WorkHoursFeeContext(args);
        QFilter orgFilter = new QFilter("org", "in", args.getOrgIds());
        QFilter costCenterFilter = args.getCostCenterIds().isEmpty() ? null : new QFilter("id", "in", args.getCostCenterIds());
        for (DynamicObject costCenter : QueryServiceHelper.query("bos_costcenter", "id,org,calmethod", new QFilter[] { orgFilter, costCenterFilter })) {
            long orgId = costCenter.getLong("org");
            context.getAcctOrgCostCentersMap().computeIfAbsent(orgId, k -> new LinkedHashSet<>()).add(costCenter.getLong("id"));
            context.getAcctOrgCalmethodCostCenters().computeIfAbsent(orgId + costCenter.getString("calmethod"), k -> new ArrayList<>()).add(costCenter.getLong("id"));
        }
        for (DynamicObject rule : QueryServiceHelper.query("cad_costobjectrule", "id,number,org,costcalcdimension,fieldmap", new QFilter[] { orgFilter })) {
            context.getAcctOrgObjRules().computeIfAbsent(rule.getLong("org"), k -> new ArrayList<>()).add(rule);
            context.getDimensionAndRuleMap().put(rule.getLong("costcalcdimension"), rule.getString("number"));
        }
        List<String> dimensions = new ArrayList<>();
        for (HourExpenseEnum dimension : HourExpenseEnum.values()) {
            dimensions.add(dimension.getValue());
        }
        QFilter[] rateFilters = { orgFilter, new QFilter("costaccount", "=", args.getCostAccountId()) };
        for (DynamicObject rate : QueryServiceHelper.query("eca_workhoursrate", "id,billno,costcenter,trade,role,resource,price", rateFilters)) {
            context.getWorkHoursRateMap().put(BaseImportDataAction.rateKey(rate, dimensions), rate);
        }
        BaseImportDataAction[] actions = { new WorkHoursFeeTransferAction(), new WorkHoursFeeForCUAction(), new WorkHoursFeeForSPAction(), new WorkHoursFeeForSWAction() };
        for (BaseImportDataAction action : actions) {
            action.execute(context);
        }
        SaveServiceHelper.save(context.getPlanOutPutBills().toArray(new DynamicObject[0]));
        return new WorkHoursResultBuilder(context).buildResult();
    }
}
