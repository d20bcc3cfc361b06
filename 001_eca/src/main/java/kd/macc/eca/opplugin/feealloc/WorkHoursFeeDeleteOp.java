/*
 * Blocks deletion of work-hours fee bills whose period is not the cost account's current period.
 * onPreparePropertys asks the platform to load the header fields. The validator added in
 * onAddValidators reads each bill's cost account and period and looks up the account's current
 * period through PeriodHelper. It adds an error when no current period is found or when the two
 * period ids differ.
 */
package kd.macc.eca.opplugin.feealloc;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * 工时费用-删除
 */
public class WorkHoursFeeDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        // Adds header fields to load for the operation. Only costaccount and period are read by
        // the validator below; the other fields are loaded but not read in this file.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("org");
        fieldKeys.add("costaccount");
        fieldKeys.add("period");

        fieldKeys.add("costcenter");
        fieldKeys.add("role");
        fieldKeys.add("resource");
        fieldKeys.add("trade");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject data = extendedDataEntity.getDataEntity();
                    DynamicObject costaccount = data.getDynamicObject("costaccount");
                    DynamicObject period = data.getDynamicObject("period");
                    // A bill missing either field is skipped without an error, so this check never
                    // blocks its deletion.
                    if(costaccount == null || period == null){
                        continue;
                    }
                    DynamicObject currentperiod = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
                    if(currentperiod == null){
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("未找到账簿的当前期间，检查当前账簿是否维护当前期间。", "WorkHoursFeeDeleteOp_0", "macc-eca", new Object[0]));
                        continue;
                    }
                    // Only an exact id match passes. For example, a current period id of 5 and a
                    // bill period id of 4 adds the error.
                    if(Long.compare(currentperiod.getLong("id"),period.getLong("id")) != 0){
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("该数据的期间不是当前期间，只允许查看，不能修改", "WorkHoursFeeDeleteOp_1", "macc-eca", new Object[0]));
                        continue;
                    }
                }
            }
        });
    }
}
