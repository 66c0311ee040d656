/*
 * Stand-in for com.talnono.okhttpplus (see OkHttpProxy): an OkHttp callback that parses the
 * answer with its parser and reports on the main thread. An answer other than 2xx is a failure.
 */
package com.talnono.okhttpplus.callback;

import android.os.Handler;
import android.os.Looper;

import com.talnono.okhttpplus.parser.OkJsonParser;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public abstract class OkCallback<T> implements Callback {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OkJsonParser<T> parser;

    public OkCallback(OkJsonParser<T> parser) {
        this.parser = parser;
    }

    public abstract void onSuccess(int code, T t);

    public abstract void onFailure(IOException e);

    @Override
    public void onFailure(Call call, final IOException e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(e);
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            final int code = response.code();
            final T result = parser.parse(response.body().string());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onSuccess(code, result);
                }
            });
        } catch (IOException e) {
            onFailure(call, e);
        } finally {
            response.close();
        }
    }
}
