/*
 * Encrypts and decrypts byte arrays with TEA on a padded copy of the input. Each 8-byte block is
 * read as two big-endian ints through leerEntero and written back through escribirEntero. The
 * constructor parses the key into k once.
 */
package com.ralsadex.ntlib;

/**
 * Cifrado TEA: bloques de 64 bits, clave de 128 bits (los primeros 16 bytes de la clave) y 32
 * vueltas. El mensaje se completa con ceros hasta un bloque entero; quien descifra recorta.
 */
public class Tea {

	private static final int DELTA = 0x9E3779B9;
	private static final int VUELTAS = 32;

	private final int[] k = new int[4];

	/**
	 * The key needs at least 16 bytes, or leerEntero throws ArrayIndexOutOfBoundsException.
	 */
	public Tea(byte[] key) {
		for (int i = 0; i < 4; i++)
			k[i] = leerEntero(key, i * 4);
	}

	public byte[] encrypt(byte[] datos) {
		// Rounds the length up to a multiple of 8: 5 bytes give 8, 16 stay 16, and empty input
		// gives an empty result.
		byte[] r = new byte[(datos.length + 7) / 8 * 8];
		System.arraycopy(datos, 0, r, 0, datos.length);
		for (int p = 0; p < r.length; p += 8) {
			int v0 = leerEntero(r, p), v1 = leerEntero(r, p + 4), sum = 0;
			for (int i = 0; i < VUELTAS; i++) {
				sum += DELTA;
				v0 += ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
				v1 += ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
			}
			escribirEntero(r, p, v0);
			escribirEntero(r, p + 4, v1);
		}
		return r;
	}

	public byte[] decrypt(byte[] datos) {
		// Bytes past the last full block are dropped, so 13 bytes give 8.
		byte[] r = new byte[datos.length / 8 * 8];
		System.arraycopy(datos, 0, r, 0, r.length);
		for (int p = 0; p < r.length; p += 8) {
			// int multiplication wraps the same way as the 32 additions in encrypt, so sum starts
			// where encryption ended.
			int v0 = leerEntero(r, p), v1 = leerEntero(r, p + 4), sum = DELTA * VUELTAS;
			for (int i = 0; i < VUELTAS; i++) {
				v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
				v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
				sum -= DELTA;
			}
			escribirEntero(r, p, v0);
			escribirEntero(r, p + 4, v1);
		}
		return r;
	}

	private static int leerEntero(byte[] b, int p) {
		return ((b[p] & 0xFF) << 24) | ((b[p + 1] & 0xFF) << 16) | ((b[p + 2] & 0xFF) << 8) | (b[p + 3] & 0xFF);
	}

	private static void escribirEntero(byte[] b, int p, int v) {
		b[p] = (byte) (v >>> 24);
		b[p + 1] = (byte) (v >>> 16);
		b[p + 2] = (byte) (v >>> 8);
		b[p + 3] = (byte) v;
	}
}
