/*
 * A started background service that runs REST requests on command and stores their results: it
 * downloads avatars and files, loads the user's profile, contacts and cloud storage listings into
 * the content provider, uploads files and avatars, and then posts the resulting links as chat
 * messages. Each outgoing request gets a negative request code from a shared counter. The code is
 * recorded in one of three maps (picture, file download, upload), and the `mConnection` callbacks
 * use it to find and remove the pending entry when a result or error arrives. Uploads also post a
 * handler message under the same code to act as a timeout. The service stops itself 30 minutes
 * after its last command, or when the app's activity goes away while REST traffic is idle, and it
 * keeps a foreground upload notification while rows exist in the send-file table.
 */
package com.callevex.wlm.net.restClient;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.facebook.android.SessionStore;
import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.data.broadcast.StickyStateHelper;
import com.callevex.wlm.data.json.WLMJSONDataConverter;
import com.callevex.wlm.data.provider.MessengerProvider;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.data.provider.WLMTables;
import com.callevex.wlm.net.session.AccessToken;
import com.callevex.wlm.net.session.OAuthSessionManager;
import com.callevex.wlm.net.xmppClient.XMPPLiveClient;
import com.callevex.wlm.net.xmppClient.XmppUtils;
import com.callevex.wlm.ui.UIUtils;
import com.callevex.wlm.ui.activity.FileUploadMonitorActivity;
import com.callevex.wlm.ui.widget.ContactDivot;
import com.callevex.wlm.utilities.DisplayToast;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.Pair;
import com.callevex.wlm.utilities.PreferencesManager;
import com.callevex.wlm.utilities.Utils;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.protocol.HttpContext;
import org.jivesoftware.smack.packet.Presence;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so that messages posted to HANDLER (the delayed shutdown and the
 * per-upload timeouts) arrive in handleMessage on the thread that created the service.
 */
@SuppressLint("UseSparseArrays")
public class WlmRestService extends Service implements Handler.Callback {

	/**
	 * The application package name plus a dot, so every action string below is unique to this app.
	 */
	private final static String ACTION_BASE = WlmApplication.getInstance().getPackageName() + ".";

	public final static String ACTION_GET_ALL_MY_DATA = ACTION_BASE + "GET_ALL_MY_DATA";
	public final static String ACTION_GET_USER_DATA = ACTION_BASE + "GET_USER_DATA";
	public final static String ACTION_GET_AVATAR = ACTION_BASE + "GET_AVATAR";
	public final static String ACTION_GET_AVATAR_MULTI = ACTION_BASE + "GET_AVATAR_MULTI";
	public final static String ACTION_POST_MOOD = ACTION_BASE + "POST_MOOD";
	public final static String ACTION_POST_AVATAR = ACTION_BASE + "POST_AVATAR";

	public final static String ACTION_SEND_FILE = ACTION_BASE + "SEND_FILE";
	public final static String ACTION_GET_FILE = ACTION_BASE + "GET_FILE";
	
	public final static String ACTION_REPORT_CRASH = ACTION_BASE + "REPORT_CRASH";

	public final static String ACTION_SHARE_FILE = ACTION_BASE + "REPORT_SHARE_FILE";

	public final static String EXTRA_FORCE = "force";

	/**
	 * Used both as the action-independent name of the intent extra that carries the new mood text
	 * and as the mood key in the REST call.
	 */
	public final static String REST_MOOD = "message";

	/**
	 * Source of request codes for the three maps below. Starting at -1 and using decrementAndGet,
	 * the first code handed out is -2, then -3, and so on. Because the codes are always negative,
	 * they cannot collide with SHUTDOWN (15) in handleMessage.
	 */
	private final AtomicInteger mGetTempRequestCode = new AtomicInteger(-1);

	/**
	 * Avatar downloads keyed by request code. The value holds the user id and the time of the
	 * avatar version being refreshed; an equal value already present means the same download is
	 * pending.
	 */
	private final Map<Integer, PictureRequestInfo> mGetUserPictureRequestMap = new HashMap<Integer, PictureRequestInfo>();

	/**
	 * File downloads keyed by request code. The value holds the source Uri and the local path to
	 * write to.
	 */
	private final Map<Integer, FileRequestInfo> mGetRequestMap = new HashMap<Integer, FileRequestInfo>();

	/**
	 * Uploads and shares keyed by request code. The value is the row id in the send-file table,
	 * which is removed again on success, error or timeout.
	 */
	private final Map<Integer, Long> mUploadMap = new HashMap<Integer, Long>();

	/**
	 * 5 × 60 × 1000 = 300000 ms. A delayed message whose `what` is the upload's request code is
	 * posted with this delay.
	 */
	static final private long UPLOAD_TIME_OUT = 5L * 60L * 1000L;// 5 min

	/**
	 * Message `what` for the idle shutdown. It is positive, so it is distinct from every request
	 * code used as an upload-timeout message.
	 */
	private static final transient int SHUTDOWN = 15;

	/** handler used for the delayed shutdown of the service and for upload time outs */
	private final transient Handler HANDLER = new Handler(this);

