package kd.macc.eca.meservice.workhours;

import java.util.ArrayList;
import java.util.List;

/**
 * The arguments of a work-hours fee import: the cost account, period and app number, the orgs to
 * import and their cost centers to import (none: all of them), and the hour-expense dimensions
 * that the actions set for the org in hand.
 */
public class WorkHoursFeeArgs {

    private final List<Long> orgIds;
    private final List<Long> costCenterIds;
    private final Long costAccountId;
    private final Long periodId;
    private final String appNum;
    private List<String> hourExpenses = new ArrayList<>();

    public WorkHoursFeeArgs(List<Long> orgIds, List<Long> costCenterIds, Long costAccountId, Long periodId, String appNum) {
        this.orgIds = orgIds;
        this.costCenterIds = costCenterIds;
        this.costAccountId = costAccountId;
        this.periodId = periodId;
        this.appNum = appNum;
    }

    public List<Long> getOrgIds() {
        return orgIds;
    }

    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public String getAppNum() {
        return appNum;
    }

    public List<String> getHourExpenses() {
        return hourExpenses;
    }

    public void setHourExpenses(List<String> hourExpenses) {
        this.hourExpenses = hourExpenses;
    }
}
