/*
 * Throws from a plain thread after sign-in so that the app's uncaught-exception handling writes
 * crash.log, then restarts the app. It checks that the first report posted under /log/ names the
 * crash type, thread, exception, message and user, and that the file is gone afterwards.
 */
package com.callevex.wlm.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.callevex.wlm.Host;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;

import standin.HttpsStandIn;

/** J24: an uncaught exception writes the crash file; the next start posts it to the crash URL. */
public class CrashReportJobTest extends RestJobsBase {

	@Test
	public void crashIsReportedAtTheNextStart() throws Exception {
		startSignedIn();
		// The thread's name is what ThreadName must echo.
		final Thread worker = new Thread(() -> {
			throw new IllegalStateException("worker gave up");
		}, "worker");
		worker.start();
		// The join lets the handler finish writing the file before the file list is read.
		worker.join();
		assertTrue(Arrays.asList(app().fileList()).contains("crash.log"));

		Host.shutdown();
		Host.launch(Host.launcherIntent());
		assertTrue(Host.runUntil(() -> !HttpsStandIn.received("/log/").isEmpty(), 30000));
		final JSONObject report = new JSONObject(HttpsStandIn.received("/log/").get(0));
		assertEquals("ForceClose", report.getString("CrashType"));
		assertEquals("worker", report.getString("ThreadName"));
		assertEquals(IllegalStateException.class.getName(), report.getString("ExceptionName"));
		assertTrue(report.getString("report").contains("worker gave up"));
		assertEquals(ALICE_ID, report.getString("UserID"));
		assertFalse(Arrays.asList(app().fileList()).contains("crash.log"));
	}
}
