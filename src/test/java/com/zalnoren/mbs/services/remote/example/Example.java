/*
 * Starts the host in main, then exercises it over HTTP. post sends raw JSON text and returns the
 * status and body. JSONRPCClient and its Greeter stub use an Introspector that carries the same
 * DateMarshaller as the server, so LocalDate crosses as ISO text in both directions. GreeterImpl
 * gives each call a result that is easy to check, and Host.stop closes Jetty, the handler and
 * Felix in finally on every path.
 */
package com.zalnoren.mbs.services.remote.example;

import com.zalnoren.mbs.services.remote.json.MarshallingContext;
import com.zalnoren.mbs.services.remote.json.RemoteServiceException;
import com.zalnoren.mbs.services.remote.json.client.JSONRPCClient;
import com.zalnoren.mbs.services.remote.json.util.MessageHandler;
import com.zalnoren.util.json.Introspector;
import com.zalnoren.util.json.Marshaller;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.felix.framework.Felix;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osgi.framework.BundleContext;

/**
 * Does the host's part for the library: an embedded Apache Felix framework, one exported service and one marshaller
 * registered in it, a MessageHandler behind a Jetty servlet at /jsonrpc, and a JSONRPCClient calling it. With a request
 * text (first argument or -Dexample.request) it prints the raw answer to that request instead of the demo calls.
 */
public class Example {

	/** The exported interface. */
	public interface Greeter {
		/**
		 * Two overloads share one name. main calls demo/hello with a string in the raw batch and
		 * through the stub, and with the int 3 through client.invoke.
		 */
		String hello(String name);

		String hello(int times);

		/**
		 * The implementation changes the given Point and returns that same instance.
		 */
		Point move(Point p, int dx);

		int total(List<Integer> values);

		Color next(Color c);

		LocalDate nextDay(LocalDate day);

		String fail() throws RemoteServiceException;
	}

	public enum Color {
		RED, GREEN, BLUE
	}

	public static class Point {
		private int x;
		private int y;

		public int getX() {
			return x;
		}

		public void setX(int x) {
			this.x = x;
		}

		public int getY() {
			return y;
		}

		public void setY(int y) {
			this.y = y;
		}
	}

	static class GreeterImpl implements Greeter {
		public String hello(String name) {
			return "Hello, " + name;
		}

		public String hello(int times) {
			// Example: 3 gives "hello hello hello"; 0 gives an empty string, and a negative count
			// makes nCopies throw IllegalArgumentException.
			return String.join(" ", java.util.Collections.nCopies(times, "hello"));
		}

		public Point move(Point p, int dx) {
			p.setX(p.getX() + dx);
			return p;
		}

		/**
		 * Unboxing each element means a null element in the list throws NullPointerException.
		 */
		public int total(List<Integer> values) {
			int sum = 0;
			for (Integer v : values) {
				sum += v;
			}
			return sum;
		}

		public Color next(Color c) {
			// Wraps at the end: BLUE has ordinal 2, (2 + 1) % 3 = 0, so the result is RED.
			return Color.values()[(c.ordinal() + 1) % Color.values().length];
		}

		public LocalDate nextDay(LocalDate day) {
			return day.plusDays(1);
		}

		public String fail() throws RemoteServiceException {
			// The error code and message carried here are what main prints after calling fail
			// through the stub.
			throw new RemoteServiceException("Nothing to do", -32050);
		}
	}

	/** Writes LocalDate as its ISO text, selected by the service's remote.json.marshalling.pid. */
	public static class DateMarshaller implements Marshaller {
		public Object toJson(Object obj, Class inputType, MarshallingContext ctx) {
			// Returns null for anything but LocalDate, so other values fall back to the
			// introspector's built-in rules.
			return obj instanceof LocalDate ? obj.toString() : null;
		}

		public Object fromJson(Object json, Class outputType, MarshallingContext ctx) {
			// Parses the JSON value's text as an ISO date; text that is not an ISO date makes
			// LocalDate.parse throw DateTimeParseException.
			return outputType == LocalDate.class ? LocalDate.parse(json.toString()) : null;
		}
	}

	/** Hands each POST body to the MessageHandler and writes its answer. */
	public static class JsonRpcServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;
		private final transient MessageHandler handler;

		public JsonRpcServlet(MessageHandler handler) {
			this.handler = handler;
		}

