/*
 * Gathers work-hour fee bills for service work orders, the configs whose calmethod equals the CU
 * value of CostObjectEnum. doExecute walks each accounting organization in the shared
 * WorkHoursFeeContext, finds that organization's CU cost centers and, for each matching collection
 * config, loads existing cost objects and calls getWorkHoursFeeBill. That method pairs each source
 * row with its converted target bill, filters and deduplicates the rows, then treats each row as a
 * new bill or as a change to a bill that already exists. Resulting bills and add/update counts go
 * back into the context, while progress and the collect report are updated along the way.
 */
package kd.macc.eca.meservice.workhours;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.macc.cad.common.enums.CostObjectEnum;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.eca.common.helper.SysParamHelper;

/**
 *
 * 服务工单的工时费用归集处理类
 *
 */
public class WorkHoursFeeForCUAction  extends BaseImportDataAction {
    private static final Log logger = LogFactory.getLog(WorkHoursFeeForCUAction.class);

    /**
     * Reads every input map from the context once, then handles organizations one at a time. A
     * return inside the forEach lambda ends only the current organization, and the next
     * organization still runs.
     */
    @Override
    protected void doExecute() {
        Map<Long, Set<Long>> acctOrgCostCentersMap = getWorkHoursFeeContext().getAcctOrgCostCentersMap();
        WorkHoursFeeArgs workHoursFeeArgs = getWorkHoursFeeContext().getWorkHoursFeeArgs();
        Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getWorkHoursFeeContext().getConfigSrcAndTargetBillsMap();
        Map<Long, String> dimensionAndRuleMap = getWorkHoursFeeContext().getDimensionAndRuleMap();
        Map<Long, Map<String, String>> collConfigMappingMap = getWorkHoursFeeContext().getCollConfigMappingMap();
        acctOrgCostCentersMap.forEach((accountOrgId, costCenters) ->{

            // The key is the organization id with the CU enum value appended and no separator. The
            // lookup only finds a list if the context map was keyed the same way.
            String key = accountOrgId + CostObjectEnum.BIZTYPE_CU.getValue();
            //获取核算组织下的服务工单成本中心
            List<Long> cuCostCenters = getWorkHoursFeeContext().getAcctOrgCalmethodCostCenters().get(key);
            // A null or empty list skips this organization without touching the report, so later
            // organizations still run.
            if(CadEmptyUtils.isEmpty(cuCostCenters)){
                logger.info("核算组织:{},没有服务工单下的成本中心，工时费用归集引入结束！", accountOrgId);
                return;
            }
            // The report holds one list of cost centers, which each later organization overwrites.
            getWorkHoursFeeContext().getCollectReport().setCuCostCenters(cuCostCenters);
            for(Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()){
                DynamicObject config = configSrcAndTargetBill.getKey();
                String sourcebillName = config.getString("sourcebill.name");
                // Configs of any other calmethod are skipped here, so sourcebillName is read for
                // every config but only used by CU ones.
                if(!CostObjectEnum.BIZTYPE_CU.getValue().equals(config.getString("calmethod"))){
                    continue;
                }
                refreshProgress(String.format(ResManager.loadKDString("正在归集配置方案【%s】的数据...", "WorkHoursFeeForCUAction_0", "macc-eca-mservice", new Object[0]), config.getString("number")), 1, 0, true);
                getWorkHoursFeeContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("归集配置方案【%s】- 生成成本核算对象", "WorkHoursFeeForCUAction_1", "macc-eca-mservice", new Object[0]), config.getString("number")));
                // 核算维度
                long costcalcdimension = config.getLong("costcalcdimension.id");
                // The config's cost calc dimension id must have a rule in dimensionAndRuleMap.
                // Without one, only this config is dropped, with a tip.
                String dimension = dimensionAndRuleMap.get(costcalcdimension);
                if(CadEmptyUtils.isEmpty(dimension)){
                    getWorkHoursFeeContext().getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForCUAction_2", "macc-eca-mservice", new Object[0]), String.format(ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束", "WorkHoursFeeForCUAction_3", "macc-eca-mservice", new Object[0]), config.getString("number")));
                    continue;
                }
                refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案【%s】的数据...", "WorkHoursFeeForCUAction_4", "macc-eca-mservice", new Object[0]), config.getString("number")), 1, 0, true);
                refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理中...", "WorkHoursFeeForCUAction_5", "macc-eca-mservice", new Object[0]), config.getString("number")), 3, 0, false);
                Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
                // This copy is used only for the row count in the report message;
                // getWorkHoursFeeBill builds its own list.
                List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
                getWorkHoursFeeContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString("查询%s", "WorkHoursFeeForCUAction_6", "macc-eca-mservice", new Object[0]), sourcebillName));
                getWorkHoursFeeContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到%1$s【%2$s】条数据。", "WorkHoursFeeForCUAction_7", "macc-eca-mservice", new Object[0]), sourcebillName, srcBills.size()));
                // The TreeMap sorts the field keys, so the joined list below is always in the same
                // order. For example, keys b and a become "a,b".
                TreeMap<String,String> collConfigRuleMappingMap = new TreeMap<>(CostObjectHelper.getCollConfigRuleMappingMap(config, Boolean.TRUE));
                // 成本对象字段
                String costObjectFields = String.join(",",collConfigRuleMappingMap.keySet());
                // Existing cost objects are queried for this organization's CU cost centers only,
                // restricted to the mapped fields and the app number from the args.
                Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(accountOrgId, cuCostCenters, costObjectFields, workHoursFeeArgs.getAppNum());
                // This return leaves the lambda, so every remaining config of this organization is
                // skipped, unlike the continue used for the other per-config failures.
                if(existCostObjectMap == null || existCostObjectMap.isEmpty()){
                    getWorkHoursFeeContext().getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForCUAction_2", "macc-eca-mservice", new Object[0]), ResManager.loadKDString("生产成本核算对象失败，未获取到可用的成本核算对象，请检查。", "WorkHoursFeeForCUAction_8", "macc-eca-mservice", new Object[0]));
                    return;
                }
                Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
                // Both the cost object map and the ordered rule mapping are passed through for
                // calWorkHoursFee to match each target bill.
                List<DynamicObject> workHoursFeeBill = getWorkHoursFeeBill(accountOrgId,workHoursFeeArgs.getCostAccountId(), cuCostCenters, srcAndTargetBillsMap, existCostObjectMap, collConfigRuleMappingMap, configMappingMap);
                if(workHoursFeeBill == null || workHoursFeeBill.isEmpty()){
                    getWorkHoursFeeContext().getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForCUAction_2", "macc-eca-mservice", new Object[0]), String.format(ResManager.loadKDString("核算组织:%1$s,归集配置方案:%2$s下没有生成工时费用归集单，工时费用归集引入结束！", "WorkHoursFeeForCUAction_9", "macc-eca-mservice", new Object[0]), accountOrgId, config.getString("number")));
                    logger.info("核算组织:{},归集配置方案:{}下没有生成工时费用归集单，工时费用归集引入结束！", accountOrgId, config.getString("number"));
                    // Unlike the return above, a config that yields no bills ends only itself: the
                    // later configs of this organization still run.
                    continue;
                }
                // Output bills accumulate in the context across all organizations and configs;
                // nothing here clears them.
                getWorkHoursFeeContext().getPlanOutPutBills().addAll(workHoursFeeBill);
                getWorkHoursFeeContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("归集配置方案【%1$s】- 归集数据【%2$s】条。", "WorkHoursFeeForCUAction_10", "macc-eca-mservice", new Object[0]),config.getString("number"),workHoursFeeBill.size()));
                refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理完成", "WorkHoursFeeForCUAction_11", "macc-eca-mservice", new Object[0]), config.getString("number")), 5, 0, true);
            }
            // Reported once per organization, after all of its configs have been handled.
            refreshProgress(ResManager.loadKDString("自定义法的数据处理完成", "WorkHoursFeeForCUAction_12", "macc-eca-mservice", new Object[0]), 7, 0, false);
        });
    }

    /**
     * Returns the bills to save for one config: new target bills and existing bills updated in
     * place. Rows are skipped when they have no target, no cost center, a cost center outside
     * costCenters, a duplicate key, a bill number already taken by another row, a calculation
     * error, a voucher, or no change.
     */
    private List<DynamicObject> getWorkHoursFeeBill(Long acctOrg, Long costAccountId, List<Long> costCenters, Map<DynamicObject, DynamicObject> srcAndTargetBillsMap, Map<String, Map<String, DynamicObject>> existCostObjectMap, TreeMap<String, String> collConfigRuleMappingMap, Map<String, String> configMappingMap) {
        // 源单
        List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
        // Existing bills are found here by the same id-entryId-sonId key built in the loop below.
        Map<String,DynamicObject> changeWorkHoursFeeMap = new HashMap<>(16);
        List<DynamicObject> workHoursFeeBill = new ArrayList<>(10);
        // A key here marks an existing bill id as carrying a cost carry-forward voucher.
        // calWorkHoursFee also receives this map.
        HashMap<Long, String> costCarryBillVoucher = new HashMap<>();
        List<String> existBillNos = new ArrayList<>(10);
        // 已经存在的工时费用归集单
        Set<String> existsManu = dealExistsManu(acctOrg, costAccountId, costCenters, srcBills, configMappingMap.keySet(), changeWorkHoursFeeMap,costCarryBillVoucher, existBillNos);
        logger.info("已经存在的工时费用归集单:{}",existsManu);
        String sign = "-";
        int updNum = 0;
        int addNum = 0;
        WorkHoursFeeContext context = getWorkHoursFeeContext();
        // The hour-expense dimensions are stored on the shared args before any row is calculated,
        // so calWorkHoursFee can read them from the context.
        List<String> hourExpenseDimensions = SysParamHelper.getHourExpenseDimensions(acctOrg);
        context.getWorkHoursFeeArgs().setHourExpenses(hourExpenseDimensions);
        Map<String, DynamicObject> workHoursRateMap = context.getWorkHoursRateMap();
        // Local to one call, so duplicates are caught only within a single config's source rows.
        HashSet<String> idKeySet = new HashSet<>();
        for(DynamicObject srcBill : srcBills){
            DynamicObject targetBill = srcAndTargetBillsMap.get(srcBill);
            if (targetBill == null){
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForCUAction_2", "macc-eca-mservice", new Object[0]), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应转换的成本核算对象单据", "WorkHoursFeeForCUAction_13", "macc-eca-mservice", new Object[0]),srcBill.getString("billno"),srcBill.getString("entryseq")));
                continue;
            }
            // The cost center comes from the converted target bill, not from the source row.
            Long costCenterId = getDyId(targetBill, "costcenter");
            if(CadEmptyUtils.isEmpty(costCenterId)){
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForCUAction_2", "macc-eca-mservice", new Object[0]), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的成本中心，引入结束", "WorkHoursFeeForCUAction_14", "macc-eca-mservice", new Object[0]),srcBill.getString("billno"),srcBill.getString("entryseq")));
                continue;
            }
            // 此刻只处理当前成本中心的数据
            if(!costCenters.contains(costCenterId)){
                continue;
            }
            Long sourceId = srcBill.getLong("id");
            Long sourceEntryId = srcBill.getLong("entryId");
            Long sonEntryId = srcBill.getLong("sonid");
            // For example, id 10, entry 20 and son 0 give "10-20-0".
            String idAndEntryIdKey = sourceId + sign + sourceEntryId + sign + sonEntryId ;
            // add returns false for the second row with the same key, so the first occurrence is
            // kept and later ones only log a tip.
            if(!idKeySet.add(idAndEntryIdKey)){
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForCUAction_2", "macc-eca-mservice", new Object[0]), String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】数据重复，引入结束", "WorkHoursFeeForCUAction_15", "macc-eca-mservice", new Object[0]),srcBill.getString("billno"),srcBill.getString("entryseq")));
                continue;
            }
            // 单据行标识(源单+源单行号+子表数据行标识)
            boolean isNeedChangeData  = changeWorkHoursFeeMap.containsKey(idAndEntryIdKey);
            // 已存在相同编号的工时费用归集单但不是由该源单行生成，跳过
            if(!existsManu.contains(idAndEntryIdKey) && existBillNos.contains(srcBill.getString("billno"))){
                logger.info("工单{}行号{}的已存在相同编号的工时费用归集单，该单引入结束！",srcBill.getString("billno"), srcBill.getString("entryseq"));
                continue;
            }
            String errorTips = null;
            // 不需要修改，则新增的工时费用归集单
            if(!isNeedChangeData){
                // Both the new path and the change path run setValuePlanData before
                // calWorkHoursFee. The calculation returns an error message, or null on success.
                setValuePlanData(srcBill,targetBill,context);
                errorTips = calWorkHoursFee(srcBill,null,targetBill,workHoursRateMap,context,existCostObjectMap,collConfigRuleMappingMap,costCarryBillVoucher);
                // 计算结果有异常，跳过
                if(errorTips != null){
                    context.getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForCUAction_2", "macc-eca-mservice", new Object[0]), errorTips);
                    continue;
                }
                // 新增数据
                addNum++;
                // For a new bill, the target bill object itself becomes the output.
                workHoursFeeBill.add(targetBill);
                continue;
            }
            // 需要修改，则修改数据
            DynamicObject plan = changeWorkHoursFeeMap.get(idAndEntryIdKey);
            // The target bill is recalculated first so that compareIsExistSame compares fresh
            // values against the stored bill.
            setValuePlanData(srcBill,targetBill,context);
            errorTips = calWorkHoursFee(srcBill,null,targetBill,workHoursRateMap,context,existCostObjectMap,collConfigRuleMappingMap,costCarryBillVoucher);
            // 计算结果有异常，跳过
            if(errorTips != null){
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForCUAction_2", "macc-eca-mservice", new Object[0]), errorTips);
                continue;
            }
            // 比较数据是否未发生变化
            Boolean isSame = compareIsExistSame(plan, targetBill);
            long workHourFeeId = plan.getLong("id");
            // 已经存在凭证，更新提示错误
            if(costCarryBillVoucher.keySet().contains(workHourFeeId)){
                // 挂了凭证，但数据未发生改变，提示错误
                if (isSame) {
                    context.getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForCUAction_2", "macc-eca-mservice", new Object[0]), String.format(ResManager.loadKDString("单据编号%s已生成成本结转凭证，且数据未发生改变，该单引入结束！", "WorkHoursFeeForCUAction_16", "macc-eca-mservice", new Object[0]),plan.getString("billno")));
                    continue;
                }
                // 挂了凭证，且数据有修改，提示错误
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForCUAction_2", "macc-eca-mservice", new Object[0]), String.format(ResManager.loadKDString("单据编号%s已生成成本结转凭证，业务单据存在不一致，请检查。", "WorkHoursFeeForCUAction_17", "macc-eca-mservice", new Object[0]),plan.getString("billno")));
                continue;
            }
            // 没有挂凭证，未变化不处理
            if (isSame){
                context.getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForCUAction_2", "macc-eca-mservice", new Object[0]), String.format(ResManager.loadKDString("单据编号%s数据未发生改变，该单引入结束！", "WorkHoursFeeForCUAction_18", "macc-eca-mservice", new Object[0]),plan.getString("billno")));
                continue;
            }
            // 单据有变化，更新数据
            updateData(plan, targetBill);
            updNum++;
            workHoursFeeBill.add(plan);
        }
        // 更新新增和修改的个数
        getWorkHoursFeeContext().setAddNum(getWorkHoursFeeContext().getAddNum() + addNum);
        getWorkHoursFeeContext().setUpdateNum(getWorkHoursFeeContext().getUpdateNum() + updNum);
        logger.info("新增的工时费用归集单:{}",workHoursFeeBill.size());
        // The list is never null; it is empty when every row was skipped, and the caller checks
        // for that.
        return workHoursFeeBill;
    }

}
