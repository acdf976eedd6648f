/*
 * Empty type with no fields or methods, so instances carry no data.
 */
package com.belravan.client.sdk.model.group;

public class PublicGroupResponse {
}
