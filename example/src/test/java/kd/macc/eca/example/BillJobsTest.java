/*
 * Checks the save, delete and unaudit rules of work-hours fee bills and the save and effect rules
 * of work-hours rate bills. Each test loads JSON rows into the shared DataStore and runs a
 * validator or operation plug-in through BillJobs. It then compares the errors, keyed by bill
 * number. The JSON is built from shared fragments: BASE gives the request context, two periods,
 * two cost accounts (of which only 1001 has a current period, 202611) and the cost parameters of
 * orgs 100 and 200.
 */
package kd.macc.eca.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DataStore;
import kd.macc.eca.opplugin.feealloc.WorkHoursFeeDeleteOp;
import kd.macc.eca.opplugin.feealloc.WorkHoursFeeSaveValidate;
import kd.macc.eca.opplugin.feealloc.WorkHoursFeeUnAuditOpPlugin;
import kd.macc.eca.opplugin.price.WorkHoursRateEffectValidate;
import kd.macc.eca.opplugin.price.WorkHoursRateSaveValidate;

/**
 * The five bill jobs, run through the first commit's validators and operation plug-ins as the
 * host runs them. Org 100 checks all three dimensions and takes rates effect by org; org 200
 * checks none.
 */
class BillJobsTest {

    /**
     * BASE ends in a comma so that load can append a test's entity arrays inside the same JSON
     * object. Account 1002 has no current period, which drives every NO_CURRENT case. Org 200's
     * empty hourexpense makes it the org that requires no dimension.
     */
    private static final String BASE = "\"requestcontext\": {\"userid\": 1, \"orgid\": 100},"
            + "\"bd_period\": [{\"id\": 202610, \"number\": \"2026-10\"}, {\"id\": 202611, \"number\": \"2026-11\"}],"
            + "\"cad_costaccount\": [{\"id\": 1001, \"currentperiod\": {\"id\": 202611}}, {\"id\": 1002}],"
            + "\"eca_costparameter\": [{\"org\": {\"id\": 100}, \"hourexpense\": \"trade,role,resource\","
            + " \"enableeffect\": \"eca_workhoursrate\"}, {\"org\": {\"id\": 200}, \"hourexpense\": \"\"}],";
    /**
     * HEAD has org, cost account and cost center but no period or dates, so a test can add or
     * leave out each remaining header field on its own.
     */
    private static final String HEAD = "\"org\": {\"id\": 100}, \"costaccount\": {\"id\": 1001}, \"costcenter\": {\"id\": 31}, ";
    private static final String DIMS = "\"trade\": {\"id\": 11}, \"role\": {\"id\": 12}, \"resource\": {\"id\": 13}, ";
    private static final String DATES = "\"bizdate\": \"2026-11-20\", \"bookdate\": \"2026-11-20\", ";
    /**
     * FEE is a full fee-bill body except the period, with one entry of amount 5. Adding period
     * 202611 matches account 1001's current period and passes; adding 202610 hits PERIOD_ERROR.
     */
    private static final String FEE = HEAD + DIMS + DATES + "\"entryentity\": [{\"amount\": 5}], ";
    /**
     * Expected when a bill's period is not its cost account's current period.
     */
    private static final String PERIOD_ERROR = "该数据的期间不是当前期间，只允许查看，不能修改";
    /**
     * Expected when the bill's cost account has no current period, as with account 1002.
     */
    private static final String NO_CURRENT = "未找到账簿的当前期间，检查当前账簿是否维护当前期间。";

    @BeforeEach
    void clearStore() {
        // DataStore is static and shared by every test, so without this a test would also validate
        // rows loaded by an earlier one.
        DataStore.clear();
    }

    /**
     * The braces close the object that BASE and the entity arrays are spliced into, so entities
     * must be comma-separated arrays without outer braces.
     */
    private static void load(String entities) {
        DataFile.load(new StringReader("{" + BASE + entities + "}"));
    }

    /** Each bill's number mapped to its errors. */
    private static Map<String, List<String>> byBillno(Map<DynamicObject, List<String>> result) {
        // Bills keep store order; two bills with the same number would collapse into one entry, so
        // each test gives distinct numbers.
        Map<String, List<String>> errors = new LinkedHashMap<>();
        result.forEach((bill, messages) -> errors.put(bill.getString("billno"), messages));
        return errors;
    }

