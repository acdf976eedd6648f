/*
 * Orders real-time updates by ascending update time. An update whose time is null is placed after
 * one that has a time.
 */
package com.belravan.client.sdk.internal;

import com.belravan.client.sdk.dataobjects.session.RealTimeUpdate;

import java.util.Comparator;

class ApiProxy$31$3$1 implements Comparator<RealTimeUpdate> {
    final ApiProxy$31$3 parent;

    ApiProxy$31$3$1(ApiProxy$31$3 parent) {
        this.parent = parent;
    }

    public int compare(RealTimeUpdate o1, RealTimeUpdate o2) {
        return o1.getUpdateTime() == null ? 1 : o2.getUpdateTime() == null ? -1 : o1.getUpdateTime().compareTo(o2.getUpdateTime());
    }
}
