// Stand-in for Fast Android Networking's Jackson parser factory (not served here): replies are
// read with the mapper it is given.
package com.jacksonandroidnetworking;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JacksonParserFactory {
    private final ObjectMapper mapper;

    public JacksonParserFactory(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    public <T> T parse(String body, Class<T> type) throws IOException {
        return mapper.readValue(body, type);
    }
}
