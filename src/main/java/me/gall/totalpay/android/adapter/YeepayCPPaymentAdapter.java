/*
 * Runs a prepaid phone-card payment inside the host Activity. It replaces the Activity's content
 * with a form built in code, collects the card type, face value, number and password, and submits
 * them to a card payment gateway over HTTP. pay stores the caller's context and listener and posts
 * to a Handler, which is the only place screens are built and switched; worker tasks started
 * through UtilLegacy.executeTask reach the UI only by posting messages to it. On confirm the form
 * is validated and an order id is requested from BillingManager. requestBillingComplete then sends
 * the card request, parses the submit status code and, if the card is accepted, polls the billing
 * server until it gets a result or reaches a retry limit. The final success or failure screen
 * hands control back through the TotalPayListener when its button is pressed.
 */
package me.gall.totalpay.android.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.gall.totalpay.android.BillingManager;
import me.gall.totalpay.android.PaymentContext;
import me.gall.totalpay.android.PaymentDetail;
import me.gall.totalpay.android.TotalPayManager.TotalPayListener;
import me.gall.totalpay.android.UtilLegacy;
import me.gall.totalpay.android.persist.TPLogger;
import me.gall.totalpay.android.ui.TPProgressDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class YeepayCPPaymentAdapter extends EscrowPaymentAdapter
{
	/**
	 * Widget fields are filled by the get_tp_yeepaycp_* builders each time a screen is built, so a
	 * screen's builder must run before the show method that wires that screen's listeners and
	 * text.
	 */
	TextView tp_yeepaycp_info;	
	Spinner tp_yeepaycp_cardtype,tp_yeepaycp_cardamt;
	EditText tp_yeepaycp_cardno,tp_yeepaycp_cardpwd;
	Button tp_yeepaycp_back_button,tp_yeepaycp_confirm_button,tp_yeepaycp_back_button_fail,tp_yeepaycp_back_button_suc;
	TextView tp_yeepaycp_fail_reason,tp_yeepaycp_success_info,tp_yeepaycp_info_text;
	/**
	 * Created lazily on the first SHOW_PROCESSING_DIALOG message and then reused for every later
	 * show and hide.
	 */
	private TPProgressDialog progressDialog; 
	/**
	 * Message codes for the handler; the only requirement is that they are distinct, because
	 * handleMessage also stores the last one in state, which onBack reads.
	 */
	private static final int SHOW_PROCESSING_DIALOG = 1;
	private static final int HIDE_PROCESSING_DIALOG = 2;
	private static final int SHOW_YEEPAYMAIN = 4;
	private static final int SHOW_YEEPAYFAIL = 5;
	private static final int SHOW_YEEPAYSUCCESS = 6;
	private static final int SHOW_YEEPAYINFO = 3;
	private static final int SHOW_ERROR_TOAST = 7;
	
	/**
	 * Name of the private SharedPreferences file that maps a device id to the registration time
	 * first recorded for it.
	 */
	private static final String TP_YEEPAY_USERS = "TP_YEEPAY_USERS";
    private Context context;
    /**
     * Index-aligned with YEEPAY_CARD_TYPES_CODE; entry 0 is a prompt, not a real card type.
     */
    private static final String[] YEEPAY_CARD_TYPES = {
            "请选择充值卡类型","移动卡", "联通卡", "电信卡"
    };   
    /**
     * The only face values offered; localCheckParams still re-parses the chosen one and
     * range-checks it.
     */
    private static final String[] YEEPAY_CARD_AMT_TYPES = {
    	"50","100"
    };
    /**
     * Entry 0 is null so that leaving the prompt selected leaves pd_FrpId null, which
     * localCheckParams rejects.
     */
    private static final String[] YEEPAY_CARD_TYPES_CODE = {
    	null,"SZX", "UNICOM", "TELECOM"
    };
    
    /**
     * pd_FrpId 支持的卡类型
     *  SZX -> 移动卡
		UNICOM -> 联通卡
		TELECOM -> 电信卡
     * 
     */
    private String p1_MerId; //商户ID
    private String p2_Order;  //订单号
    private String p3_Amt; //支付金额
    /**
     * Always sent as "true" once confirm is pressed.
     */
    private String p4_verifyAmt;
    private String p5_Pid; //商品名字
    /**
     * Always set to a fixed category label on confirm.
     */
    private String p6_Pcat;
    /**
     * Built from Build.MANUFACTURER and Build.MODEL, so it contains a space that parseUrl must
     * escape.
     */
    private String p7_Pdesc;
    private String p8_Url; //支付结果回调URL
    private String pa7_cardAmt; //卡面额
    private String pa8_cardNo; //卡号
    private String pa9_cardPwd; //卡密
    private String pd_FrpId; //卡类型编码  
    private String pz_userId; //用户统一标识
    private String pz1_userRegTime; //用户注册时间
    /**
     * Read from the payment detail's "MerKey" parameter on confirm and appended as the last query
     * parameter.
     */
    private String MerKey;

	/**
	 * Set by pay; the result screens' buttons and requestBillingError report through it.
	 */
	private TotalPayListener listener;
	private PaymentDetail paymentDetail;
	/**
	 * Holds the what code of the last message the handler processed, whether it was a screen
	 * change or a dialog show or hide.
	 */
	private int state;
	/**
	 * Billing JSON from the PaymentContext; its "id" field selects the record that
	 * requestBillingResult polls.
	 */
	private JSONObject billing;
    
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@SuppressLint("ShowToast")
		@Override
		public void handleMessage(Message msg) {
			// Recorded before dispatch, so even the dialog messages overwrite the value onBack
			// checks.
			state = msg.what;
			switch(msg.what){
				case SHOW_YEEPAYMAIN:
					showMainView();
					break;				
				case SHOW_PROCESSING_DIALOG:				
						if(progressDialog == null){
							progressDialog = new TPProgressDialog(context);
							progressDialog.setMessage("请稍候");
							progressDialog.setCancelable(false);
						}
						// A null obj keeps whatever message the reused dialog last showed, so a
						// dialog shown after the long polling message still carries that text.
						if(msg.obj!=null){
							progressDialog.setMessage((String) msg.obj);
						}
						progressDialog.show();
						TPLogger.d(UtilLegacy.getLogName(getClass()),"YeePayAdapter展示Processing_Dialog");
						break;
				case HIDE_PROCESSING_DIALOG:	
						if(progressDialog!=null&&progressDialog.isShowing()){
							progressDialog.dismiss();
							TPLogger.d(UtilLegacy.getLogName(getClass()),"HIDE_PROCESSING_DIALOG");
						}
						break;
				case SHOW_YEEPAYFAIL:
						showFailView((String) msg.obj);
						break;
				case SHOW_YEEPAYINFO:
						showInfoView();
						break;
				case SHOW_YEEPAYSUCCESS:
						showSuccessView((String) msg.obj);
						break;
				case SHOW_ERROR_TOAST:
						Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT);
						break;					
			}
		}
	};
	
		
	/**
	 * Stores the context, billing, listener and detail that every later step reads, then posts
	 * rather than building the form directly, so the first screen is built on the handler's
	 * thread.
	 */
	@Override
	public void pay(PaymentContext context, PaymentDetail paymentDetail,
			TotalPayListener listener) {
		this.context = context.getContext();
		billing = context.getBilling();
		this.listener = listener;
		this.paymentDetail = paymentDetail;
		handler.sendEmptyMessage(SHOW_YEEPAYMAIN);
	}


	/**
	 * Replaces the content with the help screen. Its back button posts SHOW_YEEPAYMAIN, which
	 * builds a fresh form with new widgets, so any card number or password typed earlier is not
	 * carried over.
	 */
	private void showInfoView() 
	{
		Activity act = (Activity)context;
		try {
			ViewGroup v = get_tp_yeepaycp_info(context);
			act.setContentView(v);
			tp_yeepaycp_back_button.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					handler.sendEmptyMessage(SHOW_YEEPAYMAIN);	
				}	
			});	
			// The help text is looked up by name through UtilLegacy and rendered as HTML; any
			// exception here or in the build is only printed.
			tp_yeepaycp_info_text.setText(Html.fromHtml(UtilLegacy.getStringIdentifier(context, "tp_yeepaycp_info_detail")));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	private void showFailView(String obj) 
	{
		// Posts a hide for the progress dialog; it is handled after this message, once the failure
		// screen is in place.
		dismissPayingProgress();
		Activity act = (Activity)context;
		try {
			ViewGroup v = get_tp_yeepaycp_fail(context);
			act.setContentView(v);
			tp_yeepaycp_fail_reason.setText(Html.fromHtml(obj));
			tp_yeepaycp_back_button_fail.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					if(listener!=null){
						listener.onFail("Billing fail", paymentDetail);
					}
				}	
			});	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	private void showSuccessView(String obj) 
	{
		dismissPayingProgress();
		Activity act = (Activity)context;
		try {
			ViewGroup v = get_tp_yeepaycp_success(context);
			act.setContentView(v);
			tp_yeepaycp_success_info.setText(Html.fromHtml(obj));
			tp_yeepaycp_back_button_suc.setOnClickListener(new OnClickListener(){
				public void onClick(View v) {
					if(listener!=null){
						listener.onSuccess(paymentDetail);
					}	
				}	
			});	
		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * Builds the form, binds both spinners to the request fields, and wires the confirm and help
	 * actions. Spinner selection writes pd_FrpId and pa7_cardAmt as side effects, and those fields
	 * are what localCheckParams and constructBillingParams read later.
	 */
	private void showMainView() 
	{
		final Activity act = (Activity)context;
		// Must come before the spinner and button reads below, because this builder is what
		// assigns those fields.
		final ViewGroup v = get_tp_yeepaycp_main(context);
		final Spinner spinner = tp_yeepaycp_cardtype;
		// The -1 layout id is passed to ArrayAdapter, but getView is overridden to return a view
		// built in code. The open list uses the dropdown resource set below.
		ArrayAdapter<String> cardTypeAdapter = new ArrayAdapter<String>(act,  
                -1, YEEPAY_CARD_TYPES){
			public View getView(int position,View convertView,ViewGroup parent){
				TextView itemView = get_tp_layout_spinner(context);				  
                itemView.setText(YEEPAY_CARD_TYPES[position]);  
                return itemView;  
			}							
		};
        cardTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);          
        spinner.setAdapter(cardTypeAdapter);
        spinner.setOnItemSelectedListener(new OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {				
					// Position indexes the code table directly; for example, position 2 gives
					// "UNICOM" and position 0 gives null. A Spinner normally reports its initial
					// selection once laid out, so this usually starts at null.
					pd_FrpId = YEEPAY_CARD_TYPES_CODE[position];	
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				pd_FrpId = null;
			}        	
        });
        final Spinner spinnerAmt = tp_yeepaycp_cardamt;
        ArrayAdapter<String> cardAmtAdapter = new ArrayAdapter<String>(act,  
                -1, YEEPAY_CARD_AMT_TYPES){
			public View getView(int position,View convertView,ViewGroup parent){
				TextView itemView = get_tp_layout_spinner(context);				  
                itemView.setText(YEEPAY_CARD_AMT_TYPES[position]);  
                return itemView;  
			}							
		};
		cardAmtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);          
		spinnerAmt.setAdapter(cardAmtAdapter);
		spinnerAmt.setOnItemSelectedListener(new OnItemSelectedListener(){

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
			int position, long id) {				
					// Stores the face value as text, for example "100"; with the usual initial
					// selection callback it starts as "50".
					pa7_cardAmt = YEEPAY_CARD_AMT_TYPES[position];	
			}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			pa7_cardAmt = null;
		}        
        });
        
		// The new tree replaces whatever screen was showing, including a result or help screen.
		act.setContentView(v);
		
		final Button confirm = tp_yeepaycp_confirm_button;
		
		confirm.setOnClickListener(new OnClickListener(){
			@SuppressLint("SimpleDateFormat") 
			public void onClick(View v1) {
				
				// Every confirm tap re-reads all request values, so a retry after a failed local
				// check sends fresh input.
				p1_MerId = paymentDetail.getParam("MerId");
				MerKey = paymentDetail.getParam("MerKey");
				int amt = paymentDetail.getPrice();
				// Price appears to be in hundredths of a yuan and is floored at 10. For example,
				// price 250 gives p3_Amt "2.5", and price 5 is raised to 10 and gives "0.1".
				if(amt<10)amt=10;
				p3_Amt = String.valueOf(amt/100f);
				p4_verifyAmt = "true";				
				try {
					// If the product name cannot be read, the exception is only printed and p5_Pid
					// keeps its previous value, which is null on the first attempt.
					p5_Pid = BillingManager.getBillingProductName(billing);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				p6_Pcat = "手机游戏";
				p7_Pdesc = Build.MANUFACTURER+" "+Build.MODEL;
				p8_Url = getCallbackURL();
				pa8_cardNo = tp_yeepaycp_cardno.getText().toString();
				pa9_cardPwd = tp_yeepaycp_cardpwd.getText().toString();
				// The device id serves as the user id. Its registration time is taken from
				// preferences, or, on the first confirm on this device, set to the current time
				// and saved so later orders send the same value.
				pz_userId = UtilLegacy.getDeviceUniqueID(context);
				pz1_userRegTime = getUserReg(act,pz_userId);
				if(pz1_userRegTime==null){
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					pz1_userRegTime = format.format(new Date());
					saveUserReg(context,pz_userId,pz1_userRegTime);					
				}
				// Nothing leaves the device unless every local check passes; a failed check has
				// already shown its own toast.
				if(localCheckParams()){
					// Disabling the button stops a second tap from requesting another order while
					// this one runs; a later visit to the form builds a new, enabled button.
					confirm.setEnabled(false);
					InputMethodManager imm =  (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE); 
					// getCurrentFocus can be null when no field has focus, and there is then no
					// window token to hide the keyboard from.
					if (act.getCurrentFocus()!=null) 
				    {
				    	imm.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				    }									    
					showRunningProgress();				
					BillingManager.getInstance(context).addBillingProperty("appid", p1_MerId);		
					// Passes this adapter, whose requestBillingComplete and requestBillingError
					// overrides handle the outcome of the order id request.
					BillingManager.getInstance(context).requestBillingOrderId(paymentDetail, YeepayCPPaymentAdapter.this, billing);	
				}
				
			}
			
		});
		
		final TextView info = tp_yeepaycp_info;
		// Tapping the help label posts SHOW_YEEPAYINFO rather than switching screens inline.
		info.setOnClickListener(new OnClickListener(){
			public void onClick(View arg0) {
					handler.sendEmptyMessage(SHOW_YEEPAYINFO);									
			}
			
		});
		 
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, showing a toast for it. The card
	 * type must be chosen, the face value must parse to an int from 0 to 1000, the card number
	 * must be 1 to 20 characters, and the password 1 to 19. For example, "1500" or "abc" as a face
	 * value fails the parse-and-range step.
	 */
	private boolean localCheckParams() 
	{
		if(pd_FrpId==null){
			Toast.makeText(context, "充值卡类型未选择", Toast.LENGTH_SHORT).show();
			return false;
		}else if(pa7_cardAmt.length()>0)
		{
			try{
				int amt = Integer.parseInt(pa7_cardAmt);
				if(amt<0||amt>1000){
					// Out-of-range values are routed through the same catch as unparsable text, so
					// both get the same toast.
					throw new NumberFormatException();
				}
			}catch(NumberFormatException e){
				e.printStackTrace();
				Toast.makeText(context, "非法的充值卡面额"+pa7_cardAmt, Toast.LENGTH_SHORT).show();
				return false;
			}
		}else {
			Toast.makeText(context, "面额未填写", Toast.LENGTH_SHORT).show();
			return false;
		}
		if(pa8_cardNo.length()<=0){
			Toast.makeText(context, "卡号未填写", Toast.LENGTH_SHORT).show();
			return false;
		}else if(pa8_cardNo.length()>20){
			Toast.makeText(context, "卡号非法", Toast.LENGTH_SHORT).show();
			return false;
		}
		if(pa9_cardPwd.length()<=0){
			Toast.makeText(context, "卡密未填写", Toast.LENGTH_SHORT).show();
			return false;
		}else if(pa9_cardPwd.length()>19){
			Toast.makeText(context, "卡密非法", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Returns null when this device id has no saved time, which is the case the confirm handler
	 * uses to create one.
	 */
	private String getUserReg(Context context,String uid)
	{
		return context.getApplicationContext().getSharedPreferences(
				TP_YEEPAY_USERS, Context.MODE_PRIVATE).getString(uid, null);
	}
	
	/**
	 * commit writes synchronously; its boolean result is ignored, so a failed write only means a
	 * new time is generated on the next confirm.
	 */
	private void saveUserReg(Context context,String userId,String regTime)
	{
		SharedPreferences pref = context.getApplicationContext()
				.getSharedPreferences(TP_YEEPAY_USERS,
						Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(userId, regTime).commit();
	}
	
	@Override
	public boolean forceNetwork() {
		return true;
	}
	
	@Override
	public void onResult(Intent result) {
	}
	
	@Override
	public int getPaymentType() {
		// Also forms part of the callback path built in getCallbackURL.
		return PAYMENT_TYPE_YEEPAYCP;
	}

	private String getBillingAddress(){
		// The gateway submit endpoint; constructBillingParams supplies its query string, including
		// the leading question mark.
		return BillingManager.getTotalpayHost(context)+"/cardpro/req.jsp";
	}
	
	private String getCallbackURL(){
		// The host is concatenated without a separator, so it must end with a slash; for example,
		// a host ending in "/" with type T gives ".../escrow/T/order/result".
		return BillingManager.getBillingHost(context)+"escrow/"+getPaymentType()+"/order/result";
	}
	
	/**
	 * Appends the values exactly as stored, in a fixed order, with no encoding. Escaping is left
	 * to parseUrl, and a null field is appended as the text "null". pa_MP is always sent empty.
	 */
	private String constructBillingParams() throws UnsupportedEncodingException 
	{
		StringBuilder params = new StringBuilder();
		params.append("?");
		params.append("p1_MerId=").append(p1_MerId).append("&");
		params.append("p2_Order=").append(p2_Order).append("&");
		params.append("p3_Amt=").append(p3_Amt).append("&");
		params.append("p4_verifyAmt=").append(p4_verifyAmt).append("&");
		params.append("p5_Pid=").append(p5_Pid).append("&");
		params.append("p6_Pcat=").append(p6_Pcat).append("&");
		params.append("p7_Pdesc=").append(p7_Pdesc).append("&");
		params.append("p8_Url=").append(p8_Url).append("&");
		params.append("pa_MP=").append("").append("&");
		params.append("pa7_cardAmt=").append(pa7_cardAmt).append("&");
		params.append("pa8_cardNo=").append(pa8_cardNo).append("&");
		params.append("pa9_cardPwd=").append(pa9_cardPwd).append("&");
		params.append("pd_FrpId=").append(pd_FrpId).append("&");
		params.append("pz_userId=").append(pz_userId).append("&");
		params.append("pz1_userRegTime=").append(pz1_userRegTime).append("&");
		params.append("MerKey=").append(MerKey);		
		return params.toString();
	}
	
	
	private URL parseUrl(String address) throws Exception
	{
		URL url = new URL(address);
		// URL accepts raw characters, so the address is split and passed to the five-argument URI
		// constructor, which quotes characters not allowed in each part. For example, the space in
		// p7_Pdesc becomes %20.
		URI u = new URI(url.getProtocol(),url.getAuthority(),
				url.getPath(),url.getQuery(),url.getRef());
		// non-ASCII parameters (the product name) are sent percent-encoded
		return new URL(u.toASCIIString());
	}
	
	@Override
	public void requestBillingComplete(JSONObject billing) throws Exception {
		p2_Order = billing.getString("orderid");
		
		UtilLegacy.executeTask(new Runnable(){
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {					
					URL url = parseUrl(getBillingAddress()+constructBillingParams());
					// the query carries card data and the merchant key, so only the address is logged
					TPLogger.d(UtilLegacy.getLogName(getClass()), "Create:"+getBillingAddress());
					conn = (HttpURLConnection) url.openConnection();
					// Ten-second connect and read limits; a timeout throws, and the catch below
					// turns it into the failure screen.
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.setRequestMethod("GET");
					conn.connect();
					int responseCode = conn.getResponseCode();
					TPLogger.d(UtilLegacy.getLogName(getClass()), "RESPONSE:" + responseCode);
					// Any status other than 200 is treated as a failed submit without reading the
					// body.
					if(responseCode!=200){
						throw new Exception("响应码错误:"+responseCode);	
					}else{		
						String data = UtilLegacy.consumeStream(conn.getInputStream());
						TPLogger.d(UtilLegacy.getLogName(getClass()), "RESPONSE:" + data);					
						// the submit status code follows either "r1_Code：" (ends at "]") or "errorCode:" (ends at ";")
						String signTxt = "订单的提交状态[r1_Code：";
						// Example: if the body contains the r1_Code marker followed by "1]", the
						// substring between marker and bracket is "1"; a body with "errorCode:-1;"
						// yields "-1".
						int signTxtIdx = data.indexOf(signTxt);
						int end = -1;
						if(signTxtIdx==-1){
							signTxt = "errorCode:";
							signTxtIdx = data.indexOf(signTxt);
							if(signTxtIdx==-1){
								// If neither marker is present, the request ends at the failure
								// screen with the invalid order message.
								throw new Exception("非法订单");
							}
							end = data.indexOf(";",signTxtIdx);
						}else{
							end = data.indexOf("]",signTxtIdx);
						}						
						if(end!=-1){
							String code = data.substring(signTxtIdx+signTxt.length(),end);
							// A non-numeric code throws NumberFormatException, which the catch
							// shows like any other failure.
							int status = Integer.parseInt(code);
							switch(status){
								case 1:										
									// Code 1 means the card was accepted for processing. The
									// dialog switches to the long wait message, and this worker
									// thread sleeps 12 seconds before the first poll.
									showRunningProgress("正在获取支付结果，该过程可能需要2分钟，请耐心等待");
									SystemClock.sleep(12000L);
									requestBillingResult(0);
									break;
								case 2:
									// Every other known code throws an exception carrying its
									// user-facing text, so the catch below shows that text on the
									// failure screen.
									throw new Exception("卡密成功处理过或者提交卡号过于频繁");
								case 11:
									throw new Exception("订单号重复");
								case 5:
									throw new Exception("卡数量过多，目前最多支持10张卡");
								case 66:
									throw new Exception("支付金额有误");
								case 8001:
									throw new Exception("卡面额组填写错误");
								case 8002:
									throw new Exception("卡号密码为空或者数量不相等（使用组合支付时）");
								case 95:
									throw new Exception("支付方式未开通");
								case 112:								
									throw new Exception("业务状态不可用，未开通此类卡业务");
								case -1:
									throw new Exception("签名较验失败或未知错误");
								default:
									throw new Exception("未知错误"+data);
							}
						}else{					
							throw new Exception("未知错误"+data);
						}
					}
				} catch (Exception e) {
					// Exception messages can be null, for example from some I/O errors, so
					// toString is used instead to give the failure screen some text.
					handler.sendMessage(handler.obtainMessage(SHOW_YEEPAYFAIL,e.getMessage() != null ? e.getMessage() : e.toString()));
					TPLogger.w(UtilLegacy.getLogName(getClass()), "Validate Billing Error"+e.getMessage());	
				} finally{
					if(conn!=null){
						conn.disconnect();
					}
				}				
			}
		});
	}
	
    /**
     * Polls the billing record for the order's final state. Each call runs as a new background
     * task; time counts earlier polls. Results are posted to the handler from the finally block,
     * so a network or parse exception still ends in a retry or a final message.
     */
    private void requestBillingResult(final int time)
    {
    	UtilLegacy.executeTask(new Runnable(){
    		@Override
    		public void run() {
    			HttpURLConnection conn = null;
    			// A local that shadows the field onBack reads. It holds the server's serState: 1
    			// is success, above 1 is failure, and 0, left unchanged by any exception, means no
    			// result yet.
    			int state = 0;
    			// Defaults used when serState is already parsed but the detail field is missing.
    			// For example, a state of 3 without "failRemark" throws after state is set, so the
    			// failure screen shows this default reason.
    			String reason = "网络错误";
    			String balance = "0";
    			try{
    				// The record id comes from the billing JSON passed to pay, not from the
    				// gateway order number.
    				URL url = parseUrl(BillingManager.getBillingHost(context)+"tpbilling/"+billing.getInt("id"));
    				TPLogger.d(UtilLegacy.getLogName(getClass()), "GET:"+url);
    				conn = (HttpURLConnection) url.openConnection();
    				conn.setRequestMethod("GET");
    				conn.setConnectTimeout(10000);
    				conn.setReadTimeout(10000);
    				conn.connect();
    				int responseCode = conn.getResponseCode();
    				TPLogger.d(UtilLegacy.getLogName(getClass()), "RESPONSE:"+responseCode);
    				if(responseCode!=200){
    					throw new Exception("ResponseCode:"+responseCode);
    				}else{
    					String data = UtilLegacy.consumeStream(conn.getInputStream());
    					TPLogger.d(UtilLegacy.getLogName(getClass()), "RESPONSE:"+data);
    					JSONObject result = new JSONObject(data);
    					// serState is read as a string and parsed, so a numeric JSON value that
    					// getString turns into text also works.
    					state = Integer.parseInt(result.getString("serState"));
    					if(state==1){
    						balance = result.getString("balanceamt");    						
    					}else{
    						reason = result.getString("failRemark");
    					}
    				}
    			}catch(Exception e){
    				TPLogger.w(UtilLegacy.getLogName(getClass()), e.getMessage());
    			}finally{
    				if(conn!=null){conn.disconnect();}
    				if(state==1){
    					dismissPayingProgress();
    					handler.sendMessage(handler.obtainMessage(
    							SHOW_YEEPAYSUCCESS, "支付成功，本次支付金额为"+p3_Amt+"元，卡内余额"+balance+"元<br />" +
    									                 "<b>余额有效期为1个月<b/>，在有效期内您可以多次使用直至余额为0，谢谢"));	
    				}else if(state>1){
    					dismissPayingProgress();
    					handler.sendMessage(handler.obtainMessage(SHOW_YEEPAYFAIL,"很遗憾，本次支付失败，您可以返回重新进行支付。<br />失败原因：" + reason));
    				}else if(time>2){
    					dismissPayingProgress();
    					handler.sendMessage(handler.obtainMessage(SHOW_YEEPAYFAIL,getMissingErrorHint()));
    				}else{
    					// no result yet: poll again
    					SystemClock.sleep(30 * 1000L);
    					requestBillingResult(time+1);
    				}
    			}    			    			
    		}		
    	});    	
    }
	
    /**
     * Shows the gateway order id in bold so the user can quote it when payment status is unknown.
     */
    private String getMissingErrorHint() {
		return "支付未完成，您的订单号码为：<b>"+p2_Order+"</b>，请牢记订单号码，致电客服解决问题，客服电话：010-55550100。";
	}

    
	@Override
	public void requestBillingError(Exception e) {
		TPLogger.w(UtilLegacy.getLogName(getClass()), "Fail to create billing."+e);
		listener.onFail("Create Billing Error", paymentDetail);
	}
    
    /**
     * Keeps the dialog's existing message, which is the default wait text the first time.
     */
    private void showRunningProgress(){
    	showRunningProgress(null);
    }
    
    /**
     * Posts instead of touching the dialog, so worker tasks can call it; the dialog itself is
     * created and shown on the handler's thread.
     */
    private void showRunningProgress(final String msg){
    	handler.sendMessage(handler.obtainMessage(SHOW_PROCESSING_DIALOG, msg));
    }
	
	/**
	 * Like showRunningProgress, only posts; the dialog is dismissed when the handler reaches the
	 * message, and only if it is showing.
	 */
	private void dismissPayingProgress(){
		handler.sendEmptyMessage(HIDE_PROCESSING_DIALOG);
	}
	
	@Override
	public boolean onBack() {
		if(state==SHOW_YEEPAYMAIN)return true;
		else return false;
	}

	/**
	 * Builds the form and assigns tp_yeepaycp_info, both spinners, both EditTexts and the confirm
	 * button to fields for showMainView to wire. The tree is a 48dp top bar, a scroll area with
	 * weight 1 that takes the leftover height, and a bottom confirm button.
	 */
	private LinearLayout get_tp_yeepaycp_main(Context context) 
	{
		LinearLayout parent_layout;
		parent_layout = new LinearLayout(context);
		LayoutParams parent_layout_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		parent_layout.setLayoutParams(parent_layout_params);
		parent_layout.setBackgroundColor(Color.parseColor("#e8e8e8"));
		parent_layout.setOrientation(LinearLayout.VERTICAL);
		
		LinearLayout tp_yeepay_top;
		tp_yeepay_top = new LinearLayout(context);
		LayoutParams tp_yeepay_top_params = new LayoutParams(LayoutParams.MATCH_PARENT, UtilLegacy.dip2px(context, 48));
		tp_yeepay_top_params.gravity = Gravity.TOP;
		tp_yeepay_top.setLayoutParams(tp_yeepay_top_params);
		tp_yeepay_top.setBackgroundColor(Color.parseColor("#e8e8e8"));
		tp_yeepay_top.setOrientation(LinearLayout.VERTICAL);
		tp_yeepay_top.setBackgroundDrawable(UtilLegacy.getDrawable(context, "tp_yeepay_top.png"));
		
		ImageView tp_yeepay_icon;
		tp_yeepay_icon = new ImageView(context);
		LayoutParams tp_yeepay_icon_params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		tp_yeepay_icon_params.gravity = Gravity.LEFT;
		tp_yeepay_icon.setLayoutParams(tp_yeepay_icon_params);
		tp_yeepay_icon.setScaleType(ScaleType.FIT_START);
		tp_yeepay_icon.setBackgroundDrawable(UtilLegacy.getDrawable(context, "tp_yeepay_icon.png"));

		// Fills the bar after the icon and right-aligns the help icon and its label, padded by 6dp
		// on the right.
		LinearLayout infoLayout = new LinearLayout(context);
		LayoutParams infoLayout_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		infoLayout_params.gravity = Gravity.RIGHT;
		infoLayout.setLayoutParams(infoLayout_params);
		infoLayout.setGravity(Gravity.RIGHT);
		infoLayout.setPadding(UtilLegacy.dip2px(context, 0), UtilLegacy.dip2px(context, 6),
							UtilLegacy.dip2px(context, 6), UtilLegacy.dip2px(context, 6));

		ImageView tp_yeepay_info_icon;
		tp_yeepay_info_icon = new ImageView(context);
		LayoutParams tp_yeepay_info_icon_params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		tp_yeepay_info_icon_params.gravity = Gravity.CENTER_VERTICAL;
		tp_yeepay_info_icon.setLayoutParams(tp_yeepay_info_icon_params);
		tp_yeepay_info_icon
				.setBackgroundDrawable(UtilLegacy.getDrawable(context, "tp_yeepay_info_icon.png"));

		
		// This label is the tap target for the help screen; the icon beside it has no listener.
		tp_yeepaycp_info = new TextView(context);
		LayoutParams tp_yeepaycp_info_params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		tp_yeepaycp_info_params.gravity = Gravity.CENTER_VERTICAL;
		tp_yeepaycp_info.setLayoutParams(tp_yeepaycp_info_params);
		tp_yeepaycp_info.setText("支付说明");
		tp_yeepaycp_info.setTextColor(Color.parseColor("#555555"));
		tp_yeepaycp_info.setTextSize(22);
		
		infoLayout.addView(tp_yeepay_info_icon);
		infoLayout.addView(tp_yeepaycp_info);
		
		tp_yeepay_top.addView(tp_yeepay_icon);
		tp_yeepay_top.addView(infoLayout);
		
		ScrollView scrollView = new ScrollView(context);
		// Weight 1 with MATCH_PARENT lets the form scroll in whatever height remains between the
		// top bar and the confirm button.
		LayoutParams scrollView_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1);
		scrollView_params.gravity = Gravity.CENTER_VERTICAL;
		scrollView.setLayoutParams(scrollView_params);
		scrollView.setScrollBarStyle(1);
		
		LinearLayout formLayout = new LinearLayout(context);
		LayoutParams formLayout_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		formLayout.setLayoutParams(formLayout_params);
		formLayout.setOrientation(LinearLayout.VERTICAL);
		
		
		// Face-value and card-type spinners are both 58dp tall with 12dp margins; dip2px converts
		// dp to pixels for the current screen.
		tp_yeepaycp_cardtype = new Spinner(context);
		LayoutParams tp_yeepaycp_cardtype_params = new LayoutParams(LayoutParams.MATCH_PARENT,UtilLegacy.dip2px(context, 58));
		tp_yeepaycp_cardtype_params.setMargins(UtilLegacy.dip2px(context, 12), UtilLegacy.dip2px(context, 12), 
					UtilLegacy.dip2px(context, 12), UtilLegacy.dip2px(context, 12));
		tp_yeepaycp_cardtype.setLayoutParams(tp_yeepaycp_cardtype_params);
		tp_yeepaycp_cardtype.setBackgroundDrawable(UtilLegacy.getSelector(context,"tp_spinner_pressed.png", "tp_spinner_normal.png"));
		tp_yeepaycp_cardtype.setPrompt("选择支付卡类型");
		
		TextView t_title = new TextView(context);
		LayoutParams t_title_params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		t_title_params.setMargins(UtilLegacy.dip2px(context, 12), UtilLegacy.dip2px(context, 12), 
				UtilLegacy.dip2px(context, 12), UtilLegacy.dip2px(context, 12));
		t_title.setLayoutParams(t_title_params);
		t_title.setText("请输入充值卡信息");
		t_title.setTextColor(Color.parseColor("#06000C"));
		t_title.setTextSize(20);
		
		TextView t_amt_title = new TextView(context);
		LayoutParams t_amt_title_params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		t_amt_title_params.setMargins(UtilLegacy.dip2px(context, 12), UtilLegacy.dip2px(context, 8), 
				UtilLegacy.dip2px(context, 12), UtilLegacy.dip2px(context, 4));
		t_amt_title.setLayoutParams(t_amt_title_params);
		t_amt_title.setText("卡面额（元）");
		t_amt_title.setTextColor(Color.parseColor("#06000C"));
		t_amt_title.setTextSize(16);
		
		
        tp_yeepaycp_cardamt = new Spinner(context);
		LayoutParams tp_yeepaycp_cardamt_params = new LayoutParams(LayoutParams.MATCH_PARENT,UtilLegacy.dip2px(context, 58));
		tp_yeepaycp_cardamt_params.setMargins(UtilLegacy.dip2px(context, 12), UtilLegacy.dip2px(context, 12), 
					UtilLegacy.dip2px(context, 12), UtilLegacy.dip2px(context, 12));
		tp_yeepaycp_cardamt.setLayoutParams(tp_yeepaycp_cardamt_params);
		tp_yeepaycp_cardamt.setBackgroundDrawable(UtilLegacy.getSelector(context,"tp_spinner_normal.png", "tp_spinner_pressed.png"));
		tp_yeepaycp_cardamt.setPrompt("选择支付卡面额");

		
		TextView t_cardno_title = new TextView(context);
		LayoutParams t_cardno_title_params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		t_cardno_title_params.setMargins(UtilLegacy.dip2px(context, 12), UtilLegacy.dip2px(context, 4), 
				UtilLegacy.dip2px(context, 12), UtilLegacy.dip2px(context, 4));
		t_cardno_title.setLayoutParams(t_cardno_title_params);
		t_cardno_title.setText("卡号");
		t_cardno_title.setTextColor(Color.parseColor("#06000C"));
		t_cardno_title.setTextSize(16);
				
		tp_yeepaycp_cardno = new EditText(context);
		LayoutParams tp_yeepaycp_cardno_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tp_yeepaycp_cardno_params.setMargins(UtilLegacy.dip2px(context, 12), UtilLegacy.dip2px(context, 4), 
				UtilLegacy.dip2px(context, 12), UtilLegacy.dip2px(context, 12));
		tp_yeepaycp_cardno.setLayoutParams(tp_yeepaycp_cardno_params);

		
		TextView t_cardpwd_title = new TextView(context);
		LayoutParams t_cardpwd_title_params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		t_cardpwd_title_params.setMargins(UtilLegacy.dip2px(context, 12), UtilLegacy.dip2px(context, 4), 
				UtilLegacy.dip2px(context, 12), UtilLegacy.dip2px(context, 4));
		t_cardpwd_title.setLayoutParams(t_cardpwd_title_params);
		t_cardpwd_title.setText("卡密");
		t_cardpwd_title.setTextColor(Color.parseColor("#06000C"));
		t_cardpwd_title.setTextSize(16);

		tp_yeepaycp_cardpwd = new EditText(context);
		LayoutParams tp_yeepaycp_cardpwd_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tp_yeepaycp_cardpwd_params.setMargins(UtilLegacy.dip2px(context, 12), UtilLegacy.dip2px(context, 4), 
				UtilLegacy.dip2px(context, 12), UtilLegacy.dip2px(context, 12));
		tp_yeepaycp_cardpwd.setLayoutParams(tp_yeepaycp_cardpwd_params);

		// Child order sets the on-screen order: card type spinner, then the heading, face value,
		// card number and password rows.
		formLayout.addView(tp_yeepaycp_cardtype);
		formLayout.addView(t_title);
		formLayout.addView(t_amt_title);
		formLayout.addView(tp_yeepaycp_cardamt);
		formLayout.addView(t_cardno_title);
		formLayout.addView(tp_yeepaycp_cardno);
		formLayout.addView(t_cardpwd_title);
		formLayout.addView(tp_yeepaycp_cardpwd);
		
		scrollView.addView(formLayout);
		
		
		tp_yeepaycp_confirm_button = new Button(context);
		LayoutParams tp_yeepaycp_confirm_button_params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		tp_yeepaycp_confirm_button_params.setMargins(UtilLegacy.dip2px(context, 3), UtilLegacy.dip2px(context, 3), 
				UtilLegacy.dip2px(context, 3), UtilLegacy.dip2px(context, 3));
		tp_yeepaycp_confirm_button_params.gravity = Gravity.BOTTOM;
		tp_yeepaycp_confirm_button.setLayoutParams(tp_yeepaycp_confirm_button_params);
		tp_yeepaycp_confirm_button.setBackgroundDrawable(UtilLegacy.getSelector(context,"tp_yeepay_confirm_pressed.png", "tp_yeepay_confirm_normal.png"));
		tp_yeepaycp_confirm_button.setText("确认支付");
		tp_yeepaycp_confirm_button.setTextSize(20);		
		
		parent_layout.addView(tp_yeepay_top);
		parent_layout.addView(scrollView);
		parent_layout.addView(tp_yeepaycp_confirm_button);
		return parent_layout;
	}

	/**
	 * Item view for both spinners. The placeholder text is always replaced by the adapters'
	 * getView, which sets the entry for the current position.
	 */
	public static TextView get_tp_layout_spinner(Context context) 
	{
		TextView tv = new TextView(context);
		LayoutParams tv_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tv_params.gravity = Gravity.CENTER;
		tv.setLayoutParams(tv_params);
		tv.setTextColor(Color.parseColor("#06000C"));
		tv.setTextSize(24);
		tv.setGravity(Gravity.CENTER);
		tv.setText("XXXXX");
		return tv;
	}
	
	/**
	 * Builds the failure screen and assigns tp_yeepaycp_fail_reason and
	 * tp_yeepaycp_back_button_fail; the reason stays empty until showFailView sets it.
	 */
	private LinearLayout get_tp_yeepaycp_fail(Context context) 
	{
		
		LinearLayout parentLayout = new LinearLayout(context);
		LayoutParams parentLayoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		parentLayout.setLayoutParams(parentLayoutParams);
		parentLayout.setBackgroundColor(Color.parseColor("#e8e8e8"));
		parentLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout tp_yeepay_top;
		tp_yeepay_top = new LinearLayout(context);
		LayoutParams tp_yeepay_top_params = new LayoutParams(
				LayoutParams.MATCH_PARENT, UtilLegacy.dip2px(context, 48));
		tp_yeepay_top_params.gravity = Gravity.TOP;
		tp_yeepay_top.setLayoutParams(tp_yeepay_top_params);
		tp_yeepay_top
				.setBackgroundDrawable(UtilLegacy.getDrawable(context, "tp_yeepay_top.png"));
		
		TextView tp_yeepaycp_title = new TextView(context);
		LayoutParams tp_yeepaycp_title_params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		tp_yeepaycp_title_params.gravity = Gravity.CENTER;
		tp_yeepaycp_title.setLayoutParams(tp_yeepaycp_title_params);
		tp_yeepaycp_title.setGravity(Gravity.CENTER);
		tp_yeepaycp_title.setText("支付失败");
		tp_yeepaycp_title.setTextColor(Color.parseColor("#555555"));
		tp_yeepaycp_title.setTextSize(24);
		
		
		tp_yeepay_top.addView(tp_yeepaycp_title);
		
		// Weight 1 lets the reason area fill the height between the title bar and the back button.
		LinearLayout tp_yeepaycp_fail_layout = new LinearLayout(context);
		LayoutParams tp_yeepaycp_fail_layout_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1);
		tp_yeepaycp_fail_layout_params.gravity = Gravity.CENTER_VERTICAL;
		tp_yeepaycp_fail_layout.setLayoutParams(tp_yeepaycp_fail_layout_params);
		tp_yeepaycp_fail_layout.setOrientation(LinearLayout.VERTICAL);
		
		tp_yeepaycp_fail_reason = new TextView(context);
		LayoutParams tp_yeepaycp_fail_reason_params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		tp_yeepaycp_fail_reason_params.setMargins(UtilLegacy.dip2px(context, 6), UtilLegacy.dip2px(context, 6),
				UtilLegacy.dip2px(context, 6), UtilLegacy.dip2px(context, 6));
		tp_yeepaycp_fail_reason.setLayoutParams(tp_yeepaycp_fail_reason_params);
		tp_yeepaycp_fail_reason.setText("");
		tp_yeepaycp_fail_reason.setTextColor(Color.parseColor("#555555"));
		tp_yeepaycp_fail_reason.setTextSize(20);
		
		tp_yeepaycp_fail_layout.addView(tp_yeepaycp_fail_reason);

		
		tp_yeepaycp_back_button_fail = new Button(context);
		LayoutParams tp_yeepaycp_back_button_fail_params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		tp_yeepaycp_back_button_fail_params.gravity = Gravity.BOTTOM;
		tp_yeepaycp_back_button_fail_params.setMargins(UtilLegacy.dip2px(context, 3), UtilLegacy.dip2px(context, 3),
				UtilLegacy.dip2px(context, 3), UtilLegacy.dip2px(context, 3));
		tp_yeepaycp_back_button_fail.setLayoutParams(tp_yeepaycp_back_button_fail_params);
		tp_yeepaycp_back_button_fail.setTextSize(20);
		tp_yeepaycp_back_button_fail.setText("返 回");
		tp_yeepaycp_back_button_fail.setBackgroundDrawable(UtilLegacy.getSelector(
				context, "tp_yeepay_confirm_pressed.png",
				"tp_yeepay_confirm_normal.png"));
		
		
		parentLayout.addView(tp_yeepay_top);

		parentLayout.addView(tp_yeepaycp_fail_layout);
		parentLayout.addView(tp_yeepaycp_back_button_fail);
		return parentLayout;
	}

	/**
	 * Mirrors the failure builder with a different title, assigning tp_yeepaycp_success_info and
	 * tp_yeepaycp_back_button_suc; the body container keeps the fail_layout local name.
	 */
	private LinearLayout get_tp_yeepaycp_success(Context context) 
	{
		
		LinearLayout parentLayout = new LinearLayout(context);
		LayoutParams parentLayoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		parentLayout.setLayoutParams(parentLayoutParams);
		parentLayout.setBackgroundColor(Color.parseColor("#e8e8e8"));
		parentLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout tp_yeepay_top;
		tp_yeepay_top = new LinearLayout(context);
		LayoutParams tp_yeepay_top_params = new LayoutParams(
				LayoutParams.MATCH_PARENT, UtilLegacy.dip2px(context, 48));
		tp_yeepay_top_params.gravity = Gravity.TOP;
		tp_yeepay_top.setLayoutParams(tp_yeepay_top_params);
		tp_yeepay_top
				.setBackgroundDrawable(UtilLegacy.getDrawable(context, "tp_yeepay_top.png"));
		
		TextView tp_yeepaycp_title = new TextView(context);
		LayoutParams tp_yeepaycp_title_params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		tp_yeepaycp_title_params.gravity = Gravity.CENTER;
		tp_yeepaycp_title.setLayoutParams(tp_yeepaycp_title_params);
		tp_yeepaycp_title.setGravity(Gravity.CENTER);
		tp_yeepaycp_title.setText("支付成功");
		tp_yeepaycp_title.setTextColor(Color.parseColor("#555555"));
		tp_yeepaycp_title.setTextSize(24);
		
		
		tp_yeepay_top.addView(tp_yeepaycp_title);
		
		LinearLayout tp_yeepaycp_fail_layout = new LinearLayout(context);
		LayoutParams tp_yeepaycp_fail_layout_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1);
		tp_yeepaycp_fail_layout_params.gravity = Gravity.CENTER_VERTICAL;
		tp_yeepaycp_fail_layout.setLayoutParams(tp_yeepaycp_fail_layout_params);
		tp_yeepaycp_fail_layout.setOrientation(LinearLayout.VERTICAL);
		
		tp_yeepaycp_success_info = new TextView(context);
		LayoutParams tp_yeepaycp_success_info_params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		tp_yeepaycp_success_info_params.setMargins(UtilLegacy.dip2px(context, 6), UtilLegacy.dip2px(context, 6),
				UtilLegacy.dip2px(context, 6), UtilLegacy.dip2px(context, 6));
		tp_yeepaycp_success_info.setLayoutParams(tp_yeepaycp_success_info_params);
		tp_yeepaycp_success_info.setText("");
		tp_yeepaycp_success_info.setTextColor(Color.parseColor("#555555"));
		tp_yeepaycp_success_info.setTextSize(20);
		
		tp_yeepaycp_fail_layout.addView(tp_yeepaycp_success_info);

		
		tp_yeepaycp_back_button_suc = new Button(context);
		LayoutParams tp_yeepaycp_back_button_suc_params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		tp_yeepaycp_back_button_suc_params.gravity = Gravity.BOTTOM;
		tp_yeepaycp_back_button_suc_params.setMargins(UtilLegacy.dip2px(context, 3), UtilLegacy.dip2px(context, 3),
				UtilLegacy.dip2px(context, 3), UtilLegacy.dip2px(context, 3));
		tp_yeepaycp_back_button_suc.setLayoutParams(tp_yeepaycp_back_button_suc_params);
		tp_yeepaycp_back_button_suc.setTextSize(20);
		tp_yeepaycp_back_button_suc.setText("返 回");
		tp_yeepaycp_back_button_suc.setBackgroundDrawable(UtilLegacy.getSelector(
				context, "tp_yeepay_confirm_pressed.png",
				"tp_yeepay_confirm_normal.png"));
		
		
		parentLayout.addView(tp_yeepay_top);

		parentLayout.addView(tp_yeepaycp_fail_layout);
		parentLayout.addView(tp_yeepaycp_back_button_suc);
		return parentLayout;
	}

	
	/**
	 * Builds the help screen and assigns tp_yeepaycp_info_text and tp_yeepaycp_back_button, which
	 * showInfoView fills and wires.
	 */
	private LinearLayout get_tp_yeepaycp_info(Context context) 
	{
		
		LinearLayout parentLayout = new LinearLayout(context);
		LayoutParams parentLayoutParams = new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		parentLayout.setLayoutParams(parentLayoutParams);
		parentLayout.setBackgroundColor(Color.parseColor("#e8e8e8"));
		parentLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout tp_yeepay_top;
		tp_yeepay_top = new LinearLayout(context);
		LayoutParams tp_yeepay_top_params = new LayoutParams(
				LayoutParams.MATCH_PARENT, UtilLegacy.dip2px(context, 48));
		tp_yeepay_top_params.gravity = Gravity.TOP;
		tp_yeepay_top.setLayoutParams(tp_yeepay_top_params);
		tp_yeepay_top
				.setBackgroundDrawable(UtilLegacy.getDrawable(context, "tp_yeepay_top.png"));
		
		TextView tp_yeepaycp_title = new TextView(context);
		LayoutParams tp_yeepaycp_title_params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		tp_yeepaycp_title_params.gravity = Gravity.CENTER;
		tp_yeepaycp_title.setLayoutParams(tp_yeepaycp_title_params);
		tp_yeepaycp_title.setGravity(Gravity.CENTER);
		tp_yeepaycp_title.setText("支付说明");
		tp_yeepaycp_title.setTextColor(Color.parseColor("#555555"));
		tp_yeepaycp_title.setTextSize(24);
		
		
		tp_yeepay_top.addView(tp_yeepaycp_title);
		
		ScrollView tp_yeepaycp_text_scorll = new ScrollView(context);
		LayoutParams tp_yeepaycp_text_scorll_params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,1);
		tp_yeepaycp_text_scorll_params.gravity = Gravity.CENTER_VERTICAL;
		tp_yeepaycp_text_scorll.setLayoutParams(tp_yeepaycp_text_scorll_params);
		tp_yeepaycp_text_scorll.setScrollBarStyle(1);
		
		tp_yeepaycp_info_text = new TextView(context);
		LayoutParams tp_yeepaycp_info_text_params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		// These margins are 6 raw pixels, not converted through dip2px like the other margins, so
		// they look smaller on dense screens.
		tp_yeepaycp_info_text_params.setMargins(6, 6,6, 6);
		tp_yeepaycp_info_text.setLayoutParams(tp_yeepaycp_info_text_params);
		tp_yeepaycp_info_text.setTextColor(Color.parseColor("#06000C"));
		tp_yeepaycp_info_text.setTextSize(16);
		
		tp_yeepaycp_text_scorll.addView(tp_yeepaycp_info_text);
		
		// This back button returns to the form through the handler; it does not call the listener
		// as the result screens' buttons do.
		tp_yeepaycp_back_button = new Button(context);
		LayoutParams tp_yeepaycp_back_button_params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		tp_yeepaycp_back_button_params.gravity = Gravity.BOTTOM;
		tp_yeepaycp_back_button_params.setMargins(UtilLegacy.dip2px(context, 3), UtilLegacy.dip2px(context, 3),
				UtilLegacy.dip2px(context, 3), UtilLegacy.dip2px(context, 3));
		tp_yeepaycp_back_button.setLayoutParams(tp_yeepaycp_back_button_params);
		tp_yeepaycp_back_button.setText("返 回");
		tp_yeepaycp_back_button.setTextSize(20);
		tp_yeepaycp_back_button.setBackgroundDrawable(UtilLegacy.getSelector(
				context, "tp_yeepay_confirm_pressed.png",
				"tp_yeepay_confirm_normal.png"));
		
		
		parentLayout.addView(tp_yeepay_top);
		parentLayout.addView(tp_yeepaycp_text_scorll);		
		parentLayout.addView(tp_yeepaycp_back_button);
		return parentLayout;
	}


}
