// Stand-in for the Alipay quick-pay SDK's Result: parses a payment result string of the form
// resultStatus={code};memo={text};result={order string}.
package com.alipay.android;

public class Result {
	private final String content;

	public Result(String content) {
		this.content = content;
	}

	/**
	 * Returns the result status code, or null when the string holds none; the sign is checked
	 * separately by ResultChecker.
	 */
	public String parseResult(String publicKey) {
		return field(content, "resultStatus");
	}

	static String field(String content, String name) {
		int start = content == null ? -1 : content.indexOf(name + "={");
		if (start < 0)
			return null;
		start += name.length() + 2;
		int end = content.indexOf("}", start);
		if (name.equals("result"))
			end = content.lastIndexOf("}");
		return end < start ? null : content.substring(start, end);
	}
}
