package com.garronia.manager.activity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.garronia.manager.R;
import com.garronia.manager.fragment.ChatRoomListFragment;
import com.garronia.manager.fragment.OrderListFragment;
import com.garronia.manager.fragment.PaymentListFragment;
import com.garronia.manager.fragment.PointGeneratorFragment;
import com.garronia.manager.models.ChatRoom;
import com.garronia.manager.models.Dashboard;
import com.garronia.manager.models.Member;
import com.garronia.manager.my.AbstractActivity;
import com.garronia.manager.my.AppController;

import org.json.JSONObject;

/**
 * The main screen: one container whose section (orders, payments, chat rooms, point QR) is picked
 * from the options menu. Extra "default_fragment" 2000 opens the chat rooms, and a
 * "chat_room_metadata" extra opens that room.
 */
public class MainActivity extends AbstractActivity {

    public static final int FRAGMENT_CHAT = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        if (savedInstanceState == null) {
            boolean isChat = getIntent().getIntExtra("default_fragment", 0) == FRAGMENT_CHAT;
            showFragment(isChat ? new ChatRoomListFragment() : new OrderListFragment());
        }

        ChatRoom chatRoom = getIntent().getParcelableExtra("chat_room_metadata");
        if (chatRoom != null) {
            Intent intent = new Intent(this, ChatRoomActivity.class);
            intent.putExtra("chat_room_metadata", chatRoom);
            intent.putExtra("user", chatRoom.getUser());
            startActivity(intent);
        }

        Dashboard.get(this, new Dashboard.OnDashboardResultListener() {
            @Override
            public void result(JSONObject obj, Error error) {
                if (error != null) simpleAlert(error.getMessage());
            }
        });
    }

    private void showFragment(Fragment fragment) {
        getFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_orders) showFragment(new OrderListFragment());
        else if (id == R.id.action_payments) showFragment(new PaymentListFragment());
        else if (id == R.id.action_chat) showFragment(new ChatRoomListFragment());
        else if (id == R.id.action_point) showFragment(new PointGeneratorFragment());
        else if (id == R.id.action_logout) logout();
        else return super.onOptionsItemSelected(item);
        return true;
    }

    private void logout() {
        Member.logout(this, new Member.OnSimpleResultListener() {
            @Override
            public void result(Error error) {
                // The member stays only when the server could not be reached; an answer of any kind
                // has already ended the local session.
                if (AppController.getInstance().getMember() != null) {
                    simpleAlert(error.getMessage());
                    return;
                }

                startActivity(new Intent(MainActivity.this, LoginActivity.class));
                finish();
            }
        });
    }
}
