/*
 * Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask (not served by any registry), used by
 * CashFragment and PaymentExpenseDetailsFragment. It is billing: no Alipay app or service can be
 * reached here, so payV2 answers as Alipay does when the user leaves the sheet unpaid
 * (resultStatus 6001, with its memo), unless a test's own call to setNextResult chose the answer
 * of the next payV2. It pays nothing: an order is paid only by the server's markPaid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String nextStatus, nextMemo;

    public PayTask(Activity activity) {
    }

    /** 返回 resultStatus、result、memo；结果可由调用方追加 */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        synchronized (PayTask.class) {
            result.put("resultStatus", nextStatus == null ? "6001" : nextStatus);
            result.put("memo", nextStatus == null ? "用户中途取消" : nextMemo);
            nextStatus = null;
            nextMemo = null;
        }
        result.put("result", "");
        return result;
    }

    /** 仅测试用：下一次 payV2 的结果 */
    public static synchronized void setNextResult(String resultStatus, String memo) {
        nextStatus = resultStatus;
        nextMemo = memo;
    }
}
