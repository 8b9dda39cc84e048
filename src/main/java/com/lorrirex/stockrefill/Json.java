package com.lorrirex.stockrefill;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The one mapper shared by the Bluetooth link and the CMS requests. Replies carry fields that the
 * data classes do not declare, so unknown fields are skipped.
 */
public class Json {
    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static ObjectMapper getJsonMapper() {
        return mapper;
    }
}
