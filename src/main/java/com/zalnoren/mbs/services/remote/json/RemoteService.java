package com.zalnoren.mbs.services.remote.json;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.osgi.annotation.versioning.ConsumerType;

/**
 * <span class="strong">Internal, unstable interface</span>. Service method exporter
 * 
 */
@ConsumerType
public interface RemoteService {

	/**
	 * Internal. Implementers should handle requests for exported service methods
	 * 
	 * @param method
	 *            request method
	 * @param params
	 *            request parameters
	 * @param req
	 *            request
	 * @return result
	 * @throws Exception
	 */
	public Object handleRequest(String method, JSONArray params, HttpServletRequest req) throws Exception;

}
