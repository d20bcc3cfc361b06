/*
 * Guards and carries out the un-audit of work-hours fee bills. The validator added in
 * onAddValidators requires a cost account and a period, and the period must be the account's
 * current one. It also rejects a bill when a cost carry-forward bill (eca_costcarrybill) with a
 * voucher number points to it. beginOperationTransaction then deletes each eca_costcarrybill whose
 * srcbillid is one of the bills being un-audited, so the check and the deletion are linked through
 * srcbillid. getPropertys and getEntryPropertys read field names from entity metadata.
 */
package kd.macc.eca.opplugin.feealloc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;

/**
 * 工时费用-反审核
 */
public class WorkHoursFeeUnAuditOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        // Adds header fields to load. The validator reads costaccount, period and billno, and
        // billno appears in its messages.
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
                    // billno is read first so that the period message and the voucher message can
                    // name the bill.
                    String billno = data.getString("billno");
                    if (costaccount == null) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写成本账簿", "WorkHoursFeeUnAuditOpPlugin_0", "macc-eca", new Object[0]));
                        continue;
                    }
                    if (period == null) {
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("请填写期间字段,并检查当前账簿是否维护当前期间。", "WorkHoursFeeUnAuditOpPlugin_1", "macc-eca", new Object[0]));
                        continue;
                    }
                    // This follows the same rule as the delete and save checks: only an exact id
                    // match with the account's current period passes.
                    DynamicObject currentperiod = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
                    if(currentperiod == null){
                        this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("未找到账簿的当前期间，检查当前账簿是否维护当前期间。", "WorkHoursFeeUnAuditOpPlugin_2", "macc-eca", new Object[0]));
                        continue;
                    }
                    if(Long.compare(currentperiod.getLong("id"),period.getLong("id")) != 0){
                        this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("单据编号【%s】数据的期间不是当前期间，只允许查看，不能修改", "WorkHoursFeeUnAuditOpPlugin_3", "macc-eca", new Object[0]), billno));
                        continue;
                    }
                    // 校验对应的成本结转单是否已经生成凭证，是的话不能反审核
                    long id = data.getLong("id");
                    QFilter sourceIdQf = new QFilter("srcbillid", "=", id);
                    QFilter vouchernumQf = new QFilter("vouchernum", "!=", " ");
                    boolean exists = QueryServiceHelper.exists("eca_costcarrybill", new QFilter[] {sourceIdQf,vouchernumQf});
                    // No continue follows because this is the last check for the bill.
                    if(exists){
                        this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("单据编号【%s】数据的d成本结转单已经生成凭证，无法反审核。", "WorkHoursFeeUnAuditOpPlugin_4", "macc-eca", new Object[0]), billno));
                    }
                }
            }
        });
    }
    /**
     * 事务开启时删除由这些单据生成的成本结转单
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Collects the ids of the bills in this operation. A null array returns without deleting
        // anything.
        ArrayList<Long> idList = new ArrayList<>();
        DynamicObject[] dataEntities = e.getDataEntities();
        if(dataEntities == null){
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            idList.add(dataEntity.getLong("id"));
        }
        // One delete with an in filter covers all the bills. For example, ids 10 and 11 remove
        // every carry-forward bill whose srcbillid is 10 or 11.
        if(idList.size() > 0){
            QFilter qFilter = new QFilter("srcbillid", "in", idList);
            DeleteServiceHelper.delete("eca_costcarrybill", new QFilter[] {qFilter});
        }
    }
    /**
     * 获取实体元数据字段属性名
     */
    private Set<String> getPropertys(String entityName) {
        // Returns the key set of the entity's field map from the metadata cache, which holds its
        // field property names.
        return EntityMetadataCache.getDataEntityType(entityName).getFields().keySet();
    }

    /**
     * 获取实体分录元数据字段属性名
     */
    private Set<String> getEntryPropertys(String entityName, String entry) {
        Set<String> fieldNames = new HashSet<>();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        // Filter fields carry full names that begin with the entry's key, and these are used to
        // find the fields that sit under the given entry.
        List<FilterField> filterFields = new EntityTypeUtil().getFilterFields(entityType);
        for (FilterField filterField : filterFields) {
            if (filterField.getFullFieldName().startsWith(entry)) {
                String fieldName = filterField.getFieldName();
                // Keeps only the part before the first dot, so a name such as material.number is
                // stored as material. The set drops duplicates.
                fieldNames.add(fieldName.contains(".") ? fieldName.substring(0, fieldName.indexOf(".")) : fieldName);
            }
        }
        return fieldNames;
    }
}
