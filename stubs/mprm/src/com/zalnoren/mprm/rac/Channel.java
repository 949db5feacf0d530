// Stand-in: a plain replacement for the mPRM client API, written from its callers in 002_mprm; not the real product.
package com.zalnoren.mprm.rac;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.Socket;

/**
 * The wire of the stand-in: serialized objects both ways over one socket. Used by the client and
 * the stand-in server; classes are looked up in this bundle's class loader first.
 */
public final class Channel implements Closeable {
	private final Socket socket;
	private final ObjectOutputStream out;
	private ObjectInputStream in;

	/**
	 * @param socket a connected socket
	 * @throws IOException if the streams cannot be opened
	 */
	public Channel(Socket socket) throws IOException {
		this.socket = socket;
		out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		out.flush();
	}

	/**
	 * @return the socket
	 */
	public Socket getSocket() {
		return socket;
	}

	/**
	 * Writes one object and flushes.
	 * @param obj the object
	 * @throws IOException on failure
	 */
	public void write(Object obj) throws IOException {
		out.writeObject(obj);
		out.flush();
		out.reset();
	}

	/**
	 * @return the next object
	 * @throws IOException on failure
	 * @throws ClassNotFoundException if a class is unknown
	 */
	public Object read() throws IOException, ClassNotFoundException {
		if (in == null) {
			// opened on first read, so a first request can be sent before the peer's stream header arrives
			in = new LoaderObjectInputStream(new BufferedInputStream(socket.getInputStream()));
		}
		return in.readObject();
	}

	@Override
	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// nothing to do
		}
	}

	/** Resolves classes with this bundle's loader, then the context loader, then the default. */
	private static final class LoaderObjectInputStream extends ObjectInputStream {
		LoaderObjectInputStream(InputStream in) throws IOException {
			super(in);
			// only JDK, JSR 124 and stand-in types travel on this wire
			setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.**;javax.**;com.zalnoren.mprm.**;!*")); //$NON-NLS-1$
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			try {
				return Class.forName(desc.getName(), false, Channel.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				ClassLoader context = Thread.currentThread().getContextClassLoader();
				if (context != null) {
					try {
						return Class.forName(desc.getName(), false, context);
					} catch (ClassNotFoundException e2) {
						// fall through
					}
				}
				return super.resolveClass(desc);
			}
		}
	}
}
