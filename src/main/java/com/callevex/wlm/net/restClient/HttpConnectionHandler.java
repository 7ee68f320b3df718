package com.callevex.wlm.net.restClient;

import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.callevex.wlm.utilities.Logging;

import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.BufferedHttpEntity;
import org.json.JSONObject;

/**
 * Registers handler to handle all events to/from the connection worker thread
 * so we can safely update the UI from it.
 */
public abstract class HttpConnectionHandler extends Handler {
    /**
     * Delivers notifications on the main thread
     */
    protected HttpConnectionHandler() {
        // Callbacks run on the main thread, so they must not block.
        super(Looper.getMainLooper());
    }

    /**
     * Specify a thread on which the message notifications should happen
     * @param looper looper of that thread
     */
    protected HttpConnectionHandler(Looper looper) {
        super(looper);
    }

    /**
     * This gets called on every message that is received
     *
     * @param message progress message sent by {@link HttpConnection}
     */
    public final void handleMessage(Message message) {
        // what holds the CONNECTION_* stage, arg2 holds the tracking code from the constructor,
        // and arg1 holds the HTTP status or 0.
        switch (message.what) {
            case HttpConnection.CONNECTION_START:
                onStart(message.arg2);
                break;
            case HttpConnection.CONNECTION_HEADERS:
                onHeaders(message.arg2, (HttpResponse) message.obj);
                break;
            case HttpConnection.CONNECTION_SUCCESS:
                // A null object counts as JSON success, which is how a successful HEAD arrives, as
                // onSuccess(code, null).
                if (null == message.obj || (message.obj instanceof JSONObject)) {
                    onSuccess(message.arg2, (JSONObject) message.obj);
                } else if (message.obj instanceof BufferedHttpEntity) {
                    onSuccess(message.arg2, (BufferedHttpEntity) message.obj);
                } else if (message.obj instanceof String) {
                    onSuccess(message.arg2, (String) message.obj);
                } else {
                    Logging.e(message, ":\nNot implemented:", message.obj.getClass()
                            .getSimpleName());
                }
                break;
            case HttpConnection.CONNECTION_CREATED:
                onCreated(message.arg2, (HttpConnection) message.obj);
                break;
            case HttpConnection.CONNECTION_UNAVAILABLE:
                // arg1 holds the network subtype and obj holds a NetworkInfo.State.
                int subtype = message.arg1;
                NetworkInfo.State state = (NetworkInfo.State) message.obj;
                onUnavailable(message.arg2, subtype, state);
                break;
            // arg1 is 0 here, the exception in obj is dropped, and onPostError is not called.
            case HttpConnection.CONNECTION_BAD_REQUEST:
                onError(message.arg2, message.what, message.arg1);
                break;
            // Every other stage lands here, unknown ones included. For a JSONObject or a
            // ClientProtocolException, only the matching four-argument onError runs, not the
            // abstract three-argument one. onPostError follows in all three branches.
            default: // CONNECTION_REDIRECT (301), CONNECTION_CLIENT_ERROR (-500), CONNECTION_SERVER_ERROR (500)
                if (message.obj instanceof JSONObject) {
                    JSONObject postResponse = (JSONObject) message.obj;
                    Logging.e(message, ":\nServer returned error code", message.arg1, "with content:\n",
                            postResponse.toString());
                    onError(message.arg2, message.what, message.arg1, postResponse);
                    onPostError(message.arg2, message.what, message.arg1);
                } else if (message.obj instanceof ClientProtocolException) {
                    onError(message.arg2, message.what, message.arg1, (ClientProtocolException) message.obj);
                    onPostError(message.arg2, message.what, message.arg1);
                } else {
                    if (message.obj instanceof String) {
                        String content = (String) message.obj;
                        Logging.e(content);
                    }
                    onError(message.arg2, message.what, message.arg1);
                    onPostError(message.arg2, message.what, message.arg1);
                }
                break;
        }
    }

    /******** handler methods ***********/

    /**
     * Called when the connection starts running on the worker thread
     * @param code passed by {@link HttpConnection} source of this notification
     */
    public void onStart(int code) {

    }

    /**
     * Called when HTTP headers are received
     * @param code passed by {@link HttpConnection} source of this notification
     * @param httpResponse full Apache http response object
     */
    public void onHeaders(int code, HttpResponse httpResponse) {

    }

    /**
     * Called when HTTP connection is created (enqueued in Executor).
     * @param code passed by {@link HttpConnection} source of this notification
     * @param connection HTTP connection object
     */
    abstract public void onCreated(int code, HttpConnection connection);

    /**
     * Called when network is unavailable
     * @param code passed by {@link HttpConnection} source of this notification
     * @param subtype see {@link android.telephony.TelephonyManager} for possible values.
     * @param state state of the network
     */
    public void onUnavailable(int code, int subtype, NetworkInfo.State state) {
        // Reported as CONNECTION_CLIENT_ERROR with 404; onPostError is not called.
        onError(code, HttpConnection.CONNECTION_CLIENT_ERROR, HttpURLConnection.HTTP_NOT_FOUND);
    }

    /**
     * Called when the request failed or the returned HTTP
     * code was anything but a success
     *
     * @param code passed by {@link HttpConnection} source of this notification
     * @param error is HttpConnection.CONNECTION_* error code
     * @param eventCode HTTP status code
     */
    abstract public void onError(int code, int error, int eventCode);

    /**
     * Override this method to get a chance to get the response as a JSON object.
     *
     * @param code passed by {@link HttpConnection} source of this notification
     * @param error is HttpConnection.CONNECTION_* error code
     * @param eventCode HTTP status code
     * @param response The responding JSON object from the server
     */
    public void onError(int code, int error, int eventCode, JSONObject response) {

    }

    /**
     * Override this to get a chance to get the response as an Exception.
     *
     * @param code passed by {@link HttpConnection} source of this notification
     * @param error is HttpConnection.CONNECTION_* error code
     * @param eventCode HTTP status code
     * @param e The exceptions that was the crux of the error
     */
    public void onError(int code, int error, int eventCode, ClientProtocolException e) {

    }

    /**
     * Called after an onError response, whether it ends up being as Exception or JSONObject
     *
     * @param code passed by {@link HttpConnection} source of this notification
     * @param error is HttpConnection.CONNECTION_* error code
     * @param eventCode HTTP status code
     */
    public void onPostError(int code, int error, int eventCode) {

    }

    /**
     * onSuccess
     * @param code passed by {@link HttpConnection} source of this notification
     * @param response the JSON object from the server, or null
     */
    abstract public void onSuccess(int code, JSONObject response);

    /**
     * onSuccess
     * @param code passed by {@link HttpConnection} source of this notification
     * @param entity the buffered binary content
     */
    public void onSuccess(int code, BufferedHttpEntity entity) {

    }

    /**
     * onSuccess for String Response
     * @param code passed by {@link HttpConnection} source of this notification
     * @param response The response in string
     */
    public void onSuccess(int code, String response) {
        // The default only logs. Override it when a request can return a body that is not a JSON
        // object.
        Logging.w("OnSuccess on a String Response is Not implemented, response=", response);
    }

}
