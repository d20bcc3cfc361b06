/*
 * Drives ListJob over a small store to test the cost carry list plug-in. User 1 holds permission
 * on orgs 100 and 200 only, and org 300 has a different functions value. Cost accounts 1001 and
 * 2001 have different current periods, and the three carry bills fall into two bill types. DATA
 * takes the request context's user and org, so load can reset the store under another user or org.
 */
package kd.macc.eca.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.DataStore;

/**
 * Tests of the list job: the cost carry list plug-in driven as the host's list page drives it.
 */
class ListJobTest {

    /**
     * Account 1001 of org 100 has current period 202611, and account 2001 of org 200 has 202612.
     */
    private static final String DATA = """
            {"requestcontext": {"userid": %d, "orgid": %d},
             "bos_org": [{"id": 100, "name": "North", "functions": "10"}, {"id": 200, "name": "South", "functions": "10"},
              {"id": 300, "name": "Head", "functions": "20"}, {"id": 400, "name": "East", "functions": "10"}],
             "perm_userorg": [{"user": {"id": 1}, "org": {"id": 100}}, {"user": {"id": 1}, "org": {"id": 200}}],
             "bd_period": [{"id": 202610, "number": "2026-10", "name": "Oct"}, {"id": 202611, "number": "2026-11", "name": "Nov"},
              {"id": 202612, "number": "2026-12", "name": "Dec"}, {"id": 202701, "number": "2027-01", "name": "Jan"}],
             "cad_costaccount": [{"id": 1001, "name": "N1", "org": {"id": 100}, "currentperiod": {"id": 202611}},
              {"id": 2001, "name": "S1", "org": {"id": 200}, "currentperiod": {"id": 202612}}],
             "eca_costcarrybill": [{"id": 7001, "billtype": "A", "srcbillid": 5001},
              {"id": 7002, "billtype": "A", "srcbillid": 5003}, {"id": 7003, "billtype": "B", "srcbillid": 8001}]}
            """;

    @BeforeEach
    void setUp() {
        // Default context: user 1 and org 100, which user 1 may use.
        load(1, 100);
    }

    private static void load(long user, long org) {
        DataStore.clear();
        DataFile.load(new StringReader(DATA.formatted(user, org)));
    }

    @Test
    void jobOpensSearchesTracksUpAndOpensABill() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, StandardCharsets.UTF_8));
        try {
            // Search org 200, account 2001 and period 202612, then track up carry bills 7001 (type
            // A) and 7003 (type B).
            ListJob.run(List.of("200", "2001", "202612", "7001", "7003"));
        } finally {
            System.setOut(out);
        }
        String printed = buffer.toString(StandardCharsets.UTF_8);
        // The first filter print, at open, shows org 100's account and its current period as
        // defaults. The later print, after the search, shows org 200's account.
        assertTrue(printed.contains("costaccount.name: [N1=1001], default 1001"), printed);
        assertTrue(printed.contains("period.name: [Nov=202611, Dec=202612, Oct=202610], default 202611"), printed);
        assertTrue(printed.contains("costaccount.name: [S1=2001], default 2001"), printed);
        // Carry bill 7003 leads to a list of bill form B showing its source 8001 in a new tab.
        assertTrue(printed.contains("form bos_list of B, caption null, pk ids [8001], MainNewTabPage"), printed);
        // The opened carry bill is set to view status.
        assertTrue(printed.contains("Open bill 7001: status VIEW"), printed);
    }

    @Test
    void orgDefaultsToCurrentAccountingOrgElseFirstAccountOrg() {
        load(1, 200);
        // The context org 200 is allowed for user 1, so it becomes the default.
        assertEquals("200", new ListJob().column("org.name").getDefaultValue());
        load(1, 300);
        ListJob page = new ListJob();
        // Org 300 is not allowed, so the default falls to 100, which is also cached as orgId.
        assertEquals("100", page.column("org.name").getDefaultValue());
        assertEquals("100", page.view.getPageCache().get("orgId"));
    }

    @Test
    void orgChangeDropsCostAccountAndPeriodFilters() {
        ListJob page = new ListJob();
        // Account 1001 and period 202611 belong to org 100, so after switching to org 200 only the
        // org filter is submitted.
        assertEquals(List.of(Map.of("FieldName", List.of("org.id"), "Value", List.of("200"))),
                page.search("200", "1001", "202611").get("customfilter"));
        // The combos are rebuilt for org 200: account S1 and its periods.
        assertEquals("[S1=2001]", page.column("costaccount.name").getComboItems().toString());
        assertEquals("[Dec=202612, Jan=202701, Nov=202611]", page.column("period.name").getComboItems().toString());
    }

    @Test
    void searchedOrgWithoutPermissionClearsCachedOrg() {
        ListJob page = new ListJob();
        page.search("200", "2001", "202612");
        // Org 400 is not allowed for user 1, so every custom filter is dropped.
        assertEquals(List.of(), page.search("400", "2001", "202612").get("customfilter"));
        // Cleared, the re-init picks the default org, not the one cached before.
        assertEquals("100", page.view.getPageCache().get("orgId"));
    }

    @Test
    void submittedPeriodOutsideOptionsBecomesFirstOption() {
        ListJob page = new ListJob();
        // Period 202701 is not among org 100's options, so the submitted value becomes 202611,
        // which is also cached as period.
        assertEquals(List.of("202611"), page.search("100", "1001", "202701").get("customfilter").get(2).get("Value"));
        assertEquals("202611", page.view.getPageCache().get("period"));
    }

    @Test
    void trackUpGroupsSourceIdsByBillType() {
        ListJob page = new ListJob();
        page.trackUp(List.of(7001L, 7002L, 7003L));
        Map<String, List<Object>> shown = new HashMap<>();
        page.view.getShownForms().forEach(form -> shown.put(((ListShowParameter) form).getBillFormId(),
                ((ListShowParameter) form).getLinkQueryPkIds()));
        // 7001 and 7002 are both type A and share one form with sources 5001 and 5003, while 7003
        // opens a form of type B.
        assertEquals(Map.of("A", List.of(5001L, 5003L), "B", List.of(8001L)), shown);
        assertEquals(List.of(), page.view.getTips());
    }

    @Test
    void trackUpTips() {
        ListJob page = new ListJob();
        page.trackUp(List.of());
        page.trackUp(List.of(9999L));
        // An empty selection and an unknown carry bill each add one tip in call order.
        assertEquals(List.of("请选择需要上查的数据。", "没有下查的成本结转单。"), page.view.getTips());
        // User 2 holds no org permission, so track-up stops with the org tip.
        load(2, 100);
        ListJob withoutOrgs = new ListJob();
        withoutOrgs.trackUp(List.of(7001L));
        assertEquals(List.of("请确认核算组织。"), withoutOrgs.view.getTips());
    }
}
