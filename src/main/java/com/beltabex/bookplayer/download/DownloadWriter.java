package com.beltabex.bookplayer.download;

/**
 * Every operation can throw DownloadException, so callers must be ready for write, flush, allocate
 * or close to fail.
 */
public interface DownloadWriter {
	/**
	 * Writes to the destination.
	 */
	public int write(byte[] buffer) throws DownloadException;
	/**
	 * Closes any resources. Be sure to close any hooks to the actual destination.
	 */
	public void close() throws DownloadException;
	/**
	 * Allocates space for this writer.
	 * @param amount Number of bytes.
	 * @return True if allocation succeeded.
	 */
	public boolean allocate(long amount) throws DownloadException;
	/**
	 * Flushes any pending data in the i/o buffer.
	 */
	public void flush() throws DownloadException;
}
