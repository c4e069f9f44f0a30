package com.zalnoren.mbs.services.remote.json;

/**
 * Thrown by remote services and the JSON-RPC client. It carries the JSON-RPC error code and, optionally, the HTTP
 * status, body and content type that the server answers with.
 */
public class RemoteServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;
	private final int httpStatus;
	private final String httpBody;
	private final String httpContentType;

	/**
	 * @param message
	 *            the error message
	 * @param code
	 *            the JSON-RPC error code
	 */
	public RemoteServiceException(String message, int code) {
		this(message, code, -1, null, null);
	}

	/**
	 * @param message
	 *            the error message
	 * @param code
	 *            the JSON-RPC error code
	 * @param httpStatus
	 *            the HTTP status that the answer carries as "http.status", or -1 for none
	 * @param httpBody
	 *            the HTTP body that the answer carries as "http.body", or null
	 * @param httpContentType
	 *            the content type of that body, or null
	 */
	public RemoteServiceException(String message, int code, int httpStatus, String httpBody, String httpContentType) {
		super(message);
		this.errorCode = code;
		this.httpStatus = httpStatus;
		this.httpBody = httpBody;
		this.httpContentType = httpContentType;
	}

	public int getErrorCode() {
		return errorCode;
	}

	/**
	 * @return the HTTP status, or -1 when unset
	 */
	public int getHttpStatus() {
		return httpStatus;
	}

	public String getHttpBody() {
		return httpBody;
	}

	public String getHttpContentType() {
		return httpContentType;
	}
}
