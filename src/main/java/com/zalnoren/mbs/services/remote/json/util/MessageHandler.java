/*
 * Processes JSON-RPC 2.0 requests, single or batched, by resolving "module/method" names to remote
 * services through RemoteServicesTracker and invoking them, either directly or through a tracked
 * RemoteServiceInvoker. processJSONRequest parses the text into an array of calls and hands each
 * object to processSingleRequest. processSingleRequest edits that same object in place: it removes
 * "method" and "params" and adds either "result" or an "error", plus optional "http.status",
 * "http.body" and "http.contentType". A call that sets "http.status" stops the batch, and
 * getHttpResponse then finds that call and copies its error onto the calls after it. The
 * constructor opens the invoker tracker and creates the remote service tracker; close calls
 * rst.stop() and closes the invoker tracker.
 */
package com.zalnoren.mbs.services.remote.json.util;

import com.zalnoren.mbs.services.platform.PlatformState;
import com.zalnoren.mbs.services.remote.event.RemoteEventsException;
import com.zalnoren.mbs.services.remote.json.RemoteService;
import com.zalnoren.mbs.services.remote.json.RemoteServiceConstants;
import com.zalnoren.mbs.services.remote.json.RemoteServiceException;
import com.zalnoren.mbs.services.remote.json.RemoteServiceInvoker;
import com.zalnoren.util.json.Marshaller;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.SecurityUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

public class MessageHandler implements RemoteServiceConstants {
    /**
     * Sentinel for "no error yet". No code assigned in this file equals Integer.MIN_VALUE, so
     * errorCode != NO_ERROR means some step failed.
     */
    private static final int NO_ERROR = Integer.MIN_VALUE;

    /**
     * Looks up service references, services, per-service introspectors and the method list by
     * module name; it is created in the constructor and stopped in close.
     */
    final RemoteServicesTracker rst;

    /**
     * May be null; then the platform state check is skipped and every call goes straight to
     * service lookup.
     */
    final PlatformState pss;

    final Log log;

    /**
     * Opened in the constructor. getService() may return null, and then remote services are called
     * directly (see invokeRemoteMethod).
     */
    final ServiceTracker<RemoteServiceInvoker, RemoteServiceInvoker> invokerTracker;

    /**
     * Default introspector with no marshallers. It is used when the tracker has no introspector
     * for a service's "remote.json.marshalling.pid", and it is always used to convert
     * RemoteEventsException events.
     */
    private final com.zalnoren.util.json.Introspector introspector;

    /**
     * Stores the maximum data size to be written in the log.
     */
    int maxLog;

    /**
     * Default maximum data size to be written in the log
     */
    final static int DEF_MAX_LOG = 1024;

    /**
     * Property name for the maximum data size to be written in the log
     */
    final static String MAX_LOG_PROP = "mbs.json.debug.maxDataSize"; //$NON-NLS-1$

    /**
     * Reads maxLog through SecurityUtil.doPrivileged with PD. Any exception, including a failed
     * Integer cast or a null result, falls back to DEF_MAX_LOG, with a warning only at log level 2
     * or higher.
     */
    public MessageHandler(BundleContext context, boolean security,
                          PlatformState platformState, Log log) {
        this.rst = new RemoteServicesTracker(context, log, security);
        this.pss = platformState;
        this.log = log;
        try {
            this.maxLog = ((Integer) new SecurityUtil()
                .doPrivileged(new PD(), 0, context)).intValue();
        } catch (Exception e) {
            if (log.getLogLevel() >= 2) {
                log.warning(NLS.fmt(Messages.ERR_READ_PROP,
                                        MAX_LOG_PROP, new Integer(DEF_MAX_LOG)), e);
            }
            this.maxLog = DEF_MAX_LOG;
        }

        introspector = new com.zalnoren.util.json.Introspector(new Marshaller[]{});

        invokerTracker =
            new ServiceTracker<RemoteServiceInvoker, RemoteServiceInvoker>(context,
                    RemoteServiceInvoker.class.getName(), null);
        invokerTracker.open();
    }

    public void close() {
        this.rst.stop();
        if (null != invokerTracker) {
            invokerTracker.close();
        }
    }

    /** Checks if the request is multi or single call. 
     * @param data the request
     * @return whether the request represents a multicall
     */
    public boolean isMultiple(String data) {
        // Only a '[' at index 0 marks a batch. The empty string, and text with whitespace before
        // '[', count as single calls.
        return data.length() > 0 && data.charAt(0) == '[';
    }

