/*
 * Runs one chat room screen between the shop side and a user, using a local message store and a
 * Socket.IO connection. On attach it reads the room and user from the arguments and loads the 20
 * newest stored messages into the list the adapter reads. View creation registers the socket
 * listeners and adds auth headers to every transport request. Outgoing text, location and image
 * messages are first appended and stored with isSent 0, then emitted; an image is first uploaded
 * over HTTP by a background task. Server events later confirm, prepend, replace or remove list
 * entries, and the list changes are posted to the UI thread.
 */
package com.garronia.manager.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.garronia.manager.R;
import com.garronia.manager.activity.ChatRoomActivity;
import com.garronia.manager.activity.LocationSharingActivity;
import com.garronia.manager.adapter.ChatMessageAdapter;
import com.garronia.manager.helper.BitmapHelper;
import com.garronia.manager.helper.MultipartUtility;
import com.garronia.manager.models.ChatMessage;
import com.garronia.manager.models.ChatRoom;
import com.garronia.manager.models.User;
import com.garronia.manager.models.da.ChatMessageDA;
import com.garronia.manager.models.da.ChatRoomMetadataDA;
import com.garronia.manager.my.AppController;
import com.stfalcon.frescoimageviewer.ImageViewer;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import io.socket.engineio.client.Transport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives the adapter's row callbacks (long click, image click, location click), so message
 * actions start here rather than in the adapter.
 */
public class ChatRoomFragment extends Fragment implements ChatMessageAdapter.OnMessageActionListener{

    /**
     * Cleared in onDetach; onButtonPressed forwards only while it is non-null.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Request code for the location picker; onActivityResult acts only on this code, with
     * RESULT_OK and non-null data.
     */
    private static final int ACTIVITY_REQUEST_LOCATION_SHARING = 3000;
    /**
     * Room taken from the "chat_room_metadata" argument; its id keys every store query and is sent
     * as the chat_room_metadata_id header, so it must be present before attach finishes.
     */
    private ChatRoom mChatRoom;
    /**
     * Taken from the "user" argument; only its uuid is used, as the user_uuid handshake header.
     */
    private User mUser;

    /**
     * Holds the messages oldest first, so index 0 anchors paging for older messages and new ones
     * go at the end. The adapter reads this same list. Any code that swaps in a new list must pass
     * it on with setMessages or a new adapter.
     */
    private List<ChatMessage> mMessages = new ArrayList<>();
    private ChatMessageAdapter mAdapter;
    private EditText mInputMessageView;
    private RecyclerView mMessageView;

    /**
     * Created lazily on the UI thread by reconnectSocket; onDetach removes its pending reconnect.
     */
    private Handler mHandlerReconnectSocket;
    private ImageView mBtnGallery, mBtnLocation;
    private View mNotConnectedInternetView;

    /**
     * First visible row seen by the previous scroll callback; it lets the scroll listener tell an
     * upward pass over row 2 from a downward one.
     */
    private int mRecyclerViewPreviousPastPosition;

    /**
     * Each fragment instance has its own socket, made in the initializer below. onCreateView,
     * onResume, onDetach and onDestroy all use it without a null check.
     */
    private Socket socket;

