/*
 * Wraps a balance query outcome, built only through the two static factories, since no setters
 * exist. success marks the query successful and holds the row infos. fail keeps the message and
 * leaves querySuccess false with an empty list.
 */
package kd.tmc.fpm.business.domain.model.query;

import java.util.ArrayList;
import java.util.List;

/**
 * 余额查询的结果：成功时为各计划数据行的余额信息，失败时为原因
 */
public class BalanceResult {
    private boolean querySuccess;
    private String errorMessage;
    private List<BalanceResultInfo> balanceResultInfoList = new ArrayList<>();

    public static BalanceResult success(List<BalanceResultInfo> infoList) {
        BalanceResult result = new BalanceResult();
        result.querySuccess = true;
        // Stores the caller's list reference as given, so passing null makes
        // getBalanceResultInfoList return null.
        result.balanceResultInfoList = infoList;
        return result;
    }

    /**
     * The error message is stored as given, even null; a failed result still returns a non-null
     * empty list.
     */
    public static BalanceResult fail(String errorMessage) {
        BalanceResult result = new BalanceResult();
        result.errorMessage = errorMessage;
        return result;
    }

    public boolean isQuerySuccess() {
        return querySuccess;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public List<BalanceResultInfo> getBalanceResultInfoList() {
        return balanceResultInfoList;
    }

    @Override
    public String toString() {
        return "BalanceResult{querySuccess=" + querySuccess + ", errorMessage='" + errorMessage + "', infos=" + balanceResultInfoList + '}';
    }
}
