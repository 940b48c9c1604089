/*
 * Drives ChatRoomActivity against ShopServer's socket.io endpoint. Each test compares three
 * things: what the screen shows, what ChatMessageDA stores and what the server's state holds.
 * Rooms are built from the server state with their user attached and passed as intent extras. A
 * second socket connects with the customer's headers to send messages and mark them read. Every
 * activity, socket and relay listener is added to toClose, and closeAll tears them down after each
 * test.
 */
package com.garronia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garronia.manager.activity.ChatRoomActivity;
import com.garronia.manager.activity.LocationSharingActivity;
import com.garronia.manager.fragment.ChatRoomFragment;
import com.garronia.manager.models.ChatMessage;
import com.garronia.manager.models.ChatRoom;
import com.garronia.manager.models.da.ChatMessageDA;
import com.garronia.manager.my.AppController;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.engineio.client.Transport;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** J15-J17: the chat room over the stand-in's socket.io, with a second socket playing the customer. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends ServerTest {

    /**
     * A copy-on-write list, because relay threads add sockets while the test thread may be
     * iterating in closeAll.
     */
    private final List<Closeable> toClose = new CopyOnWriteArrayList<>();

    @Before
    public void signIn() {
        TestSupport.signIn();
    }

    @After
    public void closeAll() throws IOException {
        // Closes in registration order; an IOException stops the loop and fails the test.
        for (Closeable c : toClose) c.close();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Stream<JsonObject> state(String array) {
        // Reads the named array from the server's current state and streams its elements as
        // objects.
        return server.state().getAsJsonArray(array).asList().stream().map(JsonElement::getAsJsonObject);
    }

    private static JsonObject find(String array, String key, String value) {
        // Gives the first element whose key equals value, or null. Every element must have the
        // key, otherwise get returns null and getAsString throws.
        return state(array).filter(o -> o.get(key).getAsString().equals(value)).findFirst().orElse(null);
    }

    /** What the shop sent into a room as messages of a type, as the server keeps it. */
    private static List<JsonElement> sentTo(String roomId, int type) {
        // Only entries with shop_message count, so customer messages are left out. In these tests
        // type 1 carries text, 2 an image object and 3 a location object.
        return state("chat_messages").filter(m -> m.get("chat_room_metadata").getAsString().equals(roomId) && m.has("shop_message")
                && m.get("message_type").getAsInt() == type).map(m -> m.get("shop_message")).toList();
    }

    private static ChatRoom room(String id) throws Exception {
        JsonObject room = find("chat_rooms", "_id", id);
        // The stored room holds only user_uuid, so the matching user record is attached under
        // "user" before conversion.
        room.add("user", find("users", "uuid", room.get("user_uuid").getAsString()));
        return ChatRoom.convertToObject(new JSONObject(room.toString()));
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Registered so the activity is destroyed after the test even when an assertion fails.
        toClose.add(controller::destroy);
        return controller.get();
    }

    private ChatRoomActivity open(String roomId) throws Exception {
        ChatRoom room = room(roomId);
        // Passes the room and its user under the same extra keys the room list uses when a row is
        // clicked.
        return start(ChatRoomActivity.class, new Intent(app(), ChatRoomActivity.class).putExtra("chat_room_metadata", room).putExtra("user", room.getUser()));
    }

    /** A connected socket on the customer's side of the room. */
    @SuppressWarnings("unchecked")
    private Socket customer(String roomId) throws Exception {
        String uuid = room(roomId).getUserUUID();
        Socket socket = IO.socket(server.socketBase());
        // The headers are added to every request of every transport, so both polling and a
        // websocket upgrade carry the customer's credentials for this room.
        socket.io().on(Manager.EVENT_TRANSPORT, args -> ((Transport) args[0]).on(Transport.EVENT_REQUEST_HEADERS, h -> {
            Map<String, List<String>> headers = (Map<String, List<String>>) h[0];
            headers.put("Authorization", List.of("gk-test-8d41f0c2"));
            headers.put("chat_room_metadata_id", List.of(roomId));
            headers.put("user_uuid", List.of(uuid));
            headers.put("is_officer", List.of("0"));
        }));
        toClose.add(socket::disconnect);
        // connect() returns the socket itself, so this polls connected until the handshake
        // completes.
        TestSupport.waitUntil(socket.connect()::connected);
        return socket;
    }

    private static RecyclerView messages(ChatRoomActivity chat) {
        return chat.findViewById(R.id.messages);
    }

    private static int count(ChatRoomActivity chat) {
        return messages(chat).getAdapter().getItemCount();
    }

    @SuppressWarnings("unchecked")
    private static View row(ChatRoomActivity chat, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = messages(chat).getAdapter();
        // Binds a fresh view-type-0 holder, so the row reflects the adapter's data at that
        // position, not what happens to be laid out.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(messages(chat), 0);
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    /** A row's text and delivery state, e.g. "Hello | Sent". */
    private static String shown(View row) {
        return ((TextView) row.findViewById(R.id.lblMessage)).getText() + " | " + ((TextView) row.findViewById(R.id.lblState)).getText();
    }

    private static String shown(ChatRoomActivity chat, int position) {
        return shown(row(chat, position));
    }

    private static List<ChatMessage> stored(String roomId) {
        // A limit of 100 covers every room in these tests; the largest, room-2, holds 24 messages.
        return ChatMessageDA.getLastMessage(app(), roomId, 100);
    }

    @Test
    public void chatSendsReceivesAndMarksRead() throws Exception {
        ChatRoomActivity chat = open("room-1");
        // The three seeded messages must be both shown and stored before anything is sent.
        TestSupport.waitUntil(() -> count(chat) == 3 && stored("room-1").size() == 3);

        ((EditText) chat.findViewById(R.id.message_input)).setText("Hello Anna");
        chat.findViewById(R.id.send_button).performClick();
        // The row reads Sending straight after the click, before the server answers, and turns
        // Sent later.
        assertEquals("Hello Anna | Sending", shown(chat, 3));
        TestSupport.waitUntil(() -> shown(chat, 3).equals("Hello Anna | Sent"));
        assertTrue(sentTo("room-1", 1).toString().contains("\"Hello Anna\""));

        Socket anna = customer("room-1");
        anna.emit("text", new JSONObject().put("text", "Thanks!").put("msg_id", "c-1").put("created", "" + System.currentTimeMillis()));
        // Three seeded messages, plus the one sent and the customer's reply, give 5 rows. The
        // reply at row 4 has an empty state.
        TestSupport.waitUntil(() -> count(chat) == 5);
        assertEquals("Thanks! | ", shown(chat, 4));
        anna.emit("read_all_messages");
        // The customer's read_all_messages event turns the shop's message from Sent to Read.
        TestSupport.waitUntil(() -> shown(chat, 3).equals("Hello Anna | Read"));

        List<ChatMessage> stored = stored("room-1");
        assertEquals("Hello Anna 1 1, Thanks! 1", stored.get(3).getMessage() + " " + stored.get(3).getIsSent() + " " + stored.get(3).getIsRead()
                + ", " + stored.get(4).getMessage() + " " + stored.get(4).getIsSent());
        assertEquals(5, stored.size());
        // Both the room's admin unread count and the customer message's is_read on the server show
        // that the open room read the reply.
        assertEquals(0, room("room-1").getTotalAdminUnread());
        assertEquals(1, find("chat_messages", "msg_id", "c-1").get("is_read").getAsInt());
    }

    private static String describe(ChatMessage m) {
        return m.getType() + " " + m.getSource() + " " + m.getMessage() + " " + m.getLatitude() + "," + m.getLongitude() + " "
                + m.getSmallImagePath() + " " + m.getLargeImagePath() + " " + m.getImageWidth() + "x" + m.getImageHeight();
    }

    @Test
    public void messagesFromJsonKeepTheirKindAndFields() throws Exception {
        ChatRoomActivity chat = open("room-3");
        TestSupport.waitUntil(() -> count(chat) >= 2);
        customer("room-3").emit("image", new JSONObject().put("original_path", "http://i/o.jpg").put("large_path", "http://i/l.jpg")
                .put("medium_path", "http://i/m.jpg").put("small_path", "http://i/s.jpg").put("image_width", 640).put("image_height", 480)
                .put("msg_id", "c-2").put("created", "" + System.currentTimeMillis()));
        // Type 2 from source 2 is the customer's image; waiting on the store ensures the message
        // was saved, not only shown.
        TestSupport.waitUntil(() -> stored("room-3").stream().anyMatch(m -> m.getType() == 2 && m.getSource() == 2));

        Map<String, String> byId = new HashMap<>();
        // The incoming image is keyed as "image" because its stored id is not checked; the seeded
        // messages are keyed by id.
        stored("room-3").forEach(m -> byId.put(m.getType() == 2 && m.getSource() == 2 ? "image" : m.getId(), describe(m)));
        // The seeded location is type 3 from source 2, with the address as its text. Plain text
        // keeps 0.0 coordinates. The image has no text, and keeps the small and large paths and
        // its size.
        assertEquals("3 2 1 Market Square, Springfield 40.713,-74.007 null null 0x0", byId.get("room-3-msg-01"));
        assertEquals("1 1 We are open until 6 pm today. 0.0,0.0 null null 0x0", byId.get("room-3-msg-02"));
        assertEquals("2 2 null 0.0,0.0 http://i/s.jpg http://i/l.jpg 640x480", byId.get("image"));
    }

    /** Scrolls, lets the list lay itself out and answers the position of the first row on screen. */
    private static int scrollTo(ChatRoomActivity chat, int position) {
        RecyclerView list = messages(chat);
        list.scrollToPosition(position);
        // Advancing the main looper by 100 ms lets the scroll and layout run before the first
        // child is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.getChildAdapterPosition(list.getChildAt(0));
    }

    @Test
    public void scrollingUpPagesFromStoreThenServer() throws Exception {
        // Rebuilds room-2's server messages as sent text. Source 1 is used when shop_message is
        // present, else source 2.
        List<ChatMessage> earlier = state("chat_messages").filter(m -> m.get("chat_room_metadata").getAsString().equals("room-2"))
                .map(m -> new ChatMessage.Builder(1, m.has("shop_message") ? 1 : 2).id(m.get("_id").getAsString()).chatRoomMetadata("room-2")
                        .created(m.get("created").getAsLong()).isSent(1).message(m.get(m.has("shop_message") ? "shop_message" : "user_message").getAsString())
                        .build()).toList();
        // Storing all but the first two leaves 22 on the device against 24 on the server. The
        // first upward page comes from the store (20 to 22 rows), and the next must be fetched (22
        // to 24).
        ChatMessageDA.insertAll(app(), earlier.subList(2, earlier.size()));
        ChatRoomActivity chat = open("room-2");
        assertEquals(20, count(chat));
        assertEquals("Question 3 about order 1008 | ", shown(chat, 0));
        // Starting at the bottom makes the later scroll to position 2 a move upward, which loads
        // the next page.
        scrollTo(chat, 19);

        int top = scrollTo(chat, 2);
        assertEquals(22, count(chat));
        // After two rows are inserted above, the first row on screen still shows the same message,
        // so prepending keeps the view in place.
        assertEquals("Question 4 about order 1008 | ", shown(messages(chat).getChildAt(0)));
        assertEquals("Question 4 about order 1008 | ", shown(chat, top));

        scrollTo(chat, 10);
        scrollTo(chat, 2);
        // The server page is also written to the store, so both reach 24.
        TestSupport.waitUntil(() -> count(chat) == 24 && stored("room-2").size() == 24);
        assertEquals("Question 1 about order 1008 | ", shown(chat, 0));
    }

    /** Long-presses the row and picks the option at index in the menu that opens. */
    private static void pick(ChatRoomActivity chat, int position, int index) {
        row(chat, position).performLongClick();
        // index picks an entry of the list dialog opened by the long press.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(index);
    }

    @Test
    public void failedMessageIsResentAndMessagesAreDeleted() throws Exception {
        long now = System.currentTimeMillis();
        // Built without isSent(1), unlike the paging test, so these rows show Failed when the room
        // opens.
        ChatMessage.Builder failed = new ChatMessage.Builder(1, 1).chatRoomMetadata("room-3").created(now);
        // created values now, now+1 and now+2 fix the row order: resend, drop, location.
        ChatMessageDA.insertAll(app(), List.of(failed.id("local-1").message("Resend me").build(), failed.id("local-2").message("Drop me").created(now + 1).build(),
                new ChatMessage.Builder(3, 1).chatRoomMetadata("room-3").id("local-3").message("Pier 4").latitude(40.5).longitude(-74.25).created(now + 2).build()));
        ChatRoomActivity chat = open("room-3");
        TestSupport.waitUntil(() -> count(chat) == 3);
        assertEquals("Resend me | Failed", shown(chat, 0));

        // On a failed row, option 0 resends, and the server keeps the message's original created
        // time.
        pick(chat, 0, 0);
        TestSupport.waitUntil(() -> shown(chat, 0).equals("Resend me | Sent"));
        assertEquals(now, find("chat_messages", "msg_id", "local-1").get("created").getAsLong());
        // A resent location goes out as type 3 with address, latitude and longitude.
        pick(chat, 2, 0);
        TestSupport.waitUntil(() -> shown(chat, 2).equals("Pier 4 | Sent"));
        assertTrue(sentTo("room-3", 3).contains(JsonParser.parseString("{\"address\":\"Pier 4\",\"latitude\":40.5,\"longitude\":-74.25}")));

        // On a failed row, option 1 deletes it. Once a row is sent, option 0 deletes it from both
        // the store and the server, as the next steps show.
        pick(chat, 1, 1);
        TestSupport.waitUntil(() -> count(chat) == 2);
        pick(chat, 1, 0);
        TestSupport.waitUntil(() -> count(chat) == 1);
        assertEquals(null, find("chat_messages", "msg_id", "local-3"));
        pick(chat, 0, 0);
        TestSupport.waitUntil(() -> count(chat) == 0);
        assertTrue(stored("room-3").isEmpty());
        assertEquals(null, find("chat_messages", "msg_id", "local-1"));
    }

    @Test
    public void aViewMadeAgainKeepsOneSetOfListenersUntilTheRoomCloses() throws Exception {
        ChatRoomActivity chat = open("room-3");
        TestSupport.waitUntil(() -> count(chat) >= 2);
        int before = count(chat);
        Fragment fragment = chat.getFragmentManager().findFragmentById(R.id.container);
        // Detaching and attaching rebuilds the fragment's view while keeping the same fragment and
        // socket.
        chat.getFragmentManager().beginTransaction().detach(fragment).commitNow();
        chat.getFragmentManager().beginTransaction().attach(fragment).commitNow();

        customer("room-3").emit("text", new JSONObject().put("text", "Once").put("msg_id", "c-3").put("created", "" + System.currentTimeMillis()));
        TestSupport.waitUntil(() -> count(chat) > before);
        // Exactly one new row: a second set of listeners from the rebuilt view would add the
        // message twice.
        assertEquals(before + 1, count(chat));
        // Reads the fragment's private socket field by reflection to count its manager's
        // listeners.
        Field field = ChatRoomFragment.class.getDeclaredField("socket");
        field.setAccessible(true);
        Manager manager = ((Socket) field.get(fragment)).io();
        assertEquals(1, manager.listeners(Manager.EVENT_TRANSPORT).size());
        chat.getFragmentManager().beginTransaction().remove(fragment).commitNow();
        // Removing the fragment must drop its transport listener.
        assertEquals(0, manager.listeners(Manager.EVENT_TRANSPORT).size());
    }

    /** Relays a port to the chat server, from now on. */
    private void relay(int port) throws IOException {
        // Listens on the loopback port and pipes each accepted connection to the chat server, one
        // thread per direction. shutdownOutput passes the end of stream on to the other side. The
        // threads end on IOException once closeAll closes the sockets.
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        URI chat = URI.create(server.socketBase());
        toClose.add(listener);
        new Thread(() -> {
            try {
                while (true) {
                    java.net.Socket in = listener.accept(), out = new java.net.Socket(chat.getHost(), chat.getPort());
                    toClose.add(in);
                    toClose.add(out);
                    for (java.net.Socket[] pipe : new java.net.Socket[][] {{in, out}, {out, in}}) {
                        new Thread(() -> {
                            try {
                                pipe[0].getInputStream().transferTo(pipe[1].getOutputStream());
                                pipe[1].shutdownOutput();
                            } catch (IOException closed) {
                                // the test is over
                            }
                        }).start();
                    }
                }
            } catch (IOException closed) {
                // the test is over
            }
        }).start();
    }

    @Test
    public void offlineBannerFollowsTheConnectionAndABadSessionShowsTheDialog() throws Exception {
        int port;
        // Binding port 0 finds a free port, which is closed again, so nothing listens there until
        // relay starts.
        try (ServerSocket free = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        // The chat host points at the closed port, so the room cannot connect and shows the
        // offline banner.
        AppController.getInstance().HOSTNAME_SOCKET_CHAT = "http://127.0.0.1:" + port;
        ChatRoomActivity offline = open("room-1");
        View banner = offline.findViewById(R.id.notConnectedInternetView);
        TestSupport.waitUntil(() -> banner.getVisibility() == View.VISIBLE);
        // Once the relay accepts connections, the banner hides and messages load through it.
        relay(port);
        TestSupport.waitUntil(() -> banner.getVisibility() == View.GONE && count(offline) > 0);

        // pointAt restores the real hosts. With an unknown session token the room shows the
        // authentication dialog, and its positive button finishes the activity.
        TestSupport.pointAt(server);
        AppController.getInstance().getMember().setSessionToken("expired");
        ChatRoomActivity chat = open("room-1");
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getTitle().toString().startsWith("Authentication failed"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitUntil(chat::isFinishing);
    }

    @Test
    public void anUploadThatFailsIsMarkedFailedAndOneThatOutlivesTheRoomStillRuns() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ChatRoomActivity chat = open("room-3");
        TestSupport.waitUntil(() -> count(chat) >= 2);
        // With null picked data, the photo is read from the chat cache path, so an 800x600 JPEG is
        // written there first.
        Files.write(new File(AppController.getInstance().getChatCacheImage()).toPath(), jpeg(800, 600));
        try (ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            // A port bound and then closed makes the upload request fail, so the new row ends with
            // empty text and Failed.
            AppController.API_HOSTNAME = "http://127.0.0.1:" + closed.getLocalPort();
        }
        pickImage(chat, null);
        int row = count(chat) - 1;
        TestSupport.waitUntil(() -> shown(chat, row).equals(" | Failed"));

        TestSupport.pointAt(server);
        List<Runnable> held = new ArrayList<>();
        // Holds AsyncTask work instead of running it, so the second upload runs only after the
        // fragment is removed. The test passes when that late run throws nothing.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        pickImage(chat, null);
        chat.getFragmentManager().beginTransaction().remove(chat.getFragmentManager().findFragmentById(R.id.container)).commitNow();
        held.get(0).run();
    }

    private static byte[] jpeg(int width, int height) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A blank RGB image encoded as a JPEG of the given size.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", bytes);
        return bytes.toByteArray();
    }

    private static String size(JsonElement image) {
        // Joins the sent image's JSON width and height, e.g. "1024x768".
        return image.getAsJsonObject().get("image_width") + "x" + image.getAsJsonObject().get("image_height");
    }

    /** Opens the gallery chooser and hands the activity what the user picked (null: the camera's photo). */
    private static void pickImage(ChatRoomActivity chat, Intent picked) {
        chat.findViewById(R.id.btnGallery).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(chat).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
    }

    @Test
    public void pickedImageIsResizedUploadedSentAndShownFullSize() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ChatRoomActivity chat = open("room-3");
        TestSupport.waitUntil(() -> count(chat) >= 2);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The content URI yields a 2048x1536 JPEG when the app opens it.
        shadowOf(app().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg(2048, 1536)));

        pickImage(chat, new Intent().setData(picked));
        int row = count(chat) - 1;
        TestSupport.waitUntil(() -> shown(chat, row).equals(" | Sent"));
        // The 2048x1536 pick is sent as 1024x768, the same aspect ratio. The 800x600 camera photo
        // below is sent at its own size.
        assertEquals("1024x768", size(sentTo("room-3", 2).get(0)));

        row(chat, row).findViewById(R.id.imgImage).performClick();
        Dialog viewer = ShadowDialog.getLatestDialog();
        // The viewer dialog's content holds the full-size ImageView as its first child.
        ImageView full = (ImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        TestSupport.waitUntil(() -> {
            // the image loader hands over its results after a delay of the looper clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return full.getDrawable() != null;
        });
        // The full-size image shown is the uploaded 1024-wide image.
        assertEquals(1024, full.getDrawable().getIntrinsicWidth());
        viewer.dismiss();

        Files.write(new File(AppController.getInstance().getChatCacheImage()).toPath(), jpeg(800, 600));
        pickImage(chat, null);
        TestSupport.waitUntil(() -> sentTo("room-3", 2).size() == 2);
        assertEquals("800x600", size(sentTo("room-3", 2).get(1)));
    }

    /** The geocoder's address for any place. */
    @Implements(Geocoder.class)
    public static class KnownAddress {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "12 Harbour Road, Springfield");
            return List.of(address);
        }
    }

    @Test
    @Config(shadows = KnownAddress.class)
    public void sharedLocationIsSentShownAndOpensMaps() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.5);
        here.setLongitude(-74.25);
        // The app holds the fine-location permission and sees a last GPS fix at 40.5,-74.25.
        shadowOf(app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ChatRoomActivity chat = open("room-3");
        TestSupport.waitUntil(() -> count(chat) >= 2);

        chat.findViewById(R.id.btnLocation).performClick();
        ShadowActivity.IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
        // Robolectric does not run started activities, so the requested intent is started here by
        // hand. Share becomes enabled once the address is resolved.
        LocationSharingActivity sharing = start(LocationSharingActivity.class, request.intent);
        TestSupport.waitUntil(() -> sharing.findViewById(R.id.btnShare).isEnabled());
        assertEquals("12 Harbour Road, Springfield", ((TextView) sharing.findViewById(R.id.lblAddress)).getText().toString());
        sharing.findViewById(R.id.btnShare).performClick();
        // Hands the sharing activity's result code and intent back to the chat activity, as the
        // system would.
        shadowOf(chat).receiveResult(request.intent, shadowOf(sharing).getResultCode(), shadowOf(sharing).getResultIntent());

        int row = count(chat) - 1;
        TestSupport.waitUntil(() -> shown(chat, row).equals("12 Harbour Road, Springfield | Sent"));
        assertEquals("{\"address\":\"12 Harbour Road, Springfield\",\"latitude\":40.5,\"longitude\":-74.25}", sentTo("room-3", 3).get(0).toString());
        // Tapping a location row opens a maps URI whose daddr is the shared latitude and
        // longitude.
        row(chat, row).findViewById(R.id.lblMessage).performClick();
        assertEquals(Uri.parse("http://maps.google.com/maps?f=d&daddr=40.5,-74.25"), shadowOf(chat).getNextStartedActivity().getData());
    }
}
