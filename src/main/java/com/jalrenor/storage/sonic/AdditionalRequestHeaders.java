package com.jalrenor.storage.sonic;

import jakarta.annotation.Nullable;

import java.util.Map;

import org.apache.http.HttpMessage;

/**
 * Applies additional headers to a request. A null header set applies nothing; entries with a
 * null key or value are skipped.
 */
final class AdditionalRequestHeaders {

    /**
     * Headers are added, not set, so a key repeated in the iterable produces repeated headers;
     * callers that set a header afterwards (such as Range) replace any value given here.
     */
    static void apply(HttpMessage message, @Nullable Iterable<Map.Entry<String, String>> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> entry : headers) {
            if (entry != null && entry.getKey() != null && entry.getValue() != null) {
                message.addHeader(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Throwing also blocks reflective instantiation, which a private constructor alone would
     * allow.
     */
    private AdditionalRequestHeaders() {
        // Utility class - prevent instantiation
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
