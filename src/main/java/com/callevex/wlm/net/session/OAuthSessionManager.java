package com.callevex.wlm.net.session;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.data.broadcast.StickyStateHelper;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.net.xmppClient.XmppService;
import com.callevex.wlm.utilities.Logging;
import com.ubikod.capptain.android.sdk.CapptainAgent;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.xbill.DNS.utils.base64;

/** This manager stores the session tokens.
 * It also caches the current user/owner ids in memory, to avoid unnecessary query in database.
 * On the event of a data incoherence, the session will be invalidated. */
public class OAuthSessionManager extends ContentObserver {
	
	public OAuthSessionManager(Handler handler) {
		super(handler);
	}

	@Override
	public void onChange(boolean selfChange) {
		// Any change at the observed URI reloads the cached ids at once.
		getMyCurrentIdsInternal();
	}

	/*
	 * TOKEN/USER ids
	 */
	/** Cache a user/owner pair.
	 * The [0] index is the user wlid and the [1] index is the owner of the current session. */
	private static final String[] CACHED_USER = new String[2];
	/** Also cache the expiration date of the current owner/me pair. */
	private static long sCachedTimestamp;

	/** Initialize the current session with values from the authentication process. */
	public static boolean initSession(String pAuthToken, String pAccessToken, long pAccessTokenExpiry, String refreshToken) {
		boolean sessionInited = false;
		// Check potential null tokens inserted in database, and all the needed informations.
		if (pAuthToken == null || pAccessToken == null || pAccessTokenExpiry <= 0) {
			updateState(StickyStateHelper.OAuthSessionState.ERROR);
		}
		else {
			// An empty token or an auth token without its owner is refused like a missing one.
			try {
				setNewAuthToken(pAuthToken, pAccessToken, pAccessTokenExpiry, refreshToken);
				updateState(StickyStateHelper.OAuthSessionState.TOKEN_READY);
				sessionInited = true;
			} catch (IllegalArgumentException e) {
				updateState(StickyStateHelper.OAuthSessionState.ERROR);
			}
		}
		return sessionInited;
	}
	
	/** Delete all tokens stored in database. */
	public static void deleteSession() {
		Logging.i("clearing cache");
		clearCache();
		// The "1" selection matches every row, so all sessions are removed.
		WlmApplication.getResolver().delete(ProviderConstants.CONTENT_URI_SESSION, "1", null);
		// With no rows left, getOwner reloads nothing and broadcasts TOKEN_MISSING, unless
		// OAUTH_REQUIRED is current.
		checkToken();
	}
	
	/** Validate the token that is stored.
	 * Maintain the stored state up to date. */
	public static boolean checkToken() {
		boolean success = false;
		String owner = getOwner();
		if (owner != null) {
			updateState(StickyStateHelper.OAuthSessionState.TOKEN_READY);
			success = true;
		}
		return success;
	}
	
	/** Get the current tokens owner/user pair, that are valid and stored.  
	 * This method use a cached value to avoid useless queries in database if the value haven't change. 
	 * @return an array with the [0] index is the user wlid and the [1] index is the owner of the current session.
	 * The array is never null, but its items may be null. */
	public static synchronized String[] getMyCurrentIds() {
		// populate the cache if necessary
		if (sCachedTimestamp <= System.currentTimeMillis() && !getMyCurrentIdsInternal()) {
			updateState(StickyStateHelper.OAuthSessionState.TOKEN_MISSING);
		}
		// A copy: the REST and XMPP threads clear and reload the cache while a caller binds both ids.
		return CACHED_USER.clone();
	}
	
	private static synchronized boolean getMyCurrentIdsInternal() {
		long currentTime = System.currentTimeMillis();
		// Only rows whose refresh token is still valid are read, and only the first row is used.
		Cursor cursor = WlmApplication.getResolver().query(ProviderConstants.CONTENT_URI_SESSION, 
				new String[]{"user_id", "owner", "refresh_token_expiry"}, 
				"refresh_token_expiry > ?", 
				new String[] {String.valueOf(currentTime)}, 
				null);
		boolean success = cursor.moveToFirst();
		if (success) {
			CACHED_USER[0] = cursor.getString(0);
			CACHED_USER[1] = cursor.getString(1);
			Logging.i("populate cache", CACHED_USER);
			sCachedTimestamp = cursor.getLong(2);
		} 
		else {
			Logging.i("clearing cache");
			clearCache();
		}
		cursor.close();
		return success;
	}
	
	/** An helper method to get the owner of the current session. */
	public static String getOwner() {
		return getMyCurrentIds()[1];
	}
	
	public static String getMyUserId() {
		return getMyCurrentIds()[0];
	}
	
