/*
 * Stand-in for com.talnono.okhttpplus, an outside library that no registry serves: only the
 * members that com.talnono.Controller calls, on OkHttp 3 and Gson.
 */
package com.talnono.okhttpplus;

import com.talnono.okhttpplus.callback.OkCallback;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class OkHttpProxy {
    private static final OkHttpClient client = new OkHttpClient();

    public static PostRequestBuilder post() {
        return new PostRequestBuilder();
    }

    /** A form POST: url, tag and parameters, sent by enqueue. */
    public static class PostRequestBuilder {
        private final Request.Builder request = new Request.Builder();
        private final FormBody.Builder form = new FormBody.Builder();

        public PostRequestBuilder url(String url) {
            request.url(url);
            return this;
        }

        public PostRequestBuilder tag(Object tag) {
            request.tag(tag);
            return this;
        }

        public PostRequestBuilder addParams(String key, String value) {
            form.add(key, value);
            return this;
        }

        public Call enqueue(OkCallback<?> callback) {
            Call call = client.newCall(request.post(form.build()).build());
            call.enqueue(callback);
            return call;
        }
    }
}
