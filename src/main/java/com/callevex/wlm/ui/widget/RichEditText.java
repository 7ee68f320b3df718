package com.callevex.wlm.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.callevex.wlm.ui.UIUtils;

/**
 * EditText whose left and right compound drawables act as buttons. A tap on one of them goes to
 * the listener and never reaches the text; a tap in the text area is reported as editing.
 */
public class RichEditText extends EditText {

	public interface onCompoundClickListener {
		void onLeftClick(View v);

		void onRightClick(View v);

		void onEditingText(View v);
	}

	private static final int TOUCH_TEXT = 0, TOUCH_LEFT = 1, TOUCH_RIGHT = 2;

	private onCompoundClickListener mCompoundClickListener;

	/**
	 * Where the current gesture started; the whole gesture belongs to that area.
	 */
	private int mTouched = TOUCH_TEXT;

	public RichEditText(Context context) {
		super(context);
	}

	public RichEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCompoundClickListener(final onCompoundClickListener listener) {
		mCompoundClickListener = listener;
	}

	/**
	 * Without a listener the drawables are plain decoration.
	 */
	private int getTouchedArea(final MotionEvent event) {
		if (mCompoundClickListener != null) {
			final Drawable[] drawables = getCompoundDrawables();
			final float x = event.getX();
			if (drawables[0] != null && x < getCompoundPaddingLeft()) {
				return TOUCH_LEFT;
			}
			if (drawables[2] != null && x > getWidth() - getCompoundPaddingRight()) {
				return TOUCH_RIGHT;
			}
		}
		return TOUCH_TEXT;
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		final int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			mTouched = getTouchedArea(event);
		}
		if (mTouched == TOUCH_TEXT) {
			if (action == MotionEvent.ACTION_UP && mCompoundClickListener != null) {
				mCompoundClickListener.onEditingText(this);
			}
			return super.onTouchEvent(event);
		}
		// A drawable counts as clicked when the finger is lifted over the one it went down on.
		if (action == MotionEvent.ACTION_UP && getTouchedArea(event) == mTouched) {
			if (mTouched == TOUCH_LEFT) {
				mCompoundClickListener.onLeftClick(this);
			} else {
				mCompoundClickListener.onRightClick(this);
			}
		}
		return true;
	}

	/**
	 * Empties the field. With keepEditing the field takes the focus and the soft keyboard, so the
	 * user can type again at once.
	 */
	public void clear(final boolean keepEditing) {
		getText().clear();
		if (keepEditing) {
			showInputMethod();
		}
	}

	public void showInputMethod() {
		requestFocus();
		UIUtils.showSoftKeyboard(this);
	}

	public void hideInputMethod() {
		UIUtils.hidesoftKeyboard(this);
	}
}
