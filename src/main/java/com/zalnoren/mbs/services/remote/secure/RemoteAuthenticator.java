package com.zalnoren.mbs.services.remote.secure;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.osgi.annotation.versioning.ConsumerType;

/**
 * Remote authentication mechanism.
 * 
 */
@ConsumerType
public interface RemoteAuthenticator {
	/**
	 * Handle remote authentication. Add the needed headers to the response, or
	 * write directly if you want.
	 * <p>
	 * Complete the response and return true if the user was authenticated, or
	 * false otherwise.
	 * 
	 * @return true if user was authenticated, or false otherwise
	 */
	public boolean handleSecurity(HttpServletRequest request, HttpServletResponse response, String remoteIP, String sessionId) throws IOException;
}
