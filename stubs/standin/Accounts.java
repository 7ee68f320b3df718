/*
 * Stand-in data: the accounts and contacts that the stand-in servers and sign-in stand-ins of stubs/
 * serve, read from one data file (stubs/accounts.json, or the file the system property
 * wlm.stubs.data names). Not part of the app.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Accounts {

	public static final String LIVE = "live";
	public static final String FACEBOOK = "facebook";

	private static JSONObject sData;

	private Accounts() {
	}

	/** The whole data file. */
	public static synchronized JSONObject data() {
		if (sData == null) {
			final File file = new File(System.getProperty("wlm.stubs.data", "stubs/accounts.json"));
			try {
				sData = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new IllegalStateException("stand-in data file " + file + " unreadable", e);
			} catch (JSONException e) {
				throw new IllegalStateException("stand-in data file " + file + " is not JSON", e);
			}
		}
		return sData;
	}

	/** The accounts of one service ({@link #LIVE} or {@link #FACEBOOK}). */
	public static JSONArray all(String service) {
		return data().optJSONArray(service);
	}

	/** The account of a service whose field {@code key} equals {@code value}, or null. */
	public static JSONObject find(String service, String key, String value) {
		final JSONArray accounts = all(service);
		for (int i = 0; value != null && accounts != null && i < accounts.length(); i++) {
			final JSONObject account = accounts.optJSONObject(i);
			if (account != null && value.equalsIgnoreCase(account.optString(key, null))) {
				return account;
			}
		}
		return null;
	}
}
