package com.callevex.wlm.net.restClient;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import com.callevex.wlm.WlmApplication;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * <h1>Internal representation of a REST-like client</h1>
 * This fetches the request, checks the network connectivity and finally performs the request
 * */
class RawRestClient {
	/**
	 * This is created eagerly when the class loads, so the application instance must already exist
	 * at that point.
	 */
	private static final RawRestClient sInstance = new RawRestClient();
	private final Context mContext;
	private final ConnectivityManager mNetManager;
	
	protected RawRestClient() {
		mContext = WlmApplication.getInstance();
		mNetManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	public final static RawRestClient getInstance() {
		return sInstance;
	}
	
	/**Check network availability*/
	protected boolean isAvailable(HttpConnectionHandler handler, int origin) {
		final NetworkInfo netInfo = mNetManager.getActiveNetworkInfo();
		// No active network is mapped to UNKNOWN, which counts as disconnected.
		final NetworkInfo.State state = (netInfo == null) ? NetworkInfo.State.UNKNOWN : netInfo.getState();
		final boolean connected = state == NetworkInfo.State.CONNECTED;
		if(!connected)//If no connection is available, forward this message to the target handler
			handler.sendMessage(Message.obtain(handler, HttpConnection.CONNECTION_UNAVAILABLE, 0, origin, state));
		// When this is false, the handler has already been sent what=503, arg1=0, arg2=origin and
		// obj=state. Callers only skip the request.
		return connected;
	}
	
	/**Executes a GET request*/
	public void get(final HttpConnection.HttpMethod verb, final int origin,final String path, final HttpConnectionHandler handler) {
		if(isAvailable(handler, origin)) {//if the phone is connected
			HttpConnection conn = new HttpConnection(handler, origin);
			conn.get(verb, path);
		}
	}
	
	/**Execute a POST request*/
	public void post(final HttpConnection.HttpMethod verb, final int origin, final String path, final List<NameValuePair> postParameters, final HttpConnectionHandler handler) {
		if(isAvailable(handler, origin)) {
			final HttpConnection conn = new HttpConnection(handler,origin);
			conn.postJSON(verb,path, postParameters);
		}
	}
	
	/**Executes a PUT request for sending file attachments to the server*/
	public void put(final HttpConnection.HttpMethod verb, final int origin, final String path, final List<NameValuePair> postParameters, final HttpConnectionHandler handler) {
		if(isAvailable(handler, origin)) {
			final HttpConnection conn = new HttpConnection(handler,origin);//to track the source action
			String rowId = null;
			String filePath = null;
			//store all data needed to send a file: row ID and file URI
			for(NameValuePair pair : postParameters) {
				// Names other than "_id" and "file_uri" are ignored, and for duplicates the last
				// pair wins.
				if("_id".equals(pair.getName()))
					rowId = pair.getValue();
				else if("file_uri".equals(pair.getName()))
					filePath = pair.getValue();
			}
			// Without "file_uri", nothing is sent and the handler gets no message. rowId may still
			// be null here.
			if(filePath != null)
				conn.put(path, filePath, rowId);
		}
	}
	
	/**Executes HEAD requests**/
	public void head(final int origin,final String path, final HttpConnectionHandler handler) {
		if(isAvailable(handler, origin)) {
			HttpConnection conn = new HttpConnection(handler,origin);//to track the source action
			conn.head(path);
		}
	}
}
