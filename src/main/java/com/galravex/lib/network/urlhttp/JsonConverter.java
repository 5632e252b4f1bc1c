/*
 * Converts between objects and JSON with one shared Jackson mapper that skips unknown fields
 * instead of failing. objectToJson rethrows serialisation errors as an unchecked
 * IllegalArgumentException.
 */
package com.galravex.lib.network.urlhttp;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonConverter {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static String objectToJson(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Throws on bad JSON; the caller turns that into its data error.
     */
    public static <T> T jsonToObject(String json, TypeReference<T> typeReference) throws JsonProcessingException {
        // constructType keeps the full generic type, so a target such as a list of beans is filled
        // with beans rather than maps.
        return MAPPER.readValue(json, MAPPER.constructType(typeReference.getType()));
    }
}