    private static Map<String, List<String>> feeSave() {
        // An empty id list runs the validator over every stored fee bill, as feeSaveJob shows by
        // getting results for both A and B.
        return byBillno(BillJobs.validate(new WorkHoursFeeSaveValidate(), BillJobs.bills("eca_workhoursfee", List.of())));
    }

    /**
     * Only the bills with the given ids are validated, so results hold just those bills, e.g.
     * rateEffect(6L) yields only F.
     */
    private static Map<String, List<String>> rateEffect(Long... ids) {
        return byBillno(BillJobs.validate(new WorkHoursRateEffectValidate(), BillJobs.bills("eca_workhoursrate", List.of(ids))));
    }

    @Test
    void feeSaveJob() {
        load("\"eca_workhoursfee\": [{\"billno\": \"A\", " + FEE + "\"period\": {\"id\": 202611}},"
                + "{\"billno\": \"B\", " + FEE + "\"period\": {\"id\": 202610}}]");
        // A, in period 202611, passes with an empty list; B, in 202610, gets only the period
        // message.
        assertEquals(Map.of("A", List.of(), "B", List.of(PERIOD_ERROR)), feeSave());
    }

    @Test
    void feeSaveStopsAtTheFirstMissingHeaderField() {
        // Each bill has one more header field than the last: A lacks org, B cost account, C cost
        // center, D period, E business date and F booking date. Each gets a single message, so
        // checking stops at the first missing header field.
        load("\"eca_workhoursfee\": [{\"billno\": \"A\"},"
                + "{\"billno\": \"B\", \"org\": {\"id\": 100}},"
                + "{\"billno\": \"C\", \"org\": {\"id\": 100}, \"costaccount\": {\"id\": 1001}},"
                + "{\"billno\": \"D\", " + HEAD + "\"bizdate\": \"2026-11-20\"},"
                + "{\"billno\": \"E\", " + HEAD + "\"period\": {\"id\": 202611}},"
                + "{\"billno\": \"F\", " + HEAD + "\"period\": {\"id\": 202611}, \"bizdate\": \"2026-11-20\"}]");
        Map<String, List<String>> errors = feeSave();
        assertEquals(List.of("请填写核算组织"), errors.get("A"));
        assertEquals(List.of("请填写成本账簿"), errors.get("B"));
        assertEquals(List.of("请填写成本中心"), errors.get("C"));
        assertEquals(List.of("请填写期间字段,并检查当前账簿是否维护当前期间。"), errors.get("D"));
        assertEquals(List.of("请填写汇报时间。"), errors.get("E"));
        assertEquals(List.of("请填写记账日期。"), errors.get("F"));
    }

    @Test
    void feeSaveChecksDimensionsPeriodAndEntries() {
        // B repeats costaccount after HEAD and the test expects NO_CURRENT, so its account is
        // 1002. C has no entryentity. D's second entry has amount 0 and its third has none, and
        // both are reported.
        load("\"eca_workhoursfee\": ["
                + "{\"billno\": \"A\", " + HEAD + DATES + "\"period\": {\"id\": 202610}},"
                + "{\"billno\": \"B\", " + HEAD + DIMS + DATES + "\"period\": {\"id\": 202611},"
                + " \"costaccount\": {\"id\": 1002}},"
                + "{\"billno\": \"C\", " + HEAD + DIMS + DATES + "\"period\": {\"id\": 202611}},"
                + "{\"billno\": \"D\", " + FEE + "\"period\": {\"id\": 202611},"
                + " \"entryentity\": [{\"amount\": 5}, {\"amount\": 0}, {}]}]");
        Map<String, List<String>> errors = feeSave();
        // For org 100 a bill with no trade, role or resource gets all three dimension messages in
        // that order, and the period is still checked after them.
        assertEquals(List.of("成本参数【工时费用维度】中勾选了行业,请填写行业。", "成本参数【工时费用维度】中勾选了角色,请填写角色。",
                "成本参数【工时费用维度】中勾选了资源,请填写资源。", PERIOD_ERROR), errors.get("A"));
        assertEquals(List.of(NO_CURRENT), errors.get("B"));
        assertEquals(List.of("请填写明细信息分录数据。"), errors.get("C"));
        // Entry rows are numbered from 1, so the zero and missing amounts in positions two and
        // three give rows 2 and 3; a zero amount counts as unfilled.
        assertEquals(List.of("请填写明细信息分录第2行金额。", "请填写明细信息分录第3行金额。"), errors.get("D"));
    }

