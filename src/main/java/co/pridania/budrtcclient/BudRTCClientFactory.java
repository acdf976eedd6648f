/*
 * Hands out one shared factory, created lazily on the first getInstance call. Its
 * createBudRTCClient builds a BudRTCClientImpl and initializes it before returning it, so callers
 * only ever receive an initialized client.
 */
package co.pridania.budrtcclient;

import android.content.Context;

public class BudRTCClientFactory {

    private static BudRTCClientFactory ourInstance;

    /**
     * The method is synchronized so that two first calls cannot both see null and build two
     * factories.
     */
    public static synchronized BudRTCClientFactory getInstance() {
        if (ourInstance == null) {
            ourInstance = new BudRTCClientFactory();
        }

        return ourInstance;
    }

    private BudRTCClientFactory() {
    }

    /**
     * Returns a client that is already initialized with the given context, callback and logger.
     */
    public BudRTCClient createBudRTCClient(final Context appContext,
                                           final BudRTCClient.BudRTCClientCallback clientCallback,
                                           final BudRTCLogger logger) {
        BudRTCClient client = new BudRTCClientImpl();
        client.initialize(appContext, clientCallback, logger);
        return client;
    }
}
