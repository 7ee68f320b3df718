/*
 * Static helpers used across the chat UI: soft keyboard control, dip-to-pixel conversion, the
 * user's text scale, presence drawables, upload progress text, time labels and status-bar
 * notifications. Shared state is built at class load from the WlmApplication singleton (input
 * method manager, display metrics, a time-label LRU cache), so that instance must exist before any
 * method here runs. formatTime splits timestamps into tiers and delegates absolute labels to
 * formatTimeStampString. The invitation and message notifications read the sound, vibration and
 * light preferences on each call and hand the finished Notification to addLargeIcon for a custom
 * content view before posting.
 */
package com.callevex.wlm.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.RemoteViews;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.data.DbUtils;
import com.callevex.wlm.net.xmppClient.LivePresence;
import com.callevex.wlm.net.xmppClient.XmppService;
import com.callevex.wlm.ui.activity.MessengerActivity;
import com.callevex.wlm.ui.activity.QuickAnswerActivity;
import com.callevex.wlm.ui.widget.ContactDivot;
import com.callevex.wlm.utilities.Logging;
import com.callevex.wlm.utilities.Pair;
import com.callevex.wlm.utilities.PreferencesManager;
import com.callevex.wlm.utilities.Utils;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

/**
 * helper methods for getting things up front.
 */
public final class UIUtils {
	/**
	 * Used both as the delete intent of message notifications and by cancelNotification, so one
	 * receiver filtering on this action sees both swipe-dismissals and explicit cancels.
	 */
	public static final String ACTION_NOTIF_CANCELLED = "com.callevex.wlm.intent.ACTION_BROADCAST_NOTIFICATION_CANCELLED";
	
	/**
	 * Returned for every delta under one second; the Boolean is true for relative labels that go
	 * stale as time passes and false for absolute ones.
	 */
	private static final Pair<CharSequence,Boolean> JUST_NOW = new Pair<CharSequence,Boolean>(WlmApplication.getInstance().getText(R.string.just_now),true); 

