/*
 * Converts Java objects to JSON values by reflection, and JSON values back to requested Java
 * types. toJson keeps two per-thread records: the objects still being converted and the JSON
 * already built for each object. jsonSerializeableObject uses them to turn a cycle into JSON null
 * and to reuse the result for an object met twice. convert asks each marshaller in order, with
 * Java5Marshaller last, then falls back to built-in rules for scalars, arrays, collections, maps
 * and bean getters. The fromJson methods go through map, which also asks the marshallers first,
 * then coerces numbers, characters, arrays, collections, maps and setter-filled beans. A value
 * that fits no rule ends in an IllegalArgumentException.
 */
package com.zalnoren.mbs.services.remote.json.util;

import com.zalnoren.mbs.services.remote.json.MarshallingContext;
import com.zalnoren.util.json.Marshaller;
import com.zalnoren.util.propertiesfile.NLS;
import com.zalnoren.util.ref.Log;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The conversion engine between Java objects and JSON values, published as
 * {@link com.zalnoren.util.json.Introspector}. Marshallers are asked first, in order, then
 * {@link Java5Marshaller}, then the built-in rules.
 */
public class Introspector {

    /**
     * Per thread, the objects already converted by the outermost toJson call and their JSON form.
     * Guarded by the lock on this class.
     */
    static final Map<Thread, Map<Object, Object>> circularDeps = new HashMap<Thread, Map<Object, Object>>();

    /**
     * Per thread, the objects whose conversion is under way; met again, they become JSON null.
     * Guarded by the lock on this class.
     */
    static final Map<Thread, Set<Object>> circularObjs = new HashMap<Thread, Set<Object>>();

    /**
     * The caller's marshallers with null entries dropped, followed by one Java5Marshaller, so the
     * array is never empty.
     */
    final Marshaller[] marshaller;
    /**
     * When true, a bean property name is written with a lower-case first letter, so getX gives "x"
     * instead of "X".
     */
    final boolean pFixBeans;
    /**
     * The constructor does not set this; while it is null, failing getters and constructors are
     * not logged, since both logging sites check for null.
     */
    Log log;
    private final MarshallingContextImpl ctx;

    protected Introspector(boolean decapitalizeBeans, Marshaller[] marshallers) {
        List<Marshaller> list = new ArrayList<Marshaller>();
        for (int i = 0; marshallers != null && i < marshallers.length; i++) {
            if (marshallers[i] != null) {
                list.add(marshallers[i]);
            }
        }
        // Added after the caller's marshallers, so any of them can claim a value before it does.
        list.add(new Java5Marshaller());
        marshaller = list.toArray(new Marshaller[list.size()]);
        pFixBeans = decapitalizeBeans;
        ctx = new MarshallingContextImpl(this);
    }

    public Object toJson(Object obj) {
        return toJson(obj, null);
    }

    /**
     * @param inputType
     *            the declared type handed to the marshallers, or null when the runtime class decides
     * @return a JSON value: JSONObject, JSONArray, String, Boolean, Number or JSONObject.NULL
     */
    public Object toJson(Object obj, Class<?> inputType) {
        Thread current = Thread.currentThread();
        Map<Object, Object> deps;
        Set<Object> objs;
        // Only the call that finds no maps for this thread owns them and removes them later. A
        // nested toJson on the same thread shares them, so cycles that run through the nested call
        // are still found.
        boolean outermost = false;
        synchronized (Introspector.class) {
            deps = circularDeps.get(current);
            objs = circularObjs.get(current);
            if (deps == null || objs == null) {
                outermost = true;
                deps = new IdentityHashMap<Object, Object>();
                // These sets and maps compare by identity, so two equal but distinct objects are
                // tracked apart and no equals override is called.
                objs = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
                circularDeps.put(current, deps);
                circularObjs.put(current, objs);
            }
        }
        try {
            return jsonSerializeableObject(obj, inputType, marshaller, ctx, true, pFixBeans, deps, objs, log);
        } finally {
            // Dropping the maps after the outermost call keeps the static maps from keeping one
            // entry per thread, and it makes the next call start with an empty cache.
            if (outermost) {
                synchronized (Introspector.class) {
                    circularDeps.remove(current);
                    circularObjs.remove(current);
                }
            }
        }
    }

