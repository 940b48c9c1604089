/*
 * Starts ShopServer and points the app at it through TestSupport. It then launches the activity
 * named by the intent from TestSupport.launch and prints the server addresses, the activity class
 * and the visible text views. The server is stopped in finally, even when the launch fails.
 */
package com.garronia.manager;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.ShopServer;

/**
 * The README's start command (not part of `mvn test`): starts the stand-in server, points the app
 * at it, starts the manifest's launcher activity and prints the screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        ShopServer server = new ShopServer();
        server.start();
        try {
            TestSupport.pointAt(server);
            Intent screen = TestSupport.launch();
            // Class.forName yields an untyped class, hence the unchecked cast; setup() takes the
            // activity through create, start and resume.
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(screen.getComponent().getClassName()), screen).setup().get();
            System.out.println("Stand-in server: " + server.apiBase() + " (chat " + server.socketBase() + ")");
            System.out.println("Screen: " + activity.getClass().getSimpleName());
            print(activity.getWindow().getDecorView(), "  ");
        } finally {
            server.stop();
        }
    }

    /**
     * Skipping a view that is not VISIBLE also skips all of its children. A TextView prints its
     * hint when its text is empty. Children keep the same indent, so the output is a flat list.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + " \"" + (text.getText().length() > 0 ? text.getText() : text.getHint()) + "\"");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
        }
    }
}
