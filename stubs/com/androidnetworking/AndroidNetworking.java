// Stand-in for Fast Android Networking (not served here): GET requests over real HTTP, parsed
// with the parser factory set at start.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;
import com.jacksonandroidnetworking.JacksonParserFactory;

public class AndroidNetworking {
    private static JacksonParserFactory parserFactory;

    public static void setParserFactory(JacksonParserFactory factory) {
        parserFactory = factory;
    }

    public static ANRequest.GetRequestBuilder get(String url) {
        return new ANRequest.GetRequestBuilder(url, parserFactory);
    }
}
