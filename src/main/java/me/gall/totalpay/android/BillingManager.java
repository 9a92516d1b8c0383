/*
 * Builds billing requests as JSON, sends them to the billing server and keeps unsent results on
 * the device until they are uploaded. createRequestJson fills a billing with device fields and a
 * temporary local orderid; createBillingRequest registers it, and requestBillingOrderId registers
 * it if it has no id and then asks the server for an orderid. Final client states go through
 * updateBillingClientState, which stores the billing in shared preferences under its orderid,
 * uploads it on a background task and deletes the stored copy only after a 200 or 201 reply, while
 * uploadRemainBillings resends whatever is still stored. Every request carries an Auth header from
 * signRequest, so a billing must hold all the fields it reads.
 */
package me.gall.totalpay.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.gall.totalpay.android.adapter.PaymentAdapter;
import me.gall.totalpay.android.persist.TPLogger;
import me.gall.totalpay.android.persist.TPSharedPreferencesManager;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {

    /**
     * Client state codes sent as cliState; only BILLING_STATE_COMPLETE needs a positive
     * paymentActAmt, and requestBillingOrderId always sends BILLING_STATE_REQUEST.
     */
    public static final int BILLING_STATE_START = 0;
    public static final int BILLING_STATE_COMPLETE = 1;
    public static final int BILLING_STATE_REQUEST_FAIL = 2;
    public static final int BILLING_STATE_SIGN_FAIL = 3;
    public static final int BILLING_STATE_PAY_FAIL = 4; // 支付失败
    public static final int BILLING_STATE_CANCEL = 5;
    public static final int BILLING_STATE_REQUEST = 6; //第三方服务器请求orderId

    /**
     * Created lazily by getInstance, which has no synchronization.
     */
    private static BillingManager billingManager;

    private Context context;
	
	/**
	 * The context is replaced on every call, so all later requests, including background tasks
	 * that read the field when they run, use the last caller's context.
	 */
	public static BillingManager getInstance(Context context) {
		if (billingManager == null) {
			billingManager = new BillingManager(context);
		}
		billingManager.context = context;
		return billingManager;
	}
	
	public static int getBillingId(JSONObject billing) throws JSONException {
		return billing.getInt("id");
	}
	
	public static String getBillingProductName(JSONObject billing) throws JSONException {
		return billing.getString("productname");
	}
	
	public static String getBillingProductType(JSONObject billing) throws JSONException {
		return billing.getString("producttype");
	}

    /**
     * Extra string fields added to every orderid request body in requestBillingOrderId; they stay
     * for the life of the instance, and a repeated name overwrites the earlier value.
     */
    private Map<String, String> billingProperties;

    public void addBillingProperty(String name, String value) {
        if (billingProperties == null) {
            billingProperties = new HashMap<String, String>();
        }

        this.billingProperties.put(name, value);
    }
	
	private BillingManager(Context context) {
		this.context = context;
	}
	
	public JSONObject createBillingRequest(JSONObject billing) throws Exception{
        // Sends an empty randomCode header when the caller gives none.
        return createBillingRequest(billing, "");
    }
	/**
	 * 向totalpay-server请求创建订单
	 * @param billing
	 * @throws Exception
	 */
	public JSONObject createBillingRequest(JSONObject billing, String randomCode) throws Exception{
        JSONObject response = null;
        HttpURLConnection conn = null;
        try {
            // The path is the billing host plus tpbilling; if getBillingHost returned null, the
            // URL text has no protocol and the constructor throws before any connection.
            URL url = new URL(BillingManager.getBillingHost(context) + "tpbilling");
            TPLogger.d(UtilLegacy.getLogName(getClass()), "CREATE:" + url.toString());
            conn = (HttpURLConnection) url.openConnection();
            conn.addRequestProperty("content-type", "application/json");
            conn.addRequestProperty("version", Constants.VERSION);
            // signRequest throws if any signed field is missing, which ends the call before
            // anything is sent.
            String auth = BillingManager.getInstance(context).signRequest(billing);
            conn.addRequestProperty("Auth", auth);
            TPLogger.d(UtilLegacy.getLogName(BillingManager.class), "auth:" + auth);
            // A null randomCode is sent as an empty header value.
            conn.addRequestProperty("randomCode", randomCode == null ? "" : randomCode);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            OutputStream os = conn.getOutputStream();
            TPLogger.d(UtilLegacy.getLogName(getClass()), "CONTENT:" + billing.toString());
            os.write(billing.toString().getBytes("utf-8"));
            os.flush();
            os.close();
            // getOutputStream above has already opened the connection, so this call has no further
            // effect.
            conn.connect();
            int responseCode = conn.getResponseCode();
            TPLogger.d(UtilLegacy.getLogName(getClass()), "ResponseCode:" + responseCode);
            // Only 201 counts as success; any other code, 200 included, throws to the caller after
            // finally closes the connection.
            if (responseCode != 201) {
                throw new IllegalArgumentException("responseCode:" + responseCode);
            }
            response = new JSONObject(UtilLegacy.consumeStream(conn.getInputStream()));
            // The server id and orderid are written back into the caller's billing, so saveBilling
            // and later updates use the server orderid instead of the local one; the id is set
            // before the orderid check, so a reply without orderid still leaves it on billing
            // although the method throws.
            billing.put("id", response.getInt("id"));
            if (response.has("orderid")) {
                TPLogger.d(UtilLegacy.getLogName(BillingManager.class), "tpbilling get orderId:" + response.get("orderid"));
                billing.put("id", response.getInt("id"));
                billing.put("orderid", response.get("orderid"));
            } else {
                throw new IllegalArgumentException("Do not have orderid in tpbilling response!");
            }
        }finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
		return response;
	}
	
	/**
	 * Keyed by orderid, so saving the same orderid again replaces the earlier copy; a billing
	 * without orderid is only printed by the catch and not stored.
	 */
	public void saveBilling(JSONObject billing) {
		try {
			TPSharedPreferencesManager.getInstance(context).getBillings().edit().
				putString(billing.getString("orderid"), billing.toString()).commit();

            TPLogger.d(UtilLegacy.getLogName(getClass()), "Save billing " + billing.getString("orderid") + " at first.");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private String createLocalBillingOrderId() {
		// A random UUID behind a fixed prefix, so each call gives a new temporary orderid until
		// the server returns one.
		return "tplocal-" + UUID.randomUUID().toString();
	}
	
	/**
	 * Deletes the stored copy by orderid, so billing must keep the orderid it was saved under
	 * until this runs.
	 */
	private void removeBilling(JSONObject billing) {
		try {
			String orderid = billing.getString("orderid");
			TPLogger.d(UtilLegacy.getLogName(getClass()), "Remove billing by orderid:" + orderid);
			if (TPSharedPreferencesManager.getInstance(context).getBillings().contains(orderid)) {
				TPSharedPreferencesManager.getInstance(context).getBillings().edit().remove(orderid).commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void updateBillingClientState(final JSONObject billing) {
		
		updateBillingClientState(billing, null);
	}
	
	public void updateBillingClientState(final JSONObject billing, final PaymentActivityLegacy.MobileProxyListener mobileProxyListener) {
		// Saving first keeps the billing on the device if the upload fails or is skipped, so
		// uploadRemainBillings can resend it.
		saveBilling(billing);

		// When there is no network nothing is sent, and the stored copy stays for a later upload.
		if (UtilLegacy.isConnectedOrConnecting(context)) {
			UtilLegacy.executeTask(new Runnable(){

				@Override
				public void run() {
					HttpURLConnection conn = null;
					try {
						URL url = null;
						JSONObject updateBilling = null;
						// A positive id means the server already holds this billing, so only the
						// state fields go to tpbilling/<id>; otherwise the whole billing is posted
						// to tpbilling to create it, e.g. id 42 sends paymenttype, paymentActAmt,
						// cliState and orderid to tpbilling/42.
						if (billing.has("id") && billing.getInt("id") > 0) {
							// 订单已经（客户端的表单）提交成功，应该有ID信息～
							// 现在变成更新billing状态
							url = new URL(BillingManager.getBillingHost(context) + "tpbilling/"
									+ billing.getInt("id"));
							TPLogger.d(UtilLegacy.getLogName(BillingManager.class), "UPDATE:" + url.toString());
							// 只需要提交客户端状态就好了
							updateBilling = new JSONObject();
							// All four fields must be present; a missing one throws JSONException,
							// which goes to the failure path and keeps the stored copy.
							int cliState = billing.getInt("cliState");
							updateBilling.put("paymenttype", billing.getInt("paymenttype"));
							updateBilling.put("paymentActAmt", billing.getInt("paymentActAmt"));
							updateBilling.put("cliState", cliState);
							updateBilling.put("orderid", billing.getString("orderid"));
						} else {
							// 没有ID信息，提交整个billing创建远程订单
							url = new URL(BillingManager.getBillingHost(context) + "tpbilling");
							TPLogger.d(UtilLegacy.getLogName(BillingManager.class), "CREATE:" + url.toString());
							updateBilling = billing;
						}
						conn = (HttpURLConnection) url.openConnection();

						TPLogger.d(UtilLegacy.getLogName(BillingManager.class),"CONTENT:" + updateBilling.toString());
						conn.setConnectTimeout(10000);
						conn.setReadTimeout(10000);
						String contentType = "application/json";
						conn.addRequestProperty("content-type", contentType);
						// The signature covers the full billing even when only the state subset is
						// sent.
						conn.addRequestProperty("Auth",
								BillingManager.this.signRequest(billing));
						conn.addRequestProperty("version", Constants.VERSION);
						// No method is set, so with output enabled HttpURLConnection sends the
						// body as POST.
						conn.setDoOutput(true);
						OutputStream os = conn.getOutputStream();
						os.write(updateBilling.toString().getBytes("utf-8"));
						os.flush();
						os.close();
						conn.connect();
						int responseCode = conn.getResponseCode();
						TPLogger.d(UtilLegacy.getLogName(BillingManager.class),"ResponseCode:" + responseCode);
						// 200 and 201 both count as uploaded; 201 means the server created the
						// billing, and the id from its reply is stored on billing.
						if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
							if (responseCode == HttpURLConnection.HTTP_CREATED) {
								JSONObject response = new JSONObject(UtilLegacy
										.consumeStream(conn.getInputStream()));
								billing.put("id", response.getInt("id"));
								TPLogger.d(UtilLegacy.getLogName(BillingManager.class),"It is a newly-created billing." + billing.getInt("id"));
							}
							TPLogger.d(UtilLegacy.getLogName(BillingManager.class),"Result is uploaded.");

                            if(mobileProxyListener != null)
                                mobileProxyListener.onBillingUpdateSuccess();

							// Removal happens only on success, so a failed upload leaves the copy
							// for uploadRemainBillings.
							removeBilling(billing);
							
						} else {
                            if(mobileProxyListener != null)
                                mobileProxyListener.onBillingUpdateFailed();

                            // This throw goes to the catch below, which calls
                            // onBillingUpdateFailed again, so for a bad response code the listener
                            // gets that callback twice.
                            throw new Exception("Not valid response:" + responseCode);
						}
					} catch (Exception e) {
                        if(mobileProxyListener != null)
                            mobileProxyListener.onBillingUpdateFailed();

						TPLogger.d(UtilLegacy.getLogName(getClass()), "Upload fail:" + e);
					} finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
					}

				}
				
			});

		} else {
			// 网络不可用，使用本地缓存，在下一次支付时自动上传
            if(mobileProxyListener != null)
                mobileProxyListener.onNetworkError();

			TPLogger.d(UtilLegacy.getLogName(getClass()), "Network disable.");
		}
	}
	
	/**
	 * 使用billing中的id更新billing远程状态
	 * 如果billing中没有id或者id<0，则提交billing生成远程订单
	 * @param billing
	 */
	public void updateBillingClientState(final JSONObject billing, int cliState, int paymentActAmt) {
		// paymentActAmt defaults to 0 in these overloads, so passing BILLING_STATE_COMPLETE
		// through them always throws IllegalArgumentException.
		updateBillingClientState(billing, cliState, paymentActAmt, null);
	}
	public void updateBillingClientState(final JSONObject billing, int cliState) {
		updateBillingClientState(billing, cliState, 0, null);
	}
	public void updateBillingClientState(final JSONObject billing, int cliState, String remark) {
		updateBillingClientState(billing, cliState, 0, remark);
	}
	
	public void updateBillingClientState(final JSONObject billing, int cliState, int paymentActAmt, String remark) {
		updateBillingClientState(billing, cliState, paymentActAmt, remark, (PaymentActivityLegacy.MobileProxyListener)null);
	}
	
	public void updateBillingClientState(final JSONObject billing, int cliState, int paymentActAmt, String remark,
                                         PaymentActivityLegacy.MobileProxyListener mobileProxyListener) {
		TPLogger.d(UtilLegacy.getLogName(getClass()), "updateBillingClientState:billing:" + billing.toString());
		if (cliState <= 0 && cliState >= BILLING_STATE_REQUEST) {
			throw new IllegalStateException("cliState could not be " + cliState);
		}
		// 至少要设置paymenttype
		if (!billing.has("paymenttype")) {
			throw new IllegalArgumentException("paymenttype has not be setting.");
		}
		// 至少要设置orderid
		if (!billing.has("orderid")) {
			throw new IllegalArgumentException("orderid has not be setting.");
		}
		// 当交易为支付成功，需要有配置paymentActAmt
		if (cliState == BILLING_STATE_COMPLETE && paymentActAmt <= 0) {
			throw new IllegalArgumentException("paymentActAmt could not be " + paymentActAmt);
		}
		try {
			// cliState and paymentActAmt are written into the caller's billing, so the saved and
			// uploaded copies carry them; failRemark is added only when a remark is given.
			billing.put("cliState", cliState);
			billing.put("paymentActAmt", paymentActAmt);
			if (remark != null) {
				billing.put("failRemark", remark);
			}
			updateBillingClientState(billing, mobileProxyListener);
		} catch (Exception e) {
			// The checks above throw to the caller, but any error from here on is only printed.
			e.printStackTrace();
		}
	}

	/**
	 * Joins fourteen billing fields with ":::" in a fixed order, hashes the text with MD5 to
	 * lowercase hex, appends a fixed suffix to that hex and hashes again; the second hex string is
	 * the signature, and a missing field throws JSONException.
	 */
	public String signRequest(JSONObject billingRequest) throws JSONException,
            NoSuchAlgorithmException, UnsupportedEncodingException {
        StringBuffer sb = new StringBuffer();
        sb.append(billingRequest.getInt("paymentamt"));
        sb.append(":::");
        sb.append(billingRequest.getInt("cid"));
        sb.append(":::");
        sb.append(billingRequest.getString("uid"));
        sb.append(":::");
        sb.append(billingRequest.getString("imsi"));
        sb.append(":::");
        sb.append(billingRequest.getString("merOrderId"));
        sb.append(":::");
        sb.append(billingRequest.getString("sign"));
        sb.append(":::");
        sb.append(billingRequest.getString("app"));
        sb.append(":::");
        sb.append(billingRequest.getString("iccid"));
        sb.append(":::");
        sb.append(billingRequest.getString("imei"));
        sb.append(":::");
        sb.append(billingRequest.getString("mac"));
        sb.append(":::");
        sb.append(billingRequest.getString("phonenumber"));
        sb.append(":::");
        sb.append(billingRequest.getString("osVersion"));
        sb.append(":::");
        sb.append(billingRequest.getString("brand"));
        sb.append(":::");
        sb.append(billingRequest.getString("model"));
        String src = sb.toString();
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.reset();
        messageDigest.update(src.getBytes("UTF-8"));
        byte[] byteArray = messageDigest.digest();
        StringBuffer md5StrBuff = new StringBuffer();
        for (int i = 0; i < byteArray.length; i++) {
            // Pads one-digit hex values, e.g. byte 0x0A gives "a", which becomes "0a", so each of
            // the 16 bytes adds two characters and the result is 32 long.
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
            else
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
        }
        String dest = md5StrBuff.toString();
        StringBuffer sb1 = new StringBuffer();
        sb1.append(dest);
        sb1.append("totalpay");
        src = sb1.toString();
        // The reset makes the second digest cover only the first hex string plus the suffix.
        messageDigest.reset();
        messageDigest.update(src.getBytes("UTF-8"));
        byteArray = messageDigest.digest();
        StringBuffer md5StrBuff1 = new StringBuffer();
        for (int i = 0; i < byteArray.length; i++) {
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                md5StrBuff1.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
            else
                md5StrBuff1.append(Integer.toHexString(0xFF & byteArray[i]));
        }
        return md5StrBuff1.toString();
    }
	/**
	 * 创建代理计费请求
	 * 
	 * @param amt
	 * @param channelId
	 * @param productName
	 * @param producttype
	 * @param mer_orderId
	 * @return
	 */
	public JSONObject createProxyRequest(int amt, String channelId, String productName,String producttype ,String mer_orderId) {
		// The same billing as createRequestJson builds, with isProxy added as true.
		JSONObject billing = createRequestJson(amt, channelId, productName, producttype,
				mer_orderId);
		try {
			billing.put("isProxy", true);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return billing;
	}
	
	/**
	 * 上传未完成的Billings
	 */
	@SuppressWarnings("unchecked")
	public void uploadRemainBillings() {
		// Each stored value is one billing JSON that saveBilling wrote under its orderid.
		Map<String, String> billings = (Map<String, String>) TPSharedPreferencesManager
				.getInstance(context).getBillings().getAll();
        TPLogger.d(UtilLegacy.getLogName(getClass()), "Remain:" + billings.size());
        if (!billings.isEmpty()) {
			for (String orderid : billings.keySet()) {
				try {
                    final JSONObject billing = new JSONObject(billings.get(orderid));
					// Each call saves the billing again under the same key and starts its own
					// background upload; a value that fails to parse is skipped and stays stored.
					updateBillingClientState(billing);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 创建计费请求
	 * 
	 * @param amt
	 * @param channelId
	 * @param productName
	 * @param producttype
	 * @param mer_orderId
	 * @return
	 */
	public JSONObject createRequestJson(int amt, String channelId, String productName,
                                        String producttype, String mer_orderId) {
		// All fields that signRequest reads are set here; a checked exception stops filling at
		// that field and the partly built billing is still returned, while a non-numeric channelId
		// throws NumberFormatException, which none of the catches handle, so it reaches the
		// caller.
		JSONObject billing = new JSONObject();
		try {
			billing.put("randomCode", "");
			billing.put("paymentamt", amt);
			billing.put("productname", productName);
			billing.put("producttype", producttype);
			billing.put("uid", UtilLegacy.getDeviceUniqueID(context));
			billing.put("cid", Integer.parseInt(channelId));
			billing.put("app", context.getPackageName());
			billing.put("sign", UtilLegacy.gainSignature(context));
			billing.put("iccid", UtilLegacy.getDeviceICCID(context));
			billing.put("imei", UtilLegacy.getDeviceIMEI(context));
			billing.put("mac", UtilLegacy.getMacAddress(context));
			billing.put("imsi", UtilLegacy.getDeviceIMSI(context));
			billing.put("phonenumber", UtilLegacy.getDevicePhonenumber(context));
			billing.put("osVersion", UtilLegacy.getOSVersion());
			billing.put("brand", Build.MANUFACTURER);
			billing.put("model", Build.MODEL);
			billing.put("merOrderId", mer_orderId == null ? "" : mer_orderId);
			// Creation time in milliseconds from the device clock.
			billing.put("createtime", System.currentTimeMillis());

			String tempOrderId = createLocalBillingOrderId();// 生成客户端临时订单号
            TPLogger.d(UtilLegacy.getLogName(getClass()), "tempOrderId:" + tempOrderId);
            billing.put("orderid", tempOrderId);

			// network ends as "wifi", the mobile data text, "unknown" when that text is null, or
			// "none" when neither connection is up.
			String network = "none";
			if (UtilLegacy.isWifiConnect(context)) {
				network = "wifi";
			} else if (UtilLegacy.isMobileConnect(context)) {
				network = UtilLegacy.getDataConnectionNetworkInfo(context);
				if (network == null) {
					network = "unknown";
				}
			}
			billing.put("network", network);
			// 读取manifest中配置的appid
			String appid = UtilLegacy.getManifestMetaValue(context, "TB_APP_ID");
			// appid is optional and left out when the manifest has no such value.
			if (appid != null) {
				billing.put("appid", appid);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
        TPLogger.d(UtilLegacy.getLogName(getClass()), billing.toString());
		return billing;
	}
	/**
	 * 请求orderid
	 */
	public void requestBillingOrderId(final PaymentDetail paymentDetail,
                                      final PaymentAdapter.RequestBillingListener billingListener,
                                      final JSONObject billing) {
        TPLogger.d(UtilLegacy.getLogName(getClass()), "requestBillingOrderId");
		// Runs off the calling thread, and both outcomes reach billingListener on the worker
		// thread, not the caller's.
		UtilLegacy.executeTask(new Thread() {
					@Override
					public void run() {
                        HttpURLConnection conn = null;
                        try {
                            // A billing with no id or id 0 is registered first, so the id in the
                            // URL below comes from createBillingRequest; a failure there goes to
                            // requestBillingError.
                            if (!billing.has("id") ||
                                    (billing.has("id") && billing.getInt("id") == 0)) {
                                //如果当前无id
                                createBillingRequest(billing);
                            }
                            URL url = new URL(getBillingHost(context) + "tpbilling/" + getBillingId(billing));
                            TPLogger.d(UtilLegacy.getLogName(getClass()), "REQUEST:" + url);
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setRequestMethod("POST");
                            conn.addRequestProperty("content-type", "application/json");
                            conn.addRequestProperty("Auth", getInstance(context).signRequest(billing));
                            conn.setDoOutput(true);
                            conn.setConnectTimeout(10000);
                            conn.setReadTimeout(10000);
                            JSONObject postContent = new JSONObject();
                            postContent.put("paymenttype", billing.getInt("paymenttype"));
                            // Asks for an orderid by sending BILLING_STATE_REQUEST; extra
                            // properties are added afterwards, so one named paymenttype or
                            // cliState would replace these values.
                            postContent.put("cliState", BillingManager.BILLING_STATE_REQUEST);

                            if (billingProperties != null) {
                                for (String name : billingProperties.keySet()) {
                                    postContent.put(name, billingProperties.get(name));
                                }
                            }

                            OutputStream os = conn.getOutputStream();
                            os.write(postContent.toString().getBytes("utf-8"));
                            os.flush();
                            os.close();
                            TPLogger.d(UtilLegacy.getLogName(getClass()), "DATA:"
                                    + postContent.toString());
                            conn.connect();
                            int responseCode = conn.getResponseCode();
                            TPLogger.d(UtilLegacy.getLogName(getClass()), "RESPONSE:" + responseCode);
                            // Only 200 is accepted; the returned orderid replaces the one on
                            // billing before requestBillingComplete gets it.
                            if (responseCode == HttpURLConnection.HTTP_OK) {
                                String content = UtilLegacy.consumeStream(conn.getInputStream());
                                JSONObject resp = new JSONObject(content);
                                billing.put("orderid", resp.getString("orderid"));
                                billingListener.requestBillingComplete(billing);
                            } else {
                                throw new Exception("ResponseCode:" + responseCode);
                            }
                        } catch (Exception e) {
                            billingListener.requestBillingError(e);
                        }finally {
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }
                    }
				});
	}

    /**
     * Returns null when building the host fails, after printing the error.
     */
    public static String getBillingHost(Context context)
    {
        String urlString = null;
        try {
            urlString = getTotalpayHost(context) + Constants.TOTALPAY_BILLING_URL;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return urlString;
    }

    public static String getTotalpayHost(Context context){
        // The test-mode flag picks between the test and production hosts.
        return TotalPayManagerLegacy.isTestMode(context)?Constants.HOST_TEST:Constants.HOST_PRODUCTION;
    }
}
