package com.zalnoren.util.common;

import org.osgi.framework.BundleContext;

/**
 * Reads configuration properties from a bundle context, or from the system properties when there is none.
 */
public final class PropertyUtils {

	private PropertyUtils() {
	}

	/**
	 * @param ctx
	 *            the bundle context to ask (it falls back to the system properties itself), or null to ask the system
	 *            properties
	 * @return the property's value, or def when it is not set
	 */
	public static String getProperty(BundleContext ctx, String key, String def) {
		String value = ctx != null ? ctx.getProperty(key) : System.getProperty(key);
		return value != null ? value : def;
	}

	/**
	 * @return true only when the property is set to "true", ignoring case
	 */
	public static boolean getBoolean(BundleContext ctx, String key) {
		return Boolean.parseBoolean(getProperty(ctx, key, null));
	}
}
