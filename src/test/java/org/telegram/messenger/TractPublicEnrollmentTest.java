/*
 * Tests credential renewal and the proof-of-work search. The service here issues credentials
 * lasting 303 seconds. After a 4-second wait, ensure is expected to return a "credential" id. Once
 * the service is replaced by a new one with no record of the key, which refuses credential
 * requests with 403, ensure must fail with http_403.
 */
package org.telegram.messenger;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Instant;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.EnrollmentService;

@RunWith(RobolectricTestRunner.class)
public class TractPublicEnrollmentTest {
	@BeforeClass
	public static void device() throws Exception { ApplicationLoaderTest.startDevice(303); }

	@Test
	public void renewsNearExpiryAndMapsRefusal() throws Exception {
		ApplicationLoaderTest.drainQueues();
		TractPublicEnrollment enrollment = ApplicationLoader.enrollment;
		Thread.sleep(4000);
		assertEquals("credential", ApplicationLoaderTest.service.issued.get(enrollment.ensure().id));
		ApplicationLoaderTest.service.stop(); ApplicationLoaderTest.service = new EnrollmentService(303);
		Thread.sleep(4000);
		assertEquals("http_403", assertThrows(TractPublicEnrollment.EnrollmentFailure.class, enrollment::ensure).code);
	}

	@Test
	public void solveFindsLeadingZeroBitsUntilExpiry() throws Exception {
		// With 0 bits every hash passes, so the first nonce, "0", is expected even though an
		// expiry of 0 is long past.
		assertEquals("0", TractPublicEnrollment.solve("c", "k", 0, 0));
		String nonce = TractPublicEnrollment.solve("c", "k", 12, Instant.now().getEpochSecond() + 60);
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(("TRACT-ANDROID-POW-1\nc\nk\n" + nonce).getBytes(UTF_8));
		// Twelve leading zero bits means the hash, read as an unsigned number, has a bitLength of
		// at most 244; about one nonce in 4096 qualifies.
		assertTrue(new BigInteger(1, hash).bitLength() <= 256 - 12);
		// With 12 bits needed and the expiry already past, the search is expected to give up with
		// pow_timeout.
		assertEquals("pow_timeout", assertThrows(TractPublicEnrollment.EnrollmentFailure.class, () -> TractPublicEnrollment.solve("c", "k", 12, 0)).code);
	}
}