    @Test
    void feeDeleteJob() {
        // C has no cost account and D has account 1002, both in period 202610. C is expected to
        // pass while D fails for the missing current period.
        load("\"eca_workhoursfee\": [{\"id\": 1, \"billno\": \"A\", " + FEE + "\"period\": {\"id\": 202611}},"
                + "{\"id\": 2, \"billno\": \"B\", " + FEE + "\"period\": {\"id\": 202610}},"
                + "{\"id\": 3, \"billno\": \"C\", \"period\": {\"id\": 202610}},"
                + "{\"id\": 4, \"billno\": \"D\", \"costaccount\": {\"id\": 1002}, \"period\": {\"id\": 202610}}]");
        Map<String, List<String>> errors = byBillno(BillJobs.runOperation(new WorkHoursFeeDeleteOp(), "eca_workhoursfee", List.of()));
        assertEquals(List.of(), errors.get("A"));
        assertEquals(List.of(PERIOD_ERROR), errors.get("B"));
        assertEquals(List.of(), errors.get("C"));
        assertEquals(List.of(NO_CURRENT), errors.get("D"));
    }

    @Test
    void feeUnauditJobDeletesTheCarryBillsOfPassedBillsOnly() {
        // Carry bills 71 and 72 come from fee bill 1, and 72's voucher number is a single blank.
        // Carry bill 73 comes from fee bill 2 and has voucher V-1. Carry bill 74 points to source
        // 9, which is not a stored fee bill.
        load("\"eca_workhoursfee\": [{\"id\": 1, \"billno\": \"A\", " + FEE + "\"period\": {\"id\": 202611}},"
                + "{\"id\": 2, \"billno\": \"B\", " + FEE + "\"period\": {\"id\": 202611}}],"
                + "\"eca_costcarrybill\": [{\"id\": 71, \"srcbillid\": 1}, {\"id\": 72, \"srcbillid\": 1, \"vouchernum\": \" \"},"
                + "{\"id\": 73, \"srcbillid\": 2, \"vouchernum\": \"V-1\"}, {\"id\": 74, \"srcbillid\": 9}]");
        Map<String, List<String>> errors = byBillno(BillJobs.runOperation(new WorkHoursFeeUnAuditOpPlugin(), "eca_workhoursfee", List.of()));
        // A passes, so a blank voucher number counts as no voucher. B is refused because carry
        // bill 73 has one.
        assertEquals(Map.of("A", List.of(), "B", List.of("单据编号【B】数据的d成本结转单已经生成凭证，无法反审核。")), errors);
        // 71 and 72 are gone with their passed bill A. 73 stays because B failed, and 74 stays
        // because no processed bill is its source.
        assertEquals(Arrays.asList(73L, 74L), DataStore.rows("eca_costcarrybill").stream().map(r -> r.getLong("id")).toList());
    }

    @Test
    void feeUnauditNeedsAccountPeriodAndTheCurrentPeriod() {
        // A lacks a cost account, B lacks a period, C's account has no current period and D is in
        // a past period. D owns carry bill 71.
        load("\"eca_workhoursfee\": [{\"id\": 1, \"billno\": \"A\", \"period\": {\"id\": 202611}},"
                + "{\"id\": 2, \"billno\": \"B\", \"costaccount\": {\"id\": 1001}},"
                + "{\"id\": 3, \"billno\": \"C\", \"costaccount\": {\"id\": 1002}, \"period\": {\"id\": 202611}},"
                + "{\"id\": 4, \"billno\": \"D\", \"costaccount\": {\"id\": 1001}, \"period\": {\"id\": 202610}}],"
                + "\"eca_costcarrybill\": [{\"id\": 71, \"srcbillid\": 4}]");
        Map<String, List<String>> errors = byBillno(BillJobs.runOperation(new WorkHoursFeeUnAuditOpPlugin(), "eca_workhoursfee", List.of()));
        assertEquals(List.of("请填写成本账簿"), errors.get("A"));
        assertEquals(List.of("请填写期间字段,并检查当前账簿是否维护当前期间。"), errors.get("B"));
        assertEquals(List.of(NO_CURRENT), errors.get("C"));
        // Unlike the save check, the unaudit period message is prefixed with the bill number.
        assertEquals(List.of("单据编号【D】数据的期间不是当前期间，只允许查看，不能修改"), errors.get("D"));
        // D failed, so its carry bill 71 is kept.
        assertEquals(1, DataStore.rows("eca_costcarrybill").size());
    }

