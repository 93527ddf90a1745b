package com.sydador.rmi;

import com.sydador.connector.rmi.SaConnector;
import com.sydador.exception.SaBasicException;
import com.sydador.jni.SaJNIDocHandle;
import com.sydador.jni.SaJNIReadBuffer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one element of a document from the server, chunk by chunk: readDocumentFirst on the
 * first read, readDocumentNext while the handle's offset is below its size, closeDocument on
 * close or at the end.
 */
public class SaRMIInputStream extends InputStream {

	private final int token;
	private final String hdoc;
	private final boolean currentRevision;
	private final int element;
	private final SaConnector connector;

	private SaJNIDocHandle handle = null;
	private byte[] buffer = new byte[0];
	private int pos = 0;
	private boolean finished = false;

	public SaRMIInputStream(int usertoken, String docHdoc, boolean current, int elementNumber, SaConnector saConnector) {
		this.token = usertoken;
		this.hdoc = docHdoc;
		this.currentRevision = current;
		this.element = elementNumber;
		this.connector = saConnector;
	}

	/**
	 * Fetches the next chunk.
	 * 
	 * @return false at the end of the element
	 */
	private boolean fill() throws IOException {
		// The loop handles an empty chunk. It leaves only with unread bytes, or with false once
		// closed.
		while (pos >= buffer.length) {
			if (finished) {
				return false;
			}
			SaJNIReadBuffer read;
			try {
				if (handle == null) {
					read = connector.readDocumentFirst(token, hdoc, currentRevision, element);
				} else {
					read = connector.readDocumentNext(token, handle);
				}
			} catch (SaBasicException e) {
				throw new IOException(e.getMessage(), e);
			}
			handle = read.getHandle();
			// A null buffer counts as empty, which ends the read just below.
			buffer = read.getBuffer() == null ? new byte[0] : read.getBuffer();
			pos = 0;
			// This ends the server read as soon as the last chunk arrives. The chunk just fetched
			// is still returned, because close keeps the buffer.
			if (handle.isClosed() || handle.getOffset() >= handle.getSize() || buffer.length == 0) {
				close();
			}
		}
		return true;
	}

	@Override
	public int read() throws IOException {
		if (!fill()) {
			return -1;
		}
		// The mask returns byte 0xff as 255, not -1, which would read as end of stream.
		return buffer[pos++] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (!fill()) {
			return -1;
		}
		// At most the rest of the current chunk is returned, so a read can give fewer than len
		// bytes before the end.
		int count = Math.min(len, buffer.length - pos);
		System.arraycopy(buffer, pos, b, off, count);
		pos += count;
		return count;
	}

	@Override
	public int available() {
		// This counts only bytes already fetched; 0 does not mean the end.
		return buffer.length - pos;
	}

	/**
	 * Ends the read on the server; the bytes already fetched can still be read.
	 */
	@Override
	public void close() throws IOException {
		if (finished) {
			return;
		}
		// This is set before the server call, so a failing closeDocument is not repeated by a
		// later close, and fill stops asking for chunks. Closing before any read fetches nothing,
		// and reads then return -1.
		finished = true;
		if (handle != null) {
			try {
				connector.closeDocument(token, handle);
			} catch (SaBasicException e) {
				throw new IOException(e.getMessage(), e);
			}
		}
	}
}
