// Stand-in for the Alipay quick-pay SDK's ResultChecker: checks the RSA sign carried in the
// result={...} part of a payment result string.
package com.alipay.android;

import java.net.URLDecoder;

public class ResultChecker {
	private final String content;

	public ResultChecker(String content) {
		this.content = content;
	}

	/**
	 * True when result={...} holds an order string with &sign="..." that verifies with the key.
	 */
	public boolean checkSign(String publicKey) {
		String result = Result.field(content, "result");
		int at = result == null ? -1 : result.indexOf("&sign=\"");
		if (at < 0 || publicKey == null)
			return false;
		int start = at + "&sign=\"".length();
		int end = result.indexOf('"', start);
		if (end < 0)
			return false;
		try {
			return Rsa.verify(result.substring(0, at), URLDecoder.decode(result.substring(start, end), "UTF-8"),
					publicKey);
		} catch (Exception e) {
			return false;
		}
	}
}
