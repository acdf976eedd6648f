/*
 * Holds the server endpoints and app credentials the SDK is set up with. The fields are filled
 * through chainable setters that return this, as in new
 * ApiConfiguration().setBundleId(id).setApplicationKey(key). Two static helpers convert between
 * server date-time text and Joda DateTime: they read any ISO-8601 form and write in UTC.
 */
package com.belravan.client.sdk.dataobjects;

import com.google.common.base.Strings;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Where the SDK reaches its servers and how it identifies the app to them. Also the date format
 * the servers use: ISO-8601, written in UTC with milliseconds, e.g. 2017-05-01T12:00:00.000Z.
 */
public class ApiConfiguration {

    /**
     * withOffsetParsed keeps the offset written in the text instead of converting to the default
     * zone; the parse method then moves the result to UTC.
     */
    private static final DateTimeFormatter ISO_PARSER = ISODateTimeFormat.dateTimeParser().withOffsetParsed();
    /**
     * Prints the date, the time with milliseconds and the zone, always in UTC whatever zone the
     * DateTime carries.
     */
    private static final DateTimeFormatter ISO_PRINTER = ISODateTimeFormat.dateTime().withZoneUTC();

    private String bundleId;
    private String apiBaseURLString;
    private String rtuBaseURLString;
    private String balancerBaseURLString;
    private String xmppStreamHostName;
    private String applicationKey;
    private String applicationSecret;

    /**
     * Null, empty or unreadable text gives null.
     */
    public static DateTime parseServerSpecifiedDateTimeIso(String dateTimeString) {
        if (Strings.isNullOrEmpty(dateTimeString)) {
            return null;
        }
        try {
            // A time of 14:00 with offset +02:00 parses to the same instant at 12:00 UTC.
            // Unreadable text throws IllegalArgumentException, which becomes null.
            return ISO_PARSER.parseDateTime(dateTimeString).withZone(DateTimeZone.UTC);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static String stringFromServerSpecifiedDateTime(DateTime dateTime) {
        // Null passes through as null, matching the parser.
        return dateTime == null ? null : ISO_PRINTER.print(dateTime);
    }

    public String getBundleId() {
        return bundleId;
    }

    /**
     * Each setter returns this for chaining and checks nothing, so any field not set stays null.
     */
    public ApiConfiguration setBundleId(String bundleId) {
        this.bundleId = bundleId;
        return this;
    }

    public String getApiBaseURLString() {
        return apiBaseURLString;
    }

    public ApiConfiguration setApiBaseURLString(String apiBaseURLString) {
        this.apiBaseURLString = apiBaseURLString;
        return this;
    }

    public String getRtuBaseURLString() {
        return rtuBaseURLString;
    }

    public ApiConfiguration setRtuBaseURLString(String rtuBaseURLString) {
        this.rtuBaseURLString = rtuBaseURLString;
        return this;
    }

    public String getBalancerBaseURLString() {
        return balancerBaseURLString;
    }

    public ApiConfiguration setBalancerBaseURLString(String balancerBaseURLString) {
        this.balancerBaseURLString = balancerBaseURLString;
        return this;
    }

    public String getXmppStreamHostName() {
        return xmppStreamHostName;
    }

    public ApiConfiguration setXmppStreamHostName(String xmppStreamHostName) {
        this.xmppStreamHostName = xmppStreamHostName;
        return this;
    }

    public String getApplicationKey() {
        return applicationKey;
    }

    public ApiConfiguration setApplicationKey(String applicationKey) {
        this.applicationKey = applicationKey;
        return this;
    }

    public String getApplicationSecret() {
        return applicationSecret;
    }

    public ApiConfiguration setApplicationSecret(String applicationSecret) {
        this.applicationSecret = applicationSecret;
        return this;
    }
}
