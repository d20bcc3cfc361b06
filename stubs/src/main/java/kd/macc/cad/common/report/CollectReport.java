package kd.macc.cad.common.report;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;

/**
 * Stand-in for the maker's cost-accounting library: the report of one collection run. It is a row
 * of cad_collectreport in the stand-in store, added when the report is made: id, error (true once
 * a tip or an error is logged) and entryentity, one entry per line, its field line being
 * "detail: ...", "check: ...", "tip: TITLE - ..." or "error: TITLE - EXCEPTION", and the cost
 * centers of each calc method: cucostcenters, spcostcenters, swcostcenters.
 */
public class CollectReport {

    private final DynamicObject row = new DynamicObject("cad_collectreport");

    public CollectReport() {
        row.set("id", DataStore.nextId());
        row.set("error", false);
        DataStore.rows("cad_collectreport").add(row);
    }

    public long getId() {
        return row.getLong("id");
    }

    public boolean isError() {
        return (Boolean) row.get("error");
    }

    public void logReportDetail(String text) {
        addLine("detail: " + text);
    }

    public void logCheckDesc(String text) {
        addLine("check: " + text);
    }

    public void logTip(String title, String text) {
        row.set("error", true);
        addLine("tip: " + title + " - " + text);
    }

    public void logError(Throwable error, String title) {
        row.set("error", true);
        addLine("error: " + title + " - " + error);
    }

    public void setCuCostCenters(List<Long> cuCostCenters) {
        row.set("cucostcenters", cuCostCenters);
    }

    public void setSpCostCenters(List<Long> spCostCenters) {
        row.set("spcostcenters", spCostCenters);
    }

    public void setSwCostCenters(List<Long> swCostCenters) {
        row.set("swcostcenters", swCostCenters);
    }

    private void addLine(String line) {
        DynamicObject entry = new DynamicObject("entryentity");
        entry.set("line", line);
        row.getDynamicObjectCollection("entryentity").add(entry);
    }
}
