/*
 * Checks the chat room list in two ways: through MainActivity opened on the chat fragment against
 * the server's seeded rooms, and directly against ChatRoomMetadataDA's storage. Each test signs in
 * first. The first test depends on order: a room is created on the server, and only a broadcast
 * then makes the list reload.
 */
package com.garronia.manager;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garronia.manager.activity.ChatRoomActivity;
import com.garronia.manager.activity.MainActivity;
import com.garronia.manager.activity.MemberListActivity;
import com.garronia.manager.models.ChatRoom;
import com.garronia.manager.models.User;
import com.garronia.manager.models.da.ChatRoomMetadataDA;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J14: the chat room list, stored on the device and topped up from the server. */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomListTest extends ServerTest {

    @Before
    public void signIn() {
        TestSupport.signIn();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Each row as "name | last message | unread count" (blank when hidden). */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes a fresh row on each call, so the text read is what the
            // adapter binds for that position.
            View row = list.getAdapter().getView(i, null, list);
            TextView unread = row.findViewById(R.id.lblUnread);
            rows.add(((TextView) row.findViewById(R.id.lblName)).getText() + " | " + ((TextView) row.findViewById(R.id.lblLastMessage)).getText()
                    + " | " + (unread.getVisibility() == View.VISIBLE ? unread.getText() : ""));
        }
        return rows;
    }

    @Test
    public void listShowsRoomsNewestFirstOpensOneAndReloadsOnPush() {
        Intent intent = new Intent(app(), MainActivity.class).putExtra("default_fragment", MainActivity.FRAGMENT_CHAT);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ListView list = main.findViewById(R.id.listView);
        // Rooms arrive asynchronously, so the assertions wait for all three seeded rooms.
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 3);
        assertEquals(List.of("Omar Haddad | We are open until 6 pm today. | ", "Peter Novak | Answer 12: it is on its way | ",
                "Anna Berg | Great, I will order today. | 1"), rows(list));

        // Position 2 is the oldest of the three rooms; the started intent must carry that room and
        // its user, including the user's last login.
        list.performItemClick(null, 2, 0);
        Intent opened = TestSupport.nextStartedActivity();
        assertEquals(ChatRoomActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("room-1", ((ChatRoom) opened.getParcelableExtra("chat_room_metadata")).getId());
        assertEquals("user-0001", ((User) opened.getParcelableExtra("user")).getUuid());
        assertEquals("2024-05-02 18:30:00", ((User) opened.getParcelableExtra("user")).getLastLogin());

        // The callback is ignored, so completion is detected by polling the server's state for a
        // fourth room.
        ChatRoom.getChatRoomByMember(main, "user-0002", (room, error) -> { });
        TestSupport.waitUntil(() -> server.state().getAsJsonArray("chat_rooms").size() == 4);
        // The broadcast with this action makes the list reload. The new room, which has no message
        // yet, sorts first, and the room that showed one unread no longer shows a count.
        main.sendBroadcast(new Intent("chat_broadcast_receiver"));
        TestSupport.waitUntil(() -> list.getAdapter().getCount() == 4);
        assertEquals("Annabel Cruz |  | ", rows(list).get(0));
        assertEquals("Anna Berg | Great, I will order today. | ", rows(list).get(3));

        // The new-chat button must start MemberListActivity.
        main.findViewById(R.id.btnNewChat).performClick();
        assertEquals(MemberListActivity.class.getName(), TestSupport.nextStartedActivity().getComponent().getClassName());
    }

    private static ChatRoom room(String json) throws JSONException {
        // Adds an empty user object to the given fields; org.json accepts the unquoted keys and
        // values.
        return ChatRoom.convertToObject(new JSONObject("{user:{}," + json + "}"));
    }

    @Test
    public void storedRoomsStayNewestFirstAndAreUpdatedInPlace() throws JSONException {
        // Room a is stored at 100 and room b at 300. Re-inserting a at 500 replaces its row
        // instead of adding a second one, and clearing b sets its unread to 0. Newest first, this
        // gives "a again 3" then "b yes 0", and the latest timestamp is 500.
        ChatRoomMetadataDA.insertAll(app(), List.of(room("_id:a,last_updated:100,last_message:hi,total_admin_unread:1"),
                room("_id:b,last_updated:300,last_message:yes,total_admin_unread:2")));
        ChatRoomMetadataDA.insertAll(app(), List.of(room("_id:a,last_updated:500,last_message:again,total_admin_unread:3")));
        ChatRoomMetadataDA.clearUnreadMessage(app(), "b");

        List<String> stored = new ArrayList<>();
        for (ChatRoom room : ChatRoomMetadataDA.getAllRooms(app())) {
            stored.add(room.getId() + " " + room.getLastMessage() + " " + room.getTotalAdminUnread());
        }
        assertEquals(List.of("a again 3", "b yes 0"), stored);
        assertEquals(500, ChatRoomMetadataDA.getLatestUpdatedTimestamp(app()));
    }
}
