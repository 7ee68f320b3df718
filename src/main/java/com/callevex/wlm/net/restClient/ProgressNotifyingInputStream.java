package com.callevex.wlm.net.restClient;

import android.content.ContentValues;

import com.callevex.wlm.WlmApplication;
import com.callevex.wlm.data.provider.ProviderConstants;

import java.io.IOException;
import java.io.InputStream;

/*This class decorates an InputStream to monitor reading progress by notifying the values of bytes read so far
 * Don't use read() method as argument!
 * */
class ProgressNotifyingInputStream extends InputStream {
	/***Minimum size of total data read since the last time notification was made. Is an absolute value: 16kB***/
	private final int NOTIFY_THRESHOLD = 16*1024;
	/***Last notification time in seconds. Notifications are made at most once per second***/
	private long lastNotifyTime = 0;
	/***reference to actual Input Stream this class wraps***/
	private final InputStream wrappedStream;
	/***Array containing the Id of file we need to update the send state in database***/
	private final String[] rowId = new String[1];
	/***Amount of bytes read so far***/
	private int count = 0;
	/***Total bytes present in source (Readable)***/
	private int total;
	/***values written to the content provider on each notification***/
	private final ContentValues values = new ContentValues(2);
	/***last notification size: stores last size notified to avoid sending same information multiple times***/
	private int lastNotifySize = -NOTIFY_THRESHOLD;
	
	/***
	 * Create a new Progress notifier for a streamed source
	 * @param fileId The ID of file in database in order to update send state
	 * @param stream The original InputStream the socket will read data from
	 * */
	public ProgressNotifyingInputStream(final String fileId, final InputStream stream) {
		try {
			// The size is taken once from available() at construction and sent with every update;
			// later reads never refresh it.
			total = stream.available();
			values.put("size", total);
		} catch (IOException e) {
			// An IOException from available() is rethrown unchecked, so callers of the constructor
			// need not handle IOException.
			throw new IllegalArgumentException("stream can't be empty");
		}
		rowId[0] = fileId;
		wrappedStream = stream;
	}

	/**Reads bytes from stream and then notifies the content provider the amount of bytes read.*/
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		final int read = wrappedStream.read(buffer, offset, length);
		if(read > -1) {
			count += read;
			//notify at the end of the stream, or every NOTIFY_THRESHOLD bytes but at most once per second
			final long seconds = System.currentTimeMillis()/1000;
			// lastNotifySize starts at -NOTIFY_THRESHOLD and lastNotifyTime at 0, so the first
			// successful read always notifies. For example, 100 bytes meets 100 >= 16384 - 16384.
			// Reaching total notifies regardless of size or time.
			if(count >= total || (count >= NOTIFY_THRESHOLD + lastNotifySize && lastNotifyTime < seconds)){
				/*If the read amount exceeds the need of notifying the send state again, update it in the content provider.
				 * OR if there is nothing left to read
				 * */
				lastNotifySize = count;
				lastNotifyTime = seconds;
				values.put("send_state", count);
				// Zero updated rows means the row no longer matches "_id = ?". The source stream
				// is then closed instead of reading further.
				if(WlmApplication.getResolver().update(ProviderConstants.CONTENT_URI_IMDB_SEND_FILE, values, "_id = ?", rowId) == 0)
					close();//the send file was cancelled so we interrupt the writing and close this stream
			}
		}
		return read;
	}
	
	@Override
	public int read() throws IOException {
		// Single-byte reads are refused so every byte passes through the counting path above.
		throw new IOException("Don't call read() with this stream: only read(final byte[] buffer, final int offset, final int length) is supported");
	}
	/**Close associated stream*/
	@Override
	public void close() throws IOException {
		wrappedStream.close();//close file stream
	}
}
