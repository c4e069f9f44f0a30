/*
 * Tests the JSON-RPC message handler end to end. A single Felix framework is started for the whole
 * class, with the demo service and a Probe service registered, the Probe service being tied by pid
 * to a deprecated-interface Money marshaller. A host then serves a MessageHandler whose
 * platform-state supplier reads the static platformState on each call. Tests either post over HTTP
 * to host.url or call processJSONRequest directly through the request/call helpers, then check
 * results, error codes and http.* fields. Tests that change shared state (platformState, extra
 * handlers, an invoker registration) undo it in finally blocks so later tests see the default
 * setup.
 */
package com.zalnoren.mbs.services.remote.json.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalnoren.mbs.services.remote.event.RemoteEventsException;
import com.zalnoren.mbs.services.remote.example.Example;
import com.zalnoren.mbs.services.remote.json.MarshallingContext;
import com.zalnoren.mbs.services.remote.json.RemoteService;
import com.zalnoren.mbs.services.remote.json.RemoteServiceException;
import com.zalnoren.mbs.services.remote.json.RemoteServiceInvoker;
import com.zalnoren.mbs.services.remote.json.client.JSONRPCClient;
import com.zalnoren.util.ref.Log;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * The server and client jobs, run in a real Felix framework with the handler served by Jetty.
 */
public class MessageHandlerTest {

	/**
	 * Exported through the service registered in start; its methods cover a custom-marshalled
	 * type, a service error, an events exception and a null return.
	 */
	public interface Probe {
		StringBuilder reverse(StringBuilder s);

		Money twice(Money m);

		String deny() throws RemoteServiceException;

		Object[] poll(boolean withEvents) throws RemoteEventsException;

		String none();
	}

	/**
	 * Has no getters, so its JSON form comes only from OldMoneyMarshaller, which the service finds
	 * through the remote.json.marshalling.pid property.
	 */
	public static class Money {
		final long cents;

		Money(long cents) {
			this.cents = cents;
		}
	}

	static class ProbeImpl implements Probe {
		public StringBuilder reverse(StringBuilder s) {
			return s.reverse();
		}

		public Money twice(Money m) {
			return new Money(m.cents * 2);
		}

		public String deny() throws RemoteServiceException {
			// Error code -32099, HTTP status 403, body and content type; the batch test expects
			// these as error.code, a "403" status line, http.body and http.contentType.
			throw new RemoteServiceException("denied", -32099, 403, "<b>no</b>", "text/html");
		}

		public Object[] poll(boolean withEvents) throws RemoteEventsException {
			// With events the test expects result ["e1",2], warning "late" and status 507; without
			// events it expects error code -32001.
			throw withEvents ? new RemoteEventsException("late", new Object[] { "e1", 2 }) : new RemoteEventsException("none");
		}

		public String none() {
			return null;
		}
	}

	/** A marshaller of the deprecated interface: Money as "<cents> cents". */
	@SuppressWarnings("deprecation")
	static class OldMoneyMarshaller implements com.zalnoren.mbs.services.remote.json.Marshaller {
		public Object toJson(Object obj, MarshallingContext ctx) {
			// Returning null for anything that is not Money lets other types go through the
			// handler's other conversions.
			return obj instanceof Money ? ((Money) obj).cents + " cents" : null;
		}

		public Object fromJson(Object json, Class cls, MarshallingContext ctx) {
			// For "123 cents" the split keeps "123", so twice yields Money(246) and toJson gives
			// "246 cents".
			return cls == Money.class ? new Money(Long.parseLong(json.toString().split(" ")[0])) : null;
		}
	}

	/**
	 * Read through the supplier lambda on every call; 100 is the state the other tests rely on, so
	 * tests that change it restore it in finally.
	 */
	static int platformState = 100;
	static Example.Host host;
	static BundleContext context;

