package com.belravan.client.sdk.dataobjects.session;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;

import info.quavinia.base.net.httpclient.StructContentUtil;

import java.util.Map;

/**
 * A realtime channel the session listens on, as the server names it in "rt_info":
 * {"channel": "<name>", "type": "<channel type>"}. Channels are equal by name.
 */
public class RealTimeChannel {

    private final String name;
    private final RealTimeUpdate.ChannelType type;

    private RealTimeChannel(String name, RealTimeUpdate.ChannelType type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Returns null for a missing rt_info or one without a channel name.
     */
    public static RealTimeChannel from(Map<String, Object> rtInfo) {
        String name = StructContentUtil.getString(rtInfo, "channel");
        if (Strings.isNullOrEmpty(name)) {
            return null;
        }
        return new RealTimeChannel(name, RealTimeUpdate.ChannelType.getEnum(StructContentUtil.getString(rtInfo, "type")));
    }

    public RealTimeUpdate.ChannelType getType() {
        return type;
    }

    public ImmutableMap.Builder<String, Object> to(ImmutableMap.Builder<String, Object> builder) {
        builder.put("channel", name);
        builder.put("type", type.toString());
        return builder;
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || (obj instanceof RealTimeChannel && name.equals(((RealTimeChannel) obj).name));
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name + "(" + type + ")";
    }
}
