package co.pridania.thebudapp.api.mediators;

import org.puremvc.java.multicore.interfaces.IMediator;

/**
 * The incoming-call screen's mediator, registered under NAME.
 */
public interface IncomingCallMediator extends IMediator {
    String NAME = "IncomingCallMediator";
}
