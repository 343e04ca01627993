package org.telegram.messenger;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.ProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.time.format.DateTimeParseException;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

final class TractPublicEnrollment {
	static final String ALIAS = "tract.android.installation.v1";
	private static final String ENDPOINT = "https://edge.enroll-service.example";
	private static final int MAX_BODY = 16 * 1024;
	private static final long RENEW_WINDOW_SECONDS = 5 * 60;
	private final Context app;
	private Credentials current;

	TractPublicEnrollment(Context context) { app = context; }

	@SneakyThrows
	Credentials ensure() {
		try { return ensureInternal(); }
		catch (EnrollmentFailure e) { throw e; }
		catch (GeneralSecurityException e) { throw new EnrollmentFailure("keystore"); }
		catch (ProviderException | SecurityException e) { throw new EnrollmentFailure("keystore"); }
		catch (JSONException | DateTimeParseException | ClassCastException e) { throw new EnrollmentFailure("invalid_response"); }
		catch (IOException e) { throw new EnrollmentFailure("network"); }
		catch (Exception e) { throw new EnrollmentFailure("invalid_response"); }
	}

	private Credentials ensureInternal() throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
			NoSuchAlgorithmException, NoSuchProviderException, SignatureException, UnrecoverableEntryException, CertificateException, JSONException {
		if (current != null && !current.needsRenewal()) return current;
		final String asset;
		try { asset = TractTransport.readAsset(app, "tract/public-enrollment.json", 4096); }
		catch (IOException e) { throw new EnrollmentFailure("invalid_response"); }
		JSONObject config = new JSONObject(asset);
		if (!ENDPOINT.equals(config.getString("endpoint")) || !"com.tract.messenger".equals(config.getString("app_id")) ||
				!"1".equals(config.getString("version"))) throw new EnrollmentFailure("invalid_response");
		KeyStore store = KeyStore.getInstance("AndroidKeyStore");
		try { store.load(null); } catch (IOException e) { throw new EnrollmentFailure("keystore"); }
		KeyPair keyPair;
		if (store.containsAlias(ALIAS)) {
			KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry)store.getEntry(ALIAS, null);
			if (entry == null) throw new EnrollmentFailure("keystore");
			keyPair = new KeyPair(entry.getCertificate().getPublicKey(), entry.getPrivateKey());
		} else {
			KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
			generator.initialize(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
					.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests(KeyProperties.DIGEST_SHA256)
					.setUserAuthenticationRequired(false).build());
			keyPair = generator.generateKeyPair();
		}
		String purpose = current == null ? "enroll" : "credential";
		String publicKey = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
		String keyId = keyId(keyPair.getPublic().getEncoded());
		JSONObject challengeRequest = common(keyId, publicKey);
		challengeRequest.put("purpose", purpose);
		JSONObject challenge = post("/v3/android/challenge", challengeRequest, 200);
		String challengeValue = challenge.getString("challenge"); long expiresAt = Instant.parse(challenge.getString("expires_at")).getEpochSecond();
		if (challengeValue.isEmpty() || expiresAt <= Instant.now().getEpochSecond()) throw new EnrollmentFailure("invalid_response");
		long counter = challenge.getLong("counter"); int bits = challenge.getInt("pow_bits");
		if (bits < 0 || bits > 24 || purpose.equals("credential") && bits != 0) throw new EnrollmentFailure("invalid_response");
		String nonce = solve(challengeValue, keyId, bits, expiresAt);
		String message = "TRACT-ANDROID-1\n" + purpose + "\n" + keyId + "\n" + challengeValue + "\n" + counter + "\n" + nonce;
		Signature signature = Signature.getInstance("SHA256withECDSA"); signature.initSign(keyPair.getPrivate());
		signature.update(message.getBytes(StandardCharsets.UTF_8));
		JSONObject request = common(keyId, publicKey); request.put("challenge", challengeValue); request.put("counter", counter);
		request.put("solution", nonce); request.put("signature", Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
		JSONObject completion = post(purpose.equals("enroll") ? "/v3/android/enroll" : "/v3/android/credential", request, 201);
		Credentials next = new Credentials(completion.getString("id"), completion.getString("secret"), Instant.parse(completion.getString("expires_at")).getEpochSecond());
		if (next.id.isEmpty() || next.secret.isEmpty() || next.needsRenewal()) throw new EnrollmentFailure("invalid_response");
		current = next;
		return next;
	}

	private static JSONObject common(String keyId, String publicKey) throws JSONException {
		JSONObject value = new JSONObject(); value.put("key_id", keyId); value.put("public_key", publicKey);
		value.put("app_id", "com.tract.messenger"); value.put("version", "1"); return value;
	}

	static String keyId(byte[] encodedKey) throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-256"); digest.update((ALIAS + "\u0000").getBytes(StandardCharsets.UTF_8));
		digest.update(encodedKey); return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
	}

	static String solve(String challenge, String keyId, int bits, long expiresAt) throws NoSuchAlgorithmException, EnrollmentFailure {
		if (bits == 0) return "0";
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		long deadline = System.currentTimeMillis() + 15_000; if (expiresAt * 1000 < deadline) deadline = expiresAt * 1000;
		for (long i = 0; i < 1L << 32; i++) {
			if ((i & 0xfff) == 0 && (Thread.currentThread().isInterrupted() || System.currentTimeMillis() >= deadline)) throw new EnrollmentFailure("pow_timeout");
			String nonce = Long.toString(i); byte[] h = digest.digest(("TRACT-ANDROID-POW-1\n" + challenge + "\n" + keyId + "\n" + nonce).getBytes(StandardCharsets.UTF_8));
			int remaining = bits; boolean ok = true;
			for (byte raw : h) if (remaining > 0) { int b = raw & 255, take = Math.min(remaining, 8); if (b >>> (8 - take) != 0) { ok = false; break; } remaining -= take; } else break;
			if (ok) return nonce;
		}
		throw new EnrollmentFailure("pow_timeout");
	}

	private static JSONObject post(String path, JSONObject body, int expected) throws IOException, JSONException {
		HttpURLConnection connection = (HttpURLConnection)new URL(ENDPOINT + path).openConnection(); try {
			connection.setRequestMethod("POST"); connection.setConnectTimeout(5000); connection.setReadTimeout(10000);
			connection.setInstanceFollowRedirects(false); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/json");
			byte[] data = body.toString().getBytes(StandardCharsets.UTF_8); connection.setFixedLengthStreamingMode(data.length);
			try (OutputStream output = connection.getOutputStream()) { output.write(data); }
			int status = connection.getResponseCode();
			if (status != expected) {
				if (status == 400 || status == 403 || status == 429 || status == 503) throw new EnrollmentFailure("http_" + status);
				throw new EnrollmentFailure("invalid_response");
			}
			try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
				byte[] chunk = new byte[2048]; int read; while ((read = input.read(chunk)) != -1) {
					if (read > MAX_BODY - output.size()) throw new EnrollmentFailure("invalid_response"); output.write(chunk, 0, read);
				}
				return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
			}
		} finally { connection.disconnect(); }
	}

	static final class Credentials {
		final String id, secret; final long expiresAt;
		Credentials(String id, String secret, long expiresAt) { this.id = id; this.secret = secret; this.expiresAt = expiresAt; }
		boolean needsRenewal() { return expiresAt - Instant.now().getEpochSecond() <= RENEW_WINDOW_SECONDS; }
	}

	static final class EnrollmentFailure extends IOException {
		final String code;
		EnrollmentFailure(String code) { super(code); this.code = code; }
	}
}
