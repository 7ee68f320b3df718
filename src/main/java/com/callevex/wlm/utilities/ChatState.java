/*
 * Chat page states stored by ordinal. toString gives the ordinal as text and valueOf(int) maps it
 * back, with any out-of-range number, such as -1 or 4, falling back to CLOSEDONUI.
 */
package com.callevex.wlm.utilities;

public enum ChatState
{
	CLOSEDONUI,
	TOACTIVATE,
	ACTIVEONBG,
	ACTIVEONFG;

	public static ChatState valueOf(final int position)
	{
		final ChatState[] states = ChatState.values();
		if (position < 0 || position >= states.length)
		{
			return ChatState.CLOSEDONUI;
		}
		return states[position];
	}

	/** Ordinal form, readable back through valueOf(int) */
	@Override
	public String toString()
	{
		return String.valueOf(ordinal());
	}
}
