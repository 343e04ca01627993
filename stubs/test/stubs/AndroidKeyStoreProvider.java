// Stand-in for the device's AndroidKeyStore, which Robolectric lacks: EC keys kept in memory by alias.
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.*;
import java.security.*;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public final class AndroidKeyStoreProvider extends Provider {
	/**
	 * Kept only in memory for the JVM run, unlike a device's persistent keystore.
	 */
	static final Map<String, KeyPair> keys = new ConcurrentHashMap<>();

	public AndroidKeyStoreProvider() {
		super("AndroidKeyStore", "1", "device keystore stand-in");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyPairGenerator.EC", Generator.class.getName());
	}

	public static final class Generator extends KeyPairGeneratorSpi {
		private KeyGenParameterSpec spec;

		public void initialize(int keySize, SecureRandom random) { }
		public void initialize(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec)params; }

		public KeyPair generateKeyPair() {
			try {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("EC"); generator.initialize(spec.getAlgorithmParameterSpec());
				KeyPair pair = generator.generateKeyPair(); keys.put(spec.getKeystoreAlias(), pair); return pair;
			} catch (GeneralSecurityException e) { throw new ProviderException(e); }
		}
	}

	public static final class Store extends KeyStoreSpi {
		public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
			KeyPair pair = keys.get(alias);
			// verify on this certificate accepts any key; AndroidKeyStore returns a self-signed
			// certificate.
			return pair == null ? null : new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {new Certificate("X.509") {
				public PublicKey getPublicKey() { return pair.getPublic(); }
				public byte[] getEncoded() { return pair.getPublic().getEncoded(); }
				public void verify(PublicKey key) { }
				public void verify(PublicKey key, String provider) { }
				public String toString() { return alias; }
			}});
		}
		public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
		public void engineLoad(InputStream stream, char[] password) { }
		/**
		 * Returns null even for a stored alias, where AndroidKeyStore returns the private key; the
		 * methods below are likewise empty.
		 */
		public Key engineGetKey(String alias, char[] password) { return null; }
		public Certificate[] engineGetCertificateChain(String alias) { return null; }
		public Certificate engineGetCertificate(String alias) { return null; }
		public Date engineGetCreationDate(String alias) { return null; }
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { }
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
		public void engineSetCertificateEntry(String alias, Certificate cert) { }
		public void engineDeleteEntry(String alias) { }
		public Enumeration<String> engineAliases() { return null; }
		public int engineSize() { return 0; }
		public boolean engineIsKeyEntry(String alias) { return false; }
		public boolean engineIsCertificateEntry(String alias) { return false; }
		public String engineGetCertificateAlias(Certificate cert) { return null; }
		public void engineStore(OutputStream stream, char[] password) { }
	}
}
