/*
 * OkHttp interceptor that puts one fixed Authorization value on each request that passes through
 * the client.
 */
package storage;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Adds the provider's Authorization header to every request of a client.
 */
public class ExtraHeader implements Interceptor {

    private final String value;

    public ExtraHeader(final String value) {
        this.value = value;
    }

    @Override
    public Response intercept(final Chain chain) throws IOException {
        // header() replaces any Authorization header already on the request instead of adding a
        // second one.
        return chain.proceed(chain.request().newBuilder().header("Authorization", value).build());
    }
}
