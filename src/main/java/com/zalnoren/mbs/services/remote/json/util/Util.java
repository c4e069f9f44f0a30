/*
 * Static helpers for the JSON-RPC exporter. One decides from service properties whether a service
 * is exported through this JSON-RPC implementation, and the other writes a JSON-RPC error entry
 * into a response object.
 */
package com.zalnoren.mbs.services.remote.json.util;

import com.zalnoren.mbs.services.remote.json.RemoteServiceConstants;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

final class Util implements RemoteServiceConstants {
    /**
     * Reads the system property com.zalnoren.mbs.services.remote.json.traces; when it is true,
     * error responses also carry a stack trace.
     */
    public static final boolean    DUMP                     = Boolean.getBoolean("com.zalnoren.mbs.services.remote.json.traces");

    /**
     * Intents accepted in service.exported.intents and service.exported.intents.extra.
     */
    public static final String[]   INTENTS                  = { "json-rpc",
                                                                    "service.secure.custom", 
                                                                    "service.secure.https", 
                                                                    "service.secure.ipfilter",
                                                                    "service.secure.rolefilter" };
    public static final String[]   CONFIGS                  = { "json-rpc" };

    private Util() {
    }

    /**
     * Checks whether the referenced service exports its interfaces with intents and configs supported here.
     */
    public static boolean isSupportedRemoteService(ServiceReference<Object> ref, Log log) {
        // service.exported.interfaces is mandatory, and its values must be names from the
        // service's objectClass. Intents and configs may be absent, but if present, every value
        // must be in the allowed lists. For example, intents {"json-rpc", "service.secure.https"}
        // pass, while {"json-rpc", "other"} fail.
        String[] objectClasses = (String[])ref.getProperty(Constants.OBJECTCLASS);
        return checkProp("service.exported.interfaces", ref, objectClasses, true, log)
                && checkProp("service.exported.intents", ref, INTENTS, false, log)
                && checkProp("service.exported.intents.extra", ref, INTENTS, false, log)
                && checkProp("service.exported.configs", ref, CONFIGS, false, log);
    }

    /**
     * An absent property passes only when it is not mandatory. A String value passes if it is "*"
     * or allowed, and a String[] passes if it is exactly {"*"} or every element is allowed, so an
     * empty array passes. A value of any other type fails.
     */
    private static boolean checkProp(String name, ServiceReference<Object> ref, String[] allowedValues, boolean mandatory,
            Log log) {
        Object value = ref.getProperty(name);
        if (value == null) {
            if (mandatory && log.getDebug())
                log.debug(NLS.fmt("Mandatory property '{0}' not set on service {1}", name, ref), null);
            return !mandatory;
        }

        if (value instanceof String) {
            if ("*".equals(value))
                return true;
            return contains(allowedValues, value);
        } else if (value instanceof String[]) {
            String[] s = (String[])value;
            if (s.length == 1 && "*".equals(s[0])) {
                return true;
            }
            for (int i = 0; i < s.length; i++) {
                if (!contains(allowedValues, s[i])) {
                    if (log.getDebug())
                        log.debug(NLS.fmt("Invalid '{0}' property! Unrecognized option: {1}. Service: {2}", name, s[i], ref),
                                null);
                    return false;
                }
            }
        } else {
            if (log.getDebug())
                log.debug(NLS.fmt("Invalid '{0}' property! Not String[]. Service: {1}", name, ref), null);
            return false;
        }

        return true;
    }

    private static boolean contains(Object[] s, Object data) {
        for (int i = 0; s != null && i < s.length; i++)
            if (s[i] == data || s[i].equals(data))
                return true;
        return false;
    }

    /**
     * Removes params and puts an error object holding the code and a message: the error's message
     * when error is given, otherwise the message argument. With DUMP on, "data" holds the stack
     * trace of cause if given, otherwise of error. Any exception while building the entry is
     * swallowed, which can leave result without an error entry.
     */
    public static void appendError(JSONObject result, int code, String message, Throwable error, Throwable cause) {
        try {
            result.remove("params");

            JSONObject errorObject = new JSONObject().put("code", code);
            if (error != null) {
                if (DUMP) {
                    StringWriter out = new StringWriter();
                    if (cause == null)
                        error.printStackTrace(new PrintWriter(out));
                    else
                        cause.printStackTrace(new PrintWriter(out));
                    errorObject.put("data", out.toString());
                }
                errorObject.put("message", error.getMessage());
            } else {
                errorObject.put("message", message);
            }

            result.put("error", errorObject);
        } catch (Throwable e) {
        }
    }
}
