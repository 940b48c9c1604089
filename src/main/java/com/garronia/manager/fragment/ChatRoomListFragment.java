package com.garronia.manager.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.garronia.manager.R;
import com.garronia.manager.activity.ChatRoomActivity;
import com.garronia.manager.activity.MemberListActivity;
import com.garronia.manager.component.RoundedImageView;
import com.garronia.manager.gcm.MyGcmListenerService;
import com.garronia.manager.models.ChatRoom;
import com.garronia.manager.models.User;
import com.garronia.manager.models.da.ChatRoomMetadataDA;
import com.garronia.manager.my.AbstractFragment;
import com.garronia.manager.my.AppController;

import java.util.List;

/**
 * Chat rooms stored on the device, newest first, topped up with the rooms the server changed since
 * the newest stored one. Reloads on every resume and on each chat push broadcast.
 */
public class ChatRoomListFragment extends AbstractFragment {
    private final static int REQUEST_NEW_CHAT = 2100;

    private View mRootView;
    private ListView mListView;
    private List<ChatRoom> mRooms;
    private ChatRoomAdapter mAdapter;

    private BroadcastReceiver mChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            _getData();
        }
    };

    public ChatRoomListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_chat_room_list, container, false);

        _outletObject();

        return mRootView;
    }

    /**
     * The first load happens here too, since onResume always follows the view's creation.
     */
    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter(MyGcmListenerService.CHAT_BROADCAST_RECEIVER_NAME);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(mChatReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(mChatReceiver, filter);
        }

        _getData();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mChatReceiver);
    }

    private void _outletObject() {
        mListView = (ListView) mRootView.findViewById(R.id.listView);
        Button btnNewChat = (Button) mRootView.findViewById(R.id.btnNewChat);

        btnNewChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(getActivity(), MemberListActivity.class), REQUEST_NEW_CHAT);
            }
        });

        mAdapter = new ChatRoomAdapter();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ChatRoom room = mAdapter.getItem(i);
                ChatRoomMetadataDA.clearUnreadMessage(getActivity(), room.getId());
                _openRoom(room, room.getUser());
            }
        });

        mListView.setAdapter(mAdapter);
    }

    /**
     * Shows the stored rooms at once, then asks the server for the rooms updated since the newest
     * stored one and shows the store again once they are saved.
     */
    private void _getData() {
        _showStoredRooms();

        ChatRoom.getList(getActivity(), ChatRoomMetadataDA.getLatestUpdatedTimestamp(getActivity()), new ChatRoom.OnListChatRoomListener() {
            @Override
            public void result(List<ChatRoom> rooms, Error error) {
                if (getActivity() == null) return;

                if (error == null) {
                    ChatRoomMetadataDA.insertAll(getActivity(), rooms);
                    _showStoredRooms();
                } else {
                    simpleAlert(error.getMessage());
                }
            }
        });
    }

    private void _showStoredRooms() {
        mRooms = ChatRoomMetadataDA.getAllRooms(getActivity());
        mAdapter.notifyDataSetChanged();
    }

    private void _openRoom(ChatRoom room, User user) {
        Intent intent = new Intent(getActivity(), ChatRoomActivity.class);
        intent.putExtra("chat_room_metadata", room);
        intent.putExtra("user", user);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_NEW_CHAT) {
            if (resultCode != Activity.RESULT_OK || data == null) return;

            ChatRoom room = data.getParcelableExtra("chat_room_metadata");
            ChatRoomMetadataDA.insert(getActivity(), room);
            _openRoom(room, data.getParcelableExtra("user"));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private class ChatRoomAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public ChatRoomAdapter() {
            mInflater = LayoutInflater.from(getActivity());
        }

        @Override
        public int getCount() {
            if (mRooms == null) return 0;

            return mRooms.size();
        }

        @Override
        public ChatRoom getItem(int i) {
            return mRooms.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            if (view == null) {
                view = mInflater.inflate(R.layout.cell_chat_room_item, viewGroup, false);

                holder = new ViewHolder();

                holder.img = (RoundedImageView) view.findViewById(R.id.img);
                holder.lblName = (TextView) view.findViewById(R.id.lblName);
                holder.lblLastMessage = (TextView) view.findViewById(R.id.lblLastMessage);
                holder.lblUnread = (TextView) view.findViewById(R.id.lblUnread);

                holder.lblName.setTypeface(AppController.getInstance().getTfBold());
                holder.lblLastMessage.setTypeface(AppController.getInstance().getTfLight());
                holder.lblUnread.setTypeface(AppController.getInstance().getTfBold());

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            ChatRoom room = getItem(i);
            User user = room.getUser();

            holder.lblName.setText(user.getName() + " " + user.getLastname());
            holder.lblLastMessage.setText(room.getLastMessage());

            if (room.getTotalAdminUnread() > 0) {
                holder.lblUnread.setVisibility(View.VISIBLE);
                holder.lblUnread.setText(String.valueOf(room.getTotalAdminUnread()));
            } else {
                holder.lblUnread.setVisibility(View.GONE);
            }

            // A stored user without a picture has empty URLs, and an empty URL shows the default.
            holder.img.setDefaultImageResId(R.drawable.user);
            holder.img.setImageUrl(user.getImage() == null ? null : user.getImage().mediumURL, AppController.getInstance().getImageLoader());

            return view;
        }

        private class ViewHolder {
            public RoundedImageView img;
            public TextView lblName;
            public TextView lblLastMessage;
            public TextView lblUnread;
        }
    }
}