	@BeforeAll
	static void start() throws Exception {
		org.apache.felix.framework.Felix felix = Example.startFelix();
		context = felix.getBundleContext();
		Example.registerDemo(context);
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("service.exported.interfaces", new String[] { Probe.class.getName() });
		props.put("service.pid", "probe");
		// Links this service to the marshaller registered below with service.pid "probe.old".
		props.put("remote.json.marshalling.pid", "probe.old");
		props.put("remote.exported.methods", "probe/reverse");
		// Lets probe/reverse run in platform states that block other methods, as
		// platformStateBlocksUnlessIgnored checks at state 7.
		props.put("remote.exported.methods.ignorePlatformState", new String[] { "probe/reverse" });
		context.registerService(Probe.class.getName(), new ProbeImpl(), props);
		Hashtable<String, Object> mprops = new Hashtable<String, Object>();
		mprops.put("service.pid", "probe.old");
		context.registerService(com.zalnoren.mbs.services.remote.json.Marshaller.class.getName(),
				new OldMoneyMarshaller(), mprops);
		// Security off, the state supplier reads platformState, and Log(1) is passed as the
		// logger.
		host = new Example.Host(new MessageHandler(context, false, () -> platformState, new Log(1)), felix, 0);
	}

	@AfterAll
	static void stop() throws Exception {
		host.stop();
	}

