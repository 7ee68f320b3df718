/*
 * A text builder that tracks which TextViews show it, using a static view-to-builder map. setText
 * registers the builder only when it holds a started animation or a RemoteImageSpan. Later redraws
 * go through requestUpdate to every shown view mapped to this builder, and hidden views are
 * removed from the map. requestInvalidate throttles redraws and stops the builder's animations
 * once no view holds it.
 */
package com.callevex.wlm.ui.smiley;

import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import com.callevex.wlm.ui.UIUtils;

import java.util.HashMap;
import java.util.Set;

public class AnimatedSpannableStringBuilder extends SpannableStringBuilder {

	private static final long FRAMERATE = 125L;
	private long mInvalidateSchedule = 0;

	/**
	 * Each view maps to at most one builder, but one builder may be shown in several views.
	 */
	private static final HashMap<TextView, AnimatedSpannableStringBuilder> VIEW_CACHE = new HashMap<TextView, AnimatedSpannableStringBuilder>();

	public AnimatedSpannableStringBuilder() {
		super();
	}

	public AnimatedSpannableStringBuilder(CharSequence text) {
		super(text);
	}

	public static boolean setText(TextView textView, CharSequence text) {
		boolean success = false;
        textView.setText(text, TextView.BufferType.SPANNABLE);
        textView.append(" ");
		if (text instanceof AnimatedSpannableStringBuilder) {
			((AnimatedSpannableStringBuilder) text).startWatching(textView);
			success = true;
		} else {
			// Plain text replaces any earlier builder, so the view is unmapped and no longer
			// redrawn by it.
			AnimatedSpannableStringBuilder.stopWatching(textView);
		}
		return success;
	}

	private void startWatching(TextView textView) {
		boolean watch = false;
		final int length = this.length();

		final AnimatedSpan[] anims = this.getSpans(0, length, AnimatedSpan.class);
		for (AnimatedSpan anim : anims) {
			if (anim.startAnimation()) watch = true;
		}

		final RemoteImageSpan[] remotes = this.getSpans(0, length, RemoteImageSpan.class);
		if (watch | (remotes.length > 0)) {
			VIEW_CACHE.put(textView, this);
		}

	}

	public static void stopWatching(TextView textView) {
		VIEW_CACHE.remove(textView);
	}

	void requestInvalidate() {
		final long systemClock = SystemClock.uptimeMillis();
		// Throttles to one redraw per FRAMERATE ms. Example: a call at 1000 sets the next slot to
		// 1125, a call at 1100 is ignored, and a call at 1125 redraws.
		if (systemClock >= mInvalidateSchedule) {
			mInvalidateSchedule = systemClock + FRAMERATE;
			requestUpdate(false);
			// requestUpdate may have just removed the last hidden view. If no view is left, the
			// animations stop so frames stop being scheduled.
			if (!VIEW_CACHE.containsValue(this)) {
				stopAnimation();
			}
		}
	}

	private void stopAnimation() {
		final AnimatedSpan[] anims = this.getSpans(0, this.length(), AnimatedSpan.class);
		for (AnimatedSpan anim : anims) {
			anim.stopAnimation();
		}
	}

	void forceInvalidate() {
		requestUpdate(false);
	}

	private void requestUpdate(boolean forceLayout) {
		if (!VIEW_CACHE.containsValue(this)) return;

		final Set<TextView> keySet = VIEW_CACHE.keySet();
		// The keys are copied to an array so entries can be removed inside the loop without a
		// ConcurrentModificationException from the HashMap.
		TextView[] keyArray = keySet.toArray(new TextView[keySet.size()]);
		for (TextView key : keyArray) {
			if (this.equals(VIEW_CACHE.get(key))) {
				if (key.isShown()) {
					if (forceLayout) {
						// Resetting the text forces a layout. Both callers in this class pass
						// false.
						key.setText(key.getText());
					}
					key.postInvalidate();
					UIUtils.refreshParentList(key);
				} else {
					VIEW_CACHE.remove(key);
				}
			}
		}
	}

}