    public Object fromJson(JSONObject json, Class<?> outputType) {
        return map(json, outputType, marshaller, ctx, true, log);
    }

    public Object fromJson(Boolean json, Class<?> outputType) {
        return map(json, outputType, marshaller, ctx, true, log);
    }

    public Object fromJson(Number json, Class<?> outputType) {
        return map(json, outputType, marshaller, ctx, true, log);
    }

    public Object fromJson(String json, Class<?> outputType) {
        return map(json, outputType, marshaller, ctx, true, log);
    }

    /**
     * @param types
     *            when not empty, element i is converted to types[i] and an Object[] is returned; a null
     *            array then gives an empty Object[]
     */
    public Object fromJson(JSONArray json, Class<?> outputType, Class<?>[] types) {
        // types is read even when json is null, so types must not be null. A null json with empty
        // types gives an empty Object[], and with non-empty types it fails the length check.
        // Example: [1, "a"] with types {int.class, String.class} gives Object[]{1, "a"}, with the
        // int going through Integer.
        if (json == null || types.length > 0) {
            int length = json == null ? 0 : json.length();
            if (length != types.length) {
                throw bad(json, outputType);
            }
            Object[] result = new Object[length];
            for (int i = 0; i < length; i++) {
                result[i] = map(json.get(i), types[i], marshaller, ctx, true, log);
            }
            return result;
        }
        // With empty types, the whole array is mapped to outputType, for example to a Java array
        // or a collection.
        return map(json, outputType, marshaller, ctx, true, log);
    }

    static Object jsonSerializeableObject(Object obj, Class<?> inputType, Marshaller[] marshallers,
            MarshallingContext ctx, boolean useMarshallers, boolean fixBeans, Map<Object, Object> deps,
            Set<Object> objs, Log log) {
        // org.json's NULL also equals a Java null, so a null obj ends here as well.
        if (JSONObject.NULL.equals(obj)) {
            return JSONObject.NULL;
        }
        // Values that are already JSON pass through unchanged and are not tracked.
        if (obj instanceof JSONObject || obj instanceof JSONArray) {
            return obj;
        }
        if (objs == null) {
            objs = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        }
        if (deps == null) {
            deps = new IdentityHashMap<Object, Object>();
        }
        // An object whose conversion is still under way means a cycle, for example a child
        // pointing back to its parent; the inner reference becomes JSON null.
        if (objs.contains(obj)) {
            return JSONObject.NULL;
        }
        // An object reached again through another path reuses the JSON built the first time.
        Object json = deps.get(obj);
        if (json != null) {
            return json;
        }
        // The object is added before conversion so that its own properties can find it. It is
        // removed in finally, even when conversion throws, and a failed result is never cached.
        objs.add(obj);
        try {
            json = convert(obj, inputType, marshallers, ctx, useMarshallers, fixBeans, deps, objs, log);
            deps.put(obj, json);
            return json;
        } finally {
            objs.remove(obj);
        }
    }

