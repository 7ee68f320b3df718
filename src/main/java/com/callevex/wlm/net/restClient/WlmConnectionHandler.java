package com.callevex.wlm.net.restClient;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.Utils;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract class that allow to receive responses from REST-likely server
 * */

abstract class WlmConnectionHandler extends HttpConnectionHandler {
	/**
	 * This is one background thread shared by every instance. It is started by the first
	 * constructor and again after quit().
	 */
	private static HandlerThread thread = null;
	
	/**Get from the static variable $thread a looper or create a new one*/
	private static Looper obtainLooper() {
		if(thread == null) {
			thread = new HandlerThread(WlmConnectionHandler.class.getName(), Process.THREAD_PRIORITY_BACKGROUND);
			thread.start();
		}
		return thread.getLooper();
	}
	
	public WlmConnectionHandler() {
		super(obtainLooper());
	}
	
	/**
	 * This stops the shared looper for every handler bound to it. Clearing thread lets the next
	 * constructor start a fresh one.
	 */
	public void quit() {
		getLooper().quit();
		thread = null;
	}

	@Override
	public void onError(final int origin ,final int errorCode, final int statusCode, final JSONObject errorObj) {
		// A JSONException while parsing falls through to the report below, like an undispatched
		// error.
		try {
			final WlmRestError restError = new WlmRestError(errorObj);
			final boolean dispatched = restError.dispatchErrorAction();
			if(dispatched)
				return;
		}
		catch(JSONException ex) { Logging.printException(ex); }
		//if the error couldn't be dispatched, let the exception handler create and dump an issue report
		Utils.dumpExceptionFile(Thread.currentThread(), new WlmRestException(statusCode, errorObj), "REST");
		Utils.sendCrashReportIfNeeded();
	}
	
	/***
	 * Wrapper class for exceptions generated directly from HTTP Requests/Responses. 
	 * These may indicate an application mis-behaviour or an unusual server-side condition.
	 * **/
	private static class WlmRestException extends HttpException {
		private static final long serialVersionUID = 3505409285675042839L;
		WlmRestException(int statusCode, JSONObject errorObject) {
			// A null errorObject is written as "<null>" so the message never fails to build.
			super("Received error from REST server with status " + statusCode + " and content: " + (errorObject == null ? "<null>" : errorObject.toString()));
		}
	}
	
}
