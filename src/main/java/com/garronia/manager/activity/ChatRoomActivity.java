package com.garronia.manager.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import com.garronia.manager.R;
import com.garronia.manager.fragment.ChatRoomFragment;
import com.garronia.manager.models.ChatRoom;
import com.garronia.manager.models.User;
import com.garronia.manager.my.AbstractActivity;
import com.garronia.manager.my.AppController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hosts the chat with one customer (extras "chat_room_metadata" and "user"; without "user" the
 * room's own user is used) and hands the fragment the results it asked the activity for: the
 * picked image and the storage and camera permissions.
 */
public class ChatRoomActivity extends AbstractActivity {
    public static final String TAG_NAME = "ChatRoomActivity";
    public static final int REQUEST_PERMISSION_WRITE_EXT_STORAGE_AND_CAMERA_CODE = 1001;
    public static final int ACTIVITY_REQUEST_OPEN_GALLERY_REQUEST = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);

        ChatRoom room = getIntent().getParcelableExtra("chat_room_metadata");
        User user = getIntent().getParcelableExtra("user");
        if (user == null) user = room.getUser();

        setTitle(user.getName() + " " + user.getLastname());
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            arguments.putParcelable("chat_room_metadata", room);
            arguments.putParcelable("user", user);

            ChatRoomFragment fragment = new ChatRoomFragment();
            fragment.setArguments(arguments);
            getFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    private ChatRoomFragment _chatFragment() {
        return (ChatRoomFragment) getFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * A picked image comes back as a Uri; a photo from the camera comes back with no Uri and is
     * written where the fragment told the camera to write it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode != ACTIVITY_REQUEST_OPEN_GALLERY_REQUEST || resultCode != RESULT_OK) return;

        String path;
        if (data != null && data.getData() != null) {
            path = _pathOf(data.getData());
        } else {
            path = AppController.getInstance().getChatCacheImage();
        }

        if (path != null) {
            _chatFragment().uploadImageAndSend(path);
        }
    }

    /**
     * A file Uri gives its own path; any other is copied into a new file of the cache directory,
     * which outlives the pick so a failed upload can be resent. Null when the copy fails.
     */
    private String _pathOf(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }

        File file = new File(getCacheDir(), "chat_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();
            simpleAlert(e.getMessage());
            return null;
        }

        return file.getAbsolutePath();
    }

    /**
     * The chooser opens only when every permission asked for was granted; asking again at once
     * after a refusal would loop.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != REQUEST_PERMISSION_WRITE_EXT_STORAGE_AND_CAMERA_CODE || grantResults.length == 0) return;

        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return;
        }

        _chatFragment().openGalleryChooser();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
