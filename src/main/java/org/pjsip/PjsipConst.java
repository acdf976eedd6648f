/*
 * Holds shared constants: an enum of message kinds, a library file name and a boolean flag.
 */
package org.pjsip;

public class PjsipConst {
    public enum MSG_TYPE {
        STR_DEBUG,
        STR_INFO,
        STR_ERROR,
        CLI_STOP,
        CLI_RESTART,
        QUIT
    }

    public static final String LIB_FILENAME = "pjsip";
    public static final Boolean AUTOKILL_ON_FINISH = true;
}
