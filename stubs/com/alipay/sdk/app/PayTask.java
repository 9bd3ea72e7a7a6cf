// Stand-in for Alipay's PayTask (com.alipay.sdk.app), a billing service that can't be had here. Every payment
// answers unpaid (resultStatus "6001", the code Alipay gives when a payment isn't made); only a test's own call
// to answerForTest may set another answer.
package com.alipay.sdk.app;

import android.app.Activity;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static Map<String, String> testAnswer;

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> answer = new HashMap<>();
        if (testAnswer != null) {
            answer.putAll(testAnswer);
            return answer;
        }
        answer.put("resultStatus", "6001");
        answer.put("memo", "unpaid");
        answer.put("result", "");
        return answer;
    }

    /** For tests only: the answer every later payV2 gives; null returns to unpaid. */
    public static void answerForTest(Map<String, String> answer) {
        testAnswer = answer == null ? null : new HashMap<>(answer);
    }
}
