package com.zalnoren.tools.common.ui.installation;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An input stream that reports each byte read as one unit of work on a progress monitor and
 * stops with an {@link InterruptedIOException} once the monitor is cancelled.
 */
public class ProgressInputStream extends FilterInputStream {

	private final IProgressMonitor monitor;

	/**
	 * Creates the stream.
	 * 
	 * @param in
	 *            the stream to read
	 * @param monitor
	 *            the monitor that gets the bytes read as work
	 */
	public ProgressInputStream(InputStream in, IProgressMonitor monitor) {
		super(in);
		this.monitor = monitor;
	}

	@Override
	public int read() throws IOException {
		checkCanceled();
		int result = super.read();
		if (result != -1) {
			monitor.worked(1);
		}
		return result;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		checkCanceled();
		int result = super.read(b, off, len);
		if (result > 0) {
			monitor.worked(result);
		}
		return result;
	}

	@Override
	public long skip(long n) throws IOException {
		checkCanceled();
		long result = super.skip(n);
		if (result > 0) {
			monitor.worked((int) Math.min(result, Integer.MAX_VALUE));
		}
		return result;
	}

	private void checkCanceled() throws InterruptedIOException {
		if (monitor.isCanceled()) {
			throw new InterruptedIOException();
		}
	}
}
