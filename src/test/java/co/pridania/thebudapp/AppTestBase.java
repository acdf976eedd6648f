package co.pridania.thebudapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.pridania.thebudapp.manager.TestApp;
import co.pridania.thebudapp.ui.activity.GroupsActivity_v3;
import co.pridania.thebudapp.ui.activity.RegisterActivity_v3;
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

import com.google.gson.Gson;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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
    public void endRun() {
        endAppRun();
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
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, started[0]).setup();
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

    /** Lets the given time pass, on the main looper's clock too, as a user looking at the screen. */
    protected static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil("a pause", millis + 1000, () -> System.currentTimeMillis() >= end);
    }

    /**
     * Calls the backend stand-in's API over HTTP as another copy of the app would (form fields,
     * the token as x_token) and returns the "response" object; fails on an error answer.
     */
    @SuppressWarnings("unchecked")
    protected static Map<String, Object> api(String token, String path, String... fields) {
        try {
            StringBuilder form = new StringBuilder(token == null ? "" : "x_token=" + token);
            for (int i = 0; i < fields.length; i += 2) {
                form.append(form.length() > 0 ? "&" : "").append(fields[i]).append('=')
                        .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
            }
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8480/api/" + path).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = c.getResponseCode();
            try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                Map<String, Object> body = new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), Map.class);
                if (status >= 400) {
                    throw new AssertionError(path + ": " + body.get("meta"));
                }
                return (Map<String, Object>) body.get("response");
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Registers another user through the API (not through this app) and returns its token. */
    @SuppressWarnings("unchecked")
    protected static String otherUser(String phone, String name) {
        api(null, "user/send_activation_token.json", "phone_number", phone);
        Map<String, Object> auth = api(null, "user/activate.json", "phone_number", phone,
                "activation_token", backend.lastActivationCode(phone));
        String token = (String) ((Map<String, Object>) auth.get("auth_token")).get("token");
        api(token, "user/update.json", "display_name", name, "password", "pw" + phone);
        return token;
    }

    /**
     * Registers through the screens a user of a seeded organisation whom another user (phone
     * number + "9") has already put in a group, so that registration ends on the groups screen,
     * and looks at it for a moment (the app finishes logging in).
     */
    protected static GroupsActivity_v3 registerMemberOfGroup(String phone, String name) {
        backend.seedOrganization(name + " School", false, Map.of(phone, name));
        api(otherUser(phone + "9", "Friend of " + name), "group/create.json", "name", name + "'s group",
                "add_phone_numbers", "[\"" + phone + "\"]");
        registerThroughScreen(phone, name);
        GroupsActivity_v3 groups = waitForActivity(GroupsActivity_v3.class, 15000).get();
        waitUntil("the group on the groups screen", 15000, () -> showsText(groups.getRootView(), name + "'s group"));
        pause(1000);
        return groups;
    }

    /** Taps a toolbar's menu item as a user would: a disabled item does nothing. */
    protected static void tapMenu(Activity activity, int itemId) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu();
        waitUntil("the menu item", 5000, () -> menu.findItem(itemId) != null && menu.findItem(itemId).isEnabled());
        menu.performIdentifierAction(itemId, 0);
    }

    /** Hands the result that a finished screen set back to the screen that started it. */
    protected static void returnResult(Activity finished, Activity caller) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Waits for a shown dialog that says the given text, and closes it as the user would. */
    protected static void dismissDialogSaying(String text) {
        waitUntil("a dialog saying " + text, 5000, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && showsText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** Taps the row or button that shows the given text. */
    protected static void tapText(View root, String text) {
        View view = findText(root, text);
        while (view != null && !view.hasOnClickListeners()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            throw new AssertionError("nothing to tap shows " + text);
        }
        view.performClick();
    }

    /** Whether a shown view under root is a TextView whose text contains the given text. */
    protected static boolean showsText(View root, String text) {
        return findText(root, text) != null;
    }

    private static View findText(View root, String text) {
        if (root == null || !root.isShown()) {
            return null;
        }
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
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
