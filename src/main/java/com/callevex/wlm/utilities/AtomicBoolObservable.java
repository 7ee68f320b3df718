/*
 * Observable flag that notifies observers with 1 for true and 0 for false. notifyObservers(Object)
 * sets the flag to whether the given Integer is zero or more, then notifies with the new state: -1
 * gives false and observers receive 0.
 */
package com.callevex.wlm.utilities;

import java.util.concurrent.atomic.AtomicBoolean;

public class AtomicBoolObservable extends ChangeObservable
{
	private final String mTag;
	private final AtomicBoolean mAtomicBoolean;
	
	public String toString()
	{
		return mTag;
	}
	
	public AtomicBoolObservable(final String tag)
	{
		mAtomicBoolean = new AtomicBoolean(false);
		mTag = tag;
	}
	
	@Override
	public void notifyObservers()
	{
		super.notifyObservers(mAtomicBoolean.get()? 1 : 0);
	}
	
	@Override
	public void notifyObservers(final Object count)
	{
		mAtomicBoolean.set((Integer)count >= 0);
		notifyObservers();
	}
}
