/*
 * Guava type token that captures GeneralResponse<UploadMediaResponse>, so an upload-media response
 * can be parsed with its full generic type.
 */
package com.belravan.client.sdk.internal;

import com.belravan.client.sdk.model.GeneralResponse;
import com.belravan.client.sdk.model.media.UploadMediaResponse;
import com.google.common.reflect.TypeToken;

class ApiProxy$63$1 extends TypeToken<GeneralResponse<UploadMediaResponse>> {
    final ApiProxy$63 parent;

    ApiProxy$63$1(ApiProxy$63 parent) {
        this.parent = parent;
    }
}
