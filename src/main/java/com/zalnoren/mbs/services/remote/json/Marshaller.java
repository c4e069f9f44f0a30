package com.zalnoren.mbs.services.remote.json;

import org.json.JSONException;
import org.osgi.annotation.versioning.ConsumerType;

/**
 * @deprecated use {@link com.zalnoren.util.json.Marshaller}
 */
@Deprecated
@ConsumerType
public interface Marshaller {

	/**
	 * Serializes an {@link Object object} to JSON.
	 * 
	 * @param obj
	 *            An {@link Object object} to serialize.
	 * @param ctx
	 *            Marshalling context.
	 * @return Corresponding JSON object.
	 */
	public Object toJson(Object obj, MarshallingContext ctx);

	/**
	 * Deserializes a JSON object.
	 * 
	 * @param json
	 *            JSON object.
	 * @param cls
	 *            Corresponding class.
	 * @param ctx
	 *            Marshalling context.
	 * @return Corresponding {@link Object object}.
	 * @throws JSONException
	 */
	public Object fromJson(Object json, Class cls, MarshallingContext ctx) throws JSONException;

}
