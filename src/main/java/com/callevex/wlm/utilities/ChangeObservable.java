/*
 * Observable whose hasChanged always reports true, whether or not setChanged was called. hashCode
 * throws ImplementationException, so an instance cannot be hashed unless a subclass overrides it.
 */
package com.callevex.wlm.utilities;

import java.util.Observable;

public class ChangeObservable extends Observable
{

	@Override
	public boolean hasChanged()
	{
		return true;
	}

	@Override
	public int hashCode()
	{
		throw new ImplementationException("This method must be overriden in derived classes");
	}

	final class ImplementationException extends RuntimeException
	{
		public ImplementationException(final String msg)
		{
			super(msg);
		}
	}
}
