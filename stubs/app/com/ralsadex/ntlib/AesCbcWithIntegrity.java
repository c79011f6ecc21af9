/*
 * Stand-in for AesCbcWithIntegrity, whose library is not served; written from UtilSSL's calls only.
 * Keys come from PBKDF2 (HmacSHA1, 10000 rounds) over the password and the base64 salt: 128 bits
 * for AES, then 256 for HMAC. Encryption is AES-CBC with a random IV and an HMAC-SHA256 over IV
 * and ciphertext.
 */
package com.ralsadex.ntlib;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCbcWithIntegrity {

	public static class SecretKeys {
		final SecretKeySpec aes, hmac;

		SecretKeys(SecretKeySpec aes, SecretKeySpec hmac) {
			this.aes = aes;
			this.hmac = hmac;
		}
	}

	public static class CipherTextIvMac {
		final byte[] cipherText, iv, mac;

		CipherTextIvMac(byte[] cipherText, byte[] iv, byte[] mac) {
			this.cipherText = cipherText;
			this.iv = iv;
			this.mac = mac;
		}

		@Override
		public String toString() {
			return Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(mac, Base64.NO_WRAP) + ":"
					+ Base64.encodeToString(cipherText, Base64.NO_WRAP);
		}
	}

	public static SecretKeys generateKeyFromPassword(String password, String salt) throws Exception {
		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Base64.decode(salt, Base64.DEFAULT), 10000, 384);
		byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		return new SecretKeys(new SecretKeySpec(k, 0, 16, "AES"), new SecretKeySpec(k, 16, 32, "HmacSHA256"));
	}

	public static CipherTextIvMac encrypt(byte[] texto, SecretKeys keys) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
		aes.init(Cipher.ENCRYPT_MODE, keys.aes, new IvParameterSpec(iv));
		byte[] ct = aes.doFinal(texto);
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(keys.hmac);
		mac.update(iv);
		return new CipherTextIvMac(ct, iv, mac.doFinal(ct));
	}
}
