// Stands in for the app's own server (MivatecApi, paths /api/v1/...) and for the client-update
// host (ClientUpdates.kt), on 127.0.0.1 only. This file: the HTTP server, routing, accounts and
// sessions, the account centre (collectors, binding codes, bindings, AI settings), the about
// easter egg and the update check. State lives in memory, seeded from stubs/data.
package com.mivatec.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer {
    static final long DELETION_GRACE_SECONDS = 7 * 86_400L;
    static final long CODE_LIFETIME_SECONDS = 600L;
    private static final int HASH_ITERATIONS = 10_000;
    private static final int MAX_BODY = 26 * 1024 * 1024;
    private static final String CODE_ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";

    /** An error reply: {code, message} with the given status. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;
        ApiError(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    static final class Resp {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        Resp(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        Resp header(String name, String value) { headers.put(name, value); return this; }
    }

    static final class Req {
        String method;
        String path;
        String[] segs = new String[0];
        final Map<String, String> query = new HashMap<>();
        final Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];

        /** True when the method matches and the segments after /api/v1 match the pattern ("*" is any one segment). */
        boolean is(String m, String... pattern) {
            if (!method.equals(m) || segs.length != pattern.length) return false;
            for (int i = 0; i < pattern.length; i++) if (!pattern[i].equals("*") && !pattern[i].equals(segs[i])) return false;
            return true;
        }

        String seg(int index) { return segs[index]; }

        String header(String name) { return headers.get(name.toLowerCase(Locale.ROOT)); }

        JSONObject json() {
            try {
                return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new ApiError(400, "BAD_REQUEST", "请求格式不正确");
            }
        }
    }

    static final class Session {
        final String token;
        final String csrf;
        final String accountId;
        Session(String token, String csrf, String accountId) { this.token = token; this.csrf = csrf; this.accountId = accountId; }
    }

    static final class Account {
        final String id = UUID.randomUUID().toString();
        final String identifier;
        String passwordHash;
        final long createdAt = now();
        Long deletionDue;
        boolean aiEnabled;
        long seq;
        final LinkedHashMap<String, Library.Item> items = new LinkedHashMap<>();
        final Map<String, String> requests = new HashMap<>();
        final List<JSONObject> bindings = new ArrayList<>();
        final Map<String, JSONObject> codes = new LinkedHashMap<>();
        Account(String identifier) { this.identifier = identifier; }
    }

    final Path data;
    final SecureRandom random = new SecureRandom();
    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Assets assets = new Assets();
    final Library library;
    final JSONObject seed;
    private final JSONObject releases;
    private JSONObject easterEgg;
    private final HttpServer http;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    String origin;

    private StubServer(int port, Path data) throws Exception {
        this.data = data;
        this.seed = new JSONObject(Files.readString(data.resolve("seed.json"), StandardCharsets.UTF_8));
        this.releases = new JSONObject(Files.readString(data.resolve("releases.json"), StandardCharsets.UTF_8));
        this.easterEgg = aboutVideo();
        this.library = new Library(this);
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    /** Starts the server on 127.0.0.1; port 0 takes any free port. */
    public static StubServer start(int port, Path dataDir) throws Exception {
        // Images are scaled off screen; no display is needed.
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        StubServer server = new StubServer(port, dataDir);
        server.http.start();
        server.origin = "http://127.0.0.1:" + server.port();
        return server;
    }

    public int port() { return http.getAddress().getPort(); }

    public String origin() { return origin; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/data");
        StubServer server = start(port, data);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(server.origin());
        Thread.currentThread().join();
    }

    static long now() { return System.currentTimeMillis() / 1000L; }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange exchange) throws IOException {
        Resp resp;
        try {
            Req req = read(exchange);
            synchronized (this) { resp = route(req); }
        } catch (ApiError e) {
            resp = error(e.status, e.code, e.getMessage());
        } catch (JSONException | IllegalArgumentException e) {
            resp = error(400, "BAD_REQUEST", "请求格式不正确");
        } catch (Exception e) {
            e.printStackTrace();
            resp = error(500, "INTERNAL", "服务暂时不可用");
        }
        try {
            resp.headers.forEach((name, value) -> exchange.getResponseHeaders().add(name, value));
            if (resp.type != null) exchange.getResponseHeaders().set("Content-Type", resp.type);
            boolean empty = resp.body.length == 0 || exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(resp.status, empty ? -1 : resp.body.length);
            if (!empty) try (OutputStream out = exchange.getResponseBody()) { out.write(resp.body); }
        } finally {
            exchange.close();
        }
    }

    private static Req read(HttpExchange exchange) throws IOException {
        Req req = new Req();
        req.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        exchange.getRequestHeaders().forEach((name, values) -> req.headers.put(name.toLowerCase(Locale.ROOT), values.get(0)));
        // The JVM's HttpURLConnection refuses PATCH, so a POST may carry the method in this header.
        String override = req.header("X-HTTP-Method-Override");
        if (req.method.equals("POST") && override != null) req.method = override.toUpperCase(Locale.ROOT);
        req.path = exchange.getRequestURI().getRawPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                req.query.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (req.path.startsWith("/api/v1/")) {
            String[] raw = req.path.substring("/api/v1/".length()).split("/", -1);
            req.segs = new String[raw.length];
            for (int i = 0; i < raw.length; i++) req.segs[i] = URLDecoder.decode(raw[i], StandardCharsets.UTF_8);
        }
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                if (out.size() > MAX_BODY) throw new ApiError(413, "TOO_LARGE", "请求内容过大");
            }
            req.body = out.toByteArray();
        }
        return req;
    }

    static Resp json(int status, Object value) {
        return new Resp(status, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Resp ok(Object value) { return json(200, value); }

    static Resp error(int status, String code, String message) {
        try {
            return json(status, new JSONObject().put("code", code).put("message", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static ApiError notFound() { return new ApiError(404, "NOT_FOUND", "内容不存在或已删除"); }

    // ---- routing ----

    private Resp route(Req r) throws Exception {
        if (r.path.startsWith("/pages/") && r.method.equals("GET")) return page(r.path.substring("/pages/".length()));
        if (r.path.equals("/stub/bindings/consume") && r.method.equals("POST")) return consumeCode(r.json());
        if (r.path.equals("/stub/easter-egg") && r.method.equals("POST")) return setEasterEgg(r.json());
        if (r.path.equals("/stub/voice-conversion") && r.method.equals("POST")) return failVoice(r.json());
        if (!r.path.startsWith("/api/v1/")) throw notFound();
        if (r.is("POST", "auth", "register")) return register(r.json());
        if (r.is("POST", "auth", "login")) return login(r.json());
        if (r.is("GET", "client-updates", "*")) return updates(r);
        if (r.is("POST", "auth", "logout")) return logout(r);
        if (r.is("POST", "me", "deletion", "cancel")) return cancelDeletion(account(r, true));
        if (r.is("GET", "me", "deletion")) return deletionStatus(account(r, true));
        Account a = account(r, false);
        if (r.is("GET", "me")) return ok(me(a));
        if (r.is("POST", "auth", "logout-all")) { dropSessions(a); return ok(new JSONObject()); }
        if (r.is("POST", "auth", "password")) return changePassword(a, r.json());
        if (r.is("POST", "me", "deletion")) return requestDeletion(a, r.json());
        if (r.is("GET", "collector-endpoints")) return ok(seed.getJSONArray("collectors"));
        if (r.is("GET", "bindings")) return ok(new JSONArray(a.bindings));
        if (r.is("POST", "binding-codes")) return createCode(a, r.json());
        if (r.is("GET", "binding-codes", "*")) return ok(code(a, r.seg(1)));
        if (r.is("DELETE", "bindings", "*")) return disconnect(a, r.seg(1));
        if (r.is("GET", "ai", "settings")) return ok(new JSONObject().put("enabled", a.aiEnabled));
        if (r.is("PUT", "ai", "settings") || r.is("POST", "ai", "settings")) return aiSettings(a, r);
        if (r.is("GET", "easter-eggs", "about-mivatec")) return ok(easterEgg);
        Resp resp = library.route(r, a);
        if (resp == null) throw notFound();
        return resp;
    }

    private Resp page(String relative) throws Exception {
        byte[] bytes = pageBytes(URLDecoder.decode(relative, StandardCharsets.UTF_8));
        if (bytes == null) throw notFound();
        String type = Assets.mimeFor(relative);
        return new Resp(200, type.startsWith("text/") ? type + "; charset=utf-8" : type, bytes);
    }

    /** A file under stubs/data/pages, or null; paths leaving that folder are refused. */
    byte[] pageBytes(String relative) throws IOException {
        Path root = data.resolve("pages").toAbsolutePath().normalize();
        Path file = root.resolve(relative).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) return null;
        return Files.readAllBytes(file);
    }

    // ---- accounts and sessions ----

    private Account account(Req r, boolean allowPending) {
        Session session = session(r);
        Account a = session == null ? null : accounts.get(session.accountId);
        if (a != null && a.deletionDue != null && a.deletionDue <= now()) { purge(a); a = null; }
        if (a == null) throw new ApiError(401, "UNAUTHENTICATED", "登录已过期，请重新登录");
        if (!r.method.equals("GET") && !r.method.equals("HEAD") && !session.csrf.equals(r.header("X-CSRF-Token"))) {
            throw new ApiError(403, "CSRF_FAILED", "请求校验失败，请重新登录");
        }
        if (a.deletionDue != null && !allowPending) throw new ApiError(403, "ACCOUNT_PENDING_DELETION", "账户正在注销冷静期");
        return a;
    }

    private Session session(Req r) {
        String cookie = r.header("Cookie");
        if (cookie == null) return null;
        for (String part : cookie.split(";")) {
            String pair = part.trim();
            if (pair.startsWith("mivatec_session=")) return sessions.get(pair.substring("mivatec_session=".length()));
        }
        return null;
    }

    private Resp issueSession(Account a, String purpose) throws Exception {
        Session session = new Session(hex(32), hex(24), a.id);
        sessions.put(session.token, session);
        return ok(new JSONObject().put("csrf_token", session.csrf).put("purpose", purpose).put("identifier", a.identifier))
            .header("Set-Cookie", "mivatec_session=" + session.token + "; Path=/; HttpOnly; SameSite=Lax");
    }

    private Resp register(JSONObject body) throws Exception {
        String identifier = body.optString("identifier").trim();
        String password = body.optString("password");
        if (identifier.length() < 3 || identifier.length() > 254) throw new ApiError(400, "INVALID_IDENTIFIER", "请输入有效的账户");
        checkPassword(password);
        if (find(identifier) != null) throw new ApiError(409, "ACCOUNT_EXISTS", "这个账户已经注册，请直接登录");
        Account a = new Account(identifier);
        a.passwordHash = hash(password);
        accounts.put(a.id, a);
        library.seed(a);
        return issueSession(a, "normal");
    }

    private Resp login(JSONObject body) throws Exception {
        Account a = find(body.optString("identifier").trim());
        if (a != null && a.deletionDue != null && a.deletionDue <= now()) { purge(a); a = null; }
        if (a == null || !verify(body.optString("password"), a.passwordHash)) {
            throw new ApiError(401, "LOGIN_FAILED", "账户或密码不正确");
        }
        // A pending account may sign in only to cancel its deletion.
        return issueSession(a, a.deletionDue != null ? "cancel_deletion" : "normal");
    }

    private Resp logout(Req r) {
        Session session = session(r);
        if (session == null) throw new ApiError(401, "UNAUTHENTICATED", "登录已过期，请重新登录");
        if (!session.csrf.equals(r.header("X-CSRF-Token"))) throw new ApiError(403, "CSRF_FAILED", "请求校验失败，请重新登录");
        sessions.remove(session.token);
        return ok(new JSONObject());
    }

    private JSONObject me(Account a) throws Exception {
        return new JSONObject().put("id", a.id).put("identifier", a.identifier)
            .put("verification_status", "unverified").put("created_at", a.createdAt);
    }

    private Resp changePassword(Account a, JSONObject body) throws Exception {
        if (!verify(body.optString("password"), a.passwordHash)) throw new ApiError(401, "REAUTH_FAILED", "当前密码不正确");
        String next = body.optString("new_password");
        checkPassword(next);
        a.passwordHash = hash(next);
        dropSessions(a);
        return ok(new JSONObject());
    }

    private Resp requestDeletion(Account a, JSONObject body) throws Exception {
        if (!verify(body.optString("password"), a.passwordHash)) throw new ApiError(401, "REAUTH_FAILED", "密码不正确");
        a.deletionDue = now() + DELETION_GRACE_SECONDS;
        dropSessions(a);
        return ok(new JSONObject().put("deletion_due_at", a.deletionDue));
    }

    private Resp deletionStatus(Account a) throws Exception {
        JSONObject out = new JSONObject().put("state", a.deletionDue == null ? "none" : "pending");
        if (a.deletionDue != null) out.put("deletion_due_at", a.deletionDue.longValue());
        return ok(out);
    }

    private Resp cancelDeletion(Account a) throws Exception {
        if (a.deletionDue == null) throw new ApiError(409, "NOT_PENDING", "账户没有待处理的注销申请");
        a.deletionDue = null;
        // The cancelling session is replaced by a fresh one.
        dropSessions(a);
        return issueSession(a, "normal");
    }

    private void dropSessions(Account a) {
        sessions.values().removeIf(session -> session.accountId.equals(a.id));
    }

    private void purge(Account a) {
        dropSessions(a);
        accounts.remove(a.id);
        assets.removeOwner(a.id);
    }

    private Account find(String identifier) {
        for (Account a : accounts.values()) if (a.identifier.equalsIgnoreCase(identifier)) return a;
        return null;
    }

    private static void checkPassword(String password) {
        int length = password.codePointCount(0, password.length());
        if (length < 15 || length > 128) throw new ApiError(400, "WEAK_PASSWORD", "密码需为 15～128 个字符");
    }

    private String hash(String password) throws Exception {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        return "pbkdf2-sha256$" + HASH_ITERATIONS + "$" + toHex(salt) + "$" + toHex(pbkdf2(password, salt, HASH_ITERATIONS));
    }

    private static boolean verify(String password, String stored) throws Exception {
        String[] parts = stored.split("\\$");
        byte[] expected = fromHex(parts[3]);
        return MessageDigest.isEqual(expected, pbkdf2(password, fromHex(parts[2]), Integer.parseInt(parts[1])));
    }

    private static byte[] pbkdf2(String password, byte[] salt, int iterations) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
    }

    String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return toHex(value);
    }

    static String toHex(byte[] value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02x", b));
        return out.toString();
    }

    private static byte[] fromHex(String value) {
        byte[] out = new byte[value.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(value.substring(i * 2, i * 2 + 2), 16);
        return out;
    }

    // ---- account centre ----

    private Resp createCode(Account a, JSONObject body) throws Exception {
        JSONObject collector = collector(body.optString("endpoint_id"));
        if (collector == null) throw new ApiError(404, "NOT_FOUND", "没有这个小助手");
        // A new code replaces any code still pending for the same helper.
        for (JSONObject old : a.codes.values()) {
            if (old.getString("endpoint_id").equals(collector.getString("id")) && status(old).equals("pending")) old.put("status", "cancelled");
        }
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < 8; i++) value.append(CODE_ALPHABET.charAt(random.nextInt(CODE_ALPHABET.length())));
        JSONObject code = new JSONObject().put("id", UUID.randomUUID().toString()).put("code", value.toString())
            .put("endpoint_id", collector.getString("id")).put("expires_at", now() + CODE_LIFETIME_SECONDS).put("status", "pending");
        a.codes.put(code.getString("id"), code);
        return json(201, code);
    }

    private JSONObject code(Account a, String id) throws Exception {
        JSONObject code = a.codes.get(id);
        if (code == null) throw notFound();
        status(code);
        return code;
    }

    /** The code's status, turning a pending code past its expiry into expired. */
    private static String status(JSONObject code) throws Exception {
        if (code.getString("status").equals("pending") && now() >= code.getLong("expires_at")) code.put("status", "expired");
        return code.getString("status");
    }

    private JSONObject collector(String id) throws Exception {
        JSONArray collectors = seed.getJSONArray("collectors");
        for (int i = 0; i < collectors.length(); i++) {
            if (collectors.getJSONObject(i).getString("id").equals(id)) return collectors.getJSONObject(i);
        }
        return null;
    }

    /**
     * Stub only: POST /stub/bindings/consume {code, identity?} plays the helper receiving a code.
     * The identity (default: one per code) is the helper-side user; an identity already bound to
     * another account leaves the code in conflict.
     */
    private Resp consumeCode(JSONObject body) throws Exception {
        String value = body.optString("code").trim().toUpperCase(Locale.ROOT);
        for (Account a : accounts.values()) {
            for (JSONObject code : a.codes.values()) {
                if (!code.getString("code").equals(value)) continue;
                if (!status(code).equals("pending")) return json(409, new JSONObject().put("status", code.getString("status")));
                String identity = body.optString("identity", "helper-" + code.getString("id"));
                String endpoint = code.getString("endpoint_id");
                for (Account other : accounts.values()) {
                    if (other == a) continue;
                    for (JSONObject binding : other.bindings) {
                        if (binding.optString("identity").equals(identity) && binding.optString("endpoint_id").equals(endpoint)
                                && !binding.optString("status").equals("disconnected")) {
                            code.put("status", "conflict");
                            return json(409, new JSONObject().put("status", "conflict"));
                        }
                    }
                }
                JSONObject binding = null;
                for (JSONObject existing : a.bindings) {
                    if (existing.optString("identity").equals(identity) && existing.optString("endpoint_id").equals(endpoint)) binding = existing;
                }
                if (binding == null) {
                    binding = new JSONObject().put("id", UUID.randomUUID().toString()).put("identity", identity).put("endpoint_id", endpoint);
                    a.bindings.add(binding);
                }
                binding.put("display_name", collector(endpoint).getString("display_name")).put("status", "active")
                    .put("sync_state", "recent").put("consent_state", "agreed").put("last_checked_at", now())
                    .put("consent_observed_at", now()).put("last_received_at", 0L);
                code.put("status", "consumed");
                return ok(new JSONObject().put("status", "consumed").put("binding_id", binding.getString("id")));
            }
        }
        throw new ApiError(404, "NOT_FOUND", "绑定码不存在");
    }

    private Resp disconnect(Account a, String id) throws Exception {
        for (JSONObject binding : a.bindings) {
            if (!binding.getString("id").equals(id)) continue;
            binding.put("status", "disconnected").put("sync_state", "disconnected");
            return ok(new JSONObject().put("id", id).put("status", "disconnected"));
        }
        throw notFound();
    }

    private Resp aiSettings(Account a, Req r) throws Exception {
        JSONObject body = r.json();
        if (!body.has("enabled")) throw new ApiError(400, "BAD_REQUEST", "请求格式不正确");
        boolean enabled = body.getBoolean("enabled");
        // The switch turns AI on only with the user's consent to external processing.
        if (enabled && r.method.equals("PUT") && !body.optBoolean("acknowledge_external_processing")) {
            throw new ApiError(400, "CONSENT_REQUIRED", "开启前需要同意外部处理说明");
        }
        a.aiEnabled = enabled;
        return ok(new JSONObject().put("enabled", a.aiEnabled));
    }

    /** Stub only: POST /stub/easter-egg {state: "ready"|"unavailable"} switches the about video. */
    private Resp setEasterEgg(JSONObject body) throws Exception {
        JSONObject next = aboutVideo();
        if (body.optString("state").equals("unavailable")) next = new JSONObject().put("state", "unavailable");
        easterEgg = next;
        return ok(easterEgg);
    }

    /**
     * Stub only: POST /stub/voice-conversion {identifier} makes the account's voice items that
     * have no playable copy yet read as a failed conversion, which the retry call clears.
     */
    private Resp failVoice(JSONObject body) throws Exception {
        Account a = find(body.optString("identifier").trim());
        if (a == null) throw notFound();
        for (Library.Item it : a.items.values()) if (it.kind.equals("voice") && it.playback == null) it.voiceState = "failed";
        return ok(new JSONObject().put("state", "failed"));
    }

    private JSONObject aboutVideo() throws Exception {
        JSONObject value = new JSONObject(Files.readString(data.resolve("easter-egg.json"), StandardCharsets.UTF_8));
        value.remove("_about");
        return value;
    }

    // ---- client updates ----

    /** GET /api/v1/client-updates/{platform}?channel=..&current_build=N against releases.json. */
    private Resp updates(Req r) throws Exception {
        String platform = r.seg(1);
        String channel = r.query.getOrDefault("channel", "");
        long build;
        try { build = Long.parseLong(r.query.getOrDefault("current_build", "")); } catch (NumberFormatException e) { build = 0; }
        if (!channel.matches("[a-z0-9-]{1,32}") || build < 1 || build > Integer.MAX_VALUE) {
            throw new ApiError(400, "BAD_REQUEST", "channel 或 current_build 不正确");
        }
        JSONObject latest = null;
        JSONArray list = releases.getJSONArray("releases");
        for (int i = 0; i < list.length(); i++) {
            JSONObject release = list.getJSONObject(i);
            if (!release.getString("platform").equals(platform) || !release.getString("channel").equals(channel)) continue;
            if (latest == null || release.getLong("build") > latest.getLong("build")) latest = release;
        }
        JSONObject out = new JSONObject().put("platform", platform).put("channel", channel).put("current_build", build);
        if (latest == null) return ok(out.put("state", "no_release").put("latest", JSONObject.NULL));
        long newest = latest.getLong("build");
        String state = newest > build ? "update_available" : newest < build ? "current_ahead" : "up_to_date";
        JSONObject release = new JSONObject().put("build", newest).put("version", latest.getString("version"))
            .put("notes", latest.getString("notes")).put("download_url", latest.getString("download_url"))
            .put("sha256", latest.getString("sha256")).put("published_at", latest.optString("published_at"));
        return ok(out.put("state", state).put("latest", release));
    }
}