    private static Object convert(Object obj, Class<?> inputType, Marshaller[] marshallers, MarshallingContext ctx,
            boolean useMarshallers, boolean fixBeans, Map<Object, Object> deps, Set<Object> objs, Log log) {
        // The first marshaller that gives a non-null answer wins; later marshallers and the
        // built-in rules are not asked.
        for (int i = 0; useMarshallers && marshallers != null && i < marshallers.length; i++) {
            Object json = marshallers[i].toJson(obj, inputType, ctx);
            if (json != null) {
                return json;
            }
        }
        if (obj instanceof String || obj instanceof Boolean || obj instanceof Number) {
            return obj;
        }
        if (obj instanceof Character) {
            return obj.toString();
        }
        if (obj.getClass().isArray() || obj instanceof Collection) {
            JSONArray array = new JSONArray();
            Iterator<?> it = obj instanceof Collection ? ((Collection<?>) obj).iterator() : null;
            // One loop serves both cases: a collection is walked by its iterator, an array by
            // index. Elements get no declared type, so marshallers see only their runtime class.
            for (int i = 0; it != null ? it.hasNext() : i < Array.getLength(obj); i++) {
                Object item = it != null ? it.next() : Array.get(obj, i);
                array.put(jsonSerializeableObject(item, null, marshallers, ctx, useMarshallers, fixBeans, deps, objs, log));
            }
            return array;
        }
        JSONObject json = new JSONObject();
        if (obj instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) obj).entrySet()) {
                // Keys become text through String.valueOf, so a null key becomes "null", and keys
                // with the same text overwrite one another, the later one winning.
                json.put(String.valueOf(e.getKey()), jsonSerializeableObject(e.getValue(), null, marshallers, ctx,
                        useMarshallers, fixBeans, deps, objs, log));
            }
            return json;
        }
        // Only public methods are seen. A get prefix accepts any return type; an is prefix counts
        // only with a boolean or Boolean return.
        Method[] methods = obj.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            String name = m.getName();
            int prefix = name.startsWith("get") ? 3
                    : name.startsWith("is") && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class) ? 2 : 0;
            // Skips a bare get or is, methods with parameters, void returns and statics, plus
            // methods of Object and Enum, which keeps getClass and getDeclaringClass out of the
            // output.
            if (prefix == 0 || name.length() == prefix || m.getParameterTypes().length != 0 || m.getReturnType() == void.class
                    || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class
                    || m.getDeclaringClass() == Enum.class) {
                continue;
            }
            String property = name.substring(prefix);
            // Example: getX gives "x" when decapitalizing and "X" otherwise.
            if (fixBeans) {
                property = Character.toLowerCase(property.charAt(0)) + property.substring(1);
            }
            try {
                json.put(property, jsonSerializeableObject(m.invoke(obj), null, marshallers, ctx, useMarshallers,
                        fixBeans, deps, objs, log));
            } catch (Exception e) {
                // A getter that throws is logged and its property left out; the rest of the object
                // is still written.
                if (log != null) {
                    log.warning(NLS.fmt(Messages.WARN_GETTER, name, obj.getClass().getName()), e);
                }
            }
        }
        return json;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static Object map(Object json, Class outputType, Marshaller[] marshallers, MarshallingContext ctx,
            boolean useMarshallers, Log log) throws JSONException {
        // With no target type, the JSON value comes back unchanged, except that JSON null becomes
        // Java null.
        if (outputType == null || outputType == Object.class) {
            return JSONObject.NULL.equals(json) ? null : json;
        }
        if (JSONObject.NULL.equals(json)) {
            // A primitive cannot hold null, so JSON null cannot map to int, boolean and the like.
            if (outputType.isPrimitive()) {
                throw bad(json, outputType);
            }
            return null;
        }
        for (int i = 0; useMarshallers && marshallers != null && i < marshallers.length; i++) {
            Object result = marshallers[i].fromJson(json, outputType, ctx);
            if (result != null) {
                return result;
            }
        }
        // The default element of a one-slot primitive array boxes to its wrapper, so int.class
        // yields Integer.class, and primitives share the wrapper checks below.
        Class<?> type = outputType.isPrimitive() ? Array.get(Array.newInstance(outputType, 1), 0).getClass() : outputType;
        if (type.isInstance(json)) {
            return json;
        }
        // Double and Float accept any number. Integral types accept only a value with no fraction
        // that fits the type. For example, 3.0 into Integer gives 3, while 3.5, or 300 into Byte
        // (whose cast gives 44), falls through to the error.
        if (json instanceof Number) {
            Number n = (Number) json;
            if (type == Double.class) {
                return n.doubleValue();
            }
            if (type == Float.class) {
                return n.floatValue();
            }
            long l = n.longValue();
            if (n.doubleValue() == l) {
                if (type == Long.class) {
                    return l;
                } else if (type == Integer.class && l == (int) l) {
                    return (int) l;
                } else if (type == Short.class && l == (short) l) {
                    return (short) l;
                } else if (type == Byte.class && l == (byte) l) {
                    return (byte) l;
                }
            }
        } else if (type == Character.class && json instanceof String && ((String) json).length() == 1) {
            // Only a string of exactly one character maps to Character.
            return ((String) json).charAt(0);
        } else if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            if (outputType.isArray()) {
                Object result = Array.newInstance(outputType.getComponentType(), array.length());
                for (int i = 0; i < array.length(); i++) {
                    Array.set(result, i, map(array.get(i), outputType.getComponentType(), marshallers, ctx,
                            useMarshallers, log));
                }
                return result;
            }
            if (Collection.class.isAssignableFrom(outputType)) {
                // Types that an ArrayList can be assigned to, such as List or Collection, get an
                // ArrayList; other collection types need a public no-argument constructor.
                Collection result = outputType.isAssignableFrom(ArrayList.class) ? new ArrayList()
                        : (Collection) newInstance(outputType, json, log);
                // Elements are added as the plain values org.json's toList gives; they are not
                // mapped to any element type.
                result.addAll(array.toList());
                return result;
            }
        } else if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            if (Map.class.isAssignableFrom(outputType)) {
                // Map and its supertypes get a HashMap filled from toMap without per-value
                // mapping; other map types need a public no-argument constructor.
                Map result = outputType.isAssignableFrom(HashMap.class) ? new HashMap()
                        : (Map) newInstance(outputType, json, log);
                result.putAll(object.toMap());
                return result;
            }
            // Any other concrete class is treated as a bean: it is created by its public
            // no-argument constructor, then filled through its public one-argument setters.
            if (!outputType.isInterface() && !outputType.isArray()) {
                Object bean = newInstance(outputType, json, log);
                Method[] methods = outputType.getMethods();
                for (int i = 0; i < methods.length; i++) {
                    String name = methods[i].getName();
                    if (!name.startsWith("set") || name.length() < 4 || methods[i].getParameterTypes().length != 1
                            || Modifier.isStatic(methods[i].getModifiers())) {
                        continue;
                    }
                    String property = name.substring(3);
                    // The key is first tried exactly as it follows set, e.g. "X" for setX, then
                    // with a lower-case first letter, "x". JSON keys that match no setter are
                    // ignored.
                    String key = object.has(property) ? property
                            : Character.toLowerCase(property.charAt(0)) + property.substring(1);
                    if (object.has(key)) {
                        try {
                            // Each value is mapped to the setter's parameter type by these same
                            // rules, so nested beans, arrays and collections are built
                            // recursively.
                            methods[i].invoke(bean, map(object.get(key), methods[i].getParameterTypes()[0],
                                    marshallers, ctx, useMarshallers, log));
                        } catch (ReflectiveOperationException e) {
                            // A setter that throws or cannot be called is reported with the key
                            // and the target class; an IllegalArgumentException from the nested
                            // map propagates unchanged.
                            throw new IllegalArgumentException(NLS.fmt(Messages.WARN_SETTER, key, outputType.getName()), e);
                        }
                    }
                }
                return bean;
            }
        }
        // Reached by any value the rules above cannot turn into outputType, such as a string into
        // a number type.
        throw bad(json, outputType);
    }

    private static Object newInstance(Class<?> type, Object json, Log log) {
        try {
            // Requires a public no-argument constructor, so abstract classes and classes without
            // one fail here.
            return type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            if (log != null) {
                log.warning(NLS.fmt(Messages.WARN_INSTANTIATE, type.getName()), e);
            }
            throw bad(json, type);
        }
    }

    private static IllegalArgumentException bad(Object json, Class<?> type) {
        // This returns rather than throws, so callers write throw bad(...) and the compiler sees
        // the branch end.
        return new IllegalArgumentException(NLS.fmt(Messages.EXC_BAD_DATA, json, type.getName()));
    }
}
