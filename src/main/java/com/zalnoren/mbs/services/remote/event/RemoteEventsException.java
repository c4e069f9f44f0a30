/*
 * Exception thrown by remote event subscription and polling. It can carry an array of events back
 * to the caller along with the failure message.
 */
package com.zalnoren.mbs.services.remote.event;

/**
 * The RemoteEventsException class extends {@link Exception} and notifies for event registration and subscription
 * errors.
 * 
 */
public class RemoteEventsException extends Exception {

	private static final long serialVersionUID = -5882469804416188243L;

	/**
	 * Stays null when the message-only constructor is used, so getEvents then returns null.
	 */
	private Object[] events;

	/**
	 * Creates an {@link RemoteEventsException} with message.
	 * 
	 * @param msg
	 *            - the reason for exception
	 */
	public RemoteEventsException(String msg) {
		super(msg);
	}

	/**
	 * Creates an {@link RemoteEventsException} with message and extra events.
	 * 
	 * @param msg
	 *            - the reason for exception
	 * @param events
	 *            - the events related to the exception
	 */
	public RemoteEventsException(String msg, Object[] events) {
		super(msg);
		// Stores the caller's array reference as given, and getEvents hands back that same
		// reference.
		this.events = events;
	}

	/**
	 * Returns extra events related to the exception
	 * 
	 * @return the events related to this exception
	 */
	public Object[] getEvents() {
		return events;
	}

}
