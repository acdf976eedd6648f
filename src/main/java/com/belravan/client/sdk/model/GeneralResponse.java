package com.belravan.client.sdk.model;

/**
 * The envelope of an API answer read with Gson: {"response": {...}}.
 */
public class GeneralResponse<T> {

    private T response;

    public T getResponse() {
        return response;
    }
}
