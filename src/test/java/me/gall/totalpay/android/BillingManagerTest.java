/*
 * Checks signRequest against a signature rebuilt by hand from a request made by createRequestJson.
 * The rebuild joins fourteen fields with ":::", takes their MD5, appends a fixed suffix to that
 * hex digest and hashes the result again.
 */
package me.gall.totalpay.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {
	private static String md5(String s) throws Exception {
		// %032x keeps the leading zeros that the BigInteger value drops, so every digest is 32
		// lowercase hex digits.
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
	}

	@Test
	public void signsTheRequestFieldsTheServerChecks() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("3082") };
		JSONObject b = BillingManager.getInstance(app).createRequestJson(150, "15", "gold", "coin", null);
		// The order matters: price and cid come first, then uid and imsi, an empty fifth field,
		// sign, the package name, and the device fields read back from the request.
		String fields = String.join(":::", "150", "15", b.getString("uid"), b.getString("imsi"), "",
				b.getString("sign"), app.getPackageName(), b.getString("iccid"), b.getString("imei"),
				b.getString("mac"), b.getString("phonenumber"), b.getString("osVersion"), b.getString("brand"),
				b.getString("model"));
		assertEquals(md5(md5(fields) + "totalpay"), BillingManager.getInstance(app).signRequest(b));
	}
}
