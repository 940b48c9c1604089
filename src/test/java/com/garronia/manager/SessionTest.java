/*
 * Tests for sign-in, the forgotten-password request, log-out, the dashboard refresh, and model
 * calls invoked directly with listener callbacks. Results are checked in the app preferences file
 * named by AppController.TAG, in AppController's member and in the server's state. The last test
 * swaps the API host for a bare JDK HttpServer with a chosen status code and body. It checks which
 * error message each listener hears for a missing error or data, an HTTP failure and an
 * unreachable host.
 */
package com.garronia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.widget.EditText;

import com.garronia.manager.activity.LoginActivity;
import com.garronia.manager.activity.MainActivity;
import com.garronia.manager.models.ChatRoom;
import com.garronia.manager.models.Dashboard;
import com.garronia.manager.models.Member;
import com.garronia.manager.models.Product;
import com.garronia.manager.models.User;
import com.garronia.manager.models.da.ChatRoomMetadataDA;
import com.garronia.manager.my.AppController;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J2-J5 and J20: log-in, forgotten password, log-out, dashboard and the calls with no screen. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends ServerTest {

    private SharedPreferences prefs() {
        // Mode 0 is private mode, for the same preferences file the app writes the member and shop
        // to.
        return RuntimeEnvironment.getApplication().getSharedPreferences(AppController.TAG, 0);
    }

    private boolean hasSession(String token) {
        // Plain substring match on the serialized sessions array.
        return server.state().getAsJsonArray("sessions").toString().contains(token);
    }

    @Test
    public void logInStoresMemberAndShopAndOpensMain() {
        TestSupport.typeLogin("manager@shop.test", "secret123");

        // The member is saved after the log-in answer arrives, so the test waits for it before
        // checking the rest.
        TestSupport.waitUntil(() -> prefs().contains("member"));
        assertEquals(MainActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
        assertTrue(prefs().getString("shop", "").contains("gk-test-8d41f0c2"));
        assertTrue(hasSession(AppController.getInstance().getMember().getSessionToken()));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity login = TestSupport.typeLogin("manager@shop.test", "wrong");

        TestSupport.waitUntil(() -> TestSupport.alertMessage() != null);
        // The match is case-insensitive so the check only needs the word "password" somewhere in
        // the server's message.
        assertTrue(TestSupport.alertMessage().toLowerCase().contains("password"));
        // A refused log-in leaves the log-in screen open and stores no member.
        assertFalse(login.isFinishing());
        assertFalse(prefs().contains("member"));
    }

    @Test
    public void forgotPasswordAnswersKnownAndUnknownEmails() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = login.findViewById(R.id.txtEmail);

        email.setText("manager@shop.test");
        login.findViewById(R.id.btnForgotPassword).performClick();
        TestSupport.waitUntil(() -> TestSupport.alertMessage() != null);
        assertEquals(login.getString(R.string.forgot_password_success), TestSupport.alertMessage());
        // The server records the e-mail of each forgot-password request.
        assertTrue(server.state().get("forgot_password_requests").toString().contains("manager@shop.test"));

        email.setText("nobody@shop.test");
        login.findViewById(R.id.btnForgotPassword).performClick();
        // An unknown e-mail gets a message that includes the address.
        TestSupport.waitUntil(() -> TestSupport.alertMessage().contains("nobody@shop.test"));
    }

    @Test
    public void logOutEndsTheSessionAndClearsWhatIsStored() {
        TestSupport.signIn();
        String token = AppController.getInstance().getMember().getSessionToken();
        ChatRoom room = new ChatRoom();
        room.setId("room-x");
        room.setUser(new User());
        // Stores a chat room so the test can show that log-out clears stored rooms.
        ChatRoomMetadataDA.insert(RuntimeEnvironment.getApplication(), room);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(main).clickMenuItem(R.id.action_logout);

        // Log-out finishes MainActivity only after the server call, so the test waits for it.
        TestSupport.waitUntil(() -> main.isFinishing());
        assertEquals(LoginActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
        assertFalse(hasSession(token));
        assertFalse(prefs().contains("member") || prefs().contains("shop"));
        assertTrue(ChatRoomMetadataDA.getAllRooms(main).isEmpty());
    }

    @Test
    public void dashboardRefreshesTheMemberAndKeepsTheToken() {
        TestSupport.signIn();
        Member member = AppController.getInstance().getMember();
        String token = member.getSessionToken();
        member.setName("Stale");
        // Writes a stale name to both the in-memory member and the stored copy, so a refresh shows
        // up as the server's name replacing it.
        prefs().edit().putString("member", Member.getObjectJsonString(member)).commit();

        Robolectric.buildActivity(MainActivity.class).setup();

        // Opening MainActivity loads the dashboard, which rewrites the stored member with the name
        // "Morgan" and keeps the session token.
        TestSupport.waitUntil(() -> prefs().getString("member", "").contains("Morgan"));
        assertEquals("Morgan", AppController.getInstance().getMember().getName());
        assertEquals(token, AppController.getInstance().getMember().getSessionToken());
    }

    @Test
    public void addStockRaisesAKnownProductAndRefusesAnUnknownOne() {
        TestSupport.signIn();
        LoginActivity host = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AtomicReference<String> result = new AtomicReference<>();
        // Records either "code quantity" or the error's message, whichever the answer carries.
        Product.OnAddedStockResponseListener listener = (code, quantity, product, error) ->
                result.set(error == null ? code + " " + quantity : error.getMessage());

        Product.addStock(host, "SKU-1002", 7, listener);
        TestSupport.waitUntil(() -> result.get() != null);
        assertEquals("SKU-1002 7", result.get());
        // After adding 7, the server's products show a stock of 12.
        assertTrue(server.state().getAsJsonArray("products").toString().contains("\"stock\":12"));

        // Clears the result so the wait below sees only the second answer.
        result.set(null);
        Product.addStock(host, "SKU-9999", 1, listener);
        TestSupport.waitUntil(() -> result.get() != null);
        assertTrue(result.get().contains("SKU-9999"));
    }

    @Test
    public void removeMemberSessionRemovesTheDevicesSessions() {
        // Sets the device id before sign-in so the new session belongs to this device.
        AppController.getInstance().GCM_REGISTRATION_ID = "device-j20";
        TestSupport.signIn();
        String token = AppController.getInstance().getMember().getSessionToken();
        LoginActivity host = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Starts with a non-null placeholder so a success, reported as a null error, can be told
        // apart from no answer yet.
        AtomicReference<Error> result = new AtomicReference<>(new Error("none yet"));

        Member.removeMemberSession(host, result::set);

        TestSupport.waitUntil(() -> result.get() == null);
        assertFalse(hasSession(token));

        Member.removeMemberSession(host, result::set);
        // A second removal, with the sessions already gone, reports an error.
        TestSupport.waitUntil(() -> result.get() != null);
    }

    @Test
    public void answersWithoutErrorOrDataAndFailedRequestsReachTheListeners() throws Exception {
        TestSupport.signIn();
        LoginActivity host = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AtomicReference<String> body = new AtomicReference<>("{\"status\":0}");
        AtomicInteger code = new AtomicInteger(200);
        // Port 0 lets the system pick a free port. Every path returns the current body with the
        // current status code.
        HttpServer bare = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bare.createContext("/", exchange -> {
            byte[] bytes = body.get().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code.get(), bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        bare.start();
        // Points the app's API at the bare server for the rest of the test.
        AppController.API_HOSTNAME = "http://127.0.0.1:" + bare.getAddress().getPort();
        List<String> heard = new ArrayList<>();
        try {
            Dashboard.get(host, (data, error) -> heard.add(error.getMessage()));
            ChatRoom.getList(host, 0, (rooms, error) -> heard.add(error.getMessage()));
            ChatRoom.getChatRoomByMember(host, "user-0002", (room, error) -> heard.add(error.getMessage()));
            // A status of 0 with no error field gives the server-error message to each of the
            // three listeners.
            TestSupport.waitUntil(() -> heard.size() == 3);
            body.set("{\"status\":1}");
            Dashboard.get(host, (data, error) -> heard.add(error.getMessage()));
            Member.login(host, "manager@shop.test", "secret123", (member, error) -> heard.add(error.getMessage()));
            // A status of 1 with no data gives the parse-error message.
            TestSupport.waitUntil(() -> heard.size() == 5);
            code.set(500);
            User.getList(host, "", 1, (users, error) -> heard.add(error.getMessage()));
            // An HTTP 500 gives the server-error message.
            TestSupport.waitUntil(() -> heard.size() == 6);
        } finally {
            bare.stop(0);
        }
        // The bare server is stopped but API_HOSTNAME still points at its port, so this request
        // fails and reports the timeout message.
        Member.forgotPassword(host, "manager@shop.test", error -> heard.add(error.getMessage()));
        TestSupport.waitUntil(() -> heard.size() == 7);
        // This local variable hides the inherited server field for the rest of the method.
        String server = host.getString(R.string.error_server), parse = host.getString(R.string.error_json_parse);
        // The seven messages arrive in call order: three server errors, two parse errors, a server
        // error and a network timeout.
        assertEquals(List.of(server, server, server, parse, parse, server, host.getString(R.string.error_network_timeout)), heard);
    }
}