		@Override
		protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			String data = IOUtils.toString(req.getInputStream(), StandardCharsets.UTF_8);
			// Whether the body is a batch decides below whether the whole answer array is written
			// or only its first element.
			boolean multiple = handler.isMultiple(data);
			List<Map<String, Object>> listenerData = new ArrayList<Map<String, Object>>();
			JSONArray answer = handler.processJSONRequest(data, multiple, req, resp, null, listenerData);
			JSONObject http = handler.getHttpResponse(answer);
			// A status is set only when the handler's answer carries HTTP data; otherwise the
			// servlet's default status stands.
			if (http != null) {
				resp.setStatus(http.getInt("http.status"));
			}
			resp.setContentType("application/json;charset=UTF-8");
			resp.getWriter().write(multiple ? answer.toString() : answer.get(0).toString());
			System.out.println("listener data: " + listenerData);
		}
	}

	/** The running host: Felix, the handler and Jetty. */
	public static class Host {
		public final Felix felix;
		public final BundleContext context;
		public final MessageHandler handler;
		public final Server server;
		public final URL url;

		public Host(MessageHandler handler, Felix felix, int port) throws Exception {
			this.felix = felix;
			this.context = felix.getBundleContext();
			this.handler = handler;
			// Port 0 lets the system pick a free port; the URL is therefore built from the
			// connector's actual port after start.
			server = new Server(new InetSocketAddress("localhost", port));
			ServletContextHandler servlets = new ServletContextHandler();
			servlets.addServlet(new ServletHolder(new JsonRpcServlet(handler)), "/jsonrpc");
			server.setHandler(servlets);
			server.start();
			url = new URL("http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/jsonrpc");
		}

		/**
		 * Jetty stops first, so no request reaches the handler after it is closed; Felix stops
		 * last, after the handler.
		 */
		public void stop() throws Exception {
			server.stop();
			handler.close();
			felix.stop();
			felix.waitForStop(10000);
		}
	}

	/** Starts an embedded Felix framework with its storage in a new temporary folder. */
	public static Felix startFelix() throws Exception {
		Map<String, Object> config = new HashMap<String, Object>();
		// Each run gets a fresh temporary storage folder, and onFirstInit clears storage on the
		// framework's first init.
		config.put("org.osgi.framework.storage", Files.createTempDirectory("felix").toString());
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		// The data-size limit is taken from the system property, 4096 when unset, and passed to
		// Felix as framework configuration.
		config.put("mbs.json.debug.maxDataSize", System.getProperty("mbs.json.debug.maxDataSize", "4096"));
		Felix felix = new Felix(config);
		felix.start();
		return felix;
	}

	/** Registers the Greeter as exported service "demo" and the date marshaller as "demo.dates". */
	public static void registerDemo(BundleContext context) {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("service.exported.interfaces", Greeter.class.getName());
		props.put("service.pid", "demo");
		// This value must equal the marshaller's service.pid set below, "demo.dates", for the
		// service to use DateMarshaller.
		props.put("remote.json.marshalling.pid", "demo.dates");
		// Every method name carries the "demo/" prefix that the stub below is created with.
		props.put("remote.exported.methods", new String[] { "demo/hello", "demo/move", "demo/total", "demo/next",
				"demo/nextDay", "demo/fail" });
		context.registerService(Greeter.class.getName(), new GreeterImpl(), props);
		Hashtable<String, Object> mprops = new Hashtable<String, Object>();
		mprops.put("service.pid", "demo.dates");
		context.registerService(Marshaller.class.getName(), new DateMarshaller(), mprops);
	}

	/** Posts a request text and returns the HTTP status and the body. */
	public static String post(URL url, String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		try (OutputStream os = connection.getOutputStream()) {
			os.write(body.getBytes(StandardCharsets.UTF_8));
		}
		int status = connection.getResponseCode();
		// For statuses of 400 and above, getInputStream throws, so the body is read from the error
		// stream instead.
		try (InputStream is = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			return status + " " + IOUtils.toString(is, StandardCharsets.UTF_8);
		} finally {
			connection.disconnect();
		}
	}

	public static void main(String[] args) throws Exception {
		// A command-line argument takes precedence over the example.request system property.
		String request = args.length > 0 ? args[0] : System.getProperty("example.request");
		Felix felix = startFelix();
		registerDemo(felix.getBundleContext());
		// The lambda always answers 100, the running state code, so remote calls are not refused;
		// Log(2) prints errors and warnings.
		MessageHandler handler = new MessageHandler(felix.getBundleContext(), false, () -> 100, new Log(2));
		Host host = new Host(handler, felix, Integer.getInteger("example.port", 0));
		try {
			if (request != null) {
				System.out.println(post(host.url, request));
				return;
			}
			// One batch holds two requests, one to demo/hello and one to system.listMethods, so
			// the raw answer is a JSON array.
			System.out.println("server: " + post(host.url, "[{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"demo/hello\","
					+ "\"params\":[\"Felix\"]},{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"system.listMethods\"}]"));
			// The client needs the same DateMarshaller as the server so that LocalDate is written
			// and read back as ISO text.
			JSONRPCClient client = new JSONRPCClient(host.url, new Introspector(new Marshaller[] { new DateMarshaller() }));
			System.out.println("invoke demo/hello: " + client.invoke("demo/hello", new Object[] { 3 }));
			System.out.println("invoke demo/total: " + client.invoke("demo/total", new Object[] { Arrays.asList(1, 2, 3) }));
			Greeter greeter = client.createStub("demo/", Greeter.class);
			System.out.println("stub hello: " + greeter.hello("Jetty"));
			Point p = new Point();
			p.setX(1);
			p.setY(2);
			// With x 1 moved by 4, the printed point is 5,2.
			Point moved = greeter.move(p, 4);
			System.out.println("stub move: " + moved.getX() + "," + moved.getY());
			System.out.println("stub next: " + greeter.next(Color.BLUE));
			System.out.println("stub nextDay: " + greeter.nextDay(LocalDate.of(2026, 12, 31)));
			try {
				// fail always throws on the server, and the stub is expected to raise it here as a
				// RemoteServiceException.
				greeter.fail();
			} catch (RemoteServiceException e) {
				System.out.println("stub fail: " + e.getErrorCode() + " " + e.getMessage());
			}
		} finally {
			// Runs on both the single-request return and the demo path, so the port and the Felix
			// storage are released either way.
			host.stop();
		}
	}
}
