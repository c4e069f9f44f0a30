/*
 * Immutable holder for one JSON-RPC call: its request id, module, method name, arguments and
 * result. The constructor sets them once, and accessors named after the fields expose them. The
 * accessors return the stored references, so the params array is shared with whoever built the
 * object. toString gives a one-line summary.
 */
package com.zalnoren.mbs.services.remote.json;

import java.util.Arrays;

/**
 * Currently unsupported
 */
public final class JsonRPCData {

	private String pid;

	private String module;

	private String method;

	private Object[] params;

	private Object result;

	public JsonRPCData(String pid, String module, String method, Object[] params, Object result) {
		this.pid = pid;
		this.module = module;
		this.method = method;
		this.params = params;
		this.result = result;
	}

	/**
	 * The id of a request.
	 * 
	 * @return the request id
	 */
	public String pid() {
		return pid;
	}

	/**
	 * The name of the module
	 * 
	 * @return the module name
	 */
	public String module() {
		return module;
	}

	/**
	 * The name of the method
	 * 
	 * @return the method name
	 */
	public String method() {
		return method;
	}

	/**
	 * An Array of objects to pass as arguments to the method.
	 * 
	 * @return method method parameters
	 */
	public Object[] params() {
		return params;
	}

	/**
	 * The result object (or an array of results) if there was no exception or null if the returned type is void.
	 * 
	 * @return the call result
	 */
	public Object result() {
		return result;
	}

	@Override
	public String toString() {
		// Example: pid "7", module "m", method "f", params [1, 2] and result 3 give "JSON-RPC {7:
		// m/f([1, 2]) -> 3}".
		return "JSON-RPC {" + pid + ": " + module + '/' + method + '(' + Arrays.asList(params) + ") -> "
				+ (result) + '}';
	}

}
