/*
 * Sends JSON-RPC 2.0 calls over HTTP POST and turns the replies back into Java values. invoke
 * converts each argument with the introspector, builds a request object carrying a per-client id,
 * and passes it to sendRecv, which opens a new connection, writes the UTF-8 body and parses the
 * reply as one JSON object. createStub wraps invoke in a dynamic proxy so that calls on an
 * interface become remote method names. The seq counter and the cookie are plain instance fields
 * shared by every call; the cookie taken from one response is sent with the next request.
 */
package com.zalnoren.mbs.services.remote.json.client;

import com.zalnoren.mbs.services.remote.json.RemoteServiceException;
import com.zalnoren.util.json.Introspector;
import com.zalnoren.util.json.Marshaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
 * JSON-RPC 2.0 over HTTP
 * HTTP POST Header:
 * Content-Type: application/json,<br>
 * charset (preferred) utf-8
 * Parameter passing [positional]:
 * URL:[ServicePath]; params:JSON-ARRAY
 * SEND JSON-Object,
 * MEMBERS:
 * jsonrpc - String
 * method - String
 * id - int
 * params - JSON-ARRAY
 */
@SuppressWarnings("restriction")
public class JSONRPCClient {

    /**
     * Sent as the Accept header of every request.
     */
    static final String ACCEPT_JSON = "application/json, application/x-javascript, application/javascript, text/javascript, text/x-javascript, text/x-json";
    private final URL uri;
    final Introspector introspector;
    /**
     * Request id source, read then incremented per call, so the ids go 0, 1, 2 and so on for the
     * life of this client.
     */
    private int seq = 0;
    /**
     * Last Set-Cookie value seen, replayed as the Cookie header; null means no Cookie header is
     * sent.
     */
    private String cookie;

    public JSONRPCClient(URL uri) {
        this(uri, null);
    }

    public JSONRPCClient(URL uri, Introspector introspector) {
        this.uri = uri;
        // Without a supplied introspector, a default one is built from an array holding two null
        // marshallers.
        this.introspector = null != introspector ? introspector : new Introspector(new Marshaller[]{null, null});
    }

    public Object invoke(String method, Object[] params) throws IOException, RemoteServiceException {
        JSONArray _params = new JSONArray();
        try {
            // A null params array yields an empty JSON params array rather than an error.
            for (int i = 0; params != null && i < params.length; i++) {
                _params.put(introspector.toJson(params[i]));
            }
        } catch (Exception e) {
            // Any failure while converting an argument is reported with code -32602, JSON-RPC's
            // invalid-params code.
            throw new RemoteServiceException(e.getMessage(), -32602);
        }

        JSONObject message = new JSONObject();
        message.put("jsonrpc", "2.0");
        // Post-increment: the first call of a client sends id 0.
        message.put("id", seq++);
        message.put("method", method);
        message.put("params", _params);

        JSONObject response = sendRecv(message);

        if (response.has("error")) {
            JSONObject error = response.optJSONObject("error");
            if (error != null) {
                // The text is taken from "msg" when present, otherwise from "message", which gives
                // an empty string when that key is also absent; getInt throws if "code" is
                // missing.
                String msg = error.has("msg") ? error.getString("msg") : error.optString("message");
                throw new RemoteServiceException(msg, error.getInt("code"));
            }
            throw new RemoteServiceException("Bad response: " + response, -32700);
        }
        // opt yields null when the response has no "result" member.
        return response.opt("result");
    }

