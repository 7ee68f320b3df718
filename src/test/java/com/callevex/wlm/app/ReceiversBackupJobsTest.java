/*
 * Sends system broadcasts to the app's receivers and inspects its backup agent. The effects are
 * checked through Host.service, the XMPP session state, and the agent's helpers read by
 * reflection.
 */
package com.callevex.wlm.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.backup.BackupHelper;
import android.app.backup.FileBackupHelper;
import android.content.Intent;
import android.net.Uri;

import com.callevex.wlm.AppTest;
import com.callevex.wlm.Host;
import com.callevex.wlm.R;
import com.callevex.wlm.data.backup.MessengerBackupAgent;
import com.callevex.wlm.data.broadcast.StickyStateHelper;
import com.callevex.wlm.net.xmppClient.XmppService;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.utilities.PreferencesManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

/** J34: boot and package-replaced receiver, secret code, backup. */
public class ReceiversBackupJobsTest extends AppTest {

	@Test
	public void bootConnectsChatWhenAutologinAndStartOnBoot() {
		startSignedIn();
		// Shutdown leaves no service running, so one found after the boot broadcast must have been
		// started by it; the earlier sign-in leaves the account to log in with.
		Host.shutdown();
		PreferencesManager.write(R.string.preference_connection_startonboot_k, true);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.run(100);
		assertNotNull(Host.service(XmppService.class));
		assertTrue(Host.runUntil(() -> xmppState() == StickyStateHelper.XMPPSessionState.CONNECTED, 30000));
	}

	@Test
	public void packageReplacedStartsChatOnlyWhenBothSettingsAreOn() {
		final Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		Host.run(100);
		// With neither start setting on, package-replaced starts nothing.
		assertNull(Host.service(XmppService.class));
		PreferencesManager.write(R.string.preference_connection_startonboot_k, true);
		PreferencesManager.write(R.string.preference_connection_autologin_k, false);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.run(100);
		// Boot with start-on-boot on but autologin off must start nothing either.
		assertNull(Host.service(XmppService.class));
		PreferencesManager.write(R.string.preference_connection_autologin_k, true);
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		Host.run(100);
		// With both settings on, package-replaced must start the service.
		assertNotNull(Host.service(XmppService.class));
	}

	@Test
	public void secretCodeOpensMessenger() {
		final Application app = RuntimeEnvironment.getApplication();
		final Intent code = new Intent("android.provider.Telephony.SECRET_CODE", Uri.parse("android_secret_code://956"));
		// the system delivers it to the receiver whose filter matches (Robolectric's delivery matches actions only)
		app.sendBroadcast(code.setClassName(app, app.getPackageManager().queryBroadcastReceivers(code, 0).get(0).activityInfo.name));
		Host.run(100);
		assertTrue(Host.top() instanceof MessengerActivity);
	}

	@Test
	public void backupAgentBacksUpTheDatabaseAndSettings() throws Exception {
		startSignedIn();
		// create runs the agent's onCreate, where its helpers are registered.
		final MessengerBackupAgent agent = BackupAgentController.of(new MessengerBackupAgent()).create().get();
		// The helpers sit in the dispatcher's private map, keyed by the names the agent gave them,
		// and can only be read by reflection.
		final Map<String, BackupHelper> helpers = ReflectionHelpers.getField(
				ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
		final FileBackupHelper data = (FileBackupHelper) helpers.get("datas");
		// FileBackupHelper keeps a base directory and relative names; the first name joined to
		// that directory must be the app's database file.
		final File file = new File((File) ReflectionHelpers.getField(data, "mFilesDir"),
				((String[]) ReflectionHelpers.getField(data, "mFiles"))[0]);
		assertEquals(agent.getDatabasePath("database.db").getCanonicalFile(), file.getCanonicalFile());
		// After sign-in the database must already hold data.
		assertTrue(file.length() > 0);
		assertNotNull(helpers.get("prefs"));
	}
}
