/*
 * Stand-in for com.talnono.okhttpplus (see OkHttpProxy): parses JSON with Gson into the type
 * that an anonymous subclass names, as in new OkJsonParser<AppConfigBean>() {}.
 */
package com.talnono.okhttpplus.parser;

import com.google.gson.Gson;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class OkJsonParser<T> {
    private final Type type = ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];

    public T parse(String json) {
        return new Gson().fromJson(json, type);
    }
}
