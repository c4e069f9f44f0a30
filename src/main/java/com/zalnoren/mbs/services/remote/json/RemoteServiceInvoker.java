package com.zalnoren.mbs.services.remote.json;

import java.util.Dictionary;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.osgi.annotation.versioning.ConsumerType;

/**
 * <span class="strong">Internal, unstable interface</span>. Service method invoker that should be provided by
 * transport.
 * 
 */
@ConsumerType
public interface RemoteServiceInvoker {

	/**
	 * Invokes the target service method.
	 * 
	 * @param exportedService
	 *            -the target service;
	 * @param resourceId
	 * @param method
	 * @param params
	 * @param req
	 * @return method invoke result
	 * @throws Exception
	 */
	public Object handleRequest(RemoteService exportedService, String resourceId, String method, JSONArray params, HttpServletRequest req) throws Exception;

	/**
	 * Invokes the target service method with specified http headers;
	 * 
	 * @param exportedService
	 * @param resourceId
	 * @param method
	 * @param params
	 * @param headers
	 * @return method invoke result
	 * @throws Exception
	 */
	public Object handleRequest(RemoteService exportedService, String resourceId, String method, JSONArray params, Dictionary headers) throws Exception;
	
}
