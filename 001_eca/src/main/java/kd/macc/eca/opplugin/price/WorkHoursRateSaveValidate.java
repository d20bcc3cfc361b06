/*
 * When a work hours rate record is saved, requires an org, then a cost account, then each of
 * trade, role and resource that the org's cost parameters enable. The org and cost account checks
 * are exclusive, so a missing org reports only that error. Dimensions are checked only once both
 * the org and the cost account are present. The three dimension errors are independent, and all of
 * them can be added to the same record.
 */
package kd.macc.eca.opplugin.price;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.eca.common.enums.HourExpenseEnum;
import kd.macc.eca.common.helper.SysParamHelper;

/**
 * description: 工时费率核算组织、成本账簿、行业、角色、资源必填校验 <br>
 */
public class WorkHoursRateSaveValidate extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject data = dataEntity.getDataEntity();
            DynamicObject org = data.getDynamicObject("org");
            DynamicObject costaccount = data.getDynamicObject("costaccount");
            // The else-if chain stops at the first missing header field, so the cost parameter
            // lookup below always has an org id.
            if (org == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写核算组织", "WorkHoursRateSaveValidate_0", "macc-eca"));
            } else if (costaccount == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写成本账簿", "WorkHoursRateSaveValidate_1", "macc-eca"));
            } else {
                // Cost parameters are looked up for each record by its org, so records from
                // different orgs in one batch may need different dimensions.
                long orgId = org.getLong("id");
                //成本参数【工时费用维度】启用了行业，行业必填
                Map<String, Boolean> hourExpenseInfo = SysParamHelper.getHourExpense(orgId);
                Boolean exist = hourExpenseInfo.get(HourExpenseEnum.TRADE.getValue());
                // A null entry in the parameter map is treated like an unchecked box.
                if (exist != null && exist) {
                    // Only presence is checked here; the value's id is not used in this validator.
                    Object trade = data.get("trade");
                    if (trade == null) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("成本参数【工时费用维度】中勾选了行业,请填写行业。", "WorkHoursRateSaveValidate_2", "macc-eca"));
                    }
                }
                //成本参数【工时费用维度】启用了角色，角色必填
                exist = hourExpenseInfo.get(HourExpenseEnum.ROLE.getValue());
                if (exist != null && exist) {
                    Object role = data.get("role");
                    if (role == null) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("成本参数【工时费用维度】中勾选了角色,请填写角色。", "WorkHoursRateSaveValidate_3", "macc-eca"));
                    }
                }
                //成本参数【工时费用维度】启用了资源，资源必填
                exist = hourExpenseInfo.get(HourExpenseEnum.RESOURCE.getValue());
                // This check is not nested inside the earlier ones, so a record missing trade and
                // role still gets its resource error too.
                if (exist != null && exist) {
                    Object resource = data.get("resource");
                    if (resource == null) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("成本参数【工时费用维度】中勾选了资源,请填写资源。", "WorkHoursRateSaveValidate_4", "macc-eca"));
                    }
                }
            }
        }
    }
}