    /**
     * Finds the first handled call that has the parameter "http.status" set to a value other than -1.
     * If that call also carries an "error" object, the error is copied to all following calls,
     * replacing their "method" and "params".
     * @param rpcCall The execution result of the method processJSONRequest.
     * @return The first call with an "http.status", or null if there is none.
     */
    public JSONObject getHttpResponse(JSONArray rpcCall) {
        JSONObject lRrpcCall = null;
        JSONObject httpResponse;
        httpResponse = null;
    
        JSONObject error = null;

        // A call whose "http.status" is missing or -1 does not count. After the first match, each
        // later object loses "method" and "params" and receives the same error object, so calls
        // left unrun by an early return in processJSONRequest report that error. Elements that are
        // not objects throw JSONException and are skipped.
        for (int i = 0; i < rpcCall.length(); i++) {
          try {
              lRrpcCall = rpcCall.getJSONObject(i);
              if(httpResponse == null){
                  int httpStatus = optInt(lRrpcCall, "http.status" , -1);
                  if(httpStatus != -1){
                      httpResponse = lRrpcCall;  
                      error = optJSONObject(lRrpcCall, "error");  
                  }
              }else{  
                  if(error != null){
                      lRrpcCall.remove("method");
                      lRrpcCall.remove("params");
                      lRrpcCall.put("error", error);
                  }
              }
          } catch (JSONException e) {
              // Ignore the cast here
          }
        }       
        return httpResponse;
    }
    
    /**
     * Same as the six-argument form, but collects no listener data.
     */
    public JSONArray processJSONRequest(String data, boolean multiple, HttpServletRequest req,
    									HttpServletResponse resp,  Dictionary requestParams) {
    	return processJSONRequest(data, multiple, req, resp, requestParams, null);
    }
    
    /** Process a request.
     * @param data  - string representation of JSON request
     * @param multiple the data may contain multiple requests (batch)
     * @param req  the http request service invocation was because 
     * @param resp the http response
     * @param requestParams the initial http request parameters
     * @param listenerData list with information about the processed remote method calls
     * @return JSONArray with the responses or empty array
     */
    public JSONArray processJSONRequest(String data, boolean multiple, HttpServletRequest req,
                                        HttpServletResponse resp,  Dictionary requestParams, List<Map<String, Object>> listenerData) {
        JSONArray rpcCall = null;
       
        try {
            // A batch is parsed as an array, and a single call is wrapped in a one-element array
            // so both share the loop below. Any parse failure lands in the outer catch.
            if (multiple) {
                // batch call
                rpcCall = new JSONArray(data);
                if (log.getDebug()) {
                    log.debug(Messages.MULTICALL, null);
                }
            } else {
                // single call
                rpcCall = new JSONArray().put(new JSONObject(data));
            }
            JSONObject lRrpcCall;
            for ( int i = 0 ; i < rpcCall.length(); i++) {
              try{
                // A non-object element throws here, before a listener map is added. So
                // listenerData holds one map per object element reached, in order, and a map stays
                // empty if its call records no listener info.
                lRrpcCall = rpcCall.getJSONObject(i);
                Map<String, Object> listenerInfo = null;
                if (listenerData != null) {
                	listenerInfo = new HashMap<String, Object>(5);
                	listenerData.add(listenerInfo);
                }
                processSingleRequest(lRrpcCall, req, resp, requestParams, listenerInfo);
                // Stops at the first call that set "http.status", and later elements are returned
                // untouched as request objects. Example: in [a, b, c], if b gets status 401, c is
                // never invoked.
                int httpStatus = optInt(lRrpcCall, "http.status", -1);
                if(httpStatus != -1){
                  // if there is an error or a warning with a critical http status code
                  // then we must break the process chain and return the error
                  return rpcCall;
                }
              }catch(JSONException ignored){
              }
            }
        } catch (JSONException e) {
            if (log.getLogLevel() >= 2) {
                log.warning(Messages.ERR_PARSE, e);
            }
            // On unparseable input the whole reply becomes one object with code -32700 and
            // "jsonrpc" "2.0". No "id" can be echoed because none was read.
            JSONObject errorReply = new JSONObject();
            rpcCall = new JSONArray().put(errorReply);
            try {
                JSONObject errorObject = new JSONObject().put("code",
                                         -32700);
                errorReply.put("error", errorObject);
                errorReply.put("jsonrpc", "2.0");
            } catch (JSONException e1) {
                // we ignore it here
            }
        }
        return rpcCall;
    }

