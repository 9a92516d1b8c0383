/*
 * Pays by carrier SMS in two steps: a one-time INIT message per APPID, then an SPAY order message
 * for each purchase. pay reads the billing parameters and device identifiers from the
 * PaymentDetail into fields and derives a transaction code. sendVerifySMS then sends the INIT
 * message only if shared preferences have no flag for the APPID, and goes on to sendOrderSMS from
 * its sent callback. Both messages go through the inherited sendTextMessage, and their outcomes
 * reach the caller's listener through the inherited notify and smsNotPermitted methods. The static
 * MD5 and hex helpers build the checksums that both messages carry.
 */
package me.gall.totalpay.android.adapter;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import me.gall.totalpay.android.Base64;
import me.gall.totalpay.android.PaymentContext;
import me.gall.totalpay.android.PaymentDetail;
import me.gall.totalpay.android.TotalPayManager;
import me.gall.totalpay.android.UtilLegacy;
import me.gall.totalpay.android.persist.TPLogger;
import me.gall.totalpay.android.persist.TPSharedPreferencesManager;

public class MMSMSPaymentAdapter extends SMSPaymentAdapter {
	/**
	 * Starts with a fixed number, but pay always overwrites it with the "ADDRESS" parameter before
	 * any message is sent.
	 */
	private String ADDRESS = "1065842410";
	private String ProgramId;
	private String APPID;
	private String APPKEY;
	private String PAYCODE;
	private String channel;
	private String MD5;
	private String imsi;
	private String imei;
	private String imeiBase64;
	private String imsiBase64;
	/**
	 * The 16 hex characters taken from an MD5; carried in the SPAY message and reported as
	 * "tradeId".
	 */
	private String transactionCode;

	private Context context;
	private TotalPayManager.TotalPayListener listener;
	private PaymentDetail detail;
	private PaymentContext paymentContext;

	/**
	 * Only the order-message callbacks pass this map on; INIT failures are reported without it.
	 */
	private HashMap<String, String> extraInfo = new HashMap<String, String>();

	/**
	 * Shared by every call of the static helpers and replaced with a new instance each time.
	 */
	private static MessageDigest messagedigest;

