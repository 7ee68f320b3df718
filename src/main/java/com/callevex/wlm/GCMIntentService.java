/*
 * Receives GCM push messages and turns each one into either an ad notification or a popup screen.
 * onMessage reads the "type", "tick", "title" and "txt" extras and loads the optional large icon
 * through getLargeIcon. It then branches on the type. Type "0" builds a view intent from the
 * "link" extra and shows it in the status bar. Type "1" forwards all extras to PushPopupActivity,
 * either by starting it at once or by attaching it to a notification. The remaining callbacks only
 * log, apart from onRecoverableError, which also defers to the base class.
 */
package com.callevex.wlm;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gcm.GCMBaseIntentService;
import com.callevex.wlm.data.broadcast.StickyStateHelper;
import com.callevex.wlm.ui.UIUtils;
import com.callevex.wlm.ui.activity.PushPopupActivity;
import com.callevex.wlm.utilities.Logging;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GCMIntentService extends GCMBaseIntentService {
    
    /**
     * The constant is compared with equals against the "type" extra, so a message with no type
     * extra (null) matches neither branch and is dropped.
     */
    public static String TYPE_AD = "0";
    public static String TYPE_PUSHPOPUP = "1";

    /**
     * Registers with the sender id defined in
     * {@link WlmApplication#GCM_SENDER_ID}.
     */
    public GCMIntentService() {
    	super(WlmApplication.GCM_SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
    	Logging.i(TAG, "Device registered with regId", registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    	Logging.i(TAG, "Device unregistered", registrationId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
    	Logging.i(TAG, "Received message", intent.getExtras());
    	String type = intent.getStringExtra("type");
    	String ticker = intent.getStringExtra("tick");
    	String title = intent.getStringExtra("title");
    	String message = intent.getStringExtra("txt");
    	// The icon is fetched before the type is checked, so a download can happen even for a
    	// message that neither branch handles.
    	Bitmap largeIcon = getLargeIcon(intent);

    	// Handle GCM ads
    	if(TYPE_AD.equals(type)){

    		// Intent
    		Intent openUrl = null;
    		String link = intent.getStringExtra("link");
    		// A missing or empty link, or one whose parsing throws, leaves openUrl null, and the
    		// notification is still shown.
    		if(!TextUtils.isEmpty(link)){
    			try {
    				openUrl = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(link));
    			} catch (Exception e) {
    				Logging.printException(e);
    			}
    		}

    		// Show in status bar
    		UIUtils.notifyGCMInStatusBar(false, ticker, title, message, openUrl, largeIcon);

    		// Handle push pop up
    	} else if (TYPE_PUSHPOPUP.equals(type)){

    		Intent popup = new Intent(this, PushPopupActivity.class);
    		// All GCM extras are copied, so PushPopupActivity reads the same keys the message
    		// carried.
    		popup.putExtras(intent);
			// The popup opens directly only when the sticky activity state is ACTIVITY_READY.
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
			// context rather than from an activity.
			if (StickyStateHelper.ActivityState.getStickyState() == StickyStateHelper.ActivityState.ACTIVITY_READY) {
				popup.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(popup);
			} else {
				// Show in status bar
				UIUtils.notifyGCMInStatusBar(true, ticker, title, message, popup, largeIcon);
			}
    	}
    }

    /**
     * Get large icon thanks to remote URL or Base64 field in GCM intent
     * 
     * @param intent intent to get icon parameter from
     * @return Bitmap icon loaded from URL or Base64 field, or {@code null}
     */
    protected Bitmap getLargeIcon(Intent intent) {

    	String urlIco = intent.getStringExtra("pict_url");
    	// Used for both width and height, so the icon is always scaled to a square of this pixel
    	// size, whatever the source aspect ratio.
    	int resizeDimension = getResources().getDimensionPixelSize(R.dimen.notification_large_icon_width);

    	// The URL source takes priority. If it is absent, or the download or decode fails, the
    	// code falls through to the Base64 "pict" extra.
    	if(!TextUtils.isEmpty(urlIco)){

    		// used to load icon from URL
    		HttpURLConnection connection = null;

    		InputStream input; 
    		try {

    			// open connection
    			URL url = new URL(urlIco);
    			connection = (HttpURLConnection) url.openConnection();

    			// get stream / decode / close
    			input = new BufferedInputStream(connection.getInputStream());
    			// If the stream is not an image, decodeStream yields null and the scaling call
    			// fails. That exception is caught and logged, and the Base64 extra is tried next.
    			Bitmap decoded = BitmapFactory.decodeStream(input);
    			input.close();
    			// done
    			return Bitmap.createScaledBitmap(decoded, resizeDimension, resizeDimension, true);

    		} catch (Exception e) {
    			Logging.printException(e);
    		} finally {

    			// close connection
    			if(null != connection){
    				// Runs on both success and failure. On success, the scaled bitmap has already
    				// been produced before the connection is dropped.
    				connection.disconnect();
    			}
    		}
    	}

    	// get Base64 field
    	urlIco = intent.getStringExtra("pict");

    	// Bad Base64 or undecodable bytes raise an exception here, which is logged, and the method
    	// then returns null.
    	try {
    		if(!TextUtils.isEmpty(urlIco)){

    			// decode
    			byte[] iconBytes = Base64.decode(urlIco, Base64.DEFAULT);
    			return Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length), resizeDimension, resizeDimension, true);
    		}
    	} catch (Exception e) {
    		Logging.printException(e);
    	}

    	// done
    	return null;
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
    	Logging.i(TAG, "Received deleted messages notification", total);
    }

    @Override
    public void onError(Context context, String errorId) {
    	Logging.i(TAG, "Received error: " + errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
    	// log message
    	Logging.i(TAG, "Received recoverable error:", errorId);
    	// The base class decides the return value, which controls whether the error is retried.
    	return super.onRecoverableError(context, errorId);
    }
}
