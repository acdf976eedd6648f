package com.belravan.client.sdk.network.util;

import android.os.Build;

import com.belravan.client.sdk.dataobjects.SdkConfigurationData;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the headers every API request carries: the JSON accept type and a user agent naming the
 * app, its version and the platform, e.g. "co.pridania.thebudapp/1.3.26 (Android 15)".
 */
public class DefaultHeaderInterceptor implements Interceptor {

    private final String userAgent;

    public DefaultHeaderInterceptor(SdkConfigurationData configurationData) {
        String bundleId = configurationData.getApiConfiguration() == null ? null
                : configurationData.getApiConfiguration().getBundleId();
        this.userAgent = String.format(Locale.US, "%s/%s (Android %s)", bundleId,
                configurationData.getVersionName(), Build.VERSION.RELEASE);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request().newBuilder()
                .header("Accept", "application/json")
                .header("User-Agent", userAgent)
                .build();
        return chain.proceed(request);
    }
}
