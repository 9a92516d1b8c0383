/*
 * Pays with one SMS, and only when the SIM operator code is "46001"; any other operator fails the
 * payment. pay fails at once when com.lbe.security is installed. When softcode is present, it
 * copies six billing parameters from the detail into static fields. sendSMS then builds a signed
 * message from a timestamp, SHA-1 digests and AES, and maps the send outcome to the base class
 * notifications. The static MD5 helpers turn a file or string into an uppercase hex digest and
 * compare it with an expected value.
 */
package me.gall.totalpay.android.adapter;

import android.content.Context;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.linktech.linksmspayment.utiltools.AES;
import com.linktech.linksmspayment.utiltools.ResourceTool;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeoutException;

import me.gall.totalpay.android.PaymentContext;
import me.gall.totalpay.android.PaymentDetail;
import me.gall.totalpay.android.TotalPayManager;
import me.gall.totalpay.android.UtilLegacy;
import me.gall.totalpay.android.persist.TPLogger;

public class LinkSMSPaymentAdapter extends SMSPaymentAdapter {

    private PaymentDetail detail;
    private TotalPayManager.TotalPayListener listener;
    private Context context;
    private PaymentContext paymentContext;

    /**
     * Static, so values written by one pay call are seen by every instance until the next call
     * overwrites them.
     */
    private static String softcode = "YOUR_SOFT_CODE";
    private static String costmoney = "5";
    private static String goodsubid = "0105036001";
    private static String softkey = "YOUR_SOFT_KEY";
    private static String packagename = "astjxmjbtsq.wolink";
    private static String channelid = "U001";

    /**
     * Shared by the static MD5 helpers and replaced with a new instance on each call.
     */
    private static MessageDigest messagedigest;

    /**
     * Hex digits indexed by nibble value; the output is uppercased afterwards.
     */
    private static char md5Chars[] = new char[]{'0', '1', '2', '3', '4', '5',
            '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    private void sendSMS() {

        // getSimOperator returns the SIM's MCC and MNC as one string.
        String phoneCarrier = ((TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE)).getSimOperator();
        // 仅限联通
        if ("46001".equals(phoneCarrier)) {

            Date da = new Date(System.currentTimeMillis());
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            // Fourteen digits, from year down to seconds, in local time.
            String cuttime = dateFormat.format(da);

            // 签名算法如下
            String str1 = ResourceTool.sha1(cuttime + softkey).substring(0, 32);
            String str2 = ResourceTool.sha1(packagename + softcode + softkey + "2");
            // The first 16 characters of str1 are the AES key for str2, and 32 characters of the
            // result are kept. The message therefore carries 64 signature characters after its
            // prefix.
            String str3 = AES.encryptData(str1.substring(0, 16), str2).substring(0, 32);
            SmsManager.getDefault();
            // 联通接入号
            String address = "10655560" + goodsubid.substring(2) + channelid.replace("U", "");
            String code1 = costmoney;// 计费大小
            String code2 = goodsubid.substring(0, 2);// 计费策略ID前两位
            // The body is "DC", then costmoney, the first two characters of goodsubid, str1 and
            // str3; with the initial values it starts "DC501".
            sendTextMessage(paymentContext.getContext(), address, "DC" + code1 + code2 + str1 + str3, new SMSSentListener() {
                @Override
                public void timeout() {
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
            });
        } else {
            listener.onFail("仅限联通", detail);
        }
    }

    @Override
    public void pay(PaymentContext paymentContext, PaymentDetail detail, TotalPayManager.TotalPayListener listener) {
        Log.d(UtilLegacy.getLogName(LinkSMSPaymentAdapter.class), "LinkSMSPaymentAdapter,pay");
        this.paymentContext = paymentContext;
        context = paymentContext.getContext();
        this.detail = detail;
        this.listener = listener;

        if (UtilLegacy.isApplicationInstalled(paymentContext.getContext(), "com.lbe.security")) {
            TPLogger.d(UtilLegacy.getLogName(getClass()), "Oooops,lbe is installed.Fail at once." + detail.getId());
            listener.onFail("请先卸载LBE安全大师，该软件会导致支付功能异常", detail);
        } else {
            // Only softcode's presence is checked; the other five keys are read on the assumption
            // that they came with it.
            if (detail.containsKey("softcode")) {
                softcode = detail.getParam("softcode").trim();
                softkey = detail.getParam("softkey").trim();
                costmoney = detail.getParam("costmoney").trim();
                goodsubid = detail.getParam("goodsubid").trim();
                packagename = detail.getParam("packagename").trim();
                channelid = detail.getParam("channelid").trim();

                Log.d(UtilLegacy.getLogName(LinkSMSPaymentAdapter.class), "softcode:" + softcode + " costmoney:" + costmoney + " goodsubid:" + goodsubid + " packageName:" + packagename + " channelid:" + channelid);

                sendSMS();
            } else {
                listener.onFail("计费数据版本不一致", detail);
            }
        }
    }

    public static String getFileMD5String(File file) throws Exception {
        messagedigest = MessageDigest.getInstance("MD5");
        FileInputStream in = new FileInputStream(file);
        FileChannel ch = in.getChannel();
        // Maps the whole file read-only so that it can be digested in a single update.
        MappedByteBuffer byteBuffer = ch.map(FileChannel.MapMode.READ_ONLY, 0,
                file.length());
        messagedigest.update(byteBuffer);
        in.close();
        return bufferToHex(messagedigest.digest());
    }

    public static String getStringMD5String(String str) throws Exception {
        messagedigest = MessageDigest.getInstance("MD5");
        messagedigest.update(str.getBytes());
        return bufferToHex(messagedigest.digest());
    }

    /**
     * Compares the uppercase hex digest with md5 by exact, case-sensitive equality, so an expected
     * value written in lowercase never matches.
     */
    public static boolean check(String str, String md5) throws Exception {
        return getStringMD5String(str).equals(md5);
    }

    public static boolean check(File f, String md5) throws Exception {
        return getFileMD5String(f).equals(md5);
    }

    private static String bufferToHex(byte bytes[]) {
        return bufferToHex(bytes, 0, bytes.length).toUpperCase();
    }

    /**
     * Encodes n bytes starting at offset m as 2n hex characters.
     */
    private static String bufferToHex(byte bytes[], int m, int n) {
        StringBuffer stringbuffer = new StringBuffer(2 * n);
        int k = m + n;
        for (int l = m; l < k; l++) {
            appendHexPair(bytes[l], stringbuffer);
        }
        return stringbuffer.toString();
    }

    private static void appendHexPair(byte bt, StringBuffer stringbuffer) {
        // Masking before indexing keeps negative bytes in range. For the byte 0xAB, (bt & 0xf0) >>
        // 4 is 10 and bt & 0xf is 11, which gives "ab".
        char c0 = md5Chars[(bt & 0xf0) >> 4];
        char c1 = md5Chars[bt & 0xf];
        stringbuffer.append(c0);
        stringbuffer.append(c1);
    }
}
