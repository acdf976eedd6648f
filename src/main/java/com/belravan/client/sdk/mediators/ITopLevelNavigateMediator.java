package com.belravan.client.sdk.mediators;

import org.puremvc.java.multicore.interfaces.IMediator;

/**
 * Moves the app between its top-level screens.
 */
public interface ITopLevelNavigateMediator extends IMediator {
    void showActivation();

    void showGroupsList();
}
