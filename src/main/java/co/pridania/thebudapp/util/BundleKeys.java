/*
 * Holds the string keys as constants, and the private constructor keeps the class from being
 * instantiated. Keys are matched by their text, so each value must differ from the others; at
 * present they all do.
 */
package co.pridania.thebudapp.util;

public class BundleKeys {

    private BundleKeys() {
    }

    public final static String IS_SEARCH_PUBLIC = "IS_SEARCH_PUBLIC";

    public static final String EXTRA_LOG_OUT = "EXTRA_LOG_OUT";

    public final static String MESSAGE_RES_ID = "MESSAGE_RES_ID";
    public final static String EXTRA_SETTINGS = "EXTRA_SETTINGS";
    public final static String EXTRA_GROUP = "EXTRA_GROUP";
    public final static String FORCE_ADDING_USERS = "FORCE_ADDING_USERS";
    public final static String SDK_GROUP = "SDK_GROUP";
    public final static String SDK_GROUP_ID = "SDK_GROUP_ID";
    public final static String MANAGED_GROUP = "MANAGED_GROUP";
    public static final String EXTRA_GROUP_ID = "EXTRA_GROUP_ID";
    public static final String EXTRA_USER = "EXTRA_USER";
    public static final String EXTRA_ORGANIZATION = "EXTRA_ORGANIZATION";
    public static final String IS_CONNECTED = "IS_CONNECTED";
    public static final String EXTRA_USERS = "EXTRA_USERS";


    /**
     * Unlike the other keys, this value is lowercase and does not match its constant's name, so
     * code that spells the key "EXTRA_URL" as literal text would not find it.
     */
    public static final String EXTRA_URL = "extra_url";

    public static final String IMAGE_PATH = "IMAGE_PATH";
    public static final String MEDIA_SHARE_MODE = "MEDIA_SHARE_MODE";
    public static final String MEDIA_SHARE_ERROR = "MEDIA_SHARE_ERROR";
    public static final String CROP_SPEC = "CROP_SPEC";
    public static final String BACKGROUND_COLOR_ID = "BACKGROUND_COLOR_ID";

    public static final String ALBUM = "ALBUM";
    public static final String GROUP = "GROUP";
    public static final String DURATION = "DURATION";
    public static final String POSITION = "POSITION";
    public static final String ACTIVATION_DATA = "ACTIVATION_DATA";
}
