package com.zalnoren.util.propertiesfile;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Base of message classes: their public static String fields hold message templates with {n} placeholders.
 */
public class NLS {

	protected NLS() {
	}

	/**
	 * Sets each public static, non-final String field of clazz that the resource bundle names to the bundle's text. A
	 * missing bundle leaves the fields as they are.
	 */
	public static void initializeMessages(String bundleName, Class clazz) {
		ResourceBundle bundle;
		try {
			bundle = ResourceBundle.getBundle(bundleName, java.util.Locale.getDefault(), clazz.getClassLoader());
		} catch (MissingResourceException e) {
			return;
		}
		Field[] fields = clazz.getFields();
		for (int i = 0; i < fields.length; i++) {
			int mod = fields[i].getModifiers();
			if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && fields[i].getType() == String.class
					&& bundle.containsKey(fields[i].getName())) {
				try {
					fields[i].set(null, bundle.getString(fields[i].getName()));
				} catch (IllegalAccessException e) {
					// left as it is
				}
			}
		}
	}

	/**
	 * Puts args[n] in place of each literal "{n}"; all other text, apostrophes included, stays as written.
	 */
	public static String fmt(String pattern, Object... args) {
		StringBuilder out = new StringBuilder(pattern.length());
		int i = 0;
		while (i < pattern.length()) {
			int close = pattern.charAt(i) == '{' ? pattern.indexOf('}', i) : -1;
			int n = close > i + 1 ? index(pattern.substring(i + 1, close), args) : -1;
			if (n >= 0) {
				out.append(args[n]);
				i = close + 1;
			} else {
				out.append(pattern.charAt(i++));
			}
		}
		return out.toString();
	}

	/** The argument index that the text between braces names, or -1. */
	private static int index(String digits, Object[] args) {
		for (int i = 0; i < digits.length(); i++) {
			if (!Character.isDigit(digits.charAt(i)) || i > 4) {
				return -1;
			}
		}
		int n = Integer.parseInt(digits);
		return args != null && n < args.length ? n : -1;
	}
}
