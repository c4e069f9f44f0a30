package com.zalnoren.mbs.services.remote.json;

import org.json.JSONException;
import org.osgi.annotation.versioning.ConsumerType;

/**
 * @deprecated use the com.zalnoren.util.json package
 */
@Deprecated
@ConsumerType
public interface MarshallingContext {

	/**
	 * Serializes an {@link Object object} to JSON.
	 * 
	 * @param obj
	 *            An {@link Object object} to serialize.
	 * @return Corresponding JSON object.
	 */
	public Object serialize(Object obj);

	/**
	 * Deserializes a JSON object.
	 * 
	 * @param json
	 *            JSON object.
	 * @param cls
	 *            Corresponding class.
	 * @return Corresponding {@link Object object}.
	 * @throws JSONException
	 */
	public Object deserialize(Object json, Class cls) throws JSONException;

}
