/*
 * Checks that PaymentDetail reads the common fields of a payment's JSON, returns the other keys as
 * string params, and gives defaults when the fields are missing.
 */
package me.gall.totalpay.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaymentDetailTest {
	@Test
	public void readsPaymentAndAdapterParams() throws Exception {
		PaymentDetail sms = new PaymentDetail(new JSONObject("{\"fid\":\"f1\",\"price\":200,\"carrier\":1,"
				+ "\"type\":\"sms\",\"remark\":\"gold\",\"repeatable\":false,\"address\":10086,\"content\":\"PAY\"}"), 0);
		assertEquals("f1", sms.getId());
		assertEquals(200, sms.getPrice());
		assertEquals(1, sms.getCarrier());
		assertEquals("sms", sms.getType());
		assertFalse(sms.isRepeatable());
		// address was given as the number 10086 and comes back as the string "10086". A missing
		// key gives null.
		assertEquals("10086", sms.getParam("address"));
		assertTrue(sms.containsKey("content"));
		assertNull(sms.getParam("TP_keyword"));

		// what MobileProxyActivityLegacy hands the listener on a server error
		PaymentDetail none = new PaymentDetail(new JSONObject(), 0);
		assertEquals(0, none.getPrice());
		assertEquals(0, none.getCarrier());
		assertTrue(none.isRepeatable());
	}
}
