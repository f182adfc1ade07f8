// Stand-in for the host platform: basedata isolation by org (rows with no createorg are shared) and
// exchange rates (rows of bd_exrate: exratetable, orgcur, cur, excval).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId).or(QFilter.isNull("createorg"));
    }

    /**
     * Ignores date; the platform picks the rate valid then.
     */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long sourceCurrencyId, Long targetCurrencyId, Date date) {
        if (sourceCurrencyId.equals(targetCurrencyId)) {
            return BigDecimal.ONE;
        }
        DynamicObject rate = QueryServiceHelper.queryOne("bd_exrate", "excval", new QFilter[]{new QFilter("exratetable", "=", exRateTableId),
                new QFilter("orgcur", "=", sourceCurrencyId), new QFilter("cur", "=", targetCurrencyId)});
        return rate == null ? null : rate.getBigDecimal("excval");
    }
}
