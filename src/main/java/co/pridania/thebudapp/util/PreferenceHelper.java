/*
 * Wraps the app's default SharedPreferences. Most values are written as strings with
 * String.valueOf and parsed back by typed getters, and objects are stored as Gson JSON. The pair
 * getPrefIntValue and setPrefIntValue uses native int storage instead, so those keys must not be
 * read with the string-based getters, because getString on an int entry throws ClassCastException.
 * init must run before any accessor, since the no-argument constructor leaves prefs and gson null.
 */
package co.pridania.thebudapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class PreferenceHelper {

    protected Gson gson;
    private SharedPreferences prefs;

    protected PreferenceHelper() {
    }

    protected PreferenceHelper(Context ctx) {
        init(ctx);
    }

    public void init(Context ctx) {
        // The application context is used, so the helper does not hold the caller's context.
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx.getApplicationContext());
        gson = (new GsonBuilder()).create();
    }

    protected String getStringValue(String key) {
        return prefs.getString(key, null);
    }

    public int getPrefIntValue(String key) {
        return prefs.getInt(key, 0);
    }

    public void setPrefIntValue(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    protected long getLongValue(String key) {
        String stringValue = getStringValue(key);
        // A missing key gives 0, and a stored value that is not a number throws
        // NumberFormatException.
        return stringValue == null ? 0 : Long.valueOf(stringValue);
    }

    protected int getIntValue(String key) {
        String stringValue = getStringValue(key);
        // A missing key gives Integer.MIN_VALUE, so callers can tell it apart from a stored 0.
        return (stringValue) == null ? Integer.MIN_VALUE : Integer.valueOf(stringValue);
    }

    protected boolean getBooleanValue(String key, Boolean defaultValue) {
        String stringValue = getStringValue(key);
        // Boolean.valueOf is true only for "true" in any letter case; any other stored text reads
        // as false, not as the default.
        return (stringValue) == null ? defaultValue : Boolean.valueOf(stringValue);
    }

    protected boolean getBooleanValue(String key) {
        return getBooleanValue(key, false);
    }

    protected <U> void storeValue(String key, U value) {
        // A null value is stored as the text "null", which the number getters then fail to parse.
        String resultValue = String.valueOf(value);

        prefs.edit().putString(key, resultValue).apply();
    }

    protected <U> void clearValue(String key){
        prefs.edit().remove(key).apply();
    }

    public void clearAll() {
        prefs.edit().clear().apply();
    }

    protected <Z> void storeObjectAsGson(String key, Z object) {
        Type type = new TypeToken<Z>() {
        }.getType();
        storeValue(key, gson.toJson(object, type));
    }

    protected <Z> Z getObjectFromGson(String key, Class<Z> type) {
        // A missing key passes null to Gson, which returns null.
        Z instance = gson.fromJson(getStringValue(key), type);

        return instance;
    }

    /**
     * The loaded flag tells a cached null apart from a value that was never read. As an inner
     * class, it needs an enclosing PreferenceHelper instance.
     */
    public class CachedValue<T> {
        public boolean loaded = false;
        public T value;

        public CachedValue() {
        }

        public CachedValue(T value) {
            this.loaded = true;
            this.value = value;
        }

        public T init(T value) {
            this.loaded = true;
            this.value = value;
            return this.value;
        }

        public void clear() {
            loaded = false;
            value = null;
        }
    }
}
