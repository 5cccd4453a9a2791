/*
 * Runs one payment through a chain of server calls and an SDK step, using the handler as a small
 * state machine. It sends what 1 after the order is created, 2 once pay parameters are in
 * payOrder, 3 with an Alipay result, 4 for delayed success and 0 for any failure. payAlipay or
 * payWechat starts the chain; the WeChat path ends in a broadcast handled by wxResultReceiver
 * instead of a handler message. requestOrder stores orderId, money and payType on the instance for
 * the later steps to read, so one instance carries one payment at a time. context must be an
 * Activity for the Alipay and dialog steps.
 */
package com.zallalin.yuliao.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.zallalin.yuliao.api.ApiResponse;
import com.zallalin.yuliao.config.ApiUrls;
import com.zallalin.yuliao.model.AlipayResult;
import com.zallalin.yuliao.model.WxPayOrder;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PayManager {
    private Context context;
    private String orderId;
    private String money;
    /**
     * Either "zfbapporder" or "wxapporder"; it picks the branch in startPayment and decides
     * whether unregisterReceiver acts.
     */
    private String payType;
    private AlertDialog progressDialog;

    private PayCallback callback;

    /**
     * Written by the worker thread in requestPayParams before it sends what 2, then read by
     * startPayment on the handler's thread.
     */
    private WxPayOrder payOrder;
    private IWXAPI wxApi;

    public PayManager(Context context, PayCallback cb) {
        this.context = context;
        callback = cb;
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.cancel();
    }

    public void payAlipay(String orderId, String money) {
        requestOrder(orderId, money, "zfbapporder");
    }

    /**
     * The receiver is registered before the order request, so the WeChat result broadcast has
     * somewhere to land; the caller must later call unregisterReceiver.
     */
    public void payWechat(String orderId, String money) {
        BroadcastUtils.registerReceiver(context, "com.yuliao.wechat_pay",
                wxResultReceiver);
        wxApi = WXAPIFactory.createWXAPI(context, null);
        requestOrder(orderId, money, "wxapporder");
    }

    /**
     * Acts only after a WeChat payment was started; clearing the field turns a second call into a
     * no-op.
     */
    public void unregisterReceiver() {
        if ("wxapporder".equals(payType) && context != null && wxResultReceiver != null) {
            context.unregisterReceiver(wxResultReceiver);
            wxResultReceiver = null;
        }
    }

    /**
     * The fields are set before the thread starts, so the later steps read this payment's values.
     */
    private void requestOrder(String orderId, String money, String payType) {
        this.orderId = orderId;
        this.money = money;
        this.payType = payType;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String apiUrl = ApiUrls.createOrderUrl;
                Map<String, Object> params = new HashMap<>();
                params.put("cid", PayManager.this.orderId);
                params.put("amount", "1");
                params.put("paytype", PayManager.this.payType);
                ApiResponse ar = ApiResponse.fromJson(CommonUtil.postEncrypted(apiUrl, params));
                // On code 1000, info is passed on as the order number for requestPayParams;
                // otherwise the server message becomes the toast.
                if (ar.getCode() == 1000)
                    handler.sendMessage(handler.obtainMessage(1, ar.getInfo()));
                else
                    handler.sendMessage(handler.obtainMessage(0, ar.getMessage()));
            }
        }).start();
    }

    /**
     * orderId here is the number returned by requestOrder, while money and payType come from the
     * fields; UserInfoHelper.currentUser must be set. Every field of the reply is read into
     * payOrder, with missing ones as empty strings, and then what 2 is sent. A code other than
     * 1000, or a reply that is not JSON, falls through to what 0.
     */
    private void requestPayParams(final String orderId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String apiUrl = ApiUrls.addPayLogUrl;
                Map<String, Object> params = new HashMap<>();
                params.put("userid", UserInfoHelper.currentUser.userId);
                params.put("exorderno", orderId);
                params.put("money", money);
                params.put("phonetype", 0);
                params.put("paytype", payType);
                params.put("body", "遇聊充值");
                ApiResponse ar = ApiResponse.fromJson(CommonUtil.postEncrypted(apiUrl, params));
                if (ar.getCode() == 1000) {
                    try {
                        JSONObject jo = new JSONObject(ar.getInfo());
                        String strPayString = CommonUtil.optString(jo, "paystring", "");
                        String orderId = CommonUtil.optString(jo, "exorderno", "");
                        String nonceStr = CommonUtil.optString(jo, "noncestr", "");
                        String prepayId = CommonUtil.optString(jo, "prepayid", "");
                        String partnerId = CommonUtil.optString(jo, "partnerid", "");
                        String timeStamp = CommonUtil.optString(jo, "timeStamp", "");
                        String appId = CommonUtil.optString(jo, "appid", "");
                        String packageValue = CommonUtil.optString(jo, "package", "");
                        String sign = CommonUtil.optString(jo, "sign", "");
                        payOrder = new WxPayOrder();
                        payOrder.orderNo = orderId;
                        payOrder.payString = strPayString;
                        payOrder.nonceStr = nonceStr;
                        payOrder.prepayId = prepayId;
                        payOrder.partnerId = partnerId;
                        payOrder.timeStamp = timeStamp;
                        payOrder.appId = appId;
                        payOrder.packageValue = packageValue;
                        payOrder.sign = sign;
                        // The return skips the failure message below.
                        handler.sendEmptyMessage(2);
                        return;
                    } catch (Exception e) {
                    }
                }
                handler.sendMessage(handler.obtainMessage(0, ar.getMessage()));
            }
        }).start();
    }

    /**
     * payV2 blocks until the Alipay flow ends, so it runs on its own thread and hands its result
     * map back as what 3. Any other payType takes the WeChat branch, whose outcome arrives later
     * as a broadcast.
     */
    private void startPayment() {
        if ("zfbapporder".equals(payType)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask((Activity) context);
                    Map<String, String> result = alipay.payV2(payOrder.payString, true);
                    handler.sendMessage(handler.obtainMessage(3, result));
                }
            }).start();
        } else {
            PayReq request = new PayReq();
            request.appId = payOrder.appId;
            request.partnerId = payOrder.partnerId;
            request.prepayId = payOrder.prepayId;
            request.packageValue = payOrder.packageValue;
            request.nonceStr = payOrder.nonceStr;
            request.timeStamp = payOrder.timeStamp;
            request.sign = payOrder.sign;
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
            wxApi.sendReq(request);
        }
    }

    /**
     * Created without a Looper argument, so it binds to the thread that constructs PayManager,
     * which must have a looper, normally the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // For what 0, obj holds the server's message string.
                Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                if (callback != null)
                    callback.onFailure();
            } else if (msg.what == 1) {
                String orderId = (String) msg.obj;
                requestPayParams(orderId);
            } else if (msg.what == 2) {
                startPayment();
            } else if (msg.what == 3) {
                AlipayResult payResult = new AlipayResult((Map<String, String>) msg.obj);
                /**
                 * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                 */
                payResult.parseResult();
                String resultStatus = payResult.getResultStatus();
                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                    dismissProgress();
                    progressDialog = DialogUtils.showTextDialog((Activity) context, "请稍候...");
                    // Success is reported 3000 ms later from what 4, which also closes this wait
                    // dialog.
                    handler.sendEmptyMessageDelayed(4, 3000);
                } else {
                    // 判断resultStatus 为非"9000"则代表可能支付失败
                    if (callback != null)
                        callback.onFailure();
                }
            } else if (msg.what == 4) {
                dismissProgress();
                if (callback != null)
                    callback.onSuccess();
            }
        }
    };

    /**
     * A missing code extra reads as -1 and counts as failure, while 0 takes the same
     * delayed-success path as Alipay's "9000". A null intent gets no callback at all.
     */
    BroadcastReceiver wxResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                int code = intent.getIntExtra("weixin_code_key", -1);
                if (code == 0) {
                    dismissProgress();
                    progressDialog = DialogUtils.showTextDialog((Activity) PayManager.this.context, "请稍候...");
                    handler.sendEmptyMessageDelayed(4, 3000);
                } else {
                    if (callback != null)
                        callback.onFailure();
                }
            }
        }
    };

    /**
     * onFailure can come from any step of the chain; onSuccess comes only after the 3-second wait.
     */
    public interface PayCallback {
        public void onSuccess();

        public void onFailure();
    }
}
