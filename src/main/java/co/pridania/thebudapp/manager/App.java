/*
 * At process start onCreate wires the shared managers and the facade in a fixed order, and the
 * TopActivityTracker then keeps two pieces of state that the other methods read. mTopActivity, the
 * last resumed activity, backs getWindow, the root view and the mediator support.
 * mStartedActivities, the count of started activities, drives the foreground flag given to the
 * media service binder. The navigation methods start screens from the application context, so the
 * first intent of each start carries FLAG_ACTIVITY_NEW_TASK.
 */
package co.pridania.thebudapp.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import co.pridania.thebudapp.api.command.StartupCommand;
import co.pridania.thebudapp.api.mediators.core.CoreTopLevelMediator;
import co.pridania.thebudapp.api.mediators.ui.UiTopLevelMediator;
import co.pridania.thebudapp.ui.activity.GroupEditActivity;
import co.pridania.thebudapp.ui.activity.GroupsActivity_v3;
import co.pridania.thebudapp.ui.activity.RegisterActivity_v3;
import co.pridania.thebudapp.ui.fragment.IBaseMediatorSupport;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.util.Logger;

import org.puremvc.java.multicore.patterns.facade.Facade;

/**
 * The application. At start it sets up the app's resources and settings, starts the facade with
 * StartupCommand (which creates the SDK and the core mediators), subscribes the top-level
 * navigation to the core, and sends "LoginOrRedirect" to choose the first screen. It tracks the
 * activity on top for navigation and the foreground state for the media service.
 */
public class App extends BaseApp implements IAppCallback {
    /**
     * Static, so any code can reach these managers through the class without holding the App; they
     * are created when the class loads, before onCreate runs.
     */
    public static PreferenceManager preferenceManager = new PreferenceManager();
    public static StateManager stateManager = new StateManager();
    public static ContactManager contactManager = new ContactManager();

    private final Logger mLogger = new Logger(this);
    /**
     * Last resumed activity; null before any activity resumes and after it is destroyed, and
     * written only by the lifecycle callbacks on the main thread.
     */
    private Activity mTopActivity;
    /**
     * Started minus stopped activities; any value above zero means the app is in the foreground.
     */
    private int mStartedActivities;
    private MediaServiceBinder mMediaServiceBinder;

    @Override
    public void onCreate() {
        super.onCreate();
        AppResources.initSingleton(this);
        preferenceManager.init(this);
        // Registered in onCreate, before any activity can start, so the first onActivityStarted is
        // counted.
        registerActivityLifecycleCallbacks(new TopActivityTracker());

        Facade facade = Utils.getFacade();
        facade.registerCommand(StartupCommand.NAME, new StartupCommand());
        // PureMVC runs the command synchronously here and it registers the core mediators, so this
        // must come before retrieveMediator below or the lookup finds nothing.
        facade.sendNotification(StartupCommand.NAME);

        UiTopLevelMediator uiTopLevelMediator = new UiTopLevelMediator("UiTopLevelMediator", this);
        // Binds the mediator to the facade registered under Utils.FACADE_KEY so it can send and
        // receive its notifications.
        uiTopLevelMediator.initializeNotifier(Utils.FACADE_KEY);
        CoreTopLevelMediator coreTopLevelMediator = (CoreTopLevelMediator) facade.retrieveMediator("TopLevelMediator");
        // Subscribed before the redirect below, so the screen the core chooses reaches this app's
        // navigation methods through the UI mediator.
        coreTopLevelMediator.subscribeToCallbacks(uiTopLevelMediator);

        facade.sendNotification(UiTopLevelMediator.REDIRECT_NOTIFICATION);
    }

    /**
     * Pushes the current foreground state at once, since the tracker only reports the 0 to 1 and 1
     * to 0 transitions; a null binder stops the reports.
     */
    public void setMediaServiceBinder(MediaServiceBinder mediaServiceBinder) {
        mMediaServiceBinder = mediaServiceBinder;
        if (mMediaServiceBinder != null) {
            mMediaServiceBinder.setAppInForeground(isInForeground());
        }
    }

    public boolean isInForeground() {
        return mStartedActivities > 0;
    }

    /**
     * Clearing the task means back from the registration screen cannot return to any earlier
     * screen.
     */
    @Override
    public void moveToIntroduction() {
        startActivity(new Intent(this, RegisterActivity_v3.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * Skips the restart when the groups list is already on top, so it is not rebuilt;
     * forceMoveMainScreen clears the task and starts it anew in every case.
     */
    @Override
    public void moveMainScreen() {
        if (mTopActivity instanceof GroupsActivity_v3) {
            return;
        }
        startActivity(new Intent(this, GroupsActivity_v3.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Override
    public void forceMoveMainScreen() {
        startActivity(new Intent(this, GroupsActivity_v3.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    @Override
    public void moveForcedCreateGroup() {
        // The groups list lies under the create screen, so that creating the group ends on it.
        startActivities(new Intent[]{
                new Intent(this, GroupsActivity_v3.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK),
                new Intent(this, GroupEditActivity.class)});
    }

    @Override
    public View getCurrentTopMostRootView() {
        Window window = getWindow();
        return window != null ? window.getDecorView().findViewById(android.R.id.content) : null;
    }

    @Override
    public IBaseMediatorSupport getCurrentBaseMediatorSupport() {
        return mTopActivity instanceof IBaseMediatorSupport ? (IBaseMediatorSupport) mTopActivity : null;
    }

    /**
     * Not an Application method: it serves IAppCallback by lending the top activity's window, null
     * when no activity is tracked, and getCurrentTopMostRootView depends on it.
     */
    @Override
    public Window getWindow() {
        return mTopActivity != null ? mTopActivity.getWindow() : null;
    }

    private class TopActivityTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Android starts the next activity before stopping the previous one, so moving from A
            // to B counts 1, 2, 1 and the binder sees no false switch to the background.
            mStartedActivities++;
            if (mStartedActivities == 1 && mMediaServiceBinder != null) {
                mMediaServiceBinder.setAppInForeground(true);
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            mTopActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            mStartedActivities--;
            if (mStartedActivities == 0 && mMediaServiceBinder != null) {
                mMediaServiceBinder.setAppInForeground(false);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Compared by identity so that destroying an older activity below the top leaves the
            // current one in place; clearing keeps a destroyed activity from being handed out.
            if (mTopActivity == activity) {
                mTopActivity = null;
            }
        }
    }
}