    /**
     * Same as the five-argument form, but records no listener info.
     */
    public final JSONObject processSingleRequest(JSONObject rpcCall, HttpServletRequest req,
                                  HttpServletResponse resp, Dictionary requestParams) {
    	return processSingleRequest(rpcCall, req, resp, requestParams, null);
    }
    
    /** 
     * Process one of the JSON requests
     * @param rpcCall the request
     * @param req the http request or null if mbus
     * @param resp the http response or null if mbus
     * @param requestParams the parameters from the request
     * @param listenerInfo empty map that will be filled with listener info, could be null 
     * @return JSONObject response. It will contain result or error.
     */
    public final JSONObject processSingleRequest(JSONObject rpcCall, HttpServletRequest req,
            HttpServletResponse resp, Dictionary requestParams, Map<String, Object> listenerInfo) {
        // The call object is modified and returned: "jsonrpc" and "id" stay, "method" and "params"
        // are removed, and "result" or an error is added. These locals collect the outcome, and
        // the error block at the end writes them out.
        int errorCode = NO_ERROR;
        String errorMessage = null;
        int httpStatus = -1;
        String httpBody = null;
        String httpContentType = null;
        Throwable error = null;
        Throwable cause = null;
        String methodName, version;

        // Only the exact string "2.0" is accepted. A missing "jsonrpc" gives null and the -32600
        // version error.
        version = optString(rpcCall, "jsonrpc");
        if ("2.0".equals(version)) {
            methodName = optString(rpcCall, "method");

            // Removed before validation, so even a failing call no longer carries "method" in the
            // reply.
            rpcCall.remove("method");

            if (null == methodName || methodName.length() == 0) {
                errorCode = -32600;
                errorMessage = Messages.ERR_NO_METHOD;
            } else {

                // Paired with log.end in the finally block, so every begin gets an end even when
                // invocation throws.
                log.begin(methodName);
                try {
                    // system.listMethods skips name splitting, the platform state check and
                    // handleSecurity.
                    boolean listMethods = "system.listMethods".equals(methodName);
                    String module = null;
                    String method = null;
                    ServiceReference<Object> ref  = null;
                    RemoteService remoteService = null;

                    if (!listMethods) {
                        // Splits at the first slash: "cfg/get/all" gives module "cfg" and method
                        // "get/all". A name without a slash is error -32600.
                        int slash = methodName.indexOf('/');
                        if (slash != -1) {
                            module = methodName.substring(0, slash);
                            method = methodName.substring(slash + 1);

                            ref = rst.getRemoteServiceRef(module);
                            // state check
                            if (null != pss) {
                                int state = pss.getPlatformState();
                                // Any state other than 100 blocks the call unless the service's
                                // ignorePlatformState property matches; ignorePS gets the full
                                // "module/method" name. If ref is null, the state error takes
                                // precedence over the missing-service error.
                                if (state != 100 && (ref == null || !ignorePS(ref, methodName, log))) {
                                    // Each listed state maps to its own code and message. Any
                                    // other state gives -32010 with the number appended, so state
                                    // 7 yields "Cannot Execute in Platform State:7".
                                    switch (state) {
                                    case Integer.MAX_VALUE:
                                        errorCode  = -32009;
                                        errorMessage = Messages.ERR_PS_STOPPING;

                                        break;
                                    case 30:
                                        errorCode  = -32006;
                                        errorMessage = Messages.ERR_PS_INITIALIZING;
                                        break;

                                    case 0:
                                    case 1:
                                        errorCode  = -32002;
                                        errorMessage = Messages.ERR_PS_STARTING;
                                        break;

                                    case 120:
                                        errorCode  = -32008;
                                        errorMessage = Messages.ERR_PS_BUSY;
                                        break;

                                    case 40:
                                        errorCode  = -32007;
                                        errorMessage = Messages.ERR_PS_VALIDATING;
                                        break;

                                    case 5:
                                        errorCode  = -32003;
                                        errorMessage = Messages.ERR_PS_BACKUPING;
                                        break;

                                    case 20:
                                        errorCode  = -32005;
                                        errorMessage = Messages.ERR_PS_RESTORING;
                                        break;

                                    case 10:
                                    case 11:
                                        errorCode  = -32004;
                                        errorMessage = Messages.ERR_PS_UPDATING;
                                        break;

                                    default:
                                        errorCode  = -32010;
                                        errorMessage = Messages.ERR_PS_UNKNOWN + state;
                                        break;
                                    }
                                }
                            }
                            // invoke method
                            if (errorCode == NO_ERROR) {
                                // ref is null when no service is tracked for the module. Both null
                                // cases end as -32601 with the module name appended.
                                remoteService = (null != ref) ? rst.getRemoteService(ref, module) : null;

                                if ((null != remoteService) && null != ref) {
                                    if (req != null) {
                                        // All registration properties of the target service are
                                        // set as a request attribute before handleSecurity and the
                                        // invocation run.
                                        req.setAttribute("remote.config.service", getRegistrationProperties(ref)); // NOI18N
                                    }

                                    // Handle HTTP Basic Authentication
                                    if (!handleSecurity(req, resp, module, method)) {
                                        // A refused call gets -32000 and HTTP 401, and that status
                                        // later stops a batch in processJSONRequest.
                                        errorCode  = -32000;
                                        errorMessage = Messages.ERR_NOT_ALLOWED;
                                        httpStatus = HttpServletResponse.SC_UNAUTHORIZED;
                                    }
                                } else {
                                    errorCode  = -32601;
                                    errorMessage = Messages.ERR_NO_SERV + module;
                                }
                            }
                        } else {
                            errorCode = -32600;
                            errorMessage = NLS.fmt(Messages.ERR_METHOD_SPEC,
                                                   methodName);
                        }
                    }

                    if (errorCode == NO_ERROR) {
                        // A missing "params" becomes null. Any non-array value is wrapped, so
                        // {"a":1} is passed as [{"a":1}].
                        Object paramValue = rpcCall.remove("params");
                        JSONArray params;
                        if (null == paramValue) {
                            params = null;
                        } else if (paramValue instanceof JSONArray) {
                            params = (JSONArray) paramValue;
                        } else {
                            params = new JSONArray().put(paramValue);
                        }

                        try {
                            // Fetched on each call, so an invoker that is registered or removed at
                            // runtime takes effect on the next request.
                            RemoteServiceInvoker invoker = invokerTracker.getService();

                            // invoke method
                            if (listMethods) {
                                // add some information to the results if needed
                                rst.listMethods(rpcCall);
                                 // With an invoker, the call object itself is put at parameter
                                 // index 0, replacing any existing first parameter. It is passed
                                 // with module "system.listMethods" and no method, the invoker's
                                 // return value is not used, and no "result" is put here.
                                 if (null != invoker) {
                                     if (params == null) {
                                         params = new JSONArray();
                                     }
                                     params.put(0, rpcCall);
                                     this.invokeRemoteMethod(invoker, null, methodName, null, params, req, requestParams);
                                 }
                            } else {
                                // a method to invoke
                                Object ret = this.invokeRemoteMethod(invoker, remoteService, module, method,  params, req, requestParams);
                                // ref is non-null here, because with no error outside listMethods
                                // the lookup above found a service.
                                Object pid = ref.getProperty("service.pid");
                                // Listener info is recorded only for services whose "service.pid"
                                // is a String.
                                if (listenerInfo != null && pid instanceof String) {
                                    listenerInfo.put("params", params);
                                    listenerInfo.put("service.pid", pid);
                                    listenerInfo.put("module", module);
                                    listenerInfo.put("method", method);
                                    listenerInfo.put("returnValue", ret);
                                }
                                // the declared return type recorded by the wrapper, if any,
                                // is the destination type info; it is cleared once read
                                Class<?> type = null;
                                if (null != ret) {
                                    type = RemoteServiceWraper.RETURN_TYPE.get();
                                    if (null != ret) {
                                        RemoteServiceWraper.RETURN_TYPE.set(null);
                                    }
                                }
                                // A service names its own introspector with this property. If the
                                // tracker returns none for it, the default field is used.
                                Object introspectorPid = ref.getProperty("remote.json.marshalling.pid");
                                com.zalnoren.util.json.Introspector introspector = rst.getIntrospector(introspectorPid);
                                if (introspector == null) {
                                    introspector = this.introspector;
                                }
                                ret = introspector.toJson(ret, type);
                                // If the converted result is an object carrying "http.status",
                                // that status, body and content type are copied onto the call as
                                // well.
                                if (ret instanceof JSONObject &&
                                    !JSONObject.NULL.equals(ret)) {
                                    checkHttp(rpcCall, (JSONObject) ret);
                                }
                                rpcCall.put("result", ret);
                            }
                        } catch (InvocationTargetException t) {
                            // The reflection wrapper is unwrapped so the checks below see the
                            // service's own exception.
                            errorCode = -32001;
                            error = t.getTargetException();
                        } catch (Throwable t) {
                            errorCode = -32001;
                            error = t;
                        }

                        // RemoteServiceException supplies its own code, cause and HTTP fields;
                        // errorMessage stays null on this path.
                        if (error instanceof RemoteServiceException) {
                            RemoteServiceException rse = (RemoteServiceException) error;
                            errorCode = rse.getErrorCode();
                            cause = rse.getCause();
                            httpStatus= rse.getHttpStatus();
                            httpBody = rse.getHttpBody();
                            httpContentType = rse.getHttpContentType();
                        } else if (error instanceof SecurityException) {
                            // SecurityException maps to -32000 with HTTP 401, the same as a
                            // refused handleSecurity.
                            errorCode  = -32000;
                            errorMessage = error.getMessage();
                            httpStatus = HttpServletResponse.SC_UNAUTHORIZED;
                        } else if (error instanceof RemoteEventsException) {
                            // Return events. With error code and message.
                            RemoteEventsException ree = (RemoteEventsException) error;
                            // With events, the failure becomes a success: the code is reset, the
                            // message becomes "warning", the events become "result", and
                            // "http.status" 507 ends a batch. Without events it stays a -32001
                            // error. Conversion here uses the default introspector field.
                            Object[] events = ree.getEvents();
                            if (null != events) {
                                try {
                                    Object ret = introspector.toJson(events, Object[].class);
                                    if (ret instanceof JSONObject &&
                                        !JSONObject.NULL.equals(ret)) {
                                        checkHttp(rpcCall, (JSONObject) ret);
                                    }
                                    errorCode = NO_ERROR;
                                    // but we will put a warning
                                    rpcCall.put("warning", ree.getMessage());
                                    // and the result
                                    rpcCall.put("result", ret);
                                    rpcCall.put("http.status", 507);
                                } catch (Throwable t) {
                                    // If conversion fails, the error block below still runs, and
                                    // it removes any "result" already put.
                                    errorCode = -32001;
                                    error = t;
                                }
                            }
                            // otherwise it will be show as exception
                        }
                    }

                } finally {
                    log.end(methodName);
                }
            }
        } else {
            errorCode = -32600;
            errorMessage = Messages.ERR_VERSION;
            methodName = null;
        }

        if (errorCode != NO_ERROR) {
            // Drops any "result" set before the failure, so the reply carries the error alone.
            rpcCall.remove("result");
            Util.appendError(rpcCall, errorCode, errorMessage, error, cause);
            try {
                // HTTP fields are added only when a status was set. The content type is added only
                // together with a non-empty body.
                if(httpStatus != -1){
                    rpcCall.put("http.status", httpStatus);
                    if (httpBody != null && httpBody.length() > 0) {
                        rpcCall.put("http.body", httpBody);
                        if (httpContentType != null && httpContentType.length() > 0) {
                            rpcCall.put("http.contentType", httpContentType);
                        }
                    }
                }
            } catch (JSONException e) {
                // ignored
            }
            // Only failures carrying a Throwable are debug-logged; validation errors such as a bad
            // version are not.
            if (null != error && methodName != null && log != null && log.getDebug()) {
                log.debug(NLS.fmt(Messages.ERR_PROCESSING_METHOD,
                                  methodName, new Integer(errorCode)), error);
            }
        }

        return rpcCall;
    }