	/**
	 * Builds an explicit intent for this service from the application context, so it can be called
	 * from anywhere without a Context. The action must be one of the ACTION_ constants, or
	 * onStartCommand throws.
	 */
	public static void startService(String action, Uri data, Bundle extra) {
		final WlmApplication app = WlmApplication.getInstance();
		Intent service = new Intent(app, WlmRestService.class);
		service.setAction(action);
		service.setData(data);
		service.replaceExtras(extra);
		app.startService(service);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Installs the avatar-aware redirect handler on HttpConnection statically, so it applies
		// to connections made after the service is created.
		PreferencesManager.ensureUserAgent(this);
		HttpConnection.setRedirectHandler(sRedirectHandler);
		mContentResolver = getContentResolver();

		registerReceiver(mActivityStateReceiver, StickyStateHelper.FILTER_ACTIVITY);
		// The REST connection manager signals idle and busy through these two URIs. The observers
		// below turn those signals into mIsWorking, which decides whether an activity shutdown may
		// stop the service.
		mContentResolver.registerContentObserver(ConnectionManager.NOTIF_URI_INACTIVE, false, mRestInactiveObserver);
		mContentResolver.registerContentObserver(ConnectionManager.NOTIF_URI_ACTIVE, false, mRestActiveObserver);
		// notifyForDescendants is true, so inserts, updates and deletes on individual send-file
		// rows also refresh the upload notification.
		mContentResolver.registerContentObserver(ProviderConstants.CONTENT_URI_IMDB_SEND_FILE, true,
				mFileUploadObserver);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent carries no work, so nothing is scheduled and the default start mode from
		// the superclass is returned.
		if (intent != null) {
			String action = intent.getAction();
			boolean isWorking = false;
			// isWorking becomes true only when a request was really started, so a duplicate avatar
			// or file request does not push back the idle shutdown.
			if (ACTION_GET_AVATAR.equals(action)) {
				// Retrieve the avatar
				if (intent.hasExtra("avatar_url")) {
					// With an explicit avatar URL the URL variant is used; otherwise the REST
					// picture call for the user id is used with isMe false.
					isWorking = initPictureDownloadFor(intent.getStringExtra("user_id"),
							intent.getStringExtra("avatar_url"),
							intent.getLongExtra("xmpp_updated_time", 0L));
				} else {
					isWorking = initPictureDownloadFor(intent.getStringExtra("user_id"),
							intent.getLongExtra("xmpp_updated_time", 0L), false);
				}
			} else if (ACTION_GET_FILE.equals(action)) {
				// downloaded provided file
				isWorking = initFileDownload(intent.getData(), intent.getStringExtra("file_uri"));
			} else if (ACTION_GET_ALL_MY_DATA.equals(action)) {
				// All three requests run on the same connection handler. The folder list's success
				// later triggers the upload-folder check.
				WlmRestClient.getMyUser(mConnection);
				WlmRestClient.getMyContactList(mConnection);
				WlmRestClient.getMyRootFolderList(mConnection);
				isWorking = true;
			} else if (ACTION_GET_USER_DATA.equals(action)) {
				// a specific "friend" profile
				String userIdString = intent.getStringExtra("user_id");
				WlmRestClient.getUser(mConnection, userIdString);
				isWorking = true;
			} else if (ACTION_GET_AVATAR_MULTI.equals(action)) {
				// The multi-avatar action carries an array under "user_id". The OR keeps isWorking
				// true if at least one of the ids started a download.
				String[] userIdArray = intent.getStringArrayExtra("user_id");
				Logging.i(TextUtils.join(",", userIdArray));

				for (String id : userIdArray) {
					isWorking |= initPictureDownloadFor(id, 0L, false);
				}
			} else if (ACTION_POST_MOOD.equals(action)) {
				String newMoodString = intent.getStringExtra(REST_MOOD);
				WlmRestClient.updateMoodToREST(newMoodString, mConnection);
				isWorking = true;
			} else if (ACTION_SEND_FILE.equals(action)) {
				uploadFileOnSkydrive(intent);
				isWorking = true;
			} else if (ACTION_POST_AVATAR.equals(action)) {
				uploadAvatarOnSkydrive(intent);
				isWorking = true;
			} else if (ACTION_REPORT_CRASH.equals(action)) {
				// Crash reports are sent only when the resource flag enables them; otherwise the
				// shutdown timer is left untouched.
				if (getResources().getBoolean(R.bool.crash_report_enabled)) {
					reportCrash(intent);
					isWorking = true;
				}
			} else if (ACTION_SHARE_FILE.equals(action)) {
				shareFileOnSkydrive(intent);
				isWorking = true;
			} else {
				// Unknown actions are rejected with an exception instead of being ignored.
				throw new IllegalArgumentException(action.toString() + " not supported");
			}

			// Each accepted command replaces any pending SHUTDOWN with a new one 30 × 60 × 1000 =
			// 1800000 ms later, so the service lives 30 minutes past its last real command.
			if (isWorking) {
				// cancel any previous planned shutdown
				HANDLER.removeMessages(SHUTDOWN);
				// set a new one
				HANDLER.sendEmptyMessageDelayed(SHUTDOWN, 30L * 60L * 1000L);
				Logging.v("REST Service now handling command", action, intent.getExtras());
			}
		}
		// The return value comes from the superclass, so the restart behaviour is the platform
		// default for Service.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Starts a file download unless an equal source/destination pair is already pending. Returns
	 * false for a null Uri or a duplicate; the caller uses that to skip rescheduling the shutdown.
	 */
	private boolean initFileDownload(Uri uri, String storePath) {
		boolean isWorking = false;
		final FileRequestInfo info = new FileRequestInfo(uri, storePath);
		if (uri != null && !mGetRequestMap.containsValue(info)) {
			isWorking = true;
			// The code is taken only after the duplicate check, so rejected requests consume no
			// codes.
			int code = mGetTempRequestCode.decrementAndGet();
			mGetRequestMap.put(code, info);
			WlmRestClient.getFile(code, uri, mConnection);
		}
		return isWorking;
	}

	/**
	 * retrieve the avatar to refresh "now", unless the same request is already pending
	 * 
	 * @param isMe
	 *            if this belongs to me - use the REST API call for my own picture
	 * @return true if a request has been started
	 */
	private boolean initPictureDownloadFor(String userIdString, long xmppTime, boolean isMe) {
		// A request is identified by user id plus avatar time. Two requests for the same user with
		// different times are both started.
		boolean isWorking = false;
		if (null != userIdString) {
			final long time;
			if (xmppTime > 0L) {
				time = xmppTime;
			} else {
				// Without an XMPP time, the cached avatar file's modification time is used
				// instead. For a file that does not exist, File.lastModified returns 0.
				time = ContactDivot.getAvatarFile(userIdString).lastModified();
			}

			final PictureRequestInfo requestValue = new PictureRequestInfo(userIdString, time);
			if (!mGetUserPictureRequestMap.containsValue(requestValue)) {
				isWorking = true;
				final int code = mGetTempRequestCode.decrementAndGet();
				mGetUserPictureRequestMap.put(code, requestValue);
				Logging.w("get avatar for", userIdString, code);
				if (isMe) {
					WlmRestClient.getMyPicture(mConnection, code);
				} else {
					WlmRestClient.getUserPicture(mConnection, code, userIdString);
				}
			}
		}
		return isWorking;
	}

	/**
	 * Same duplicate check and code bookkeeping as the other overload, but it fetches a given
	 * avatar URL. The user id is not checked for null here.
	 */
	private boolean initPictureDownloadFor(String userIdString, String avatarUrl, long xmppTime) {
		final long time;
		if (xmppTime > 0L) {
			time = xmppTime;
		} else {
			time = ContactDivot.getAvatarFile(userIdString).lastModified();
		}

		final PictureRequestInfo requestValue = new PictureRequestInfo(userIdString, time);
		if (mGetUserPictureRequestMap.containsValue(requestValue)) {
			return false;
		} else {
			final int code = mGetTempRequestCode.decrementAndGet();
			mGetUserPictureRequestMap.put(code, requestValue);
			WlmRestClient.getUserFacebookPicture(mConnection, code, avatarUrl);
			return true;
		}
	}

	/**
	 * Records the upload in the send-file table before starting the transfer. The row id is what
	 * links the request code, the progress notification and the later chat message together.
	 */
	private void uploadFileOnSkydrive(Intent intent) {
		final int code = mGetTempRequestCode.decrementAndGet();
		final String uri = intent.getDataString();
		final String fileName = intent.getStringExtra("file_name");

		ContentValues cv = new ContentValues(6);
		cv.put("file_uri", uri);
		cv.put("file_name", fileName);

		// A multi-chat send stores the chat id string under "chat_id_m". For a single chat the id
		// may arrive as a String or a long extra; a long of 0 (including an absent extra) is
		// rejected.
		final boolean multi = intent.getBooleanExtra(Intent.ACTION_SEND_MULTIPLE, false);

		String chatIdString = intent.getStringExtra("chat_id");
		if (multi) {
			cv.put("chat_id_m", chatIdString);
		} else {
			if (chatIdString != null) {
				cv.put("chat_id", chatIdString);
			} else {
				final long chatIdLong = intent.getLongExtra("chat_id", 0L);
				if (0L == chatIdLong) {
					throw new IllegalArgumentException("chat_id is missing or incorrect");
				} else {
					cv.put("chat_id", chatIdLong);
				}
			}
		}
		cv.put("buddy", intent.getStringExtra("buddy"));
		// Size defaults to -1 when the extra is missing. That value is summed into the
		// notification's total.
		cv.put("size", intent.getIntExtra("size", -1));

		Logging.print(cv);

		// The provider is expected to return a Uri ending in the new row id; ContentUris.parseId
		// reads that trailing segment.
		final Uri insertedUri = mContentResolver.insert(ProviderConstants.CONTENT_URI_IMDB_SEND_FILE, cv);

		final long rowId = ContentUris.parseId(insertedUri);

		// The map entry is made before the request starts, so that a callback arriving at any
		// point finds it.
		mUploadMap.put(code, rowId);

		// REST upload
		WlmRestClient.uploadFileOnSkydrive(code, uri, null, fileName, rowId, mConnection);

		// put a EmptyMessage with code to manage the time out case
		HANDLER.sendEmptyMessageDelayed(code, UPLOAD_TIME_OUT);
	}

	/**
	 * Shares an already-uploaded cloud file. It reuses the send-file row id passed in the intent,
	 * so the same row is cleaned up when the share succeeds, fails or times out.
	 */
	final private void shareFileOnSkydrive(Intent intent) {
		final int code = mGetTempRequestCode.decrementAndGet();

		// A missing _ID extra yields -1. onSuccessFileUploadToSkyDrive then skips the final
		// delete, because it deletes only for ids > 0.
		final long rowId = intent.getLongExtra(BaseColumns._ID, -1L);

		mUploadMap.put(code, rowId);

		// REST upload
		WlmRestClient.shareFileOnSkydrive(code, intent.getStringExtra("file_id"), rowId, mConnection);

		// put a EmptyMessage with code to manage the time out case
		HANDLER.sendEmptyMessageDelayed(code, UPLOAD_TIME_OUT);
	}

	/**
	 * Like uploadFileOnSkydrive, but the row has no chat id, uses the localized "new avatar" name,
	 * and is addressed to the user's own id.
	 */
	private void uploadAvatarOnSkydrive(Intent intent) {
		final int code = mGetTempRequestCode.decrementAndGet();

		final String uri = intent.getDataString();

		ContentValues cv = new ContentValues(3);
		cv.put("file_uri", uri);
		cv.put("file_name", getString(R.string.new_avatar));
		cv.put("buddy", OAuthSessionManager.getMyUserId());

		final Uri insertedUri = mContentResolver.insert(ProviderConstants.CONTENT_URI_IMDB_SEND_FILE, cv);
		final long rowId = ContentUris.parseId(insertedUri);

		mUploadMap.put(code, rowId);

		// REST upload
		WlmRestClient.uploadAvatar(code, uri, rowId, mConnection);

		// put a EmptyMessage with code to manage the time out case
		HANDLER.sendEmptyMessageDelayed(code, UPLOAD_TIME_OUT);
	}

	private void reportCrash(Intent intent) {
		if (null != intent && null != intent.getExtras()) {
			WlmRestClient.reportCrash(intent.getExtras(), mConnection);
		}
	}

	/**
	 * custom redirect handler, detects redirections to avatar pictures and stores the avatar index instead of following
	 * them
	 */
	protected static final DefaultRedirectHandler sRedirectHandler = new DefaultRedirectHandler() {

		// Request paths starting with this REST root are the ones whose redirects may be
		// intercepted.
		private final String API_ROOT_PATH = WlmRestClient.REST_API.getPath();
		// Captures the digits after "/static/" in a storage-host URL as the avatar index.
		private final Pattern AVATAR_PATTERN = Pattern.compile("http://.+\\.storage\\.msn\\.com/static/(\\d+)");
		private final List<String> AVATAR_REDIRECT_BLUEMAN = Arrays.asList(
				"http://secure.wlxrs.com/$live.controls.images/ic/bluemannxl.png",
				"http://js.live.net/static/img/DefaultUserPicture.png");

		@Override
		public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
			// The superclass resolves the Location header first. Only that resolved URI is
			// inspected here.
			final URI locationURI = super.getLocationURI(response, context);
			String location = locationURI.toString();

			int index = -1;

			// A redirect to either default-picture URL is recorded as index 0, meaning "no custom
			// avatar".
			if (AVATAR_REDIRECT_BLUEMAN.contains(location)) {
				index = 0;
			} else {
				// Check Redirect to avatar
				final Matcher matcher = AVATAR_PATTERN.matcher(location);
				if (matcher.matches()) {
					index = Integer.parseInt(matcher.group(1));
				}
			}

			// Non-avatar redirects are followed normally, as are avatar redirects for requests
			// outside the REST root.
			if (index > -1) {
				final HttpRequest request = (HttpRequest) context.getAttribute("http.request");
				final String uri = request.getRequestLine().getUri();

				final String userId;
				// The user id is the path segment right after the root. For a request
				// "<root>/abc/picture", start is root length + 1, and the substring runs up to the
				// next "/", giving "abc".
				if (uri.startsWith(API_ROOT_PATH)) {
					final int start = API_ROOT_PATH.length() + 1;
					final int end = uri.indexOf("/", start);
					userId = uri.substring(start, end);
					Logging.v("user", userId, "has avatar#", index, "from", location);
					ContactDivot.saveAvatar(userId, index);
					// cancel redirection
					throw new ProtocolException("Redirect cancelled");
				}
			}

			// The redirect is followed only when it was not cancelled above, since the throw
			// aborts it after the index is saved.
			return locationURI;
		}
	};

