// Stand-in for the risk-control SDK behind RiskControlActivity (operator and Alipay
// authorisation), a service that can't be had here: it answers on the main thread, code 0 for the
// two targets it serves and code 1 for any other. It does not judge the name, id number or mobile.
package riskcontrol;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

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
        } else {
            code = 0;
            msg = "授权成功";
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(code, msg));
    }
}
