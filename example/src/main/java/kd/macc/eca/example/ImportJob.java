package kd.macc.eca.example;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DataStore;
import kd.macc.eca.meservice.WorkHoursFeeService;
import kd.macc.eca.meservice.workhours.WorkHoursFeeArgs;
import kd.macc.eca.servicehelper.ServiceFactory;

/**
 * The import job: runs the work-hours fee import service, got through ServiceFactory. Args:
 * ORG_ID COST_ACCOUNT_ID PERIOD_ID [COST_CENTER_ID...] (no cost center: all the org's). Prints the
 * result map, the collect report's lines and the org's eca_workhoursfee bills then in the store.
 */
public class ImportJob {

    public static void run(List<String> args) {
        List<Long> ids = Example.ids(args);
        WorkHoursFeeArgs feeArgs = new WorkHoursFeeArgs(ids.subList(0, 1), ids.subList(3, ids.size()), ids.get(1), ids.get(2), "eca");
        WorkHoursFeeService service = ServiceFactory.getService(WorkHoursFeeService.class);
        System.out.println("result: " + service.importWorkHoursFee(feeArgs));
        System.out.println("collect report:");
        List<DynamicObject> reports = DataStore.rows("cad_collectreport");
        reports.get(reports.size() - 1).getDynamicObjectCollection("entryentity").forEach(line -> System.out.println("  " + line.getString("line")));
        System.out.println("eca_workhoursfee bills of org " + ids.get(0) + ":");
        DataStore.find("eca_workhoursfee", new QFilter[] { new QFilter("org", "=", ids.get(0)) }).forEach(bill -> System.out.println("  " + bill));
    }
}
