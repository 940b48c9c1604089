// Stand-in for the shop's server, for tests and development only: the chat's socket.io side,
// keeping rooms and messages in ShopServer's state.
package stub.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import io.netty.handler.codec.http.HttpHeaders;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static stub.server.ShopServer.GSON;
import static stub.server.ShopServer.parseLong;
import static stub.server.ShopServer.str;

/**
 * One socket is one side of one room: the officer (header {@code is_officer} 1, with a session
 * {@code Token}) or the customer (with the room's {@code user_uuid}); both send the shop's key as
 * {@code Authorization}. A refused socket gets {@code authentication_failed}, then is disconnected.
 */
final class ChatServer {
    private static final int TEXT = 1;
    private static final int IMAGE = 2;
    private static final int LOCATION = 3;
    private static final String ROOM = "room";
    private static final String OFFICER = "officer";

    private final ShopServer shop;
    private final JsonObject state;
    private SocketIOServer server;
    private int port;

    ChatServer(ShopServer shop) {
        this.shop = shop;
        this.state = shop.state;
    }

    void start() throws IOException {
        try (ServerSocket probe = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = probe.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        server = new SocketIOServer(config);
        server.addConnectListener(this::onConnect);
        server.addEventListener("text", Map.class, (client, data, ack) -> onMessage(client, TEXT, data));
        server.addEventListener("image", Map.class, (client, data, ack) -> onMessage(client, IMAGE, data));
        server.addEventListener("location", Map.class, (client, data, ack) -> onMessage(client, LOCATION, data));
        server.addEventListener("get_previous_messages", Map.class, (client, data, ack) -> onPreviousMessages(client, data));
        server.addEventListener("read_all_messages", Object.class, (client, data, ack) -> onReadAll(client));
        server.addEventListener("delete_message", Map.class, (client, data, ack) -> onDelete(client, data));
        server.start();
    }

    void stop() {
        server.stop();
    }

    int port() {
        return port;
    }

    private void onConnect(SocketIOClient client) {
        HttpHeaders headers = client.getHandshakeData().getHttpHeaders();
        String roomId = headers.get("chat_room_metadata_id");
        boolean officer = "1".equals(headers.get("is_officer"));
        List<Object> unreceived = null;
        synchronized (state) {
            JsonObject room = shop.find("chat_rooms", "_id", roomId);
            boolean allowed = room != null && shop.apiKey().equals(headers.get("Authorization"))
                    && (officer ? shop.session(headers.get("Token")) != null
                                : str(room, "user_uuid").equals(headers.get("user_uuid")));
            if (allowed) {
                long since = parseLong(headers.get("LastTimestamp"), 0);
                unreceived = messages(roomId).stream().filter(m -> m.get("created").getAsLong() > since)
                        .map(ChatServer::plain).toList();
            }
        }
        if (unreceived == null) {
            client.sendEvent("authentication_failed", "Authentication failed");
            client.disconnect();
            return;
        }
        client.set(ROOM, roomId);
        client.set(OFFICER, officer);
        client.joinRoom(roomId);
        client.sendEvent("notify_unreceived_messages", unreceived);
    }

    private void onMessage(SocketIOClient client, int type, Map<?, ?> data) {
        String roomId = client.get(ROOM);
        if (roomId == null) return;
        boolean officer = client.get(OFFICER);
        JsonObject sent = GSON.toJsonTree(data).getAsJsonObject();
        JsonObject message = new JsonObject();
        message.addProperty("_id", shop.newId());
        message.addProperty("chat_room_metadata", roomId);
        message.addProperty("message_type", type);
        message.addProperty("created", parseLong(str(sent, "created"), System.currentTimeMillis()));
        message.addProperty("is_read", 0);
        message.addProperty("msg_id", str(sent, "msg_id"));
        message.add(officer ? "shop_message" : "user_message", switch (type) {
            case TEXT -> new JsonPrimitive(str(sent, "text"));
            case IMAGE -> pick(sent, "original_path", "small_path", "medium_path", "large_path", "image_width", "image_height");
            default -> pick(sent, "address", "latitude", "longitude");
        });
        synchronized (state) {
            state.getAsJsonArray("chat_messages").add(message);
            JsonObject room = shop.find("chat_rooms", "_id", roomId);
            String unread = officer ? "total_user_unread" : "total_admin_unread";
            room.addProperty(unread, room.get(unread).getAsInt() + 1);
            followLastMessage(room);
        }
        client.sendEvent("notify_message_send", plain(message));
        server.getRoomOperations(roomId).sendEvent("message", client, plain(message));
    }

    private void onPreviousMessages(SocketIOClient client, Map<?, ?> data) {
        String roomId = client.get(ROOM);
        if (roomId == null) return;
        long before = parseLong(str(GSON.toJsonTree(data).getAsJsonObject(), "timestamp"), 0);
        List<Object> previous;
        synchronized (state) {
            previous = messages(roomId).stream().filter(m -> before == 0 || m.get("created").getAsLong() < before)
                    .limit(20).map(ChatServer::plain).toList();
        }
        client.sendEvent("previous_messages", previous);
    }

    private void onReadAll(SocketIOClient client) {
        String roomId = client.get(ROOM);
        if (roomId == null) return;
        boolean officer = client.get(OFFICER);
        synchronized (state) {
            for (JsonObject message : messages(roomId)) {
                if (message.has(officer ? "user_message" : "shop_message")) message.addProperty("is_read", 1);
            }
            shop.find("chat_rooms", "_id", roomId).addProperty(officer ? "total_admin_unread" : "total_user_unread", 0);
        }
        if (officer) return;
        for (SocketIOClient other : server.getRoomOperations(roomId).getClients()) {
            if (Boolean.TRUE.equals(other.get(OFFICER))) {
                other.sendEvent("notify_user_already_read", Map.of("chat_room_metadata", roomId));
            }
        }
    }

    private void onDelete(SocketIOClient client, Map<?, ?> data) {
        String roomId = client.get(ROOM);
        if (roomId == null) return;
        String id = str(GSON.toJsonTree(data).getAsJsonObject(), "id");
        synchronized (state) {
            JsonObject message = messages(roomId).stream().filter(m -> str(m, "_id").equals(id)).findFirst().orElse(null);
            if (message == null) return;
            state.getAsJsonArray("chat_messages").remove(message);
            followLastMessage(shop.find("chat_rooms", "_id", roomId));
        }
        server.getRoomOperations(roomId).sendEvent("notify_message_was_deleted", Map.of("id", id));
    }

    /** The room's messages, newest first. */
    private List<JsonObject> messages(String roomId) {
        return shop.objects("chat_messages").filter(m -> str(m, "chat_room_metadata").equals(roomId))
                .sorted(Comparator.comparingLong((JsonObject m) -> m.get("created").getAsLong()).reversed()).toList();
    }

    /** Sets the room's last message from its newest message, and its last_updated to now. */
    private void followLastMessage(JsonObject room) {
        String last = messages(str(room, "_id")).stream().findFirst().map(ChatServer::summary).orElse("");
        room.addProperty("last_message", last);
        room.addProperty("last_updated", System.currentTimeMillis());
    }

    private static String summary(JsonObject message) {
        JsonElement content = message.has("shop_message") ? message.get("shop_message") : message.get("user_message");
        return switch (message.get("message_type").getAsInt()) {
            case TEXT -> content.getAsString();
            case IMAGE -> "[image]";
            default -> "[location] " + str(content.getAsJsonObject(), "address");
        };
    }

    private static JsonObject pick(JsonObject from, String... keys) {
        JsonObject picked = new JsonObject();
        for (String key : keys) {
            if (from.has(key)) picked.add(key, from.get(key));
        }
        return picked;
    }

    /** Gson JSON as plain Maps and Lists, which netty-socketio sends as JSON objects and arrays. */
    private static Object plain(JsonElement json) {
        return GSON.fromJson(json, Object.class);
    }
}
