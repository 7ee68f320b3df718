/*
 * Wraps an input stream and feeds every byte returned by the bulk read into a SHA-1 digest, so the
 * content's hash is known once reading ends. Single-byte read and skip throw, keeping every
 * consumed byte in the digest. reset rewinds the wrapped stream and clears the digest together.
 * getDigest returns the hex form, and because MessageDigest.digest resets the digest, a second
 * call covers only bytes read since the first.
 */
package com.callevex.wlm.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashingStream extends InputStream
{
	private final MessageDigest digest;
	private final InputStream wrappedStream;
	
	private static String sha1ToHex(final byte[] bytes)
	{
		// BigInteger drops leading zeros, so the hex is padded to two characters per byte: a
		// 20-byte hash starting with 0x0a gives 39 characters, and one zero is prepended.
		String hash = new BigInteger(1, bytes).toString(16);
		final int prependZeros = bytes.length * 2 - hash.length();
		if (prependZeros > 0)
		{
			final String zeroes = "0000000000000000000000000000000000000000";
			hash = zeroes.substring(0, prependZeros) + hash;
		}
		return hash;
	}
	
	public HashingStream(final InputStream stream)
	{
		wrappedStream = stream;
		try
		{
			digest = MessageDigest.getInstance("SHA-1");
		}
		catch (final NoSuchAlgorithmException e)
		{
			throw new RuntimeException("Failed to load the SHA-1 MessageDigest", e);
		}
	}
	
	@Override
	public int available() throws IOException
	{
		return wrappedStream.available();
	}
	
	@Override
	public int read(final byte[] buffer, final int byteOffset, final int byteCount) throws IOException
	{
		final int bytesRead = wrappedStream.read(buffer, byteOffset, byteCount);
		// A result of -1 marks end of stream and adds nothing, while a count of 0 adds an empty
		// range.
		if (bytesRead > -1)
		{
			digest.update(buffer, byteOffset, bytesRead);
		}
		return bytesRead;
	}

	/** Get the digest to this point */
	public String getDigest()
	{
		return sha1ToHex(digest.digest());
	}

	@Override
	public synchronized void reset() throws IOException
	{
		// The digest restarts from empty rather than from the mark, so afterwards it covers only
		// bytes read from the marked position onward.
		wrappedStream.reset();
		digest.reset();
	}

	@Override
	public void mark(final int readlimit)
	{
		wrappedStream.mark(readlimit);
	}

	@Override
	public boolean markSupported()
	{
		return wrappedStream.markSupported();
	}

	@Override
	public void close() throws IOException
	{
		wrappedStream.close();
	}

	@Override
	public int read() throws IOException
	{
		throw new IOException("Don't call read() with this stream: only read(final byte[] buffer, final int offset, final int length) is supported");
	}

	@Override
	public long skip(final long byteCount) throws IOException
	{
		throw new IOException("skip is not supported to preserve digest consistency");
	}
	
}
