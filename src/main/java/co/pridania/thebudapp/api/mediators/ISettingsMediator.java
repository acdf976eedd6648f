package co.pridania.thebudapp.api.mediators;

import org.puremvc.java.multicore.interfaces.IMediator;

/**
 * The profile settings screen's mediator, registered under NAME; profile updates show their
 * progress on it.
 */
public interface ISettingsMediator extends IImageFragmentProgressMediator, IMediator {
    String NAME = "ISettingsMediator";
}
