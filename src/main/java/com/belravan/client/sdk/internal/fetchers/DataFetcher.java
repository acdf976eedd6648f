/*
 * Empty public class in the fetchers package; it declares no fields or methods.
 */
package com.belravan.client.sdk.internal.fetchers;

public class DataFetcher {
}
