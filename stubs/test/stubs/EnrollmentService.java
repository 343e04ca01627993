// Stand-in for the enrollment service edge.enroll-service.example, on 127.0.0.1:443: challenges, proof of work, signatures, credentials.
package stubs;

import com.sun.net.httpserver.*;

import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.*;

import org.conscrypt.Conscrypt;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class EnrollmentService {
	public final Map<String, String> issued = new ConcurrentHashMap<>();
	private final Map<String, JSONObject> challenges = new HashMap<>();
	private final Map<String, Long> counters = new HashMap<>();
	private final Set<String> enrolled = new HashSet<>();
	private final SecureRandom random = new SecureRandom();
	private final long lifetime;
	private final HttpsServer server;

	public EnrollmentService(long lifetimeSeconds) throws Exception {
		lifetime = lifetimeSeconds;
		char[] password = "tract1".toCharArray(); KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream input = new FileInputStream("stubs/service.p12")) { store.load(input, password); }
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()); keys.init(store, password);
		SSLContext tls = SSLContext.getInstance("TLS", Conscrypt.newProvider()); tls.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0); server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/v3/android/", this::handle); server.start();
	}

	public void stop() { server.stop(0); }

	private void handle(HttpExchange exchange) throws IOException {
		int status = 400; byte[] body = {};
		try {
			JSONObject answer = answer(exchange.getRequestURI().getPath().substring(12), new JSONObject(new String(exchange.getRequestBody().readAllBytes(), UTF_8)));
			status = answer.has("id") ? 201 : 200; body = answer.toString().getBytes(UTF_8);
		} catch (SecurityException e) { status = 403; } catch (Exception e) { }
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length); exchange.getResponseBody().write(body); exchange.close();
	}

	private JSONObject answer(String path, JSONObject request) throws Exception {
		refuse(!"com.tract.messenger".equals(request.getString("app_id")) || !"1".equals(request.getString("version")));
		byte[] publicKey = Base64.getDecoder().decode(request.getString("public_key")); String keyId = request.getString("key_id");
		MessageDigest digest = MessageDigest.getInstance("SHA-256"); digest.update("tract.android.installation.v1\0".getBytes(UTF_8));
		refuse(!keyId.equals(Base64.getEncoder().encodeToString(digest.digest(publicKey))));
		JSONObject reply = new JSONObject();
		if (path.equals("challenge")) {
			String purpose = request.getString("purpose"); if (!purpose.equals("enroll") && !purpose.equals("credential")) throw new IllegalArgumentException(purpose);
			reply.put("challenge", random(32)).put("expires_at", Instant.now().plusSeconds(60).toString())
					.put("counter", counters.merge(keyId, 1L, Long::sum)).put("pow_bits", purpose.equals("enroll") ? 12 : 0);
			challenges.put(reply.getString("challenge"), new JSONObject(reply.toString()).put("key_id", keyId).put("purpose", purpose));
			return reply;
		}
		String value = request.getString("challenge"), solution = request.getString("solution"); JSONObject challenge = challenges.remove(value);
		refuse(challenge == null || !path.equals(challenge.getString("purpose")) || !keyId.equals(challenge.getString("key_id"))
				|| challenge.getLong("counter") != request.getLong("counter") || Instant.parse(challenge.getString("expires_at")).isBefore(Instant.now())
				|| path.equals("credential") && !enrolled.contains(keyId));
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(("TRACT-ANDROID-POW-1\n" + value + "\n" + keyId + "\n" + solution).getBytes(UTF_8));
		Signature signature = Signature.getInstance("SHA256withECDSA"); signature.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(publicKey)));
		signature.update(("TRACT-ANDROID-1\n" + path + "\n" + keyId + "\n" + value + "\n" + challenge.getLong("counter") + "\n" + solution).getBytes(UTF_8));
		refuse(new BigInteger(1, hash).bitLength() > 256 - challenge.getInt("pow_bits") || !signature.verify(Base64.getDecoder().decode(request.getString("signature"))));
		enrolled.add(keyId); String id = UUID.randomUUID().toString(); issued.put(id, path);
		return reply.put("id", id).put("secret", random(32)).put("expires_at", Instant.now().plusSeconds(lifetime).toString());
	}

	private String random(int bytes) { byte[] value = new byte[bytes]; random.nextBytes(value); return Base64.getEncoder().encodeToString(value); }

	private static void refuse(boolean refused) { if (refused) throw new SecurityException("refused"); }
}
