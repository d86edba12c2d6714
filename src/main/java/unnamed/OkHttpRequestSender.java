/*
 * Posts a JSON string to baseUrl + "/" + path and yields the parsed JSON object. postJson builds
 * the request, enqueues it on the OkHttp client and settles a HandlerFuture from OkHttp's
 * callback. request chains ResponseParser onto that future; it runs on services.handler, rejects
 * non-200 codes and missing bodies, parses the body with Gson and closes it. Transport errors
 * become ExpectedNetworkException, and errors thrown while settling go to services.serverLog
 * instead of being rethrown. An optional test country adds a header to requests sent after it is
 * set.
 */
package unnamed;

import androidx.annotation.Nullable;

import by.pellevan.med.async.Result;
import by.pellevan.med.network.BadResponseCodeException;
import by.pellevan.med.network.EmptyBodyException;
import by.pellevan.med.network.ExpectedNetworkException;

import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends JSON POST requests with OkHttp and turns a 200 response body into a JsonObject. Every
 * other outcome becomes a failed future.
 */
public class OkHttpRequestSender implements RequestSender {
    private static final int TIMEOUT_SECONDS = 10;
    private static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    /**
     * One parser shared by all instances; parse is called once per response.
     */
    private static final JsonParser JSON_PARSER = new JsonParser();

    private final String baseUrl;
    /**
     * Built once in the constructor, so every request from this sender shares its connection pool
     * and timeouts.
     */
    private final OkHttpClient client;
    private final SdkContext services;
    /**
     * Read on each postJson call, so withTestCountry affects only requests sent after it is
     * called.
     */
    @Nullable private String testCountry = null;

    /**
     * Inner, not static, so its finally block can log through this sender's services.serverLog.
     */
    private final ResponseParser responseParser = new ResponseParser();

    public OkHttpRequestSender(String baseUrl, SdkContext services) {
        this.baseUrl = baseUrl;
        this.services = services;
        client = createClientBuilder().build();
    }

    /**
     * Returns this so it can be chained after the constructor. A null or empty country sends no
     * X-Client-Country header.
     */
    public OkHttpRequestSender withTestCountry(String testCountry) {
        this.testCountry = testCountry;
        return this;
    }

    /**
     * Only HTTP/1.1 is offered. Connect, write and read each time out on their own after
     * TIMEOUT_SECONDS (10 s).
     */
    private static OkHttpClient.Builder createClientBuilder() {
        return new OkHttpClient.Builder()
                .protocols(Collections.singletonList(Protocol.HTTP_1_1))
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }

    private Future<Response> postJson(String path, String json) {
        // Path is joined to baseUrl with one "/", so a baseUrl that already ends in "/" gives a
        // double slash.
        final Request.Builder builder = new Request.Builder()
                .url(baseUrl + "/" + path)
                .post(RequestBody.create(JSON_MEDIA_TYPE, json));
        if (testCountry != null && !testCountry.isEmpty())
            builder.addHeader("X-Client-Country", testCountry);

        // The future is bound to services.handler, and OkHttp settles it from its own callback
        // thread.
        final HandlerFuture<Response> deferred = new HandlerFuture<>(services.handler);
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A throw while settling the future is logged, not rethrown, so it never escapes
                // into the OkHttp callback.
                try {
                    // reject throws only if the future has already settled; that exception is
                    // caught and logged below.
                    deferred.reject(new ExpectedNetworkException(e));
                } catch (Exception ex) {
                    services.serverLog.logException(ex, "OkHttpServer.send.onFailure");
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    // The Response is passed on unread; ResponseParser later consumes its body and
                    // closes it.
                    deferred.resolve(response);
                } catch (Exception e) {
                    services.serverLog.logException(e, "OkHttpServer.send.onResponse");
                }
            }
        });
        return deferred.getFuture();
    }

    @Override
    public Future<JsonObject> request(String path, String json) {
        // Parsing runs as a step posted to services.handler, not on OkHttp's callback thread.
        return postJson(path, json).then(responseParser);
    }

    /**
     * Returns null when there is no body or it can't be read. It only adds detail to the error for
     * a non-200 code.
     */
    @Nullable
    private static String readBody(Response response) {
        if (response.body() == null)
            return null;

        try {
            // string() reads the whole body into memory and closes it.
            return response.body().string();
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * Only code 200 counts. Any other code, even another 2xx, fails with the URL, the code and the
     * body text.
     */
    class ResponseParser extends Step<Response, JsonObject> {
        private ResponseParser() {
        }

        @Override
        public Result<JsonObject> map(Response response) {
            // Example: a 204 reply fails here with BadResponseCodeException carrying the URL, 204
            // and the body text, or null.
            if (response.code() != 200)
                return failure(new BadResponseCodeException(response.request().url().toString(), response.code(), readBody(response)));

            if (response.body() == null)
                return failure(new EmptyBodyException(response.request().url().toString()));

            // Once parsing begins, the body is closed in the finally block whether or not parsing
            // succeeded.
            try {
                // Malformed JSON or a non-object top level throws a Gson exception other than
                // JsonIOException; it leaves map, and HandlerFuture.deliver turns it into a failed
                // future.
                Reader reader = response.body().charStream();
                // The top level of the body must be a JSON object.
                return success(JSON_PARSER.parse(reader).getAsJsonObject());
            } catch (JsonIOException e) {
                // JsonIOException comes from reading the stream, so it is reported as a network
                // failure.
                return failure(new ExpectedNetworkException(e));
            } finally {
                try {
                    // A close error is only logged; it does not change the result being returned.
                    response.body().close();
                } catch (Exception e) {
                    services.serverLog.logException(e, "OkHttpServer.ResponseToJson");
                }
            }
        }
    }
}
