/*
 * Builds the user-facing result of a work-hours import from the add, update and delete counts held
 * in the shared WorkHoursFeeContext. It writes its messages and a "successQty" entry into the
 * context's own response map and returns that same map. A success summary, an explanatory tip or
 * nothing new is chosen from the counts and any existing "type" entry. A collect-report prompt may
 * then be appended.
 */
package kd.macc.eca.meservice.workhours;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.macc.cad.common.helper.CollectReportHelper;
import kd.macc.cad.common.utils.MsgUtils;

public class WorkHoursResultBuilder {

    /**
     * Both the counts and the response map are read from this context, so the caller receives the
     * context's map after it has been changed in place.
     */
    private WorkHoursFeeContext workHoursFeeContext;

    public WorkHoursResultBuilder(WorkHoursFeeContext workHoursFeeContext) {
        this.workHoursFeeContext = workHoursFeeContext;
    }

    public Map<String, String> buildResult() {
        // 结果拼接
        int addNum = workHoursFeeContext.getAddNum();
        int updateNum = workHoursFeeContext.getUpdateNum();
        int delNum = workHoursFeeContext.getDelNum();
        Map<String, String> responseInfo = workHoursFeeContext.getResponseInfo();
        // Any non-zero count counts as success, and only the non-zero parts are appended. With the
        // default strings, 3 added and 1 deleted gives "引入成功，新增【3】条，删除【1】条。" and a successQty of
        // "4".
        if (addNum > 0 || updateNum > 0 || delNum > 0) {
            StringBuilder sb = new StringBuilder(ResManager.loadKDString("引入成功", "WorkHoursResultBuilder_0", "macc-eca-mservice"));
            if (addNum > 0) {
                sb.append(String.format(ResManager.loadKDString("%1$s新增【%2$s】条", "WorkHoursResultBuilder_1", "macc-eca-mservice"), "，", addNum));
            }
            if (updateNum > 0) {
                sb.append(String.format(ResManager.loadKDString("%1$s修改【%2$s】条", "WorkHoursResultBuilder_2", "macc-eca-mservice"), "，", updateNum));
            }
            if (delNum > 0) {
                sb.append(String.format(ResManager.loadKDString("%1$s删除【%2$s】条", "WorkHoursResultBuilder_3", "macc-eca-mservice"), "，", delNum));
            }
            sb.append("。");
            MsgUtils.putMsg2Map("success", sb.toString(), responseInfo);
            responseInfo.put("successQty", String.valueOf(addNum + updateNum + delNum));
        } else if (null == responseInfo.get("type")) {
            if (CollectReportHelper.disableCollectReport()) {
                String tip = ResManager.loadKDString("没有符合条件的引入数据。请检查：" + "%1$s 1、来源单据已经全部引入；" + "%2$s 2、成本中心对应关系维护的正确性；" + "%3$s 3、数据规则方案配置的正确性；" + "%4$s 4、在启用数据规则方案的前提下，引入所选成本中心在数据规则的范围内。", "WorkHoursResultBuilder_5", "macc-eca-mservice");
                // Each of the four placeholders becomes a newline, so every numbered check starts
                // on its own line.
                MsgUtils.putMsg2Map("tip", String.format(tip, "\n", "\n", "\n", "\n"), responseInfo);
            } else {
                MsgUtils.putMsg2Map("success", ResManager.loadKDString("归集配置范围内所有单据已正常归集。", "WorkHoursResultBuilder_6", "macc-eca-mservice"), responseInfo);
            }
            responseInfo.put("successQty", "0");
        } else {
            responseInfo.put("successQty", "0");
        }
        // 是否生成归集报告
        if (!CollectReportHelper.disableCollectReport()
                && workHoursFeeContext.getCollectReport().isError()) {
            // 追加提示信息：查看归集报告id
            MsgUtils.putMsg2Map("confirm", ResManager.loadKDString("存在源单无法归集或归集异常，是否查看归集报告？", "WorkHoursResultBuilder_7", "macc-eca-mservice"), responseInfo);
            // This check runs after any of the branches above. The report id is stored as a string
            // so the caller can open the report.
            responseInfo.put("colReportId", String.valueOf(workHoursFeeContext.getCollectReport().getId()));
        }
        return responseInfo;
    }
}
