package kd.macc.cad.business.config.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.macc.cad.common.helper.CostObjectHelper;
import kd.macc.cad.common.report.CollectReport;

/**
 * Stand-in for the maker's cost-accounting library: turns source rows into new target bills by an
 * org's collection config schemes in the stand-in store. A scheme (cad_collconfig) has a number,
 * org, targetbill (entity name), sourcebill (number: the source entity; name), calmethod,
 * costcalcdimension and fieldmap "targetfield=sourcefield,...". Its source rows are those whose
 * field mapped onto costcenter holds one of the given cost centers. The schemes, the source rows
 * and the cost objects hold for every cost account, period and app.
 */
public class CollConfigEngine {

    private final Long acctOrgId;
    private final QFilter srcFilter;
    private final Long[] costCenterIds;
    private final String targetEntity;
    private final Map<Long, List<DynamicObject>> acctOrgObjRules;

    private CollConfigEngine(Long acctOrgId, QFilter srcFilter, Long[] costCenterIds, String targetEntity, Map<Long, List<DynamicObject>> acctOrgObjRules) {
        this.acctOrgId = acctOrgId;
        this.srcFilter = srcFilter;
        this.costCenterIds = costCenterIds;
        this.targetEntity = targetEntity;
        this.acctOrgObjRules = acctOrgObjRules;
    }

    /**
     * An engine for the org's schemes of the target entity. srcFilter, when not null, further
     * limits the source rows; acctOrgObjRules holds each org's cost object rules.
     */
    public static CollConfigEngine buildEngine(Long acctOrgId, Long costAccountId, Long periodId, QFilter srcFilter, Long[] costCenterIds, String targetEntity, Map<Long, List<DynamicObject>> acctOrgObjRules, String appNum) {
        return new CollConfigEngine(acctOrgId, srcFilter, costCenterIds, targetEntity, acctOrgObjRules);
    }

    /**
     * Maps each scheme's source rows onto new target bills. Each scheme is handed on as a copy
     * that holds, as costobjectrule, the org's rule of its costcalcdimension. A scheme without
     * source rows gives a tip, one that fails gives its exception as err. configFilter and
     * srcFilter, when not null, further limit the schemes and the source rows. Problems go into the
     * result, not into the report.
     */
    public TransferResult getTargetDynamicObject(CollectReport report, QFilter configFilter, QFilter srcFilter) {
        TransferResult result = new TransferResult();
        QFilter[] configFilters = { new QFilter("org", "=", acctOrgId), new QFilter("targetbill", "=", targetEntity), configFilter };
        for (DynamicObject stored : DataStore.find("cad_collconfig", configFilters)) {
            DynamicObject config = new DynamicObject("cad_collconfig");
            config.getValues().putAll(stored.getValues());
            for (DynamicObject rule : acctOrgObjRules.getOrDefault(acctOrgId, Collections.emptyList())) {
                if (rule.getLong("costcalcdimension") == config.getLong("costcalcdimension")) {
                    config.set("costobjectrule", rule);
                }
            }
            List<Map<String, Object>> problems = new ArrayList<>();
            result.getConfigTransferResultMap().put(config, problems);
            try {
                Map<String, String> mapping = new LinkedHashMap<>();
                for (String pair : config.getString("fieldmap").split(",")) {
                    String[] fields = pair.split("=");
                    mapping.put(fields[0].trim(), fields[1].trim());
                }
                QFilter[] srcFilters = { new QFilter(mapping.get("costcenter"), "in", costCenterIds), this.srcFilter, srcFilter };
                Map<DynamicObject, DynamicObject> srcAndTargetBills = new LinkedHashMap<>();
                for (DynamicObject src : DataStore.find(config.getString("sourcebill.number"), srcFilters)) {
                    DynamicObject target = new DynamicObject(targetEntity);
                    mapping.forEach((targetField, srcField) -> target.set(targetField, src.get(srcField)));
                    srcAndTargetBills.put(src, target);
                }
                if (srcAndTargetBills.isEmpty()) {
                    problems.add(Collections.singletonMap("tip", String.format("归集配置方案【%s】没有查询到%s的数据", config.getString("number"), config.getString("sourcebill.name"))));
                    continue;
                }
                result.getConfigSrcAndTargetBillMap().put(config, srcAndTargetBills);
                result.getCollConfigMappingMap().put(config.getLong("id"), mapping);
                result.getCollConfigRuleMappingMap().put(config.getLong("id"), CostObjectHelper.getCollConfigRuleMappingMap(config, Boolean.TRUE));
            } catch (RuntimeException e) {
                problems.add(Collections.singletonMap("err", e));
            }
        }
        return result;
    }
}