	private static char md5Chars[] = { '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	@Override
	public void pay(PaymentContext paymentContext, PaymentDetail detail,
			TotalPayManager.TotalPayListener listener) {
		// Kept in fields because the SMS callbacks and the content builders read them after pay
		// has returned.
		this.paymentContext = paymentContext;
		context = paymentContext.getContext();
		this.detail = detail;
		this.listener = listener;

		// Fails at once, without sending anything, when that package is present on the device.
		if (UtilLegacy.isApplicationInstalled(paymentContext.getContext(),
				"com.lbe.security")) {
			TPLogger.d(UtilLegacy.getLogName(this.getClass()),
					"Oooops,lbe is installed.Fail at once." + detail.getId());
			listener.onFail("请先卸载LBE安全大师，该软件会导致支付功能异常", detail);
			return;
		}
		// Detail parameters without a "ProgramId" key are in a format this adapter cannot read, so
		// payment fails.
		if (detail.containsKey("ProgramId")) {
			ProgramId = detail.getParam("ProgramId");
			APPID = detail.getParam("APPID");
			APPKEY = detail.getParam("APPKEY");
			PAYCODE = detail.getParam("PAYCODE");
			if (detail.containsKey("channel")) {
				channel = detail.getParam("channel");
			} else {
				channel = "0000000000";
			}
			ADDRESS = detail.getParam("ADDRESS");
			MD5 = detail.getParam("MD5");
			imei = UtilLegacy.getDeviceIMEI(context);
			imsi = UtilLegacy.getDeviceIMSI(context);

			// An empty IMEI or IMSI is replaced with a fixed value, so the hashes and Base64
			// fields below are never built from an empty string.
			if (imei.equals("")) {
				imei = "10086";
			}
			if (imsi.equals("")) {
				imsi = "10086";
			}
			imeiBase64 = Base64.encodeBytes(imei.getBytes()).trim();
			imsiBase64 = Base64.encodeBytes(imsi.getBytes()).trim();

			try {
				// The input is timestamp + APPID + PAYCODE + imei + imsi. The MD5 gives 32
				// uppercase hex characters, and substring(8, 24) keeps the middle 16. If hashing
				// throws, transactionCode stays as it was and no tradeId is put.
				transactionCode = getStringMD5String(
						getTimestamp() + APPID + PAYCODE + imei + imsi)
						.substring(8, 24);
				if (transactionCode != null) {
					extraInfo.put("tradeId", transactionCode);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			sendVerifySMS();
		} else {
			listener.onFail("计费数据版本不一致", detail);
		}
	}

	private void sendVerifySMS() {
		// The INIT message goes out only once per APPID; after that, every pay goes straight to
		// the order message.
		if (!isAppIdInitilized()) {
			sendTextMessage(paymentContext.getContext(), ADDRESS,
					getInitSmsContent(), new SMSSentListener() {

						@Override
						public void timeout() {
							smsNotPermitted(paymentContext.getContext(),
									paymentContext.getBilling(), detail,
									listener, new TimeoutException("发送短信超时"));
						}

						@Override
						public void sent() {
							// Records the flag before sending the order, so a later pay skips INIT
							// even if the order message fails.
							TPSharedPreferencesManager.getMMSMSInitInfo(context)
									.edit().putBoolean(APPID, true).commit();
							sendOrderSMS();
						}

						@Override
						public void error(String error) {
							notifySMSError(paymentContext.getContext(),
									paymentContext.getBilling(), listener,
									detail, error);
						}
					});
		} else {
			sendOrderSMS();
		}
	}

	private void sendOrderSMS() {
		TPLogger.d(UtilLegacy.getLogName(this.getClass()), "sendOrderSMS");
		sendTextMessage(paymentContext.getContext(), ADDRESS,
				getOrderSmsContent(), new SMSSentListener() {

					@Override
					public void timeout() {
						smsNotPermitted(paymentContext.getContext(),
								paymentContext.getBilling(), detail, listener,
								new TimeoutException("发送短信超时"), extraInfo);
					}

					@Override
					public void sent() {
						notifySMSSent(paymentContext.getContext(),
								paymentContext.getBilling(), listener, detail,
								extraInfo);
					}

					@Override
					public void error(String error) {
						notifySMSError(paymentContext.getContext(),
								paymentContext.getBilling(), listener, detail,
								error, extraInfo);
					}

				});
	}

	private String getInitSmsContent() {
		TPLogger.d(UtilLegacy.getLogName(this.getClass()),
				"getInitSmsContent");
		// Reads the timestamp once, so the checksum and the sent text are built from the same
		// value.
		String timeStamp = getTimestamp();
		StringBuffer tempSb = new StringBuffer();
		StringBuffer sb = new StringBuffer();
		try {
			// The checksum input uses the raw IMSI and IMEI plus APPKEY and MD5, none of which
			// appear in the sent text.
			tempSb.append("INIT#").append(timeStamp).append("#")
					.append(ProgramId).append("#").append(channel).append("#")
					.append(imsi).append("#").append(imei).append("#")
					.append(APPKEY).append("#").append(MD5);
			String checkCode = getStringMD5String(tempSb.toString()).substring(
					8, 24);

			// The sent text swaps in the Base64 identifiers and the 16-character check code, then
			// adds the SDK level and device model.
			sb.append("INIT#").append(timeStamp).append("#").append(ProgramId)
					.append("#").append(channel).append("#")
					.append(imsiBase64).append("#").append(imeiBase64)
					.append("#").append(checkCode).append("#")
					.append(String.valueOf(android.os.Build.VERSION.SDK_INT))
					.append("#").append(android.os.Build.MODEL);
			TPLogger.d(UtilLegacy.getLogName(MMSMSPaymentAdapter.class),
					"init sms content:" + sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	private String getOrderSmsContent() {
		TPLogger.d(UtilLegacy.getLogName(this.getClass()),
				"getOrderSmsContent");
		// Works like getInitSmsContent, with PAYCODE and transactionCode added after the channel.
		// This timestamp is newer than the one hashed into transactionCode.
		String timeStamp = getTimestamp();
		StringBuffer tempSb = new StringBuffer();
		StringBuffer sb = new StringBuffer();
		try {
			tempSb.append("SPAY#").append(timeStamp).append("#")
					.append(ProgramId).append("#").append(channel).append("#")
					.append(PAYCODE).append("#").append(transactionCode)
					.append("#").append(imsi).append("#").append(imei)
					.append("#").append(APPKEY).append("#").append(MD5);

			String checkCode = getStringMD5String(tempSb.toString()).substring(
					8, 24);

			sb.append("SPAY#").append(timeStamp).append("#").append(ProgramId)
					.append("#").append(channel).append("#").append(PAYCODE)
					.append("#").append(transactionCode).append("#")
					.append(imsiBase64).append("#").append(imeiBase64)
					.append("#").append(checkCode).toString();
			TPLogger.d(UtilLegacy.getLogName(MMSMSPaymentAdapter.class),
					"order sms content:" + sb.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	private boolean isAppIdInitilized() {
		// A missing key reads as false, so a new APPID always triggers the INIT message.
		return TPSharedPreferencesManager.getMMSMSInitInfo(context).getBoolean(
				APPID, false);
	}

	private String getTimestamp() {
		// Gives 14 digits, year to second, in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		return sdf.format(new Date(System.currentTimeMillis()));
	}

	/**
	 * 针对传入的文件，计算MD5值
	 * 
	 * @return MD5值
	 */
	public static String getFileMD5String(File file) throws Exception {
		// Maps the whole file read-only and hashes it in one update call; the stream is closed
		// even when mapping fails.
		messagedigest = MessageDigest.getInstance("MD5");
		FileInputStream in = new FileInputStream(file);
		try {
			FileChannel ch = in.getChannel();
			MappedByteBuffer byteBuffer = ch.map(FileChannel.MapMode.READ_ONLY, 0,
					file.length());
			messagedigest.update(byteBuffer);
		} finally {
			in.close();
		}
		return bufferToHex(messagedigest.digest());
	}

	/**
	 * 针对传入的内容，计算MD5值
	 */
	public static String getStringMD5String(String string) throws Exception {
		messagedigest = MessageDigest.getInstance("MD5");
		// String.getBytes uses the platform default charset, so non-ASCII input hashes by that
		// encoding.
		messagedigest.update(string.getBytes());
		return bufferToHex(messagedigest.digest());
	}

	/**
	 * 校验内容的真实性
	 */
	public static boolean check(String content, String md5) throws Exception {
		// The comparison is case-sensitive, and the digest is uppercase, so an expected value in
		// lowercase never matches.
		String new_md5 = getStringMD5String(content);
		if (new_md5.equals(md5)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 校验文件的真实性
	 */
	public static boolean check(File file, String md5) throws Exception {
		String new_md5 = getFileMD5String(file);
		if (new_md5.equals(md5)) {
			return true;
		} else {
			return false;
		}
	}

	private static String bufferToHex(byte bytes[]) {
		// Hex digits are built in lowercase and uppercased here, so every MD5 string in this class
		// is uppercase.
		return bufferToHex(bytes, 0, bytes.length).toUpperCase();
	}

	/**
	 * m is the start offset and n the number of bytes; the result is always 2 * n characters.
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
		// Masking stops a negative byte from giving a negative index. For 0xAF (-81), (bt & 0xf0)
		// >> 4 = 10 gives 'a', and bt & 0xf = 15 gives 'f'.
		char c0 = md5Chars[(bt & 0xf0) >> 4];
		char c1 = md5Chars[bt & 0xf];
		stringbuffer.append(c0);
		stringbuffer.append(c1);
	}
}
