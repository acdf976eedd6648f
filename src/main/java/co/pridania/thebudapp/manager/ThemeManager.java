/*
 * Parses theme definitions from the themes.json asset into Theme objects once and caches the list
 * for later calls. init must run first because parsing reads resources and assets through the
 * stored context. Themes are identified by their position in the JSON array, and setCurrentTheme
 * both persists the choice through PreferenceManager and broadcasts it on the EventBus.
 */
package co.pridania.thebudapp.manager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import co.pridania.thebudapp.model.Theme;
import co.pridania.thebudapp.ui.event.ThemeChangedEvent;

import com.belravan.client.sdk.dataobjects.user.ThemeId;
import com.belravan.client.sdk.util.Logger;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeManager implements AppManagerInitializer {
    /**
     * JSON keys read from each theme object; colors are read as c1 to c10 with "#" prepended.
     */
    private static final String BACKGROUND_CONNECTED_KEY = "backgroundConnected";
    private static final String BACKGROUND_DISCONNECTED_KEY = "backgroundDisconnected";
    private static final String THUMBNAIL_KEY = "thumbnail";
    private static final String COLOR_PREFIX = "c";
    private static final String SHARP = "#";
    private static final String COLORS_KEY = "colors";
    private static final String NAME_KEY = "name";
    private static final String HIDDEN_KEY = "hidden";
    private static final String LIGHT_KEY = "light";
    private static final String THEMES_KEY = "themes";
    private Context mContext;
    private List<Theme> mAllThemes;
    private Logger mLogger = new Logger(this);

    public static ThemeId getThemeId(Theme theme) {
        // Example: a theme at position 2 gets identifier "2".
        return new ThemeId(String.valueOf(theme.getPosition()));
    }

    /**
     * The identifier must be numeric and match the position of a theme in getAllThemes(), otherwise
     * parseInt or the lookup throws.
     */
    public Theme getThemeById(ThemeId themeId) {
        int position = Integer.parseInt(themeId.getIdentifier());
        for (Theme theme : getAllThemes()) {
            if (theme.getPosition() == position) {
                return theme;
            }
        }
        throw new IndexOutOfBoundsException("No theme at position " + position);
    }

    public Theme getThemeById(String identifier) {
        return getThemeById(new ThemeId(identifier));
    }

    @Override
    public void init(BaseApp mContext) {
        this.mContext = mContext;
        // Parses eagerly so later getAllThemes calls return the cached list.
        getAllThemes();
    }

    public void setCurrentTheme(Theme theme) {
        App.preferenceManager.setCurrentTheme(theme);
        // Posted sticky, so subscribers that register later still receive the latest theme.
        EventBus.getDefault().postSticky(new ThemeChangedEvent(theme));
    }

    public List<Theme> getAllThemes() {
        // Once assigned the list is never reparsed; after a JSONException it holds the themes
        // parsed before the failure.
        if (mAllThemes != null) {
            return mAllThemes;
        }
        List<Theme> themes = new ArrayList<>();
        try {
            JSONObject root = new JSONObject(loadThemesJSONFromAssets());
            JSONArray jsonArrayThemes = root.getJSONArray(THEMES_KEY);
            for (int i = 0; i < jsonArrayThemes.length(); i++) {
                Theme theme = new Theme();
                JSONObject themeJSONObject = (JSONObject) jsonArrayThemes.get(i);
                theme.setName(themeJSONObject.getString(NAME_KEY));

                final Resources resources = mContext.getResources();
                theme.setThumbnailName(getDrawableName(themeJSONObject, THUMBNAIL_KEY), resources);

                // Backgrounds are set only when both keys are present.
                if (themeJSONObject.has(BACKGROUND_CONNECTED_KEY) && themeJSONObject.has(BACKGROUND_DISCONNECTED_KEY)) {
                    theme.setDisconnectedBackgroundName(getDrawableName(themeJSONObject, BACKGROUND_DISCONNECTED_KEY), resources);
                    theme.setConnectedBackgroundName(getDrawableName(themeJSONObject, BACKGROUND_CONNECTED_KEY), resources);
                }
                // Exactly ten colors are required; a missing cN key throws and stops parsing of
                // this and all later themes.
                String[] colors = new String[10];
                JSONObject colorsJSONObject = themeJSONObject.getJSONObject(COLORS_KEY);
                for (int j = 0; j < colors.length; j++) {
                    colors[j] = SHARP + colorsJSONObject.getString(COLOR_PREFIX + (j + 1));
                }
                theme.setColors(colors);
                // Position is the array index before hidden themes are filtered, so positions can
                // have gaps: a hidden theme at index 1 leaves visible positions 0 and 2.
                theme.setPosition(i);
                if (themeJSONObject.optInt(HIDDEN_KEY, 0) == 0) {
                    themes.add(theme);
                }
            }
        } catch (JSONException e) {
            mLogger.e("Can't create JSONObject");
        }
        mAllThemes = themes;
        return themes;
    }

    public String loadThemesJSONFromAssets() {
        // Returns null when the asset cannot be read.
        String json = null;
        try {
            InputStream is = mContext.getAssets().open("themes.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            mLogger.e("Can't read themes from json", ex);
        }
        return json;
    }

    protected String getDrawableName(JSONObject themeJSONObject, String jsonKey) throws JSONException {
        // Example: "night-sky.jpg" becomes "night_sky".
        return themeJSONObject.getString(jsonKey).replace("-", "_").replace(".jpg", "");
    }

    private Drawable getDrawable(int drawableRes) {
        return mContext.getResources().getDrawable(drawableRes);
    }

    private int getColor(int colorRes) {
        return mContext.getResources().getColor(colorRes);
    }
}
