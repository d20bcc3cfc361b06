package kd.macc.cad.business.config.engine;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the maker's cost-accounting library: what the collection config engine made. Per
 * scheme: its source rows to their new target bills, its field mapping (target field to source
 * field), its cost object rule mapping (cost object field to target field), and its problems, each
 * a map holding a "tip" text or an "err" Throwable.
 */
public class TransferResult {

    private final Map<DynamicObject, Map<DynamicObject, DynamicObject>> configSrcAndTargetBillMap = new LinkedHashMap<>();
    private final Map<Long, Map<String, String>> collConfigMappingMap = new LinkedHashMap<>();
    private final Map<Long, Map<String, String>> collConfigRuleMappingMap = new LinkedHashMap<>();
    private final Map<DynamicObject, List<Map<String, Object>>> configTransferResultMap = new LinkedHashMap<>();

    public Map<DynamicObject, Map<DynamicObject, DynamicObject>> getConfigSrcAndTargetBillMap() {
        return configSrcAndTargetBillMap;
    }

    public Map<Long, Map<String, String>> getCollConfigMappingMap() {
        return collConfigMappingMap;
    }

    public Map<Long, Map<String, String>> getCollConfigRuleMappingMap() {
        return collConfigRuleMappingMap;
    }

    public Map<DynamicObject, List<Map<String, Object>>> getConfigTransferResultMap() {
        return configTransferResultMap;
    }
}
