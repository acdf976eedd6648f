package com.belravan.client.sdk.internal;

/**
 * Lets a long photo operation ask its task whether it has been cancelled between steps. The
 * message is logged when it has.
 */
public interface isCancelledProvider {

    boolean getIsCancelled(String messageOnCancelled);
}
