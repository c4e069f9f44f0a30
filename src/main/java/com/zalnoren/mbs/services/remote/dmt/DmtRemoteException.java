package com.zalnoren.mbs.services.remote.dmt;

/**
 * Thrown by {@link Dmt} when an operation fails.
 */
public class DmtRemoteException extends Exception {

	private static final long serialVersionUID = 1L;

	public DmtRemoteException(String message) {
		super(message);
	}
}
