/*
 * Converts enums and StringBuilder values to and from JSON strings and returns null for any other
 * type. An enum is written as its constant name and read back by an exact, case-sensitive match on
 * that name; a StringBuilder is written as its text.
 */
package com.zalnoren.mbs.services.remote.json.util;

import com.zalnoren.mbs.services.remote.json.Marshaller;
import com.zalnoren.mbs.services.remote.json.MarshallingContext;

/**
 * <p>
 * The <code>Java5Marshaller</code> provides built-in marshalling for Java 5 types.
 * Supported types:
 * <ul>
 * <li>All enums - marshalled as {enum-name}</li>
 * <li>StringBuilder</li>
 * </ul>
 */
class Java5Marshaller implements Marshaller, com.zalnoren.util.json.Marshaller {

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object fromJson(Object json, Class outputType, MarshallingContext ctx) {
        // The JSON value's string form becomes the builder's content.
        if (StringBuilder.class == outputType) {
            return new StringBuilder(json.toString());
        }
        // getEnumConstants returns null for a non-enum class, which skips the search; a name with
        // no match also gives null.
        Object[] constants = outputType.getEnumConstants();
        if (constants != null) {
            for (int i = 0; i < constants.length; i++) {
                if (json.equals(((Enum) constants[i]).name())) {
                    return constants[i];
                }
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public Object toJson(Object object, MarshallingContext ctx) {
        // With a null input type the runtime class of the object decides which conversion applies.
        return toJson(object, null, ctx);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object toJson(Object object, Class inputType, MarshallingContext ctx) {
        if (object == null) {
            return null;
        }
        if (inputType == null) {
            inputType = object.getClass();
        }
        // isAssignableFrom also covers enum constants that have their own bodies, whose runtime
        // class is a subclass of the enum type.
        if (Enum.class.isAssignableFrom(inputType)) {
            return ((Enum) object).name();
        }
        if (StringBuilder.class == inputType) {
            return object.toString();
        }
        return null;
    }
}
