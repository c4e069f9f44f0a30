package com.zalnoren.mbs.services.remote.json;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Currently unsupported
 */
@ConsumerType
public interface RemoteServiceListener {

	/** request id property name */
	public static final String PID = "pid";

	/** module property name */
	public static final String MODULE = "module";

	/** method property name */
	public static final String METHOD = "method";

	/** service filter property name */
	public static final String FILTER = "filter";

	/**
	 * Notifies for request response sent to the requester
	 * 
	 * @param data
	 *            the response data
	 */
	void responseSent(JsonRPCData data);

	/**
	 * Notifies for request response sending failure
	 * 
	 * @param data
	 *            the response data
	 * @param e
	 *            the exception occurred during the process of request response sending
	 */
	void responseSendingFailed(JsonRPCData data, Exception e);

}
