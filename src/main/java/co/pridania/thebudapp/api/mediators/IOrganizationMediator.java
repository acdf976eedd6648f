package co.pridania.thebudapp.api.mediators;

import org.puremvc.java.multicore.interfaces.IMediator;

/**
 * The organisations screen's mediator, registered under NAME.
 */
public interface IOrganizationMediator extends IMediator {
    String NAME = "IOrganizationMediator";
}
