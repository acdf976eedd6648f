package co.pridania.thebudapp.ui.event;

import co.pridania.thebudapp.model.Theme;

/**
 * Posted (sticky) when the user picks another colour theme.
 */
public class ThemeChangedEvent extends DataEvent<Theme> {

    public ThemeChangedEvent(Theme theme) {
        super(theme);
    }

    public Theme getTheme() {
        return getData();
    }
}
