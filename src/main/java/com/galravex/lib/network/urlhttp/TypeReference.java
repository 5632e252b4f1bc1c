package com.galravex.lib.network.urlhttp;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Captures T from the subclass declaration, as Jackson's TypeReference does.
 */
public abstract class TypeReference<T> {

    private final Type type;

    protected TypeReference() {
        type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public Type getType() {
        return type;
    }
}
