/*
 * Stand-in for the registration server (not to be had here): TLS on loopback with the key store
 * stubs/host/registro.p12, whose certificate the app carries as raw/ssl. Per connection it reads
 * the app's public key, sends its own as PEM, decrypts the device data (RSA OAEP, SHA-1), answers
 * 1000, 1020 and a fresh salt in 9999 encrypted for the app's key without padding, then checks the
 * AES test ("PRUEBA UNO", keys from the device id and that salt) and records the registration.
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.ralsadex.stubs.ServidorRegistro
 */
package com.ralsadex.stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServidorRegistro implements Runnable {

	/** Una instalación registrada (o rechazada, si falló la prueba AES). */
	public static class Registro {
		public String app, version, dispositivo, fecha, marca, modelo, release, clavePublica;
		public boolean aceptado;
	}

	public final List<Registro> registros = Collections.synchronizedList(new ArrayList<Registro>());
	private final ServerSocket servidor;
	private final KeyPair claves;

	public ServidorRegistro(int puerto) throws Exception {
		servidor = tls().getServerSocketFactory().createServerSocket(puerto, 50, InetAddress.getLoopbackAddress());
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		claves = g.generateKeyPair();
		Thread t = new Thread(this, "servidor-registro");
		t.setDaemon(true);
		t.start();
	}

	// TLS de servidor con el certificado de registro.p12 (también lo usa ServidorSql)
	static SSLContext tls() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/host/registro.p12")) {
			ks.load(in, "registro".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "registro".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		return tls;
	}

	public void cerrar() throws IOException {
		servidor.close();
	}

	public void run() {
		while (!servidor.isClosed()) {
			try (Socket s = servidor.accept()) {
				atender(new DataInputStream(s.getInputStream()), new DataOutputStream(s.getOutputStream()));
			} catch (Exception e) {
				if (!servidor.isClosed())
					System.err.println("servidor-registro: " + e);
			}
		}
	}

	private void atender(DataInputStream in, DataOutputStream out) throws Exception {
		Registro r = new Registro();
		byte[] publica = leer(in);
		r.clavePublica = Base64.getEncoder().encodeToString(publica);
		RSAPublicKey app = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publica));
		enviar(out, ("-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(claves.getPublic().getEncoded())
				+ "\n-----END PUBLIC KEY-----\n").getBytes(StandardCharsets.US_ASCII));

		Cipher oaep = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
		oaep.init(Cipher.DECRYPT_MODE, claves.getPrivate());
		Map<String, String> datos = json(new String(oaep.doFinal(Base64.getMimeDecoder().decode(leer(in))), StandardCharsets.UTF_8));
		r.app = datos.get("1000");
		r.version = datos.get("1010");
		r.dispositivo = datos.get("1020");
		r.fecha = datos.get("1030");
		r.marca = datos.get("1040");
		r.modelo = datos.get("1050");
		r.release = datos.get("1060");

		byte[] sal = new byte[16];
		new SecureRandom().nextBytes(sal);
		String respuesta = "{\"1000\":\"" + r.app + "\",\"1020\":\"" + r.dispositivo + "\",\"9999\":\"" + Base64.getEncoder().encodeToString(sal) + "\"}";
		// sin relleno: el texto va al final de un bloque del tamaño del módulo, con ceros delante
		byte[] bloque = new byte[(app.getModulus().bitLength() + 7) / 8];
		byte[] t = respuesta.getBytes(StandardCharsets.UTF_8);
		System.arraycopy(t, 0, bloque, bloque.length - t.length, t.length);
		byte[] c = new BigInteger(1, bloque).modPow(app.getPublicExponent(), app.getModulus()).toByteArray();
		byte[] cifrado = new byte[bloque.length];
		int n = Math.min(c.length, cifrado.length);
		System.arraycopy(c, c.length - n, cifrado, cifrado.length - n, n);
		enviar(out, Base64.getMimeEncoder().encode(cifrado));

		r.aceptado = pruebaAes(new String(leer(in), StandardCharsets.US_ASCII), r.dispositivo, sal);
		registros.add(r);
	}

	// iv:mac:texto en base64; claves PBKDF2 del id del equipo y la sal, como AesCbcWithIntegrity
	static boolean pruebaAes(String mensaje, String dispositivo, byte[] sal) {
		try {
			String[] p = mensaje.split(":");
			byte[] iv = Base64.getDecoder().decode(p[0]), mac = Base64.getDecoder().decode(p[1]), texto = Base64.getDecoder().decode(p[2]);
			byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(dispositivo.toCharArray(), sal, 10000, 384)).getEncoded();
			Mac hmac = Mac.getInstance("HmacSHA256");
			hmac.init(new SecretKeySpec(k, 16, 32, "HmacSHA256"));
			hmac.update(iv);
			if (!MessageDigest.isEqual(mac, hmac.doFinal(texto)))
				return false;
			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(iv));
			return "PRUEBA UNO".equals(new String(aes.doFinal(texto), StandardCharsets.UTF_8));
		} catch (Exception e) {
			return false;
		}
	}

	private static Map<String, String> json(String texto) {
		Map<String, String> m = new HashMap<String, String>();
		Matcher x = Pattern.compile("\"(\\d+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(texto);
		while (x.find())
			m.put(x.group(1), x.group(2).replaceAll("\\\\(.)", "$1"));
		return m;
	}

	private static byte[] leer(DataInputStream in) throws IOException {
		byte[] b = new byte[in.readInt()];
		in.readFully(b);
		return b;
	}

	private static void enviar(DataOutputStream out, byte[] b) throws IOException {
		out.writeInt(b.length);
		out.write(b);
		out.flush();
	}

	public static void main(String[] args) throws Exception {
		ServidorRegistro s = new ServidorRegistro(5151);
		System.out.println("Servidor de registro en 127.0.0.1:5151 (TLS)");
		while (true) {
			Thread.sleep(1000);
			synchronized (s.registros) {
				for (Registro r : s.registros)
					System.out.println((r.aceptado ? "registrado: " : "rechazado: ") + r.app + " " + r.version + " " + r.dispositivo + " " + r.fecha);
				s.registros.clear();
			}
		}
	}
}