    /**
     * Checks whether the call is allowed; this implementation allows every call.
     *
     * @return true if the call may proceed
     */
    public boolean handleSecurity(HttpServletRequest req, HttpServletResponse resp, String module,
                                  String method) {
        // Public and non-final, so a subclass can refuse calls. Returning false makes
        // processSingleRequest answer -32000 with HTTP 401.
        return true;
    }

    /**
     * Without an invoker, the service handles the request itself. With one, the invoker gets the
     * service and module plus either the HTTP request or, when req is null, requestParams.
     * system.listMethods passes a null remoteService and reaches here only when an invoker exists.
     */
    public Object invokeRemoteMethod(RemoteServiceInvoker invoker,
                                  RemoteService remoteService, String module, String method, JSONArray params, HttpServletRequest req, Dictionary requestParams)
                                  throws Exception {

        return
            ((null == invoker) ?
             remoteService.handleRequest(method, params, req) :
             ((req == null) ?
              invoker.handleRequest(remoteService, module, method, params, requestParams) :
              invoker.handleRequest(remoteService, module, method, params, req)));
    }

    /**
     * Matches the property against the full "module/method" name. A String matches when it is "*"
     * or equal to the name. A String[] matches when its first entry is "*" or any entry is equal,
     * so ["a/x", "*"] matches only "a/x". An empty array gives false, and any other type logs
     * BAD_PROP and returns false.
     */
    private static boolean ignorePS(ServiceReference<Object> ref, String method, Log log){
        Object ignore = ref.getProperty("remote.exported.methods.ignorePlatformState");
        if(ignore == null){
            return false;
        }else{
            if(ignore instanceof String){
                return "*".equals(ignore) || method.equals(ignore);
            }else{
                if(ignore instanceof String[]){
                    String[] ignoreList = (String[])ignore;
                    if(ignoreList.length == 0){
                        return false;
                    }else{
                        if(ignoreList[0].equals("*")){
                            return true;
                        }else{
                            for(int i = 0; i < ignoreList.length; i++){
                                if(method.equals(ignoreList[i])){
                                    return true;
                                }
                            }
                        }
                    }
                }else{
                    log.warning(NLS.fmt(Messages.BAD_PROP, ref), null);
                }
            }
        }
        return false;
    }

