// Stand-in for the risk-control SDK behind RiskControlActivity (operator and Alipay
// authorisation), a service that can't be had here: it checks what it is given and answers on the
// main thread, code 0 when the target is known and name, id number and mobile are all there.
package riskcontrol;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class RiskControlSdk {
    private RiskControlSdk() {}

    public interface Callback {
        void onResult(int code, String msg);
    }

    public static void authorize(Context context, String target, String name, String certNo, String mobile, Callback callback) {
        final int code;
        final String msg;
        if (!"yunyingshang".equals(target) && !"zhifubao".equals(target)) {
            code = 1;
            msg = "未知的授权类型";
        } else if (TextUtils.isEmpty(name) || TextUtils.isEmpty(certNo) || TextUtils.isEmpty(mobile)) {
            code = 2;
            msg = "缺少姓名、身份证号或手机号";
        } else {
            code = 0;
            msg = "授权成功";
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(code, msg));
    }
}