	/** Extract information about access token.
	 * @param forceRefresh if true, a new login is started even if the access token does not need a refresh yet.
	 * @return structure with access token and the expiry date, or null if the <tt>refreshToken</tt> is expired. */
	public static AccessToken getAccessToken(boolean forceRefresh) {
		long currentTime = System.currentTimeMillis();
		WlmApplication app = WlmApplication.getInstance();
		Cursor cursor = app.getContentResolver().query(
				ProviderConstants.CONTENT_URI_SESSION,
				new String[] {"access_token", "access_token_expiry", "refresh_token"},
				"refresh_token_expiry > ?", 
				new String[] {String.valueOf(currentTime)},
				null);
		AccessToken token = null;
		if (cursor.moveToFirst()) {
			// check if the access token expired
			token = new AccessToken(cursor.getString(0), cursor.getLong(1));
			if (forceRefresh || token.needRefresh()) {
				WlmApplication.getInstance().liveAuthLogin();
			}
		}
		else {
			// No row with a valid refresh token: the ids are dropped, the state goes to
			// TOKEN_MISSING and a new login is asked for. The method then returns null.
			Logging.i("clearing cache");
			clearCache();
			CapptainAgent.getInstance(app).sendEvent("refresh_token_expired", null);
			Logging.w("refresh token is expired");
			updateState(StickyStateHelper.OAuthSessionState.TOKEN_MISSING);
			// ask to re-authenticate
			WlmApplication.getInstance().liveAuthLogin();
		}
		cursor.close();
		return token;
	}
	
	/** Clear the cached value, to force the reload of the value from DB. */
	private static synchronized void clearCache() {
		CACHED_USER[1] = CACHED_USER[0] = null;
		sCachedTimestamp = 0;
		Logging.v("cleared cache");
	}
	
	/** Add tokens in local database. These tokens are used as "authorization proofs" to query Microsoft.
	 * @param pAuthToken with the owner inside
	 * @return the owner of the new added token
	 * @throws IllegalArgumentException if the tokens are invalid or the owner cannot be decoded */
	private static String setNewAuthToken(String pAuthToken, String pAccessToken, long pAccessExpiry, String refreshToken) {
		String owner = null;
		if (TextUtils.isEmpty(pAuthToken) || TextUtils.isEmpty(pAccessToken) || TextUtils.isEmpty(refreshToken) || pAccessExpiry <= 0) {
			throw new IllegalArgumentException("Critical error : TOKEN is invalid");
		}
		else if ((owner = decodeLiveAuthToken(pAuthToken)) == null) {
			throw new IllegalArgumentException("Critical error : OWNER is not provided in AUTH TOKEN !");
		}
		else {
			Logging.i("clearing cache");
			// Clearing first makes the next id lookup read the newly written row.
			clearCache();
			// insert or update
			ContentValues initialValues = new ContentValues(6);
			initialValues.put("owner", owner);
			initialValues.put("auth_token", pAuthToken);
			initialValues.put("access_token", pAccessToken);
			initialValues.put("access_token_expiry", pAccessExpiry);
			initialValues.put("refresh_token", refreshToken);
			initialValues.put("refresh_token_expiry", System.currentTimeMillis() + 31449600000L);
			ContentResolver resolver = WlmApplication.getInstance().getContentResolver();
			// Rows are keyed by owner. A new row is inserted only when no existing row was
			// updated.
			boolean updated = resolver.update(ProviderConstants.CONTENT_URI_SESSION, initialValues, "owner = ?", new String[]{owner}) != 0;
			boolean created = !updated && resolver.insert(ProviderConstants.CONTENT_URI_SESSION, initialValues) != null;
			Logging.i("created: ", created, ", updated: ", updated);
			Logging.print(initialValues);
		}
		return owner;
	}
	
	public static void updateSession(String previousRefreshToken, String pAccessToken, long pAccessExpiry, String refreshToken) {
		Logging.i("clearing cache");
		clearCache();
		// update by default
		ContentValues initialValues = new ContentValues(4);
		initialValues.put("access_token", pAccessToken);
		initialValues.put("access_token_expiry", pAccessExpiry);
		initialValues.put("refresh_token", refreshToken);
		initialValues.put("refresh_token_expiry", System.currentTimeMillis() + 31449600000L);
		// The row is found by the previous refresh token. When none matches, every session is
		// deleted.
		boolean noneUpdated = WlmApplication.getResolver().update(ProviderConstants.CONTENT_URI_SESSION, initialValues, "refresh_token = ?", new String[]{previousRefreshToken}) == 0;
		// delete the session if no row matched the previous refresh token
		if (noneUpdated) {
			deleteSession();
		}
	}
	
