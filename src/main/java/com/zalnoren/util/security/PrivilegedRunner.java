package com.zalnoren.util.security;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Runs a {@link PrivilegedDispatcher} in a privileged block.
 */
@SuppressWarnings("removal")
public final class PrivilegedRunner {

	private PrivilegedRunner() {
	}

	/**
	 * Runs the dispatcher with the given arguments in a privileged block. The dispatcher's own exception comes out as
	 * itself, not wrapped.
	 * 
	 * @param context
	 *            an AccessControlContext to run in, or null
	 */
	public static Object doPrivileged(Object context, final PrivilegedDispatcher d, final int type, final Object a1,
			final Object a2, final Object a3, final Object a4) throws Exception {
		try {
			return AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
				public Object run() throws Exception {
					return d.dispatchPrivileged(type, a1, a2, a3, a4);
				}
			}, context instanceof AccessControlContext ? (AccessControlContext) context : null);
		} catch (PrivilegedActionException e) {
			throw e.getException();
		}
	}
}
