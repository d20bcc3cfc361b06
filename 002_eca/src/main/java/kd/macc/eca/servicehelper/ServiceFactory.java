/*
 * Resolves a service implementation from a short registered name and returns its singleton from
 * TypesContainer. The Class overload uses the class's simple name as that key.
 */
package kd.macc.eca.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {

    /**
     * Only "WorkHoursFeeService" is registered, and any other name throws a RuntimeException.
     */
    private static Map<String, String> serviceMap = new HashMap<>();

    static {
        serviceMap.put("WorkHoursFeeService", "kd.macc.eca.meservice.WorkHoursFeeServiceImpl");
    }

    public static Object getService(final String serviceName) {
        final String className = serviceMap.get(serviceName);
        if (className == null) {
            throw new RuntimeException(
                    String.format(ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "macc-cad-servicehelper"), serviceName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(final Class<T> clazz) {
        // The package is ignored. The result is cast unchecked, so a type mismatch surfaces in the
        // caller.
        return (T)getService(clazz.getSimpleName());
    }

}
