/*
 * Gives marshallers a way to call back into the Introspector's static conversion routines, using
 * the marshaller, bean flag and log of the Introspector it was built with. serialize picks up the
 * current thread's circular-reference records, so nested conversions started by a marshaller share
 * the cycle tracking of the outer call.
 */
package com.zalnoren.mbs.services.remote.json.util;

import com.zalnoren.mbs.services.remote.json.MarshallingContext;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * 
 * {@link MarshallingContext} implementation passed to {@link Marshaller}s
 * including additional functionality.
 * 
 */
class MarshallingContextImpl implements MarshallingContext {

    Introspector introspector;

    MarshallingContextImpl(Introspector introspector) {
        this.introspector = introspector;
    }

    public Object serialize(Object json) {
        // A null input type leaves the static routine to work from the value itself.
        return serialize(json, null);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Object serialize(Object json, Class inputType) throws IllegalArgumentException {
        Map<Object, Object> circularDependencies = null;
        Set<Object> circularObjects = null;
        Thread current = Thread.currentThread();
        // The per-thread maps are static and shared, so they are read under the lock on the
        // Introspector class; either result is null when nothing is registered for this thread.
        synchronized (Introspector.class) {
            circularDependencies = Introspector.circularDeps.get(current);
            circularObjects = Introspector.circularObjs.get(current);
        }
        return Introspector.jsonSerializeableObject(json, inputType, introspector.marshaller, this, true, introspector.pFixBeans, circularDependencies, circularObjects, introspector.log);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Object deserialize(Object json, Class outputType) throws JSONException {
        return Introspector.map(json, outputType, introspector.marshaller, this, true, introspector.log);
    }

}
