package com.zalnoren.util.security;

/**
 * Work that is run in a privileged block by {@link PrivilegedRunner} or {@link SecurityUtil}.
 */
public interface PrivilegedDispatcher {

	/**
	 * Does the work of the given type.
	 * 
	 * @param type
	 *            which work to do, as the implementer defines it
	 * @return the work's result
	 * @throws Exception
	 *             the work's own failure
	 */
	Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4) throws Exception;
}
