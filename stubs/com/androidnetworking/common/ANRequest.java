// Stand-in for Fast Android Networking's request (the library is not served here): a real HTTP
// GET with the query parameters, run off the main thread; the parsed reply or the error is
// answered on the main looper.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.jacksonandroidnetworking.JacksonParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ANRequest {
    private static final ExecutorService network = Executors.newCachedThreadPool();

    private final String url;
    private final JacksonParserFactory parserFactory;

    private ANRequest(String url, JacksonParserFactory parserFactory) {
        this.url = url;
        this.parserFactory = parserFactory;
    }

    public String getUrl() {
        return url;
    }

    public <T> void getAsObject(Class<T> type, ParsedRequestListener<T> listener) {
        Handler main = new Handler(Looper.getMainLooper());
        network.execute(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                int code = connection.getResponseCode();
                // A non-2xx status becomes an ANError holding only a message here, whereas the
                // library's error also keeps the status code and the response body.
                if (code / 100 != 2) throw new ANError("HTTP " + code + " " + connection.getResponseMessage());
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    in.transferTo(body);
                }
                T response = parserFactory.parse(body.toString(StandardCharsets.UTF_8), type);
                main.post(() -> listener.onResponse(response));
            } catch (ANError e) {
                main.post(() -> listener.onError(e));
            } catch (Exception e) {
                main.post(() -> listener.onError(new ANError(e.toString())));
            }
        });
    }

    public static class GetRequestBuilder {
        private final StringBuilder url;
        private final JacksonParserFactory parserFactory;
        private char separator;

        public GetRequestBuilder(String url, JacksonParserFactory parserFactory) {
            this.url = new StringBuilder(url);
            this.parserFactory = parserFactory;
            separator = url.contains("?") ? '&' : '?';
        }

        /** A null value sends the name alone. */
        public GetRequestBuilder addQueryParameter(String key, String value) {
            url.append(separator).append(URLEncoder.encode(key, StandardCharsets.UTF_8));
            if (value != null) url.append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            separator = '&';
            return this;
        }

        /**
         * The priority is ignored here; the library uses it to order requests in its queue.
         */
        public GetRequestBuilder setPriority(Priority priority) {
            return this;
        }

        /** Every request here goes to the server: nothing is cached. */
        public GetRequestBuilder doNotCacheResponse() {
            return this;
        }

        public ANRequest build() {
            return new ANRequest(url.toString(), parserFactory);
        }
    }
}