	private static final InputMethodManager INPUT_METHOD_SERVICE = (InputMethodManager) WlmApplication.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
	/**
	 * The same metrics object is read by dipToPixels and has its scaledDensity overwritten in
	 * place by setDefaultTextSize.
	 */
	private static final DisplayMetrics DISPLAY_METRICS = WlmApplication.getR().getDisplayMetrics(); // get the first metrics that can be asked for
	/**
	 * Keys are either a delta in milliseconds (under one minute) or an absolute timestamp (today's
	 * times); both kinds share the 512 entries.
	 */
	private final static LruCache<Long, Pair<CharSequence,Boolean>> TIME_CACHE = new LruCache<Long, Pair<CharSequence,Boolean>>(512);

	
	/**
	 * @return true if the  keyboard was hidden
	 */
	public static boolean hidesoftKeyboard(View view) {
		// Flag 0 requests no special hide behaviour; the boolean from the input method manager is
		// passed straight back.
		return INPUT_METHOD_SERVICE.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showSoftKeyboard(EditText editText) {
		INPUT_METHOD_SERVICE.showSoftInput(editText, 0);
	}
	
	public static int dipToPixels(float dipValue) {
		// Adding 0.5 before the int cast rounds positive values to nearest: density 1.5 and 3 dip
		// give 4.5 + 0.5 = 5.0, so 5 pixels, where plain truncation would give 4.
		return (int) (DISPLAY_METRICS.density * dipValue + 0.5f);
	}
	
	public static void setDefaultTextSize()
	{
		// The preference holds the multiplier as a string, so it must be parsed before use.
		final String scale = PreferencesManager.getString(R.string.preference_general_textsize_k, R.string.preference_general_textsize);
		try
		{
			// The multiplier is applied to density, not to the current scaledDensity: density 2.0
			// and scale "1.25" set scaledDensity to 2.5, so sp-sized text draws 25% larger than
			// dp-sized content.
			final float scaledDensity = DISPLAY_METRICS.density * Float.parseFloat(scale); 
			DISPLAY_METRICS.scaledDensity = scaledDensity;
			Logging.i("new text density:",scaledDensity);
		}
		catch(NumberFormatException e)
		{
			// not a number: reset to default
			PreferencesManager.write(R.string.preference_general_textsize_k, WlmApplication.getStr(R.string.preference_general_textsize) );
		}
	}

	public static int getPresenceIndicator(int presence) {
		final int resId;
		// Any presence that is not BUSY, AVAILABLE or AWAY falls to the offline drawable.
		switch(LivePresence.VALUES.valueOf(presence))
		{
		case BUSY:
			resId = R.drawable.presence_busy;
			break;
		case AVAILABLE:
			resId = R.drawable.presence_online;
			break;
		case AWAY:
			resId = R.drawable.presence_away;
			break;
		default:
			resId = R.drawable.presence_offline;
		}
		return resId;
	}

	public static String displaySizeUploaded(final int bytesSent, final int size) {
		Context context = WlmApplication.getInstance();
		// The completion test runs first: bytesSent 0 and size 0 yields the finishing text.
		if (bytesSent >= size) {
			return context.getString(R.string.sendfiles_finishing);
		} else if (size <= 0) {
			return context.getString(R.string.sendfiles_preparing);
		} else {
			// The leading space and parentheses let the result be appended directly after other
			// text, with both sizes formatted in the platform's human-readable units.
			return " ("+Formatter.formatFileSize(context, bytesSent)+" / "+Formatter.formatFileSize(context, size)+")";
		}
	}

	/**
	 * Returns the label plus a flag telling whether it is relative; deltas under a minute are
	 * cached by delta, today's times by timestamp, older ones are rebuilt on each call.
	 */
	public static Pair<CharSequence,Boolean> formatTime(long timestamp) {
		final long now = System.currentTimeMillis();
		final long delta = now - timestamp;
		final Pair<CharSequence,Boolean> result;
		if (delta < 1000 /* one second */) {
			result = JUST_NOW;	
		} else if (delta < 60 * 1000 /* one minute */) {
			// The cache key is the exact millisecond delta, so a hit needs the same delta to
			// recur.
			result = TIME_CACHE.get(delta);
			if(result == null)
			{
				// Passing 0 as the time and delta as "now" makes the span equal to delta: 45000 ms
				// yields a "45 seconds ago" style string at second resolution.
				Pair<CharSequence,Boolean> newResult = new Pair<CharSequence,Boolean>(DateUtils.getRelativeTimeSpanString(0, delta, DateUtils.SECOND_IN_MILLIS),true);
				TIME_CACHE.put(delta, newResult);
				return newResult;
			}
			return result;
		} else if(isToday(timestamp)){
			// Today's labels show only the time of day, so they stay valid and can be keyed by the
			// timestamp itself.
			Pair<CharSequence,Boolean> res = TIME_CACHE.get(timestamp);
			if (res == null)
			{
				res = new Pair<CharSequence,Boolean>(formatTimeStampString(timestamp,false),false);
				TIME_CACHE.put(timestamp, res);
			}
			return res;
		}
		else {
			// Older timestamps get both date and time via fullFormat and are not cached.
			result = new Pair<CharSequence,Boolean>(formatTimeStampString(timestamp,true),false);
		}
		return result;
	}
	
	/**
	 * The timestamp is converted to the current timezone before year and day-of-year are compared
	 * with now, so "today" follows the device's local calendar day.
	 */
	public final static boolean isToday(long when) {
	    Time time = new Time();
	    time.set(when);

	    time.switchTimezone(Time.getCurrentTimezone());
	    int thenYear = time.year;
	    int thenMonthDay = time.yearDay;

	    time.setToNow();
	    return (thenYear == time.year)
	            && (thenMonthDay == time.yearDay);
	}
	
	/**
     * Use a consistent way of formatting dates across the UI.
     */
    private final static String formatTimeStampString(long when, boolean fullFormat) {
        // Flags are assembled from the year and day comparison with now; 24-hour time and
        // abbreviated names apply in every case.
        Time then = new Time();
        then.set(when);
        Time now = new Time();
        now.setToNow();
        then.switchTimezone(Time.getCurrentTimezone());
        // Basic settings for formatDateTime() we want for all cases.
        int formatFlags = DateUtils.FORMAT_NO_NOON_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_24HOUR;
        // If the message is from a different year, show the date and year.
        if (then.year != now.year) {
            formatFlags |= DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE;
        } else if (then.yearDay != now.yearDay) {
            // If it is from a different day than today, show only the date.
        	formatFlags |= DateUtils.FORMAT_SHOW_DATE ;
        }
        else {
            // Otherwise, if the message is from today, show the time.
            formatFlags |= DateUtils.FORMAT_SHOW_TIME;
        }
        // fullFormat overrides the branch above by forcing both date and time; formatTime passes
        // false for today (time only) and true for older timestamps.
        if(fullFormat)
        	formatFlags |= DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE;
        // Get a date/time string from system.
        return DateUtils.formatDateTime(WlmApplication.getInstance(), when, formatFlags);
    }

    /**
     * Posts an invitation notification only when the invite-notification preference is on; the
     * nickname, when present, goes into both the launch extras and the ticker text.
     */
    public static void notifyNewInvitationInStatusBar(String from, String nickname)
    {
    	Context context = WlmApplication.getInstance();
    	if(PreferencesManager.getBoolean(R.string.preference_friend_invite_notification_k, R.bool.preference_notification_friend_invite))
    	{
    		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        	final Intent notificationIntent = MessengerActivity.getLaunchIntent();
    		if(!TextUtils.isEmpty(nickname))
    			notificationIntent.putExtra("extra_contact_name", nickname);
    		notificationIntent.putExtra("extra_contact_address", from);

    		final String tickerText;
    		if(TextUtils.isEmpty(nickname))
    		{
    			tickerText = context.getString(R.string.new_invitation_notif);
    		}
    		else
    		{
    			tickerText = context.getString(R.string.friend_requests_notification, nickname);
    		}
    		Notification notification = new Notification(
    				R.drawable.ic_menu_invite, tickerText, System.currentTimeMillis());
    		// The request code is the notification time truncated to int, giving each invitation
    		// its own one-shot PendingIntent instead of reusing an earlier one.
    		final PendingIntent contentIntent = PendingIntent.getActivity(context, (int)notification.when, notificationIntent, PendingIntent.FLAG_ONE_SHOT );
    		// SetS the info for the views that show in the notification panel.
    		notification.setLatestEventInfo(context, context.getString(R.string.app_name), tickerText, contentIntent);
    		// set ringtone 
    		String ringtoneUri = PreferencesManager.getString(R.string.preference_notification_ringtone_k, -1);
    		// Sound is attached only when the ringtone preference returns a string; otherwise the
    		// notification is silent.
    		if(ringtoneUri != null)
    		{
    			notification.defaults |= Notification.DEFAULT_SOUND;
    			notification.sound = Uri.parse(ringtoneUri);
    		}
    		if (PreferencesManager.getBoolean(R.string.preference_notification_vibrator_k, R.bool.preference_notification_vibrator)) {
    			notification.defaults |= Notification.DEFAULT_VIBRATE;
    		}
    		// lights
    		if (PreferencesManager.getBoolean(R.string.preference_notification_lights_k, R.bool.preference_notification_lights)) {
    			notification.defaults |= Notification.DEFAULT_LIGHTS;
    			notification.ledARGB = 0xFF;
    			// The LED blinks 400 ms on and 600 ms off.
    			notification.ledOnMS = 400;// time in ms
    			notification.ledOffMS = 600;// time in ms
    		}
    		// Auto-cancel removes the notification once the user taps it.
    		notification.flags |= Notification.FLAG_AUTO_CANCEL;
    		addLargeIcon(true, null, notification, context.getString(R.string.app_name), tickerText, context);

    		// A fixed id means a newer invitation replaces the one already shown.
    		notificationManager.notify(R.id.notification_newInvitation, notification);
    	}

    }
    
	/**
	 * Invoked from the service when the client receives a message<br />
	 * Displays a UI notification in the status bar
	 * @param from sender of the message
	 * @param contentText message's content text
	 */
	public static void notifyNewMessageInStatusBar(String from, String fromName, String contentText) {
		// Nothing is posted, and the on-screen sender is not updated, when status-bar
		// notifications are disabled.
		if (PreferencesManager.getBoolean(R.string.preference_notification_activate_k, R.bool.preference_notification_activate)) { //if status bar notifications were disabled , do not show
				Context context = WlmApplication.getInstance();
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				final String tickerText,contentTitle;
				// The ticker carries the title and the message body on two lines; the expanded
				// view keeps them separate.
				tickerText = context.getString(R.string.notification_new_message_title, fromName)+"\n"+contentText;
				contentTitle = context.getString(R.string.notification_new_message_title, fromName);
				Intent notificationIntent;
				if (PreferencesManager.getBoolean(R.string.preference_notification_quickanswer_k, R.bool.preference_notification_quickanswer)) {
					notificationIntent = new Intent(context, QuickAnswerActivity.class);
					// Quick-answer opens in a new task; the messenger path takes whatever flags
					// getLaunchIntent already sets.
					notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else {
					notificationIntent = MessengerActivity.getLaunchIntent();
				}

				notificationIntent.putExtra("intent_extra_data_key", from);
				// Keyed by the sender's hashCode with FLAG_CANCEL_CURRENT, so a new message from
				// the same sender cancels the old PendingIntent and the fresh extras are
				// delivered.
				final PendingIntent contentIntent = PendingIntent.getActivity(context, from.hashCode(),notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT );
				Notification notification = new Notification(R.drawable.ic_stat_notify_chat, tickerText, System.currentTimeMillis());
				notification.setLatestEventInfo(WlmApplication.getInstance(), contentTitle , contentText, contentIntent);
				Intent cancelIntent = new Intent(ACTION_NOTIF_CANCELLED);
				// The delete intent broadcasts the cancel action without a user_id extra, unlike
				// cancelNotification.
				PendingIntent deleteIntent = PendingIntent.getBroadcast(context, R.id.notification_cancelled, cancelIntent, PendingIntent.FLAG_ONE_SHOT);
				notification.deleteIntent = deleteIntent;
				// set ringtone 
				String ringtoneUri = PreferencesManager.getString(R.string.preference_notification_ringtone_k, -1);
				if(ringtoneUri != null)
				{
					notification.defaults |= Notification.DEFAULT_SOUND;
					notification.sound = Uri.parse(ringtoneUri);
				}
				if (PreferencesManager.getBoolean(R.string.preference_notification_vibrator_k, R.bool.preference_notification_vibrator)) {
					notification.defaults |= Notification.DEFAULT_VIBRATE;
				}
				// lights
				if (PreferencesManager.getBoolean(R.string.preference_notification_lights_k, R.bool.preference_notification_lights)) {
					Logging.i("with lights");
					notification.defaults |= Notification.DEFAULT_LIGHTS;
					notification.ledARGB = 0xFF;
					notification.ledOnMS = 400;// time in ms
					notification.ledOffMS = 600;// time in ms
				} else {
					Logging.i("without lights");
				}
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				
				Logging.i("Notifying" ,notification.toString());
				addLargeIcon(false, from, notification, contentTitle, contentText, context);
				// All message notifications share one id, so a message from another sender
				// replaces the one on screen.
				notificationManager.notify(R.id.notification_newMessage, notification);
				
				// Records whose message the shown notification belongs to, set only after notify
				// has been called.
				XmppService.sNotificationOnScreenForUser = from;
		}
	}
	
	/**
	 * Builds a push notification with NotificationCompat; null intent, avatar or title fall back
	 * to the messenger launch intent, the launcher icon and the app name, and a null ticker falls
	 * back to the body.
	 */
	public static void notifyGCMInStatusBar(final boolean isOngoing, final String ticker, final String title, final String body, final Intent intent, final Bitmap avatar) {
		Context context = WlmApplication.getInstance();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent;
		if(intent==null)
				notificationIntent = MessengerActivity.getLaunchIntent();
		else
				notificationIntent = intent;
		// Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and replaces
		// its extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setWhen(System.currentTimeMillis())
		.setUsesChronometer(false)
		.setSmallIcon(R.drawable.ic_stat_notify_connected)
		.setLargeIcon(avatar==null?BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher):avatar)
		.setContentTitle(title==null?context.getString(R.string.app_name):title)
		.setContentText(body)
		.setTicker(ticker!=null?ticker:body)
		.setContentIntent(contentIntent)
		.setOngoing(isOngoing)
		.setAutoCancel(true)
		.setOnlyAlertOnce(true);
		// sound
		String ringtoneUri = PreferencesManager.getString(R.string.preference_notification_ringtone_k, -1);
		if(ringtoneUri != null)
		{
			builder.setSound(Uri.parse(ringtoneUri));
		}
		// vibration
		if (PreferencesManager.getBoolean(R.string.preference_notification_vibrator_k, R.bool.preference_notification_vibrator)) {
			// The pattern waits 1 ms, then vibrates for 250 ms.
			builder.setVibrate(new long[]{1, 250});
		}
		// lights
		if (PreferencesManager.getBoolean(R.string.preference_notification_lights_k, R.bool.preference_notification_lights)) {
			Logging.i("with lights");
			// The LED blinks 300 ms on and 700 ms off here, unlike the 400/600 timing of the other
			// notifications.
			builder.setLights(0xFF, 300, 700);
		} else {
			Logging.i("without lights");
		}
		// build & notify

		Notification  notification = builder.build();
		Logging.i("Notifying" ,notification.toString());
		// Ongoing pushes use their own id and can coexist with chat notifications; other pushes
		// share the message id and replace the current message notification.
		notificationManager.notify(isOngoing? R.id.notification_ongoingPush:R.id.notification_newMessage, notification);
	}
	
	/**
	 * Only when Utils.IS_HONEYCOMB is set does this replace the notification's content view with a
	 * custom layout holding title, body and an avatar; otherwise the notification is left
	 * unchanged.
	 */
	private static void addLargeIcon(boolean isInvitation, String from, Notification notification, CharSequence title, CharSequence body, Context context)
	{
		if(Utils.IS_HONEYCOMB)
		{
			RemoteViews notificationView = new RemoteViews(context.getPackageName(), R.layout.status_bar_latest_event_content);
			notificationView.setTextViewText(android.R.id.title, title);
			notificationView.setTextViewText(android.R.id.message, body);
			if(isInvitation)
			{
				notificationView.setImageViewResource(android.R.id.icon, R.drawable.avatar_invitation);
			}
			else
			{
				if(TextUtils.isEmpty(from))
				{
					notificationView.setImageViewResource(android.R.id.icon, R.drawable.avatar_bluemannxl); 
				}
				else
				{
					// Any avatar value above -1 leaves the URI null and shows the default picture;
					// only negative values are resolved to a URI through ContactDivot.
					final int avatar = DbUtils.getInfoFor(from, false).avatar;
					Uri uri;
					if(avatar>-1) {
						uri = null;
					}
					else {
						uri = Uri.parse(ContactDivot.getUriString(avatar, from));
					}
					if(uri==null)
					{
						notificationView.setImageViewResource(android.R.id.icon, R.drawable.avatar_bluemannxl); 
					}
					else
					{
						final String scheme = uri.getScheme();
						// Content and file URIs are opened through the content resolver; any other
						// string is treated as a plain file path for decodeFile.
						if( "content".equals(scheme) || "file".equals(scheme) )
						{
							InputStream inputStream = null;
							try 
							{
								inputStream = context.getContentResolver().openInputStream(uri);
								// Any failure while opening or decoding, including running out of
								// memory, falls back to the default avatar.
								notificationView.setBitmap(android.R.id.icon, "setImageBitmap", BitmapFactory.decodeStream(inputStream));
							}
							catch(Throwable t) 
							{
								notificationView.setImageViewResource(android.R.id.icon, R.drawable.avatar_bluemannxl); 
							}
							finally {
								// Also runs when openInputStream threw, where the stream is still
								// null.
								IOUtils.closeQuietly(inputStream);
							}
						}
						else
						{
							try
							{
								notificationView.setBitmap(android.R.id.icon, "setImageBitmap", BitmapFactory.decodeFile(uri.toString()));
							}
							catch(Throwable t) 
							{
								notificationView.setImageViewResource(android.R.id.icon, R.drawable.avatar_bluemannxl); 
							}
						}
					}
				}
			}
			// Replaces the view that setLatestEventInfo built, so title and text must be set on
			// this layout as done above.
			notification.contentView = notificationView;
		}
	}
	
	
	/**
	 * broadcasts that notifications for a contact were cancelled
	 * @param fromContact contact id
	 */
	public static final void cancelNotification(String fromContact)
	{
		// Receivers of this action can read the contact from the user_id extra; the delete intent
		// of message notifications sends none.
		Intent in = new Intent(ACTION_NOTIF_CANCELLED);
		in.putExtra("user_id", fromContact);
		WlmApplication.getInstance().sendBroadcast(in);
	}

	/**
	 * Walks up the view's ancestors until it finds a list whose adapter is a BaseAdapter, then
	 * tells that adapter its data changed so the rows redraw.
	 */
	public static void refreshParentList(View view)
	{
		ViewParent parent = view.getParent();
		while(parent instanceof ViewGroup)
		{
			if(parent instanceof AbsListView)
			{
				final ListAdapter adapter = ((AbsListView) parent).getAdapter();
				if(adapter instanceof BaseAdapter)
				{
					Logging.i("RemoteImageSpan -> refreshParentList");
					((BaseAdapter) adapter).notifyDataSetChanged();
					// Only the nearest such list is refreshed; lists with other adapter types are
					// passed over and the walk continues upward until a parent is no longer a
					// ViewGroup.
					break;
				}
			}
			parent = parent.getParent();
		}
	}
}
