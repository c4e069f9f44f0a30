package com.zalnoren.util.json;

/**
 * Converts Java objects to JSON values and back. Given marshallers are asked first, in order, then the built-in
 * rules apply; the conversion itself is done by the engine this class extends.
 */
public class Introspector extends com.zalnoren.mbs.services.remote.json.util.Introspector {

	/**
	 * Creates an introspector that decapitalizes bean property names.
	 * 
	 * @param marshallers
	 *            custom marshallers; null entries are skipped
	 */
	public Introspector(Marshaller[] marshallers) {
		this(true, marshallers);
	}

	/**
	 * @param decapitalizeBeans
	 *            whether bean property names start with a lower-case letter
	 * @param marshallers
	 *            custom marshallers; null entries are skipped
	 */
	public Introspector(boolean decapitalizeBeans, Marshaller[] marshallers) {
		super(decapitalizeBeans, marshallers);
	}
}
