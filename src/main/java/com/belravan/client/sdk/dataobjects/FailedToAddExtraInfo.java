/*
 * Defines what a failed-add result exposes: an error type that maps text codes to enum constants
 * in both directions.
 */
package com.belravan.client.sdk.dataobjects;

import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

public interface FailedToAddExtraInfo {
    public enum ErrorType {
        ERROR_NOT_DEFINED("NotDefined"),
        ERROR_TOO_MANY_GROUPS("TooManyGroups"),
        ERROR_INVALID_PHONENUMBER("InvalidPhoneNumber"),
        ERROR_GROUP_NOT_FOUND("GroupNotFound");

        private final String typeText;

        /**
         * Built during enum class initialization, after every constant exists, keyed by each
         * constant's exact text.
         */
        private static final Map<String, ErrorType> ERROR_TYPE_MAP = new HashMap<String, ErrorType>() {{
            for (ErrorType errorType : ErrorType.values()) {
                put(errorType.typeText, errorType);
            }
        }};

        /**
         * The lookup is case-sensitive: "TooManyGroups" gives ERROR_TOO_MANY_GROUPS, while
         * "toomanygroups", null or "" give ERROR_NOT_DEFINED.
         */
        public static ErrorType getTypeByText(String typeText) {
            ErrorType errorType = Strings.isNullOrEmpty(typeText) ? ERROR_NOT_DEFINED : ERROR_TYPE_MAP.get(typeText);
            return (errorType != null) ? errorType : ERROR_NOT_DEFINED;
        }

        private ErrorType(String typeText) {
            this.typeText = typeText;
        }

        @Override
        public String toString() {
            // Prints ERROR_NOT_DEFINED as "" so it reads as no type.
            return typeText.equals("NotDefined") ? "" : typeText;
        }
    }

    ErrorType getErrorType();
}
