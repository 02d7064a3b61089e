/*
 * Computes a six-digit one-time code from a Base32 secret and a counter. The counter is written as
 * 8 big-endian bytes and signed with HMAC-SHA1 under the decoded key. The resulting hash is then
 * cut down to six digits by dynamic truncation.
 */
package com.telvinex.Util;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

//动态口令: HOTP(RFC 4226),密钥为 Base32;t 为服务器给的时间步(30 秒一个)
public class GoogleAuthenticator {
	private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

	public static String generateCode(String key, long t) throws GeneralSecurityException {
		byte[] counter = new byte[8];
		// Fills from the last byte backwards, so t = 1 gives seven zero bytes followed by 0x01.
		for (int i = 7; i >= 0; i--) {
			counter[i] = (byte) t;
			t >>>= 8;
		}
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(decodeBase32(key), "HmacSHA1"));
		byte[] hash = mac.doFinal(counter);
		// The offset is 0 to 15, so offset + 3 stays inside the 20-byte SHA-1 hash. Masking the
		// first byte with 0x7f keeps the 31-bit number non-negative.
		int offset = hash[hash.length - 1] & 0xf;
		int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
				| ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
		// The remainder is zero-padded, e.g. 1234 becomes "001234".
		return String.format(Locale.US, "%06d", binary % 1000000);
	}

	//RFC 4648 Base32 解码(忽略空格、'=',不分大小写)
	private static byte[] decodeBase32(String key) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int buffer = 0;
		int bits = 0;
		for (char c : key.toUpperCase(Locale.US).toCharArray()) {
			if (c == '=' || c == ' ') {
				continue;
			}
			int v = BASE32.indexOf(c);
			if (v < 0) {
				throw new IllegalArgumentException("密钥不是 Base32: " + c);
			}
			buffer = (buffer << 5) | v;
			bits += 5;
			if (bits >= 8) {
				// write keeps only the low 8 bits, so older bits left high in buffer do not
				// matter. Fewer than 8 leftover bits at the end are dropped.
				out.write(buffer >> (bits - 8));
				bits -= 8;
			}
		}
		return out.toByteArray();
	}
}
