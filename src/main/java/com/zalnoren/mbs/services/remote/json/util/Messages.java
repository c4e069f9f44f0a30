/*
 * Holds English message templates for the remote JSON handlers as public constants. {0}, {1} and
 * {2} mark arguments that callers fill with NLS.fmt, as MessageHandler does for ERR_READ_PROP,
 * BAD_PROP, ERR_METHOD_SPEC and ERR_PROCESSING_METHOD. Some templates have no placeholder and are
 * used by appending a value: ERR_PS_UNKNOWN with the platform state number, and ERR_NO_SERV with
 * the module name. The static block passes BUNDLE_NAME and this class to initializeMessages, and
 * the private constructor prevents instances.
 */
package com.zalnoren.mbs.services.remote.json.util;

import com.zalnoren.util.propertiesfile.NLS;

@Deprecated
public final class Messages extends NLS {
    public static final String BUNDLE_NAME = "com.zalnoren.mbs.services.remote.json.util.messages"; //$NON-NLS-1$

    public static final String LOCALE = ""; //$NON-NLS-1$

    public static final String ERR_UNKN_REG_PROP = "Invalid '{0}' property! Unrecognized option: {1}. Service: {2}";
    public static final String ERR_PS_VALIDATING = "Cannot Execute in Platform State VALIDATING";
    public static final String Json_ERR_NO_METHOD = "Method '{0}' not found";
    public static final String ERR_READ_PROP = "Can't read property {0}, will use default {1}";
    public static final String D_CONVERT_JO = "Cant' convert to JSONObject: {0}";
    /**
     * Formatted with the service reference when ignorePlatformState is neither a String nor a
     * String[].
     */
    public static final String BAD_PROP = "Bad type for the remote.exported.methods.ignorePlatformState property in service {0} ";
    public static final String WARN_CL = "Exception loading class {0} ";
    public static final String WARN_J5 = "Can't initialize the Java5 JSON marshaller";
    public static final String WARN_GETTER = "Exception invoking getter {0} on {1}";
    public static final String EXPORTED_REMOTE_SVC = "Exported remote service with PID: {0}";
    public static final String IA_EXC = "Object {0} is not an instance of {1}";
    public static final String ERR_VERSION = "Invalid version only '2.0' is allowed";
    public static final String MULTICALL = "Processing multi-call request";
    /**
     * The ERR_PS_ messages are chosen by MessageHandler from the platform state when it refuses a
     * call, and each is paired with its own error code.
     */
    public static final String ERR_PS_STOPPING = "Cannot Execute in Platform State STOPPING";
    public static final String ERR_PS_INITIALIZING = "Cannot Execute in Platform State INITIALIZING";
    public static final String ERR_PS_UNKNOWN = "Cannot Execute in Platform State:";
    public static final String ERR_PS_STARTING = "Cannot Execute in Platform State STARTING";
    public static final String WARN_SERIALIZE = "Exception serializing {0}";
    public static final String ERR_NO_SERV = "Cannot find Module/Service with PID:";
    public static final String ERR_INTR = "Error initializing Introspector!";
    public static final String Json_SKIP_CLASS = "Ignoring class '{0}' - not exported!";
    public static final String WARN_BEAN = "Exception creating bean instance for {0}";
    /**
     * Sent with code -32000 and HTTP 401 when handleSecurity refuses a call.
     */
    public static final String ERR_NOT_ALLOWED = "Not allowed!";
    public static final String Json_ERR_BAD_PARAMS = "Method '{0}' not found (has methods with same name but with different arguments)";
    /**
     * Logged as a warning when the request text cannot be parsed; the reply then carries code
     * -32700.
     */
    public static final String ERR_PARSE = "Cannot parse request";
    public static final String Json_DO_CLASS = "Processing exported class '{0}'";
    public static final String ERR_PS_RESTORING = "Cannot Execute in Platform State RESTORING";
    public static final String ERR_PS_BUSY = "Cannot Execute in Platform State BUSY";
    public static final String Json_METHOD_INVOKE = "Found method '{0}' with the same number of parameters. Invoking...";
    public static final String EXC_BAD_DATA = "The JSON data '{0}' cannot be deserialized to an object of type {1}";
    public static final String ERR_PS_BACKUPING = "Cannot Execute in Platform State BACKING UP";
    public static final String ERR_INVALID_REG_PROP = "Invalid '{0}' property! Not String[]. Service: {1}";
    public static final String ERR_PS_UPDATING = "Cannot Execute in Platform State UPDATING";
    public static final String WARN_SETTER = "Can't find setter for property {0} in type {1}";
    public static final String WARN_INSTANTIATE = "Exception instantiating {0} ";
    /**
     * Filled with the raw method name when that name contains no slash.
     */
    public static final String ERR_METHOD_SPEC = "The syntax of JSON-RCP 'method' is invalid! Expected <ServicePid>/<Method>, got {0}";
    public static final String Json_METHOD_PARAMS_OK = "Parameters for method '{0}' converted successfully";
    public static final String ERR_MISSING_REG_PROP = "Mandatory property '{0}' not set on service {1}";
    /**
     * Used with code -32600 when "method" is missing or empty.
     */
    public static final String ERR_NO_METHOD = "No 'method' specified";
    public static final String D_CONVERT_JA = "Cant' convert to JSONArray: {0}";
    public static final String Json_ERR_METHOD_INVOKE = "Error invoking method {0} on object {1}";
    /**
     * Debug-logged with the method name and the final error code when a call fails with a
     * Throwable.
     */
    public static final String ERR_PROCESSING_METHOD = "Error while processing method {0}, error code: {1}";

    static {
        initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
