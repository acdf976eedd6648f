package info.quavinia.base.net.httpclient;

import java.util.List;
import java.util.Map;

/**
 * Static lookups of a single key in a parsed map. Each getter returns null when the map is null or
 * the key is absent. The path is used as one key as it stands and is never split into nested
 * steps.
 */
public class StructContentUtil {

    /**
     * Gets the item as a map.
     * 
     * @param map
     *            the map
     * @param path
     *            the path to the item
     * @return the Map of the item
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getMap(Map<String, Object> map, String path) {
        Map<String, Object> returnMap = null;
        if (map != null) {
            // The unchecked cast checks only that the value is a Map; a value of another type
            // throws ClassCastException.
            returnMap = (Map<String, Object>) map.get(path);
        }
        return returnMap;
    }

    /**
     * Gets the item as string.
     * 
     * @param map
     *            the map
     * @param path
     *            the path to the item
     * @return the string of the item
     */
    public static String getString(Map<String, Object> map, String path) {
        String json = null;
        if (map != null) {
            // No conversion happens here, so a number stored under the key throws
            // ClassCastException rather than turning into text.
            json = (String) map.get(path);
        }
        return json;
    }

    /**
     * Gets the item as Boolean.
     * 
     * @param map
     *            the map
     * @param path
     *            the path to the item
     * @return the Boolean of the item
     */
    public static Boolean getBoolean(Map<String, Object> map, String path) {
        Boolean json = null;
        if (map != null) {
            json = (Boolean) map.get(path);
        }
        return json;
    }

    /**
     * Gets the item as Integer.
     * 
     * @param map
     *            the map
     * @param path
     *            the path to the item
     * @return the Integer of the item
     */
    public static Integer getInteger(Map<String, Object> map, String path) {
        Integer json = null;
        // Unlike the casting getters, this converts through toString, so both 42 and "42" give 42.
        // A value such as "4.0", or one beyond int range, throws NumberFormatException.
        if (map != null && map.get(path) != null) {
            json = Integer.parseInt(map.get(path).toString());
        }
        return json;
    }

    /**
     * Gets the item as Long.
     * 
     * @param map
     *            the map
     * @param path
     *            the path to the item
     * @return the Long of the item
     */
    public static Long getLong(Map<String, Object> map, String path) {
        Long json = null;
        if (map != null && map.get(path) != null) {
            // Parses through toString like getInteger but into a long, so a value such as
            // 3000000000 succeeds here and fails there.
            json = Long.parseLong(map.get(path).toString());
        }
        return json;
    }

    /**
     * Gets the item as an object.
     * 
     * @param map
     *            the map
     * @param path
     *            the path to the object
     * @return the item as an object
     */
    public static Object getAbstractObject(Map<String, Object> map, String path) {
        Object json = null;
        if (map != null) {
            json = map.get(path);
        }
        return json;
    }

    /**
     * Gets the item as a list of maps.
     * 
     * @param map
     *            the map
     * @param path
     *            the path to the item
     * @return a list of maps of the item
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getListOfMaps(Map<String, Object> map, String path) {
        List<Map<String, Object>> json = null;
        if (map != null) {
            // Only the List itself is checked; its elements are not checked until they are read as
            // maps.
            json = (List<Map<String, Object>>) map.get(path);
        }
        return json;
    }

    /**
     * Gets the item as list of strings.
     * 
     * @param map
     *            the map
     * @param path
     *            the path to the item
     * @return a list of strings of the item
     */
    @SuppressWarnings("unchecked")
    public static List<String> getListOfStrings(Map<String, Object> map, String path) {
        List<String> json = null;
        if (map != null) {
            json = (List<String>) map.get(path);
        }
        return json;
    }

}