    @Test
    void rateSaveJob() {
        // A is complete, B has only a number, C only an org and D the header without dimensions;
        // rate bills are not checked for periods or dates.
        load("\"eca_workhoursrate\": [{\"billno\": \"A\", " + HEAD + DIMS + "\"price\": 5}, {\"billno\": \"B\"},"
                + "{\"billno\": \"C\", \"org\": {\"id\": 100}}, {\"billno\": \"D\", " + HEAD + "\"price\": 5}]");
        Map<String, List<String>> errors = byBillno(BillJobs.validate(new WorkHoursRateSaveValidate(), BillJobs.bills("eca_workhoursrate", List.of())));
        assertEquals(List.of(), errors.get("A"));
        assertEquals(List.of("请填写核算组织"), errors.get("B"));
        assertEquals(List.of("请填写成本账簿"), errors.get("C"));
        assertEquals(List.of("成本参数【工时费用维度】中勾选了行业,请填写行业。", "成本参数【工时费用维度】中勾选了角色,请填写角色。",
                "成本参数【工时费用维度】中勾选了资源,请填写资源。"), errors.get("D"));
    }

    @Test
    void rateEffectJobNamesTheEffectiveRatesWithTheSameDimensions() {
        // Bills A to D and F share org, account, cost center 31 and all three dimensions. A has
        // both dates, B none, C only an effect date and D a past range. E differs only by cost
        // center 32.
        load("\"eca_workhoursrate\": [{\"id\": 1, \"billno\": \"A\", " + HEAD + DIMS + "\"effectdate\": \"2026-01-01\", \"expdate\": \"2099-01-01\"},"
                + "{\"id\": 2, \"billno\": \"B\", " + HEAD + DIMS + "\"price\": 1},"
                + "{\"id\": 3, \"billno\": \"C\", " + HEAD + DIMS + "\"effectdate\": \"2026-01-01\"},"
                + "{\"id\": 4, \"billno\": \"D\", " + HEAD + DIMS + "\"effectdate\": \"2020-01-01\", \"expdate\": \"2021-01-01\"},"
                + "{\"id\": 5, \"billno\": \"E\", \"org\": {\"id\": 100}, \"costaccount\": {\"id\": 1001}, " + DIMS + "\"costcenter\": {\"id\": 32}},"
                + "{\"id\": 6, \"billno\": \"F\", " + HEAD + DIMS + "\"effectdate\": \"2026-01-01\", \"expdate\": \"2099-01-01\"}]");
        // Effecting F names A and B but not C, expired D or E with its other cost center.
        // Effecting D alone gives the expired message.
        assertEquals(Map.of("F", List.of("核算组织，成本中心，成本账簿，行业，角色，资源 相同的单据编号为A，B的数据已经生效,请检查数据")), rateEffect(6L));
        assertEquals(List.of("单据编号为D的数据已失效无法进行操作"), rateEffect(4L).get("D"));
    }

    @Test
    void rateEffectMatchesUncheckedDimensionsOnlyWhenEmpty() {
        // Org 200 requires no dimension, so these bills need no trade, role or resource to be
        // checked.
        String org200 = "\"org\": {\"id\": 200}, \"costaccount\": {\"id\": 1001}, \"costcenter\": {\"id\": 31}";
        load("\"eca_workhoursrate\": [{\"id\": 1, \"billno\": \"A\", " + org200 + "},"
                + "{\"id\": 2, \"billno\": \"B\", " + org200 + ", \"trade\": {\"id\": 11}},"
                + "{\"id\": 3, \"billno\": \"C\", " + org200 + ", \"role\": {\"id\": 12}},"
                + "{\"id\": 4, \"billno\": \"D\", " + org200 + ", \"resource\": {\"id\": 13}},"
                + "{\"id\": 5, \"billno\": \"E\", " + org200 + ", \"expdate\": \"2021-01-01\"},"
                + "{\"id\": 6, \"billno\": \"F\", " + HEAD + "\"trade\": {\"id\": 11}}]");
        // E has no dimensions and is matched only with A, which also has none. B, C and D each
        // carry one dimension and are not matched.
        assertEquals(List.of("核算组织，成本中心，成本账簿，行业，角色，资源 相同的单据编号为A的数据已经生效,请检查数据"), rateEffect(5L).get("E"));
        // F belongs to org 100 and has only a trade, and the test expects the single role message
        // shown.
        assertEquals(Collections.singletonMap("F", List.of("成本参数【工时费用维度】中勾选了角色,请填写角色。")), rateEffect(6L));
    }
}
