package co.pridania.thebudapp.api.mediators.core;

/**
 * Passes notifications for the top of the screen (progress, messages, network state) to every
 * mediator subscribed to it: the core mediators, and screens that have no core part.
 */
public class TopNotificationsMediator<T> extends CoreProgressMediator<T> {
    public static final String NAME = "TopNotificationsMediator";

    public TopNotificationsMediator(String mediatorName) {
        super(mediatorName);
    }

    @Override
    protected boolean shouldRegisterForTopNotifications() {
        return false;
    }
}
