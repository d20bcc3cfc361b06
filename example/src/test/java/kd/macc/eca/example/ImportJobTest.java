/*
 * Tests the work-hours fee import service, fetched through ServiceFactory, on org 400. Each of
 * three cost centers (calc methods CU, SP and SW) has a collection scheme, a cost object, a rate
 * and one source row. An import should turn each source row into one fee bill whose entry amount
 * is hours times the matching rate. Results are read from the stored eca_workhoursfee rows and
 * from the entries of the newest cad_collectreport row. The data is reloaded before every test,
 * and some tests then alter the source or rate rows before importing.
 */
package kd.macc.eca.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;
import kd.macc.eca.meservice.WorkHoursFeeService;
import kd.macc.eca.meservice.workhours.WorkHoursFeeArgs;
import kd.macc.eca.servicehelper.ServiceFactory;

class ImportJobTest {

    /** Org 400: cost centers 41 (CU), 42 (SP), 43 (SW), each with a scheme, cost object, rate and source row. Project 4500 ends in zeros, as a key must not turn it into 4.5E+3. */
    private static final String BASE = """
            {"eca_costparameter": [{"org": {"id": 400}, "hourexpense": "trade"}],
             "bos_costcenter": [{"id": 41, "org": {"id": 400}, "calmethod": "CU"}, {"id": 42, "org": {"id": 400}, "calmethod": "SP"},
              {"id": 43, "org": {"id": 400}, "calmethod": "SW"}],
             "cad_collconfig": [%s, %s, %s],
             "cad_costobjectrule": [{"id": 4301, "number": "COR", "org": {"id": 400}, "costcalcdimension": {"id": 4201}, "fieldmap": "project=project"}],
             "cad_costobject": [{"id": 4401, "org": {"id": 400}, "costcenter": {"id": 41}, "project": {"id": 4500}},
              {"id": 4402, "org": {"id": 400}, "costcenter": {"id": 42}, "project": {"id": 4502}},
              {"id": 4403, "org": {"id": 400}, "costcenter": {"id": 43}, "project": {"id": 4503}}],
             "eca_workhoursrate": [{"id": 4601, "org": {"id": 400}, "costaccount": {"id": 4001}, "costcenter": {"id": 41}, "trade": {"id": 11}, "price": 10},
              {"id": 4602, "org": {"id": 400}, "costaccount": {"id": 4001}, "costcenter": {"id": 42}, "trade": {"id": 11}, "price": 20},
              {"id": 4603, "org": {"id": 400}, "costaccount": {"id": 4001}, "costcenter": {"id": 43}, "trade": {"id": 11}, "price": 30}],
             "src": [{"id": 4701, "billno": "SH-1", "entryId": 1, "entryseq": 1, "costcenter": {"id": 41}, "trade": {"id": 11}, "project": {"id": 4500}, "hours": 2},
              {"id": 4702, "billno": "SH-2", "entryId": 1, "entryseq": 1, "costcenter": {"id": 42}, "trade": {"id": 11}, "project": {"id": 4502}, "hours": 3},
              {"id": 4703, "billno": "SH-3", "entryId": 1, "entryseq": 1, "costcenter": {"id": 43}, "trade": {"id": 11}, "project": {"id": 4503}, "hours": 4}]}
            """;

    /**
     * The second argument fills both the number suffix and calmethod through %2$s, e.g. 4101 and
     * "CU" give number CFG-CU with calmethod CU. The fieldmap carries cost center, trade and
     * project over from the source rows.
     */
    private static final String CONFIG = """
            {"id": %d, "number": "CFG-%s", "org": {"id": 400}, "targetbill": "eca_workhoursfee", "sourcebill": {"number": "src", "name": "Src"},
             "calmethod": "%2$s", "costcalcdimension": {"id": 4201}, "fieldmap": "costcenter=costcenter,trade=trade,project=project"}
            """;

