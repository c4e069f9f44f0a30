/*
 * Checks that MarshallerTracker picks an Introspector by event topic from the marshallers
 * registered in an embedded Felix framework. Marshallers for both the current and the deprecated
 * interface are registered with a topic pattern and an optional decapitalize property. The test
 * expects matching topics to use them, unmatched topics to share one default introspector, and
 * later registrations and unregistrations to change what is found.
 */
package com.zalnoren.mbs.services.remote.event.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.zalnoren.mbs.services.remote.example.Example;
import com.zalnoren.mbs.services.remote.json.MarshallingContext;
import com.zalnoren.util.json.Marshaller;
import com.zalnoren.util.ref.Log;

import java.util.Hashtable;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class MarshallerTrackerTest {

	/**
	 * Claims only strings, so every other value falls through to the built-in rules.
	 */
	static class Tagger implements Marshaller {
		public Object toJson(Object obj, Class inputType, MarshallingContext ctx) {
			return obj instanceof String ? "tagged " + obj : null;
		}

		public Object fromJson(Object json, Class outputType, MarshallingContext ctx) {
			return null;
		}
	}

	@SuppressWarnings("deprecation")
	static class OldTagger implements com.zalnoren.mbs.services.remote.json.Marshaller {
		public Object toJson(Object obj, MarshallingContext ctx) {
			return obj instanceof String ? "old " + obj : null;
		}

		public Object fromJson(Object json, Class cls, MarshallingContext ctx) {
			return null;
		}
	}

	/**
	 * The decapitalize value is stored as given, whether Boolean or String; with null, the
	 * property is left out.
	 */
	static ServiceRegistration<?> register(BundleContext context, String clazz, Object marshaller, String topic,
			Object decapitalize) {
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		props.put("event.topics", new String[] { topic });
		if (decapitalize != null) {
			props.put("mbs.json.decapitalize.beans", decapitalize);
		}
		return context.registerService(clazz, marshaller, props);
	}

	@Test
	void findIntrospectorByTopic() throws Exception {
		Felix felix = Example.startFelix();
		BundleContext context = felix.getBundleContext();
		MarshallerTracker tracker = new MarshallerTracker(context, new Log(1));
		try {
			// Here false keeps bean names as written, so Point comes out below as X and Y.
			ServiceRegistration<?> reg = register(context, Marshaller.class.getName(), new Tagger(), "a/b/*", false);
			// The text "TRUE" is expected to count as true, so Point comes out below as x and y.
			register(context, com.zalnoren.mbs.services.remote.json.Marshaller.class.getName(), new OldTagger(),
					"old/x", "TRUE");
			Example.Point p = new Example.Point();
			assertEquals("tagged s", tracker.findIntrospector("a/b/c").toJson("s"));
			assertEquals("{\"X\":0,\"Y\":0}", tracker.findIntrospector("a/b/c").toJson(p).toString());
			assertEquals("old s", tracker.findIntrospector("old/x").toJson("s"));
			assertEquals("{\"x\":0,\"y\":0}", tracker.findIntrospector("old/x").toJson(p).toString());
			// old/x/y is expected not to match the exact topic old/x, so no marshaller applies and
			// the string stays plain.
			assertEquals("s", tracker.findIntrospector("old/x/y").toJson("s"));
			// Topics without a matching registration are expected to share one default
			// introspector, which decapitalizes.
			assertSame(tracker.findIntrospector("other"), tracker.findIntrospector("a/c"));
			assertEquals("{\"x\":0,\"y\":0}", tracker.findIntrospector("other").toJson(p).toString());

			register(context, Marshaller.class.getName(), new Tagger(), "other", null);
			// A new registration on "other" is expected to give that topic its own introspector.
			assertNotSame(tracker.findIntrospector("a/c"), tracker.findIntrospector("other"));
			reg.unregister();
			assertEquals("s", tracker.findIntrospector("a/b/c").toJson("s"));
		} finally {
			tracker.close();
			felix.stop();
			felix.waitForStop(10000);
		}
	}
}