	/**
	 * Single callback object for all REST requests. Fixed R.id codes identify the account and
	 * listing calls, and the negative temporary codes identify downloads and uploads through the
	 * maps.
	 */
	final WlmConnectionHandler mConnection = new WlmConnectionHandler() {

		@Override
		public void onCreated(int code, HttpConnection connection) {
			// nothing to do
		}

		@Override
		public void onHeaders(int code, HttpResponse response) {
			// Only avatar requests are examined: the Last-Modified header is parsed and logged
			// next to the pending request's time, and an unparseable date is ignored.
			final PictureRequestInfo userInfo = mGetUserPictureRequestMap.get(code);
			if (userInfo != null) {
				// check for actual last modified
				Header lastModifiedHeader = response.getFirstHeader("Last-Modified");
				if (lastModifiedHeader != null) {
					try {
						final Date lastModifiedDate = DateUtils.parseDate(lastModifiedHeader.getValue());
						Logging.i(lastModifiedHeader.getValue(), lastModifiedDate.getTime(), userInfo.first,
								userInfo.second);
						if (userInfo.second > 0L && lastModifiedDate.getTime() > userInfo.second) {

						}
					} catch (DateParseException e) {
						// ignore
					}
				}
			}
		}

		@Override
		public void onSuccess(int code, JSONObject response) {
			// A null JSON body is ignored entirely, so for a temporary code the upload entry and
			// its timeout message stay in place.
			if (null != response) {
				switch (code) {
				case R.id.rest_getMyUser:
					onSuccessUser(response, true);
					break;
				case R.id.rest_getUser:
					onSuccessUser(response, false);
					break;

				case R.id.rest_deleteContact:
					break;
				case R.id.rest_getMyContactList:
					onSuccessContactList(response);
					break;
				case R.id.rest_getMyRootFolderList:
					onSuccessRootFolderList(response);
					break;
				case R.id.rest_getMyRootFileList:
					onSuccessRootFileList(response);
					break;
				case R.id.rest_createUploadFolder:
					onSuccessCreateFolder(response);
					break;
				case R.id.rest_CrashReport:
					break;
				// Any code not listed is treated as an upload or share result. The timeout message
				// is cancelled first, so handleMessage cannot report a failure for an upload that
				// succeeded.
				default:
					HANDLER.removeMessages(code);

					Long idSendFileObject = mUploadMap.remove(code);

					if (null != idSendFileObject) {
						onSuccessFileUploadToSkyDrive(idSendFileObject, response);
					}
				}
			}
		}

		@Override
		public void onSuccess(int code, BufferedHttpEntity entity) {
			if (null != entity) {
				// Binary bodies belong either to an avatar download or to a file download. The
				// picture map is checked first, and each entry is removed so that a later error
				// for the same code finds nothing.
				final PictureRequestInfo userInfo = mGetUserPictureRequestMap.remove(code);
				if (userInfo != null) {
					ContactDivot.saveAvatar(userInfo.first, entity);
					return;
				} else {
					FileRequestInfo requestResult = mGetRequestMap.remove(code);
					if (requestResult != null) {
						try {
							// The body is streamed into the path stored when the download was
							// requested. Any exception is logged and falls through to the final
							// error log.
							final File toFile = new File(requestResult.second);
							final InputStream ins = entity.getContent();
							Utils.streamToFile(ins, toFile);

							ins.close();

							Logging.d("saved", requestResult.second, "from", requestResult.first);
							return;
						} catch (Exception e) {
							Logging.e("could not save", requestResult.second, "from", requestResult.first);
							Logging.printException(e);
						}
					}
				}
			}
			// Reached for a null entity, for a code found in neither map, or after a failed file
			// write.
			Logging.e("failed saving code", code);
		}

		// Converts a user JSON response into USER rows. forceIsMe marks every row as the signed-in
		// user; this is used for the "my user" call, whose id may not yet match the stored ids.
		private void onSuccessUser(JSONObject response, boolean forceIsMe) {
			WLMJSONDataConverter jsdc = new WLMJSONDataConverter(WLMTables.dbTables.USER.name());
			jsdc.setJSONSource(response);
			ArrayList<ContentValues> rows = new ArrayList<ContentValues>(
					jsdc.getSetContentValues());

			// check data
			final String[] myUserIdAndOwner = OAuthSessionManager.getMyCurrentIds();
			// Arguments for isSubscriptionContact: [0] user id (filled per row), [1] owner, [2]
			// ordinal of the XMPP "subscribe" presence type, which identifies pending invitations.
			final String[] selectionArgs = new String[3];
			selectionArgs[1] = myUserIdAndOwner[1];// owner
			selectionArgs[2] = String.valueOf(Presence.Type.subscribe.ordinal());

			// Iterates from the last row to the first. The array is shared across iterations, so
			// slot 0 must be set before each lookup.
			for (int i = rows.size(); --i >= 0;) {
				final String user_id = rows.get(i).getAsString("id");
				selectionArgs[0] = user_id;
				// Without an owner, no row can be stored, and rows without an id are skipped.
				if (myUserIdAndOwner[1] == null || TextUtils.isEmpty(user_id)) {
					// ignore
					continue;
				} else {
					final boolean isMe = forceIsMe || user_id.equals(myUserIdAndOwner[0]);
					final ContentValues userValues = rows.get(i);
					// For another user with a pending invitation, only the invitation's display
					// name is updated and the user row is not stored. Note that
					// isSubscriptionContact may clear userValues.
					if (!isMe && isSubscriptionContact(selectionArgs, userValues)) {
						// an existing "invitation", save the "name" as XMPP_NAME in CONTACT
						continue;
					}

					userValues.put("is_me", isMe);
					userValues.put("owner", myUserIdAndOwner[1]);

					DbUtils.delayedBulkInsert(ProviderConstants.CONTENT_URI_USER, userValues);

					if (isMe) {
						// A copy, so removing keys for the roster does not change the row already
						// queued for the USER table or the emails_account value read below.
						final ContentValues myValues = new ContentValues(userValues);
						myValues.put("user_id", user_id);
						myValues.put("xmpp_updated_time", System.currentTimeMillis());

						// Removes only the keys that belong to the user table but not to the
						// contact table. Keys outside the user-table list, such as user_id and
						// xmpp_updated_time, stay.
						final List<String> columns = Arrays.asList(WLMTables.TABLE_CONTACT_OBJECT);
						for (String key : WLMTables.TABLE_USER_OBJECT) {
							if (!columns.contains(key)) {
								myValues.remove(key);
							}
						}

						DbUtils.delayedBulkInsert(ProviderConstants.CONTENT_URI_CONTACT_ROSTER, myValues);
						Logging.w("REST onSuccessUser ME user_id=", user_id,
								" will update CONTENT_URI_CONTACT_ROSTER");

						// final try to initialize the user data
						final AccessToken accessToken = OAuthSessionManager.getAccessToken(false);
						if (accessToken != null) {
							OAuthSessionManager.initUser(accessToken.getToken(), userValues
									.getAsString("emails_account"), user_id);
						}
					}
				}
			}
		}

		// Stores the contact list in the roster and broadcasts CONTACTLIST_REFRESHED. If no owner
		// is known, nothing is stored and nothing is broadcast.
		private void onSuccessContactList(JSONObject response) {
			WLMJSONDataConverter jsdc = new WLMJSONDataConverter(WLMTables.dbTables.CONTACT.name());
			jsdc.setJSONSource(response);
			ArrayList<ContentValues> rows = new ArrayList<ContentValues>(
					jsdc.getSetContentValues());

			// check data
			final String[] myUserIdAndOwner = OAuthSessionManager.getMyCurrentIds();

			if (null != myUserIdAndOwner[1]) {
				for (int i = rows.size(); --i >= 0;) {
					final ContentValues cv = rows.get(i);
					final String userId = cv.getAsString("user_id");
					// Removing by index while walking backwards leaves the indexes still to be
					// visited unchanged.
					if (TextUtils.isEmpty(userId)) {
						rows.remove(i);
					} else {
						cv.put("is_me", userId.equals(myUserIdAndOwner[0]));
						cv.put("owner", myUserIdAndOwner[1]);
					}
					// The REST data carries no presence time, so the column is stripped to leave
					// any XMPP-set value alone. This also runs on rows already removed, which is
					// harmless.
					cv.remove("xmpp_updated_time");
				}
				ContentValues[] contentValues = new ContentValues[rows.size()];
				rows.toArray(contentValues);
				mContentResolver.bulkInsert(ProviderConstants.CONTENT_URI_CONTACT_ROSTER, contentValues);
				StickyStateHelper.broadcastRestState(StickyStateHelper.RESTSessionState.CONTACTLIST_REFRESHED);
			}
		}

		// Stores the root folder listing. It then checks for, or creates, the upload folder, so
		// uploads have a target after the first full data load.
		private void onSuccessRootFolderList(JSONObject response) {
			final WLMJSONDataConverter jsdc = new WLMJSONDataConverter(WLMTables.dbTables.FOLDER.name());
			jsdc.setJSONSource(response);

			final ArrayList<ContentValues> rows = new ArrayList<ContentValues>(jsdc
					.getSetContentValues());

			SkydriveElementsParser(rows);

			// The upload-folder response comes back as rest_createUploadFolder.
			// "resource_already_exists" is silenced in onError, and a 500 is retried in
			// onPostError.
			WlmRestClient.CheckOrCreateUploadFolder(mConnection, true);
		}

		// Same storage path as the folder list, but with no follow-up request.
		private void onSuccessRootFileList(JSONObject response) {
			final WLMJSONDataConverter jsdc = new WLMJSONDataConverter(WLMTables.dbTables.FOLDER.name());
			jsdc.setJSONSource(response);

			final ArrayList<ContentValues> rows = new ArrayList<ContentValues>(jsdc
					.getSetContentValues());

			SkydriveElementsParser(rows);

			Logging.i("onSuccessRootFileList");
		}

		// Projects each row onto one table's column list so the bulk insert gets no unknown
		// columns. Because ContentValues.put is overloaded per type, each value is re-put with its
		// runtime type.
		private ArrayList<ContentValues> filter(ArrayList<ContentValues> list, String[] tableObject) {
			final ArrayList<ContentValues> result = new ArrayList<ContentValues>(list.size());
			for (ContentValues content : list) {
				final ContentValues filtered = new ContentValues();
				for (String key : tableObject) {
					if (content.containsKey(key)) {

						final Object object = content.get(key);

						if (object instanceof String) {
							filtered.put(key, (String) object);
						} else if (object instanceof Integer) {
							filtered.put(key, (Integer) object);
						} else if (object instanceof Boolean) {
							filtered.put(key, (Boolean) object);
						} else if (object instanceof Byte) {
							filtered.put(key, (Byte) object);
						} else if (object instanceof Long) {
							filtered.put(key, (Long) object);
						} else if (object instanceof Double) {
							filtered.put(key, (Double) object);
						} else if (object instanceof Float) {
							filtered.put(key, (Float) object);
						} else if (object instanceof Short) {
							filtered.put(key, (Short) object);
						} else {
							// A null value also reaches this branch. The cast of null succeeds and
							// the key is stored as null.
							filtered.put(key, (byte[]) object);
						}

					}
				}
				result.add(filtered);
			}
			return result;
		}

		// Splits a cloud listing by its "type" field into six groups and bulk-inserts each group
		// into its own table. Nothing happens without an owner or with an empty listing.
		private void SkydriveElementsParser(ArrayList<ContentValues> rows) {
			// check data
			final String owner = OAuthSessionManager.getOwner();
			if (owner != null && rows.size() > 0) {
				ArrayList<ContentValues> filesElements = new ArrayList<ContentValues>(10);
				ArrayList<ContentValues> foldersElements = new ArrayList<ContentValues>(10);
				ArrayList<ContentValues> albumsElements = new ArrayList<ContentValues>(10);
				ArrayList<ContentValues> photosElements = new ArrayList<ContentValues>(10);
				ArrayList<ContentValues> audiosElements = new ArrayList<ContentValues>(10);
				ArrayList<ContentValues> videosElements = new ArrayList<ContentValues>(10);

				// Rows without an id are dropped. The rest get the owner before filtering, so the
				// owner is stored only where the table's column list includes it.
				for (int i = rows.size(); --i >= 0;) {
					final ContentValues cv = rows.get(i);
					if (TextUtils.isEmpty(cv.getAsString("id"))) {
						rows.remove(i);
					} else {
						cv.put("owner", owner);
						String type = cv.getAsString("type");
						// Types are compared case-insensitively. Rows with an empty or
						// unrecognised type are silently dropped.
						if (!TextUtils.isEmpty(type)) {
							if (type.equalsIgnoreCase("folder")) {
								// A folder
								foldersElements.add(cv);
							} else if (type.equalsIgnoreCase("file")) {
								// A file
								filesElements.add(cv);
							} else if (type.equalsIgnoreCase("album")) {
								// Album
								albumsElements.add(cv);
							} else if (type.equalsIgnoreCase("photo")) {
								// photo
								photosElements.add(cv);
							} else if (type.equalsIgnoreCase("audio")) {
								// audio
								audiosElements.add(cv);
							} else if (type.equalsIgnoreCase("video")) {
								// video
								videosElements.add(cv);
							}
						}
					}
				}
				// Filtering creates new ContentValues, so the rows in the caller's list are not
				// trimmed.
				foldersElements = filter(foldersElements, WLMTables.TABLE_FOLDER_OBJECT);
				filesElements = filter(filesElements, WLMTables.TABLE_FILE_OBJECT);
				albumsElements = filter(albumsElements, WLMTables.TABLE_ALBUM_OBJECT);
				photosElements = filter(photosElements, WLMTables.TABLE_PHOTO_OBJECT);
				audiosElements = filter(audiosElements, WLMTables.TABLE_AUDIO_OBJECT);
				videosElements = filter(videosElements, WLMTables.TABLE_VIDEO_OBJECT);

				final int nbFolders, nbFiles, nbAlbums, nbPhotos, nbAudios, nbVideos;
				nbFolders = foldersElements.size();
				nbFiles = filesElements.size();
				nbAlbums = albumsElements.size();
				nbPhotos = photosElements.size();
				nbAudios = audiosElements.size();
				nbVideos = videosElements.size();

				// Each table is written only if its group is non-empty, so an empty group causes
				// no provider call.
				if (nbFolders > 0) {
					ContentValues[] contentValues = new ContentValues[nbFolders];
					foldersElements.toArray(contentValues);
					mContentResolver.bulkInsert(ProviderConstants.CONTENT_URI_FOLDER, contentValues);
				}

				if (nbFiles > 0) {
					ContentValues[] contentValues = new ContentValues[nbFiles];
					filesElements.toArray(contentValues);
					mContentResolver.bulkInsert(ProviderConstants.CONTENT_URI_FILE, contentValues);
				}

				if (nbAlbums > 0) {
					ContentValues[] contentValues = new ContentValues[nbAlbums];
					albumsElements.toArray(contentValues);
					mContentResolver.bulkInsert(ProviderConstants.CONTENT_URI_ALBUM, contentValues);
				}

				if (nbPhotos > 0) {
					ContentValues[] contentValues = new ContentValues[nbPhotos];
					photosElements.toArray(contentValues);
					mContentResolver.bulkInsert(ProviderConstants.CONTENT_URI_PHOTO, contentValues);
				}

				if (nbAudios > 0) {
					ContentValues[] contentValues = new ContentValues[nbAudios];
					audiosElements.toArray(contentValues);
					mContentResolver.bulkInsert(ProviderConstants.CONTENT_URI_AUDIO, contentValues);
				}

				if (nbVideos > 0) {
					ContentValues[] contentValues = new ContentValues[nbVideos];
					videosElements.toArray(contentValues);
					mContentResolver.bulkInsert(ProviderConstants.CONTENT_URI_VIDEO, contentValues);
				}
			}
		}

		// Stores the folder returned by folder creation. Rows without an id are dropped, and
		// nothing is written without an owner.
		private void onSuccessCreateFolder(JSONObject response) {
			WLMJSONDataConverter jsdc = new WLMJSONDataConverter(WLMTables.dbTables.FOLDER.name());
			jsdc.setJSONSource(response);
			final ArrayList<ContentValues> rows = new ArrayList<ContentValues>(jsdc
					.getSetContentValues());

			// check data
			final String owner = OAuthSessionManager.getOwner();
			int nbfieldCreated = 0;

			String folderid = null;
			if (owner != null) {
				// folderid is overwritten on every pass of the reverse loop, so the logged id is
				// the one from row 0. It can be empty if that row had none.
				for (int i = rows.size(); --i >= 0;) {
					final ContentValues cv = rows.get(i);
					folderid = cv.getAsString("id");
					if (TextUtils.isEmpty(folderid)) {
						rows.remove(i);
					} else {
						cv.put("owner", owner);
					}
				}
				int nbFolder = rows.size();
				if (nbFolder > 0) {
					ContentValues[] contentValues = new ContentValues[nbFolder];
					rows.toArray(contentValues);
					// bulkInsert returns the number of rows the provider reports as inserted; it
					// stays 0 when nothing was written.
					nbfieldCreated = mContentResolver.bulkInsert(ProviderConstants.CONTENT_URI_FOLDER, contentValues);
				}
			}
			Logging.i("onSuccessCreateFolder nbfieldCreated=", nbfieldCreated, " folderid=", folderid);
		}

		// Finishes an upload or share. If the response describes an uploaded file with an id, a
		// share is started for that id and the send-file row is kept. Otherwise the returned link
		// is posted into the target chat or chats, and the row is deleted.
		private void onSuccessFileUploadToSkyDrive(long idSendFileDB, JSONObject response) {
			Logging.i("onSuccessFileUploadToSkyDrive response = ");
			Logging.print(response);

			WLMJSONDataConverter jsdc = new WLMJSONDataConverter(WLMTables.dbTables.FILE.name());
			jsdc.setJSONSource(response);
			ArrayList<ContentValues> rows = new ArrayList<ContentValues>(jsdc
					.getSetContentValues());

			final String owner = OAuthSessionManager.getOwner();
			final String[] args = { String.valueOf(idSendFileDB) };

			if (owner != null) {
				// A "source" value, when present, overrides "link" in the same row. Across rows,
				// earlier rows overwrite later ones because of the reverse loop.
				String linkOfTheFileToSend = null;
				for (int i = rows.size(); --i >= 0;) {
					final ContentValues cv = rows.get(i);
					if (!TextUtils.isEmpty(cv.getAsString("link"))) {
						linkOfTheFileToSend = cv.getAsString("link");
					}

					if (!TextUtils.isEmpty(cv.getAsString("source"))) {
						linkOfTheFileToSend = cv.getAsString("source");
					}

					// The send-file row stays in place for the share request, which reuses the
					// same row id and deletes it on completion.
					if (!TextUtils.isEmpty(cv.getAsString("id"))) {
						Bundle extraData = new Bundle(2);
						extraData.putLong(BaseColumns._ID, idSendFileDB);
						extraData.putString("file_id", cv.getAsString("id"));
						startService(ACTION_SHARE_FILE, null, extraData);

						return;
					}
				}
				if (null != linkOfTheFileToSend) {
					Cursor cursor = mContentResolver.query(ProviderConstants.CONTENT_URI_IMDB_SEND_FILE,
							new String[] { "file_name", "buddy", "chat_id", "chat_id_m" }, BaseColumns._ID + " = ?",
							args, null);

					// Column order follows the projection: 0 file_name, 1 buddy, 2 chat_id, 3
					// chat_id_m.
					if (cursor.moveToFirst()) {
						final String buddyCID = cursor.getString(1);
						// Facebook contacts get messages under the Facebook session owner and a
						// Facebook-style JID. Other contacts get the Live owner and a normal JID.
						final boolean fbContact = DbUtils.getInfoFor(buddyCID, true).is_fb_contact;
						final String multiChatId = cursor.getString(3);
						final ContentValues content = new ContentValues(10);
						content.put("incoming", false);
						content.put("in_read", true);
						content.put("out_sent", false);
						content.put("type", XMPPLiveClient.MessageType.chat.ordinal());
						content.put("body", linkOfTheFileToSend);
						content.put("timestamp", System.currentTimeMillis());
						if (fbContact) {
							content.put("owner", SessionStore.getOwner(WlmRestService.this));
						} else {
							content.put("owner", owner);
						}
						// Without a multi-chat id, the single chat_id is used. Avatar uploads
						// store no chat_id, so no message is posted for them.
						if (multiChatId == null) {
							final String chatId = cursor.getString(2);
							// No chat id (an avatar upload) or "-1" means there is no chat to post the link into.
							if (chatId != null && !chatId.equals("-1")) {
								Uri outgoingMessageUri = MessengerProvider.getUriForOutgoingMessage(chatId);

								content.put("chat_id", chatId);
								content.put("buddy", fbContact ? XmppUtils.makeXmppFbJid(buddyCID)
										: XmppUtils.makeXmppJid(buddyCID));

								mContentResolver.insert(outgoingMessageUri, content);
							}
						} else {
							// TextUtils.split takes a regex, so the pipe is escaped. For "12|34",
							// the chat ids are "12" and "34", each paired by index with the buddy
							// at the same position.
							final String[] chatIds = TextUtils.split(multiChatId, "\\|");
							final String[] individualBuddies = DbUtils.parseBuddies(buddyCID);
							// The same ContentValues is reused for each chat, and only chat_id and
							// buddy are replaced between inserts.
							for (int i = 0; i < chatIds.length; i++) {
								final String chatId = chatIds[i];
								final String buddy = individualBuddies[i];
								final Uri outgoingMessageUri = MessengerProvider.getUriForOutgoingMessage(chatId);

								content.put("chat_id", chatId);
								content.put("buddy", fbContact ? XmppUtils.makeXmppFbJid(buddyCID)
										: XmppUtils.makeXmppJid(buddy));

								mContentResolver.insert(outgoingMessageUri, content);
							}
						}
					}
					cursor.close();
				}
			}

			// The row is deleted whether or not a link was found or a message was posted, except
			// on the early return that starts a share.
			if (idSendFileDB > 0) {
				mContentResolver.delete(ProviderConstants.CONTENT_URI_IMDB_SEND_FILE, BaseColumns._ID + " = ?", args);
			}
		}

		@Override
		public void onError(int code, int type, int status) {
			Logging.w("Error:", code, "because of", type, status);
		}

		@Override
		public void onError(int code, int type, int status, ClientProtocolException exception) {
			Logging.w("Error:", code, "because of", type, status);
		}

		// A failed upload-folder creation whose JSON error code is "resource_already_exists" means
		// the folder exists, so it is dropped without logging. Any other error, including an
		// unparseable body, is logged.
		@Override
		public void onError(int code, int type, int status, JSONObject response) {
			switch (code) {
			case R.id.rest_createUploadFolder:
				try {
					final String errorCode = response.getJSONObject("error").getString("code");
					if ("resource_already_exists".equals(errorCode)) {
						// ignore. This folder has already been created
						return;
					}
				} catch (JSONException e) {
					// ignore
				}
				break;
			}

			Logging.w("Error:", code, "because of", type, status);
		}

		// Final error hook per request code. It decides between retrying, notifying, and releasing
		// the pending entry for temporary codes.
		@Override
		public void onPostError(int code, int type, int status) {
			switch (code) {
			case R.id.rest_deleteContact:
				Utils.getMainThreadHandler().post(
						new DisplayToast("Can't delete contact", null, WlmApplication.getInstance()));
				break;
			case R.id.rest_getMyUser:
			case R.id.rest_getUser:
				// Notifies observers of the user table even though nothing changed, so screens
				// waiting on the profile can stop waiting.
				mContentResolver.notifyChange(ProviderConstants.CONTENT_URI_USER, null);
				break;
			case R.id.rest_getMyContactList:
				// Only an HTTP 500 is retried, and each retry goes through the same path again.
				if (HttpStatus.SC_INTERNAL_SERVER_ERROR == status)
					WlmRestClient.getMyContactList(mConnection);
				break;
			case R.id.rest_getMyRootFolderList:
				if (HttpStatus.SC_INTERNAL_SERVER_ERROR == status)
					WlmRestClient.getMyRootFolderList(mConnection);
				break;
			case R.id.rest_createUploadFolder:
				if (HttpStatus.SC_INTERNAL_SERVER_ERROR == status)
					WlmRestClient.createUploadFolder(mConnection);
				break;
			case R.id.rest_CrashReport:
				// Nothing
				break;
			// Temporary codes land here. The maps are checked in the order picture, upload,
			// download, and the entry is removed from whichever holds it.
			default:
				Logging.w("abort loading", code, "because of", type, status);

				final PictureRequestInfo userInfo = mGetUserPictureRequestMap.remove(code);
				if (userInfo != null) {
					// A 403 on an avatar is stored as index 0, the same value used for a
					// default-picture redirect.
					if (status == HttpStatus.SC_FORBIDDEN) {
						ContactDivot.saveAvatar(userInfo.first, 0);
					}
				} else {
					// The upload's timeout message is not cancelled here. When it fires, it finds
					// no map entry and does nothing.
					Long idSendFileObject = mUploadMap.remove(code);

					if (null != idSendFileObject) {
						onFailureFileUploadToSkyDrive(idSendFileObject);
					} else {
						// assuming this is for REST GET
						mGetRequestMap.remove(code);
					}
				}
			}
		}
	};