	/**
	 * Builds a JSON-RPC 2.0 call; the varargs become the positional params array.
	 */
	static String request(Object id, String method, Object... params) {
		return new JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method)
				.put("params", new JSONArray(params)).toString();
	}

	static JSONObject call(MessageHandler handler, String method, Object... params) {
		// Direct call without HTTP, using a non-batch flag and null request objects; only the
		// first answer is kept, and errorReplies checks that it echoes id 7.
		return handler.processJSONRequest(request(7, method, params), false, null, null, null).getJSONObject(0);
	}

	static JSONObject call(String method, Object... params) {
		return call(host.handler, method, params);
	}

	static int code(JSONObject answer) {
		return answer.getJSONObject("error").getInt("code");
	}

	@Test
	void singleCallIsConvertedAndKeepsId() throws Exception {
		// Example.post prefixes the body with a status and a space ("403 " in the batch test), so
		// substring(4) leaves the JSON answer.
		JSONObject answer = new JSONObject(Example.post(host.url, request("a1", "demo/move",
				new JSONObject().put("x", 1).put("y", 2), 3)).substring(4));
		assertEquals("a1", answer.get("id"));
		// The point at x 1 moved by 3 gives x 4.
		assertEquals(4, answer.getJSONObject("result").getInt("x"));
		// The answer replaces the request fields rather than adding to them.
		assertFalse(answer.has("method") || answer.has("params"));
	}

	@Test
	void batchAnswersEachCallAndStopsAtHttpStatus() throws Exception {
		String batch = "[" + request(1, "demo/hello", "a") + "," + request(2, "probe/deny") + ","
				+ request(3, "demo/hello", "b") + "]";
		// Detection depends on the first character, so a leading space means the same text counts
		// as a single call.
		assertTrue(host.handler.isMultiple(batch));
		assertFalse(host.handler.isMultiple(" " + batch));
		String posted = Example.post(host.url, batch);
		// The denied call's 403 becomes the HTTP status of the whole batch.
		assertTrue(posted.startsWith("403 ["), posted);
		JSONArray answers = host.handler.processJSONRequest(batch, true, null, null, null);
		assertEquals("Hello, a", answers.getJSONObject(0).get("result"));
		JSONObject denied = answers.getJSONObject(1);
		assertEquals(-32099, code(denied));
		assertEquals("denied", denied.getJSONObject("error").get("message"));
		assertEquals("<b>no</b>", denied.get("http.body"));
		assertEquals("text/html", denied.get("http.contentType"));
		// Processing stops after the failing call, so the third entry is still the untouched
		// request object; this must be checked before getHttpResponse.
		assertTrue(answers.getJSONObject(2).has("method"), "third call must not run");
		// getHttpResponse returns the denied answer itself and also rewrites the unanswered third
		// call into an error with the same code, which the next two lines verify.
		assertSame(denied, host.handler.getHttpResponse(answers));
		assertEquals(-32099, code(answers.getJSONObject(2)));
		assertFalse(answers.getJSONObject(2).has("method"));
	}

	@Test
	void errorReplies() {
		// -32700 is a parse error; -32600 covers a wrong jsonrpc version, an empty method and a
		// method without a module part.
		JSONObject parse = host.handler.processJSONRequest("{bad", false, null, null, null).getJSONObject(0);
		assertEquals(-32700, code(parse));
		assertEquals(-32600, code(host.handler.processJSONRequest(request(1, "demo/hello", "a").replace("2.0", "1.0"),
				false, null, null, null).getJSONObject(0)));
		assertEquals(-32600, code(call("")));
		assertEquals(-32600, code(call("hello", "a")));
		assertEquals(-32601, code(call("nosuch/hello", "a")));
		assertEquals(-32601, code(call("demo/nosuch")));
		// A wrong argument count counts as a missing method, and the message lists the JSON types
		// of the arguments.
		JSONObject badParams = call("demo/hello", "a", "b");
		assertEquals(-32601, code(badParams));
		assertEquals("Method 'hello(string, string)' not found", badParams.getJSONObject("error").get("message"));
		JSONObject failed = call("demo/fail");
		assertEquals(-32050, code(failed));
		assertEquals("Nothing to do", failed.getJSONObject("error").get("message"));
		assertEquals(7, failed.get("id"));
	}

	@Test
	void platformStateBlocksUnlessIgnored() {
		try {
			// State 30 and an unlisted state such as 7 give different codes; only state 7's
			// message names the state.
			platformState = 30;
			assertEquals(-32006, code(call("demo/hello", "a")));
			platformState = 7;
			JSONObject unknown = call("demo/hello", "a");
			assertEquals(-32010, code(unknown));
			assertEquals("Cannot Execute in Platform State:7", unknown.getJSONObject("error").get("message"));
			assertEquals("cba", call("probe/reverse", "abc").get("result"));
		} finally {
			platformState = 100;
		}
	}

	@Test
	void refusedSecurityGives401() {
		// No state supplier; refusing security gives -32000 with http.status 401 instead of
		// running the method.
		MessageHandler refusing = new MessageHandler(context, false, null, new Log(1)) {
			@Override
			public boolean handleSecurity(HttpServletRequest req, HttpServletResponse resp, String module, String method) {
				return false;
			}
		};
		try {
			JSONObject answer = call(refusing, "demo/hello", "a");
			assertEquals(-32000, code(answer));
			assertEquals(401, answer.getInt("http.status"));
			assertEquals("Not allowed!", answer.getJSONObject("error").get("message"));
		} finally {
			refusing.close();
		}
	}

	@Test
	void securityOnRunsPrivilegedAndKeepsServiceErrors() {
		// Security on: calls still succeed, and service errors and not-found messages come through
		// as they do without security.
		MessageHandler secure = new MessageHandler(context, true, null, new Log(1));
		try {
			assertEquals("Hello, a", call(secure, "demo/hello", "a").get("result"));
			assertEquals(-32099, code(call(secure, "probe/deny")));
			JSONObject badParams = call(secure, "demo/hello", 1, 2);
			assertEquals("Method 'hello(number, number)' not found", badParams.getJSONObject("error").get("message"));
		} finally {
			secure.close();
		}
	}

	@Test
	void remoteEventsExceptionReturnsEventsAndStopsBatch() {
		// The events exception ends the batch like the HTTP-status error, leaving the second
		// request unanswered.
		String batch = "[" + request(1, "probe/poll", true) + "," + request(2, "demo/hello", "a") + "]";
		JSONArray answers = host.handler.processJSONRequest(batch, true, null, null, null);
		JSONObject events = answers.getJSONObject(0);
		assertEquals("[\"e1\",2]", events.get("result").toString());
		assertEquals("late", events.get("warning"));
		assertEquals(507, events.getInt("http.status"));
		assertTrue(answers.getJSONObject(1).has("method"));
		assertEquals(-32001, code(call("probe/poll", false)));
	}

	@Test
	void listMethods() {
		// system.listMethods is answered by the handler and lists methods of both services as
		// module/method.
		JSONArray methods = call("system.listMethods").getJSONArray("result");
		List<Object> list = methods.toList();
		assertTrue(list.contains("demo/nextDay") && list.contains("probe/reverse"), list.toString());
	}

	@Test
	void listenerDataAndLogTruncation() {
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		// The extra list collects one map per executed call; the stray 5 in the batch adds no
		// entry.
		host.handler.processJSONRequest("[" + request(1, "demo/hello", "a") + ",5]", true, null, null, null, data);
		assertEquals(1, data.size());
		assertEquals("demo", data.get(0).get("service.pid"));
		assertEquals("demo", data.get(0).get("module"));
		assertEquals("hello", data.get(0).get("method"));
		assertEquals("Hello, a", data.get(0).get("returnValue"));
		assertEquals("[\"a\"]", data.get(0).get("params").toString());

		MessageHandler logging = new MessageHandler(context, false, null, new Log(3));
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			// Log(3) lets a level-3 message through to System.err with an [INFO] prefix; the
			// 5000-character message is cut to 4095 characters plus a count of what was dropped.
			logging.log(3, "x".repeat(5000), null);
		} finally {
			System.setErr(err);
			logging.close();
		}
		assertEquals("[INFO] " + "x".repeat(4095) + " : 904 more bytes", out.toString().trim());
	}

	@Test
	void invokerHandlesCallsWhenRegistered() {
		// While registered, the invoker takes over dispatch; with no servlet request the
		// Dictionary overload is used, as the expected "demo:hello:" prefix shows.
		ServiceRegistration<?> reg = context.registerService(RemoteServiceInvoker.class.getName(),
				new RemoteServiceInvoker() {
					public Object handleRequest(RemoteService s, String module, String method, JSONArray params,
							HttpServletRequest req) {
						return "request";
					}

					public Object handleRequest(RemoteService s, String module, String method, JSONArray params,
							Dictionary headers) throws Exception {
						return module + ":" + method + ":" + s.handleRequest(method, params, null);
					}
				}, null);
		try {
			assertEquals("demo:hello:Hello, a", call("demo/hello", "a").get("result"));
		} finally {
			reg.unregister();
		}
		// After unregistering, calls go straight to the service again.
		assertEquals("Hello, a", call("demo/hello", "a").get("result"));
	}

	@Test
	void overloadIsChosenByConvertibleParams() {
		// The number 2 selects a different hello overload than the string "2".
		assertEquals("hello hello", call("demo/hello", 2).get("result"));
		assertEquals("Hello, 2", call("demo/hello", "2").get("result"));
	}

	@Test
	void marshallersOfServiceAndJava5() {
		assertEquals("2027-01-01", call("demo/nextDay", "2026-12-31").get("result"));
		assertEquals("246 cents", call("probe/twice", "123 cents").get("result"));
		assertEquals("RED", call("demo/next", "BLUE").get("result"));
		// Enum names must match exactly, so "blue" finds no method.
		assertEquals(-32601, code(call("demo/next", "blue")));
		assertEquals("cba", call("probe/reverse", "abc").get("result"));
	}

	@Test
	void clientInvokesAndStubsOverHttp() throws Exception {
		JSONRPCClient client = new JSONRPCClient(host.url);
		// The int array is sent as a JSON array and summed by the service.
		assertEquals(6, client.invoke("demo/total", new Object[] { new int[] { 1, 2, 3 } }));
		Example.Greeter stub = client.createStub("demo/", Example.Greeter.class);
		Example.Point p = new Example.Point();
		p.setY(5);
		Example.Point moved = stub.move(p, 2);
		assertEquals(2, moved.getX());
		assertEquals(5, moved.getY());
		assertEquals(Example.Color.GREEN, stub.next(Example.Color.RED));
		// A JSON-RPC error from a stub method comes back as RemoteServiceException carrying the
		// server's code and message.
		RemoteServiceException e = assertThrows(RemoteServiceException.class, stub::fail);
		assertEquals(-32050, e.getErrorCode());
		assertEquals("Nothing to do", e.getMessage());
		assertEquals(-32602, assertThrows(RemoteServiceException.class,
				() -> client.invoke("demo/hello", new Object[] { Double.NaN })).getErrorCode());
		// The 403 status of probe/deny surfaces as IOException rather than as
		// RemoteServiceException.
		assertThrows(IOException.class, () -> client.invoke("probe/deny", null));
		assertNull(client.createStub("probe/", Probe.class).none());
	}

	@Test
	void clientKeepsCookieOfAnEarlierResponse() throws Exception {
		List<String> sent = new ArrayList<String>();
		// Port 0 lets the system pick a free port, read back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			sent.add(exchange.getRequestHeaders().getFirst("Cookie"));
			if (sent.size() == 1) {
				// Only the first response sets a cookie.
				exchange.getResponseHeaders().add("Set-Cookie", "s=1");
			}
			byte[] body = "{\"jsonrpc\":\"2.0\",\"id\":0,\"result\":1}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			JSONRPCClient client = new JSONRPCClient(new URL("http://localhost:" + server.getAddress().getPort() + "/"));
			for (int i = 0; i < 3; i++) {
				client.invoke("any", null);
			}
		} finally {
			server.stop(0);
		}
		// The first request has no cookie; the cookie set by that response is sent again on every
		// later request.
		assertEquals(Arrays.asList(null, "s=1", "s=1"), sent);
	}
}
