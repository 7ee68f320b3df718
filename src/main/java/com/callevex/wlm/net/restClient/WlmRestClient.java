/*
 * Turns requests for contacts, albums, files, calendars, events and the signed-in user into paths
 * relative to REST_API, and sends most of them through callLiveApi. callLiveApi adds the OAuth
 * access token and hands the URL to the shared RawRestClient instance according to the HTTP verb.
 * Results reach the caller through connectionHandler under the integer code that names the
 * request. When no valid token is available, the request is parked in the Holder queue and
 * replayed by processOnHoldRequests. Upload targets are chosen from folder and album rows read
 * through the content resolver. Crash reports and absolute-URL binary fetches skip callLiveApi and
 * carry no token.
 */
package com.callevex.wlm.net.restClient;

import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.data.provider.ProviderConstants;
import com.callevex.wlm.net.restClient.HttpConnection.HttpMethod;
import com.callevex.wlm.net.session.AccessToken;
import com.callevex.wlm.net.session.OAuthSessionManager;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.PreferencesManager;
import com.callevex.wlm.utilities.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class WlmRestClient extends RawRestClient {

	/**
	 * Storage root segment placed after "me"; the path constants below start with a slash, so "me"
	 * + "/skydrive" + "/files" concatenates to "me/skydrive/files".
	 */
	private static final String	REST_PATH_ROOT			= "/skydrive";

	private static final String	REST_PATH_PICTURES_FOLDER	= "/my_photos";
	private static final String	REST_PATH_DOCUMENTS_FOLDER	= "/my_documents";
	@SuppressWarnings("unused")
	private static final String	REST_PATH_PUBLIC_FOLDER	= "/public_documents";
	private static final String	REST_PATH_CAMERA_ROLL_FOLDER	= "/camera_roll";

	private static final String	REST_PATH_ALBUMLIST		= "/albums";
	private static final String	REST_PATH_FILELIST		= "/files";
	private static final String	REST_PATH_PHOTOLIST		= "/photos";
	private static final String	REST_PATH_TAGLIST		= "/tags";
	private static final String	REST_PATH_CALENDARSLIST	= "/calendars";
	private static final String	REST_PATH_EVENTLIST		= "/events";
	@SuppressWarnings("unused")
	private static final String	REST_PATH_VIDEOLIST		= "/videos";
	@SuppressWarnings("unused")
	private static final String	REST_PATH_COMMENTLIST		= "/comments";
	private static final String	REST_PATH_CONTACTLIST		= "/contacts";
	private static final String	REST_PATH_FRIENDLIST		= "/friends";
	private static final String	REST_PATH_USERPICT		= "/picture";
	private static final String	REST_PATH_USERVID		= "/video";
	@SuppressWarnings("unused")
	private static final String	REST_PATH_FEED			= "/share";

	/**
	 * These options are concatenated into path strings rather than added as query parameters;
	 * getPhotoThumbnail uses the begin, type and thumbnail pieces.
	 */
	private static final String	REST_OPTION_BEGIN		= "?";
	@SuppressWarnings("unused")
	private static final String	REST_OPTION_CONCAT		= "&";
	private static final String	REST_OPTION_TYPE		= "type=";
	private static final String	REST_OPTION_THUMBNAIL		= "thumbnail";
	private static final String	REST_OPTION_SMALL		= "small";
	private static final String	REST_OPTION_NORMAL		= "normal";
	private static final String	REST_OPTION_LIMIT			= "limit=";
	private static final String	REST_OPTION_OFFSET		= "offset=";
	private static final String	REST_OPTION_ALBUM		= "album";
	private static final String	REST_OPTION_FULL		= "full";
	/**
	 * Has no leading slash because it starts a relative path; joined with the slash-prefixed
	 * constants it forms paths such as "me/contacts".
	 */
	private static final String	REST_PATH_ME			= "me";

	/**
	 * Query parameter name under which callLiveApi attaches the token for every verb it sends.
	 */
	private static final String PARAM_TOKEN = "access_token";

	/**
	 * Serve as content-provider column names in the folder searches; name is also the request
	 * field when a folder is created.
	 */
	private static final String INSTALL_OPTION_ID	= "id";
	private static final String INSTALL_OPTION_NAME	= "name";

	/**
	 * The same name is used both to create the folder and to find it again in the local tables, so
	 * the two must stay equal.
	 */
	private static final String REST_UPLOAD_FOLDER	= "MessengerPlay";

	/**
	 * Base of every callLiveApi request; crash reports are posted to REST_CRASH_API instead.
	 */
	public static final Uri REST_API = Uri.parse("https://apis.live.net/v5.0");
    public static final Uri REST_CRASH_API = Uri.parse("https://www.crashreports.example/log/");

	/**
	 * Upper-cased so they can be compared with UPPER(shared_with_access) in searchPublicFolder
	 * whatever case is stored.
	 */
	private static final String PUBLIC_ACCESS_FOLDER = "public".toUpperCase();
	private static final String EVERYONE_ACCESS_FOLDER = "everyone".toUpperCase();


	/**
	 * Asks for the root file list limited by the "folders" and "albums" filter names, answered
	 * under rest_getMyRootFolderList.
	 */
	public static final void getMyRootFolderList(HttpConnectionHandler connectionHandler) {
		getMyRootFolderWithFilter(R.id.rest_getMyRootFolderList, new String[] { "folders", "albums", },
				connectionHandler);
	}

	/**
	 * The destination is the given folderId if it is non-empty, else a folder found locally in
	 * non-strict mode, else the root "me/skydrive". The file_uri, _id and shared_with pairs do not
	 * go into the URL: callLiveApi passes them to put unchanged.
	 */
	public static final void uploadFileOnSkydrive(int code, String fileUri, String folderId, String fileName, long rowId,
			HttpConnectionHandler connectionHandler) {

		// The initial capacity of 2 is exceeded by the shared_with pair added later; the list
		// simply grows.
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
		nvp.add(new BasicNameValuePair("file_uri", fileUri));
		nvp.add(new BasicNameValuePair("_id", String.valueOf(rowId)));

		StringBuffer urlToSend = new StringBuffer(150);

		if (!TextUtils.isEmpty(folderId)) {
			urlToSend.append('/').append(folderId);
		} else {
			// When nothing is found locally, this call also starts a remote create of the upload
			// folder and returns null, so this upload still falls back to the root. Only a later
			// local search can return the new folder.
			String uploadFolderId = CheckOrCreateUploadFolder(connectionHandler, false);
			if (!TextUtils.isEmpty(uploadFolderId)) {
				urlToSend.append('/').append(uploadFolderId);
			} else {
				urlToSend.append(REST_PATH_ME).append(REST_PATH_ROOT);
			}
		}

		// Example: folderId "folder.abc" and fileName "a.jpg" give "/folder.abc/files/a.jpg"; the
		// root case gives "me/skydrive/files/a.jpg".
		urlToSend.append(REST_PATH_FILELIST).append('/').append(fileName);
		nvp.add(new BasicNameValuePair("shared_with", "{\"access\": \"People with a link\"}"));
		callLiveApi(code, HttpConnection.HttpMethod.PUT, urlToSend.toString(),
				 nvp, connectionHandler);
	}

	/**
	 * Requests the shared read link of fileId as a plain GET with no parameters; fileId must not
	 * be null because concat is called on it.
	 */
	public static final void shareFileOnSkydrive(int code, String fileId, long rowId,
			HttpConnectionHandler connectionHandler) {
		callLiveApi(code, HttpConnection.HttpMethod.GET, fileId.concat("/shared_read_link"),
				null, connectionHandler);
	}

	/**
	 * Upload the Play avatar file to the root files of my Skydrive.
	 * @param code
	 * @param fileUri
	 * @param rowId
	 * @param connectionHandler
	 */
	public static void uploadAvatar(int code, String fileUri, long rowId, HttpConnectionHandler connectionHandler) {
		// Unlike uploadFileOnSkydrive, this always targets the root files path with the fixed name
		// avatar.png and sends no shared_with pair.
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
		nvp.add(new BasicNameValuePair("file_uri", fileUri));
		nvp.add(new BasicNameValuePair("_id", String.valueOf(rowId)));

		StringBuffer urlToSend = new StringBuffer(150);

		urlToSend.append(REST_PATH_ME).append(REST_PATH_ROOT).append(REST_PATH_FILELIST).append('/')
				.append("avatar.png");

		callLiveApi(code, HttpConnection.HttpMethod.PUT, urlToSend.toString(),
				 nvp, connectionHandler);
	}

	/**
	 * Check if the Upload folder exists and create it if it does not.<br>
	 * If not strict mode, also look for a public documents or everyone shared folder.
	 * @param connectionHandler
	 * @param strict : true = look only for upload folder
	 * @return the folder id if one was found, null otherwise.
	 */
	public static final String CheckOrCreateUploadFolder(HttpConnectionHandler connectionHandler, boolean strict) {
		// In non-strict mode the id returned may belong to a public or everyone-shared folder
		// rather than the upload folder.
		String folder = getMySharedUploadFolder(strict);

		// The create request is only started here; its answer arrives through connectionHandler
		// under rest_createUploadFolder. Null is therefore returned and callers must fall back on
		// another target.
		if ( TextUtils.isEmpty(folder)){
			createUploadFolder(connectionHandler);
			folder = null;
		}
		return folder;
	}

	public static void createUploadFolder(HttpConnectionHandler connectionHandler) {
		createFolder(R.id.rest_createUploadFolder, REST_UPLOAD_FOLDER, connectionHandler);
	}

	public static void updateMoodToREST(String mood, HttpConnectionHandler connectionHandler) {
		List<NameValuePair> params = new ArrayList<NameValuePair>(2);
		params.add(new BasicNameValuePair("message", mood));

        // Posts the mood as "message" to "me/share"; the token travels in the query and the
        // message in the parameters given to post.
        String url = new StringBuffer(REST_PATH_ME).append(REST_PATH_FEED).toString();

        callLiveApi(R.id.rest_updateMood, HttpConnection.HttpMethod.POST, url, params, connectionHandler);
	}
	/**
	 * Each filter name is prefixed with a comma, and the leading comma is stripped afterwards.
	 */
	public static final void getMyRootFolderWithFilter(int code, String[] filterField, HttpConnectionHandler connectionHandler) {
		StringBuffer urlToSend = new StringBuffer(REST_PATH_ME).append(REST_PATH_ROOT).append(REST_PATH_FILELIST);
		StringBuffer filter = new StringBuffer(30);
		for (String f : filterField) {
			filter.append(",").append(f);
		}

		List<NameValuePair> nvp = new ArrayList<NameValuePair>(1);
		String finalfilter = filter.toString();

		// Example: {"folders","albums"} builds ",folders,albums" and sends "folders,albums". An
		// empty array gives "" and a single empty name gives ","; in both cases no filter pair is
		// added and the unfiltered list is requested.
		if (finalfilter.length() > 1) {
			finalfilter = finalfilter.substring(1);
			nvp.add(new BasicNameValuePair("filter", finalfilter));
		}

		callLiveApi(code, HttpConnection.HttpMethod.GET, urlToSend.toString(), nvp, connectionHandler);
	}

    public static void getUserContactList(HttpConnectionHandler connectionHandler, String UserID) {
        getList(R.id.rest_getUserContactList, UserID, REST_PATH_CONTACTLIST, connectionHandler);
    }

	public static void getMyContactList(HttpConnectionHandler connectionHandler) {
		getList(R.id.rest_getMyContactList, REST_PATH_ME, REST_PATH_CONTACTLIST, connectionHandler);
	}

    /**
     * Posts first_name and last_name to "me/contacts"; the token goes into the query.
     */
    public static final void createContact(String firstName, String lastName, HttpConnectionHandler connectionHandler) {
        List<NameValuePair> nvp = new ArrayList<NameValuePair>(2);
        nvp.add(new BasicNameValuePair("first_name", firstName));
        nvp.add(new BasicNameValuePair("last_name", lastName));
        String restPath = REST_PATH_ME.concat(REST_PATH_CONTACTLIST);
        callLiveApi(R.id.rest_createContact, HttpConnection.HttpMethod.POST, restPath, nvp, connectionHandler);
    }


	/**
	 * The id alone forms the path; callLiveApi splits it on slashes into segments.
	 */
	public static void getContact(HttpConnectionHandler connectionHandler, String ContactID) {
		callLiveApi(R.id.rest_getContact, HttpConnection.HttpMethod.GET, ContactID, null, connectionHandler);
	}

	public static void getMyFriendList(HttpConnectionHandler connectionHandler) {
		getList(R.id.rest_getMyFriendList, REST_PATH_ME, REST_PATH_FRIENDLIST, connectionHandler);
	}

    public static void getUserFriendList(HttpConnectionHandler connectionHandler, String UserID) {
        getList(R.id.rest_getUserFriendList, UserID, REST_PATH_FRIENDLIST, connectionHandler);
    }

	public static final void getMyAlbumsList(HttpConnectionHandler connectionHandler) {
		getList(R.id.rest_getMyAlbumsList, REST_PATH_ME, REST_PATH_ALBUMLIST, connectionHandler);
	}

	/**
	 * "me" as the path head selects the signed-in user; getUserPicture builds "<id>/picture" the
	 * same way.
	 */
	public static void getMyPicture(HttpConnectionHandler connectionHandler, int code) {
		getUserPicture(connectionHandler, code, REST_PATH_ME);
	}

    public static void getUserPicture(HttpConnectionHandler connectionHandler, int code, String UserID) {
        // A binary GET of "<UserID>/picture"; the caller supplies the code so that several picture
        // requests can be told apart in the handler.
        callLiveApi(code, HttpConnection.HttpMethod.GET_BINARY, UserID.concat(REST_PATH_USERPICT), null, connectionHandler);
    }

	/**
	 * Sends avatarUrl to the shared instance directly: no access token and no hold queue, so the
	 * URL must be complete by itself.
	 */
	public static final void getUserFacebookPicture(HttpConnectionHandler connectionHandler, int code, String avatarUrl) {
        getInstance().get(HttpConnection.HttpMethod.GET_BINARY, code, avatarUrl, connectionHandler);
	}

	public static void getUserAlbumsList(HttpConnectionHandler connectionHandler, String UserID) {
		getList(R.id.rest_getUserAlbumsList, UserID, REST_PATH_ALBUMLIST, connectionHandler);
	}

	public static void getAlbum(HttpConnectionHandler connectionHandler, String AlbumID) {
		callLiveApi(R.id.rest_getAlbum, HttpConnection.HttpMethod.GET, AlbumID, null, connectionHandler);
	}

	public static void getAlbumPhotosList(HttpConnectionHandler connectionHandler, String AlbumID) {
		getList(R.id.rest_getAlbumPhotosList, AlbumID, REST_PATH_PHOTOLIST, connectionHandler);
	}

	public static void getAlbumVideosList(HttpConnectionHandler connectionHandler, String AlbumID) {
		getList(R.id.rest_getAlbumVideosList, AlbumID, REST_PATH_VIDEOLIST, connectionHandler);
	}

	public static void getPhotoTagsList(HttpConnectionHandler connectionHandler, String PhotoID) {
		getList(R.id.rest_getPhotoTagsList, PhotoID, REST_PATH_TAGLIST, connectionHandler);
	}

	public static void getMyCalendarsList(HttpConnectionHandler connectionHandler) {
		getList(R.id.rest_getMyCalendarsList, REST_PATH_ME, REST_PATH_CALENDARSLIST, connectionHandler);
	}

	public static void getUserCalendarsList(HttpConnectionHandler connectionHandler, String UserID) {
		getList(R.id.rest_getUserCalendarsList, UserID, REST_PATH_CALENDARSLIST, connectionHandler);
	}

	public static void getCalendar(HttpConnectionHandler connectionHandler, String CalendarID) {
		callLiveApi(R.id.rest_getCalendar, HttpConnection.HttpMethod.GET, CalendarID, null, connectionHandler);
	}

	public static void getPhotoCommentsList(HttpConnectionHandler connectionHandler, String PhotoID) {
		getList(R.id.rest_getPhotoCommentsList, PhotoID, REST_PATH_COMMENTLIST, connectionHandler);
	}

	public static void getPhotoObject(HttpConnectionHandler connectionHandler, String PhotoID) {
		callLiveApi(R.id.rest_getPhotoObject, HttpConnection.HttpMethod.GET, PhotoID, null, connectionHandler);
	}

	public static final void getPhotoThumbnail(HttpConnectionHandler connectionHandler, String PhotoID) {
		// The thumbnail option rides inside the path string given to callLiveApi, not in its
		// parameter list.
		callLiveApi(R.id.rest_getPhotoThumbnail, HttpConnection.HttpMethod.GET_BINARY, PhotoID.concat(REST_PATH_USERPICT).concat(REST_OPTION_BEGIN).concat(REST_OPTION_TYPE)
				.concat(REST_OPTION_THUMBNAIL), null, connectionHandler);
	}

	public static void getVideoCommentsList(HttpConnectionHandler connectionHandler, String VideoID) {
		getList(R.id.rest_getVideoCommentsList, VideoID, REST_PATH_COMMENTLIST, connectionHandler);
	}

	public static void getVideoObject(HttpConnectionHandler connectionHandler, String VideoID) {
		callLiveApi(R.id.rest_getVideoObject, HttpConnection.HttpMethod.GET, VideoID, null, connectionHandler);
	}

	public static void getVideoContent(HttpConnectionHandler connectionHandler, String VideoID) {
		callLiveApi(R.id.rest_getVideoContent, HttpConnection.HttpMethod.GET_BINARY, VideoID.concat(REST_PATH_USERVID), null, connectionHandler);
	}

	public static void getMyEventsList(HttpConnectionHandler connectionHandler) {
		getList(R.id.rest_getMyEventsList, REST_PATH_ME, REST_PATH_EVENTLIST, connectionHandler);
	}

	public static void getUserEventsList(HttpConnectionHandler connectionHandler, String UserID) {
		getList(R.id.rest_getUserEventsList, UserID, REST_PATH_EVENTLIST, connectionHandler);
	}

	public static void getFolderFilesList(HttpConnectionHandler connectionHandler, String FolderID) {
		getList(R.id.rest_getFolderFilesList, FolderID, REST_PATH_FILELIST, connectionHandler);
	}

	public static void getAlbumFilesList(HttpConnectionHandler connectionHandler, String AlbumID) {
		getList(R.id.rest_getAlbumFilesList, AlbumID, REST_PATH_FILELIST, connectionHandler);
	}

	public static void getFile(HttpConnectionHandler connectionHandler, String FileID) {
		callLiveApi(R.id.rest_getFile, HttpConnection.HttpMethod.GET, FileID, null, connectionHandler);
	}

	/**
	 * Like getUserFacebookPicture, this fetches an absolute URI as binary, without a token and
	 * without queueing.
	 */
	public static void getFile(int code, Uri uri, HttpConnectionHandler connectionHandler) {
		getInstance().get(HttpConnection.HttpMethod.GET_BINARY, code, uri.toString(), connectionHandler);
	}

	public static void getFolder(HttpConnectionHandler connectionHandler, String FolderID) {
		callLiveApi(R.id.rest_getFolder, HttpConnection.HttpMethod.GET, FolderID, null, connectionHandler);
	}

	public static void getMyUser(HttpConnectionHandler connectionHandler) {
		callLiveApi(R.id.rest_getMyUser, HttpConnection.HttpMethod.GET, REST_PATH_ME, null, connectionHandler);
	}


	/**
	 * Joins an id and a slash-prefixed type, e.g. "me" + "/friends" = "me/friends"; forUser must
	 * not be null because concat is called on it.
	 */
	private static void getList(int code, String forUser, String ofType, HttpConnectionHandler connectionHandler) {
		callLiveApi(code, HttpConnection.HttpMethod.GET, forUser.concat(ofType), null, connectionHandler);
	}

	public static void getUser(HttpConnectionHandler connectionHandler, String UserID) {
		callLiveApi(R.id.rest_getUser, HttpConnection.HttpMethod.GET, UserID, null, connectionHandler);
	}

	/**
	 * Folders are always created under "me/skydrive"; the folder name goes in the POST parameters.
	 */
	public static final void createFolder(int code, String folderName, HttpConnectionHandler connectionHandler) {
		List<NameValuePair> nvp = new ArrayList<NameValuePair>(1);
		nvp.add(new BasicNameValuePair(INSTALL_OPTION_NAME, folderName));
        String restPath = REST_PATH_ME.concat(REST_PATH_ROOT);
        callLiveApi(code, HttpConnection.HttpMethod.POST, restPath, nvp, connectionHandler);
	}

	/**
	 * A missing or expired token stores the whole call in Holder, and processOnHoldRequests sends
	 * it later. Nothing reaches connectionHandler on that path. Otherwise the path is turned into
	 * segments and the request is routed by verb.
	 */
	private static void callLiveApi(int code, HttpMethod verb, String restPath, List<NameValuePair> parameters,
			HttpConnectionHandler connectionHandler) {

		AccessToken accessToken = OAuthSessionManager.getAccessToken(false);
		if (accessToken == null  || accessToken.isExpired()) {
			Logging.w("Can't make REST request now: putting on hold");
			new Holder(code, verb, restPath, parameters, connectionHandler).enqueue();
		} else {
			Uri.Builder uri = REST_API.buildUpon();

			// Each slash-separated piece becomes one path segment, so "me/skydrive/files" becomes
			// .../v5.0/me/skydrive/files. A null path yields one empty segment.
			String segments[];
			if (restPath == null) {
				segments = new String[] { "" };
			} else {
				segments = restPath.split("/");
			}
			for (int s = 0; s < segments.length; ++s) {
				uri.appendPath(segments[s]);
			}

			switch (verb) {
			// Verbs not listed below are dropped silently, with no callback.
			default: {
				return;
			}
			case PUT: {
				// For PUT only the token is put into the query; the parameters go to put together
				// with the URL.
				Logging.w(verb, code, uri, parameters);
				uri.appendQueryParameter(PARAM_TOKEN, accessToken.getToken());
				getInstance().put(verb, code, uri.toString(), parameters, connectionHandler);
				return;
			}
			case GET:
			case GET_BINARY:
			case HEAD:
			case DELETE:
				// For read-style verbs every parameter becomes a query parameter ahead of the
				// token, e.g. ...?filter=folders,albums&access_token=...
				if (parameters != null) {
					for (NameValuePair nvPair : parameters) {
						uri.appendQueryParameter(nvPair.getName(), nvPair.getValue());
					}
				}
				uri.appendQueryParameter(PARAM_TOKEN, accessToken.getToken());
				getInstance().get(verb, code, uri.toString(), connectionHandler);
				return;
			case POST_DELAYED:
			case POST:
				// For POST the token also goes into the query, while the parameters are handed to
				// post separately.
				uri.appendQueryParameter(PARAM_TOKEN, accessToken.getToken());
				getInstance().post(verb, code, uri.toString(), parameters, connectionHandler);
				return;
			}
		}
	}


	/**
	 * Search order: the upload folder among folders, then among albums; only when strict is false,
	 * a public or everyone folder among folders, then among albums. The first non-empty id wins. A
	 * null owner returns null without any query.
	 */
	public static String getMySharedUploadFolder(boolean strict) {
		String ret = null;

		String owner = OAuthSessionManager.getOwner();
		if (owner != null) {
			String folderid = searchUploadFolder(owner, ProviderConstants.CONTENT_URI_FOLDER);

			if ( !TextUtils.isEmpty(folderid)){
				ret = folderid;
			} else {
				folderid = searchUploadFolder(owner, ProviderConstants.CONTENT_URI_ALBUM);
				if ( !TextUtils.isEmpty(folderid)){
					ret = folderid;
				} else if ( !strict ){
					folderid = searchPublicFolder(owner, ProviderConstants.CONTENT_URI_FOLDER);
					if ( !TextUtils.isEmpty(folderid)){
						ret = folderid;
					} else {
						folderid = searchPublicFolder(owner, ProviderConstants.CONTENT_URI_ALBUM);
						if ( !TextUtils.isEmpty(folderid)){
							ret = folderid;
						}
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Matches rows named REST_UPLOAD_FOLDER whose owner column equals the bound owner value. It
	 * returns the id column of the first row, or null when there are none, and closes the cursor
	 * on both paths.
	 */
	public static String searchUploadFolder(String owner, Uri contentUri) {
		Cursor myfolders = WlmApplication.getResolver().query(contentUri,
				new String[] { INSTALL_OPTION_ID, INSTALL_OPTION_NAME, "upload_location" },
				INSTALL_OPTION_NAME + " = ? AND ? = owner", new String[] { REST_UPLOAD_FOLDER, owner },
				null);

		String folderid = null;
		if (myfolders.moveToFirst()) {
			folderid = myfolders.getString(0);
		}
		myfolders.close();
		return folderid;
	}

	/**
	 * Matches shared_with_access against PUBLIC or EVERYONE without regard to case, for the given
	 * owner. It returns the first row's id and logs that row's name and upload_location.
	 */
	public static String searchPublicFolder(String owner, Uri contentUri) {
		Cursor myfolders = WlmApplication.getResolver().query(contentUri,
				new String[] { INSTALL_OPTION_ID, INSTALL_OPTION_NAME, "upload_location" },
				"(UPPER(shared_with_access) = ? OR UPPER(shared_with_access) = ?) AND owner = ?", new String[] {  PUBLIC_ACCESS_FOLDER, EVERYONE_ACCESS_FOLDER, owner },
				null);

		String folderid = null;
		if (myfolders.moveToFirst()) {
			folderid = myfolders.getString(0);
			Logging.i("getMySharedUploadFolder found",folderid,myfolders.getString(1),myfolders.getString(2));
		}
		myfolders.close();
		return folderid;
	}

	/**
	 * Make REST call with queued requests.
	 */
	public static void processOnHoldRequests() {
		Holder.dequeue();
	}

	/**
	 * A snapshot of one callLiveApi call, kept while no valid token exists; the static ON_HOLD
	 * list shared by all requests holds these snapshots.
	 */
	private static class Holder {
		private final int code;
		private final HttpMethod verb;
		private final String restPath;
		private final HttpConnectionHandler connectionHandler;
		private final List<NameValuePair> parameters;

		public Holder(int code, HttpMethod verb, String restPath, List<NameValuePair> parameters,
				HttpConnectionHandler connectionHandler) {
			// All fields are final, so a queued request is replayed with exactly the arguments it
			// was created with.
			super();
			this.code = code;
			this.verb = verb;
			this.restPath = restPath;
			this.parameters = parameters;
			this.connectionHandler = connectionHandler;
		}

		/**
		 * connectionHandler is not compared, so a second request that differs only in its handler
		 * counts as a duplicate; enqueue drops it and that handler gets no callback.
		 */
		@Override
		public final boolean equals(Object obj) {
			boolean ret = true;
			if (this != obj) {
				if (obj instanceof Holder) {
					Holder that = (Holder) obj;
					if (that.code != this.code || !equals(that.verb, this.verb) || !TextUtils.equals(that.restPath, this.restPath)
							|| !equals(that.parameters, this.parameters)) {
						ret = false;
					}
				} else {
					ret = false;
				}
			}
			return ret;
		}

		/**
		 * Equality that tolerates null: two nulls match, and a single null never matches.
		 */
		private static boolean equals(Object first, Object second) {
			boolean ret = false;
			if (first == null) {
				if (second == null) {
					ret = true;
				}
			} else if (second != null) {
				ret = first.equals(second);
			}
			return ret;
		}


		/**
		 * Guarded by synchronizing on the list itself in both enqueue and dequeue.
		 */
		private static final ArrayList<Holder> ON_HOLD = new ArrayList<Holder>();
		public void enqueue() {
			// Duplicates are dropped so repeated attempts while the token is missing cause a
			// single replay. The same lock as dequeue's guards the shared queue.
			synchronized (ON_HOLD) {
				if (!ON_HOLD.contains(this)) {
					ON_HOLD.add(this);
				}
			}
		}

		/**
		 * Drains the queue newest first while holding the lock. If the token is still invalid,
		 * callLiveApi enqueues the request again at the end of the list; the lock is reentrant, so
		 * this does not block. Because the loop only moves to lower indices, those re-added
		 * entries wait for the next call instead of looping forever.
		 */
		public static void dequeue() {
			Holder current;
			int size;
			synchronized (ON_HOLD) {
				size = ON_HOLD.size();
				if (size > 0) {
					Logging.i("Processing", size, "pending REST calls");
					for (int i = size - 1; i >= 0; --i) {
						current = ON_HOLD.remove(i);
						if (current != null) {
							callLiveApi(current.code, current.verb, current.restPath, current.parameters, current.connectionHandler);
						}
					}
				}
			}
		}
	};

    /**
     * Bundle entries come first, each value turned into text by String.valueOf, so a null value is
     * sent as "null". The device, user, OS level, build, IP, locale and settings fields follow
     * under the KEY_ names; if the Bundle already holds one of those names, both pairs are sent.
     */
    public static void reportCrash(Bundle values, HttpConnectionHandler connectionHandler) {
            {
                    ArrayList<NameValuePair> nvp = new ArrayList<NameValuePair>(20);
                    for(String key : values.keySet()) {
                            nvp.add(new BasicNameValuePair(key, String.valueOf(values.get(key))));
                    }

                    Resources res =  WlmApplication.getInstance().getResources();
                    // Country and language come from the locale of the current resource
                    // configuration, not from the request.
                    Locale locale = res.getConfiguration().locale;

                    nvp.add(new BasicNameValuePair(KEY_DEVICE_ID, PreferencesManager.getUniqueUID()));
                    nvp.add(new BasicNameValuePair(KEY_USER_ID, OAuthSessionManager.getMyUserId()));
                    nvp.add(new BasicNameValuePair(KEY_OS, String.valueOf( android.os.Build.VERSION.SDK_INT )));
                    nvp.add(new BasicNameValuePair(KEY_BUILD , Utils.getApplicationFullVersion()));
                    nvp.add(new BasicNameValuePair(KEY_IP, Utils.getLocalIpAddress()));
                    nvp.add(new BasicNameValuePair(KEY_COUNTRY, locale.getCountry()));
                    nvp.add(new BasicNameValuePair(KEY_LANGUAGE, locale.getLanguage()));
                    nvp.add(new BasicNameValuePair(KEY_SETTINGS, PreferencesManager.dump()));
                    callErrorReportApi(R.id.rest_CrashReport, HttpConnection.HttpMethod.POST,  nvp, connectionHandler);
            }

    }

    /**
     * Posts to the fixed REST_CRASH_API with no access token and no hold queue; any verb other
     * than POST or POST_DELAYED sends nothing.
     */
    private static void callErrorReportApi(int code, HttpMethod verb, ArrayList<NameValuePair> parameters,
                    HttpConnectionHandler connectionHandler) {

            switch (verb) {
                    default: {
                            return;
                    }
                    case POST_DELAYED:
                    case POST:
                            getInstance().post(verb, code, REST_CRASH_API.toString(), parameters, connectionHandler);
                            return;
            }

    }

    /**
     * Field names of the pairs that reportCrash adds after the Bundle entries.
     */
    public static final String KEY_IP = "IP";
    public static final String KEY_BUILD = "BuildNumber";
    public static final String KEY_OS = "OS";
    public static final String KEY_USER_ID = "UserID";
    public static final String KEY_DEVICE_ID = "MobileID";
    public static final String KEY_COUNTRY = "Country";
    public static final String KEY_LANGUAGE = "Language";
    public static final String KEY_SETTINGS = "Setting";

}
