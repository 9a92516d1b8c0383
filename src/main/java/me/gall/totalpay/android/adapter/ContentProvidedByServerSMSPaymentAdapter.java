/*
 * Pays by sending SMS messages that the server supplies in the billingCommand parameter, as a JSON
 * array of objects with port and content. pay parses every entry before sending anything, so a
 * malformed array fails the payment with no message sent. All messages but the last are sent with
 * a listener that ignores success, and only the last one's success reports the payment as sent. A
 * shared AtomicBoolean lets the listener receive at most one result across all messages.
 */
package me.gall.totalpay.android.adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import me.gall.totalpay.android.PaymentContext;
import me.gall.totalpay.android.PaymentDetail;
import me.gall.totalpay.android.TotalPayManager;
import me.gall.totalpay.android.UtilLegacy;
import me.gall.totalpay.android.persist.TPLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentProvidedByServerSMSPaymentAdapter extends SMSPaymentAdapter {

    @Override
    public void pay(final PaymentContext paymentContextWrapper, final PaymentDetail detail, final TotalPayManager.TotalPayListener listener) {
        if (!detail.containsKey("billingCommand")) {
            TPLogger.e(UtilLegacy.getLogName(getClass()), "No key named billingCommand in the detail!");
            listener.onFail("No key named billingCommand in the detail!", detail);
        } else {
            String billingCommand = detail.getParam("billingCommand");
            try {
                // For [{"port":"p1","content":"c1"},{"port":"p2","content":"c2"}] this yields two
                // maps. An entry missing port or content throws JSONException, which goes to the
                // catch below.
                JSONArray jsonArray = new JSONArray(billingCommand);
                List<HashMap<String, String>> commands = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> command = new HashMap<String, String>();
                    JSONObject commandJsonObject = jsonArray
                            .getJSONObject(i);
                    command.put("port", commandJsonObject.getString("port"));
                    command.put("content",
                            commandJsonObject.getString("content"));
                    commands.add(command);
                }
                // 只有最后一条短信的发送成功才通知支付结果
                // A payment gets one result: the first that any of its messages gives.
                final AtomicBoolean reported = new AtomicBoolean();
                // Sends every command except the last; with a single command this loop does not
                // run.
                for (int i = 0; i < commands.size() - 1; i++) {
                    HashMap<String, String> command = commands.get(i);
                    sendTextMessage(paymentContextWrapper.getContext(), command.get("port"), command
                            .get("content"), new SMSSentListener() {
                        @Override
                        public void timeout() {
                            // getAndSet(true) returns false only to its first caller, so a timeout
                            // or error here is reported only if no other message has reported yet.
                            if (!reported.getAndSet(true))
                                smsNotPermitted(paymentContextWrapper.getContext(), paymentContextWrapper.getBilling(), detail, listener, new TimeoutException("发送短信超时"));
                        }

                        @Override
                        public void sent() {
                        }

                        @Override
                        public void error(String reason) {
                            if (!reported.getAndSet(true))
                                notifySMSError(paymentContextWrapper.getContext(), paymentContextWrapper.getBilling(), listener, detail, reason);
                        }
                    });

                }
                // The array must hold at least one command. For an empty one the index is -1 and
                // get throws, which the JSONException catch does not cover.
                HashMap<String, String> command = commands.get(commands.size() - 1);
                sendTextMessage(paymentContextWrapper.getContext(), command.get("port"), command
                        .get("content"), new SMSSentListener() {
                    @Override
                    public void timeout() {
                        if (!reported.getAndSet(true))
                            smsNotPermitted(paymentContextWrapper.getContext(), paymentContextWrapper.getBilling(), detail, listener, new TimeoutException("发送短信超时"));
                    }

                    @Override
                    public void sent() {
                        // A successful send is reported only here, and only if no earlier timeout
                        // or error was reported first.
                        if (!reported.getAndSet(true))
                            notifySMSSent(paymentContextWrapper.getContext(), paymentContextWrapper.getBilling(), listener, detail);
                    }

                    @Override
                    public void error(String reason) {
                        if (!reported.getAndSet(true))
                            notifySMSError(paymentContextWrapper.getContext(), paymentContextWrapper.getBilling(), listener, detail, reason);
                    }
                });
            } catch (JSONException e) {
                TPLogger.e(UtilLegacy.getLogName(getClass()), "Key billingCommand in detail is not a good jsonarray");
                listener.onFail("Key billingCommand in detail is not a good jsonarray", detail);
            }
        }
    }
}
