package co.pridania.thebudapp.model;

/**
 * An entry of the navigation drawer's list: a title and its icon.
 */
public class NavDrawerItem {
    private final String mTitle;
    private final int mIcon;

    public NavDrawerItem(String title, int icon) {
        mTitle = title;
        mIcon = icon;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getIcon() {
        return mIcon;
    }
}
