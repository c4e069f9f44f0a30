/*
 * Lets a marshaller written for the deprecated interface sit in an Introspector's marshaller list
 * by passing each call on unchanged.
 */
package com.zalnoren.mbs.services.remote.json.util;

import com.zalnoren.mbs.services.remote.json.MarshallingContext;

import org.json.JSONException;

/**
 * Adapts a deprecated {@link com.zalnoren.mbs.services.remote.json.Marshaller} to
 * {@link com.zalnoren.util.json.Marshaller}, handing each call on to it.
 */
@SuppressWarnings("deprecation")
public class MarshallerWrapper implements com.zalnoren.util.json.Marshaller {

    private final com.zalnoren.mbs.services.remote.json.Marshaller marshaller;

    public MarshallerWrapper(com.zalnoren.mbs.services.remote.json.Marshaller marshaller) {
        this.marshaller = marshaller;
    }

    /**
     * The deprecated interface has no declared-type parameter, so inputType is dropped.
     */
    public Object toJson(Object obj, Class inputType, MarshallingContext ctx) {
        return marshaller.toJson(obj, ctx);
    }

    public Object fromJson(Object json, Class outputType, MarshallingContext ctx) throws JSONException {
        return marshaller.fromJson(json, outputType, ctx);
    }
}
