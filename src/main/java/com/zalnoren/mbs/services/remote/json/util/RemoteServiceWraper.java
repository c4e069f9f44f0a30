/*
 * Exposes a plain service object as a JSON-RPC RemoteService: it finds a public method by name and
 * argument count on the object's exported types and invokes it reflectively. handleRequest runs
 * findMethod either directly or through PrivilegedRunner, which calls back into
 * dispatchPrivileged. findMethod walks the type tree with processClass, checkMethod picks the
 * candidates, and mapMethodParams converts the JSON arguments. The chosen Method and its argument
 * array travel in a per-call State rather than in fields, so concurrent requests never see each
 * other's match. When nothing matches, resolveMethodNotFound may throw a detailed error before the
 * generic "not found" error is thrown.
 */
package com.zalnoren.mbs.services.remote.json.util;

import com.zalnoren.mbs.services.remote.json.RemoteService;
import com.zalnoren.mbs.services.remote.json.RemoteServiceException;
import com.zalnoren.util.common.PropertyUtils;
import com.zalnoren.util.json.Introspector;
import com.zalnoren.util.json.Marshaller;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.security.PrivilegedDispatcher;
import com.zalnoren.util.security.PrivilegedRunner;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemoteServiceWraper implements RemoteService, PrivilegedDispatcher {
    /**
     * Read once at class load and defaults to "true". While it is true, the not-found error lists
     * the JSON type of each supplied argument.
     */
    private static final boolean METHOD_NOT_FOUND_RESOLVE_PARAMETERS = "true"
            .equals(PropertyUtils.getProperty(null, "mbs.remote.json.methodNotFound.resolveParameters", "true"));
    /**
     * Also read once at class load. When true, the not-found message adds that a method with that
     * name exists with other arguments.
     */
    private static final boolean METHOD_NOT_FOUND_ANNOUNCE_BAD_PARAMETERS = PropertyUtils
            .getBoolean(null, "mbs.remote.json.methodNotFound.announceBadParameters");

    /**
     * The service object on which matched methods are invoked.
     */
    private final Object target;
    /**
     * Fully qualified names of the exported types; a method can match only if it is reached
     * through a type named here.
     */
    private final String[] interfaces;
    private final Log log;
    private final RemoteServicesTracker rst;
    private final boolean security;
    private final boolean passSessionMap;
    /**
     * Key given to the tracker to find a marshaller's introspector; when the tracker returns null,
     * the default introspector is used.
     */
    private final Object marshallerPid;
    /**
     * Methods matched on earlier calls, searched first when the "mbs.remote.json.cacheWrappers"
     * property is true; access is guarded by synchronizing on the list itself.
     */
    private final List<Method> methods = new ArrayList<Method>();

    /**
     * Per-thread record of the declared return type of the method just invoked; it is set only
     * when that invocation returns a non-null value.
     */
    static ThreadLocal<Class<?>> RETURN_TYPE = new ThreadLocal<Class<?>>();
    /**
     * Default introspector with no custom marshallers, built in the constructor.
     */
    private Introspector introspector;

    public RemoteServiceWraper(Object target, String[] interfaces,
            Object marshallerPid, boolean passSessionMap, RemoteServicesTracker rst, Log log, boolean security) {
        this.target = target;
        this.interfaces = interfaces;
        this.marshallerPid = marshallerPid;
        this.passSessionMap = passSessionMap;
        this.log = log;
        this.rst = rst;
        this.security = security;
        introspector = new Introspector(new Marshaller[0]);
    }

    /**
     * Returns the invoked method's result, or null when the privileged lookup fails with an
     * exception other than InvocationTargetException; that failure is logged at warning level. A
     * null class from the lookup means a method was found, and State holds it with its converted
     * arguments. A non-null class is the target's class and leads to the not-found path, which
     * ends in a RemoteServiceException with the JSON-RPC "method not found" code -32601.
     */
    public final Object handleRequest(String method, JSONArray params, HttpServletRequest request)
            throws InvocationTargetException, IllegalArgumentException, IllegalAccessException, RemoteServiceException {
        Class<?> clazz = null;
        State state = new State();
        if (security) {
            try {
                // Same lookup as the else branch, but run through PrivilegedRunner, which calls
                // dispatchPrivileged with FIND_METHOD and these four arguments.
                clazz = (Class<?>) PrivilegedRunner.doPrivileged(null, this, FIND_METHOD, method, params, request, state);
            } catch (InvocationTargetException t) {
                throw t;
            } catch (Exception t) {
                if (log.getLogLevel() >= 2)
                    log.warning(NLS.fmt("Error invoking method {0} on object {1}", method, target), t);
                return null;
            }
        } else {
            clazz = findMethod(method, params, request, state);
        }
        if (clazz == null) { // method is found
            // An exception thrown by the target method reaches the caller wrapped in an
            // InvocationTargetException.
            Object result = state.m.invoke(target, state.args);
            if (result != null)
                RETURN_TYPE.set(state.m.getReturnType());
            return result;
        }

        // method not found
        if (security) {
            try {
                // A RemoteServiceException from here carries the detailed message built by
                // resolveMethodNotFound and is passed on. Any other failure is logged, and the
                // generic error below is thrown instead.
                PrivilegedRunner.doPrivileged(null, this, RESOLVE_METHOD, method, params, clazz, null);
            } catch (RemoteServiceException t) {
                throw t;
            } catch (Exception t) {
                if (log.getLogLevel() >= 2)
                    log.warning(NLS.fmt("Error invoking method {0} on object {1}", method, target), t);
            }
        } else {
            resolveMethodNotFound(method, params, clazz);
        }
        // Reached when resolveMethodNotFound returns without throwing, which happens when
        // parameter resolution is turned off or the message could not be built.
        throw new RemoteServiceException(NLS.fmt("Method '{0}' not found", method), -32601);
    }

    private Class<?> findMethod(String method, JSONArray params, HttpServletRequest request, State status) {
        Class<?> clazz = target.getClass();
        // Returns null on a match and the target's class otherwise; that class is later handed to
        // hasWithTheSameName for the error message.
        return processClass(clazz, method, params, request, status) ? null : clazz;
    }

    /**
     * When resolution is enabled, a successful run always throws. The message gives the method
     * name with a JSON type per argument: method "add" with params [1, "x", null, {}] becomes
     * "add(number, string, null, object)", and with no params it becomes "add()". Values of any
     * other class appear as "? (" plus their class name. A failure while building the message is
     * logged at error level, and the method then returns normally.
     */
    private void resolveMethodNotFound(String method, JSONArray params, Class<?> clazz) throws RemoteServiceException {
        if (METHOD_NOT_FOUND_RESOLVE_PARAMETERS) {
            try {
                StringBuffer strBuff = new StringBuffer(method);
                synchronized (strBuff) {
                    strBuff.append('(');
                    if (params != null && (params.length() > 0)) {
                        String toString;
                        for (int i = 0; i < params.length(); i++) {
                            Object arg = params.get(i);
                            if (arg == JSONObject.NULL)
                                toString = "null";
                            else if (arg instanceof Number)
                                toString = "number";
                            else if (arg instanceof String)
                                toString = "string";
                            else if (arg instanceof JSONObject)
                                toString = "object";
                            else if (arg instanceof JSONArray)
                                toString = "array";
                            else
                                toString = "? (" + (arg == null ? "null" : arg.getClass().getName()) + ')';
                            strBuff.append(toString).append(", ");
                        }
                        // Drops the trailing ", " left after the last argument; this runs only
                        // when at least one argument was appended.
                        strBuff.delete(strBuff.length() - 2, strBuff.length());
                    }
                    strBuff.append(')');
                    // The hint about same-named methods is added only when the announce property
                    // is on and hasWithTheSameName finds such a method.
                    throw new RemoteServiceException(NLS.fmt(METHOD_NOT_FOUND_ANNOUNCE_BAD_PARAMETERS
                                                                     && hasWithTheSameName(clazz,
                                                                             method)
                                                                             ? "Method '{0}' not found (has methods with same name but with different arguments)"
                                                                             : "Method '{0}' not found",
                            strBuff.toString()), -32601);

                }
            } catch (RemoteServiceException e) {
                throw e;
            } catch (Throwable t) {
                // unexpected error while building error message
                if (log.getLogLevel() >= 1) {
                    log.error(t.toString(), t);
                }
            }
        }
    }

    /**
     * Depth-first search for a matching method. If c's name is exported, its public methods,
     * including inherited ones as getMethods returns them, are checked. Each interface of c and
     * each public member class is then searched the same way, stopping at the first match. Types
     * that are not exported are not matched themselves but are still walked, so an exported
     * interface that a non-exported class implements directly is found.
     */
    private boolean processClass(Class<?> c, String method, JSONArray params, HttpServletRequest request, State state) {
        String cName = c.getName();
        if (contains(interfaces, cName)) {
            if (log.getDebug())
                log.debug(NLS.fmt("Processing exported class '{0}'", cName), null);
            // Read on each call rather than once.
            boolean useCache = PropertyUtils.getBoolean(null, "mbs.remote.json.cacheWrappers");
            if (useCache) {
                synchronized (methods) {
                    // A cache hit here skips the reflective scan of c's methods.
                    if (checkMethod(method, params, request, methods, state))
                        return true;
                }
            }
            if (checkMethod(method, params, request, Arrays.asList(c.getMethods()), state)) {
                if (useCache) {
                    synchronized (methods) {
                        methods.add(state.m);
                    }
                }
                return true;
            }
        } else if (log.getDebug())
            log.debug(NLS.fmt("Ignoring class '{0}' - not exported!", cName), null);

        // Only the interfaces c declares directly; superinterfaces are reached through the
        // recursion.
        Class<?>[] classes = c.getInterfaces();
        for (int i = 0; classes != null && i < classes.length; i++) {
            Class<?> cl = classes[i];
            if (processClass(cl, method, params, request, state))
                return true;
        }

        // Public member classes and interfaces, including inherited ones, are searched too.
        classes = c.getClasses();
        for (int i = 0; classes != null && i < classes.length; i++) {
            Class<?> cl = classes[i];
            if (processClass(cl, method, params, request, state))
                return true;
        }
        return false;
    }

    /**
     * Matches by name and parameter count only. With the session map enabled, the first declared
     * parameter is reserved, so foo(Map, int, String) matches a call with two params. Candidates
     * are tried in iteration order, and the first whose arguments convert wins. A conversion
     * failure moves on to the next candidate; if none succeeds, only the last failure is logged.
     */
    private boolean checkMethod(String method, JSONArray params, HttpServletRequest request,
            Collection<Method> methodsList, State state) {
        int additionalParam = passSessionMap ? 1 : 0;
        int paramsLen = params != null ? params.length() : 0;

        if (methodsList == null || methodsList.isEmpty()) {
            return false;
        }

        Throwable jsonExc = null;
        Iterator<Method> iter = methodsList.iterator();
        while (iter.hasNext()) {
            // State.m is overwritten on each iteration, so its value is meaningful only when true
            // is returned.
            state.m = iter.next();

            Class<?>[] types = state.m.getParameterTypes();
            if (state.m.getName().equals(method) && ((types.length - additionalParam) == paramsLen)) {
                if (log.getDebug())
                    log.debug(NLS.fmt("Found method '{0}' with the same number of parameters. Invoking...", method), null);
                try {
                    mapMethodParams(method, params, request, types, state);
                    return true;
                } catch (Throwable t) {
                    jsonExc = t;
                }
            }
        }
        if (jsonExc != null) {
            if (log.getLogLevel() >= 2)
                log.warning(NLS.fmt("Error invoking method {0} on object {1}", method, target), jsonExc);
        }
        return false;
    }

    /**
     * Fills state.args for the candidate method, and any conversion error propagates so
     * checkMethod can try the next overload. Take types [Map, int, String] and params [5, "a"]
     * with the session map on: the JSON is converted against [int, String] and shifted right by
     * one, giving args [sessionMap, 5, "a"].
     */
    private void mapMethodParams(String methodName, JSONArray params, HttpServletRequest request, Class<?>[] types, State state)
            throws Throwable {
        // A marshaller-specific introspector when the tracker can provide one for marshallerPid,
        // otherwise null.
        Introspector introspector = rst.getIntrospector(marshallerPid);

        if (introspector == null)
            introspector = this.introspector;

        if (passSessionMap) {
            // reserve Map parameter space for sessionParams
            Class<?>[] typesL = new Class<?>[types.length - 1];
            for (int i = 1; i < types.length; i++)
                typesL[i - 1] = types[i];

            Object[] res = (Object[])introspector.fromJson(params, Object[].class, typesL);

            // Slot 0 is left empty here and filled only after conversion succeeds, so the session
            // is not read for a candidate that fails to convert.
            state.args = new Object[res.length + 1];
            for (int i = 0; i < res.length; i++)
                state.args[i + 1] = res[i];
        } else {
            state.args = (Object[])introspector.fromJson(params, Object[].class, types);
        }

        if (log.getDebug())
            log.debug(NLS.fmt("Parameters for method '{0}' converted successfully", methodName), null);

        if (passSessionMap)
            state.args[0] = populateSessionParams(request);
    }

    /**
     * Copies every current session attribute into a new map; getSession() with no argument creates
     * a session when the request has none.
     */
    private Map<String, Object> populateSessionParams(HttpServletRequest request) {
        HttpSession session = request.getSession();
        Enumeration<?> attrNames = session.getAttributeNames();
        Hashtable<String, Object> result = new Hashtable<String, Object>(5);
        String name;
        while (attrNames.hasMoreElements()) {
            name = (String)attrNames.nextElement();
            result.put(name, session.getAttribute(name));
        }
        return result;
    }

    /**
     * Matches by identity or by equals; a null array yields false.
     */
    private static boolean contains(Object[] s, Object data) {
        for (int i = 0; s != null && i < s.length; i++) {
            if (s[i] == data || s[i].equals(data))
                return true;
        }
        return false;
    }

    /**
     * Walks the same tree as processClass and reports whether any exported type declares a method
     * with this name, whatever its parameters. The result only shapes the error text.
     */
    private boolean hasWithTheSameName(Class<?> c, String method) {
        String cName = c.getName();
        if (contains(interfaces, cName)) {
            Method[] methods = c.getDeclaredMethods();
            for (int j = 0; methods != null && j < methods.length; j++) {
                Method m = methods[j];
                if (m.getName().equals(method)) {
                    return true;
                }
            }
        }

        Class<?>[] classes = c.getInterfaces();
        for (int i = 0; classes != null && i < classes.length; i++) {
            Class<?> cl = classes[i];
            if (hasWithTheSameName(cl, method))
                return true;
        }

        classes = c.getClasses();
        for (int i = 0; classes != null && i < classes.length; i++) {
            Class<?> cl = classes[i];
            if (hasWithTheSameName(cl, method))
                return true;
        }

        return false;
    }

    private static final int FIND_METHOD = 1;
    private static final int RESOLVE_METHOD = 2;

    /**
     * Callback for PrivilegedRunner. FIND_METHOD returns findMethod's result, and RESOLVE_METHOD
     * either throws the detailed not-found error or returns null. Any other type code returns
     * null.
     */
    public Object dispatchPrivileged(int type, Object arg1, Object arg2, Object arg3, Object arg4)
            throws RemoteServiceException {
        if (type == FIND_METHOD) {
            return findMethod((String)arg1, (JSONArray)arg2, (HttpServletRequest)arg3, (State)arg4);
        } else if (type == RESOLVE_METHOD) {
            resolveMethodNotFound((String)arg1, (JSONArray)arg2, (Class<?>)arg3);
        }
        return null;
    }

    /**
     * Per-request result of the lookup: checkMethod and mapMethodParams fill in the matched method
     * and its converted arguments, and handleRequest reads them.
     */
    private static final class State {
        Method m;
        Object[] args;
    }
}
