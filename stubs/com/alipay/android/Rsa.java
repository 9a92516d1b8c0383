// Stand-in for the Alipay quick-pay SDK's Rsa helper: SHA1withRSA signing of an order string with
// a Base64 PKCS#8 private key, and checking such a signature with a Base64 X.509 public key.
package com.alipay.android;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class Rsa {
	public static String sign(String content, String privateKey) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(java.util.Base64.getMimeDecoder().decode(privateKey))));
			signature.update(content.getBytes("UTF-8"));
			return Base64.encode(signature.sign());
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot sign with the given key: " + e, e);
		}
	}

	static boolean verify(String content, String sign, String publicKey) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(java.util.Base64.getMimeDecoder().decode(publicKey))));
			signature.update(content.getBytes("UTF-8"));
			return signature.verify(java.util.Base64.getMimeDecoder().decode(sign));
		} catch (Exception e) {
			return false;
		}
	}
}