    /**
     * Copies every registration property into a new Hashtable sized one above the key count.
     */
    private static Dictionary<String, Object> getRegistrationProperties(ServiceReference<Object> ref) {
        String[] keys = ref.getPropertyKeys();
        Hashtable<String, Object> ret = new Hashtable<String, Object>(keys.length + 1);
        for (int i = 0; i < keys.length; i++) {
            ret.put(keys[i], ref.getProperty(keys[i]));
        }
        return ret;
    }

    /**
     * Truncates data longer than maxLog: with maxLog 1024 and 1500 characters, the first 1023 are
     * kept, followed by " : 476 more bytes". Level 1 logs as error, 2 as warning and 3 as info
     * without the exception; any other level logs as debug.
     */
    public void log(int level, String data, Exception e) {
        if (data.length() > maxLog) {
            data = data.substring(0, maxLog -1) + " : " + (data.length() - maxLog) +
            " more bytes";
        }
        switch (level) {
        case 1:
            log.error(data, e);
            break;
        case 2:
            log.warning(data, e);
            break;
        case 3:
            log.info(data);
            break;
        default:
            log.debug(data, e);
            break;
        }

    }

    /**
     * Copies HTTP fields from a converted result onto the call: the status only if present and not
     * -1, the body only if non-empty, and the content type only when a body was copied.
     */
    private static void checkHttp(JSONObject dest, JSONObject ret)
                                  throws JSONException {
        int httpStatus = optInt(ret, "http.status" , -1);
        if (httpStatus != -1) {
            dest.put("http.status", httpStatus);
            String httpBody = optString(ret, "http.body");
            if (httpBody != null && httpBody.length() > 0) {
                dest.put("http.body", httpBody);
                String httpCT = optString(ret, "http.contentType");
                if (httpCT != null && httpCT.length() > 0) {
                    dest.put("http.contentType", httpCT);
                }
            }
        }
    }

    /**
     * has() is checked first, so a missing key yields def; a present non-numeric value also yields
     * def through optInt.
     */
    private static int optInt(JSONObject json, String key, int def) {
      return json.has(key) ? json.optInt(key, def) : def;
    }

    /**
     * Returns null rather than an empty string when the key is absent, and callers test for that
     * null.
     */
    private static String optString(JSONObject json, String key) {
      return json.has(key) ? json.optString(key) : null;
    }

    /**
     * Returns null when the key is absent or its value is not a JSON object.
     */
    private static JSONObject optJSONObject(JSONObject json, String key) {
      return json.has(key) ? json.optJSONObject(key) : null;
    }

}
