/*
 * Records charges payments in shared-preference stores and reports their results to a billing
 * server, keeping anything not yet acknowledged for a later retry. processPaymentTransaction
 * builds the JSON result, and uploadChargesPaymentResult saves it under its send timestamp before
 * posting it on a background task. On a 201 reply, uploadPaymentResultSuccess either rewrites the
 * stored record with result "4" and the server id or deletes it. uploadRemainPaymentResults
 * replays every record left in the payment-results store and in the extra store; extra records go
 * to a second endpoint. Every store lookup uses the Context most recently handed to getInstance.
 */
package me.gall.totalpay.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import me.gall.totalpay.android.persist.TPLogger;
import me.gall.totalpay.android.persist.TPSharedPreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ChargesManager {

	private Context context;

	private ChargesManager(Context context) {
		this.context = context;
	}

	private static ChargesManager chargesManager;

	/**
	 * Creates the single instance on first call and then overwrites its context on every call, so
	 * all later store lookups go through the latest Context passed here.
	 */
	public static ChargesManager getInstance(Context context) {
		if (chargesManager == null) {
			chargesManager = new ChargesManager(context);
		}
		chargesManager.context = context;
		return chargesManager;
	}

	/**
	 * Repeatable payments always return false, even if their id was recorded; only non-repeatable
	 * ones are checked against the records store.
	 */
	public boolean isPaymentConsumed(PaymentDetail paymentDetail) {
		if (!paymentDetail.isRepeatable()) {
			if (isPaymentRecordedById(paymentDetail.getId()))
				return true;
		}
		return false;
	}

	public boolean isPaymentRecordedById(String fid) {
		SharedPreferences payment = TPSharedPreferencesManager.getInstance(
				context).getPaymentRecords();
		// An id that was never recorded reads as false.
		return payment.getBoolean(fid, false);
	}

	/**
	 * The id stays marked true and nothing in this class removes it; commit writes synchronously
	 * before returning.
	 */
	public void recordIdOfPayment(String fid) {
		Editor editor = TPSharedPreferencesManager.getInstance(context)
				.getPaymentRecords().edit();
		editor.putBoolean(fid, true);
		editor.commit();
	}

	public void saveExtraPaymentResult(long sentTime, String data) {
		Editor editor = TPSharedPreferencesManager.getInstance(context)
				.getExtraPaymentResults().edit();
		// The key is the decimal form of the send time, so a second save with the same time
		// replaces the first.
		editor.putString(String.valueOf(sentTime), data);
		editor.commit();
	}

	/**
	 * The cast assumes every value in the store is a String, which holds for what this class
	 * writes.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, String> getRemainPaymentResults() {
		return (Map<String, String>) TPSharedPreferencesManager.getInstance(
				context).getPaymentResults().getAll();
	}

	@SuppressWarnings("unchecked")
	public Map<String, String> getExtraRemainPaymentResults() {
		return (Map<String, String>) TPSharedPreferencesManager.getInstance(
				context).getExtraPaymentResults().getAll();
	}

	/**
	 * Uses the context argument rather than the field. A null data returns without touching the
	 * store. Any exception is printed and swallowed.
	 */
	public void savePaymentResult(final Context context, long sentTime,
			String data) {
		if (data == null) {
			return;
		}
		try {
			// Locking the store object serializes concurrent saves made through this method.
			synchronized (TPSharedPreferencesManager.getInstance(context)
					.getPaymentResults()) {
				Editor editor = TPSharedPreferencesManager.getInstance(context)
						.getPaymentResults().edit();
				if (TPSharedPreferencesManager.getInstance(context)
						.getPaymentResults().contains(String.valueOf(sentTime))) {
					editor.remove(String.valueOf(sentTime));
				}
				editor.putString(String.valueOf(sentTime), data);
				editor.commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when no record exists under that time, whether it was deleted after upload or
	 * never saved.
	 */
	public boolean hasPaymentSent(long sentTime) {
		SharedPreferences results = TPSharedPreferencesManager.getInstance(
				context).getPaymentResults();
		return !results.contains(String.valueOf(sentTime));
	}

	/**
	 * Does nothing unless a record for sentTime exists. For data {"result":"0","id":7} the record
	 * becomes {"result":"4","id":7}, so later replays skip it. Any other result deletes the
	 * record.
	 */
	public void uploadPaymentResultSuccess(long sentTime, String data) {
		SharedPreferences results = TPSharedPreferencesManager.getInstance(
				context).getPaymentResults();
		if (results.contains(String.valueOf(sentTime))) {
			TPLogger.d(UtilLegacy.getLogName(getClass()),
					"uploadPaymentResultSuccess,This is a remain result. Time to deal with it.");
			try {
				JSONObject object = new JSONObject(data);
				String result = object.getString("result");
				if (result.equals("0")) {
					if (object.has("id")) {
						TPLogger.d(
								UtilLegacy.getLogName(getClass()),
								"SMS_RESULT_SEND_SUCCESS,id is :"
										+ object.getString("id"));
					}
					// 标记为已通知服务器
					object.put("result", "4");
					Editor editor = TPSharedPreferencesManager.getInstance(
							context).getPaymentResults().edit();
					editor.putString(String.valueOf(sentTime),
							object.toString());
					editor.commit();
				} else {
					TPLogger.d(UtilLegacy.getLogName(getClass()),
							"remove it.");
					Editor editor = TPSharedPreferencesManager.getInstance(
							context).getPaymentResults().edit();
					editor.remove(String.valueOf(sentTime));
					editor.commit();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The extra record is deleted if present; data is only logged.
	 */
	public void uploadExtraPaymentResultSuccess(long sentTime, String data) {
		SharedPreferences results = TPSharedPreferencesManager.getInstance(
				context).getExtraPaymentResults();
		if (results.contains(String.valueOf(sentTime))) {
			TPLogger.d(UtilLegacy.getLogName(getClass()),
					"This is an extra remain result. Time to remove it."+data);
			Editor editor = TPSharedPreferencesManager.getInstance(context)
					.getExtraPaymentResults().edit();
			editor.remove(String.valueOf(sentTime));
			editor.commit();
		}
	}

	/**
	 * 上传上行计费结果
	 */
	public void uploadChargesPaymentResult(long sentTime, final String data) {
		// Parses data, returns early for result "4", waits for an id when the result is "3", then
		// saves locally and posts in the background.
		TPLogger.d(UtilLegacy.getLogName(getClass()),
				"uploadChargesPaymentResult." + data);
		try {
			JSONObject chargesResult = new JSONObject(data);
			String smsResult = chargesResult
					.getString("result");
			String id = null;
			if (chargesResult.has("id")) {
				id = chargesResult.getString("id");
			}
			// 如果模式4 跳过本次处理
			if (smsResult.equals("4")) {
				TPLogger.d(UtilLegacy.getLogName(getClass()),
						"Skipped because has been notified once." + data);
				return;
			} else {
				// 如果是模式3 且后台无ID，等待并重新读取支付结果集合
				int waitIdTime = 3000;
				while (smsResult.equals("3")
						&& (id == null || id.equals(""))
						&& waitIdTime > 0) {
					try {
						Thread.sleep(1000L);
						waitIdTime -= 1000;
						TPLogger.d(UtilLegacy.getLogName(getClass()),
								"shangxing result not back,wait...");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Fetches the store again through the two-argument getInstance, then reloads
					// result and id from the stored record.
					SharedPreferences trs = TPSharedPreferencesManager
							.getInstance(context, true).getPaymentResults();
					String content = trs.getString(String.valueOf(sentTime),
							null);
					if (content == null) {
						// 有统计该上报，但是却找不到存储在本地的对应的记录，不可思议。
						TPLogger.e(UtilLegacy.getLogName(getClass()),"Something maybe wrong!!");
						// Leaving the loop here still falls through to saving and uploading the
						// original data.
						break;
					}
					JSONObject obj = new JSONObject(content);
					TPLogger.d(UtilLegacy.getLogName(getClass()), "refresh content:"
							+ content);
					smsResult = obj.getString("result");
					if (obj.has("id")) {
						id = obj.getString("id");
					} else {
						id = null;
					}
					if (smsResult.equals("4")) {
						TPLogger.d(UtilLegacy.getLogName(getClass()),
								"Skipped because has been notified once."
										+ obj);
						return;
					}
				}
			}

		} catch (JSONException e1) {
			// A parse failure skips the checks above but still saves and uploads the unparsed
			// data.
			e1.printStackTrace();
		}
		TPLogger.d(UtilLegacy.getLogName(getClass()),
				"Save first." + sentTime);
		// 先保存到本地
		savePaymentResult(context, sentTime, data);
		final String result = data;
		final long timestamp = sentTime;
		// The post runs off the calling thread through UtilLegacy.executeTask, and the method
		// returns before the upload finishes.
		UtilLegacy.executeTask(new Thread() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					// 初始化签名
					String sign = "";
					try {
						JSONObject result2 = new JSONObject(result);
						String tpPrice = result2
								.getString("tpPrice");
						String uid = result2
								.getString("uid");
						String version = result2
								.getString("version");
						String smsResult = result2
								.getString("result");
						sign = UtilLegacy.getMD5Msg(tpPrice + uid + version
								+ smsResult);
						TPLogger.d(UtilLegacy.getLogName(ChargesManager.class),
								"sign:" + sign);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					// 网络是否可用
					if (!UtilLegacy.isConnectedOrConnecting(context)) {
						// 网络不可用,存储之后下次启动
						throw new Exception("Network disable now.");
					} else {
						// 网络可用
						URL url = new URL(BillingManager
								.getBillingHost(context)
								+ "result");
						TPLogger.d(UtilLegacy.getLogName(getClass()),
								"NOTIFY:" + url.toString());
						conn = (HttpURLConnection) url.openConnection();
						conn.setConnectTimeout(10000);
						conn.setReadTimeout(10000);
						conn.setRequestMethod("POST");
						conn.setRequestProperty(
								"Timestamp",
								String.valueOf(timestamp));
						conn.setRequestProperty("sign",
								sign);
						conn.setRequestProperty("Content-Type",
								"application/json");
						conn.setDoInput(true);
						conn.setDoOutput(true);
						OutputStream os = conn.getOutputStream();
						os.write(result.getBytes("utf-8"));
						os.flush();
						os.close();
						conn.connect();
						int ResponseCode = conn.getResponseCode();
						TPLogger.d(UtilLegacy.getLogName(ChargesManager.class),
								"ResponseCode:" + ResponseCode);
						// Only 201 counts as accepted; any other code leaves the record stored.
						if (ResponseCode == 201) {
							TPLogger.d(UtilLegacy.getLogName(ChargesManager.class), "Result is uploaded.");
							try {
								JSONObject datar = new JSONObject(result);
								if (datar.getString("result")
										.equals("0")) {
									// For result "0" the response body is read as the server id
									// and stored as an integer before the record is marked "4".
									String resultId = UtilLegacy
											.consumeStream(conn
													.getInputStream());
									TPLogger.d(UtilLegacy.getLogName(ChargesManager.class),
											"resultId:" + resultId);
									if (result != null
											&& !result.trim().equals("")
											&& !result.trim().equals("1")) {
										datar.put("id",
												Integer.parseInt(resultId));
										uploadPaymentResultSuccess(timestamp,
												datar.toString());
									}
								} else {
									// A non-"0" result passes unchanged, which makes
									// uploadPaymentResultSuccess delete the record.
									uploadPaymentResultSuccess(timestamp,
											result);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else {
							TPLogger.w(UtilLegacy.getLogName(ChargesManager.class),
									"Upload fail." + " Will try it next launch.");
						}
					}
				} catch (Exception e) {
					TPLogger.d(UtilLegacy.getLogName(ChargesManager.class),"Network problem:" + e
							+ ". Will try it next launch.");
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		});
	}

	public void processPaymentTransaction(String sendState,
			PaymentDetail paymentDetail, JSONObject billing, String remark,
			HashMap<String, String> extraInfo) {
		// Only mode 0 payments are recorded and reported; any other mode is just logged.
		if (paymentDetail.getMode() == 0) {
			if (!paymentDetail.isRepeatable()) {
				// 记录扣费（唯一性）
				recordIdOfPayment(paymentDetail.getId());
				TPLogger.d(UtilLegacy.getLogName(getClass()),
						"Success transaction complete.");
			}
			// 格式化上送结果数据
			try {
				JSONObject paymentData = new JSONObject();
				paymentData.put("cid",
						TotalPayManagerLegacy.getChannelId(context));
				paymentData.put("tpFid",
						paymentDetail.getId());
				paymentData.put("tpCarrier",
						String.valueOf(paymentDetail.getCarrier()));
				paymentData.put("tpType",
						paymentDetail.getType());
				paymentData.put("tpPrice",
						String.valueOf(paymentDetail.getPrice()));
				paymentData
						.put("tpRemark", remark == null ? paymentDetail.getRemark()
								: remark);
				paymentData.put("uid",
						UtilLegacy.getDeviceUniqueID(context));
				// sendState becomes the result field that drives the "0", "3" and "4" handling in
				// the upload path.
				paymentData.put("result", sendState);
				String lastMessage = paymentDetail
						.getParam("TP_keyword");
				if (lastMessage != null && lastMessage.length() > 0) {
					paymentData.put("keywords", lastMessage);
				}
				// If billing has no orderid, get throws and the catch below skips the upload. The
				// payment id may already have been recorded by then.
				paymentData.put("orderid",
						billing.get("orderid"));
				paymentData.put("version",
						"3.6.0");
				if (extraInfo != null
						&& extraInfo.containsKey("tradeId")) {
					TPLogger.d(UtilLegacy.getLogName(ChargesManager.class),
							"Contains tradeId:");
					paymentData.put("tradeId",
							extraInfo.get("tradeId"));
				}
				// This time becomes both the store key and the Timestamp header of the post.
				long timestamp = System.currentTimeMillis();
				String data = paymentData.toString();
				uploadChargesPaymentResult(timestamp, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			TPLogger.w(UtilLegacy.getLogName(getClass()), "Not a charges transaction.");
		}
	}

	public void uploadRemainPaymentResults(Context context) {
		// Each stored record goes through the full upload flow again; records already marked "4"
		// return early there.
		for (Map.Entry<String, String> entry : getRemainPaymentResults()
				.entrySet()) {
			TPLogger.d(UtilLegacy.getLogName(getClass()),
					"Find a remain result. " + entry.getKey()
							+ ".Try to upload again." + entry.getValue());
			// 进入上行计费流程
			uploadChargesPaymentResult(Long.parseLong(entry.getKey()),
					entry.getValue());
		}
		// Extra records are only ever removed here after a 200 or 500 reply.
		for (Map.Entry<String, String> entry : getExtraRemainPaymentResults()
				.entrySet()) {
			TPLogger.d(UtilLegacy.getLogName(getClass()),
					"Find an extra remain result. Try to upload again."+entry.getValue());
			// 进入轻业务流程
			uploadExtraChargesPaymentResult(Long.parseLong(entry.getKey()),
					entry.getValue());
		}
	}

	/**
	 * Posts value on a background task. A 200 or 500 reply deletes the extra record; any other
	 * code throws into the catch and keeps the record for a later replay.
	 */
	public void uploadExtraChargesPaymentResult(final long timestamp,
			final String value) {
		UtilLegacy.executeTask(new Thread() {
			public void run() {
				HttpURLConnection conn = null;
				try {
					URL url = new URL(getVacHost(TotalPayManagerLegacy
							.isTestMode(context)));
					TPLogger.d(UtilLegacy.getLogName(getClass()), "POST:" + url);
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod("POST");
					conn.addRequestProperty("content-type",
							"application/json;charset=utf-8");
					conn.setDoOutput(true);
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					TPLogger.d(UtilLegacy.getLogName(getClass()), "DATA:" + value);
					conn.getOutputStream().write(value.getBytes("UTF-8"));
					conn.connect();
					int responseCode = conn.getResponseCode();
					TPLogger.d(UtilLegacy.getLogName(getClass()), "RESPONSE:" + responseCode);
					if (responseCode == 200) {
						uploadExtraPaymentResultSuccess(timestamp, value);
						TPLogger.d(UtilLegacy.getLogName(getClass()),"Woow, send complete.");
					} else if (responseCode == 500) {
						// 500时也删除本地记录
						uploadExtraPaymentResultSuccess(timestamp, value);
						TPLogger.d(UtilLegacy.getLogName(getClass()),"Woow, send error but always complete.");
					} else {
						throw new Exception("ResponseCode:" + responseCode);
					}
				} catch (Exception e) {
					e.printStackTrace();
					TPLogger.d(UtilLegacy.getLogName(getClass()),"Woow, send error." + e);
				} finally {
					if (conn != null)
						conn.disconnect();
				}
			}
		});
	}

	/**
	 * Picks the endpoint by the test-mode flag from TotalPayManagerLegacy.
	 */
	private String getVacHost(boolean testMode) {
		if (testMode) {
			return "http://www.baidu.com/log-app/sendLog";
		} else {
			return "http://uniview.wostore.cn/log-app/sendLog";
		}
	}
}
