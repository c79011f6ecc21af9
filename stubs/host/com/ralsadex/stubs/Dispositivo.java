/*
 * Stand-in for the device's own facilities that Robolectric lacks, installed by the launch (the
 * README start and the tests), never by the app: the "AndroidKeyStore" provider (a key store and an
 * RSA key pair generator that keeps each pair under the alias of its KeyPairGeneratorSpec, with a
 * certificate for its public key), "AndroidOpenSSL" (Conscrypt under the device's provider name),
 * BouncyCastle as "BC", and a device id in Settings.Secure.ANDROID_ID.
 */
package com.ralsadex.stubs;

import android.content.Context;
import android.provider.Settings;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.conscrypt.Conscrypt;

import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Dispositivo {

	public static final String ID = "3f9a6c21d04b7e58";

	public static void preparar(Context context) {
		if (Security.getProvider("AndroidKeyStore") == null)
			Security.addProvider(new AlmacenAndroid());
		if (Security.getProvider("AndroidOpenSSL") == null)
			Security.addProvider(Conscrypt.newProviderBuilder().setName("AndroidOpenSSL").build());
		if (Security.getProvider("BC") == null)
			Security.addProvider(new BouncyCastleProvider());
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, ID);
	}

	/** Pares de claves del equipo por alias; duran lo que dura el proceso. */
	static final Map<String, KeyPair> PARES = new ConcurrentHashMap<String, KeyPair>();

	public static class AlmacenAndroid extends Provider {
		public AlmacenAndroid() {
			super("AndroidKeyStore", "1.0", "almacén de claves del equipo");
			put("KeyStore.AndroidKeyStore", Almacen.class.getName());
			put("KeyPairGenerator.RSA", Generador.class.getName());
		}
	}

	/** Certificado mínimo que solo lleva la clave pública del par. */
	static class Certificado extends Certificate {
		private final PublicKey clave;

		Certificado(PublicKey clave) {
			super("X.509");
			this.clave = clave;
		}

		public byte[] getEncoded() { return clave.getEncoded(); }
		public void verify(PublicKey key) { }
		public void verify(PublicKey key, String sigProvider) { }
		public String toString() { return "Certificado " + clave.getAlgorithm(); }
		public PublicKey getPublicKey() { return clave; }
	}

	public static class Generador extends KeyPairGeneratorSpi {
		private String alias;
		private int bits = 2048;

		public void initialize(int keysize, SecureRandom random) { bits = keysize; }

		// KeyPairGeneratorSpec se lee por reflexión: viene de la clase del sandbox
		public void initialize(AlgorithmParameterSpec spec, SecureRandom random) {
			try {
				alias = (String) spec.getClass().getMethod("getKeystoreAlias").invoke(spec);
				bits = (Integer) spec.getClass().getMethod("getKeySize").invoke(spec);
			} catch (Exception e) {
				throw new IllegalArgumentException(e);
			}
		}

		public KeyPair generateKeyPair() {
			try {
				KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
				g.initialize(bits);
				KeyPair par = g.generateKeyPair();
				PARES.put(alias, par);
				return par;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static class Almacen extends KeyStoreSpi {
		public Key engineGetKey(String alias, char[] password) {
			KeyPair par = PARES.get(alias);
			return par == null ? null : par.getPrivate();
		}

		public Certificate[] engineGetCertificateChain(String alias) {
			KeyPair par = PARES.get(alias);
			return par == null ? null : new Certificate[] { new Certificado(par.getPublic()) };
		}

		public Certificate engineGetCertificate(String alias) {
			Certificate[] c = engineGetCertificateChain(alias);
			return c == null ? null : c[0];
		}

		// como en el equipo, la entrada se entrega sin contraseña
		public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
			KeyPair par = PARES.get(alias);
			return par == null ? null : new KeyStore.PrivateKeyEntry(par.getPrivate(), engineGetCertificateChain(alias));
		}

		public Date engineGetCreationDate(String alias) { return null; }
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
		public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
		public void engineDeleteEntry(String alias) { PARES.remove(alias); }
		public Enumeration<String> engineAliases() { return Collections.enumeration(PARES.keySet()); }
		public boolean engineContainsAlias(String alias) { return PARES.containsKey(alias); }
		public int engineSize() { return PARES.size(); }
		public boolean engineIsKeyEntry(String alias) { return PARES.containsKey(alias); }
		public boolean engineIsCertificateEntry(String alias) { return false; }
		public String engineGetCertificateAlias(Certificate cert) { return null; }
		public void engineStore(java.io.OutputStream stream, char[] password) { }
		public void engineLoad(java.io.InputStream stream, char[] password) { }
	}

}
