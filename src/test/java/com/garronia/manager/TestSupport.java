package com.garronia.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.garronia.manager.activity.LoginActivity;
import com.garronia.manager.my.AppController;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stub.server.ShopServer;

/** What the tests share: the app pointed at the stand-in server, waiting for answers, signing in. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Call this before anything talks to the server. The API host is a static field, and the
     * socket host is a field of the singleton.
     */
    public static void pointAt(ShopServer server) {
        AppController.API_HOSTNAME = server.apiBase();
        AppController.getInstance().HOSTNAME_SOCKET_CHAT = server.socketBase();
    }

    /** Runs the main looper, where Volley and socket callbacks land, until the condition holds (10 s at most). */
    public static void waitUntil(BooleanSupplier condition) {
        // The limit is wall-clock time. The 20 ms sleep between rounds leaves time for Volley's
        // network threads to post their answers to the looper.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is checked only after the looper has run, so callbacks that are
            // already queued count.
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The message of the newest alert on screen (progress dialogs aside), or null. */
    /** Requests the app has queued, and those not yet answered. */
    public static final class Requests {
        /**
         * queued only grows. unfinished is queued requests minus finished ones.
         */
        public int queued;
        public int unfinished;
    }

    /** Counts from now on the requests whose URL holds urlPart ("" counts them all). */
    public static Requests countRequests(String urlPart) {
        // The listener stays on the app's queue and is never removed. A matching request that was
        // queued before this call still takes one from unfinished when it finishes, so unfinished
        // can drop below zero.
        Requests requests = new Requests();
        AppController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            // Every URL contains "", which is why "" counts all requests.
            if (!request.getUrl().contains(urlPart)) return;
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                requests.queued++;
                requests.unfinished++;
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                requests.unfinished--;
            }
        });
        return requests;
    }

    public static String alertMessage() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The loop walks from the end, so the most recently shown alert wins. ProgressDialog is a
        // subclass of AlertDialog and has to be left out by hand.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                // An alert without a message gives the string "null" here, not null.
                return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
            }
        }
        return null;
    }

    public static Intent nextStartedActivity() {
        return shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the manifest's launcher activity and answers the intent of the screen it opens. */
    @SuppressWarnings("unchecked")
    public static Intent launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // This is the manifest's MAIN/LAUNCHER activity. If there is none, the intent is null and
        // the next line throws.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName()), launcher).setup();
        // This is null if the launcher opened no other screen.
        return nextStartedActivity();
    }

    /** Types into the log-in screen and presses the button; answers the screen. */
    public static LoginActivity typeLogin(String email, String password) {
        // Each call builds a new log-in screen. The click only sends the request; its answer is
        // handled when the looper runs, for example in waitUntil.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.txtEmail)).setText(email);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    /** Signs in as the seed manager through the log-in screen. */
    public static void signIn() {
        typeLogin("manager@shop.test", "secret123");
        // A non-null member shows that the sign-in answer has been handled.
        waitUntil(() -> AppController.getInstance().getMember() != null);
        // This consumes the screen the sign-in opened, so later nextStartedActivity calls return
        // only screens started after it.
        nextStartedActivity();
    }
}
