/*
 * Collects work-hour fee bills for the service-work-order calculation method, reading the
 * converted source and target bills from the shared WorkHoursFeeContext and writing the results
 * back into it. doExecute walks each accounting org, keeps only that org's service-work-order cost
 * centers and only configs whose calmethod is that method, and checks that a cost-object dimension
 * and existing cost objects are present. getWorkFeeBills then filters each source row, computes
 * its fee on the target bill, and either adds it as a new bill or merges it into an existing bill
 * found by dealExistsManu. Bills and add/update counts build up in the context across all orgs and
 * configs.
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

public class WorkHoursFeeForSWAction extends BaseImportDataAction {
	private static final Log logger = LogFactory.getLog(WorkHoursFeeForSWAction.class);

	/**
	 * A return inside the forEach lambda ends only the current accounting org, and the next org
	 * still runs. Each config's outcome goes to the collect report and the progress bar rather
	 * than being thrown.
	 */
	@Override
	protected void doExecute() {
		Map<Long, Set<Long>> acctOrgCostCentersMap = getWorkHoursFeeContext().getAcctOrgCostCentersMap();
		WorkHoursFeeArgs workHoursFeeArgs = getWorkHoursFeeContext().getWorkHoursFeeArgs();
		Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = getWorkHoursFeeContext()
				.getConfigSrcAndTargetBillsMap();
		Map<Long, String> dimensionAndRuleMap = getWorkHoursFeeContext().getDimensionAndRuleMap();
		Map<Long, Map<String, String>> collConfigMappingMap = getWorkHoursFeeContext().getCollConfigMappingMap();

		acctOrgCostCentersMap.forEach((accountOrgId, costCenters) -> {
			//设置的核算组织对应的计算方式的成本中心
			String key = accountOrgId + CostObjectEnum.BIZTYPE_SW.getValue();
			// The lookup key is the org id with the service-work-order enum value appended and no
			// separator, so it matches only entries keyed in that same joined form.
			List<Long> swCostCenters = getWorkHoursFeeContext().getAcctOrgCalmethodCostCenters().get(key);
			if (CadEmptyUtils.isEmpty(swCostCenters)) {
				logger.info("核算组织:{},没有服务工单下的成本中心，工时费用归集引入结束！", accountOrgId);
				return;
			}
			// The report's cost-center list is replaced for each org, so it ends up holding the
			// list of the last org that had service-work-order cost centers.
			getWorkHoursFeeContext().getCollectReport().setSwCostCenters(swCostCenters);
			for (Map.Entry<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBill : configSrcAndTargetBillsMap
					.entrySet()) {
				DynamicObject config = configSrcAndTargetBill.getKey();
				String sourcebillName = config.getString("sourcebill.name");
				// 判断计算方式是否为：服务工单
				if (!CostObjectEnum.BIZTYPE_SW.getValue().equals(config.getString("calmethod"))) {
					continue;
				}
				refreshProgress(String.format(
						ResManager.loadKDString("正在归集配置方案【%s】的数据...", "WorkHoursFeeForSWAction_0", "macc-eca-mservice", new Object[0]),
						config.getString("number")), 1, 0, true);
				getWorkHoursFeeContext().getCollectReport().logReportDetail(String.format(ResManager.loadKDString(
						"归集配置方案【%s】- 生成成本核算对象", "WorkHoursFeeForSWAction_1", "macc-eca-mservice",
						new Object[0]), config.getString("number")));

				// 成本核算对象维度
				long costcalcdimension = config.getLong("costcalcdimension.id");
				// A config with no rule string for its dimension is skipped with a tip, and the
				// configs after it still run.
				String dimension = dimensionAndRuleMap.get(costcalcdimension);
				if (CadEmptyUtils.isEmpty(dimension)) {
					getWorkHoursFeeContext().getCollectReport().logTip(ResManager.loadKDString("提示", "WorkHoursFeeForSWAction_2",
							"macc-eca-mservice", new Object[0]), String.format(ResManager.loadKDString(
							"归集配置方案【%s】- 没有成本核算对象维度，归集结束", "WorkHoursFeeForSWAction_3", "macc-eca-mservice",
							new Object[0]), config.getString("number")));
					continue;
				}
				// 进度提示
				refreshProgress(
						String.format(ResManager.loadKDString("正在处理归集配置方案【%s】的数据...", "WorkHoursFeeForSWAction_4",
								"macc-eca-mservice", new Object[0]), config.getString("number")), 1, 0,
						true);
				refreshProgress(
						String.format(ResManager.loadKDString("归集配置方案【%s】的数据处理中...", "WorkHoursFeeForSWAction_5",
								"macc-eca-mservice", new Object[0]), config.getString("number")), 3, 0,
						false);

				Map<DynamicObject, DynamicObject> srcAndTargetBillsMap = configSrcAndTargetBill.getValue();
				// 源单Row列表 每个单据会存在多行
				List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());

				getWorkHoursFeeContext().getCollectReport().logReportDetail(
						String.format(ResManager.loadKDString("查询%s", "WorkHoursFeeForSWAction_6", "macc-eca-mservice",
								new Object[0]), sourcebillName));
				getWorkHoursFeeContext().getCollectReport()
						.logCheckDesc(String.format(ResManager.loadKDString("获取到%1$s【%2$s】条数据。",
								"WorkHoursFeeForSWAction_7", "macc-eca-mservice", new Object[0]), sourcebillName,
								srcBills.size()));

				// 获取映射分录规则
				TreeMap<String, String> collConfigRuleMappingMap = new TreeMap<>(
						CostObjectHelper.getCollConfigRuleMappingMap(config, Boolean.TRUE));
				// The TreeMap sorts the rule keys, so the joined field list has a stable order:
				// keys b and a become "a,b".
				String costObjectFields = String.join(",", collConfigRuleMappingMap.keySet());
				// 已生成的成本核算对象
				Map<String, Map<String, DynamicObject>> existCostObjectMap = CostObjectHelper
						.getExistCostObjectMap(accountOrgId, swCostCenters, costObjectFields,
								workHoursFeeArgs.getAppNum());
				// A null or empty result goes to the else branch, which returns and so skips this
				// org's remaining configs and its final progress message.
				if (existCostObjectMap != null && !existCostObjectMap.isEmpty()) {
					Map<String, String> configMappingMap = collConfigMappingMap.get(config.getLong("id"));
					List<DynamicObject> workHoursFeeBill = getWorkFeeBills(accountOrgId,
							workHoursFeeArgs.getCostAccountId(), swCostCenters, srcAndTargetBillsMap,
							existCostObjectMap, collConfigRuleMappingMap, configMappingMap);

					// An empty result ends only this config; the configs after it still run.
					if (workHoursFeeBill == null || workHoursFeeBill.isEmpty()) {
						getWorkHoursFeeContext().getCollectReport().logTip(
								ResManager.loadKDString("提示", "WorkHoursFeeForSWAction_2", "macc-eca-mservice",
										new Object[0]),
								String.format(ResManager.loadKDString("核算组织:%1$s,归集配置方案:%2$s下没有生成工时费用归集单，工时费用归集引入结束！", "WorkHoursFeeForSWAction_9",
										"macc-eca-mservice", new Object[0]), accountOrgId, config.getString("number")));
						logger.info("核算组织:{},归集配置方案:{}下没有生成工时费用归集单，工时费用归集引入结束！", accountOrgId, config.getString("number"));
						continue;
					} else {
						// Bills from every org and config are appended to one shared output list.
						getWorkHoursFeeContext().getPlanOutPutBills().addAll(workHoursFeeBill);
						getWorkHoursFeeContext().getCollectReport().logCheckDesc(String.format(ResManager.loadKDString(
								"归集配置方案【%1$s】- 归集数据【%2$s】条。", "WorkHoursFeeForSWAction_10", "macc-eca-mservice",
								new Object[0]), config.getString("number"), workHoursFeeBill.size()));

						refreshProgress(
								String.format(
										ResManager.loadKDString("归集配置方案【%s】的数据处理完成",
												"WorkHoursFeeForSWAction_11", "macc-eca-mservice", new Object[0]),
										config.getString("number")),
								5, 0, true);
					}

				} else {// 成本核算对象未获取到
					getWorkHoursFeeContext().getCollectReport().logTip(
							ResManager.loadKDString("提示", "WorkHoursFeeForSWAction_2", "macc-eca-mservice",
									new Object[0]),
							ResManager.loadKDString("生产成本核算对象失败，未获取到可用的成本核算对象，请检查。",
									"WorkHoursFeeForSWAction_8", "macc-eca-mservice", new Object[0]));
					return;
				}
			}
			// Reached only when the config loop finishes without the early return for missing cost
			// objects.
			refreshProgress(
					ResManager.loadKDString("服务工单法的数据处理完成", "WorkHoursFeeForSWAction_12",
							"macc-eca-mservice", new Object[0]), 7, 0, false);
		});

	}

	/**
	 * Builds the bills for one config. dealExistsManu first fills the change map, the voucher map
	 * and the existing bill numbers. Each source row is then filtered and either created from its
	 * target or merged into an existing bill. The returned list mixes new target bills with
	 * updated existing bills, and rows that are skipped or unchanged are left out.
	 */
	private List<DynamicObject> getWorkFeeBills(Long acctOrg, Long costAccountId, List<Long> costCenters,
			Map<DynamicObject, DynamicObject> srcAndTargetBillsMap,
			Map<String, Map<String, DynamicObject>> existCostObjectMap, TreeMap<String, String> collConfigRuleMappingMap,
			Map<String, String> configMappingMap) {
		List<DynamicObject> srcBills = new ArrayList<>(srcAndTargetBillsMap.keySet());
		Map<String, DynamicObject> changeWorkHoursFeeMap = new HashMap<>(16);
		List<DynamicObject> workFeeBills = new ArrayList<>(10);
		// 生成成本核算对象 如果已经生成了凭证 那么成本费用归集保持不变
		HashMap<Long, String> costCarryBillVoucher = new HashMap<>();
		// 是否存在已经生成的相同的单据编码的工时费用归集单 如果是这种 那么引入结束
		List<String> existBillNos = new ArrayList<>(10);
		// The returned set and changeWorkHoursFeeMap are looked up below with the id-entryId-sonid
		// key built for each row.
		Set<String> existsManu = dealExistsManu(acctOrg, costAccountId, costCenters, srcBills,
				configMappingMap.keySet(), changeWorkHoursFeeMap, costCarryBillVoucher, existBillNos);
		logger.info("已经存在的工时费用归集单:{}", existsManu);
		String sign = "-";
		int updNum = 0, addNum = 0;
		WorkHoursFeeContext context = getWorkHoursFeeContext();
		// The org's hour-expense dimensions are stored on the shared args before any row is
		// computed, replacing any list set for an earlier org.
		List<String> hourExpenseDimensions = SysParamHelper.getHourExpenseDimensions(acctOrg);
		context.getWorkHoursFeeArgs().setHourExpenses(hourExpenseDimensions);
		Map<String, DynamicObject> workHoursRateMap = context.getWorkHoursRateMap();
		// Created on each call, so a repeated row is caught only within one config, not across
		// configs.
		HashSet<String> idKeySet = new HashSet<String>();
		for (DynamicObject src : srcBills) {
			DynamicObject tar = srcAndTargetBillsMap.get(src);
			// Rows without a converted target bill are reported and skipped.
			if (tar == null) {
				context.getCollectReport().logTip(
						ResManager.loadKDString("提示", "WorkHoursFeeForSWAction_2", "macc-eca-mservice",
								new Object[0]),
						String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应转换的成本核算对象单据",
								"WorkHoursFeeForSWAction_13", "macc-eca-mservice", new Object[0]),
								src.getString("billno"), src.getString("entryseq")));
				continue;
			}

			Long costCenterId = getDyId(tar, "costcenter");
			if (CadEmptyUtils.isEmpty(costCenterId)) {
				context.getCollectReport().logTip(
						ResManager.loadKDString("提示", "WorkHoursFeeForSWAction_2", "macc-eca-mservice",
								new Object[0]),
						String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】没有找到对应的成本中心，引入结束",
								"WorkHoursFeeForSWAction_14", "macc-eca-mservice", new Object[0]),
								src.getString("billno"), src.getString("entryseq")));
				continue;
			}
			// Rows whose cost center is outside the org's service-work-order cost centers are
			// dropped without a tip.
			if (!costCenters.contains(costCenterId)) {
				continue;
			}

			// 每个源单的id和entryid确保数据的正常性
			Long sourceId = src.getLong("id"), sourceEntryId = src.getLong("entryId"),
					sonEntryId = src.getLong("sonid");
			// For example, id 100, entryId 200 and sonid 0 give the key "100-200-0". The first row
			// with a given key is kept, and later ones are reported as duplicates.
			String idAndEntryIdKey = sourceId + sign + sourceEntryId + sign + sonEntryId;
			if (!idKeySet.add(idAndEntryIdKey)) {
				context.getCollectReport().logTip(
						ResManager.loadKDString("提示", "WorkHoursFeeForSWAction_2", "macc-eca-mservice",
								new Object[0]),
						String.format(ResManager.loadKDString("源单【%1$s】行号【%2$s】数据重复，引入结束",
								"WorkHoursFeeForSWAction_15", "macc-eca-mservice", new Object[0]),
								src.getString("billno"), src.getString("entryseq")));
				continue;
			}
			boolean isNeedChangeData = changeWorkHoursFeeMap.containsKey(idAndEntryIdKey);
			// A row not already in existsManu is skipped when a bill with its source bill number
			// already exists.
			if (!existsManu.contains(idAndEntryIdKey) && existBillNos.contains(src.getString("billno"))) {
				logger.info("工单{}行号{}的已存在相同编号的工时费用归集单，该单引入结束！", src.getString("billno"), src.getString("entryseq"));
				continue;
			}
			if (!isNeedChangeData) {
				setValuePlanData(src, tar, context);
				String errorTips = calWorkHoursFee(src, null, tar, workHoursRateMap, context, existCostObjectMap,
						collConfigRuleMappingMap, costCarryBillVoucher);
				if (errorTips != null) {
					context.getCollectReport().logTip(
							ResManager.loadKDString("提示", "WorkHoursFeeForSWAction_2", "macc-eca-mservice",
									new Object[0]),
							errorTips);
					continue;
				}
				addNum++;
				// New rows count toward addNum, and the filled target itself is returned.
				workFeeBills.add(tar);
			} else {
				DynamicObject plan = changeWorkHoursFeeMap.get(idAndEntryIdKey);
				setValuePlanData(src, tar, context);
				String errorTips = calWorkHoursFee(src, null, tar, workHoursRateMap, context, existCostObjectMap,
						collConfigRuleMappingMap, costCarryBillVoucher);
				if (errorTips != null) {
					context.getCollectReport().logTip(
							ResManager.loadKDString("提示", "WorkHoursFeeForSWAction_2", "macc-eca-mservice",
									new Object[0]),
							errorTips);
					continue;
				}
				// The comparison runs after calWorkHoursFee has filled tar, so the computed values
				// are checked against the existing bill.
				Boolean isSame = compareIsExistSame(plan, tar);
				long workHourFeeId = plan.getLong("id");
				// An existing bill whose id has a cost carry-over voucher is never updated; a tip
				// only says whether the new data matches it.
				if (costCarryBillVoucher.keySet().contains(workHourFeeId)) {
					if (isSame) {
						context.getCollectReport().logTip(
								ResManager.loadKDString("提示", "WorkHoursFeeForSWAction_2", "macc-eca-mservice",
										new Object[0]),
								String.format(ResManager.loadKDString("单据编号%s已生成成本结转凭证，且数据未发生改变，该单引入结束！",
										"WorkHoursFeeForSWAction_16", "macc-eca-mservice", new Object[0]),
										plan.getString("billno")));
					} else {
						context.getCollectReport().logTip(
								ResManager.loadKDString("提示", "WorkHoursFeeForSWAction_2", "macc-eca-mservice",
										new Object[0]),
								String.format(ResManager.loadKDString("单据编号%s已生成成本结转凭证，业务单据存在不一致，请检查。",
										"WorkHoursFeeForSWAction_17", "macc-eca-mservice", new Object[0]),
										plan.getString("billno")));
					}
				} else {
					if (isSame) {
						context.getCollectReport().logTip(
								ResManager.loadKDString("提示", "WorkHoursFeeForSWAction_2", "macc-eca-mservice",
										new Object[0]),
								String.format(ResManager.loadKDString("单据编号%s数据未发生改变，该单引入结束！",
										"WorkHoursFeeForSWAction_18", "macc-eca-mservice", new Object[0]),
										plan.getString("billno")));
					} else {//相当于更新核算数据表中的信息
						// Only here is the existing plan changed. It is returned in place of tar,
						// so the caller receives the existing bill carrying the new data.
						updateData(plan, tar);
						updNum++;
						workFeeBills.add(plan);
					}
				}
			}

		}

		// Counts add to those already in the context, so the totals cover every config and org
		// processed in this run.
		getWorkHoursFeeContext().setAddNum(getWorkHoursFeeContext().getAddNum() + addNum);
		getWorkHoursFeeContext().setUpdateNum(getWorkHoursFeeContext().getUpdateNum() + updNum);
		logger.info("新增的工时费用归集单:{}", workFeeBills.size());
		return workFeeBills;
	}
}
