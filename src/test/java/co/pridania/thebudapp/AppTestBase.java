package co.pridania.thebudapp;

import static co.pridania.thebudapp.Screens.showsText;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.os.Looper;
import android.os.Parcel;

import co.pridania.thebudapp.manager.TestApp;
import co.pridania.thebudapp.ui.activity.GroupsActivity_v3;
import co.pridania.thebudapp.ui.activity.RegisterActivity_v3;
import co.pridania.thebudapp.ui.activity.SettingsActivity_v3;
import co.pridania.thebudapp.util.Utils;

import com.belravan.client.sdk.internal.ISessionProxy;
import com.belravan.client.sdk.internal.SdkProxy;
import com.belravan.client.sdk.internal.modules.chat.XMPPChatProxy;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.puremvc.java.multicore.patterns.facade.Facade;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.backend.BackendServer;
import standin.xmpp.XmppServer;

/**
 * Runs the real App (started by Robolectric from the manifest) against the backend stand-in on
 * 127.0.0.1:8480, which is started once for all tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public abstract class AppTestBase {
    protected static BackendServer backend;
    protected static XmppServer xmpp;

    @BeforeClass
    public static void startBackend() throws Exception {
        if (System.getProperty("app.log") != null) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        if (BackendServer.current() == null) {
            backend = BackendServer.start(8480);
            backend.setLongPollMillis(500);
        } else {
            backend = BackendServer.current();
        }
        if (xmpp == null) {
            xmpp = new XmppServer();
            xmpp.setAuthenticator((user, password) -> password != null && password.equals(backend.xmppPassword(user)));
            xmpp.setMemberCheck(backend::isRoomMember);
            xmpp.start();
        }
        XmppServer.useTrustStore(xmpp.getKeyDir());
    }

    /** The screens this test has opened, so that a restart can close them. */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Ends the test's run of the app as a killed process ends (see restartApp), so the next test starts clean. */
    @After
    public void endRun() throws Exception {
        endAppRun();
        xmpp.start(); // if a test took it away
    }

    /**
     * Runs the main looper and waits until the condition holds, for at most timeoutMs. The main
     * looper's clock moves on with the real time, so the app's delayed work runs when it would.
     */
    protected static void waitUntil(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        long last = System.currentTimeMillis() - 20;
        while (true) {
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the app to start an activity of the given class, and starts it. */
    protected static <T extends Activity> ActivityController<T> waitForActivity(Class<T> activityClass, long timeoutMs) {
        final Intent[] started = new Intent[1];
        waitUntil(activityClass.getSimpleName() + " to be started", timeoutMs, () -> {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activityClass.getName())) {
                    started[0] = intent;
                    return true;
                }
            }
            return false;
        });
        // A phone hands a screen its intent through a parcel: the screen gets copies of what the
        // intent carries, never the app's own objects that its other threads go on changing.
        Parcel parcel = Parcel.obtain();
        started[0].writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, Intent.CREATOR.createFromParcel(parcel)).setup();
        parcel.recycle();
        opened.add(controller);
        return controller;
    }

    /**
     * Closes the app and starts it again, as after an earlier run. Robolectric gives each test one
     * Application and cannot start a second process, so the earlier run is done in the same test
     * (e.g. a registration through the screens, which stores the credentials the app's own way) and
     * ends here as a killed process would: its screens go, its realtime listening and chat connection stop, and its
     * facade core is dropped. What a process leaves on the device stays: the default shared
     * preferences (the stored user profile with its password, the token) and the Realm store. Then
     * App.onCreate runs again on the same Application; TestApp gives it the fresh in-memory
     * managers that a new process would have.
     */
    protected static void restartApp() {
        endAppRun();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens the earlier run asked for and never showed
        }
        RuntimeEnvironment.getApplication().onCreate();
    }

    private static void endAppRun() {
        for (ActivityController<?> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        opened.clear();
        Facade facade = Utils.getFacade();
        if (facade.hasProxy("SessionProxy")) {
            ((ISessionProxy) facade.retrieveProxy("SessionProxy")).stopListenRealTimeUpdates();
        }
        XMPPChatProxy chat = facade.hasProxy("SdkProxy") ? ((SdkProxy) facade.retrieveProxy("SdkProxy")).getXMPPChatProxy() : null;
        if (chat != null) {
            chat.disconnectAndReset();
        }
        Facade.removeCore(Utils.FACADE_KEY);
    }

    /** Goes back to the groups screen and logs out from the settings, as the user does. */
    protected static void logOut() {
        Activity groups = null;
        for (ActivityController<?> controller : opened) {
            if (controller.get() instanceof GroupsActivity_v3) {
                groups = controller.get();
            } else if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        groups.findViewById(R.id.user_profile).performClick();
        waitForActivity(SettingsActivity_v3.class, 10000).get().findViewById(R.id.tv_log_out).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Sends the app to the background, as the home button does: its screens stop, and the finished ones go. */
    protected static void toBackground() {
        for (ActivityController<?> controller : opened) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop();
                if (controller.get().isFinishing()) {
                    controller.destroy();
                }
            }
        }
    }

    /** Lets the given time pass, on the main looper's clock too, as a user looking at the screen. */
    protected static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil("a pause", millis + 1000, () -> System.currentTimeMillis() >= end);
    }

    /**
     * Registers through the screens a user of a seeded organisation whom another user (phone
     * number + "9") has already put in a group, so that registration ends on the groups screen,
     * and looks at it for a moment (the app finishes logging in).
     */
    protected static GroupsActivity_v3 registerMemberOfGroup(String phone, String name) {
        backend.seedOrganization(name + " School", false, Map.of(phone, name));
        Peer.register(backend, phone + "9", "Friend of " + name).createGroup(name + "'s group", phone);
        registerThroughScreen(phone, name);
        GroupsActivity_v3 groups = waitForActivity(GroupsActivity_v3.class, 15000).get();
        waitUntil("the group on the groups screen", 15000, () -> showsText(groups.getRootView(), name + "'s group"));
        pause(1000);
        return groups;
    }

    /**
     * Registers a new user through the registration screen (the program's own path), up to the
     * point where the name has been sent; the app then moves on by itself.
     */
    protected static void registerThroughScreen(String phone, String name) {
        final RegisterActivity_v3 activity = waitForActivity(RegisterActivity_v3.class, 10000).get();
        ((EditText) activity.findViewById(R.id.register_phone)).setText(phone);
        activity.findViewById(R.id.register_next).performClick();
        waitUntil("the code step", 10000, () -> activity.getStep() == RegisterActivity_v3.Step.ACTIVATION_CODE);
        ((EditText) activity.findViewById(R.id.register_code)).setText(backend.lastActivationCode(phone));
        activity.findViewById(R.id.register_next).performClick();
        waitUntil("the name step", 10000, () -> activity.getStep() == RegisterActivity_v3.Step.NAME);
        ((EditText) activity.findViewById(R.id.register_name)).setText(name);
        activity.findViewById(R.id.register_next).performClick();
    }
}
