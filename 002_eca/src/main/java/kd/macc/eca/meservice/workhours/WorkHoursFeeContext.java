package kd.macc.eca.meservice.workhours;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.macc.cad.common.report.CollectReport;

/**
 * What the actions of one work-hours fee import share: the args; each org's cost centers, also per
 * calc method (key: org id followed by the calc method value); the cost-calc dimension to cost
 * object rule number map and each org's cost object rules; each scheme's source rows to target
 * bills and its two mappings (by scheme id); the rates by rate key; and the planned output bills,
 * the counts, the response info and the collect report.
 */
public class WorkHoursFeeContext {

    private final WorkHoursFeeArgs workHoursFeeArgs;
    private final Map<Long, Set<Long>> acctOrgCostCentersMap = new LinkedHashMap<>();
    private final Map<String, List<Long>> acctOrgCalmethodCostCenters = new HashMap<>();
    private final Map<Long, String> dimensionAndRuleMap = new HashMap<>();
    private final Map<Long, List<DynamicObject>> acctOrgObjRules = new HashMap<>();
    private final Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillsMap = new LinkedHashMap<>();
    private final Map<Long, Map<String, String>> collConfigMappingMap = new HashMap<>();
    private final Map<Long, Map<String, String>> collConfigRuleMappingMap = new HashMap<>();
    private final Map<String, DynamicObject> workHoursRateMap = new HashMap<>();
    private final List<DynamicObject> planOutPutBills = new ArrayList<>();
    private final Map<String, String> responseInfo = new LinkedHashMap<>();
    private final CollectReport collectReport = new CollectReport();
    private int addNum;
    private int updateNum;
    private int delNum;

    public WorkHoursFeeContext(WorkHoursFeeArgs workHoursFeeArgs) {
        this.workHoursFeeArgs = workHoursFeeArgs;
    }

    public WorkHoursFeeArgs getWorkHoursFeeArgs() {
        return workHoursFeeArgs;
    }

    public Map<Long, Set<Long>> getAcctOrgCostCentersMap() {
        return acctOrgCostCentersMap;
    }

    public Map<String, List<Long>> getAcctOrgCalmethodCostCenters() {
        return acctOrgCalmethodCostCenters;
    }

    public Map<Long, String> getDimensionAndRuleMap() {
        return dimensionAndRuleMap;
    }

    public Map<Long, List<DynamicObject>> getAcctOrgObjRules() {
        return acctOrgObjRules;
    }

    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillsMap() {
        return configSrcAndTargetBillsMap;
    }

    public Map<Long, Map<String, String>> getCollConfigMappingMap() {
        return collConfigMappingMap;
    }

    public Map<Long, Map<String, String>> getCollConfigRuleMappingMap() {
        return collConfigRuleMappingMap;
    }

    public Map<String, DynamicObject> getWorkHoursRateMap() {
        return workHoursRateMap;
    }

    public List<DynamicObject> getPlanOutPutBills() {
        return planOutPutBills;
    }

    public Map<String, String> getResponseInfo() {
        return responseInfo;
    }

    public CollectReport getCollectReport() {
        return collectReport;
    }

    public int getAddNum() {
        return addNum;
    }

    public void setAddNum(int addNum) {
        this.addNum = addNum;
    }

    public int getUpdateNum() {
        return updateNum;
    }

    public void setUpdateNum(int updateNum) {
        this.updateNum = updateNum;
    }

    public int getDelNum() {
        return delNum;
    }
}
