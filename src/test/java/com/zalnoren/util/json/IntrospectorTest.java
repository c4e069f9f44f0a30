/*
 * Unit tests for Introspector's conversion between Java values and JSON, with no framework. The
 * shared introspector gets a marshaller array holding only null, and the tests show conversion
 * still works with it. Each test checks one group of rules: built-in toJson cases, how bean
 * property names are written, cycles, marshallers taking precedence over built-in rules, fromJson
 * conversions, and the inputs that fromJson rejects with IllegalArgumentException.
 */
package com.zalnoren.util.json;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalnoren.mbs.services.remote.example.Example;
import com.zalnoren.mbs.services.remote.json.MarshallingContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class IntrospectorTest {

	/**
	 * The getters expose the properties next and last; linking a node to itself makes a cycle.
	 */
	public static class Node {
		private Node next;
		private boolean last;

		public Node getNext() {
			return next;
		}

		public boolean isLast() {
			return last;
		}
	}

	/** Doubles integers, converting the items of a list through the context. */
	static class Doubler implements Marshaller {
		/**
		 * Integers are doubled; an object array is serialized again as a list through the context
		 * so its items also reach this marshaller; null leaves any other value to the built-in
		 * rules.
		 */
		public Object toJson(Object obj, Class inputType, MarshallingContext ctx) {
			if (obj instanceof Integer) {
				return (Integer) obj * 2;
			}
			return obj instanceof Object[] ? ctx.serialize(Arrays.asList((Object[]) obj)) : null;
		}

		public Object fromJson(Object json, Class outputType, MarshallingContext ctx) {
			// Matches Integer.class only, so a primitive int target skips this marshaller, as the
			// test with int.class shows.
			return outputType == Integer.class ? ((Number) json).intValue() / 2 : null;
		}
	}

	private final Introspector introspector = new Introspector(new Marshaller[] { null });

	@Test
	void toJsonBuiltInRules() {
		// null maps to JSONObject.NULL, and a JSONObject is returned as the same instance.
		assertSame(JSONObject.NULL, introspector.toJson(null));
		JSONObject json = new JSONObject();
		assertSame(json, introspector.toJson(json));
		assertEquals("c", introspector.toJson('c'));
		assertEquals("[1,\"a\",null]", introspector.toJson(new Object[] { 1, "a", null }).toString());
		assertEquals("[true]", introspector.toJson(Collections.singletonList(true)).toString());
		// Map values are converted recursively, including primitive arrays.
		assertEquals("{\"k\":[2]}", introspector.toJson(Collections.singletonMap("k", new int[] { 2 })).toString());
		assertEquals("RED", introspector.toJson(Example.Color.RED));
		assertEquals("ab", introspector.toJson(new StringBuilder("ab")));
	}

	@Test
	void beansAreDecapitalizedWhenAsked() {
		Example.Point p = new Example.Point();
		p.setX(3);
		assertEquals("{\"x\":3,\"y\":0}", introspector.toJson(p).toString());
		// With false, property names stay capitalized as they appear in the getters.
		assertEquals("{\"X\":3,\"Y\":0}", new Introspector(false, new Marshaller[0]).toJson(p).toString());
	}

	@Test
	void cyclesBecomeNull() {
		Node node = new Node();
		node.next = node;
		// A value already being converted becomes null instead of recursing.
		assertEquals("{\"next\":null,\"last\":false}", introspector.toJson(node).toString());
		List<Object> list = new ArrayList<Object>();
		list.add(list);
		assertEquals("[null]", introspector.toJson(list).toString());
	}

	@Test
	void marshallersComeFirstAndReachNestedValuesThroughTheContext() {
		Introspector doubling = new Introspector(new Marshaller[] { null, new Doubler() });
		// 1 and 3 are doubled through the context, while "a" falls through to the built-in rules.
		assertEquals("[2,\"a\",6]", doubling.toJson(new Object[] { 1, "a", 3 }).toString());
		assertEquals(4, doubling.fromJson(8, Integer.class));
		assertEquals(8, doubling.fromJson(8, int.class));
	}

	@Test
	void fromJsonBuiltInRules() {
		assertEquals(5L, introspector.fromJson(5, long.class));
		assertEquals('z', introspector.fromJson("z", char.class));
		assertEquals(Example.Color.BLUE, introspector.fromJson("BLUE", Example.Color.class));
		assertEquals("ab", introspector.fromJson("ab", StringBuilder.class).toString());
		// The Class array gives element types for positional arguments; plain arrays and lists
		// take an empty one.
		assertArrayEquals(new int[] { 1, 2 }, (int[]) introspector.fromJson(new JSONArray("[1,2]"), int[].class, new Class[0]));
		assertEquals(Arrays.asList(1, "a"), introspector.fromJson(new JSONArray("[1,\"a\"]"), List.class, new Class[0]));
		assertEquals(Collections.singletonMap("k", 1), introspector.fromJson(new JSONObject("{\"k\":1}"), Map.class));
		// The unknown key z is ignored.
		Example.Point p = (Example.Point) introspector.fromJson(new JSONObject("{\"x\":4,\"z\":1}"), Example.Point.class);
		assertEquals(4, p.getX());
		Object[] args = (Object[]) introspector.fromJson(new JSONArray("[\"7\",null,[1]]"), Object[].class,
				new Class[] { String.class, Integer.class, List.class });
		assertArrayEquals(new Object[] { "7", null, Arrays.asList(1) }, args);
		// A null array gives an empty argument array.
		assertEquals(0, ((Object[]) introspector.fromJson((JSONArray) null, Object[].class, new Class[0])).length);
	}

	@Test
	void valuesThatCannotBeConvertedThrow() {
		assertThrows(IllegalArgumentException.class, () -> introspector.fromJson("abc", int.class));
		assertThrows(IllegalArgumentException.class, () -> introspector.fromJson(1.5, int.class));
		// 3000000000 does not fit in an int, so the conversion is rejected rather than wrapped.
		assertThrows(IllegalArgumentException.class, () -> introspector.fromJson(3000000000L, Integer.class));
		assertThrows(IllegalArgumentException.class, () -> introspector.fromJson("red", Example.Color.class));
		assertThrows(IllegalArgumentException.class, () -> introspector.fromJson(true, String.class));
		// The argument count must match the types, and null cannot become a primitive int.
		assertThrows(IllegalArgumentException.class,
				() -> introspector.fromJson(new JSONArray("[1]"), Object[].class, new Class[] { int.class, int.class }));
		assertThrows(IllegalArgumentException.class,
				() -> introspector.fromJson(new JSONArray("[null]"), Object[].class, new Class[] { int.class }));
	}
}