    public <T> T createStub(final String prefix, Class<T> remote) {
        return (T) Proxy.newProxyInstance(
                remote.getClassLoader(),
                new Class<?>[]{remote},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxyObj, Method method, Object[] args) throws Throwable {
                        String methodName = method.getName();
                        // hashCode, equals and toString are answered locally from the proxy's
                        // identity and are never sent to the server.
                        if ("hashCode".equals(methodName)) {
                            return new Integer(System.identityHashCode(proxyObj));
                        }

                        if ("equals".equals(methodName)) {
                            return (proxyObj == args[0] ? Boolean.TRUE : Boolean.FALSE);
                        }

                        if ("toString".equals(methodName)) {
                            return proxyObj.getClass().getName() + '@'
                                    + Integer.toHexString(proxyObj.hashCode());
                        }

                        // Arguments are converted in place, and null or JSON null becomes
                        // JSONObject.NULL; invoke then passes each value through the introspector
                        // again.
                        for (int i = 0; args != null && i < args.length; i++) {
                            Object o = args[i];
                            args[i] = (o != null && !org.json.JSONObject.NULL.equals(o)) ? introspector.toJson(o) : org.json.JSONObject.NULL;
                        }
                        // The remote name is the prefix followed by the Java method name, so
                        // prefix "svc." and method get call "svc.get".
                        Object ret = JSONRPCClient.this.invoke(prefix + methodName, args);
                        if (null == ret)
                            return null;
                        Class<?> targetClass = method.getReturnType();
                        // For void or Object return types the raw JSON value is handed back
                        // without conversion.
                        if (Void.class.equals(targetClass) || Void.TYPE.equals(targetClass) || Object.class.equals(targetClass)) {
                            return ret;
                        }
                        // The conversion overload is chosen by the JSON type of the result, with
                        // the declared return type as the target.
                        if (ret instanceof org.json.JSONObject) {
                            return introspector.fromJson((JSONObject) ret, targetClass);
                        } else if (ret instanceof org.json.JSONArray) {
                            return introspector.fromJson((JSONArray) ret, targetClass, new Class[0]);
                        } else if (ret instanceof Boolean) {
                            return introspector.fromJson((Boolean) ret, targetClass);
                        } else if (ret instanceof Number) {
                            return introspector.fromJson((Number) ret, targetClass);
                        } else if (ret instanceof String) {
                            return introspector.fromJson((String) ret, targetClass);
                        } else if (org.json.JSONObject.NULL.equals(ret)) {
                            // A JSON null result arrives as JSONObject.NULL, not as Java null.
                            return null;
                        }
                        throw new IllegalArgumentException("Invalid object type for " + ret);
                    }
                }

        );
    }

    /**
     * Initializes a connection before send request. Override this method to
     * provide additional configurations.
     *
     * @param connection the target connection
     * @throws IOException
     */
    protected void onBeforeConnect(HttpURLConnection connection) throws IOException {
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setUseCaches(false);
        connection.setDefaultUseCaches(false);
        connection.setRequestMethod("POST");
        // Each call uses its own connection, which sendRecv disconnects once the call is done.
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Accept", ACCEPT_JSON);
        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
    }

    /**
     *
     * This method is called after the connection is established. Override this
     * method to intercept the connection before any action take. After that the
     * response is read from the connection.
     *
     * @param connection
     */
    protected void onAfterConnect(HttpURLConnection connection) throws IOException {
        // A response without Set-Cookie keeps the stored cookie.
        String setCookie = connection.getHeaderField("Set-Cookie");
        if (setCookie != null) {
            cookie = setCookie;
        }
    }

    private JSONObject sendRecv(JSONObject message) throws IOException, RemoteServiceException {
        // The body is encoded before connecting so that Content-Length can be set to its exact
        // byte count.
        byte[] bytes = message.toString().getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) uri.openConnection();
        InputStream is = null;
        try {
            // Request properties must all be set before connect, so the hook runs first.
            onBeforeConnect(connection);
            connection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
            connection.connect();
            OutputStream os = connection.getOutputStream();
            os.write(bytes);
            os.flush();
            os.close();

            is = connection.getInputStream();
            // Any non-null Content-Encoding is treated as gzip, the only encoding the request
            // offers.
            if (connection.getContentEncoding() != null) {
                is = new GZIPInputStream(is);
            }
            // Runs after getInputStream, when the response headers are available.
            onAfterConnect(connection);
            String encoding = connection.getContentType();
            if (null != encoding) {
                // Only the exact ";charset=" form is matched: for
                // "application/json;charset=ISO-8859-1", idx + 9 skips the nine marker characters
                // and leaves "ISO-8859-1", while "application/json; charset=utf-8" with a space
                // falls back to UTF-8.
                int idx = encoding.toLowerCase().indexOf(";charset=");
                if (idx > 0)
                    encoding = encoding.substring(idx + 9);
                else
                    encoding = null;
            }
            if (null == encoding)
                encoding = "UTF-8";
            String content = IOUtils.toString(is, encoding);
            try {
                Object raw = new JSONTokener(content).nextValue();
                // The top-level reply must be a single JSON object; an array or a bare value is
                // rejected with the parse-error code -32700.
                if (!(raw instanceof JSONObject)) {
                    throw new RemoteServiceException("Invalid response type: " + (null == raw ? "null" : raw.getClass()), -32700);
                }
                return (JSONObject) raw;
            } catch (JSONException e) {
                throw new RemoteServiceException(e.getMessage(), -32700);
            }
        } finally {
            // Runs on success and on every exception, closing the stream and releasing the
            // connection.
            IOUtils.closeQuietly(is);
            connection.disconnect();
        }
    }
}
