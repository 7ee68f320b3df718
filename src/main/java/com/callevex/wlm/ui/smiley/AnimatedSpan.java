/*
 * An image span that drives an AnimationDrawable by acting as its callback. Frame changes are
 * posted on a main-thread Handler. Each invalidation stores the current frame and asks the owning
 * builder to redraw its views. The mScheduled flag allows only one frame to be pending at a time:
 * scheduleDrawable sets it and posts the frame, and invalidateDrawable clears it before redrawing.
 */
package com.callevex.wlm.ui.smiley;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.style.ImageSpan;

import com.callevex.wlm.utilities.Logging;

import java.util.concurrent.atomic.AtomicBoolean;

class AnimatedSpan extends ImageSpan implements Drawable.Callback {

	private final AnimatedSpannableStringBuilder mBuilder;
	private final AtomicBoolean mScheduled = new AtomicBoolean(false);
	private static final Handler HANDLER = new Handler(Looper.getMainLooper());

	/**
	 * The frame returned by getDrawable while animating. When it is null, getDrawable falls back
	 * to the span's own drawable.
	 */
	private Drawable mAnimFrame;

	public AnimatedSpan(Context context, AnimatedSpannableStringBuilder builder, int resourceId) {
		super(context, resourceId, ImageSpan.ALIGN_BOTTOM);
		mBuilder = builder;
	}

	/**
	 * Returns true only when animation is enabled and the drawable is an AnimationDrawable. The
	 * flag and stored frame are reset first, so scheduling starts from a clear state.
	 */
	public boolean startAnimation() {
		boolean animated = false;
		final Drawable drawable = getDrawable();
		if (MessageParser.isAnimEnabled() && drawable instanceof AnimationDrawable) {
			mScheduled.set(false);
			mAnimFrame = null;
			final AnimationDrawable anim = (AnimationDrawable) drawable;
			anim.setCallback(this);
			anim.start();
			animated = true;
		}
		return animated;
	}

	public void stopAnimation() {
		final Drawable drawable = getDrawable();
		if (drawable instanceof AnimationDrawable) {
			mAnimFrame = null;
			final AnimationDrawable anim = (AnimationDrawable) drawable;
			anim.setCallback(null);
			anim.stop();
		}
	}

	@Override
	public Drawable getDrawable() {
		return (mAnimFrame != null) ? mAnimFrame : super.getDrawable();
	}

	@Override
	public void invalidateDrawable(Drawable who) {
		// The compareAndSet runs first, so the pending flag is cleared even while animations are
		// paused. In that case no frame is stored and no redraw is asked for.
		if (mScheduled.compareAndSet(true, false) && MessageParser.isAnimRunning()) {
			mAnimFrame = who;
			mBuilder.requestInvalidate();
		}
	}

	@Override
	public void scheduleDrawable(Drawable who, Runnable what, long when) {
		if (mScheduled.compareAndSet(false, true)) {
			// The drawable is passed as the token so unscheduleDrawable can remove exactly this
			// post. A second schedule while one is pending is dropped.
			HANDLER.postAtTime(what, who, when);
		}
	}

	@Override
	public void unscheduleDrawable(Drawable who, Runnable what) {
		Logging.d("unscheduleDrawable");
		mScheduled.set(false);
		HANDLER.removeCallbacks(what, who);
	}

}