	/**
	 * Pending file download: first is the source Uri, second is the local destination path.
	 */
	private static class FileRequestInfo extends Pair<Uri, String> {
		FileRequestInfo(Uri downloadFrom, String storeTo) {
			super(downloadFrom, storeTo);
		}
	}

	/**
	 * Pending avatar download: first is the user id, second is the avatar time used for duplicate
	 * detection.
	 */
	private static class PictureRequestInfo extends Pair<String, Long> {
		PictureRequestInfo(String user, long time) {
			super(user, time);
		}
	}

	/**
	 * Check if the update of the contact is from one of our "pending invites" or if it's one of our added contact. In this
	 * case we only need to notify the change to update the name of this contact
	 */
	private static final boolean isSubscriptionContact(final String[] args, ContentValues values) {
		// args are [user id, owner, subscribe ordinal], so the query matches only that user's
		// pending-invitation contact under the current owner.
		final Cursor cursor = WlmApplication.getResolver().query(ProviderConstants.CONTENT_URI_CONTACT,
				new String[] { "user_id" }, "user_id = ? AND ? = owner AND ? = subscription", args, null);

		if (cursor != null) {
			try {
				// Any matching row makes this a pending invitation. The method then returns true
				// even if no name could be derived.
				if (cursor.getCount() > 0) {
					// we have a "pending invitation"

					// find the "name"
					String name;
					if (values.containsKey("name")) {
						name = values.getAsString("name");
					} else {
						name = null;
					}
					// Falls back to the first and last name. With first_name "A" and last_name
					// "B", the name is "A B"; with only one of them, that one alone is used.
					if (TextUtils.isEmpty(name)) {
						// try the FIRST + LAST NAME
						if (values.containsKey("first_name")) {
							name = values.getAsString("first_name");
						}
						if (values.containsKey("last_name")) {
							if (TextUtils.isEmpty(name)) {
								name = values.getAsString("last_name");
							} else {
								name += " " + values.getAsString("last_name");
							}
						}
					}

					// Is there a new name for this "pending invite" ?
					if (!TextUtils.isEmpty(name)) {

						// The caller's ContentValues is emptied and reused for the update, so the
						// caller must not rely on its contents afterwards.
						values.clear();
						values.put("xmpp_name", name);

						WlmApplication.getResolver().update(ProviderConstants.CONTENT_URI_CONTACT_ROSTER,
								values, "user_id = ? AND ? = owner AND ? = subscription", args);

						String xmppFrom = XmppUtils.makeXmppJid(args[0]);
						UIUtils.notifyNewInvitationInStatusBar(xmppFrom, name);
					}
					return true;
				}
			} finally {
				cursor.close();
			}
		}
		return false;
	}

