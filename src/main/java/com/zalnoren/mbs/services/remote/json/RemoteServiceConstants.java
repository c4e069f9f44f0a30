package com.zalnoren.mbs.services.remote.json;

import org.osgi.annotation.versioning.ProviderType;

/**
 * Internal. Related to {@link RemoteService} configuration
 */
@ProviderType
public interface RemoteServiceConstants extends com.zalnoren.mbs.services.remote.RemoteServiceConstants {

	/** JSON-RPC related config prefix */
	public static final String CONFIG_JSON_RPC = "json-rpc";

	/**
	 * Expected to be followed by a string in a format '<i>maj.min</i>' which will be used as a version of the JSON-RPC
	 * protocol
	 */
	public static final String CONFIG_JSON_RPC_VERSION = CONFIG_JSON_RPC + ".version";

	/**
	 * Configuration marshalling PID
	 */
	public static final String MARSHALLING_PID = "remote.json.marshalling.pid";

	/**
	 * Parameter which specifies if the remote session arguments are enabled
	 */
	public static final String REMOTE_SESSION_ARGUMENTS_ENABLED = "remote.session.arguments.enabled";

	/**
	 * Custom configuration for supported and/or unsupported methods for every service
	 */
	public static final String CONFIG_EXPORTED_METHODS = "remote.exported.methods";

	/**
	 * ignore or not the platform state when searching for references to the exported services;
	 */
	public static final String CONFIG_EXPORTED_METHODS_IGNOREPS = "remote.exported.methods.ignorePlatformState";

	/**
	 * Custom authorization configuration for a service expected to be used by the role filter;
	 */
	public static final String CONFIG_SECURE_ROLE = "service.secure.rolefilter";

	/**
	 * IP filter object used to provide security
	 */
	public static final String CONFIG_SECURE_IP = "service.secure.ipfilter";
	/**
	 * HTTPS security configuration
	 */
	public static final String CONFIG_SECURE_HTTPS = "service.secure.https";

	/**
	 * Custom security configuration defined by a class in a specific package used by the service
	 */
	public static final String CONFIG_SECURE_CUSTOM = "service.secure.custom";


	/**
	 * Configuration object provided as a request attribute allowing some parameters (like method overrides) expected by
	 * the marshaller to be passed to a specific service or servlet respectively;
	 */
	public static final String ATTR_CONFIG_SERVICE = "remote.config.service";

	/**
	 * Configuration object provided as a servlet context attribute allowing to handle custom parameters (like the above
	 * {@link #ATTR_CONFIG_SERVICE}) for different security filters that remote services support globally for every
	 * installed services.
	 */
	public static final String ATTR_CONFIG_GLOBAL = "remote.config.global";

}
