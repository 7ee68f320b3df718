package com.callevex.wlm.ui.smiley;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.LruCache;
import android.text.util.Linkify;

import com.callevex.wlm.R;
import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.utilities.PreferencesManager;

public class MessageParser extends AbstractMessageParser {

	/**
	 * Capacity is counted in characters through sizeOf: 8 << 10 = 8192 characters of cached text
	 * in total.
	 */
	private static final LruCache<String, AnimatedSpannableStringBuilder> CACHE = new LruCache<String, AnimatedSpannableStringBuilder>(8 << 10) {

		@Override
		protected int sizeOf(String key, AnimatedSpannableStringBuilder value) {
			return value.length();
		}

	};

	/**
	 * Read once at class load, then kept current by LISTENER.
	 */
	private static boolean sEnabled = PreferencesManager.getBoolean(R.string.preference_general_smileys_k, R.bool.preference_general_smileys);
	private static boolean sAnimEnabled = sEnabled && PreferencesManager.getBoolean(R.string.preference_general_animatedsmileys_k, R.bool.preference_general_animatedsmileys);
	/**
	 * Can only be true while animation is enabled; see setAnimRunning.
	 */
	private static boolean sAnimRunning = sAnimEnabled;

	/**
	 * Held in a static final field because SharedPreferences keeps its listeners only weakly.
	 */
	private static final SharedPreferences.OnSharedPreferenceChangeListener LISTENER = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key) {
			if (key.equals(WlmApplication.getStr(R.string.preference_general_smileys_k))) {
				sEnabled = sharedPreferences.getBoolean(key, false);
			} else if (key.equals(WlmApplication.getStr(R.string.preference_general_animatedsmileys_k))) {
				// Animation counts as enabled only if smileys are enabled at the moment this key
				// changes.
				sAnimEnabled = sEnabled && sharedPreferences.getBoolean(key, false);
			}
		}
	};

	static {
		PreferencesManager.registerOnSharedPreferenceChangeListener(LISTENER);
	}

	/**
	 * Constructor
	 * 
	 * @param message
	 *            the message to parse
	 * @param parseSmileys
	 *            should we parse smileys
	 */
	private MessageParser(String message, boolean parseSmileys) {
		super(message, parseSmileys, false, false, true, true, false);
	}

	/**
	 * Parse message and show smileys
	 * 
	 * @param activity the activity
	 * @param text
	 *            the message to parse
	 * @return Spannable representing message
	 */
	public static CharSequence parseSmiley(final Context activity, final String text) {
		return parseSmiley(activity, text, false);
	}

	/**
	 * Parse message and show smileys
	 * 
	 * @param activity the activity
	 * @param text
	 *            the message to parse
	 * @return Spannable representing message
	 */
	public static CharSequence parseSmiley(final Context activity, final String text, boolean isFB) {
		return parse(activity, text, false, isFB);
	}

	/**
	 * Parse message and show smileys
	 * 
	 * @param activity activity
	 * @param text
	 *            the message to parse
	 * @param linkify
	 *            true if links should be parsed
	 * @return Spannable representing message
	 */
	public static CharSequence parse(final Context activity, final String text, final boolean linkify, final boolean isFB) {
		AnimatedSpannableStringBuilder spannable = null;
		// Null text yields null and is never cached.
		if (text == null) {
			spannable = null;
		} else {
			// The flags digit, then the text itself, so only the same text with the same flags
			// shares an entry. Example: smileys on, no linkify, isFB and "hi" give "5hi".
			final String uid = ((sEnabled ? 1 : 0) | (linkify ? 2 : 0) | (isFB ? 4 : 0)) + text;
			spannable = CACHE.get(uid);
			if (spannable == null){
				String msg = text;
				// MSN Plus markup is stripped first, so smiley codes inside tags still match.
				msg = MsnPlusFilter.IMFilterCommandMSNPlus(msg);
				MessageParser parser = new MessageParser(msg, sEnabled);
				parser.parse(isFB);
				spannable = parser.getSpannableString(activity);
				if (linkify)
					Linkify.addLinks(spannable, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
				// Every caller with the same key gets this same instance, so one builder may be
				// shown in several views.
				CACHE.put(uid, spannable);
			}
		}
		return spannable;
	}

	public static boolean isAnimEnabled() {
		return sAnimEnabled;
	}

	public static void setAnimRunning(boolean isRunning) {
		sAnimRunning = sAnimEnabled && isRunning;
	}

	public static boolean isAnimRunning() {
		return sAnimRunning;
	}

	/**
	 * Parse message
	 * 
	 * @return Spannable representing message
	 */
	public AnimatedSpannableStringBuilder getSpannableString(Context activity) {
		AnimatedSpannableStringBuilder spannable = new AnimatedSpannableStringBuilder();
		if (getPartCount() > 0) {
			for (Part part : getParts()) {
				// Null parts are skipped.
				if (part == null)
					continue;
				for (Token token : part.getTokens()) {
					token.append(spannable, activity);
				}
			}
		}

		return spannable;
	}

}
