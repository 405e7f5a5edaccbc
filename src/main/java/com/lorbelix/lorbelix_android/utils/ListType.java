package com.lorbelix.lorbelix_android.utils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

/**
 * The type List&lt;elementClass&gt;, for reading a JSON array of that class with Gson.
 */
public class ListType implements ParameterizedType {
    private final Class<?> elementClass;

    public ListType(Class<?> elementClass) {
        this.elementClass = elementClass;
    }

    @Override
    public Type[] getActualTypeArguments() {
        // A fresh array on each call, so a caller cannot change the stored element class.
        return new Type[]{elementClass};
    }

    @Override
    public Type getRawType() {
        return List.class;
    }

    @Override
    public Type getOwnerType() {
        // List is a top-level type, so it has no owner.
        return null;
    }
}
