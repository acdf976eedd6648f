package co.pridania.thebudapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.os.Looper;

import co.pridania.thebudapp.manager.TestApp;
import co.pridania.thebudapp.ui.activity.RegisterActivity_v3;
import co.pridania.thebudapp.util.Utils;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.puremvc.java.multicore.patterns.facade.Facade;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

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

    @After
    public void resetFacade() {
        Facade.removeCore(Utils.FACADE_KEY);
    }

    /** Runs the main looper and waits until the condition holds, for at most timeoutMs. */
    protected static void waitUntil(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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
        return Robolectric.buildActivity(activityClass, started[0]).setup();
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
