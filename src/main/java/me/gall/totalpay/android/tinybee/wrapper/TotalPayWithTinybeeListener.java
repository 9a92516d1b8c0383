/*
 * Wraps a TotalPayListener so that each payment callback first sends a tinybee event through
 * LoggerWrapper, then forwards to the wrapped listener with the same arguments. Events carry the
 * app name ("应用名称") and, depending on the callback, the payment id, price ("价格") or total.
 * LoggerWrapper does nothing without an initialised logger, so the wrapped listener is still
 * notified when tinybee is absent.
 */
package me.gall.totalpay.android.tinybee.wrapper;

import android.content.Context;

import java.util.HashMap;

import me.gall.totalpay.android.PaymentDetail;
import me.gall.totalpay.android.TotalPayManager;

public class TotalPayWithTinybeeListener
  implements TotalPayManager.TotalPayListener {
    /**
     * Called unconditionally in every callback, so it must be non-null.
     */
    private TotalPayManager.TotalPayListener outterListener;
    private String appName;
    private int price;
    private Context context;
    /**
     * Overwritten by each onFail and onSuccess call, so it holds only the most recent payment.
     */
    private String fid;
    private int pay_price;

    public TotalPayWithTinybeeListener(Context context, int price, String appName, TotalPayManager.TotalPayListener listener)
    {
        this.context = context;
        this.price = price;
        this.appName = appName;
        this.outterListener = listener;
    }

    @Override
    public void onCancel()
    {
        HashMap parameters = new HashMap();
        parameters.put("应用名称", this.appName);
        LoggerWrapper.log(this.context, "TotalpayCancel", parameters);
        this.outterListener.onCancel();
    }

    @Override
    public void onFail(String message, PaymentDetail payment)
    {
        // A null payment is logged as fid "-1" with price 0, instead of failing on getId().
        if (payment == null) {
            this.fid = "-1";
            this.pay_price = 0;
        } else {
            this.fid = payment.getId();
            this.pay_price = payment.getPrice();
        }
        HashMap parameters = new HashMap();
        parameters.put("应用名称", this.appName);
        parameters.put("fid", this.fid);
        // The price is sent as a string because the event map holds strings.
        parameters.put("价格", String.valueOf(this.pay_price));
        LoggerWrapper.log(this.context, "TotalpayFail", parameters);
        this.outterListener.onFail(message, payment);
    }

    @Override
    public void onSuccess(PaymentDetail payment)
    {
        if (payment == null) {
            this.fid = "-1";
            this.pay_price = 0;
        } else {
            this.fid = payment.getId();
            this.pay_price = payment.getPrice();
        }
        HashMap parameters = new HashMap();
        parameters.put("应用名称", this.appName);
        parameters.put("fid", this.fid);
        parameters.put("价格", String.valueOf(this.pay_price));
        LoggerWrapper.log(this.context, "TotalpaySuccess", parameters);
        this.outterListener.onSuccess(payment);
    }

    @Override
    public void onComplete(int amount)
    {
        HashMap parameters = new HashMap();
        parameters.put("应用名称", this.appName);
        // "总价" (total price) is the price given to the constructor, not the completed amount. The
        // "total" entry joins the app name and amount, so "Game" and 30 give "Game_30".
        parameters.put("总价", String.valueOf(this.price));
        parameters.put("total", this.appName + "_" + amount);
        LoggerWrapper.log(this.context, "TotalpayComplete", parameters);
        this.outterListener.onComplete(amount);
    }
}
