/*
 * Splits a packed ARGB color int into public alpha, red, green and blue fields that callers may
 * change before getColor packs them back. getColor(int) rebuilds the color with a different alpha
 * only, for example HALF_ALPHA for a half-transparent copy, and leaves the stored alpha as it was.
 */
package com.callevex.wlm.utilities;

import android.graphics.Color;

public final class ColorSet
{
	public transient int red = 0;
	public transient int green = 0;
	public transient int blue = 0;
	public transient int alpha = MAX_ALPHA;

	public final static transient int MAX_ALPHA = 255;
	public final static transient int HALF_ALPHA = 128;

	public ColorSet(final int color)
	{
		setColor(color);
	}

	public final void setColor(final int color)
	{
		alpha = Color.alpha(color);
		red = Color.red(color);
		green = Color.green(color);
		blue = Color.blue(color);
	}

	public final int getColor()
	{
		return Color.argb(alpha, red, green, blue);
	}

	public final int getColor(final int alpha)
	{
		return Color.argb(alpha, red, green, blue);
	}
}
