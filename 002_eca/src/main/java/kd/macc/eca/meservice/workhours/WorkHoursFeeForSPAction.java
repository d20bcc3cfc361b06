/*
 * Collects work-hours fee bills for schemes that use the service-project calculation method.
 * doExecute walks each accounting organization and skips any organization that has no
 * service-project cost centers. For each matching collection scheme it resolves the cost-object
 * dimension and the existing cost objects, then calls getWorkHoursFeeBill. getWorkHoursFeeBill
 * compares the scheme's source rows with the existing bills and returns new or changed bills,
 * which are appended to the context's planned output list. All steps share the WorkHoursFeeContext
 * from the base class: its collect report, progress display, output bills and add/update counters.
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
 * 服务项目法-【工时费用归集】下的实现类
 */
public class WorkHoursFeeForSPAction extends BaseImportDataAction {

	private static final Log logger = LogFactory.getLog(WorkHoursFeeForSPAction.class);

	/**
	 * Each entry's own costCenters set is not used here; the service-project cost centers are
	 * looked up per organization from getAcctOrgCalmethodCostCenters instead.
	 */
	@Override
	protected void doExecute() {
		//本次需要执行的核算组织与成本中心中的映射
		Map<Long, Set<Long>> acctOrgCostCentersMap = getWorkHoursFeeContext().getAcctOrgCostCentersMap();
		//本次执行的参数
		WorkHoursFeeArgs workHoursFeeArgs = getWorkHoursFeeContext().getWorkHoursFeeArgs();
		//key为引入的配置方案，value为源单与对应工时费用归集单的映射
		Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getWorkHoursFeeContext().getConfigSrcAndTargetBillsMap();
		//成本核算维度
		Map<Long, String> dimensionAndRuleMap = getWorkHoursFeeContext().getDimensionAndRuleMap();
		//归集配置需要匹配的映射，key为归集配置方案的ID，value为对应的匹配关系
		Map<Long, Map<String, String>> collConfigMappingMap = getWorkHoursFeeContext().getCollConfigMappingMap();
		acctOrgCostCentersMap.forEach((accountOrgId, costCenters) -> {
			// The lookup key is the organization id followed directly by the service-project enum
			// value as text, for example the org id 1001 with that value appended, with no
			// separator.
			String key = accountOrgId + CostObjectEnum.BIZTYPE_SP.getValue();
			List<Long> spCostCenters = getWorkHoursFeeContext().getAcctOrgCalmethodCostCenters().get(key);
			if (CadEmptyUtils.isEmpty(spCostCenters)) {
				//没有服务工单下的成本中心，则不在此处理
				logger.info("核算组织:{},没有服务工单下的成本中心，工时费用归集引入结束！", accountOrgId);
				// This return only leaves the lambda for the current organization; forEach still
				// goes on with the next organization.
				return;
			}
			// The report's list is overwritten for each organization, so after the loop it holds
			// the list of the last organization that got this far.
			getWorkHoursFeeContext().getCollectReport().setSpCostCenters(spCostCenters);
			//获取要处理的归集配置方案
			for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap.entrySet()) {
				DynamicObject config = configSrcAndTargetBill.getKey();
				String sourcebillName = config.getString("sourcebill.name");
				String calmethod = config.getString("calmethod");
				// Schemes of any other calculation method are skipped here, including their
				// progress and report entries.
				if (!CostObjectEnum.BIZTYPE_SP.getValue().equals(calmethod)) {
					//不是服务项目法
					continue;
				}
				refreshProgress(String.format(ResManager.loadKDString("正在归集配置方案【%s】的数据...", "WorkHoursFeeForSPAction_0",
						"macc-eca-mservice", new Object[] {}), config.getString("number")), 1, 0, true);
				getWorkHoursFeeContext().getCollectReport().logReportDetail(String.format(
						ResManager.loadKDString("归集配置方案【%s】- 生成成本核算对象", "WorkHoursFeeForSPAction_1", "macc-eca-mservice",
								new Object[] {}), config.getString("number")));
				long costcalcdimension = config.getLong("costcalcdimension.id");
				//获取成本核算对象维度
				String dimension = dimensionAndRuleMap.get(costcalcdimension);

				// The dimension is looked up by the scheme's costcalcdimension id; if none is
				// found, a tip is logged and only this scheme is abandoned.
				if (CadEmptyUtils.isEmpty(dimension)) {
					//没有配置成本核算对象维度
					getWorkHoursFeeContext().getCollectReport()
							.logTip(ResManager.loadKDString("提示", "WorkHoursFeeForSPAction_2", "macc-eca-mservice",
									new Object[] {}),
									String.format(
											ResManager.loadKDString("归集配置方案【%s】- 没有成本核算对象维度，归集结束",
													"WorkHoursFeeForSPAction_3", "macc-eca-mservice", new Object[] {}),
											config.getString("number")));
					continue;
				}
				refreshProgress(String.format(ResManager.loadKDString("正在处理归集配置方案【%s】的数据...",
						"WorkHoursFeeForSPAction_4", "macc-eca-mservice", new Object[] {}), config.getString("number")),
						1, 0, true);
				//生成归集单
				refreshProgress(String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理中...",
						"WorkHoursFeeForSPAction_5", "macc-eca-mservice", new Object[] {}), config.getString("number")),
						3, 0, false);
				Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
				List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
				getWorkHoursFeeContext().getCollectReport().logReportDetail(String.format(
						ResManager.loadKDString("查询%s", "WorkHoursFeeForSPAction_6", "macc-eca-mservice", new Object[] {}),
						sourcebillName));
				getWorkHoursFeeContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString("获取到%1$s【%2$s】条数据。",
						"WorkHoursFeeForSPAction_7", "macc-eca-mservice", new Object[] {}), sourcebillName, srcBills.size()));
				//成本核算对象规则的字段映射
				TreeMap<String, String> collConfigRuleMappingMap = new TreeMap<>(
						CostObjectHelper.getCollConfigRuleMappingMap(config, Boolean.TRUE));
				// The TreeMap sorts the field names, so the comma-joined list passed to the
				// cost-object query has a stable alphabetical order; keys "b" and "a" join as
				// "a,b".
				String costObjectFields = String.join(",", collConfigRuleMappingMap.keySet());
				//获取可用的成本核算对象
				Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper.getExistCostObjectMap(
						accountOrgId, spCostCenters, costObjectFields, workHoursFeeArgs.getAppNum());
				if (existCostObjectMap == null || existCostObjectMap.isEmpty()) {
					getWorkHoursFeeContext().getCollectReport().logTip(
							ResManager.loadKDString("提示", "WorkHoursFeeForSPAction_2", "macc-eca-mservice", new Object[] {}),
							ResManager.loadKDString("生产成本核算对象失败，未获取到可用的成本核算对象，请检查。", "WorkHoursFeeForSPAction_8",
									"macc-eca-mservice", new Object[] {}));
					// Unlike the continue statements, this return leaves the lambda, so the
					// remaining schemes of this organization and its final progress update are
					// skipped.
					return;
				}
				// The mapping is keyed by the scheme id, and its key set is passed to
				// dealExistsManu to find the existing bills.
				Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
				List<DynamicObject> workHoursFeeBill = getWorkHoursFeeBill(accountOrgId, workHoursFeeArgs.getCostAccountId(),
						spCostCenters, srcAndTargetBillsMap, existCostObjectMap, collConfigRuleMappingMap,
						configMappingMap);
				if (workHoursFeeBill == null || workHoursFeeBill.isEmpty()) {
					getWorkHoursFeeContext().getCollectReport().logTip(
							ResManager.loadKDString("提示", "WorkHoursFeeForSPAction_2", "macc-eca-mservice", new Object[] {}),
							String.format(ResManager.loadKDString(
									"核算组织:%1$s,归集配置方案:%2$s下没有生成工时费用归集单，工时费用归集引入结束！",
									"WorkHoursFeeForSPAction_9", "macc-eca-mservice", new Object[] {}), accountOrgId,
									config.getString("number")));
					logger.info("核算组织:{},归集配置方案:{}下没有生成工时费用归集单，工时费用归集引入结束！", accountOrgId,
							config.getString("number"));
					// Unlike the return above, this ends only the current scheme; the remaining
					// schemes of this organization still run.
					continue;
				}
				// Bills from every scheme and organization accumulate in the same context list.
				getWorkHoursFeeContext().getPlanOutPutBills().addAll(workHoursFeeBill);
				getWorkHoursFeeContext().getCollectReport()
						.logCheckDesc(String.format(
								ResManager.loadKDString("归集配置方案【%1$s】- 归集数据【%2$s】条。",
										"WorkHoursFeeForSPAction_10", "macc-eca-mservice", new Object[] {}),
								config.getString("number"), workHoursFeeBill.size()));
				refreshProgress(String.format(
						ResManager.loadKDString("归集配置方案【%s】的数据处理完成", "WorkHoursFeeForSPAction_11", "macc-eca-mservice",
								new Object[] {}),
						config.getString("number")), 5, 0, true);
			}
			// This runs once for each organization that finishes its scheme loop, so the final
			// progress step can repeat.
			refreshProgress(
					ResManager.loadKDString("服务项目法的数据处理完成", "WorkHoursFeeForSPAction_12", "macc-eca-mservice", new Object[] {}),
					7, 0, false);
		});
	}

	/**
	 * 生成归集单
	 * 
	 * @param acctOrg
	 *            核算组织
	 * @param costAccountId
	 *            成本核算账户
	 * @param costCenters
	 *            该核算组织下的成本中心
	 * @param srcAndTargetBillsMap
	 *            源数据与其对应的归集信息
	 * @param existCostObjectMap
	 *            已存在的成本核算对象
	 * @param collConfigRuleMappingMap
	 *            归集配置的字段与成本核算对象规则的字段映射关系
	 * @param configMappingMap
	 *            归集配置方案的字段映射
	 * @return 新增及更新的工时费用归集单
	 */
	private List<DynamicObject> getWorkHoursFeeBill(Long acctOrg, Long costAccountId, List<Long> costCenters,
			Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
			Map<String, Map<String, DynamicObject>> existCostObjectMap,
			TreeMap<String, String> collConfigRuleMappingMap, Map<String, String> configMappingMap) {
		//源数据
		List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

		//源单ID+分录ID+子集行ID与工时费用归集单的映射关系：工时费用归集单更新时使用
		Map<String, DynamicObject> changeWorkHoursFeeMap = new HashMap<>(16);
		// Holds new target bills and updated existing bills; for an update it is the existing bill
		// object that is added, not the freshly computed one.
		List<DynamicObject> workHoursFeeBill = new ArrayList<>(10);

		// Filled by dealExistsManu; a bill id present here means the bill already has a cost
		// carry-over voucher, so it is never updated below.
		HashMap<Long, String> costCarryBillVoucher = new HashMap<>();//key为工时费用归集单ID，value为凭证号

		// Filled by dealExistsManu with the bill numbers of existing bills; it is used to skip
		// rows whose bill number clashes with one of them.
		List<String> existBillNos = new ArrayList<>(10);
		//已经存在的工时费用归集单
		Set<String> existsManu = dealExistsManu(acctOrg, costAccountId, costCenters, srcBills,
				configMappingMap.keySet(), changeWorkHoursFeeMap, costCarryBillVoucher, existBillNos);
		// existsManu holds the source-id, entry-id and sub-row-id keys of source rows that already
		// have a bill.
		logger.info("已经存在的工时费用归集单:{}", existsManu);
		// 记录新增的工时费用归集单条数
		int addNum = 0;
		// 记录更新的工时费用归集单条数
		int updNum = 0;

		/**连接符**/
		String sign = "-";

		WorkHoursFeeContext context = getWorkHoursFeeContext();
		// 设置核算维度
		List<String> hourExpenseDimensions = SysParamHelper.getHourExpenseDimensions(acctOrg);
		// The organization's hour-expense dimensions are stored in the shared args before any
		// source row is processed.
		context.getWorkHoursFeeArgs().setHourExpenses(hourExpenseDimensions);

		//工时费率
		Map<String, DynamicObject> workHoursRateMap = context.getWorkHoursRateMap();
		//用于识别数据重复（具体的方式为：源单ID+分录ID+子集行ID）
		Set<String> idKeySet = new HashSet<>();
		// For each row the checks run in order: missing target, missing cost center, cost center
		// outside the list, duplicate key, bill-number clash. Only then is the row treated as a
		// new bill or as an update.
		for (DynamicObject srcBill : srcBills) {
			//与单据对应的归集单
			DynamicObject targetBill = srcAndTargetBillsMap.get(srcBill);
			// A source row with no converted target bill is reported and skipped.
			if (targetBill == null) {
				context.getCollectReport()
						.logTip(ResManager.loadKDString("提示", "WorkHoursFeeForSPAction_2", "macc-eca-mservice",
								new Object[] {}), String.format(ResManager
										.loadKDString("源单【%1$s】行号【%2$s】没有找到对应转换的成本核算对象单据",
												"WorkHoursFeeForSPAction_13", "macc-eca-mservice", new Object[] {}),
										srcBill.getString("billno"), srcBill.getString("entryseq")));
				continue;
			}
			Long costCenterId = getDyId(targetBill, "costcenter");
			// A target with no cost center is reported and skipped, but the rest of the rows still
			// run.
			if (CadEmptyUtils.isEmpty(costCenterId)) {
				context.getCollectReport()
						.logTip(ResManager.loadKDString("提示", "WorkHoursFeeForSPAction_2", "macc-eca-mservice",
								new Object[] {}), String.format(ResManager.loadKDString(
										"源单【%1$s】行号【%2$s】没有找到对应的成本中心，引入结束",
										"WorkHoursFeeForSPAction_14", "macc-eca-mservice", new Object[] {}),
										srcBill.getString("billno"), srcBill.getString("entryseq")));
				continue;
			}
			// Rows whose cost center is not a service-project center of this organization are
			// dropped without a tip.
			if (!costCenters.contains(costCenterId)) {
				continue;
			}
			//源单ID+分录ID+子集行ID
			Long sourceId = srcBill.getLong("id");
			Long sourceEntryId = srcBill.getLong("entryId");
			Long sonEntryId = srcBill.getLong("sonid");

			// For example, source id 5, entry id 7 and sub-row id 9 give the key "5-7-9".
			String idAndEntryIdKey = sourceId + sign + sourceEntryId + sign + sonEntryId;
			// Set.add returns false for a key seen before, so the first row with a key is
			// processed and every later row with the same key is reported as a duplicate.
			if (!idKeySet.add(idAndEntryIdKey)) {
				context.getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForSPAction_2",
						"macc-eca-mservice", new Object[] {}), String.format(
								ResManager.loadKDString("源单【%1$s】行号【%2$s】数据重复，引入结束",
										"WorkHoursFeeForSPAction_15", "macc-eca-mservice", new Object[] {}),
								srcBill.getString("billno"), srcBill.getString("entryseq")));
				continue;
			}
			//判断该源单分录下的是否存在对应的工时费用归集单
			boolean isNeedChangeData = changeWorkHoursFeeMap.containsKey(idAndEntryIdKey);
			// A row with no existing bill under its own key, but whose bill number already belongs
			// to an existing bill, is only logged and skipped.
			if (!existsManu.contains(idAndEntryIdKey)
					&& existBillNos.contains(srcBill.getString("billno"))) {
				//重复生成的工时费用归集单暂不处理
				logger.info("工单{}行号{}的已存在相同编号的工时费用归集单，该单引入结束！", srcBill.getString("billno"),
						srcBill.getString("entryseq"));
				continue;
			}
			String errorTips = null;
			// New-bill path: the target is filled and its fee computed; a non-null error text
			// means the row is reported and neither counted nor returned.
			if (!isNeedChangeData) {
				//新增的工时费用归集单
				setValuePlanData(srcBill, targetBill, context);
				errorTips = calWorkHoursFee(srcBill, null, targetBill, workHoursRateMap, context, existCostObjectMap,
						collConfigRuleMappingMap, costCarryBillVoucher);
				if (errorTips != null) {
					context.getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForSPAction_2",
							"macc-eca-mservice", new Object[] {}), errorTips);
					continue;
				}
				addNum++;
				workHoursFeeBill.add(targetBill);
			} else {
				//修改的工时费用归集单
				DynamicObject plan = changeWorkHoursFeeMap.get(idAndEntryIdKey);
				// Update path: the fee is recomputed on the target bill and then compared with the
				// stored bill, which is the object that actually changes.
				setValuePlanData(srcBill, targetBill, context);
				errorTips = calWorkHoursFee(srcBill, null, targetBill, workHoursRateMap, context, existCostObjectMap,
						collConfigRuleMappingMap, costCarryBillVoucher);
				if (errorTips != null) {
					context.getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForSPAction_2",
							"macc-eca-mservice", new Object[] {}), errorTips);
					continue;
				}
				// 校验是否两个单据相同
				Boolean isSame = compareIsExistSame(plan, targetBill);
				long workHourFeeId = plan.getLong("id");
				// A bill that already has a voucher is never updated; isSame only decides which
				// tip is logged.
				if (costCarryBillVoucher.keySet().contains(workHourFeeId)) {
					if (isSame) {
						context.getCollectReport().logTip(
								ResManager.loadKDString("提示", "WorkHoursFeeForSPAction_2", "macc-eca-mservice",
										new Object[] {}),
								String.format(ResManager.loadKDString("单据编号%s已生成成本结转凭证，且数据未发生改变，该单引入结束！",
										"WorkHoursFeeForSPAction_16", "macc-eca-mservice", new Object[] {}),
										plan.getString("billno")));
					} else {
						context.getCollectReport().logTip(
								ResManager.loadKDString("提示", "WorkHoursFeeForSPAction_2", "macc-eca-mservice",
										new Object[] {}),
								String.format(ResManager.loadKDString(
										"单据编号%s已生成成本结转凭证，业务单据存在不一致，请检查。",
										"WorkHoursFeeForSPAction_17", "macc-eca-mservice", new Object[] {}),
										plan.getString("billno")));
					}
					continue;
				}
				// An unchanged bill without a voucher is reported as unchanged and not returned.
				if (isSame) {
					context.getCollectReport().logTip(
							ResManager.loadKDString("提示", "WorkHoursFeeForSPAction_2", "macc-eca-mservice",
									new Object[] {}),
							String.format(ResManager.loadKDString(
									"单据编号%s数据未发生改变，该单引入结束！", "WorkHoursFeeForSPAction_18",
									"macc-eca-mservice", new Object[] {}), plan.getString("billno")));
				} else {
					// The differences are copied into the existing bill, so the returned object
					// keeps its stored id and bill number.
					updateData(plan, targetBill);
					updNum++;
					workHoursFeeBill.add(plan);
				}
			}
		}

		// The counts are added to the context totals, so they accumulate across schemes and
		// organizations rather than being reset.
		getWorkHoursFeeContext().setAddNum(getWorkHoursFeeContext().getAddNum() + addNum);
		getWorkHoursFeeContext().setUpdateNum(getWorkHoursFeeContext().getUpdateNum() + updNum);
		logger.info("新增的工时费用归集单:{}", workHoursFeeBill.size());
		return workHoursFeeBill;
	}
}
