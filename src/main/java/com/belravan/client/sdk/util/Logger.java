/*
 * Every constructor and getLogTag pass the tag through shorten, so a null or empty tag becomes
 * "Logger" and a longer one keeps its first 23 characters. Each level method wraps the message in
 * String.valueOf, so a null message is logged as "null".
 */
package com.belravan.client.sdk.util;

import android.util.Log;

/**
 * Writes to android.util.Log under one tag. The tag comes from a string, or from the simple name
 * of a class or of an object's class.
 */
public class Logger {

    /** The longest tag android.util.Log accepts. */
    private static final int MAX_TAG_LENGTH = 23;

    private final String tag;

    public Logger(String tag) {
        this.tag = shorten(tag);
    }

    public Logger(Object owner) {
        // A Class gives its simple name and a null owner gives "null". An anonymous class has an
        // empty simple name, which shorten turns into "Logger". A String argument with a static
        // type of String selects the other constructor.
        this(owner instanceof Class ? ((Class<?>) owner).getSimpleName()
                : owner instanceof String ? (String) owner
                : owner == null ? "null" : owner.getClass().getSimpleName());
    }

    public static String getLogTag(Class<?> clazz) {
        return shorten(clazz.getSimpleName());
    }

    private static String shorten(String tag) {
        if (tag == null || tag.isEmpty()) {
            return "Logger";
        }
        // Example: a 26-character name keeps characters 0 to 22.
        return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }

    public void v(String message) {
        // String.valueOf turns a null message into "null" before it reaches Log.
        Log.v(tag, String.valueOf(message));
    }

    public void d(String message) {
        Log.d(tag, String.valueOf(message));
    }

    public void d(String message, Throwable throwable) {
        Log.d(tag, String.valueOf(message), throwable);
    }

    public void i(String message) {
        Log.i(tag, String.valueOf(message));
    }

    public void i(String message, Throwable throwable) {
        Log.i(tag, String.valueOf(message), throwable);
    }

    public void w(String message) {
        Log.w(tag, String.valueOf(message));
    }

    public void w(String message, Throwable throwable) {
        Log.w(tag, String.valueOf(message), throwable);
    }

    public void e(String message) {
        Log.e(tag, String.valueOf(message));
    }

    public void e(String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }

    public void wtf(String message) {
        Log.wtf(tag, String.valueOf(message));
    }
}
