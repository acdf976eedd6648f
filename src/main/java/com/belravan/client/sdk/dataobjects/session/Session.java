/*
 * Parses the session from a server map and stays mutable afterwards. The id is fixed once read,
 * while the expiration and the subscription flag can later be changed through the setters.
 */
package com.belravan.client.sdk.dataobjects.session;

import com.belravan.client.sdk.dataobjects.ApiConfiguration;
import com.google.common.base.Strings;

import info.quavinia.base.net.httpclient.StructContentUtil;

import org.joda.time.DateTime;

import java.util.Map;

/**
 * A session of the user with the server: its id, when it expires, and whether it is subscribed to
 * realtime updates.
 */
public class Session {

    private String identifier;
    private DateTime expiration;
    private boolean subscribed;

    /**
     * Reads "_id", "expires_at" and "subscribed"; returns null without an id.
     */
    public static Session from(Map<String, Object> map) {
        String identifier = StructContentUtil.getString(map, "_id");
        // The id is the only required key. A map without a non-empty "_id" yields no session, so
        // callers must handle a null result.
        if (Strings.isNullOrEmpty(identifier)) {
            return null;
        }
        Session session = new Session();
        session.identifier = identifier;
        session.expiration = ApiConfiguration.parseServerSpecifiedDateTimeIso(StructContentUtil.getString(map, "expires_at"));
        Boolean subscribed = StructContentUtil.getBoolean(map, "subscribed");
        // A missing "subscribed" reads as false. For example, {"_id": "s1"} gives an unsubscribed
        // session.
        session.subscribed = subscribed != null && subscribed;
        return session;
    }

    public String getIdentifier() {
        return identifier;
    }

    public DateTime getExpiration() {
        return expiration;
    }

    /**
     * Lets the expiration be replaced after parsing; the identifier has no setter.
     */
    public void setExpiration(DateTime expiration) {
        this.expiration = expiration;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    @Override
    public String toString() {
        return "Session{" + identifier + ", expires " + expiration + ", subscribed=" + subscribed + "}";
    }
}
