/*
 * Robolectric tests of the member search screen, run against the stub server that ServerTest
 * provides. They drive the screen through its search box, button and list, and check the rows, the
 * paging, the no-result view and the chat room that a pick creates. Each step that sends a request
 * is followed by answered(), which waits on the counter made before each test, so no assertion
 * runs before the server has replied. scrollToEnd lays the list out at its last row, which is what
 * starts loading the next page.
 */
package com.garronia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garronia.manager.activity.ChatRoomActivity;
import com.garronia.manager.activity.MainActivity;
import com.garronia.manager.activity.MemberListActivity;
import com.garronia.manager.models.ChatRoom;
import com.garronia.manager.models.User;
import com.garronia.manager.my.AppController;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J13: member search from the chat list's "new chat" button, and the pick that opens the member's chat room. */
@RunWith(RobolectricTestRunner.class)
public class MemberSearchTest extends ServerTest {

    private TestSupport.Requests requests;

    @Before
    public void signIn() {
        // The counter is made again for each test, so each later wait reads only this test's
        // requests.
        requests = TestSupport.countRequests("");
        TestSupport.signIn();
    }

    private void answered() {
        // Returns once no counted request is still unfinished.
        TestSupport.waitUntil(() -> requests.unfinished == 0);
    }

    private MemberListActivity openMemberList(Intent intent) {
        // setup() takes the screen through creation and resume, which starts its first load, and
        // the wait lets that load finish before any rows are read.
        MemberListActivity screen = Robolectric.buildActivity(MemberListActivity.class, intent).setup().get();
        answered();
        return screen;
    }

    private void search(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.txtSearch)).setText(text);
        screen.findViewById(R.id.btnSearch).performClick();
        answered();
    }

    /** Shows the list's last row, as scrolling to the bottom does. */
    private void scrollToEnd(ListView list) {
        // Selecting the last row does not lay rows out by itself; measuring and laying out at a
        // fixed 480 by 480 pixels makes the list show that row, and the tests expect a further
        // page to be requested at that point.
        list.setSelection(list.getCount() - 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 480);
        answered();
    }

    private static List<String> rowNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds a fresh row view for each adapter position, so rows that are off screen are
            // read too.
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.lblName)).getText().toString());
        }
        return names;
    }

    private static void pick(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
    }

    @Test
    public void pickedMemberOpensTheirNewChatRoomFromTheChatList() {
        Intent chatSection = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("default_fragment", MainActivity.FRAGMENT_CHAT);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, chatSection).setup().get();
        answered();
        // The button starts the member list for a result; Robolectric records that start instead
        // of running it, so the test builds the screen itself from the recorded intent.
        main.findViewById(R.id.btnNewChat).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MemberListActivity.class.getName(), request.getComponent().getClassName());
        MemberListActivity members = openMemberList(request);
        ListView list = members.findViewById(R.id.listView);

        ((EditText) members.findViewById(R.id.txtSearch)).setText("anna");
        members.findViewById(R.id.btnSearch).performClick();
        search(members, "cruz");
        assertEquals(List.of("Annabel Cruz"), rowNames(list));
        pick(list, 0);

        // The pick creates the chat room on the server and then finishes the screen with
        // RESULT_OK; the room for user-0002 is checked in the server state before the result is
        // passed on.
        TestSupport.waitUntil(members::isFinishing);
        assertTrue(server.state().getAsJsonArray("chat_rooms").toString().contains("\"user_uuid\":\"user-0002\""));
        assertEquals(Activity.RESULT_OK, shadowOf(members).getResultCode());
        // Robolectric does not deliver the result, so it is passed to the main screen by hand, and
        // the main screen answers by starting the chat room.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(members).getResultIntent());
        Intent opened = TestSupport.nextStartedActivity();
        assertEquals(ChatRoomActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("user-0002", ((ChatRoom) opened.getParcelableExtra("chat_room_metadata")).getUserUUID());
        assertEquals("Annabel", ((User) opened.getParcelableExtra("user")).getName());
    }

    @Test
    public void searchPagesOnScrollUntilAnEmptyPageAndShowsNoResult() {
        MemberListActivity members = openMemberList(null);
        ListView list = members.findViewById(R.id.listView);
        View noResult = members.findViewById(R.id.viewNoResult);

        search(members, "anna");
        // The first page holds 10 matches and the second adds 3, making 13; row 12 shows that a
        // name matches anywhere it contains the query.
        assertEquals(10, list.getAdapter().getCount());
        scrollToEnd(list);
        assertEquals(13, list.getAdapter().getCount());
        assertEquals("Kim Mannaberg", rowNames(list).get(12));
        // This scroll asks for a third page, which comes back empty; the queued count must then
        // stay the same on the next scroll, so an empty page ends the paging.
        scrollToEnd(list);
        int afterEmptyPage = requests.queued;
        scrollToEnd(list);
        assertEquals(afterEmptyPage, requests.queued);
        assertEquals(13, list.getAdapter().getCount());

        search(members, "zzz");
        assertEquals(View.VISIBLE, noResult.getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // A new search resets the paging: scrolling after it loads the second page again, and the
        // no-result view is hidden.
        search(members, "anna");
        scrollToEnd(list);
        assertEquals(13, list.getAdapter().getCount());
        assertEquals(View.GONE, noResult.getVisibility());
    }

    @Test
    public void refusedPickKeepsTheListOpenWithTheServersMessage() {
        MemberListActivity members = openMemberList(null);
        // With a replaced session token, the server refuses the request that the pick sends.
        AppController.getInstance().getMember().setSessionToken("expired-token");

        pick(members.findViewById(R.id.listView), 0);

        TestSupport.waitUntil(() -> TestSupport.alertMessage() != null);
        assertEquals("Invalid session token", TestSupport.alertMessage());
        assertFalse(members.isFinishing());
    }
}
