/*
 * Carries a server-requested update as an immutable value: the update type, a message and a
 * download link. The nested enum maps the server's type text to a constant through a lookup table
 * built once from every constant, and falls back to MANDATORY_UPDATE_NOT_DEFINED when nothing
 * matches.
 */
package com.belravan.client.sdk.dataobjects;

import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

/**
 * The server's demand that this app version be updated: the kind of update, a message, and where
 * to download the new version.
 */
public class MandatoryUpdateData {

    public enum MandatoryUpdateType {
        MANDATORY_UPDATE_NOT_DEFINED("not_defined"),
        MANDATORY_UPDATE_FROM_STORE("store"),
        MANDATORY_UPDATE_FROM_LINK("link");

        private final String text;

        /**
         * Built during the enum's static initialization, after all constants exist, so values() is
         * complete. The keys are the server texts, so a constant name such as
         * "MANDATORY_UPDATE_FROM_STORE" does not match.
         */
        private static final Map<String, MandatoryUpdateType> TYPES = new HashMap<String, MandatoryUpdateType>() {{
            for (MandatoryUpdateType type : MandatoryUpdateType.values()) {
                put(type.text, type);
            }
        }};

        MandatoryUpdateType(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            // Returns the server text, so getEnum(type.toString()) gives back type.
            return text;
        }

        /**
         * Null, empty or unknown text gives MANDATORY_UPDATE_NOT_DEFINED.
         */
        public static MandatoryUpdateType getEnum(String text) {
            // "link" gives MANDATORY_UPDATE_FROM_LINK. The lookup is case-sensitive, so "LINK"
            // misses and gives NOT_DEFINED.
            MandatoryUpdateType type = Strings.isNullOrEmpty(text) ? null : TYPES.get(text);
            return type == null ? MANDATORY_UPDATE_NOT_DEFINED : type;
        }
    }

    private final MandatoryUpdateType updateType;
    private final String message;
    private final String downloadLink;

    public MandatoryUpdateData(MandatoryUpdateType updateType, String message, String downloadLink) {
        this.updateType = updateType;
        this.message = message;
        this.downloadLink = downloadLink;
    }

    public MandatoryUpdateType getUpdateType() {
        return updateType;
    }

    public String getMessage() {
        return message;
    }

    public String getDownloadLink() {
        return downloadLink;
    }
}
