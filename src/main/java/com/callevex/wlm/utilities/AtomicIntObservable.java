/*
 * Observable counter. notifyObservers(Object) atomically adds the given Integer to the count and
 * passes observers the new total, while notifyObservers() resends the current total; starting from
 * 2, passing -1 notifies with 1.
 */
package com.callevex.wlm.utilities;

import java.util.concurrent.atomic.AtomicInteger;

public class AtomicIntObservable extends ChangeObservable
{
	private final String mTag;
	private final AtomicInteger mAtomicCount;

	public String toString()
	{
		return mTag;
	}

	public AtomicIntObservable(final String tag)
	{
		mAtomicCount = new AtomicInteger(0);
		mTag = tag;
	}
	@Override
	public void notifyObservers()
	{
		super.notifyObservers(mAtomicCount.get());
	}

	@Override
	public void notifyObservers(final Object count)
	{
		super.notifyObservers(mAtomicCount.addAndGet((Integer)count));
	}
}
