/*
 * A groups-list screen subscribes itself to the core groups mediator, found in the facade by name,
 * and drops out again through unsubscribeFromCallbacks. The groups it sets or reads live in the
 * app's preference manager, so every screen shares the same list. Mute state lives here and is
 * read by the core mediator's notifyListeners.
 */
package co.pridania.thebudapp.api.mediators.ui;

import co.pridania.thebudapp.api.mediators.core.CoreGroupsMediator;
import co.pridania.thebudapp.manager.App;
import co.pridania.thebudapp.ui.activity.BaseActivity;
import co.pridania.thebudapp.ui.fragment.IBaseMediatorSupport;
import co.pridania.thebudapp.ui.interfaces.IGroupsListFullInterface;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.dataobjects.group.SdkGroup;

import java.util.List;

/**
 * A screen's listener of the core groups mediator. It is not registered with the facade: it
 * subscribes to the core mediator while the screen is started. mute() stops the callbacks until
 * the next subscription.
 */
public abstract class GroupsListMediator extends UiProgressMediator implements IGroupsListFullInterface {
    /**
     * The facade name of the core groups mediator, not this mediator's own name.
     */
    private static final String CORE_MEDIATOR_NAME = "GroupsListMediator";

    /**
     * volatile so a mute set on one thread is seen by the thread that sends callbacks.
     */
    private volatile boolean mMuted;

    public GroupsListMediator(String mediatorName, BaseActivity baseActivity, IBaseMediatorSupport baseMediatorSupport) {
        super(mediatorName, baseActivity, baseActivity.getRootView(), baseMediatorSupport);
        // Sets the multicore key directly, since this mediator is never registered and getFacade
        // needs the key.
        initializeNotifier(Utils.FACADE_KEY);
    }

    public void subscribeToCallbacks() {
        // Unmuted before subscribing, so callbacks sent after the subscription reach this
        // mediator.
        mMuted = false;
        getCoreMediator().subscribeToCallbacks(this);
    }

    public void unsubscribeFromCallbacks() {
        // The mute flag is left as it is; only the next subscription clears it.
        getCoreMediator().unsubscribeFromCallbacks(this);
    }

    public void mute() {
        mMuted = true;
    }

    @Override
    public boolean isMuted() {
        return mMuted;
    }

    @Override
    public boolean isRemove() {
        // Never true, so notifyListeners never drops this listener by itself; it leaves only
        // through unsubscribeFromCallbacks.
        return false;
    }

    @Override
    public void setGroups(List<SdkGroup> groups) {
        App.preferenceManager.setGroupsList(groups);
    }

    @Override
    public List<SdkGroup> getGroups() {
        return App.preferenceManager.getGroupsList();
    }

    @Override
    public void refreshGroupsList() {
    }

    @Override
    public void cancelListingGroups() {
        // Cancelling ends the progress state as a success, not an error.
        actionDoneOk();
    }

    private CoreGroupsMediator getCoreMediator() {
        return (CoreGroupsMediator) Utils.getFacade().retrieveMediator(CORE_MEDIATOR_NAME);
    }
}
