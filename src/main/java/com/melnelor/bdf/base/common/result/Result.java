/*
 * Builds small JSON status/message strings with one shared Jackson mapper; error and fail differ
 * only in the status text handed to toJson.
 */
package com.melnelor.bdf.base.common.result;

import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class Result {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** 将error状态及消息封装为json字符串 */
    public static String error(String message) {
        return toJson("error", message);
    }

    /** 将fail状态及消息封装为json字符串 */
    public static String fail(String message) {
        return toJson("fail", message);
    }

    private static String toJson(String status, String message) {
        // Insertion order keeps status before message, giving e.g.
        // {"status":"fail","message":"x"}.
        Map<String, String> result = new LinkedHashMap<>();
        result.put("status", status);
        result.put("message", message);
        try {
            return MAPPER.writeValueAsString(result);
        } catch (JsonProcessingException e) {
            // This turns Jackson's checked exception into an unchecked one so callers need no try
            // block.
            throw new IllegalStateException(e);
        }
    }
}
