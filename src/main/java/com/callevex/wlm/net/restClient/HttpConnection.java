package com.callevex.wlm.net.restClient;

import android.annotation.SuppressLint;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Message;
import android.os.SystemClock;

import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.PreferencesManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.CircularRedirectException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONStringer;
import org.json.JSONTokener;

/**
 * Our simple HTTP client, which runs on a threaded Executor and calls
 * a Handler instance to process the results
 */
@SuppressLint("UseValueOf")
public class HttpConnection implements ConnectionManager.CancellableCallable<Void> {
    private static final int HTTP_TIMEOUT = 40000;
    public static final String HEADER_COOKIE_NAME = "Set-Cookie";
    public static final String HEADER_LAST_MODIFIED = "Last-Modified";
    private static final int MAX_CONNECTIONS_PER_ROUTE = 3;
    private static final String SCHEME_HTTP = "http";
    private static final String SCHEME_HTTPS = "https";
    private static final BasicHeader HEADER_GZIP = new BasicHeader("Accept-Encoding", "gzip");
    private static final BasicHeader HEADER_ACCEPT = new BasicHeader("Accept", "application/json");
    private static final BasicHeader HEADER_TYPE_JSON = new BasicHeader("Content-Type", "application/json");
    private static final String ENCODING_GZIP = "gzip";

    /**
     * The different HTTP methods
     */
    public enum HttpMethod {
        POST, POST_DELAYED, GET, GET_BINARY, HEAD, PUT, DELETE
    }
    /**
     * These represent messages from the connection object
     * of it's progress.
     */
    public static final int CONNECTION_REDIRECT = 301;
    public static final int CONNECTION_START = 100; // execution started
    public static final int CONNECTION_CREATED = 201; // enqueued
    public static final int CONNECTION_HEADERS = 206; // execution started on worker thread, headers available
    public static final int CONNECTION_SUCCESS = 200; // execution completed successfully
    public static final int CONNECTION_BAD_REQUEST = 400; // execution completed with general failure
    public static final int CONNECTION_CLIENT_ERROR = -500; // connectivity errers: connection down/refused, port unreachable
    public static final int CONNECTION_SERVER_ERROR = 500; // execution completed with server failure
    public static final int CONNECTION_UNAVAILABLE = 503; // network is not available
    /**
     * The download client serves every watched method and the upload client serves only PUT. Both
     * are built when the class loads, so the user agent is read once, at that time.
     */
    private static final DefaultHttpClient HTTP_CLIENT_DOWN = initHttpClient(true);
    private static final DefaultHttpClient HTTP_CLIENT_UP = initHttpClient(false);
    private final HttpConnectionHandler mHandler;
    private final int mCode;

    private final char[] mHttpResponseBuffer = new char[8192];
    private final StringBuilder mHttpResponseBuilder = new StringBuilder(8192);

    private long mDelay;
    private long mCreatedTS;
    private HttpMethod mMethod;
    private String mUrl;
    private AbstractHttpEntity mData;


    /**
     * Our public constructor, which takes a handler and a tracking code
     *
     * @param code    a number that client can track changes
     * @param handler instance which will receive progress message
     */
    public HttpConnection(HttpConnectionHandler handler, int code) {
        super();
        mHandler = handler;
        mCode = code;
    }


