/*
 * Runs the collection-config transfer for each accounting org and merges the results into the
 * shared WorkHoursFeeContext. This fills the config source-to-target bill map and the mapping maps
 * that WorkHoursFeeForSWAction reads. Transfer messages are copied into the collect report.
 */
package kd.macc.eca.meservice.workhours;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.business.config.engine.CollConfigEngine;
import kd.macc.cad.business.config.engine.TransferResult;

public class WorkHoursFeeTransferAction extends BaseImportDataAction {

    @Override
    protected void doExecute() {
        String errorMsg = ResManager.loadKDString("配置方案转换错误", "WorkHoursFeeTransferAction_0", "macc-eca-mservice", new Object[0]);
        WorkHoursFeeContext context = getWorkHoursFeeContext();
        WorkHoursFeeArgs collectionArgs = context.getWorkHoursFeeArgs();
        Map<Long, Set<Long>> acctOrgCostCentersMap = context.getAcctOrgCostCentersMap();
        // 对每个核算组织的所有核算范围下的成本中心，均进行配置方案的转换
        acctOrgCostCentersMap.forEach((acctOrgId, costCenterIds) -> {
            // One engine is built per org over that org's cost centers for the eca_workhoursfee
            // entity, using the run's cost account, period and app number.
            CollConfigEngine configEngine = CollConfigEngine.buildEngine(acctOrgId, collectionArgs.getCostAccountId(), collectionArgs.getPeriodId(), null, costCenterIds.toArray(new Long[0]), "eca_workhoursfee", context.getAcctOrgObjRules(), collectionArgs.getAppNum());
            TransferResult transferResult = configEngine.getTargetDynamicObject(context.getCollectReport(), null, null);
            // 将每个核算组织的配置方案转换结果，放入上下文中
            context.getConfigSrcAndTargetBillsMap().putAll(transferResult.getConfigSrcAndTargetBillMap());
            context.getCollConfigMappingMap().putAll(transferResult.getCollConfigMappingMap());
            context.getCollConfigRuleMappingMap().putAll(transferResult.getCollConfigRuleMappingMap());
            // 转换过程中的报错信息
            Map<DynamicObject, List<Map<String, Object>>> configTransferResultMap = transferResult.getConfigTransferResultMap();
            for (Map.Entry<DynamicObject, List<Map<String, Object>>> configTransferResults : configTransferResultMap.entrySet()) {
                configTransferResults.getValue().forEach(errorMsgMap -> {
                    // Only the keys tip and err are used. Tips become report detail lines, and err
                    // values are logged as Throwables with the generic conversion message. Other
                    // keys are ignored.
                    for (Map.Entry<String, Object> err : errorMsgMap.entrySet()) {
                        String key = err.getKey();
                        if ("tip".equals(key)) {
                            context.getCollectReport().logReportDetail(err.getValue().toString());
                        } else if ("err".equals(key)) {
                            context.getCollectReport().logError((Throwable) err.getValue(), errorMsg);
                        }
                    }
                });
            }
        });
    }

}
