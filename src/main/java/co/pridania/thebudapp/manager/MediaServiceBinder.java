/*
 * Binder given to clients of MediaService that stores two values, the app's foreground state and
 * the current top group; MediaService's subclass overrides both setters to react to changes.
 */
package co.pridania.thebudapp.manager;

import android.os.Binder;

import com.belravan.client.sdk.dataobjects.group.SdkGroup;

public class MediaServiceBinder extends Binder {

    private boolean mIsAppInForeground;

    private SdkGroup mTopGroup;

    public boolean isAppInForeground() {
        return mIsAppInForeground;
    }

    public void setAppInForeground(final boolean appInForeground) {
        mIsAppInForeground = appInForeground;
    }

    public SdkGroup getTopGroup() {
        return mTopGroup;
    }

    public void setTopGroup(SdkGroup topGroup) {
        mTopGroup = topGroup;
    }
}