    {
        // Runs before the constructor body. A malformed socket host is rethrown unchecked, so
        // building the fragment fails instead of leaving socket null.
        try {
            socket = IO.socket(AppController.getInstance().HOSTNAME_SOCKET_CHAT);
        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Socket callbacks arrive off the UI thread, so the visibility change is posted to it. Does
     * nothing once detached, and needs mNotConnectedInternetView from onViewCreated.
     */
    private void showUnconnectInternet(boolean isShow) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isShow) {
                    mNotConnectedInternetView.setVisibility(View.VISIBLE);
                }else {
                    mNotConnectedInternetView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Schedules one connect attempt a second later. Connect error and timeout each call this
     * again, which gives a retry every second until a connection holds.
     */
    private void reconnectSocket() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //We will try every 1s if socket got disconnect
                    if (mHandlerReconnectSocket == null) mHandlerReconnectSocket = new Handler();
                    mHandlerReconnectSocket.postDelayed(runnableReconnectSocket, 1 * 1000);
                }
            });
        }
    }

    /**
     * Connects only when the socket is down, so a retry that was already queued does nothing once
     * a connection is up.
     */
    Runnable runnableReconnectSocket = new Runnable() {
        @Override
        public void run() {
            if (socket != null) {
                if (!socket.connected()) {
                    socket.connect();
                }
            }
        }
    };

    public ChatRoomFragment() {
        // Required empty public constructor
    }

    /**
     * Options menu is enabled, though no menu callbacks are shown here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Reconnects when the screen returns, for example after onDetach disconnected it or after
     * retries stopped on a plain disconnect, which schedules none.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (socket != null) {
            if (!socket.connected()) {
                Log.i("TAG_DEBUG", "RECONNECT SOCKET IF DISCONNECTED");
                socket.connect();
            }
        }
    }

    /**
     * Wires the socket to this fragment. The header hook reads mChatRoom and mUser, so onAttach
     * must have loaded them before any transport opens.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_chat, container, false);

        // Listeners are registered here, not in onCreate; those of an earlier view are dropped
        // first, so a view made again while attached keeps one set. onDetach drops them all.
        socket.off();
        // The manager's transport hook is on a separate emitter from the socket's, so socket.off()
        // above does not remove it; it is cleared here on its own.
        socket.io().off(Manager.EVENT_TRANSPORT);
        // Apart from the built-in connection events, these names are the custom events this client
        // handles, and each must match what the server emits.
        socket.on("error", handleOnEventError)
                .on(Socket.EVENT_CONNECT, handleOnEventConnected)
                .on(Socket.EVENT_CONNECT_ERROR, handleOnEventConnectError)
                .on(Socket.EVENT_CONNECT_TIMEOUT, handleOnEventConnectTimeout)
                .on(Socket.EVENT_DISCONNECT, handleOnEventDisconnected)
                .on("authentication_failed", handleOnAuthFailed)
                .on("notify_message_send", handleOnNotifyMessageSend)
                .on("notify_unreceived_messages", handleOnNotifyUnreceivedMessages)
                .on("previous_messages", handleOnPreviousMessages)
                .on("notify_message_was_deleted", handleOnNotifyMessageWasDeleted)
                .on("message", handleIncomingMessages)
                .on("notify_user_already_read", handleOnNotifyUserAlreadyRead);

        // Fires for every transport the manager creates, for example polling first and then a
        // websocket upgrade, so each handshake request carries the headers below.
        socket.io().on(Manager.EVENT_TRANSPORT, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The first argument of EVENT_TRANSPORT is the new transport instance.
                Transport transport = (Transport) args[0];

                transport.on(Transport.EVENT_REQUEST_HEADERS, new Emitter.Listener() {
                    @Override
                    public void call(Object... args) {
                        // The map is edited in place, and that edit is what the request sends.
                        // Values are lists because an HTTP header may repeat.
                        @SuppressWarnings("unchecked")
                        Map<String, List<String>> headers = (Map<String, List<String>>) args[0];

                        // modify request headers
                        headers.put("Authorization", Arrays.asList(AppController.getInstance().getShop().getApiKey()));
                        // The same API key and session token are used as headers for the image
                        // upload and the delete-image request.
                        headers.put("Token", Arrays.asList(AppController.getInstance().getMember().getSessionToken()));
                        headers.put("chat_room_metadata_id", Arrays.asList(mChatRoom.getId()));
                        headers.put("user_uuid", Arrays.asList(mUser.getUuid()));
                        // Fixed "1", sent on every handshake from this fragment.
                        headers.put("is_officer", Arrays.asList("1"));
                        // The store lookup needs a Context, so LastTimestamp is left out when the
                        // fragment is detached.
                        if (getActivity() != null) {
                            // Newest stored message time for this room, as a decimal string.
                            headers.put("LastTimestamp", Arrays.asList(String.valueOf(ChatMessageDA.getLastMessageTimestamp(getActivity(), mChatRoom.getId()))));
                        }
                    }
                });
            }
        });

        return view;
    }

    /**
     * Passes a Uri to the host listener; does nothing while mListener is null.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }
    /**
     * Attach entry point for older platforms; it does the same loading as the Context overload
     * below.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getArgumentAndStart();
    }

    /**
     * Reads both arguments, then loads up to 20 newest messages for the room and builds a new
     * adapter over that list. The adapter is made only when an activity is present, and
     * onViewCreated later attaches it to the RecyclerView.
     */
    private void getArgumentAndStart() {
        if (getArguments() != null) {
            if (getArguments().containsKey("chat_room_metadata")) {
                mChatRoom = getArguments().getParcelable("chat_room_metadata");
            }
            if (getArguments().containsKey("user")) {
                mUser = getArguments().getParcelable("user");
            }
        }

        // The limit of 20 is the same page size used when loading older messages.
        mMessages = ChatMessageDA.getLastMessage(getActivity(), mChatRoom.getId(), 20);
        if (getActivity() != null) {
            mAdapter = new ChatMessageAdapter(getActivity(), mMessages, this);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Attach entry point taking a Context; it loads arguments and messages before any view exists.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        getArgumentAndStart();
    }

    /**
     * Binds views, gives the RecyclerView the adapter built during attach, and sets up the scroll,
     * resize and button handlers.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mNotConnectedInternetView = view.findViewById(R.id.notConnectedInternetView);
        mBtnGallery = (ImageView) view.findViewById(R.id.btnGallery);
        mBtnLocation = (ImageView) view.findViewById(R.id.btnLocation);

        mMessageView = (RecyclerView) view.findViewById(R.id.messages);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        mMessageView.setLayoutManager(linearLayoutManager);
        mMessageView.setAdapter(mAdapter);
        mMessageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener(){

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A drop in the bottom edge means the list got shorter, as when the soft keyboard
                // opens. After 100 ms it scrolls to the last row, for example row 4 of 5, or to
                // row 0 when empty.
                if (bottom < oldBottom)
                {
                    if (mMessageView.getAdapter().getItemCount() > 0) {
                        mMessageView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mMessageView.smoothScrollToPosition(
                                        mMessageView.getAdapter().getItemCount() - 1);
                            }
                        }, 100);
                    } else {
                        mMessageView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mMessageView.smoothScrollToPosition(0);
                            }
                        }, 100);
                    }
                }
            }});

        // Opens the image picker, which may first ask for permissions.
        mBtnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGalleryChooser();
            }
        });

        // Location comes back through onActivityResult with ACTIVITY_REQUEST_LOCATION_SHARING.
        mBtnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LocationSharingActivity.class);
                startActivityForResult(intent, ACTIVITY_REQUEST_LOCATION_SHARING);
            }
        });

        // Loads an older page when the first visible row goes upward past row 2. Scrolling up from
        // 3 to 2 gives 2 < 3 and loads; scrolling down from 1 to 2 gives 2 < 1, which is false, so
        // nothing loads.
        mMessageView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int pastVisibleItems = ((LinearLayoutManager) mMessageView.getLayoutManager()).findFirstVisibleItemPosition();
                if (pastVisibleItems == 2) {
                    if (pastVisibleItems < mRecyclerViewPreviousPastPosition) {
                        // With messages shown, the local store is tried first using the oldest
                        // one's time; with none, the server is asked directly.
                        if (mMessages != null && mMessages.size() > 0) {
                            getPreviousMessagesFromLocalDB();
                        } else {
                            getPreviousMessagesFromServer();
                        }
                    }
                }

                // Saved after the check, so the next callback compares against this position.
                mRecyclerViewPreviousPastPosition = pastVisibleItems;
            }
        });

        // The send button reads the input field found just below it, which is set before any click
        // can happen.
        ImageButton sendButton = (ImageButton) view.findViewById(R.id.send_button);
        mInputMessageView = (EditText) view.findViewById(R.id.message_input);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });

        // Shows the newest message when the view first appears.
        scrollToBottom();
    }

    /**
     * The fragment handles only the location result; gallery and camera results are sent to the
     * activity by openGalleryChooser.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == ACTIVITY_REQUEST_LOCATION_SHARING && resultCode == Activity.RESULT_OK && data != null) {
            String address = data.getStringExtra("address");
            // Missing coordinates default to 0.
            double latitude = data.getDoubleExtra("latitude", 0);
            double longitude = data.getDoubleExtra("longitude", 0);

            // A location message from this side, with the address as its text.
            ChatMessage.Builder builder = new ChatMessage.Builder(ChatMessage.TYPE_LOCATION, ChatMessage.SEND);
            builder.chatRoomMetadata(mChatRoom.getId());
            builder.message(address);
            // Generates the id that is sent as msg_id; the server's confirmation later uses it to
            // find this entry.
            builder.generateMessageId();
            builder.latitude(latitude);
            builder.longitude(longitude);
            // Epoch milliseconds; the time zone does not change the value, only the calendar
            // fields.
            builder.created(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis());
            // Stays 0 until notify_message_send swaps in the confirmed copy built with isSent 1.
            builder.isSent(0);
            ChatMessage chatMessage = builder.build();

            // Shown and stored before the emit, so the message stays in the list while it is
            // unconfirmed.
            addMessage(chatMessage);
            emitLocation(chatMessage);
        }
    }

    /**
     * Fetches up to 20 stored messages older than the first shown. When the store has none, it
     * asks the server with the same anchor.
     */
    private void getPreviousMessagesFromLocalDB() {
        if (getActivity() != null) {
            // Needs a non-empty list, which the scroll listener checks before calling.
            List<ChatMessage> previousMessages = ChatMessageDA.getMessagesBeforeProvidedTimestamp(getActivity(), mChatRoom.getId(), mMessages.get(0).getCreated(), 20);
            if (previousMessages.size() <= 0) {
                getPreviousMessagesFromServer();
            } else {
                // This inserts directly into the list the adapter holds; the offset keeps the old
                // top row visible, e.g. after 20 are added it sits at position 20.
                mMessages.addAll(0, previousMessages);
                mAdapter.notifyItemRangeInserted(0, previousMessages.size());
                ((LinearLayoutManager) mMessageView.getLayoutManager()).scrollToPositionWithOffset(previousMessages.size(), 0);
            }
        }
    }

    /**
     * Builds a chooser with the gallery picker plus one entry per camera app. On API 23 and later,
     * a missing storage or camera permission triggers a request for both and returns, so the user
     * has to tap again after granting.
     */
    public void openGalleryChooser() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if ((getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || (getActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)) {
                // The request code belongs to ChatRoomActivity, so the permission result goes
                // there, not to this fragment.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, ChatRoomActivity.REQUEST_PERMISSION_WRITE_EXT_STORAGE_AND_CAMERA_CODE);
                return;
            }
        }

        List<Intent> extraIntents = new ArrayList<>();

        PackageManager packageManager = getActivity().getPackageManager();
        String chooserTitle = "";
        // Camera entries are offered only when both permissions are granted; below API 23 the
        // compat check reports the install-time grant.
        if ((ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) && (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            chooserTitle = " or Take a photo";
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            List<ResolveInfo> cameraList = packageManager.queryIntentActivities(cameraIntent, 0);
            for (ResolveInfo resolveInfo : cameraList) {
                String packageName = resolveInfo.activityInfo.packageName;

                Intent intent = new Intent(cameraIntent);
                // An explicit component for each camera app makes each one a separate chooser
                // entry.
                intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                intent.setPackage(packageName);

                // The camera writes its full-size photo to the shared chat cache image path
                // instead of returning only a thumbnail.
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file:///" + AppController.getInstance().getChatCacheImage()));

                extraIntents.add(intent);
            }
        }

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);

        // The title grows when cameras are offered, giving "Pick image or Take a photo".
        Intent chooserIntent = Intent.createChooser(intent , "Pick image" + chooserTitle);
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents.toArray(new Parcelable[extraIntents.size()]));

        // Started from the activity, so the picked image comes back to the activity's
        // onActivityResult with ACTIVITY_REQUEST_OPEN_GALLERY_REQUEST.
        getActivity().startActivityForResult(chooserIntent, ChatRoomActivity.ACTIVITY_REQUEST_OPEN_GALLERY_REQUEST);
    }

    /**
     * Asks the server for messages older than the first shown, or uses 0 when the list is empty.
     * The reply comes as "previous_messages" and is handled by handleOnPreviousMessages.
     */
    private void getPreviousMessagesFromServer() {
        Log.i("TAG_DEBUG", "GET IT FROM SERVER");
        // request server send more messages
        JSONObject data = new JSONObject();
        try {
            if (mMessages.size() > 0) {
                data.put("timestamp", mMessages.get(0).getCreated());
            } else {
                data.put("timestamp", 0);
            }

            socket.emit("get_previous_messages", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the trimmed input as a text message. Empty or whitespace-only input returns early and
     * leaves the field as it is.
     */
    private void sendText() {
        String text = mInputMessageView.getText().toString().trim();

        if (TextUtils.isEmpty(text)) {
            return;
        }

        // The field is cleared before the message is built, so a second tap finds it empty.
        mInputMessageView.setText("");

        ChatMessage.Builder builder = new ChatMessage.Builder(ChatMessage.TYPE_TEXT, ChatMessage.SEND);
        builder.chatRoomMetadata(mChatRoom.getId());
        builder.message(text);
        builder.generateMessageId();
        builder.created(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis());
        builder.isSent(0);
        ChatMessage chatMessage = builder.build();

        addMessage(chatMessage);

        JSONObject sendTextObject = new JSONObject();
        try {
            sendTextObject.put("text", chatMessage.getMessage());
            sendTextObject.put("msg_id", chatMessage.getMessageId());
            // created is sent as a string of epoch milliseconds, the same as for images and
            // locations.
            sendTextObject.put("created", String.valueOf(chatMessage.getCreated()));

            socket.emit("text", sendTextObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Retries an existing image message. It resizes again from the stored large path with 1024 as
     * both bounds and uploads without adding a new list entry.
     */
    public void reuploadImageAndSend(ChatMessage chatMessage) {
        Bitmap bitmapToSend = BitmapHelper.resizeBitmap(getActivity(), chatMessage.getLargeImagePath(), 1024, 1024);
        new UploadImageTask(chatMessage, bitmapToSend.getWidth(), bitmapToSend.getHeight()).execute(bitmapToSend);
    }

    /**
     * New image message: all three paths point to the local file so the row can show it before
     * upload. Width and height come from the resized bitmap, not the original file.
     */
    public void uploadImageAndSend(String bitmapPath) {
        Bitmap bitmapToSend = BitmapHelper.resizeBitmap(getActivity(), bitmapPath, 1024, 1024);
        ChatMessage.Builder builder = new ChatMessage.Builder(ChatMessage.TYPE_IMAGE, ChatMessage.SEND);
        builder.chatRoomMetadata(mChatRoom.getId());
        builder.largeImagePath(bitmapPath);
        builder.smallImagePath(bitmapPath);
        builder.mediumImagePath(bitmapPath);
        builder.imageWidth(bitmapToSend.getWidth());
        builder.imageHeight(bitmapToSend.getHeight());
        builder.generateMessageId();
        builder.created(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis());
        builder.isSent(0);
        ChatMessage chatMessage = builder.build();

        addMessage(chatMessage);

        new UploadImageTask(chatMessage, bitmapToSend.getWidth(), bitmapToSend.getHeight()).execute(bitmapToSend);
    }

    /**
     * Emits "image" with the server paths from the upload reply, mapping o, s, m and l to
     * original, small, medium and large. A missing key gives an empty string.
     */
    private void sendImage(ChatMessage chatMessage, int width, int height, JSONObject jsonData) {
        JSONObject sendTextObject = new JSONObject();
        try {
            sendTextObject.put("original_path", jsonData.optString("o")); // original
            sendTextObject.put("small_path", jsonData.optString("s")); // small size
            sendTextObject.put("medium_path", jsonData.optString("m")); // medium
            sendTextObject.put("large_path", jsonData.optString("l")); // large
            sendTextObject.put("image_width", width);
            sendTextObject.put("image_height", height);
            sendTextObject.put("created", String.valueOf(chatMessage.getCreated()));
            sendTextObject.put("msg_id", chatMessage.getMessageId());

            socket.emit("image", sendTextObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads one bitmap off the UI thread, then emits "image" or marks the message failed. The
     * message, width and height are fixed per task.
     */
    private class UploadImageTask extends AsyncTask<Bitmap, Void, Void> {

        private ChatMessage mMessage;
        private int mImageWidth, mImageHeight;
        public UploadImageTask(ChatMessage chatMessage, int imageWidth, int imageHeight) {
            mMessage = chatMessage;
            mImageWidth = imageWidth;
            mImageHeight = imageHeight;
        }

        @Override
        protected Void doInBackground(Bitmap... bitmaps) {
            // No bitmap given: nothing is uploaded and the message is left as it is.
            if (bitmaps.length <= 0) {
                return null;
            }

            final Bitmap bitmap = bitmaps[0];
            // Upload URL with the session token as its last path segment.
            final String ACCESS_URL = String.format("%s/uploadChatImage/%s", AppController.getInstance().API_HOSTNAME, AppController.getInstance().getMember().getSessionToken());

            try {
                String charset = "UTF-8";
                MultipartUtility multipart = new MultipartUtility(ACCESS_URL, charset, AppController.getInstance().getShop().getApiKey(), AppController.getInstance().getMember().getSessionToken());

                multipart.addHeaderField("User-Agent", "ShopManager");

                // The bitmap is written as JPEG at quality 100 to a file named cache.jpg in the
                // app files directory, the same name for every upload.
                File f = new File(AppController.getInstance().getFilesDir(), "cache.jpg");
                OutputStream os = new FileOutputStream(f);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                os.flush();
                os.close();
                multipart.addFilePart("image", f);

                // check if file exists
                if (f.exists()) f.delete();

                // Sends the multipart body and returns the response text, as in the example below.
                String response = multipart.finish();

                // response example
                /**
                 * {
                 "status": 1,
                 "message": "",
                 "data": {
                 "s": "/image/404e4f7f78cb20fac3f249a4d06ec683_0.jpg",
                 "m": "/image/404e4f7f78cb20fac3f249a4d06ec683_1.jpg",
                 "l": "/image/404e4f7f78cb20fac3f249a4d06ec683_2.jpg",
                 "o": "/image/404e4f7f78cb20fac3f249a4d06ec683_3.jpg"
                 }
                 }
                 */
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    // Status 0 is a refusal. Setting isFromDB on a message with isSent 0 is what
                    // makes onLongClick offer "Resend message".
                    if (jsonResponse.optInt("status") == 0) {
                        mMessage.setIsFromDB(true);
                    } else {
                        // Any other status, including a missing one read as... no: any nonzero
                        // status goes on to the socket with the returned paths.
                        sendImage(mMessage, mImageWidth, mImageHeight, jsonResponse.optJSONObject("data"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                // A failed upload is marked failed like a refused one, so it can be resent.
                mMessage.setIsFromDB(true);
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after either outcome, so a failed mark shows up in the row.
            mAdapter.notifyDataSetChanged();
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Appends the message as the newest row, scrolls to it and stores it when attached. This is
     * shared by sent and incoming messages.
     */
    private void addMessage(ChatMessage message) {
        mMessages.add(message);
        // The new row's index is the last one, for example 20 when the list now holds 21.
        mAdapter.notifyItemInserted(mMessages.size() - 1);

        scrollToBottom();
        if (getActivity() == null) return;
        ChatMessageDA.insert(getActivity(), message);
    }

    /**
     * Does nothing before an adapter exists; otherwise jumps without animation to the last row.
     */
    private void scrollToBottom() {
        if (mAdapter == null) return;
        mMessageView.scrollToPosition(mAdapter.getItemCount() - 1);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops every listener, cancels a pending reconnect and disconnects. The socket is made
        // once per fragment instance in the initializer, so onResume can reconnect it later, but
        // the listeners come back only with a new view.
        socket.off();
        // The transport hook sits on the manager, so it is removed separately.
        socket.io().off(Manager.EVENT_TRANSPORT);
        if (mHandlerReconnectSocket != null) mHandlerReconnectSocket.removeCallbacks(runnableReconnectSocket);
        socket.disconnect();
        // Drops the host listener, so onButtonPressed stops forwarding.
        mListener = null;
    }

    /**
     * Handle event when connection success
     */
    private Emitter.Listener handleOnEventConnected = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Runs on the socket thread; passing !connected() hides the banner once the connection
            // is up.
            showUnconnectInternet(!socket.connected()); // check network connection
        }
    };


    /**
     * Receiving error from the server
     */
    private Emitter.Listener handleOnEventError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Only logged; no banner or retry follows a generic error event.
            Log.i("TAG_DEBUG", "ERROR OCCURED");
        }
    };

    private Emitter.Listener handleOnEventConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Log.i("TAG_DEBUG", "CONNECT ERROR OCCURED");
            // The banner shows while the socket is down, and a retry is scheduled one second
            // later.
            showUnconnectInternet(!socket.connected()); // show indicator not connect internet

            // Reconnection socket
            reconnectSocket();
        }
    };

    private Emitter.Listener handleOnEventConnectTimeout = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Handled like a connect error: banner plus a one-second retry.
            showUnconnectInternet(!socket.connected()); // show indicator not connect internet

            // Reconnection socket
            reconnectSocket();
        }
    };

    private Emitter.Listener handleOnEventDisconnected = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Shows the banner only; no retry is scheduled here, so reconnecting waits for
            // onResume or a later connect error.
            showUnconnectInternet(!socket.connected()); // show indicator not connect internet
        }
    };

    /**
     * Response when authentication is failed
     */
    private Emitter.Listener handleOnAuthFailed = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Shows a dialog whose OK button finishes the host activity. It is built on the UI
            // thread and skipped when detached.
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle("Authentication failed! Please come back again later")
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().finish();
                                }
                            }).show();

                    // Dialog child views exist only after show(), so they are looked up
                    // afterwards. Each is null-checked before it gets the custom font and size.
                    TextView txtAlertDialogContent = (TextView) alertDialog.findViewById(android.R.id.message);
                    if (txtAlertDialogContent != null) {
                        Typeface type = Typeface.createFromAsset(getActivity().getAssets(), "fonts/MyFont.ttf");
                        txtAlertDialogContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                        txtAlertDialogContent.setTypeface(type);
                    }

                    Button txtAlertButtonOK = (Button) alertDialog.findViewById(android.R.id.button1);
                    if (txtAlertButtonOK != null) {
                        Typeface type = Typeface.createFromAsset(getActivity().getAssets(), "fonts/MyFontBold.ttf");
                        txtAlertButtonOK.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_medium));
                        txtAlertButtonOK.setTypeface(type);
                    }
                }
            });
        }
    };

    /**
     * Notify from the server that the message was sent
     */
    private Emitter.Listener handleOnNotifyMessageSend = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The payload is the confirmed message in the same shape
                    // buildMessageFromJSONObject reads.
                    JSONObject data = (JSONObject) args[0];

                    ChatMessage message = buildMessageFromJSONObject(data);
                    // A confirmation without msg_id cannot be matched to a pending entry, so it is
                    // ignored.
                    if (message.getMessageId() == null || message.getMessageId().isEmpty()) return;
                    for (int i = 0; i < mMessages.size(); i++) {
                        ChatMessage tempMessage = mMessages.get(i);
                        boolean notLoadedFromServerYet = (tempMessage.getMessageId() == null || tempMessage.getMessageId().isEmpty());
                        // Matches a pending entry whose messageId is empty by its local id, or any
                        // entry by messageId. A new send sets both to the same value, so either
                        // branch finds it. Every match is replaced, stored and redrawn; the loop
                        // does not stop at the first.
                        if ((notLoadedFromServerYet && tempMessage.getId().equals(message.getMessageId())) || (tempMessage.getMessageId() != null && tempMessage.getMessageId().equals(message.getMessageId()))) {
                            mMessages.set(i, message);
                            ChatMessageDA.updateByMessageID(getActivity(), message.getMessageId(), message);
                            mAdapter.notifyItemChanged(i);
                        }
                    }
                }
            });
        }
    };

    /**
     * Receiving unread messages from the server
     */
    private Emitter.Listener handleOnNotifyUnreceivedMessages = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Sent messages the client did not have, as a JSON array.
            JSONArray data = (JSONArray) args[0];

            List<ChatMessage> additionalMessages = new ArrayList<>();
            for (int i = 0; i < data.length(); i++) {
                JSONObject jsonObject = data.optJSONObject(i);
                ChatMessage message = buildMessageFromJSONObject(jsonObject);
                additionalMessages.add(message);
            }

            // Reversed, so the batch is stored in the opposite order to the one it arrived in.
            Collections.reverse(additionalMessages);
            // A load is also done when the screen is empty, even for an empty batch.
            if ((additionalMessages.size() > 0 || mMessages.size() == 0) && getActivity() != null) {
                ChatMessageDA.insertAll(getActivity(), additionalMessages);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is rebuilt from the store rather than merged, giving the 20
                        // newest rows, and the adapter is handed the new list.
                        mMessages = ChatMessageDA.getLastMessage(getActivity(), mChatRoom.getId(), 20);
                        mAdapter.setMessages(mMessages);
                        mAdapter.notifyDataSetChanged();

                        scrollToBottom();
                    }
                });
            }

            // Sent after every batch, even an empty one or while detached.
            socket.emit("read_all_messages");
        }
    };

    /**
     * Receive previous messages from the server
     */
    private Emitter.Listener handleOnPreviousMessages = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Older messages answering get_previous_messages; final because the UI runnable reads
            // its length.
            final JSONArray datas = (JSONArray) args[0];

            List<ChatMessage> additionalMessages = new ArrayList<>();
            for (int i = 0; i < datas.length(); i++) {
                JSONObject jsonObject = datas.optJSONObject(i);
                ChatMessage message = buildMessageFromJSONObject(jsonObject);
                additionalMessages.add(message);
            }

            // Reversed the same way as the unreceived batch before it is prepended.
            Collections.reverse(additionalMessages);
            // Nothing is stored or shown when detached.
            if (getActivity() == null) return;
            ChatMessageDA.insertAll(getActivity(), additionalMessages);
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The list the adapter reads changes on the UI thread only.
                    mMessages.addAll(0, additionalMessages);
                    mAdapter.notifyDataSetChanged();
                    ((LinearLayoutManager) mMessageView.getLayoutManager()).scrollToPositionWithOffset(datas.length(), 0);
                }
            });
        }
    };

    /**
     * Notify from the user that the message has already been checked
     */
    private Emitter.Listener handleOnNotifyUserAlreadyRead = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (getActivity() == null) return;

            // The unread count and read flags are cleared in the store on the socket thread;
            // memory rows are updated on the UI thread.
            ChatRoomMetadataDA.clearUserUnreadMessage(getActivity(), mChatRoom.getId());
            ChatMessageDA.markAllMessagesAsRead(getActivity(), mChatRoom.getId());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mAdapter != null) {
                        for (int i = 0; i < mMessages.size(); i++) {
                            // Every row in memory is marked read, both sent and received.
                            mMessages.get(i).setIsRead(1);
                        }

                        mAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    /**
     * Notify from the server that the message was be deleted
     */
    private Emitter.Listener handleOnNotifyMessageWasDeleted = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // The payload's "id" is compared with each row's local id.
            JSONObject data = (JSONObject) args[0];

            ChatMessage willBeDeleteMessage = null;
            for (int i = 0; i < mMessages.size(); i++) {
                ChatMessage tempMessage = mMessages.get(i);
                // Stops at the first match; only that one row is removed.
                if (tempMessage.getId().equals(data.optString("id"))) {
                    willBeDeleteMessage = tempMessage;
                    break;
                }
            }

            if (getActivity() == null) return;

            // An id not in the list is ignored, and the store is left unchanged too.
            if (willBeDeleteMessage == null) return;
            ChatMessageDA.deleteByID(getActivity(), data.optString("id"));

            final ChatMessage finalMessageWillBeDeleted = willBeDeleteMessage;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Removed by reference, the object found above.
                    mMessages.remove(finalMessageWillBeDeleted);
                    mAdapter.setMessages(mMessages);
                    mAdapter.notifyDataSetChanged();
                }
            });
        }
    };

    /**
     * Receiving messages from the server
     */
    private Emitter.Listener handleIncomingMessages = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            if (getActivity() == null) return;
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Built and appended on the UI thread, so the list and the adapter change
                    // together.
                    JSONObject data = (JSONObject) args[0];

                    ChatMessage message = buildMessageFromJSONObject(data);
                    addMessage(message);

                    ChatMessageDA.insert(getActivity(), message);
                }
            });

            // Sent from the socket thread after each incoming message, without waiting for the
            // posted runnable.
            socket.emit("read_all_messages");
        }
    };

    /**
     * Turns a server message object into a ChatMessage. Missing fields take the opt defaults:
     * empty string, 0 or NaN. It is always marked sent, since it came from the server.
     */
    private ChatMessage buildMessageFromJSONObject(JSONObject data) {
        ChatMessage.Builder builder = new ChatMessage.Builder();
        builder.id(data.optString("_id"));
        builder.chatRoomMetadata(data.optString("chat_room_metadata"));
        builder.type(data.optInt("message_type"));
        builder.created(data.optLong("created"));
        builder.isRead(data.optInt("is_read"));
        builder.messageId(data.optString("msg_id"));
        // A server copy counts as delivered; this is how a confirmed send replaces a pending one.
        builder.isSent(1);

        // user_message means RECEIVE and shop_message means SEND; a string value is text,
        // while an object is an image when it has large_path and a location when it has address.
        if (data.has("user_message")) {
            builder.source(ChatMessage.RECEIVE);
            if (data.opt("user_message") instanceof String) {
                builder.message(data.optString("user_message"));
            }  else {
                // A non-string value is read as an object: with large_path it is an image,
                // otherwise with address it is a location. Having neither leaves only the common
                // fields.
                JSONObject jsonImages = data.optJSONObject("user_message");

                if (jsonImages.has("large_path")) {
                    builder.largeImagePath(jsonImages.optString("large_path"));
                    builder.mediumImagePath(jsonImages.optString("medium_path"));
                    builder.smallImagePath(jsonImages.optString("small_path"));

                    builder.imageWidth(jsonImages.optInt("image_width"));
                    builder.imageHeight(jsonImages.optInt("image_height"));
                } else {
                    if (jsonImages.has("address")) {
                        builder.message(jsonImages.optString("address"));
                        builder.latitude(jsonImages.optDouble("latitude"));
                        builder.longitude(jsonImages.optDouble("longitude"));
                    }
                }
            }
        } else if (data.has("shop_message")) {
            // Same parsing as user_message but for this side, and it is the branch a send
            // confirmation takes.
            builder.source(ChatMessage.SEND);
            if (data.opt("shop_message") instanceof String) {
                builder.message(data.optString("shop_message"));
            } else {
                JSONObject jsonImages = data.optJSONObject("shop_message");
                if (jsonImages.has("large_path")) {
                    builder.largeImagePath(jsonImages.optString("large_path"));
                    builder.mediumImagePath(jsonImages.optString("medium_path"));
                    builder.smallImagePath(jsonImages.optString("small_path"));

                    builder.imageWidth(jsonImages.optInt("image_width"));
                    builder.imageHeight(jsonImages.optInt("image_height"));
                } else {
                    if (jsonImages.has("address")) {
                        builder.message(jsonImages.optString("address"));
                        builder.latitude(jsonImages.optDouble("latitude"));
                        builder.longitude(jsonImages.optDouble("longitude"));
                    }
                }
            }
        }

        // When neither message key is present, the source is whatever the builder defaults to.
        return builder.build();
    }


    /**
     * Resends an image by uploading it again, since the server paths were never returned.
     */
    private void resendImage(ChatMessage message) {
        reuploadImageAndSend(message);
    }

    /**
     * Emits the stored message again with its local id as msg_id. That id equals its messageId, so
     * the later confirmation matches it.
     */
    private void resendText(ChatMessage message) {
        JSONObject sendTextObject = new JSONObject();
        try {
            sendTextObject.put("text", message.getMessage());
            sendTextObject.put("msg_id", message.getId());
            sendTextObject.put("created", String.valueOf(message.getCreated()));

            socket.emit("text", sendTextObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a location message; msg_id is the local id, which generateMessageId makes equal to
     * the message id of a new message.
     */
    private void emitLocation(ChatMessage message) {
        JSONObject sendTextObject = new JSONObject();
        try {
            sendTextObject.put("address", message.getMessage());
            sendTextObject.put("latitude", message.getLatitude());
            sendTextObject.put("longitude", message.getLongitude());
            sendTextObject.put("msg_id", message.getId());
            sendTextObject.put("created", String.valueOf(message.getCreated()));

            socket.emit("location", sendTextObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the API to delete the uploaded file, and removes the message only on a nonzero status.
     * Failures reach an empty error listener.
     */
    private void deleteImageOnMainServer(final ChatMessage message) {
        final String API_DELETE_IMAGE = String.format("%s/deleteImage/%s", AppController.getInstance().API_HOSTNAME, AppController.getInstance().getMember().getSessionToken());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, API_DELETE_IMAGE, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    if (jsonResponse.optInt("status") != 0) {
                        deleteMessage(message);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                String largeImagePath = message.getLargeImagePath();
                // Sends only the file name, the text after the last slash: "/image/abc_2.jpg"
                // gives "abc_2.jpg".
                params.put("filename", largeImagePath.substring(largeImagePath.lastIndexOf('/') + 1));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", AppController.getInstance().getShop().getApiKey());
                headers.put("Token", AppController.getInstance().getMember().getSessionToken());
                return headers;
            }
        };

        // Not cached, so each delete reaches the server.
        stringRequest.setShouldCache(false);
        // Tagged with ChatRoomActivity.TAG_NAME on the shared request queue.
        AppController.getInstance().addToRequestQueue(stringRequest, ChatRoomActivity.TAG_NAME);
    }

    /**
     * An unsent message is removed locally at once. A sent one is only flagged as deleting after
     * delete_message is emitted; its removal waits for notify_message_was_deleted.
     */
    private void deleteMessage(ChatMessage message) {
        if (message.getIsSent() == 0) {
            if (getActivity() == null) return;
            ChatMessageDA.deleteByID(getActivity(), message.getId());
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMessages.remove(message);
                    mAdapter.setMessages(mMessages);
                    mAdapter.notifyDataSetChanged();
                }
            });
        } else {
            JSONObject data = new JSONObject();
            try {
                data.put("id", message.getId());
                socket.emit("delete_message", data);
                // The flag is set before the UI refresh so the row can show a deleting state.
                message.setIsDeleting(true);
                if (getActivity() == null) return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Messages from the user cannot be deleted here. A failed own message (isSent 0 and isFromDB)
     * offers Resend at index 0 and Delete at 1; any other own message offers Delete at index 0
     * only.
     */
    @Override
    public void onLongClick(final ChatMessage message) {
        if (message.getSource() == ChatMessage.RECEIVE) return; // unable delete message from user
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),
                R.layout.select_dialog_item_chat_msg);
        if (message.getIsSent() == 0 && message.getIsFromDB()) {
            adapter.add("Resend message");
            adapter.add("Delete message");

            builder.setAdapter(adapter,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                // Clearing the failed flag before retrying hides the failed state;
                                // a new upload refusal sets it again.
                                message.setIsFromDB(false);
                                mAdapter.notifyDataSetChanged();

                                // Resend picks the path by type; any type other than text or
                                // location goes through image upload.
                                if (message.getType() == ChatMessage.TYPE_TEXT) {
                                    resendText(message);
                                } else if (message.getType() == ChatMessage.TYPE_LOCATION) {
                                    emitLocation(message);
                                } else {
                                    resendImage(message);
                                }

                            } else if (which == 1) {
                                if (message.getIsSent() != 0 && message.getType() == ChatMessage.TYPE_IMAGE) {
                                    deleteImageOnMainServer(message);
                                } else {
                                    deleteMessage(message);
                                }
                            }
                        }
                    });
        } else {
            adapter.add("Delete message");

            builder.setAdapter(adapter,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                // A sent image first has its file deleted on the server;
                                // deleteMessage runs only after that succeeds.
                                if (message.getIsSent() != 0 && message.getType() == ChatMessage.TYPE_IMAGE) {
                                    deleteImageOnMainServer(message);
                                } else {
                                    deleteMessage(message);
                                }
                            }
                        }
                    });
        }

        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        builder.show();
    }

    /**
     * Opens a one-image viewer. An unsent image is shown from its local file via a file scheme; a
     * sent one uses the stored server path as it is.
     */
    @Override
    public void onImageClick(ChatMessage message) {
        List<ChatMessage> images = new ArrayList<>();
        images.add(message);

        new ImageViewer.Builder<>(getActivity(), images)
                .setFormatter(new ImageViewer.Formatter<ChatMessage>() {
                    @Override
                    public String format(ChatMessage chatMessage) {
                        if (chatMessage.getIsSent() == 0)
                            return "file://" + chatMessage.getLargeImagePath();
                        else
                            return chatMessage.getLargeImagePath();
                    }
                })
                .show();
    }

    /**
     * Opens a directions URL with the message's latitude and longitude as the destination, for
     * example "10.5,106.7", through any app that handles ACTION_VIEW.
     */
    @Override
    public void onLocationClick(ChatMessage message) {
        startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://maps.google.com/maps?f=d&daddr=" + message.getLatitude() + "," + message.getLongitude())));
    }

    /**
     * Clears socket listeners and disconnects again; the transport hook and the pending reconnect
     * are handled only in onDetach.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        socket.off();
        socket.disconnect();
    }

    /**
     * Callback for a host that wants Uri events from onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
