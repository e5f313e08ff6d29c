/*
 * Wraps one RSA public key parsed from hex and encrypts text with it; getRSAForPublicKey is the
 * only way to construct one.
 */
package com.yy.udbauth.rsa;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA公钥加密(PKCS#1 v1.5)。明文按密钥允许的长度分块加密，密文拼接后以大写十六进制输出。
 */
public class RSAFactory {
	/** PKCS#1 v1.5 填充占用的字节数 */
	private static final int PADDING_SIZE = 11;

	private final RSAPublicKey mPublicKey;

	private RSAFactory(RSAPublicKey publicKey) {
		mPublicKey = publicKey;
	}

	/**
	 * @param hexKey 十六进制的X.509(SubjectPublicKeyInfo)公钥
	 */
	public static RSAFactory getRSAForPublicKey(String hexKey) throws Exception {
		X509EncodedKeySpec spec = new X509EncodedKeySpec(fromHex(hexKey));
		return new RSAFactory((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec));
	}

	public String encode(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, mPublicKey);
		byte[] plain = text.getBytes("UTF-8");
		// Example: a 1024-bit modulus is 128 bytes, so each chunk is 117 bytes. 300 bytes of text
		// split into 117, 117 and 66, each encrypts to 128 bytes, and the output is 384 bytes or
		// 768 hex characters. Empty text gives "".
		int block = (mPublicKey.getModulus().bitLength() + 7) / 8 - PADDING_SIZE;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < plain.length; i += block) {
			// doFinal leaves the cipher ready for the next chunk, so one instance serves the whole
			// loop.
			out.write(cipher.doFinal(plain, i, Math.min(block, plain.length - i)));
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : out.toByteArray()) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	private static byte[] fromHex(String hex) {
		// A trailing odd character is ignored. A non-hex pair throws NumberFormatException out of
		// getRSAForPublicKey.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
