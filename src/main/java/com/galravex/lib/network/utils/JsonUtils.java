package com.galravex.lib.network.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

public class JsonUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    private static final TypeReference<Map<String, Object>> MAP = new TypeReference<Map<String, Object>>() {
    };

    /** The JSON object as a map; null when it is not one. */
    public static Map<String, Object> getMap(String json) {
        return jsonToObject(json, MAP);
    }

    /** The object's properties as a map; null when it does not convert to one (a list, a string). */
    public static Map<String, Object> objectToMap(Object object) {
        try {
            return MAPPER.convertValue(object, MAP);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** null when the JSON does not parse into the type. */
    public static <T> T jsonToObject(String json, TypeReference<T> typeReference) {
        try {
            return MAPPER.readValue(json, typeReference);
        } catch (Exception e) {
            return null;
        }
    }

    public static String ObjectToJson(Object object) {
        try {
            return MAPPER.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            return null;
        }
    }
}