	/** Extract the current user WLID from the AUTH_TOKEN.
	 * @return the wlid or null in error. */
	private static String decodeLiveAuthToken(String authToken) {
		String uid = null;
		if (!TextUtils.isEmpty(authToken)) {
			// decode ONLY
			String[] splittedToken = authToken.split("\\.");
			// The token must have exactly three dot-separated parts. The middle one is the base64
			// payload.
			if (3 != splittedToken.length) {
				Logging.e("Invalid token format");
			}
			else {
				// base64url to base64, and restore the base64 padding
				StringBuffer b64Buffer = new StringBuffer(splittedToken[1].replace('-', '+').replace('_', '/'));
				// Padding brings the length to a multiple of 4. For example, a length of 10 gives
				// 10 % 4 = 2, so "==" makes it 12.
				switch (b64Buffer.length() % 4) {
				case 1: b64Buffer.append("==="); break;
				case 2: b64Buffer.append("=="); break;
				case 3: b64Buffer.append("="); break;
				default: break;
				}
				// The bytes are decoded with the platform default charset.
				String JSONString = new String(base64.fromString(b64Buffer.toString()));
				try {
					JSONObject jsonSessionInfo = (JSONObject) new JSONTokener(JSONString).nextValue();
					Logging.print(jsonSessionInfo);
					// get the useful field
					uid = jsonSessionInfo.getString(WlmApplication.getStr(R.string.json_oauth_uid));
				}
				catch (Exception e) {
					Logging.printException(e);
				}
			}
		}
		return uid;
	}
	
	public static void initUser(String forToken, String liveID, String userID) {
		// Nothing happens when forToken or userID is null.
		if (forToken != null && userID != null) {
			Logging.v("clearing cache");
			clearCache();
			boolean success;
			ContentValues values = new ContentValues(2);
			values.put("user_id", userID);
			if (liveID != null) {
				values.put("live_id", liveID);
			}
			// The row is matched by its current access token, so this must run before that token
			// is replaced.
			success = WlmApplication.getResolver().update(ProviderConstants.CONTENT_URI_SESSION, values, "access_token = ?", new String[]{forToken}) != 0;
			// The broadcasts and the XMPP start happen only after the row was written.
			if (success) {
				Logging.i("updated liveID=", liveID, " userID=", userID);
				// dispatch by the sticky way the "me" state
				StickyStateHelper.broadcastMeReceived(userID);
				// dispatch the global activity state
				StickyStateHelper.broadcastActivityState(StickyStateHelper.ActivityState.ACTIVITY_READY);
				// start XMPP in the background
				startXmppService();
			}
			else {
				Logging.e("Failure! liveID=", liveID, " userID=", userID, " forToken=", forToken);
			}
		}
	}
	
	private static void startXmppService() {
		WlmApplication context = WlmApplication.getInstance();
		context.startService(new Intent(context, XmppService.class));
	}

	private static StickyStateHelper.OAuthSessionState getSessionState() {
		// A null receiver returns the last sticky broadcast for the filter without registering
		// anything.
		Intent sticky = WlmApplication.getInstance().registerReceiver(null, StickyStateHelper.FILTER_OAUTH);
		return StickyStateHelper.OAuthSessionState.valueOf(sticky);
	}
	
	public static void updateState(StickyStateHelper.OAuthSessionState pState) {
		StickyStateHelper.OAuthSessionState currentOAuthState = getSessionState();
		// check if the state is changing
		if (currentOAuthState == null || !currentOAuthState.equals(pState)) {
			boolean isValidUpdate = true;
			// legal switch
			switch (pState) {
			case OAUTH_REQUIRED:
				isValidUpdate = currentOAuthState == StickyStateHelper.OAuthSessionState.TOKEN_EXPIRED || currentOAuthState == StickyStateHelper.OAuthSessionState.TOKEN_MISSING;
				break;
			case TOKEN_EXPIRED:
				isValidUpdate = currentOAuthState == StickyStateHelper.OAuthSessionState.TOKEN_READY;
				break;
			case TOKEN_MISSING:
			case ERROR:
				// do not overwrite a dynamic OAUTH_REQUIRED 
				if (currentOAuthState != StickyStateHelper.OAuthSessionState.OAUTH_REQUIRED) {
					break;
				}
				return;
			}
			// A disallowed switch is only logged with a stack trace. It does not stop the
			// broadcast below.
			if (!isValidUpdate) {
				Logging.printException(new IllegalStateException("Switching from "+currentOAuthState+" to "+pState+" is not allowed!"));
			}
			// notify once each change
			StickyStateHelper.broadcastOAuthState(pState);
		}
	}
}
