/*
 * Rejects a work hours rate record when another record in eca_workhoursrate has the same org, cost
 * account and cost center, and also the same trade, role and resource where the org's cost
 * parameters enable them. When the org enables effect by org, an expired record is rejected, and
 * only records valid now or with no dates count as conflicts. The bill numbers of conflicting
 * records are joined into one error per record. The filter list and the message builder are shared
 * by all records and reset for each one.
 */
package kd.macc.eca.opplugin.price;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.eca.common.enums.HourExpenseEnum;
import kd.macc.eca.common.helper.SysParamHelper;

/**
 * description: 工时费率核算组织、成本中心、成本账簿、行业、角色、资源唯一性校验 <br>
 */
public class WorkHoursRateEffectValidate extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		ArrayList<QFilter> qFilters = new ArrayList<>();
		// Read once, so every record in the batch is checked against the same instant.
		Date nowDate = new Date();
		StringBuilder tips = new StringBuilder();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject data = dataEntity.getDataEntity();

			Long orgId = data.getLong("org.id");
			Long costaccountId = data.getLong("costaccount.id");
			Long costcenterId = data.getLong("costcenter.id");
			Boolean enableEffectByOrg = SysParamHelper.getEnableEffectByOrg(orgId, "eca_workhoursrate");

			QFilter orgIdQf = new QFilter("org", "=", orgId);
			// Excludes the record being validated, so it is not reported as a conflict with
			// itself.
			QFilter idQf = new QFilter("id", "!=", data.getPkValue());
			// Both builders are reused across records; clearing here also discards filters left
			// over when an earlier record left the loop through continue.
			qFilters.clear();
			tips.setLength(0);
			qFilters.add(orgIdQf);
			qFilters.add(idQf);
			qFilters.add(new QFilter("costaccount", "=", costaccountId));
			qFilters.add(new QFilter("costcenter", "=", costcenterId));

			// 【成本参数】的值，根据核算组织的成本参数中的行业、角色、资源三个勾选情况，判断是否作为过滤条件
			// 行业
			Map<String, Boolean> hourExpenseInfo = SysParamHelper.getHourExpense(orgId);
			Boolean exist = hourExpenseInfo.get(HourExpenseEnum.TRADE.getValue());
			// A missing map entry is treated the same as an unchecked box.
			if (exist != null && exist) {
				DynamicObject trade = data.getDynamicObject("trade");
				if (trade == null) {
					this.addErrorMessage(dataEntity,
								ResManager.loadKDString("成本参数【工时费用维度】中勾选了行业,请填写行业。", "WorkHoursRateEffectValidate_0",
										"macc-eca"));
					// Skips the duplicate query for this record, because its dimension key is
					// incomplete; the remaining dimensions are not checked either.
					continue;
				}
				qFilters.add(new QFilter("trade", "=", trade.getPkValue()));
			} else {
				// With this dimension not enabled, only records whose trade id is 0 match.
				qFilters.add(new QFilter("trade", "=", 0L));
			}
			// 角色
			exist = hourExpenseInfo.get(HourExpenseEnum.ROLE.getValue());
			if (exist != null && exist) {
				DynamicObject role = data.getDynamicObject("role");
				if (role == null) {
					this.addErrorMessage(dataEntity,
								ResManager.loadKDString("成本参数【工时费用维度】中勾选了角色,请填写角色。", "WorkHoursRateEffectValidate_1",
										"macc-eca"));
					continue;
				}
				qFilters.add(new QFilter("role", "=", role.getPkValue()));
			} else {
				qFilters.add(new QFilter("role", "=", " "));
			}
			// 资源
			exist = hourExpenseInfo.get(HourExpenseEnum.RESOURCE.getValue());
			if (exist != null && exist) {
				DynamicObject resource = data.getDynamicObject("resource");
				if (resource == null) {
					this.addErrorMessage(dataEntity,
								ResManager.loadKDString("成本参数【工时费用维度】中勾选了资源,请填写资源。", "WorkHoursRateEffectValidate_2",
										"macc-eca"));
					continue;
				}
				qFilters.add(new QFilter("resource", "=", resource.getPkValue()));
			} else {
				qFilters.add(new QFilter("resource", "=", 0L));
			}

			if(Boolean.TRUE.equals(enableEffectByOrg)){
				Date effectDate = data.getDate("effectdate");
				Date expDate = data.getDate("expdate");

				// Only a record with both dates set can be expired; for example, an expdate equal
				// to now already counts as expired, and no conflict query is run for that record.
				if(effectDate != null && expDate != null && (expDate.compareTo(nowDate) <= 0)){
					this.addErrorMessage(
							dataEntity,
							String.format(
									ResManager.loadKDString("单据编号为%s的数据已失效无法进行操作",
											"WorkHoursRateEffectValidate_3", "macc-eca"), data.getString("billno")));
					continue;
				}

				QFilter dateQFilter = new QFilter("effectdate", "<=", nowDate).and(new QFilter("expdate", ">=", nowDate));
				QFilter nullDateQFilter = new QFilter("effectdate", "is null", null).and(new QFilter("expdate", "is null", null));
				// Matches records whose period contains now, inclusive at both ends, or whose two
				// dates are both null; a record with only one date set matches neither branch.
				qFilters.add(dateQFilter.or(nullDateQFilter));
			}

			try (DataSet dataSet = QueryServiceHelper.queryDataSet("", "eca_workhoursrate", "billno", qFilters.toArray(new QFilter[0]), null)) {
				while (dataSet.hasNext()) {
					Row row = dataSet.next();
					tips.append(row.getString("billno")).append('，');
				}
			}
			int length = tips.length();
			// Each bill number adds at least two characters; for rows A and B, the text A，B， is
			// trimmed to A，B before it is reported.
			if (length > 1) {
				tips.setLength(length - 1);
				this.addErrorMessage(
						dataEntity,
						String.format(
								ResManager.loadKDString("核算组织，成本中心，成本账簿，行业，角色，资源 相同的单据编号为%s的数据已经生效,请检查数据",
										"WorkHoursRateEffectValidate_5", "macc-eca"), tips.toString()));
			}
		}

	}

}
