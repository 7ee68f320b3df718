/*
 * Wraps a bitmap as a drawable that stretches it to fill the drawable's bounds, keeping the
 * bitmap's pixel size from construction as both intrinsic and minimum size. A paint is used only
 * after setAlpha has set an alpha other than fully opaque.
 */
package com.callevex.wlm.ui.avatar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class FastBitmapDrawable extends Drawable {
	private final Bitmap mBitmap;
	private final Paint mPaint;
	private boolean mIsAlpha;
	private final Rect mRect = new Rect();
	private final int mWidth;
	private final int mHeight;

	public FastBitmapDrawable(Bitmap bitmap) {
		this.mIsAlpha = false;
		this.mPaint = new Paint();
		this.mBitmap = bitmap;
		this.mWidth = this.mBitmap.getWidth();
		this.mHeight = this.mBitmap.getHeight();
	}

	@Override
	public void draw(Canvas canvas) {
		// The null source rect draws the whole bitmap, scaled into a copy of the current bounds.
		this.copyBounds(mRect);
		// Alpha 255 draws with no paint; any other value, such as 128, goes through mPaint so the
		// alpha is applied.
		if (mIsAlpha) {
			canvas.drawBitmap(mBitmap, null, mRect, mPaint);
		} else {
			canvas.drawBitmap(mBitmap, null, mRect, null);
		}
	}

	@Override
	public int getOpacity() {
		// Reports translucent whatever alpha is set.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		mIsAlpha = alpha != 255;
		mPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	@Override
	public int getIntrinsicWidth() {
		return mWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return mHeight;
	}

	@Override
	public int getMinimumWidth() {
		return mWidth;
	}

	@Override
	public int getMinimumHeight() {
		return mHeight;
	}

	/**
	 * Gets the mBitmap used for this drawable.
	 */
	public Bitmap getBitmap() {
		return mBitmap;
	}
}
