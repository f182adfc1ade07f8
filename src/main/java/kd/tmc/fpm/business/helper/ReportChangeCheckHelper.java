/*
 * Checks plan adjustment bills in two passes. The first pass gathers the report entry ids of every
 * adjustment row and loads those fpm_report entry rows in one query. The second pass walks the
 * rows again. For each row it subtracts the loaded locked and actual amounts from the adjusted
 * amount and adds a message for any negative result.
 */
package kd.tmc.fpm.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 计划调整单的校验
 */
public class ReportChangeCheckHelper {

    /**
     * The adjusted available amount of an adjustment row is the plan amount after adjustment less
     * what the report row has locked (pre-occupied) and used (actual) by now. Rows where it falls
     * below zero are named in the message, e.g. "调整单ADJ-1科目销售回款调整后可用额-50.00小于0。";
     * the left value is true when no row does.
     */
    public static Pair<Boolean, String> checkAdjustedAvailableAmt(List<DynamicObject> adjustBills) {
        // Ids from all bills go into one list, so the report rows are fetched by a single "in"
        // filter query.
        List<Object> reportDataIds = new ArrayList<>();
        for (DynamicObject bill : adjustBills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("adjust_entryentity")) {
                reportDataIds.add(row.getLong("adjust_reportdataid"));
            }
        }
        Map<Long, DynamicObject> reportRows = new HashMap<>();
        // Skips the query when there are no adjustment rows, and the map then stays empty.
        if (!reportDataIds.isEmpty()) {
            for (DynamicObject report : TmcDataServiceHelper.load("fpm_report", "id,maindimentry",
                    new QFilter[]{new QFilter("maindimentry.id", "in", reportDataIds)})) {
                for (DynamicObject row : report.getDynamicObjectCollection("maindimentry")) {
                    // Keyed by the entry row's primary key, the same id that the adjustment rows
                    // store.
                    reportRows.put((Long) row.getPkValue(), row);
                }
            }
        }
        StringBuilder msg = new StringBuilder();
        for (DynamicObject bill : adjustBills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("adjust_entryentity")) {
                DynamicObject reportRow = reportRows.get(row.getLong("adjust_reportdataid"));
                BigDecimal available = amount(row, "adjust_afteramt");
                // When no report row is found, only the adjusted amount is checked.
                if (reportRow != null) {
                    // Example: adjusted 100.00, locked 120.00 and actual 30.00 give -50.00, which
                    // is reported.
                    available = available.subtract(amount(reportRow, "lockamt")).subtract(amount(reportRow, "realamt"));
                }
                if (available.signum() < 0) {
                    // A row with no subject is still reported, with an empty subject name.
                    DynamicObject subject = row.getDynamicObject("adjust_subject");
                    msg.append(String.format(ResManager.loadKDString("调整单%1$s科目%2$s调整后可用额%3$s小于0。",
                            "ReportChangeCheckHelper_0", "tmc-fpm-business"), bill.getString("billno"),
                            subject == null ? "" : subject.getString("name"), available.setScale(2, BigDecimal.ROUND_HALF_UP)));
                }
            }
        }
        return Pair.of(msg.length() == 0, msg.toString());
    }

    /**
     * Treats a missing amount as zero, so the subtraction never meets null.
     */
    private static BigDecimal amount(DynamicObject row, String field) {
        BigDecimal value = row.getBigDecimal(field);
        return value == null ? BigDecimal.ZERO : value;
    }
}
