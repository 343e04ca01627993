/*
 * Checks app start under Robolectric against the in-memory keystore and a local enrollment
 * service. After both queues drain, it expects an enrollment id that the service issued for
 * "enroll" and a push type and token in SharedConfig.
 */
package org.telegram.messenger;

import static org.junit.Assert.*;

import java.security.Security;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubs.AndroidKeyStoreProvider;
import stubs.EnrollmentService;

@RunWith(RobolectricTestRunner.class)
public class ApplicationLoaderTest {
	static EnrollmentService service;

	/**
	 * Each test class calls this. A second addProvider under the same name is ignored, and the
	 * static key map keeps the keys made earlier.
	 */
	static void startDevice(long credentialLifetime) throws Exception {
		ShadowLog.stream = System.out;
		Security.addProvider(new AndroidKeyStoreProvider());
		service = new EnrollmentService(credentialLifetime);
	}

	@BeforeClass
	public static void device() throws Exception { startDevice(3600); }

	/**
	 * Posts a latch to each single-thread queue and waits for it, so every task posted before it
	 * has finished. The test fails if this takes more than 60 seconds.
	 */
	static void drainQueues() throws InterruptedException {
		for (DispatchQueue queue : new DispatchQueue[] {Utilities.globalQueue, Utilities.stageQueue}) {
			CountDownLatch done = new CountDownLatch(1); queue.postRunnable(done::countDown); assertTrue(done.await(60, TimeUnit.SECONDS));
		}
	}

	@Test
	public void startEnrollsAndRegistersPushToken() throws Exception {
		drainQueues();
		assertEquals("enroll", service.issued.get(ApplicationLoader.enrollment.ensure().id));
		assertEquals("__TRACT_FCM_TOKEN_READY__", SharedConfig.pushStringStatus);
		assertEquals(2, SharedConfig.pushType);
		assertNotNull(SharedConfig.pushString);
	}
}
