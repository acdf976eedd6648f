package com.belravan.client.sdk.mediators;

import org.puremvc.java.multicore.interfaces.IMediator;

/**
 * A mediator that shows the progress of a user action and its outcome.
 */
public interface IProgressMediator extends IMediator, INotificationPresenter {
    void actionInProgress(String clazz);

    void actionInProgressForceDisplay();

    void actionDoneOk();

    void actionDoneWithError(String error);

    void showMessage(String message);
}