    @BeforeEach
    void load() {
        DataStore.clear();
        // The three %s slots in BASE's cad_collconfig array take one scheme per calc method, 4101
        // to 4103.
        DataFile.load(new StringReader(String.format(BASE, String.format(CONFIG, 4101, "CU"), String.format(CONFIG, 4102, "SP"), String.format(CONFIG, 4103, "SW"))));
    }

    @Test
    void jobAddsOneBillPerSourceRowWithAmountHoursTimesRate() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Output is captured so the printed result can be checked, and restored in finally so a
        // failing run does not leave later tests writing into this buffer.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            // Arguments are org 400, cost account 4001 and period 202612.
            ImportJob.run(List.of("400", "4001", "202612"));
        } finally {
            System.setOut(console);
        }
        assertTrue(out.toString(StandardCharsets.UTF_8).contains("result: {type=success, msg=引入成功，新增【3】条。, successQty=3}"));
        // SH-1 gives 2 hours at rate 10 = 20, SH-2 gives 3 × 20 = 60 and SH-3 gives 4 × 30 = 120.
        // Each entry takes its cost center's cost object, 4401 to 4403. toPlainString keeps 20
        // from printing as 2E+1.
        assertEquals(List.of("SH-1 4401 20", "SH-2 4402 60", "SH-3 4403 120"), bills().stream()
                .map(bill -> bill.getString("billno") + " " + entry(bill).getLong("costobject") + " " + entry(bill).getBigDecimal("amount").toPlainString())
                .collect(Collectors.toList()));
    }

    @Test
    void reimportSkipsUnchangedRowsAndUpdatesChangedOnes() {
        runImport();
        // The second import finds every row already imported and unchanged, so it adds nothing and
        // reports SH-1 as unchanged.
        Map<String, String> unchanged = runImport();
        assertEquals("0", unchanged.get("successQty"));
        assertTrue(report().contains("单据编号SH-1数据未发生改变，该单引入结束！"));

        long id = bills().get(0).getLong("id");
        // The stored source row is changed in place, so the next import reads 5 hours for SH-1.
        DataStore.rows("src").get(0).set("hours", 5L);
        Map<String, String> changed = runImport();
        assertEquals("引入成功，修改【1】条。", changed.get("msg"));
        assertEquals(3, bills().size());
        // The changed row updates the existing bill rather than adding one, keeping its id and
        // giving 5 × 10 = 50.
        assertEquals(id, bills().get(0).getLong("id"));
        assertEquals("50", entry(bills().get(0)).getBigDecimal("amount").toPlainString());
    }

    @Test
    void schemeWithNoNewBillsLeavesTheOrgsLaterSchemesToRun() {
        runImport();
        // The three added schemes read source src2 instead of src, one per calc method.
        String laterSchemes = Stream.of("CU", "SP", "SW").map(method -> String.format(CONFIG, 4110, method).replace("\"src\"", "\"src2\""))
                .collect(Collectors.joining(","));
        DataFile.load(new StringReader("{\"cad_collconfig\": [" + laterSchemes + "], \"src2\": ["
                + "{\"id\": 4704, \"billno\": \"SH-4\", \"entryId\": 1, \"costcenter\": {\"id\": 41}, \"trade\": {\"id\": 11}, \"project\": {\"id\": 4500}, \"hours\": 1},"
                + "{\"id\": 4705, \"billno\": \"SH-5\", \"entryId\": 1, \"costcenter\": {\"id\": 42}, \"trade\": {\"id\": 11}, \"project\": {\"id\": 4502}, \"hours\": 1},"
                + "{\"id\": 4706, \"billno\": \"SH-6\", \"entryId\": 1, \"costcenter\": {\"id\": 43}, \"trade\": {\"id\": 11}, \"project\": {\"id\": 4503}, \"hours\": 1}]}"));
        // The first schemes find only unchanged rows and add nothing, yet the src2 schemes still
        // run and add SH-4 to SH-6, giving 6 bills.
        assertEquals("引入成功，新增【3】条。", runImport().get("msg"));
        assertEquals(6, bills().size());
    }

    @Test
    void billWhoseCarryBillHasAVoucherIsNotUpdated() {
        runImport();
        long id = bills().get(0).getLong("id");
        // A carry bill of type eca_workhoursfee with the first bill as source and a voucher number
        // blocks that bill from being updated.
        DataFile.load(new StringReader("{\"eca_costcarrybill\": [{\"id\": 9001, \"billtype\": \"eca_workhoursfee\", \"srcbillid\": " + id + ", \"vouchernum\": \"V-1\"}]}"));
        DataStore.rows("src").get(0).set("hours", 5L);
        assertEquals("0", runImport().get("successQty"));
        assertTrue(report().contains("单据编号SH-1已生成成本结转凭证，业务单据存在不一致，请检查。"));
        // The bill keeps 2 × 10 = 20 although its source now has 5 hours.
        assertEquals("20", entry(bills().get(0)).getBigDecimal("amount").toPlainString());
    }

    @Test
    void duplicateRowsAndRowsWithoutRateOrCostObjectAreReported() {
        List<DynamicObject> sources = DataStore.rows("src");
        DynamicObject duplicate = new DynamicObject("src");
        // Copying every value of SH-1 makes a second row with the same bill and entry.
        duplicate.getValues().putAll(sources.get(0).getValues());
        sources.add(duplicate);
        // Index 1 is rate 4602, so cost center 42 and SH-2 have no rate.
        DataStore.rows("eca_workhoursrate").remove(1);
        // Without a project, SH-3 matches no cost object.
        sources.get(2).set("project", null);

        // Of the four source rows only one yields a bill; the others are reported in the collect
        // report.
        assertEquals("引入成功，新增【1】条。", runImport().get("msg"));
        assertEquals(1, bills().size());
        String report = report();
        assertTrue(report.contains("源单【SH-1】行号【1】数据重复，引入结束"));
        assertTrue(report.contains("源单【SH-2】行号【1】没有找到对应的工时费率"));
        assertTrue(report.contains("源单【SH-3】行号【1】没有找到对应的成本核算对象"));
    }

    @Test
    void nothingToImportGivesTheTipAndZero() {
        // Clearing the list in place empties the stored source, since rows returns the stored list
        // itself, as the mutations in other tests rely on.
        DataStore.rows("src").clear();
        Map<String, String> result = runImport();
        assertEquals("tip", result.get("type"));
        assertTrue(result.get("msg").startsWith("没有符合条件的引入数据。"));
        assertEquals("0", result.get("successQty"));
        assertTrue(bills().isEmpty());
    }

    @Test
    void unknownServiceNameThrows() {
        // The lookup by a name with no implementation throws with the name put in front of the
        // message.
        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("NoSuchService"));
        assertEquals("NoSuchService对应的服务实现未找到", e.getMessage());
    }

    private static Map<String, String> runImport() {
        // Same org, account and period as ImportJob.run is given in the first test, with an empty
        // second list and app eca.
        WorkHoursFeeArgs args = new WorkHoursFeeArgs(List.of(400L), List.of(), 4001L, 202612L, "eca");
        return ServiceFactory.getService(WorkHoursFeeService.class).importWorkHoursFee(args);
    }

    private static List<DynamicObject> bills() {
        return DataStore.rows("eca_workhoursfee");
    }

    private static DynamicObject entry(DynamicObject bill) {
        return bill.getDynamicObjectCollection("entryentity").get(0);
    }

    private static String report() {
        List<DynamicObject> reports = DataStore.rows("cad_collectreport");
        // Only the newest report is read, so each assertion checks the last import; with no report
        // stored this throws.
        return reports.get(reports.size() - 1).getDynamicObjectCollection("entryentity").toString();
    }
}
