package kd.macc.eca.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SearchClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.macc.eca.formplugin.costcarry.CostCarryListPlugin;

/**
 * The host's list page of cost carry bills, driving the list plug-in. Args: ORG_ID COST_ACCOUNT_ID
 * PERIOD_ID [CARRY_BILL_ID...]. It opens the list, searches the org, cost account and period, runs
 * track-up on the carry bills given and opens the first of them.
 */
public class ListJob {

    private static final String[] FIELDS = { "org.name", "costaccount.name", "period.name" };

    final CostCarryListPlugin plugin = new CostCarryListPlugin();
    final ListView view;
    final List<FilterColumn> columns = new ArrayList<>();
    final SetFilterEvent filterEvent = new SetFilterEvent();
    private final FilterContainerInitArgs initArgs = new FilterContainerInitArgs(new FilterContainerInitEvent(columns));

    public static void run(List<String> args) {
        ListJob page = new ListJob();
        System.out.println("Open list, order by " + page.filterEvent.getOrderBy());
        page.printFilters();
        System.out.println("Search org " + args.get(0) + ", cost account " + args.get(1) + ", period " + args.get(2));
        System.out.println("  submitted " + page.search(args.get(0), args.get(1), args.get(2)).get("customfilter"));
        page.printFilters();
        List<Long> ids = Example.ids(args.subList(3, args.size()));
        System.out.println("Track-up on " + ids);
        page.trackUp(ids);
        page.printShown();
        if (!ids.isEmpty()) {
            System.out.println("Open bill " + ids.get(0) + ": status " + page.showBill());
        }
    }

    /**
     * Opens the list page (app "eca", not a look-up) as the host does: registerListener, setFilter,
     * then the filter container init with the three common filter columns.
     */
    ListJob() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setAppId("eca");
        parameter.setLookUp(false);
        view = new ListView("eca_costcarrybill", parameter);
        plugin.setView(view);
        for (String field : FIELDS) {
            columns.add(new CommonFilterColumn(field));
        }
        plugin.registerListener(new EventObject(view));
        plugin.setFilter(filterEvent);
        plugin.filterContainerInit(initArgs);
    }

    /**
     * The user picks the values in the columns, and the host refreshes the filter container with
     * the picks. Then it fires the search click with them as custom filters on the id fields.
     * Returns the filter values as the plug-in left them.
     */
    Map<String, List<Map<String, List<Object>>>> search(String org, String costAccount, String period) {
        String[] values = { org, costAccount, period };
        List<Map<String, List<Object>>> customFilter = new ArrayList<>();
        for (int i = 0; i < FIELDS.length; i++) {
            ((CommonFilterColumn) columns.get(i)).setSelectValue(list(values[i]));
            Map<String, List<Object>> filter = new LinkedHashMap<>();
            filter.put("FieldName", list(FIELDS[i].replace(".name", ".id")));
            filter.put("Value", list(values[i]));
            customFilter.add(filter);
        }
        plugin.filterContainerInit(initArgs);
        Map<String, List<Map<String, List<Object>>>> filterValues = new LinkedHashMap<>();
        filterValues.put("customfilter", customFilter);
        plugin.filterContainerSearchClick(new FilterContainerSearchClickArgs(new SearchClickEvent(filterValues)));
        return filterValues;
    }

    /** Selects the carry bills in the bill list and runs the track-up operation. */
    void trackUp(List<Long> ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        ids.forEach(id -> rows.add(new ListSelectedRow(id)));
        ((BillList) view.getControl("billlistap")).setSelectedRows(rows);
        plugin.afterDoOperation(new AfterDoOperationEventArgs("trackup"));
    }

    /** Opens a carry bill from the list; returns the status the plug-in gave it. */
    OperationStatus showBill() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("eca_costcarrybill");
        plugin.beforeShowBill(new BeforeShowBillFormEvent(parameter));
        return parameter.getStatus();
    }

    CommonFilterColumn column(String fieldName) {
        return (CommonFilterColumn) columns.get(Arrays.asList(FIELDS).indexOf(fieldName));
    }

    void printFilters() {
        for (String field : FIELDS) {
            System.out.println("  " + field + ": " + column(field).getComboItems() + ", default " + column(field).getDefaultValue());
        }
        System.out.println("  page cache " + view.getPageCache());
    }

    void printShown() {
        view.getTips().forEach(tip -> System.out.println("  tip: " + tip));
        for (FormShowParameter form : view.getShownForms()) {
            ListShowParameter list = (ListShowParameter) form;
            System.out.println("  form " + list.getFormId() + " of " + list.getBillFormId() + ", caption " + list.getCaption()
                    + ", pk ids " + list.getLinkQueryPkIds() + ", " + list.getOpenStyle().getShowType());
        }
    }

    private static List<Object> list(Object value) {
        List<Object> list = new ArrayList<>();
        list.add(value);
        return list;
    }
}
