/*
 * Checks work-hours fee bills before save and adds error messages to each bill instead of
 * throwing. Each bill first goes through the required header fields in a fixed order and stops at
 * the first one that is missing. Next come the dimension fields that the organization's
 * hour-expense parameters mark as required. Then the bill's period is checked against the cost
 * account's current period. Last come the detail entries, where each row needs an amount. getDyId
 * turns a reference field, loaded either as an object or as a raw id, into a Long for these
 * checks.
 */
package kd.macc.eca.opplugin.feealloc;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.eca.common.enums.HourExpenseEnum;
import kd.macc.eca.common.helper.SysParamHelper;

public class WorkHoursFeeSaveValidate extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject data = extendedDataEntity.getDataEntity();
            // getDyId gives 0L rather than null for an unset field, so the emptiness checks below
            // receive a number.
            Long orgId = getDyId(data, "org");
            Long costaccountId = getDyId(data, "costaccount");
            Long costcenterId = getDyId(data, "costcenter");
            Long periodId = getDyId(data, "period");
            // Each missing header field ends this bill's checks with continue. Only the first gap
            // in the order org, cost account, cost center, period, report date, booking date is
            // reported.
            if (CadEmptyUtils.isEmpty(orgId)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写核算组织", "WorkHoursFeeSaveValidate_0", "macc-eca", new Object[0]));
                continue;
            }
            if (CadEmptyUtils.isEmpty(costaccountId)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写成本账簿", "WorkHoursFeeSaveValidate_1", "macc-eca", new Object[0]));
                continue;
            }
            if (CadEmptyUtils.isEmpty(costcenterId)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写成本中心", "WorkHoursFeeSaveValidate_2", "macc-eca", new Object[0]));
                continue;
            }
            if (CadEmptyUtils.isEmpty(periodId)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写期间字段,并检查当前账簿是否维护当前期间。", "WorkHoursFeeSaveValidate_3", "macc-eca", new Object[0]));
                continue;
            }
            if (data.get("bizdate") == null) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写汇报时间。", "WorkHoursFeeSaveValidate_4", "macc-eca", new Object[0]));
                continue;
            }
            if (data.get("bookdate") == null) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写记账日期。", "WorkHoursFeeSaveValidate_5", "macc-eca", new Object[0]));
                continue;
            }
            // 当前单据要进行维度字段的必填校验
            Map<String, Boolean> hourExpenseInfo = SysParamHelper.getHourExpense(orgId);
            // The map is keyed by HourExpenseEnum values, and a missing key or false leaves that
            // dimension optional. These three checks do not continue, so one bill can collect
            // several dimension errors and still go on to the period check.
            Boolean exist = hourExpenseInfo.get(HourExpenseEnum.TRADE.getValue());
            if (exist != null && exist) {
                Object trade = data.get("trade");
                if (trade == null) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("成本参数【工时费用维度】中勾选了行业,请填写行业。", "WorkHoursFeeSaveValidate_6", "macc-eca", new Object[0]));
                }
            }
            exist = hourExpenseInfo.get(HourExpenseEnum.ROLE.getValue());
            if (exist != null && exist) {
                Object role = data.get("role");
                if (role == null) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("成本参数【工时费用维度】中勾选了角色,请填写角色。", "WorkHoursFeeSaveValidate_7", "macc-eca", new Object[0]));
                }
            }
            exist = hourExpenseInfo.get(HourExpenseEnum.RESOURCE.getValue());
            if (exist != null && exist) {
                Object resource = data.get("resource");
                if (resource == null) {
                    this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("成本参数【工时费用维度】中勾选了资源,请填写资源。", "WorkHoursFeeSaveValidate_8", "macc-eca", new Object[0]));
                }
            }
            // costaccountId is already known to be non-empty here. A bill whose period differs
            // from the account's current one gets an error and skips the entry checks.
            DynamicObject currentperiod = PeriodHelper.getCurrentPeriod(costaccountId);
            if(currentperiod == null){
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("未找到账簿的当前期间，检查当前账簿是否维护当前期间。", "WorkHoursFeeSaveValidate_9", "macc-eca", new Object[0]));
                continue;
            }
            if(Long.compare(currentperiod.getLong("id"),periodId) != 0){
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("该数据的期间不是当前期间，只允许查看，不能修改", "WorkHoursFeeSaveValidate_10", "macc-eca", new Object[0]));
                continue;
            }
            DynamicObjectCollection entryentity = data.getDynamicObjectCollection("entryentity");
            // An empty entry collection is reported here. The row loop below then adds nothing
            // more.
            if (CadEmptyUtils.isEmpty(entryentity)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写明细信息分录数据。", "WorkHoursFeeSaveValidate_11", "macc-eca", new Object[0]));
            }
            // i counts rows from 1 for the message. For example, a third row with no amount adds
            // an error that names row 3.
            int i = 1;
            for (DynamicObject entry : entryentity) {
                BigDecimal amount = entry.getBigDecimal("amount");
                // Each row whose amount CadEmptyUtils treats as empty adds its own message, so
                // several rows can be reported for one bill.
                if(CadEmptyUtils.isEmpty(amount)){
                    this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("请填写明细信息分录第%s行金额。", "WorkHoursFeeSaveValidate_12", "macc-eca", new Object[0]),i));
                }
                i++;
            }
        }

    }

    /*
     * 获取基础资料ID
     */
    private Long getDyId(DynamicObject dy, String fieldName) {
        // A reference field can hold either the loaded object, whose primary key is taken, or a
        // bare Long id. Null or any other type gives 0L.
        Object value = dy.get(fieldName);
        if (value instanceof DynamicObject) {
            return (Long) ((DynamicObject) value).getPkValue();
        } else if (value instanceof Long) {
            return (Long) value;
        }
        return 0L;
    }

}
