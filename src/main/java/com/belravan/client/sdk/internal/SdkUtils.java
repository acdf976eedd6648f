/*
 * Static helpers: a function that wraps a value's string form in double quotes, a
 * milliseconds-per-second constant, and random UUID strings with or without hyphens.
 */
package com.belravan.client.sdk.internal;

import com.google.common.base.Function;

import java.util.Locale;
import java.util.UUID;

public class SdkUtils {
    public static final Function<Object, String> TO_DOUBLE_QUOTES = new Function<Object, String>() {
        @Override
        public String apply(Object input) {
            // A null input throws NullPointerException from toString().
            return String.format(Locale.US, "\"%s\"", input.toString());
        }
    };
    public static final int MILLIS_IN_SECOND = 1000;

    public static String generateUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Removing the hyphens turns the 36-character UUID form into 32 hex characters.
     */
    public static String generateChatUUID() {return generateUUID().replaceAll("-", "");}
}
