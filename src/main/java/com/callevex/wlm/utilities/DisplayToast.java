/*
 * Runnable that, when run, shows a toast built from a main text and optional extra info.
 */
package com.callevex.wlm.utilities;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public final class DisplayToast implements Runnable
{

	private final String mText;
	private final String mExtraInfo;
	private final Context mContext;

	public DisplayToast(final String text, final String extraInfo,
					final Context context)
	{

		mContext = context;
		mText = text;
		mExtraInfo = extraInfo;
	}

	@Override
	public final void run()
	{
		String text;
		final int duration;
		// Only the main text shows with LENGTH_SHORT. Once extra info is present the toast becomes
		// LENGTH_LONG, joined to the main text by a newline when both exist, and if both are empty
		// nothing is shown.
		if (TextUtils.isEmpty(mExtraInfo))
		{
			duration = Toast.LENGTH_SHORT;
			text = mText;
		}
		else
		{
			duration = Toast.LENGTH_LONG;
			if (TextUtils.isEmpty(mText))
			{
				text = mExtraInfo;
			}
			else
			{
				text = mText + "\n" + mExtraInfo;
			}
		}
		if (!TextUtils.isEmpty(text))
		{
			final Toast toast = Toast.makeText(mContext, text, duration);
			toast.show();
		}
	}
}