	/**
	 * Handles a failed or timed-out upload. It shows a toast naming the file and the recipients
	 * when both are known, then deletes the send-file row in every case.
	 */
	private void onFailureFileUploadToSkyDrive(long idSendFileDB) {
		final String[] args = { String.valueOf(idSendFileDB) };
		Cursor cursor = mContentResolver.query(ProviderConstants.CONTENT_URI_IMDB_SEND_FILE, new String[] { "file_name", "buddy" },
				BaseColumns._ID + " = ?", args, null);
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					String buddy = cursor.getString(1);
					// Toasts are posted to the main thread because this may run on the connection
					// thread or the handler thread.
					if (!TextUtils.isEmpty(buddy)) {
						String fileName = cursor.getString(0);

						if (!TextUtils.isEmpty(fileName)) {

							buddy = DbUtils.getDisplayNames(buddy);

							// notify user of error
							Utils.getMainThreadHandler().post(
									new DisplayToast(getString(R.string.sendfiles_failed, fileName, buddy), null, this));
						}
					}
				}
			} finally {
				cursor.close();
			}
		}
		// Deleting the row also triggers mFileUploadObserver, which recounts the uploads or
		// removes the foreground notification.
		mContentResolver.delete(ProviderConstants.CONTENT_URI_IMDB_SEND_FILE, BaseColumns._ID + " = ?", args);
	}

	@Override
	public final boolean handleMessage(Message msg) {
		// Only SHUTDOWN and upload-timeout messages are posted to HANDLER; any other `what` is
		// treated as a timeout code.
		switch (msg.what) {
		case SHUTDOWN:
			stopSelf();
			Logging.i("Stop REST Service previously started");
			break;
		default: {
			final int code = msg.what;

			// If the upload already completed or failed, its entry is gone and the timeout does
			// nothing.
			final Long idSendFileObject = mUploadMap.remove(code);
			if (null != idSendFileObject) {
				try {
					// manage timeout
					onFailureFileUploadToSkyDrive(idSendFileObject);
				} catch (Exception e) {
					Logging.printException(e);
				}
			}
		}
		}
		// Returning false is harmless here, since the Handler has no handleMessage override of its
		// own to fall back to.
		return false;
	}

	/**
	 * mIsFinishing is set by the activity-state receiver, and mIsWorking is toggled by the REST
	 * idle and busy observers. Together they decide an early stop.
	 */
	protected boolean mIsFinishing = false;
	protected boolean mIsWorking = false;

	private StickyStateHelper.ActivityState mActivityState;

	private final BroadcastReceiver mActivityStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final StickyStateHelper.ActivityState newState = StickyStateHelper.ActivityState.valueOf(intent);
			// True only on the transition from ACTIVITY_READY to ACTIVITY_NOT_CREATED. Any later
			// state change resets it to false.
			mIsFinishing = mActivityState == StickyStateHelper.ActivityState.ACTIVITY_READY
					&& newState == StickyStateHelper.ActivityState.ACTIVITY_NOT_CREATED;
			mActivityState = newState;

			// If REST is still busy, stopping is deferred until the inactive observer fires.
			if (mIsFinishing && !mIsWorking) {
				stopSelf();
			}
		}
	};

	private ContentResolver mContentResolver;

	/**
	 * Created with mConnection as its Handler, so onChange runs on the connection's thread.
	 */
	private final ContentObserver mRestActiveObserver = new ContentObserver(mConnection) {
		@Override
		public void onChange(boolean selfChange) {
			mIsWorking = true;
		}
	};

	/**
	 * Completes a deferred stop: when the activity has gone and REST reports idle, the service
	 * stops.
	 */
	private final ContentObserver mRestInactiveObserver = new ContentObserver(mConnection) {
		@Override
		public void onChange(boolean selfChange) {
			if (mIsFinishing) {
				stopSelf();
			}
			mIsWorking = false;
		}
	};

	/**
	 * Keeps one foreground notification that sums progress over every row in the send-file table.
	 */
	private final ContentObserver mFileUploadObserver = new ContentObserver(mConnection) {
		PendingIntent contentIntent;
		Notification notification;
		RemoteViews contentView;

		// Builds the notification, its layout and its click intent once, then reuses them for each
		// later update.
		private void init() {
			if (null == notification) {
				contentView = new RemoteViews(getPackageName(), R.layout.notification_upload_progress);
				contentIntent = PendingIntent.getActivity(WlmRestService.this, 0, new Intent(WlmRestService.this,
						FileUploadMonitorActivity.class), 0);

				notification = new Notification(android.R.drawable.stat_sys_upload, null, System.currentTimeMillis());
				notification.tickerText = getString(R.string.sendfiles_notif);
				notification.contentView = contentView;
				notification.contentIntent = contentIntent;
			}
		}

		@Override
		public void onChange(boolean selfChange) {
			// Each row contributes send_state as the uploaded amount and size as the total. With
			// rows (50, 100) and (25, 200), the bar shows 75 of 300.
			final Cursor uploads = mContentResolver.query(ProviderConstants.CONTENT_URI_IMDB_SEND_FILE, new String[] {
					"send_state", "size" }, null, null, null);
			final int count = uploads.getCount();
			if (count != 0) {
				init();

				int totalParts = 0;
				int uploadedParts = 0;
				while (uploads.moveToNext()) {
					final int uploadedPart = uploads.getInt(0);
					uploadedParts += uploadedPart;
					final int sizePart = uploads.getInt(1);
					totalParts += sizePart;
				}
				final String notificationTitle = getResources().getQuantityString(R.plurals.sendfiles_progress, count,
						count)
						+ UIUtils.displaySizeUploaded(uploadedParts, totalParts);
				contentView.setTextViewText(android.R.id.title, notificationTitle);
				// The progress bar is determinate, with its maximum set to the summed sizes.
				contentView.setProgressBar(android.R.id.progress, totalParts, uploadedParts, false);

				// Going to the foreground while uploads exist keeps the service from being killed
				// mid-transfer. Repeated calls update the same notification id.
				startForeground(R.id.notification_uploads, notification);
			} else {
				// With no send-file rows left, foreground state ends and the notification is
				// removed.
				stopForeground(true);
			}
			uploads.close();
		}
	};

	@Override
	public void onDestroy() {
		// Cancels the idle shutdown, closes the connection handler and unregisters every observer
		// and receiver registered in onCreate.
		HANDLER.removeMessages(SHUTDOWN);
		mConnection.quit();
		mContentResolver.unregisterContentObserver(mRestInactiveObserver);
		mContentResolver.unregisterContentObserver(mRestActiveObserver);
		mContentResolver.unregisterContentObserver(mFileUploadObserver);
		unregisterReceiver(mActivityStateReceiver);
	}
}
