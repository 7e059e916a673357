// Stand-in for the SMS verification SDK (its service can't be had here): getVerificationCode makes
// a random code as the service would text it to the phone, keeps it (logged, and readable via
// getSentCode: the phone's side), and submitVerificationCode checks the code the user typed against it.
package cn.smssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SMSSDK {

    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;

    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;

    private static final List<EventHandler> handlers = new ArrayList<>();
    private static final Map<String, String> sentCodes = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static void initSDK(Context context, String appKey, String appSecret) {
    }

    public static synchronized void registerEventHandler(EventHandler handler) {
        handlers.add(handler);
    }

    public static synchronized void unregisterAllEventHandler() {
        handlers.clear();
    }

    /** "Sends" a new 4-digit code to the phone. */
    public static void getVerificationCode(String country, String phone) {
        if (TextUtils.isEmpty(phone)) {
            post(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, error(603, "请填写正确的手机号码"));
            return;
        }
        String code = String.format("%04d", random.nextInt(10000));
        synchronized (SMSSDK.class) {
            sentCodes.put(country + " " + phone, code);
        }
        Log.i("SMSSDK", "SMS to +" + country + " " + phone + ": " + code);
        post(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, null);
    }

    public static void submitVerificationCode(String country, String phone, String code) {
        String sent;
        synchronized (SMSSDK.class) {
            sent = sentCodes.get(country + " " + phone);
        }
        if (sent != null && sent.equals(code)) {
            post(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, null);
        } else {
            post(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR, error(468, "验证码错误"));
        }
    }

    /** The last code texted to this phone, as the phone's owner reads it; null if none was sent. */
    public static synchronized String getSentCode(String country, String phone) {
        return sentCodes.get(country + " " + phone);
    }

    private static Throwable error(int status, String description) {
        return new Throwable("{\"status\":" + status + ",\"description\":\"" + description + "\"}");
    }

    private static void post(final int event, final int result, final Object data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                List<EventHandler> targets;
                synchronized (SMSSDK.class) {
                    targets = new ArrayList<>(handlers);
                }
                for (EventHandler handler : targets) {
                    handler.afterEvent(event, result, data);
                }
            }
        });
    }
}
