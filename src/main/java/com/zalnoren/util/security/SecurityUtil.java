package com.zalnoren.util.security;

/**
 * Runs {@link PrivilegedDispatcher}s that take one argument in a privileged block.
 */
public class SecurityUtil {

	/**
	 * Calls <code>d.dispatchPrivileged(type, arg, null, null, null)</code> in a privileged block.
	 */
	public Object doPrivileged(PrivilegedDispatcher d, int type, Object arg) throws Exception {
		return PrivilegedRunner.doPrivileged(null, d, type, arg, null, null, null);
	}
}
