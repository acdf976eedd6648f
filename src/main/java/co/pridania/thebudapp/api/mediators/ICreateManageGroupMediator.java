package co.pridania.thebudapp.api.mediators;

import com.belravan.client.sdk.mediators.IManageGroupMediator;

/**
 * The create and manage group screens' mediator, registered as "ManageGroupMediator".
 */
public interface ICreateManageGroupMediator extends IManageGroupMediator {
}
