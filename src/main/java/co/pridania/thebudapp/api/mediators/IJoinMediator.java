package co.pridania.thebudapp.api.mediators;

import org.puremvc.java.multicore.interfaces.IMediator;

/**
 * A screen from which the user joins a group or asks to join one.
 */
public interface IJoinMediator extends IMediator {
    String NAME = "IJoinMediator";
}
