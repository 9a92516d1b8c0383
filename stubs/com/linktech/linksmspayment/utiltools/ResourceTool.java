// Stand-in for the Unicom link-SMS payment SDK's ResourceTool (only sha1 is called): the SHA-1 of
// the UTF-8 text as 40 lower-case hex digits.
package com.linktech.linksmspayment.utiltools;

import java.security.MessageDigest;

public class ResourceTool {
	public static String sha1(String text) {
		try {
			return AES.hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
