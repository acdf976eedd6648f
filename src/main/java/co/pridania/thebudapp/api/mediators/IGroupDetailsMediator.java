package co.pridania.thebudapp.api.mediators;

import org.puremvc.java.multicore.interfaces.IMediator;

/**
 * The group screen's mediator, registered under NAME, which receives a group's details.
 */
public interface IGroupDetailsMediator extends IMediator {
    String NAME = "IGroupDetailsMediator";
}
