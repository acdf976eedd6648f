package co.pridania.thebudapp.ui.interfaces;

import co.pridania.thebudapp.api.interfaces.IGroupsListCallback;

/**
 * A listener of the core groups mediator. isRemove() tells that it is to be dropped; isMuted()
 * that it wants no callbacks for now.
 */
public interface IGroupsListFullInterface extends IGroupsListMediatorExtension, IGroupsListCallback {
    boolean isRemove();

    boolean isMuted();
}
