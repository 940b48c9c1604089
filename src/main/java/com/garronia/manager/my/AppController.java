/*
 * Holds process-wide state reached through the static getInstance. onCreate stores the instance
 * and reads the hostnames and sender id from string resources, so none of these exist before
 * Application.onCreate. The member and shop are cached in fields and rebuilt on demand from JSON
 * strings in the preferences. logout clears both the stored keys and the fields, so later getters
 * return null. The request queue, image loader and fonts are also created on first use.
 */
package com.garronia.manager.my;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.garronia.manager.R;
import com.garronia.manager.models.Member;
import com.garronia.manager.models.Shop;
import com.garronia.manager.models.da.ChatMessageDA;
import com.garronia.manager.models.da.ChatRoomMetadataDA;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application: server settings, the signed-in member and shop (kept in the preferences named
 * TAG under "member" and "shop"), the Volley queue and the fonts.
 */
public class AppController extends Application {

    public static final String TAG = AppController.class.getSimpleName();

    /**
     * Static and assignable by any code, so it can be repointed at runtime; onCreate resets it
     * from resources.
     */
    public static String API_HOSTNAME;
    public String HOSTNAME_SOCKET_CHAT;
    public String GCM_SENDER_ID;
    public String GCM_REGISTRATION_ID = "";

    private static AppController mInstance;

    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private Member mMember;
    private Shop mShop;
    private Typeface mTfBold;
    private Typeface mTfLight;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;

        API_HOSTNAME = getString(R.string.api_hostname);
        HOSTNAME_SOCKET_CHAT = getString(R.string.socket_chat_hostname);
        GCM_SENDER_ID = getString(R.string.gcm_sender_id);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /**
     * The signed-in member, restored from the preferences when the process starts again; null
     * when nobody is signed in.
     */
    public Member getMember() {
        // Only a null field triggers a reload, so when nothing is stored the preferences are read
        // again on every call.
        if (mMember == null) {
            JSONObject json = getStoredObject("member");
            mMember = Member.convertToObject(json);
        }
        return mMember;
    }

    public void setMember(Member member) {
        mMember = member;
    }

    public Shop getShop() {
        if (mShop == null) {
            // convertObject gives null for a missing or unparsable entry, so the next call tries
            // the preferences again.
            mShop = Shop.convertObject(getStoredObject("shop"));
        }
        return mShop;
    }

    public void setShop(Shop shop) {
        mShop = shop;
    }

    private JSONObject getStoredObject(String key) {
        // Mode 0 is MODE_PRIVATE; a missing key gives null here.
        String json = getSharedPreferences(TAG, 0).getString(key, null);
        if (json == null) return null;

        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            // A stored string that is not valid JSON is only printed and treated as absent.
            e.printStackTrace();
            return null;
        }
    }

    public String getSaltKey() {
        return getString(R.string.salt_key);
    }

    public Typeface getTfBold() {
        if (mTfBold == null) mTfBold = Typeface.createFromAsset(getAssets(), "fonts/MyFontBold.ttf");
        return mTfBold;
    }

    public Typeface getTfLight() {
        if (mTfLight == null) mTfLight = Typeface.createFromAsset(getAssets(), "fonts/MyFont.ttf");
        return mTfLight;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // A null or empty tag falls back to TAG, so every queued request carries a non-empty tag.
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        addToRequestQueue(req, TAG);
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                // With the default sizeOf the LruCache counts entries, so it keeps at most 20
                // bitmaps whatever their size.
                private final LruCache<String, Bitmap> mCache = new LruCache<>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return mCache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    mCache.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }

    /**
     * Where the camera writes a photo taken for the chat.
     */
    public String getChatCacheImage() {
        // The name is fixed, so each new camera photo overwrites the previous one at this path.
        return new File(getCacheDir(), "chat_camera.jpg").getAbsolutePath();
    }

    /**
     * Forgets the member and the shop and clears the local chat tables.
     */
    public void logout(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(TAG, 0).edit();
        editor.remove("member");
        editor.remove("shop");
        // commit writes synchronously, so the keys are gone before the chat tables are cleared.
        editor.commit();

        // Without this the getters would keep returning the old objects, because they read the
        // preferences only when the field is null.
        mMember = null;
        mShop = null;

        ChatMessageDA.deleteAll(context);
        ChatRoomMetadataDA.deleteAll(context);
    }
}