    private static DefaultHttpClient initHttpClient(boolean download) {
        HttpParams httpParameters = new BasicHttpParams();
        // Fine-tune the HTTP client before returning it
        HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);
        // Connect timeout is 30000 ms. Both branches below replace the socket timeout set here.
        HttpConnectionParams.setConnectionTimeout(httpParameters, HTTP_TIMEOUT - 10000);
        HttpConnectionParams.setSoTimeout(httpParameters, HTTP_TIMEOUT + 50000);
        HttpConnectionParams.setSocketBufferSize(httpParameters, 2 * 8192);
        HttpClientParams.setRedirecting(httpParameters, true);
        HttpProtocolParams.setUserAgent(httpParameters, PreferencesManager.getUserAgent());
        ConnManagerParams.setMaxConnectionsPerRoute(httpParameters, new ConnPerRouteBean(MAX_CONNECTIONS_PER_ROUTE));
        if (download) {
            // Waits at most 40000 ms for a pooled connection and for each socket read. With 3
            // connections per route, a fourth concurrent request to the same host waits for a free
            // connection.
            ConnManagerParams.setTimeout(httpParameters, HTTP_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParameters, HTTP_TIMEOUT);
        } else {
            // No connection manager or socket timeout for the upload client
            ConnManagerParams.setTimeout(httpParameters, 0);
            // Zero means no limit, so a PUT to a stalled server can block indefinitely; the
            // watchdog does not watch PUT either.
            HttpConnectionParams.setSoTimeout(httpParameters, 0);
        }
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme(SCHEME_HTTP, PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme(SCHEME_HTTPS, AdditionalKeyStoresSSLSocketFactory.getAdditionalSocketFactory(), 443));

        ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParameters, registry);
        DefaultHttpClient client = new DefaultHttpClient(manager, httpParameters);
        // Retries an I/O failure up to 3 times, including requests already sent, so a POST may
        // reach the server more than once.
        client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));
        return client;
    }


    /**
     * Sets a new redirect handler for the download client
     *
     * @param redirectHandler handler which will process redirect responses
     */
    public static void setRedirectHandler(DefaultRedirectHandler redirectHandler) {
        // Affects only the download client; PUT requests keep the default redirect handling.
        HTTP_CLIENT_DOWN.setRedirectHandler(redirectHandler);
    }


    /**
     * By default all downloads are cancelled if they do not finish before TIMEOUT,
     * yet uploads should somehow finish
     */
    @Override
    public boolean isWatchable() {
        // Only PUT is unwatched, and a null method before any create call counts as watched.
        // POST_DELAYED is watched, so its delay counts against the watchdog timeout: a delay of 90
        // seconds or more fires onCancelled before the request is sent.
        return !HttpMethod.PUT.equals(mMethod);
    }

    public String toString() {
        return new StringBuilder().append(mMethod).append(' ').append(mCode).toString();
    }


    /**
     * Returns original code of connection
     *
     * @return the code passed to the constructor
     */
    public int getCode() {
        return mCode;
    }


    /**
     * Notifies our handler about progress of connection task
     *
     * @param stage   CONNECTION_* status code
     * @param what    passed to arg1 of our Handler
     * @param content pass to obj field of our Handler
     */
    private void notifyHandler(int stage, int what, Object content) {
        // The stage becomes message.what, the HTTP status or 0 becomes arg1, and the tracking code
        // becomes arg2. HttpConnectionHandler reads them in this layout.
        mHandler.sendMessage(Message.obtain(mHandler, stage, what, mCode, content));
    }


    /**
     * Stores the request parameters and queues the connection task
     *
     * @param method
     *            the HTTP method to use
     * @param url
     *            where to send the request to
     * @param postData
     *            any postData that might need to be sent
     */

    private void create(HttpMethod method, String url, AbstractHttpEntity postData) {
        mCreatedTS = System.currentTimeMillis();
        mMethod = method;
        mUrl = url;
        mData = postData;
        // Submitted before CREATED is sent, so the worker's START message may reach the handler
        // before CREATED does.
        ConnectionManager.submit(this);
        notifyHandler(CONNECTION_CREATED, 0, this);
    }

    public void get(HttpMethod method, String url) {
        create(method, url, null);
    }

    public void head(String url) {
        create(HttpMethod.HEAD, url, null);
    }

    public void postJSON(HttpMethod method, String url, List<NameValuePair> nvps) {
        try {
            JSONStringer stringer = new JSONStringer().object();
            for (NameValuePair nvp : nvps) {
                stringer.key(nvp.getName()).value(nvp.getValue());
            }
            stringer.endObject();
            StringEntity postData = new StringEntity(stringer.toString(), HTTP.UTF_8);
            postData.setContentType(HEADER_TYPE_JSON);
            create(method, url, postData);
        } catch (JSONException e) {
            notifyHandler(CONNECTION_BAD_REQUEST, 0, e);
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            notifyHandler(CONNECTION_BAD_REQUEST, 0, e);
        }
    }


    public void postForm(String url, List<NameValuePair> postData) {
        try {
            create(HttpMethod.POST, url, new UrlEncodedFormEntity(postData, HTTP.UTF_8));
        } catch (UnsupportedEncodingException e) {
            notifyHandler(CONNECTION_BAD_REQUEST, 0, e);
        }
    }


    public void post(String url, List<NameValuePair> formData, long delay) {
        try {
            // Set before create, which hands this object to the worker that reads it.
            mDelay = delay;
            create(HttpMethod.POST_DELAYED, url, new UrlEncodedFormEntity(formData, HTTP.UTF_8));
        } catch (UnsupportedEncodingException e) {
            notifyHandler(CONNECTION_BAD_REQUEST, 0, e);
        }
    }


    public void put(String url, String filePath, String tag) {
        try {
            Logging.i("Case PUT uri=", url, filePath);
            Uri contentURI = Uri.parse(filePath);
            AssetFileDescriptor fileDescriptor = WlmApplication.getResolver().openAssetFileDescriptor(contentURI, "r");
            InputStream fileInputStream = fileDescriptor.createInputStream();
            // The descriptor's length, or -1 (sent chunked) for a pipe or stream, whose available()
            // is not the size.
            long fileSize = fileDescriptor.getLength();
            ProgressNotifyingInputStream pnis = new ProgressNotifyingInputStream(tag, fileInputStream);
            InputStreamEntity ise = new InputStreamEntity(pnis, fileSize);
            create(HttpMethod.PUT, url, ise);
        } catch (IOException e) {
            notifyHandler(CONNECTION_BAD_REQUEST, 0, e);
        }
    }


    public void delete(String url) {
        create(HttpMethod.DELETE, url, null);
    }


    /**
     * Downloads binary content from url as a {@link BufferedHttpEntity}
     */
    public void bitmap(String url) {
        create(HttpMethod.GET_BINARY, url, null);
    }


    /**
     * Executes the request.
     */
    public Void call() {
        Logging.timedInfo(this, "running now...");
        notifyHandler(CONNECTION_START, 0, null);
        HttpResponse response = null;
        try {
            HttpUriRequest request = null;
            switch (mMethod) {
                // Falls through into POST after the sleep. mMethod is rewritten, so the response
                // switch, toString and any later run treat this as a plain POST with no delay.
                case POST_DELAYED:
                    SystemClock.sleep(mDelay);
                    mMethod = HttpMethod.POST;
                case POST:
                    HttpPost httpPost = new HttpPost(mUrl);
                    // The content type is the entity's own: JSON or form-encoded.
                    httpPost.setEntity(mData);
                    request = httpPost;
                    break;
                case GET:
                case GET_BINARY:
                    HttpGet httpGet = new HttpGet(mUrl);
                    httpGet.setHeader(HEADER_GZIP);
                    httpGet.setHeader(HEADER_ACCEPT);
                    request = httpGet;
                    break;
                case HEAD:
                    request = new HttpHead(mUrl);
                    break;
                case PUT:
                    HttpPut httpPut = new HttpPut(mUrl);
                    Logging.i("Case PUT InputStream is OPENED ");
                    httpPut.setEntity(mData);
                    request = httpPut;
                    break;
                case DELETE:
                    request = new HttpDelete(mUrl);
                    break;
                default:
                    throw new HttpException("Invalid mMethod");
            }
            long started = System.currentTimeMillis();
            if (isWatchable()) {
                response = HTTP_CLIENT_DOWN.execute(request);
            } else {
                response = HTTP_CLIENT_UP.execute(request);
            }
            int status = response.getStatusLine().getStatusCode();
            // Wrapping happens before the CONNECTION_HEADERS message, so onHeaders sees the
            // decompressing entity. That message is handled later on the handler's looper, and by
            // then this thread may already have read the body and released it in the finally
            // block.
            GzipDecompressingEntity.wrap(response);
            notifyHandler(CONNECTION_HEADERS, status, response);
            long finished = System.currentTimeMillis();
            Logging.i("process response to", this, "[queued:", started - mCreatedTS, "ms + net:", finished - started,
                    "ms =", finished - mCreatedTS, "ms]");
            switch (mMethod) {
                case POST:
                case POST_DELAYED:
                case GET:
                case PUT:
                    processResponse(response);
                    break;
                case GET_BINARY:
                    processFileEntity(response);
                    break;
                case HEAD:
                    processHead(response);
                    break;
                case DELETE:
                    Logging.e(this.toString());
                    Logging.notImplemented();
                    break;
            }
        } catch (ClientProtocolException e) {
            // A circular redirect is passed unwrapped, so the handler's ClientProtocolException
            // overload is not called for it.
            Throwable cause = e.getCause();
            if (cause != null && cause instanceof CircularRedirectException) {
                notifyHandler(CONNECTION_CLIENT_ERROR, 0, cause);
            } else {
                notifyHandler(CONNECTION_CLIENT_ERROR, 0, e);
            }
        } catch (Exception e) {
            // A watchdog interrupt can surface here as an I/O error, so a timed-out task may
            // report this error after the timeout message.
            Logging.w("error in processing http response to ", this, e);
            e.printStackTrace();
            notifyHandler(CONNECTION_CLIENT_ERROR, 0, e);
        } finally {
            try {
                // Consuming the entity returns the connection to the pool. With 3 connections per
                // route, skipping this would leave later requests waiting for a free connection.
                if (response != null && response.getEntity() != null) {
                    // Release any resources associated with this connection.
                    response.getEntity().consumeContent();
                }
            } catch (Exception e) {
            }
        }
        return null;
    }


    /**
     * Reads the body of this HttpResponse and passes it, parsed as JSON
     * where possible, to our handler
     *
     * @param response the data set to this HttpResponse
     */
    private void processResponse(HttpResponse response) throws IllegalStateException, IOException {
        // 200 OK, 201 Created and 202 Accepted count as success
        int status = response.getStatusLine().getStatusCode();
        int code;
        switch (status) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
            case HttpURLConnection.HTTP_ACCEPTED:
                code = CONNECTION_SUCCESS;
                break;
            default:
                // Any other status, 5xx included, is reported as CONNECTION_CLIENT_ERROR, and the
                // body is still read and passed along.
                code = CONNECTION_CLIENT_ERROR;
                break;
        }
        int len = 0;
        String result;
        // The buffer and builder belong to this instance. The lock keeps them consistent if call
        // runs on two threads at once.
        synchronized (mHttpResponseBuilder) {
            // Pull content stream from response
            InputStreamReader is = new InputStreamReader(response.getEntity().getContent());

            try {
                mHttpResponseBuilder.setLength(0);
                while (-1 != (len = is.read(mHttpResponseBuffer))) {
                    mHttpResponseBuilder.append(mHttpResponseBuffer, 0, len);
                }
            } finally {
                IOUtils.closeQuietly(is);
            }
            result = mHttpResponseBuilder.toString();
        }
        // An empty body sends the reason phrase as a String, so an empty 200 reaches
        // onSuccess(int, String).
        if (0 == result.length()) {
            notifyHandler(code, status, response.getStatusLine().getReasonPhrase());
            Logging.i(status, "<empty response>");
        } else {
            try {
                // Only the first JSON value is parsed. A JSONArray, number or boolean passes
                // through unchanged and has no matching onSuccess.
                Object parsed = new JSONTokener(result).nextValue();
                // JSONTokener also yields a String for unquoted text, so any text body that is not
                // an object is passed raw. A body of "ok" with its quotes stays as those four
                // characters.
                if (parsed instanceof String) {
                    parsed = result;
                }
                notifyHandler(code, status, parsed);
            } catch (JSONException e) {
                // Text that cannot be parsed is sent as CONNECTION_SERVER_ERROR with the raw body,
                // whatever the HTTP status.
                notifyHandler(CONNECTION_SERVER_ERROR, status, result);
                Logging.i(status, result);
            }
        }
    }


    private void processHead(HttpResponse response) {
        int status = response.getStatusLine().getStatusCode();
        switch (status) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_CREATED:
            case HttpURLConnection.HTTP_ACCEPTED:
                notifyHandler(CONNECTION_SUCCESS, status, null);
                break;
            default:
                // HEAD has no body, so failures carry the reason phrase instead.
                notifyHandler(CONNECTION_CLIENT_ERROR, status, response.getStatusLine().getReasonPhrase());
                break;
        }
    }


    /**
     * Buffers the entity of a http reply and passes it to our handler
     *
     * @param response the data set to this HttpResponse
     */
    private void processFileEntity(HttpResponse response) {
        HttpEntity httpEntity;
        int code = CONNECTION_SUCCESS;
        httpEntity = response.getEntity();
        int status = response.getStatusLine().getStatusCode();

        switch (status) {
            case HttpURLConnection.HTTP_OK:
                break;
            default:
                // A non-200 body is still buffered and sent, with CONNECTION_CLIENT_ERROR as the
                // stage, so the handler calls the plain onError rather than onSuccess.
                code = CONNECTION_CLIENT_ERROR;
                break;
        }
        try {
            // Read the whole content into memory
            BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(httpEntity);
            notifyHandler(code, status, bufHttpEntity);
        } catch (IOException e) {
            Logging.w("file failed:", code, status, this);
            // A body that could not be read is a failure whatever the status. Here arg1 carries
            // CONNECTION_SERVER_ERROR (500) instead of the HTTP status.
            notifyHandler(CONNECTION_CLIENT_ERROR, CONNECTION_SERVER_ERROR, response.getStatusLine().getReasonPhrase());
        }
    }

    /**
     * Called by the {@link ConnectionManager} watchdog when this job times out.
     */
    public void onCancelled() {
        Logging.w("mConnection cancelled by watchdog:", this);
        // Arrives as stage CONNECTION_SERVER_ERROR with 408 in arg1 and no object, so the handler
        // calls onError(code, 500, 408) and then onPostError.
        notifyHandler(CONNECTION_SERVER_ERROR, HttpURLConnection.HTTP_CLIENT_TIMEOUT, null);
    }



    /**
     * Decompresses gzip-encoded response entities before
     * we pass them to our notifyHandler.
     */
    private static class GzipDecompressingEntity extends HttpEntityWrapper {

        private GzipDecompressingEntity(HttpEntity entity) {
            super(entity);
        }

        @Override
        public InputStream getContent() throws IOException, IllegalStateException {

            // the wrapped entity's getContent() decides about repeatability
            InputStream wrappedin = wrappedEntity.getContent();
            // Each call wraps a fresh stream, so a non-repeatable wrapped entity can be read only
            // once.
            return new GZIPInputStream(wrappedin);
        }

        @Override
        public long getContentLength() {
            // length of ungzipped content is not known
            return -1;
        }

        /**
         * Automatically determine if we need to set up a GZipDecompressingEntity before
         * we send it to our notifyHandler.
         *
         * @param response the response to check for gzip content encoding
         */
        private static void wrap(HttpResponse response) {
            if (null == response.getEntity()) {
                return;
            }

            // Only the first gzip element matters. The wrapper still reports the original
            // Content-Encoding, so calling wrap twice on one response would decompress twice.
            Header ceHeader = response.getEntity().getContentEncoding();
            if (ceHeader != null) {
                HeaderElement[] codecs = ceHeader.getElements();
                for (HeaderElement codec : codecs) {
                    if (ENCODING_GZIP.equalsIgnoreCase(codec.getName())) {
                        response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                        return;
                    }
                }
            }
        }
    }

}
