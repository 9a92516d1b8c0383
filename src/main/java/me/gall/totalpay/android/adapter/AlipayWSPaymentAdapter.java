/*
 * Takes payment through the Alipay SDK in two phases. pay stores the context, listener, detail and
 * billing, then asks BillingManager for an order id, passing itself so the order arrives in
 * requestBillingComplete or a failure in requestBillingError. requestBillingComplete builds and
 * RSA-signs the order string and calls AliPay2.pay, which blocks. It then posts the returned
 * string to mHandler as message 1, unless onBack has set hasCanceled first. The handler extracts
 * the resultStatus code and reports success, cancel or failure to the listener.
 */
package me.gall.totalpay.android.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.alipay.android.BaseHelper;
import com.alipay.android.MobileSecurePayHelper;
import com.alipay.android.Result;
import com.alipay.android.ResultChecker;
import com.alipay.android.Rsa;
import com.alipay.android.app.sdk.AliPay2;

import java.net.URLEncoder;

import me.gall.totalpay.android.BillingManager;
import me.gall.totalpay.android.PaymentContext;
import me.gall.totalpay.android.PaymentDetail;
import me.gall.totalpay.android.TotalPayManager;
import me.gall.totalpay.android.UtilLegacy;
import me.gall.totalpay.android.persist.TPLogger;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class AlipayWSPaymentAdapter extends EscrowPaymentAdapter {

    /**
     * Private message codes for mHandler; the Alipay result itself travels as message 1.
     */
    private static final int SHOW_PAYING_MSG = 65317;
    private static final int SHOW_PLUGIN_NOT_INSTALLED_TOAST = 65318;
    private TotalPayManager.TotalPayListener listener;
    private PaymentDetail paymentDetail;
    private Context context;

    /**
     * Set by onBack and read once AliPay2.pay returns, so a payment the user backed out of posts
     * no result message.
     */
    private boolean hasCanceled = false;

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that creates this adapter, and its messages run there rather than on the thread blocked in
     * AliPay2.pay. Any exception thrown while handling a message ends in listener.onFail.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                if (msg.what == SHOW_PLUGIN_NOT_INSTALLED_TOAST) {
                    Toast.makeText(context, "安装支付宝快捷支付插件失败", Toast.LENGTH_LONG)
                            .show();
                } else if (msg.what == SHOW_PAYING_MSG) {
                    // Closes any earlier dialog first, so mProgress holds at most one progress
                    // dialog.
                    closeProgress();
                    mProgress = BaseHelper.showProgress(context, null, "正在支付",
                            false, true);
                } else if (msg.what == 1) {

                    String strRet = (String) msg.obj;
                    TPLogger.e(UtilLegacy.getLogName(getClass()), strRet);
                    closeProgress();
                    try {
                        // 获取交易状态码
                        Result result = new Result((String) msg.obj);
                        // Parses the raw result with the rsa_public parameter of the payment
                        // detail.
                        result.parseResult(paymentDetail.getParam("rsa_public"));
                        String tradeStatus = "resultStatus={";
                        // Cuts the status out by position. For "resultStatus={9000};memo={...}"
                        // the start is the index of "resultStatus=" plus 14, the length of
                        // "resultStatus={", which lands on the 9. The end is the index of
                        // "};memo=", which gives "9000". If either marker is missing, indexOf
                        // yields -1, substring throws, and the catch below turns that into onFail.
                        int imemoStart = strRet.indexOf("resultStatus=");
                        imemoStart += tradeStatus.length();
                        int imemoEnd = strRet.indexOf("};memo=");
                        tradeStatus = strRet.substring(imemoStart, imemoEnd);

                        // 先验签通知
                        ResultChecker resultChecker = new ResultChecker(strRet);
                        // Runs before the status is acted on, so an exception here reports a
                        // failure instead of a success.
                        resultChecker.checkSign(paymentDetail
                                .getParam("rsa_public"));

                        // 判断resultStatus 为“9000”则代表支付成功，“6001”代表用户取消
                        if (tradeStatus.equals("9000")) {

                            if (listener != null)
                                listener.onSuccess(paymentDetail);

                        } else if (tradeStatus.equals("6001")) {
                            TPLogger.d(
                                    UtilLegacy.getLogName(getClass()),
                                    tradeStatus);
                            listener.onCancel();
                        } else {
                            TPLogger.d(
                                    UtilLegacy.getLogName(getClass()),
                                    tradeStatus);
                            listener.onFail(tradeStatus, paymentDetail);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        TPLogger.d(UtilLegacy.getLogName(getClass()), strRet);
                        TPLogger.d(UtilLegacy.getLogName(getClass()),
                                "Fail to pay billing.");
                        listener.onFail(e.getMessage(), paymentDetail);
                    }
                }

                // Every message, including the ones handled above, is passed on to the base
                // Handler.
                super.handleMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
                TPLogger.d(UtilLegacy.getLogName(getClass()),
                        "Fail to pay billing.");
                listener.onFail(e.getMessage(), paymentDetail);
            }
        }
    };
    private JSONObject billing;

    private MobileSecurePayHelper mspHelper;

    private ProgressDialog mProgress = null;

    /**
     * close the progress bar
     */
    void closeProgress() {
        // Nulling the field after dismissing makes repeated calls harmless; errors from dismiss
        // are only printed.
        try {
            if (mProgress != null) {
                mProgress.dismiss();
                mProgress = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void pay(PaymentContext contextWrapper, PaymentDetail detail,
                    TotalPayManager.TotalPayListener listener) {
        // These fields must be set before the order request, because the billing callbacks and the
        // handler read them instead of taking parameters.
        context = contextWrapper.getContext();
        this.listener = listener;
        this.paymentDetail = detail;
        this.billing = contextWrapper.getBilling();

        // Adds the app's package name as the appid property before the order is requested.
        BillingManager.getInstance(context).addBillingProperty("appid",
                context.getPackageName());

        BillingManager.getInstance(context).requestBillingOrderId(detail, this,
                billing);
    }

    @Override
    public boolean forceNetwork() {
        // Always requires a network, since the order id comes back from the billing server.
        return true;
    }

    @Override
    public void onResult(Intent intent) {

    }

    @Override
    public int getPaymentType() {
        return PAYMENT_TYPE_ALIPAYWS;
    }

    @Override
    public void requestBillingComplete(JSONObject billing) throws Exception {
        // Must be set before getOrderInfo, which embeds it as out_trade_no. A missing orderid
        // throws JSONException out of this method before the try is reached.
        outTradeNo = billing.getString("orderid");

        try {

            String orderInfo = getOrderInfo();

            String signType = getSignType();
            // The signType argument is not used by sign; the content is always RSA-signed with the
            // rsa_private parameter.
            String strsign = sign(signType, orderInfo);
            TPLogger.v("sign:", strsign);
            // 对签名进行编码
            strsign = URLEncoder.encode(strsign);
            // 组装好参数
            String info = orderInfo + "&sign=\"" + strsign + "\"&"
                    + getSignType();
            // The string sent is the order string followed by &sign="<encoded
            // signature>"&sign_type="RSA".
            TPLogger.v("orderInfo:", info);

            // The stored context must be an Activity; if it is not, the cast throws and the catch
            // below reports onFail.
            AliPay2 alipay = new AliPay2((Activity) context, mHandler);

            // 阻塞直到支付结束或 onBack 唤醒
            String result = alipay.pay(info);
            // The result is posted to mHandler rather than handled here, so the listener is called
            // on the handler's thread.
            if (!hasCanceled) {
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            TPLogger.w(UtilLegacy.getLogName(getClass()), "Fail to call plugin.");
            listener.onFail(ex.getMessage(), paymentDetail);
        }
    }

    @Override
    public void requestBillingError(Exception e) {
        TPLogger.w(UtilLegacy.getLogName(getClass()), "Fail to create billing."
                + e);
        listener.onFail(e.getMessage(), paymentDetail);
    }

    String sign(String signType, String content) {
        return Rsa.sign(content, paymentDetail.getParam("rsa_private"));
    }

    String getSignType() {
        return "sign_type=\"RSA\"";
    }

    String getCharset() {
        return "charset=\"utf-8\"";
    }

    private String outTradeNo;

    String getOrderInfo() {
        // Builds key="value" pairs joined by & in a fixed order. total_fee divides the price by
        // 100 as a float, so a price of 199 becomes "1.99" and 600 becomes "6.0".
        StringBuffer strOrderInfo = new StringBuffer();
        try {
            strOrderInfo.append("partner=\"" + paymentDetail.getParam("partner") + "\"");
            strOrderInfo.append("&");
            strOrderInfo.append("seller_id=\"" + paymentDetail.getParam("seller") + "\"");
            strOrderInfo.append("&");
            strOrderInfo.append("out_trade_no=\"" + outTradeNo + "\"");
            strOrderInfo.append("&");
            strOrderInfo.append("subject=\""
                    + BillingManager.getBillingProductName(billing) + "\"");
            strOrderInfo.append("&");
            strOrderInfo.append("body=\""
                    + BillingManager.getBillingProductName(billing) + "\"");
            strOrderInfo.append("&");
            strOrderInfo.append("total_fee=\""
                    + (float) paymentDetail.getPrice() / 100f + "\"");
            strOrderInfo.append("&");
            // The callback URL is URL-encoded so that its own characters cannot break the quoted
            // pair.
            strOrderInfo.append("notify_url=\"" + URLEncoder.encode(getCallbackURL()) + "\"");
            strOrderInfo.append("&service=\"mobile.securitypay.pay");
            strOrderInfo.append("\"&_input_charset=\"UTF-8");
            strOrderInfo.append("\"&payment_type=\"1");
            strOrderInfo.append("\"&it_b_pay=\"1m");
            strOrderInfo.append("\"");

        } catch (JSONException e) {
            // On a JSONException, the pairs appended so far are still returned.
            e.printStackTrace();
        }
        return strOrderInfo.toString();
    }

    private String getCallbackURL() {
        // The billing host followed by the fixed escrow result path.
        return BillingManager.getBillingHost(context)
                + "escrow/5/order/result";
    }

    @Override
    public boolean onBack() {
        // Wakes a thread waiting on AliPay2.sLock, which ends the blocking pay call early.
        // hasCanceled then stops that call's result from being posted.
        synchronized (AliPay2.sLock) {
            AliPay2.sLock.notify();
        }
        hasCanceled = true;
        return true;
    }

    public static interface PluginDetectCallback {
        public void installed();

        public void cancel();

        public void startInstall();
    }

}
