/*
 * Pairs a predicate over T with an image path and a name.
 */
package com.belravan.client.sdk.internal;

public interface Filterable<T> {
    boolean filter(T data);

    String imagePath();

    String name();
}
