/*
 * Holds a group's picture in a single private field.
 */
package com.belravan.client.sdk.model.group;

import com.belravan.client.sdk.dataobjects.picture.Picture;

public class Group {

    private Picture picture;
}
