// Stand-in for the shop's server, for tests and development only: the HTTP API the app calls,
// answered from one JSON state that starts from seed.json. The chat's socket.io side is ChatServer.
package stub.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.ToNumberPolicy;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The shop's server as the app sees it: {@code start()} binds the HTTP API ({@link #apiBase()}) and the
 * chat's socket.io ({@link #socketBase()}) on free ports of 127.0.0.1. Every answer is computed from
 * the state, which the endpoints change; {@link #state()} shows a copy of it to tests.
 */
public final class ShopServer {
    static final Gson GSON = new GsonBuilder().serializeNulls()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    private static final Path SEED_FILE = Path.of("stubs/server/seed.json");
    private static final int PAGE_SIZE = 10;
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** The whole state; also the lock every reader and writer holds. */
    final JsonObject state;
    /** Served images by id: {@code /image/<id>_<0..3>.<ext>}. */
    private final Map<String, Image> images = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Endpoint> publicCalls = Map.of(
            "authentication", this::authentication,
            "forgotPassword", this::forgotPassword,
            "signout", this::signout,
            "removeMemberSession", this::removeMemberSession);
    private final Map<String, Endpoint> memberCalls = Map.ofEntries(
            Map.entry("dashboard", this::dashboard),
            Map.entry("getMembers", this::getMembers),
            Map.entry("generatePointQRCode", this::generatePointQRCode),
            Map.entry("getChatRoom", this::getChatRoom),
            Map.entry("getChatRoomByMember", this::getChatRoomByMember),
            Map.entry("addStock", this::addStock),
            Map.entry("uploadChatImage", this::uploadChatImage),
            Map.entry("deleteImage", this::deleteImage),
            Map.entry("getOrders", this::getOrders),
            Map.entry("getOrderDetail", this::orderDetail),
            Map.entry("deleteOrder", this::deleteOrder),
            Map.entry("saveShippingInfo", this::saveShippingInfo),
            Map.entry("verifyPayment", call -> decidePayment(call, 1, 4)),
            Map.entry("rejectPayment", call -> decidePayment(call, 2, 2)),
            Map.entry("getPayments", this::getPayments));
    private HttpServer http;
    private ChatServer chat;

    /** Loads the seed from {@code stubs/server/seed.json} under the working directory, else {@code /seed.json} on the classpath. */
    public ShopServer() throws IOException {
        try (Reader reader = seedReader()) {
            state = JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    public static void main(String[] args) throws IOException {
        ShopServer server = new ShopServer();
        server.start();
        System.out.println("API:    " + server.apiBase());
        System.out.println("Socket: " + server.socketBase());
    }

    public void start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/api/", this::handleApi);
        http.createContext("/image/", this::handleImage);
        http.start();
        synchronized (state) {
            // A seed attachment is a name: its slip is served as a QR image of that name.
            for (JsonObject payment : objects("payments").toList()) {
                JsonElement slip = payment.get("attachment");
                if (slip != null && slip.isJsonPrimitive()) {
                    payment.add("attachment", storeImage(qrPng(slip.getAsString()), "png"));
                }
            }
        }
        chat = new ChatServer(this);
        chat.start();
    }

    public void stop() {
        chat.stop();
        http.stop(0);
    }

    public String apiBase() {
        return baseUrl() + "/api";
    }

    public String socketBase() {
        return "http://127.0.0.1:" + chat.port();
    }

    /** A copy of the whole state (sessions, forgot_password_requests, orders, payments, products, chat_rooms, chat_messages, point_sets, ...). */
    public JsonObject state() {
        synchronized (state) {
            return state.deepCopy();
        }
    }

    /** The bytes served as {@code /image/<fileName>}, or null. */
    public byte[] image(String fileName) {
        synchronized (state) {
            Image image = imageOf(fileName);
            return image == null ? null : image.bytes();
        }
    }

    // ----- HTTP -----

    private void handleApi(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/", 2);
        byte[] body = exchange.getRequestBody().readAllBytes();
        Call call = new Call(path.length > 1 ? path[1] : "", exchange.getRequestHeaders(),
                params(exchange.getRequestURI().getRawQuery(), exchange.getRequestHeaders(), body), body);
        JsonObject answer = new JsonObject();
        try {
            JsonElement data;
            synchronized (state) {
                data = dispatch(path[0], call);
            }
            answer.addProperty("status", 1);
            answer.add("data", data);
        } catch (Refusal refusal) {
            JsonObject error = new JsonObject();
            error.addProperty("detail", refusal.getMessage());
            answer.addProperty("status", 0);
            answer.add("error", error);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
    }

    private JsonElement dispatch(String name, Call call) {
        Endpoint publicCall = publicCalls.get(name);
        if (publicCall != null) return publicCall.answer(call);
        Endpoint memberCall = memberCalls.get(name);
        if (memberCall == null) throw new Refusal("Unknown call: " + name);
        if (!apiKey().equals(call.headers().getFirst("Authorization"))) throw new Refusal("Invalid API key");
        if (session(call.token()) == null) throw new Refusal("Invalid session token");
        return memberCall.answer(call);
    }

    private void handleImage(HttpExchange exchange) throws IOException {
        Image image;
        synchronized (state) {
            image = imageOf(exchange.getRequestURI().getPath().substring("/image/".length()));
        }
        if (image == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, image.ext().equals("png") ? "image/png" : "image/jpeg", image.bytes());
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> params(String query, Headers headers, byte[] body) {
        String form = query == null ? "" : query;
        String type = headers.getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            form += "&" + new String(body, StandardCharsets.UTF_8);
        }
        Map<String, String> params = new HashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    // ----- Public calls -----

    private JsonElement authentication(Call call) {
        JsonObject member = memberByEmail(call.param("email"));
        if (member == null) throw new Refusal("Unknown e-mail address");
        if (!str(member, "password_hash").equals(call.param("password"))) throw new Refusal("Wrong password");
        String token = randomHex(16);
        JsonObject session = new JsonObject();
        session.addProperty("session_token", token);
        session.addProperty("member_uuid", str(member, "uuid"));
        session.addProperty("type", call.param("type"));
        session.addProperty("device_token", call.param("device_token"));
        session.addProperty("created", now());
        state.getAsJsonArray("sessions").add(session);
        JsonObject answer = new JsonObject();
        answer.add("member", memberJson(member, token));
        answer.add("shop", state.get("shop"));
        return answer;
    }

    private JsonElement forgotPassword(Call call) {
        String email = call.param("email");
        state.getAsJsonArray("forgot_password_requests").add(email);
        if (memberByEmail(email) == null) throw new Refusal("No manager has the e-mail address " + email);
        JsonObject answer = new JsonObject();
        answer.addProperty("email", email);
        return answer;
    }

    private JsonElement signout(Call call) {
        if (!state.getAsJsonArray("sessions").remove(session(call.token()))) throw new Refusal("Invalid session token");
        return JsonNull.INSTANCE;
    }

    private JsonElement removeMemberSession(Call call) {
        List<JsonObject> ended = objects("sessions")
                .filter(s -> str(s, "device_token").equals(call.param("device_token"))).toList();
        if (ended.isEmpty()) throw new Refusal("No session for this device");
        ended.forEach(state.getAsJsonArray("sessions")::remove);
        JsonObject answer = new JsonObject();
        answer.addProperty("removed", ended.size());
        return answer;
    }

    // ----- Member calls -----

    private JsonElement dashboard(Call call) {
        JsonObject member = find("members", "uuid", str(session(call.token()), "member_uuid"));
        JsonObject answer = new JsonObject();
        answer.add("memberInfo", memberJson(member, null));
        answer.addProperty("orders_to_ship", objects("orders").filter(o -> o.get("status").getAsInt() == 4).count());
        answer.addProperty("payments_to_verify", objects("payments")
                .filter(p -> p.get("payment_method").getAsInt() == 1 && p.get("status").getAsInt() == 0).count());
        answer.addProperty("unread_messages", objects("chat_rooms").mapToInt(r -> r.get("total_admin_unread").getAsInt()).sum());
        return answer;
    }

    private JsonElement getMembers(Call call) {
        String search = call.param("search").toLowerCase();
        return page(objects("users").filter(u -> (str(u, "name") + "\n" + str(u, "lastname")).toLowerCase().contains(search)),
                call.param("page"));
    }

    private JsonElement generatePointQRCode(Call call) {
        int point;
        try {
            point = Integer.parseInt(call.param("point"));
        } catch (NumberFormatException e) {
            point = 0;
        }
        if (point <= 0) throw new Refusal("The point must be a positive number");
        String code;
        do {
            code = randomHex(5).toUpperCase();
        } while (find("point_sets", "code", code) != null);
        JsonObject set = new JsonObject();
        set.addProperty("id", state.getAsJsonArray("point_sets").size() + 1);
        set.addProperty("uuid", UUID.randomUUID().toString());
        set.addProperty("point", point);
        set.addProperty("code", code);
        set.addProperty("created", now());
        set.addProperty("used", "");
        set.add("image", storeImage(qrPng(code), "png"));
        state.getAsJsonArray("point_sets").add(set);
        return set;
    }

    private JsonElement getChatRoom(Call call) {
        long since = parseLong(call.param("lasttime_polling"), 0);
        return objects("chat_rooms").filter(r -> r.get("last_updated").getAsLong() > since)
                .sorted(Comparator.comparingLong((JsonObject r) -> r.get("last_updated").getAsLong()).reversed())
                .map(this::roomJson).collect(toArray());
    }

    private JsonElement getChatRoomByMember(Call call) {
        JsonObject user = find("users", "uuid", call.param("user_uuid"));
        if (user == null) throw new Refusal("Unknown member");
        JsonObject room = find("chat_rooms", "user_uuid", str(user, "uuid"));
        if (room == null) {
            room = new JsonObject();
            room.addProperty("_id", newId());
            room.addProperty("user_uuid", str(user, "uuid"));
            room.addProperty("room", str(state.getAsJsonObject("shop"), "uuid") + "_" + str(user, "uuid"));
            room.addProperty("last_message", "");
            room.addProperty("total_user_unread", 0);
            room.addProperty("total_admin_unread", 0);
            room.addProperty("last_updated", System.currentTimeMillis());
            state.getAsJsonArray("chat_rooms").add(room);
        }
        return roomJson(room);
    }

    private JsonElement addStock(Call call) {
        JsonObject product = find("products", "code", call.param("code"));
        if (product == null) throw new Refusal("Unknown product code " + call.param("code"));
        int quantity = (int) parseLong(call.param("quantity"), 0);
        if (quantity <= 0) throw new Refusal("The quantity must be a positive number");
        product.addProperty("stock", product.get("stock").getAsInt() + quantity);
        JsonObject answer = new JsonObject();
        answer.addProperty("code", str(product, "code"));
        answer.addProperty("stock", product.get("stock").getAsInt());
        return answer;
    }

    private JsonElement uploadChatImage(Call call) {
        byte[] bytes = multipartField(call.headers().getFirst("Content-Type"), call.body(), "image");
        if (bytes == null || bytes.length == 0) throw new Refusal("No image was sent");
        return storeImage(bytes, "jpg");
    }

    private JsonElement deleteImage(Call call) {
        String fileName = call.param("filename");
        if (imageOf(fileName) == null) throw new Refusal("Unknown image " + fileName);
        images.remove(fileName.substring(0, fileName.lastIndexOf('_')));
        return JsonNull.INSTANCE;
    }

    private JsonElement getOrders(Call call) {
        return page(objects("orders").sorted(newestFirst()).map(this::orderJson), call.param("page"));
    }

    private JsonElement getPayments(Call call) {
        return page(objects("payments").sorted(newestFirst()).map(this::paymentJson), call.param("page"));
    }

    private JsonElement orderDetail(Call call) {
        JsonObject order = order(call);
        JsonObject payment = objects("payments").filter(p -> str(p, "order_id").equals(str(order, "id")))
                .sorted(newestFirst()).findFirst().orElse(null);
        JsonObject bank = payment == null || payment.get("payment_method").getAsInt() != 1 ? null
                : find("banks", "id", str(payment, "shopping_bank"));
        JsonObject answer = new JsonObject();
        answer.add("order", orderJson(order));
        answer.add("items", order.getAsJsonArray("items").asList().stream()
                .map(item -> itemJson(order, item.getAsJsonObject())).collect(toArray()));
        answer.add("payment", payment == null ? JsonNull.INSTANCE : paymentJson(payment));
        answer.add("shopping_bank", bank == null ? JsonNull.INSTANCE : bank);
        answer.add("user", find("users", "id", str(order, "user")));
        return answer;
    }

    private JsonElement deleteOrder(Call call) {
        setStatus(order(call), 7);
        return orderDetail(call);
    }

    private JsonElement saveShippingInfo(Call call) {
        JsonObject order = order(call);
        order.addProperty("tracking_code", call.param("tracking_code"));
        order.addProperty("shipping_message", call.param("shipping_message"));
        setStatus(order, order.get("status").getAsInt() == 4 ? 5 : order.get("status").getAsInt());
        return orderDetail(call);
    }

    private JsonElement decidePayment(Call call, int paymentStatus, int orderStatus) {
        JsonObject order = order(call);
        JsonObject payment = find("payments", "uuid", call.param("payment_uuid"));
        if (payment == null || !str(payment, "order_id").equals(str(order, "id"))) throw new Refusal("Unknown payment");
        if (payment.get("status").getAsInt() != 0) throw new Refusal("This payment is not awaiting verification");
        payment.addProperty("status", paymentStatus);
        payment.addProperty("updated", now());
        setStatus(order, orderStatus);
        return orderDetail(call);
    }

    // ----- JSON answers -----

    private JsonObject memberJson(JsonObject member, String token) {
        JsonObject json = member.deepCopy();
        json.remove("password_hash");
        if (token != null) {
            JsonObject session = new JsonObject();
            session.addProperty("session_token", token);
            json.add("session", session);
        }
        return json;
    }

    JsonObject roomJson(JsonObject room) {
        JsonObject json = room.deepCopy();
        json.add("user", find("users", "uuid", str(room, "user_uuid")));
        return json;
    }

    private JsonObject orderJson(JsonObject order) {
        JsonObject json = order.deepCopy();
        json.remove("items");
        JsonObject user = find("users", "id", str(order, "user"));
        json.addProperty("user_name", str(user, "name"));
        json.addProperty("user_lastname", str(user, "lastname"));
        double total = 0;
        int quantity = 0;
        int weight = 0;
        for (JsonElement element : order.getAsJsonArray("items")) {
            JsonObject item = itemJson(order, element.getAsJsonObject());
            int q = item.get("quantity").getAsInt();
            total += item.get("price").getAsDouble() * q;
            quantity += q;
            weight += item.get("weight").getAsInt() * q;
        }
        json.addProperty("total_price", Math.round(total * 100) / 100.0);
        json.addProperty("total_quantity", quantity);
        json.addProperty("total_weight", weight);
        return json;
    }

    private JsonObject itemJson(JsonObject order, JsonObject item) {
        JsonObject product = find("products", "id", str(item, "product_id"));
        JsonObject json = new JsonObject();
        json.add("order_item_id", item.get("id"));
        json.add("order", order.get("id"));
        json.add("product_id", product.get("id"));
        json.add("code", product.get("code"));
        json.add("name", product.get("name"));
        json.add("detail", product.get("detail"));
        json.add("price", item.get("price"));
        json.add("quantity", item.get("quantity"));
        json.add("weight", product.get("weight"));
        return json;
    }

    private JsonObject paymentJson(JsonObject payment) {
        JsonObject order = find("orders", "id", str(payment, "order_id"));
        JsonObject json = payment.deepCopy();
        json.add("order_uuid", order.get("uuid"));
        json.add("order_number", order.get("order_number"));
        json.add("user", order.get("user"));
        return json;
    }

    // ----- State helpers -----

    String apiKey() {
        return str(state.getAsJsonObject("shop"), "api_key");
    }

    private JsonObject memberByEmail(String email) {
        return objects("members").filter(m -> str(m, "email").equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    JsonObject session(String token) {
        return find("sessions", "session_token", token);
    }

    Stream<JsonObject> objects(String array) {
        return state.getAsJsonArray(array).asList().stream().map(JsonElement::getAsJsonObject);
    }

    JsonObject find(String array, String key, String value) {
        return objects(array).filter(o -> str(o, key).equals(value)).findFirst().orElse(null);
    }

    static String str(JsonObject object, String key) {
        JsonElement value = object == null ? null : object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    static long parseLong(String text, long fallback) {
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A new id shaped like the chat database's: 24 hex digits. */
    String newId() {
        return randomHex(12);
    }

    private String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder hex = new StringBuilder();
        for (byte b : data) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static String now() {
        return LocalDateTime.now().format(DATE_TIME);
    }

    private JsonObject order(Call call) {
        JsonObject order = find("orders", "uuid", call.param("order_uuid"));
        if (order == null) throw new Refusal("Unknown order");
        return order;
    }

    private static void setStatus(JsonObject order, int status) {
        order.addProperty("status", status);
        order.addProperty("updated", now());
    }

    private static Comparator<JsonObject> newestFirst() {
        return Comparator.comparingInt((JsonObject o) -> o.get("id").getAsInt()).reversed();
    }

    private static JsonArray page(Stream<JsonObject> all, String pageParam) {
        long page = Math.max(1, parseLong(pageParam, 1));
        return all.skip((page - 1) * PAGE_SIZE).limit(PAGE_SIZE).collect(toArray());
    }

    private static <T extends JsonElement> Collector<T, ?, JsonArray> toArray() {
        return Collectors.collectingAndThen(Collectors.toList(), list -> {
            JsonArray array = new JsonArray();
            list.forEach(array::add);
            return array;
        });
    }

    // ----- Images -----

    private String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Keeps the bytes under a new id and answers their URLs in four sizes (the same bytes each). */
    private JsonObject storeImage(byte[] bytes, String ext) {
        String id = randomHex(16);
        images.put(id, new Image(bytes, ext));
        JsonObject urls = new JsonObject();
        String[] sizes = {"s", "m", "l", "o"};
        for (int i = 0; i < sizes.length; i++) {
            urls.addProperty(sizes[i], baseUrl() + "/image/" + id + "_" + i + "." + ext);
        }
        return urls;
    }

    private Image imageOf(String fileName) {
        int underscore = fileName.lastIndexOf('_');
        if (underscore < 0 || !fileName.matches(".*_[0-3]\\.\\w+")) return null;
        Image image = images.get(fileName.substring(0, underscore));
        return image != null && fileName.endsWith("." + image.ext()) ? image : null;
    }

    private static byte[] qrPng(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            return png.toByteArray();
        } catch (WriterException | IOException e) {
            throw new IllegalStateException("Cannot make the QR image of " + text, e);
        }
    }

    /** The content of one field of a multipart/form-data body, or null. */
    private static byte[] multipartField(String contentType, byte[] body, String field) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int part = indexOf(body, delimiter, 0);
        while (part >= 0) {
            int next = indexOf(body, delimiter, part + delimiter.length);
            int headersEnd = indexOf(body, blankLine, part);
            if (next < 0 || headersEnd < 0 || headersEnd > next) return null;
            String headers = new String(body, part, headersEnd - part, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"" + field + "\"")) {
                return Arrays.copyOfRange(body, headersEnd + blankLine.length, next - 2);
            }
            part = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private static Reader seedReader() throws IOException {
        if (Files.exists(SEED_FILE)) return Files.newBufferedReader(SEED_FILE);
        InputStream resource = ShopServer.class.getResourceAsStream("/seed.json");
        if (resource == null) throw new IOException("No seed.json in " + SEED_FILE.toAbsolutePath() + " nor on the classpath");
        return new InputStreamReader(resource, StandardCharsets.UTF_8);
    }

    private interface Endpoint {
        JsonElement answer(Call call);
    }

    private record Call(String token, Headers headers, Map<String, String> params, byte[] body) {
        String param(String name) {
            return params.getOrDefault(name, "");
        }
    }

    private record Image(byte[] bytes, String ext) {
    }

    /** A refused call: answered as status 0 with the message as {@code error.detail}. */
    private static final class Refusal extends RuntimeException {
        Refusal(String detail) {
            super(detail);
        }
    }
}
