/*
 * A mutable bean filled through setters; the three drawable setters turn a resource name into an
 * id at call time, so they take the Resources and keep only the id.
 */
package co.pridania.thebudapp.model;

import android.content.res.Resources;

/**
 * A colour theme read from the themes JSON asset: its name, drawables and ten colours.
 */
public class Theme {
    private static final String DRAWABLE = "drawable";
    /**
     * Lookups use this fixed package name, not the running app's, so the drawables must exist
     * under it; Resources.getIdentifier returns 0 for a name it cannot find, and that 0 is stored.
     */
    private static final String PACKAGE = "co.pridania.thebudapp";

    private String mName;
    private int mThumbnailResId;
    private int mDisconnectedBackgroundResId;
    private int mConnectedBackgroundResId;
    private String[] mColors;
    private int mPosition;

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setThumbnailName(String name, Resources resources) {
        mThumbnailResId = resources.getIdentifier(name, DRAWABLE, PACKAGE);
    }

    public int getThumbnailResId() {
        return mThumbnailResId;
    }

    public void setDisconnectedBackgroundName(String name, Resources resources) {
        mDisconnectedBackgroundResId = resources.getIdentifier(name, DRAWABLE, PACKAGE);
    }

    public int getDisconnectedBackgroundResId() {
        return mDisconnectedBackgroundResId;
    }

    public void setConnectedBackgroundName(String name, Resources resources) {
        mConnectedBackgroundResId = resources.getIdentifier(name, DRAWABLE, PACKAGE);
    }

    public int getConnectedBackgroundResId() {
        return mConnectedBackgroundResId;
    }

    public void setColors(String[] colors) {
        mColors = colors;
    }

    public String[] getColors() {
        return mColors;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public int getPosition() {
        return mPosition;
    }
}
