/*
 * Hands out the app's named SharedPreferences files. The singleton stores in a static field
 * whichever Context was passed to getInstance most recently, and every instance accessor reads
 * through that Context. When an instance is built, it seeds the customer-service message into the
 * common-messages file from DataFileManager if no value is stored yet. The static getters take
 * their own Context and need no instance.
 */
package me.gall.totalpay.android.persist;

import android.content.Context;
import android.content.SharedPreferences;

import me.gall.totalpay.android.DataFileManager;

public class TPSharedPreferencesManager {
    private static final String TP_BILLINGS = "TP_BILLINGS";
    public static final String TP_SHARED_PREFS_COMMON_MSGS = "TP_COMMON_MSGS";
    public static final String TOTALPAY_RESULTS = "TP_RESULTS";
    public static final String TOTALPAY_RESULTS_EXTRA = "TOTALPAY_RESULTS_EXTRA";
    public static final String TP_PAYMENT_RECORD = "TP_PAYMENT_RECORD";
    public static final String TP_SETTING = "TP_SETTING";
    public static final String TP_BILLING_MODULES = "TP_BILLING_MODULES";
    public static final String TP_PAY_AMOUNT_RECORD = "TP_PAY_AMOUNT_RECORD";

    public static final String TP_MMSMS_INIT = "TP_MMSMS_INIT";
    /**
     * Unlike the constants above, which name preference files, this is a key inside the
     * TP_COMMON_MSGS file.
     */
    public static final String TP_MSG_CUSTOMER_SERVICE = "tp_msg_costom_service";

    private static TPSharedPreferencesManager instance;

    /**
     * Replaced on every getInstance call. The constructor needs it to be set before it runs.
     */
    private static Context mContext;

    public static TPSharedPreferencesManager getInstance(Context context) {
        mContext = context;
        if (instance == null) {
            instance = new TPSharedPreferencesManager();
        }
        return instance;
    }

    /**
     * Always builds a new instance, whatever the flag, so the seeding check in the constructor
     * runs again.
     */
    public static TPSharedPreferencesManager getInstance(Context context, boolean forceRebuild) {
        mContext = context;

        instance = new TPSharedPreferencesManager();
        return instance;
    }

    /**
     * Seeding happens only when the key is absent or holds an empty value. A stored non-empty
     * message is never overwritten.
     */
    private TPSharedPreferencesManager() {
        // 如果请求提取客服的消息为空，首次把后台配置文件里的客服信息放进去
        if (mContext.getSharedPreferences(TP_SHARED_PREFS_COMMON_MSGS, Context.MODE_PRIVATE)
                .getString(TP_MSG_CUSTOMER_SERVICE, "").equals("")) {
            // Any failure is printed and swallowed. The key then stays empty, so the next
            // construction tries again.
            try {
                String decodedString = DataFileManager.getInstance(mContext).getStringValueInCommonFile(mContext,
                        "TP_DEFAULT_CUSTOMER_SERVICE_MSG_STRING");
                mContext.getSharedPreferences(TP_SHARED_PREFS_COMMON_MSGS, Context.MODE_PRIVATE).edit()
                        .putString(TP_MSG_CUSTOMER_SERVICE, decodedString).commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public SharedPreferences getCommonMsgs() {
        // Unlike the other accessors, this one uses the stored Context directly instead of its
        // application context.
        return mContext.getSharedPreferences(TP_SHARED_PREFS_COMMON_MSGS, Context.MODE_PRIVATE);
    }

    public SharedPreferences getBillings() {
        return mContext.getApplicationContext().getSharedPreferences(TP_BILLINGS, Context.MODE_PRIVATE);
    }

    public SharedPreferences getPaymentResults() {
        return mContext.getApplicationContext().getSharedPreferences(TOTALPAY_RESULTS, Context.MODE_PRIVATE);
    }

    public SharedPreferences getExtraPaymentResults() {
        return mContext.getApplicationContext().getSharedPreferences(TOTALPAY_RESULTS_EXTRA, Context.MODE_PRIVATE);
    }

    public SharedPreferences getPaymentRecords() {
        return mContext.getApplicationContext().getSharedPreferences(TP_PAYMENT_RECORD, Context.MODE_PRIVATE);
    }

    /**
     * Static, so it can be used without calling getInstance first.
     */
    public static SharedPreferences getSetting(Context context) {
        return context.getApplicationContext().getSharedPreferences(TP_SETTING, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getMMSMSInitInfo(Context context) {
        return context.getApplicationContext().getSharedPreferences(TP_MMSMS_INIT, Context.MODE_PRIVATE);
    }

    public static SharedPreferences getPayAmountRecords(Context context) {
        return context.getApplicationContext().getSharedPreferences(TP_PAY_AMOUNT_RECORD, Context.MODE_PRIVATE);
    }
}
