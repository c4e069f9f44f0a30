package com.zalnoren.util.json;

import com.zalnoren.mbs.services.remote.json.MarshallingContext;

import org.json.JSONException;
import org.osgi.annotation.versioning.ConsumerType;

/**
 * Custom conversion between Java objects and JSON values, asked by an {@link Introspector} before its built-in rules.
 * A <code>null</code> answer means that the marshaller does not handle the value.
 */
@ConsumerType
public interface Marshaller {

	/**
	 * Serializes an {@link Object object} to JSON.
	 * 
	 * @param obj
	 *            An {@link Object object} to serialize.
	 * @param inputType
	 *            the declared type of the object, or null when its runtime class decides
	 * @param ctx
	 *            Marshalling context.
	 * @return Corresponding JSON value, or null if the object is not handled by this marshaller.
	 */
	public Object toJson(Object obj, Class inputType, MarshallingContext ctx);

	/**
	 * Deserializes a JSON value.
	 * 
	 * @param json
	 *            JSON value.
	 * @param outputType
	 *            the wanted class.
	 * @param ctx
	 *            Marshalling context.
	 * @return Corresponding {@link Object object}, or null if the type is not handled by this marshaller.
	 * @throws JSONException
	 */
	public Object fromJson(Object json, Class outputType, MarshallingContext ctx) throws JSONException;

}
