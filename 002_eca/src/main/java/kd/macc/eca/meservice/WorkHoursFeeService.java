package kd.macc.eca.meservice;

import java.util.Map;

import kd.macc.eca.meservice.workhours.WorkHoursFeeArgs;

/**
 * The work-hours fee import service, registered with ServiceFactory as "WorkHoursFeeService".
 */
public interface WorkHoursFeeService {

    /** Imports work-hours fee bills and returns the response info (type, msg, successQty, ...). */
    Map<String, String> importWorkHoursFee(WorkHoursFeeArgs args);
}
