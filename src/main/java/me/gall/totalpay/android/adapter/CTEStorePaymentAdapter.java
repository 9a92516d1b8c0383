/*
 * Pays by sending one SMS whose text LocalSmsSend builds from credentials in the payment detail.
 * pay fails at once when com.lbe.security is installed or when the detail lacks apSecret.
 * Otherwise it reads the credentials, creates a fresh requestId and calls sendSMS. The send
 * listener in sendSMS maps timeout, sent and error to the base class notifications.
 */
package me.gall.totalpay.android.adapter;

import android.content.Context;
import android.util.Log;

import com.estore.iap.LocalSmsSend;

import java.util.UUID;
import java.util.concurrent.TimeoutException;

import me.gall.totalpay.android.PaymentContext;
import me.gall.totalpay.android.PaymentDetail;
import me.gall.totalpay.android.TotalPayManager;
import me.gall.totalpay.android.UtilLegacy;
import me.gall.totalpay.android.persist.TPLogger;

public class CTEStorePaymentAdapter extends SMSPaymentAdapter {

    private PaymentDetail detail;
    private TotalPayManager.TotalPayListener listener;
    private Context context;
    private PaymentContext paymentContext;

    /**
     * Fixed destination number for every message this adapter sends.
     */
    String address = "11803080";
    String apSecret = null;
    String appChargeId = null;

    String channelId = null;
    String requestId =null;
    String vCode =null ;


    @Override
    public void pay(PaymentContext paymentContext, PaymentDetail detail, TotalPayManager.TotalPayListener listener) {
        Log.d(UtilLegacy.getLogName(CTEStorePaymentAdapter.class), "CTEStorePaymentAdapter,pay");
        this.paymentContext = paymentContext;
        context = paymentContext.getContext();
        this.detail = detail;
        this.listener = listener;

        if (UtilLegacy.isApplicationInstalled(paymentContext.getContext(), "com.lbe.security")) {
            TPLogger.d(UtilLegacy.getLogName(getClass()), "Oooops,lbe is installed.Fail at once." + detail.getId());
            listener.onFail("请先卸载LBE安全大师，该软件会导致支付功能异常", detail);
        } else {

            // Only apSecret's presence is checked; appChargeId and channelId are read on the
            // assumption that they came with it.
            if (detail.containsKey("apSecret")) {
                apSecret = detail.getParam("apSecret").trim();
                appChargeId = detail.getParam("appChargeId").trim();

                // A random UUID with its dashes removed, 32 hex characters, so each payment gets a
                // new request id.
                requestId =  UUID.randomUUID().toString().replaceAll("-", "");
                channelId = detail.getParam("channelId").trim();

                Log.d(UtilLegacy.getLogName(CTEStorePaymentAdapter.class), "appChargeId:" + appChargeId + " requestId:" + requestId + " channelId:" + channelId + " vCode:" + vCode);

                sendSMS();
            } else {
                listener.onFail("计费数据版本不一致", detail);
            }
            this.paymentContext = paymentContext;
        }
    }

    private void sendSMS() {
        LocalSmsSend localSmsSend = new LocalSmsSend(paymentContext.getContext(), apSecret, appChargeId,
                requestId, channelId, vCode);

        // The text from LocalSmsSend gets "&天翼" appended before it is sent.
        sendTextMessage(paymentContext.getContext(), address, localSmsSend.getSmsString()+"&天翼", new SMSSentListener() {
            @Override
            public void timeout() {
                // A timeout is reported through smsNotPermitted with a TimeoutException.
                smsNotPermitted(paymentContext.getContext(), paymentContext.getBilling(), detail, listener, new TimeoutException("发送短信超时"));
            }

            @Override
            public void sent() {
                notifySMSSent(paymentContext.getContext(), paymentContext.getBilling(), listener, detail);
            }

            @Override
            public void error(String reasonString) {
                notifySMSError(paymentContext.getContext(), paymentContext.getBilling(), listener, detail, reasonString);
            }
        }, true);
    }
}
