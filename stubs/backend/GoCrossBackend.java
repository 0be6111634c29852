// Stand-in for the game's backend server (sign-in and payment), for the host example and tests.
// A plain in-memory HTTP server on 127.0.0.1 speaking the JSON API the SDK under
// com.lorvanor.sdk calls: users, linked accounts, JWT tokens, DAU events, products and orders.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class GoCrossBackend {
    private static final long ACCESS_TTL = 3600;              // seconds; the client refreshes at <= 60 s left
    private static final long REFRESH_TTL = 30L * 24 * 3600;  // the login token
    private static final List<String> LINK_TYPES = List.of("google", "line", "facebook");
    private static final String LINK_PREFIX = "/v1/auth/link/";

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecretKeySpec aesKey;
    private final IvParameterSpec aesIv;
    private final byte[] jwtSecret = new byte[32];
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<String> dauActions = new CopyOnWriteArrayList<>();

    // Server state, guarded by `this`.
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> identities = new HashMap<>();  // "type:credential" -> user id
    private final Map<String, Map<String, Object>> catalogue = new LinkedHashMap<>();  // by productID
    private final Map<String, JsonObject> orders = new HashMap<>();
    private final Set<String> usedPurchases = new HashSet<>();
    private String ageTypeURL = "";
    private long nextTokenId = 1;  // the "jti" claim; a logout revokes every id issued before it
    private long nextOrderId = 1;

    private volatile HttpServer server;
    private volatile ExecutorService executor;

    private static final class User {
        final String id = UUID.randomUUID().toString();
        final Map<String, String> linked = new LinkedHashMap<>();  // type -> credential
        int ageType;
        long revokedBelow;
    }

    /** Turned into an error response {"status":"error","code":code,"message":message}. */
    private static final class ApiError extends RuntimeException {
        final int status;
        final long code;

        ApiError(int status, long code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    /** aesKey: the app's key string; its first 32 bytes are the AES key, its first 16 the IV. */
    public GoCrossBackend(String aesKey) {
        byte[] key = aesKey.getBytes(StandardCharsets.UTF_8);
        if (key.length < 32) throw new IllegalArgumentException("AES key string needs at least 32 bytes");
        this.aesKey = new SecretKeySpec(key, 0, 32, "AES");
        this.aesIv = new IvParameterSpec(key, 0, 16);
        new SecureRandom().nextBytes(jwtSecret);
    }

    // ---- public API ----------------------------------------------------------------------

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public GoCrossBackend start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "GoCrossBackend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    /** "http://127.0.0.1:port", the SDK's API base URL. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Adds a play_store product to the catalogue (listed in the order added). */
    public synchronized void addProduct(String productID, String channelProductID, String name, String description) {
        Map<String, Object> p = obj("productID", productID, "channelProductID", channelProductID,
                "storeType", "play_store", "productName", name, "productDescription", description);
        catalogue.put(productID, p);
    }

    public synchronized void setAgeTypeURL(String url) {
        ageTypeURL = url == null ? "" : url;
    }

    /** Every request received so far, as "METHOD /path" (no query string). */
    public List<String> requests() {
        return List.copyOf(requests);
    }

    /** Every DAU event accepted so far, as "action userId". */
    public List<String> dauActions() {
        return List.copyOf(dauActions);
    }

    /** Encrypts like the client's AESCrypt (e.g. a guest "guid.seconds"), for tests calling the API directly. */
    public String encrypt(String plain) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, aesKey, aesIv);
            return Base64.getMimeEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP plumbing -------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            requests.add(method + " " + path);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status = 200;
            Object out;
            try {
                synchronized (this) {
                    out = route(method, path, ex, body);
                }
            } catch (ApiError e) {
                status = e.status;
                out = obj("status", "error", "code", e.code, "message", e.getMessage());
            } catch (RuntimeException e) {
                status = 500;
                out = obj("status", "error", "code", 500, "message", String.valueOf(e));
            }
            byte[] bytes = gson.toJson(out).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        } finally {
            ex.close();
        }
    }

    private Object route(String method, String path, HttpExchange ex, String body) {
        switch (method + " " + path) {
            case "POST /v1/auth/apk_signature": return Map.of();
            case "GET /v1/auth/config":
                return obj("loginType", List.of("guest", "google", "line"), "ageTypeURL", ageTypeURL);
            case "POST /v1/auth/login/guest": return login("guest", decryptStamped(field(json(body), "guid")));
            case "POST /v1/auth/login/google": return login("google", field(json(body), "idToken"));
            case "POST /v1/auth/login/line": return login("line", field(json(body), "accessToken"));
            case "POST /v1/auth/token/refresh": return token(authorize(ex, "refresh"), "access", ACCESS_TTL);
            case "POST /v1/auth/logout": authorize(ex, "access").revokedBelow = nextTokenId; return Map.of();
            case "GET /v1/auth/linked": return new ArrayList<>(authorize(ex, "access").linked.keySet());
            case "GET /v1/auth/user": {
                User u = authorize(ex, "access");
                String region = ex.getRequestHeaders().getFirst("Region");
                return obj("uuid", u.id, "region", region == null ? "" : region, "ageType", u.ageType);
            }
            case "PUT /v1/auth/user": {
                User u = authorize(ex, "access");
                JsonElement age = json(body).get("age_type");
                if (age == null || !age.isJsonPrimitive() || !age.getAsJsonPrimitive().isNumber())
                    throw badRequest("age_type must be a number");
                u.ageType = age.getAsInt();
                return Map.of();
            }
            case "POST /v1/auth/dau": return dau(json(body));
            case "GET /v1/payment/product/play_store": return products(ex.getRequestURI().getQuery());
            case "POST /v1/payment/orders/gwallet": return createOrder(authorize(ex, "access"), json(body));
            case "POST /v1/payment/verify/gwallet": authorize(ex, "access"); return verify(json(body));
            default:
                String type = path.startsWith(LINK_PREFIX) ? path.substring(LINK_PREFIX.length()) : "";
                if (LINK_TYPES.contains(type) && method.equals("POST")) return link(authorize(ex, "access"), type, json(body));
                if (LINK_TYPES.contains(type) && method.equals("DELETE")) return unlink(authorize(ex, "access"), type);
                throw new ApiError(404, 404, "not found");
        }
    }

    // ---- auth ----------------------------------------------------------------------------

    /** Finds or creates the user owning this identity and returns a refresh token for them. */
    private Object login(String type, String credential) {
        User u = users.get(identities.getOrDefault(type + ":" + credential, ""));
        if (u == null) {
            u = new User();
            users.put(u.id, u);
            identities.put(type + ":" + credential, u.id);
            if (!type.equals("guest")) u.linked.put(type, credential);
        }
        return token(u, "refresh", REFRESH_TTL);
    }

    private Object link(User u, String type, JsonObject body) {
        String credential = field(body, body.has("idToken") ? "idToken" : "accessToken");
        String owner = identities.get(type + ":" + credential);
        if (owner != null && !owner.equals(u.id)) throw new ApiError(400, 1002, "account already linked");
        String old = u.linked.put(type, credential);
        if (old != null) identities.remove(type + ":" + old);
        identities.put(type + ":" + credential, u.id);
        return Map.of();
    }

    private Object unlink(User u, String type) {
        String credential = u.linked.remove(type);
        if (credential == null) throw new ApiError(400, 1003, "not linked");
        identities.remove(type + ":" + credential);
        return Map.of();
    }

    private Object dau(JsonObject body) {
        String action = field(body, "action");
        String userId = decryptStamped(field(body, "uuid"));
        if (!users.containsKey(userId)) throw badRequest("unknown user");
        dauActions.add(action + " " + userId);
        return Map.of();
    }

    private Object token(User u, String typ, long ttl) {
        long now = System.currentTimeMillis() / 1000;
        String header = b64(gson.toJson(obj("alg", "HS256", "typ", "JWT")).getBytes(StandardCharsets.UTF_8));
        String payload = b64(gson.toJson(obj("sub", u.id, "typ", typ, "iat", now, "exp", now + ttl,
                "jti", String.valueOf(nextTokenId++))).getBytes(StandardCharsets.UTF_8));
        String jwt = header + "." + payload + "." + b64(hmac(header + "." + payload));
        return obj("accessToken", jwt, "tokenType", "Bearer", "expiresIn", ttl);
    }

    /** Checks the "Bearer <jwt>" Authorization header: signature, type, expiry, revocation. */
    private User authorize(HttpExchange ex, String typ) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Bearer ", 0, 7)) throw unauthorized("missing token");
        JsonObject claims;
        try {
            String[] parts = auth.substring(7).trim().split("\\.");
            if (parts.length != 3 || !MessageDigest.isEqual(hmac(parts[0] + "." + parts[1]),
                    Base64.getUrlDecoder().decode(parts[2]))) throw unauthorized("invalid token");
            claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]),
                    StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (ApiError e) {
            throw e;
        } catch (RuntimeException e) {
            throw unauthorized("invalid token");
        }
        if (!typ.equals(claims.get("typ").getAsString())) throw unauthorized("wrong token type");
        if (claims.get("exp").getAsLong() <= System.currentTimeMillis() / 1000) throw unauthorized("token expired");
        User u = users.get(claims.get("sub").getAsString());
        if (u == null || Long.parseLong(claims.get("jti").getAsString()) < u.revokedBelow)
            throw unauthorized("token revoked");
        return u;
    }

    // ---- payment -------------------------------------------------------------------------

    private Object products(String query) {
        Set<String> ids = new HashSet<>();
        for (String param : query == null ? new String[0] : query.split("&"))
            if (param.startsWith("ids=")) ids.addAll(List.of(param.substring(4).split(",")));
        return catalogue.values().stream().filter(p -> ids.contains((String) p.get("productID"))).toList();
    }

    private Object createOrder(User u, JsonObject order) {
        JsonElement items = order.get("products");
        if (items == null || !items.isJsonArray() || items.getAsJsonArray().isEmpty()) throw badRequest("no products");
        for (JsonElement item : (JsonArray) items) {
            if (!item.isJsonObject() || !catalogue.containsKey(field(item.getAsJsonObject(), "productID")))
                throw new ApiError(400, 1005, "unknown product");
        }
        String orderID = "order-" + nextOrderId++;
        order.addProperty("userID", u.id);
        orders.put(orderID, order);
        return obj("orderID", orderID);
    }

    private Object verify(JsonObject body) {
        field(body, "channelProductID");
        String purchase = field(body, "purchaseData");
        if (!usedPurchases.add(purchase)) throw new ApiError(400, 1004, "duplicate receipt");
        return obj("receiptData", "receipt-" + purchase);
    }

    // ---- helpers -------------------------------------------------------------------------

    /** Decrypts a client "value.unixSeconds" string and returns value. */
    private String decryptStamped(String encrypted) {
        String plain;
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, aesKey, aesIv);
            plain = new String(c.doFinal(Base64.getMimeDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw badRequest("cannot decrypt");
        }
        int dot = plain.lastIndexOf('.');
        if (dot <= 0 || !plain.substring(dot + 1).matches("\\d+")) throw badRequest("malformed encrypted value");
        return plain.substring(0, dot);
    }

    private byte[] hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(jwtSecret, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static JsonObject json(String body) {
        try {
            JsonElement e = JsonParser.parseString(body);
            if (e.isJsonObject()) return e.getAsJsonObject();
        } catch (RuntimeException ignored) {
            // reported below
        }
        throw badRequest("body must be a JSON object");
    }

    /** A required non-empty string field. */
    private static String field(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || !e.isJsonPrimitive() || e.getAsString().isEmpty()) throw badRequest("missing " + name);
        return e.getAsString();
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static ApiError badRequest(String message) {
        return new ApiError(400, 400, message);
    }

    private static ApiError unauthorized(String message) {
        return new ApiError(401, 401, message);
    }
}
