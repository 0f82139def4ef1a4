// Stands in for the server's library and reading endpoints: items with filters and cursor paging,
// collecting links and text, read state and notes with If-Match revisions, trash and restore,
// web views with readers built from pages (server fetch of stubs/data/pages, or HTML the phone
// captured), reader feedback and reader images, documents, voice playback, and a plain stand-in for the AI
// analysis (no model: it is computed from the item's own text).
package com.mivatec.stub;

import com.mivatec.stub.StubServer.Account;
import com.mivatec.stub.StubServer.ApiError;
import com.mivatec.stub.StubServer.Req;
import com.mivatec.stub.StubServer.Resp;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps each account's library as Item objects in the account's item map, numbered by a
 * per-account sequence that sorts the list newest first and also forms the paging cursor ("s" plus
 * the seq of the last item on the page). route matches the request method and path segments, and
 * returns null when nothing here matches. The server's own fetch (fetchPage) and the phone's
 * upload (capturePage) both parse HTML with Reader.parse and then call applyReader. applyReader
 * raises readerVersion and clears reader feedback only when the blocks differ. It also starts
 * analyze when AI is on and the item has no analysis yet. analyze stores a SHA-256 of the text it
 * read, so a later read of the analysis reports "outdated" once that text changes. Trash, restore,
 * retry, edits and a newly filled title or thumbnail raise the revision, and read-state and note
 * edits need an If-Match that names the current revision.
 */
final class Library {
    static final class Item {
        final String id = UUID.randomUUID().toString();
        final long seq;
        String kind;
        String title = "";
        String note = "";
        String readState = "unread";
        String saveState = "ready";
        String lifecycle = "active";
        int revision = 1;
        long sourceTime = StubServer.now();
        long trashedAt;
        JSONObject original = new JSONObject();
        String thumbnail;
        String avatar;
        final List<String> assets = new ArrayList<>();
        boolean filePreview;
        // Reading: the web view state and the reader built from the page.
        String webState = "not_started";
        String webError;
        JSONObject reader;
        String readerText = "";
        int readerVersion;
        String readerFeedback;
        String captureStatus = "needed";
        String captureSha;
        final Map<String, String> savedImages = new HashMap<>();
        // Voice playback.
        String playback;
        String voiceState;
        // AI analysis.
        JSONObject analysis;
        String analysisInput;
        String aiFeedback = "";
        final Map<String, String> relationFeedback = new HashMap<>();

        Item(long seq, String kind) { this.seq = seq; this.kind = kind; }

        JSONObject json() throws Exception {
            JSONObject out = new JSONObject().put("id", id).put("title", title).put("kind", kind).put("note", note)
                .put("read_state", readState).put("revision", revision).put("source_time", sourceTime)
                .put("original", original).put("thumbnail_asset_id", thumbnail == null ? JSONObject.NULL : thumbnail)
                .put("avatar_asset_id", avatar == null ? JSONObject.NULL : avatar).put("asset_ids", new JSONArray(assets))
                .put("save_state", saveState).put("lifecycle", lifecycle).put("file_preview_available", filePreview);
            if (trashedAt > 0) out.put("trashed_at", trashedAt);
            return out;
        }

        String url() { return original.optString("url"); }
    }

    private static final int PAGE_LIMIT = 30;
    private static final Set<String> ANALYSIS_KINDS = Set.of("text", "link", "file");
    private static final Set<String> COMMON = Set.of("我们", "一个", "这个", "可以", "没有", "不是", "就是", "什么", "他们", "自己",
        "因为", "所以", "但是", "如果", "时候", "已经", "这些", "那些", "还是", "以及", "这样", "一些", "的是", "了一", "是一");

    private final StubServer server;

    Library(StubServer server) { this.server = server; }

    // ---- seed ----

    /**
     * Each new account gets its own copy of the seed library: items marked "oldest" first (the end
     * of the list), then generated links, then the other listed items, newest last.
     */
    void seed(Account a) throws Exception {
        JSONObject generated = server.seed.getJSONObject("generated");
        long now = StubServer.now();
        seedItems(a, true, now);
        for (int n = 1; n <= generated.getInt("count"); n++) {
            Item it = add(a, "link");
            it.title = generated.getString("title").replace("{n}", String.valueOf(n));
            it.original.put("url", generated.getString("url").replace("{n}", String.valueOf(n)));
            it.sourceTime = now - 60L * (generated.getLong("start_minutes") + generated.getLong("spacing_minutes") * (generated.getInt("count") - n));
            it.readState = n % 3 == 0 ? "unread" : "read";
        }
        seedItems(a, false, now);
    }

    private void seedItems(Account a, boolean oldest, long now) throws Exception {
        JSONArray items = server.seed.getJSONArray("items");
        for (int i = items.length() - 1; i >= 0; i--) {
            JSONObject spec = items.getJSONObject(i);
            if (spec.optBoolean("oldest") != oldest) continue;
            Item it = add(a, spec.getString("kind"));
            it.title = spec.optString("title");
            it.note = spec.optString("note");
            it.readState = spec.optString("read_state", "unread");
            it.saveState = spec.optString("save_state", "ready");
            it.lifecycle = spec.optString("lifecycle", "active");
            if (it.lifecycle.equals("trashed")) it.trashedAt = now;
            it.sourceTime = now - 60L * spec.optLong("minutes_ago");
            it.filePreview = spec.optBoolean("file_preview_available");
            if (spec.has("url")) it.original.put("url", spec.getString("url").replace("{origin}", server.origin));
            if (spec.has("text")) it.original.put("text", spec.getString("text"));
            if (it.title.isBlank() && it.kind.equals("text")) it.title = textTitle(spec.getString("text"));
            if (spec.has("filename")) it.original.put("filename", spec.getString("filename"));
            if (spec.has("asset")) it.assets.add(seedAsset(a, spec.getString("asset")));
            if (spec.has("thumbnail")) it.thumbnail = seedAsset(a, spec.getString("thumbnail"));
            else if (it.kind.equals("image") && !it.assets.isEmpty()) it.thumbnail = it.assets.get(0);
            if (it.kind.equals("link") && it.saveState.equals("ready") && stubPage(it.url()) != null) fetchPage(a, it);
        }
    }

    private String seedAsset(Account a, String path) throws Exception {
        byte[] bytes = Files.readAllBytes(server.data.resolve(path));
        String name = path.substring(path.lastIndexOf('/') + 1);
        return server.assets.add(a.id, Assets.mimeFor(name), name, bytes).id;
    }

    private Item add(Account a, String kind) {
        Item it = new Item(++a.seq, kind);
        a.items.put(it.id, it);
        return it;
    }

    // ---- routing ----

    Resp route(Req r, Account a) throws Exception {
        String[] s = r.segs;
        if (r.is("GET", "items")) return list(r, a);
        if (r.is("POST", "mobile", "collect")) return collect(a, r.json());
        if (r.is("POST", "ai", "process-existing")) return processExisting(a, r.json());
        if (r.is("DELETE", "ai", "results")) {
            for (Item it : a.items.values()) { it.analysis = null; it.aiFeedback = ""; it.relationFeedback.clear(); }
            return StubServer.ok(new JSONObject());
        }
        if (s.length >= 3 && s[0].equals("assets")) {
            Assets.Asset asset = server.assets.owned(a.id, s[1]);
            if (r.is("GET", "assets", "*", "content")) return server.assets.content(asset, r.query.containsKey("inline"));
            if (r.is("GET", "assets", "*", "image-variants")) return StubServer.ok(server.assets.manifest(asset, null));
            if (r.is("POST", "assets", "*", "image-variants", "prepare")) {
                return StubServer.ok(server.assets.manifest(asset, r.json().getString("variant")));
            }
            return null;
        }
        if (s.length >= 4 && s[0].equals("mobile") && s[1].equals("items")) {
            Item it = item(a, s[2]);
            if (r.is("POST", "mobile", "items", "*", "capture-page")) return capturePage(a, it, r.body);
            if (r.is("POST", "mobile", "items", "*", "reader-image")) return readerImage(a, it, r.body);
            return null;
        }
        if (s.length < 2 || !s[0].equals("items")) return null;
        Item it = item(a, s[1]);
        if (r.is("GET", "items", "*")) return StubServer.ok(it.json());
        if (r.is("DELETE", "items", "*")) {
            if (!it.lifecycle.equals("trashed")) { it.lifecycle = "trashed"; it.trashedAt = StubServer.now(); it.revision++; }
            return StubServer.ok(it.json());
        }
        if (r.is("POST", "items", "*", "restore")) {
            if (!it.lifecycle.equals("active")) { it.lifecycle = "active"; it.trashedAt = 0; it.revision++; }
            return StubServer.ok(it.json());
        }
        if (r.is("DELETE", "items", "*", "permanent")) {
            a.items.remove(it.id);
            a.requests.values().remove(it.id);
            List<String> owned = new ArrayList<>(it.assets);
            owned.addAll(it.savedImages.values());
            if (it.thumbnail != null) owned.add(it.thumbnail);
            if (it.playback != null) owned.add(it.playback);
            server.assets.remove(owned);
            return StubServer.json(202, new JSONObject().put("state", "queued"));
        }
        if (r.is("POST", "items", "*", "retry")) return retrySave(a, it);
        if (r.is("PATCH", "items", "*", "read-state")) {
            String value = r.json().getString("read_state");
            if (!value.equals("read") && !value.equals("unread")) throw new ApiError(400, "BAD_REQUEST", "read_state 只能是 read 或 unread");
            ifMatch(r, it);
            it.readState = value;
            it.revision++;
            return StubServer.ok(it.json());
        }
        if (r.is("PATCH", "items", "*", "note")) {
            String note = r.json().getString("note");
            if (note.length() > 10_000) throw new ApiError(400, "NOTE_TOO_LONG", "备注不能超过 10000 字");
            ifMatch(r, it);
            it.note = note;
            it.revision++;
            return StubServer.ok(it.json());
        }
        if (r.is("GET", "items", "*", "web-views")) return StubServer.ok(webViews(link(it)));
        if (r.is("POST", "items", "*", "web-capture")) {
            link(it);
            if (stubPage(it.url()) == null || it.reader == null || r.query.containsKey("upgrade")) fetchPage(a, it);
            return StubServer.json(202, new JSONObject().put("state", it.webState));
        }
        if (r.is("PUT", "items", "*", "reader-feedback")) return readerFeedback(link(it), r.json());
        if (r.is("GET", "items", "*", "document")) return document(it);
        if (r.is("GET", "items", "*", "voice-playback")) return StubServer.ok(voicePlayback(it));
        if (r.is("POST", "items", "*", "voice-playback", "retry")) {
            if (!it.kind.equals("voice")) throw StubServer.notFound();
            if (it.playback == null) it.voiceState = null;
            return StubServer.json(202, new JSONObject().put("state", "queued"));
        }
        if (r.is("GET", "items", "*", "ai")) return StubServer.ok(analysis(a, it));
        if (r.is("PUT", "items", "*", "ai", "feedback")) {
            String state = r.json().getString("state");
            if (!Set.of("confirmed", "rejected", "hidden", "clear").contains(state)) throw new ApiError(400, "BAD_REQUEST", "反馈状态不正确");
            if (it.analysis == null || !it.analysis.has("summary")) throw new ApiError(409, "NO_ANALYSIS", "这条收藏还没有 AI 整理");
            it.aiFeedback = state.equals("clear") ? "" : state;
            return StubServer.ok(new JSONObject().put("feedback_state", it.aiFeedback));
        }
        if (r.is("PUT", "items", "*", "ai", "relations", "*", "feedback")) {
            String state = r.json().getString("state");
            if (!Set.of("confirmed", "rejected", "removed", "clear").contains(state)) throw new ApiError(400, "BAD_REQUEST", "反馈状态不正确");
            if (relation(it, s[4]) == null) throw StubServer.notFound();
            if (state.equals("clear")) it.relationFeedback.remove(s[4]); else it.relationFeedback.put(s[4], state);
            return StubServer.ok(new JSONObject().put("feedback_state", state.equals("clear") ? "" : state));
        }
        if (r.is("POST", "items", "*", "ai", "reanalyze")) {
            if (!a.aiEnabled) throw new ApiError(409, "AI_DISABLED", "AI 当前关闭");
            analyze(a, it);
            return StubServer.json(202, new JSONObject().put("state", it.analysis.optString("state")));
        }
        return null;
    }

    private static Item item(Account a, String id) {
        Item it = a.items.get(id);
        if (it == null) throw StubServer.notFound();
        return it;
    }

    private static Item link(Item it) {
        if (!it.kind.equals("link")) throw new ApiError(404, "NOT_FOUND", "这条收藏没有网页");
        return it;
    }

    /** If-Match carries the revision the client last saw; a stale one is refused. */
    private static void ifMatch(Req r, Item it) {
        String value = r.header("If-Match");
        if (value == null) throw new ApiError(428, "PRECONDITION_REQUIRED", "缺少版本信息");
        String revision = value.trim().replaceFirst("^W/", "").replace("\"", "");
        if (!revision.equals(String.valueOf(it.revision))) throw new ApiError(409, "REVISION_CONFLICT", "内容已在别处更新，请刷新后重试");
    }

    // ---- list and collect ----

    private Resp list(Req r, Account a) throws Exception {
        String lifecycle = r.query.getOrDefault("lifecycle", "active");
        String kind = r.query.get("kind");
        String readState = r.query.get("read_state");
        String q = r.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
        boolean attention = "true".equals(r.query.get("attention"));
        int limit;
        try { limit = Math.max(1, Math.min(100, Integer.parseInt(r.query.getOrDefault("limit", String.valueOf(PAGE_LIMIT))))); }
        catch (NumberFormatException e) { throw new ApiError(400, "BAD_REQUEST", "limit 不正确"); }
        if (!Set.of("active", "trashed").contains(lifecycle)) throw new ApiError(400, "BAD_REQUEST", "lifecycle 不正确");
        if (readState != null && !Set.of("read", "unread").contains(readState)) throw new ApiError(400, "BAD_REQUEST", "read_state 不正确");
        long before = Long.MAX_VALUE;
        String cursor = r.query.get("cursor");
        if (cursor != null) {
            try { before = Long.parseLong(cursor.substring(1)); } catch (RuntimeException e) { throw new ApiError(400, "BAD_CURSOR", "cursor 不正确"); }
        }
        List<Item> matches = new ArrayList<>();
        for (Item it : a.items.values()) {
            if (it.seq >= before || !it.lifecycle.equals(lifecycle)) continue;
            if (kind != null && !it.kind.equals(kind)) continue;
            if (readState != null && !it.readState.equals(readState)) continue;
            if (attention && it.saveState.equals("ready")) continue;
            if (!q.isEmpty() && !searchable(it).contains(q)) continue;
            matches.add(it);
        }
        matches.sort(Comparator.comparingLong((Item it) -> it.seq).reversed());
        JSONArray page = new JSONArray();
        for (Item it : matches.subList(0, Math.min(limit, matches.size()))) page.put(it.json());
        Object next = matches.size() > limit ? "s" + matches.get(limit - 1).seq : JSONObject.NULL;
        return StubServer.ok(new JSONObject().put("items", page).put("next_cursor", next));
    }

    private static String searchable(Item it) {
        return String.join("\n", it.title, it.note, it.original.optString("url"), it.original.optString("text"),
            it.original.optString("filename"), it.readerText).toLowerCase(Locale.ROOT);
    }

    /** POST /mobile/collect: a link or a text; the same client_request_id gives back the same item. */
    private Resp collect(Account a, JSONObject body) throws Exception {
        String requestId = body.optString("client_request_id").trim();
        if (requestId.isEmpty() || requestId.length() > 128) throw new ApiError(400, "BAD_REQUEST", "缺少 client_request_id");
        String known = a.requests.get(requestId);
        if (known != null && a.items.containsKey(known)) return StubServer.ok(new JSONObject().put("item_id", known).put("created", false));
        String kind = body.optString("kind");
        Item it;
        if (kind.equals("link")) {
            String url = body.optString("url").trim();
            URI uri;
            try { uri = URI.create(url); } catch (IllegalArgumentException e) { uri = null; }
            if (uri == null || uri.getHost() == null || !Set.of("http", "https").contains(String.valueOf(uri.getScheme()).toLowerCase(Locale.ROOT)) || url.length() > 4096) {
                throw new ApiError(400, "INVALID_URL", "链接格式不正确");
            }
            it = add(a, "link");
            it.original.put("url", url);
            it.title = body.optString("title").trim();
            if (stubPage(url) != null) fetchPage(a, it);
        } else if (kind.equals("text")) {
            String text = body.optString("text");
            if (text.isBlank() || text.length() > 100_000) throw new ApiError(400, "INVALID_TEXT", "文字不能为空");
            it = add(a, "text");
            it.original.put("text", text);
            it.title = textTitle(text);
            if (a.aiEnabled) analyze(a, it);
        } else {
            throw new ApiError(400, "UNSUPPORTED_KIND", "只能收进链接或文字");
        }
        a.requests.put(requestId, it.id);
        return StubServer.json(201, new JSONObject().put("item_id", it.id).put("created", true));
    }

    /** A text's title: its first line, cut to 40 characters. */
    private static String textTitle(String text) {
        String first = text.strip().split("\n", 2)[0].strip();
        return first.length() > 40 ? first.substring(0, 40) + "…" : first;
    }

    private Resp retrySave(Account a, Item it) throws Exception {
        if (it.kind.equals("link")) {
            it.saveState = "ready";
            if (stubPage(it.url()) != null) fetchPage(a, it);
        } else {
            boolean present = !it.assets.isEmpty() && it.assets.stream().allMatch(id -> server.assets.all.containsKey(id));
            it.saveState = present || it.kind.equals("text") ? "ready" : "failed";
        }
        it.revision++;
        return StubServer.json(202, new JSONObject().put("state", it.saveState));
    }

    // ---- reading ----

    /** The path under /pages/ when the link points at a page this stub serves, else null. */
    private String stubPage(String url) {
        String prefix = server.origin + "/pages/";
        if (!url.startsWith(prefix)) return null;
        String rest = url.substring(prefix.length()).replaceFirst("[?#].*$", "");
        return rest.isEmpty() ? null : rest;
    }

    private JSONObject webViews(Item it) throws Exception {
        JSONObject capture = new JSONObject().put("status", it.captureStatus)
            .put("input_sha256", it.captureSha == null ? JSONObject.NULL : it.captureSha);
        JSONObject out = new JSONObject().put("original_url", it.url()).put("state", it.webState)
            .put("reader", it.reader == null ? JSONObject.NULL : it.reader)
            .put("can_retry", it.webState.equals("failed"))
            .put("can_upgrade", it.reader != null && stubPage(it.url()) != null)
            .put("reader_version", it.reader == null ? JSONObject.NULL : "v" + it.readerVersion)
            .put("reader_feedback", it.readerFeedback == null ? JSONObject.NULL : it.readerFeedback)
            .put("client_capture", capture);
        if (it.webError != null) out.put("error_message", it.webError);
        return out;
    }

    /** The server's own capture: only pages served from stubs/data/pages can be fetched here. */
    private void fetchPage(Account a, Item it) throws Exception {
        String path = stubPage(it.url());
        byte[] page = path == null ? null : server.pageBytes(path);
        Reader.Result result = page == null ? null : Reader.parse(new String(page, StandardCharsets.UTF_8), it.url(), saver(a, it));
        if (result == null || result.blocks.length() == 0) {
            // A reader the phone supplied earlier stays in place.
            if (it.reader == null) {
                it.webState = "failed";
                it.webError = "服务端无法读取这个网页，可打开原网页阅读";
            }
            return;
        }
        applyReader(a, it, result, "server");
        if (it.captureStatus.equals("needed")) it.captureStatus = "not_needed";
    }

    /** Saves images that the stub itself serves; others keep only their src, for the phone to supply. */
    private Reader.ImageSaver saver(Account a, Item it) {
        return url -> {
            String known = it.savedImages.get(url);
            if (known != null && server.assets.all.containsKey(known)) return known;
            String path = stubPage(url);
            try {
                byte[] bytes = path == null ? null : server.pageBytes(path);
                String mime = bytes == null ? null : Assets.sniff(bytes);
                if (mime == null) return null;
                String id = server.assets.add(a.id, mime, path.substring(path.lastIndexOf('/') + 1), bytes).id;
                it.savedImages.put(url, id);
                return id;
            } catch (Exception e) {
                return null;
            }
        };
    }

    private void applyReader(Account a, Item it, Reader.Result result, String source) throws Exception {
        String before = it.reader == null ? null : it.reader.getJSONArray("blocks").toString();
        if (!result.blocks.toString().equals(before)) {
            it.readerVersion++;
            it.readerFeedback = null;
        }
        it.reader = new JSONObject().put("title", result.title).put("blocks", result.blocks).put("source", source)
            .put("captured_at", StubServer.now());
        it.readerText = result.text.toString();
        it.webState = "ready";
        it.webError = null;
        boolean changed = false;
        if (it.title.isBlank() && !result.title.isBlank()) { it.title = result.title; changed = true; }
        if (it.thumbnail == null && result.firstImage != null) { it.thumbnail = result.firstImage; changed = true; }
        if (changed) it.revision++;
        if (a.aiEnabled && !analysed(it)) analyze(a, it);
    }

    /** Body: 4-byte big-endian length N, N bytes of JSON metadata, then the payload. */
    private static Object[] split(byte[] body) throws Exception {
        if (body.length < 4) throw new ApiError(400, "BAD_REQUEST", "请求格式不正确");
        int length = ByteBuffer.wrap(body, 0, 4).getInt();
        if (length <= 0 || length > 65_536 || 4 + length > body.length) throw new ApiError(400, "BAD_REQUEST", "请求格式不正确");
        JSONObject meta = new JSONObject(new String(body, 4, length, StandardCharsets.UTF_8));
        return new Object[] {meta, Arrays.copyOfRange(body, 4 + length, body.length)};
    }

    private Resp capturePage(Account a, Item it, byte[] body) throws Exception {
        Object[] parts = split(body);
        String pageUrl = ((JSONObject) parts[0]).getString("page_url");
        byte[] html = (byte[]) parts[1];
        if (html.length > 5 * 1024 * 1024) throw new ApiError(413, "PAGE_TOO_LARGE", "页面过大");
        if (!it.kind.equals("link") || !it.lifecycle.equals("active")) throw StubServer.notFound();
        if (!it.saveState.equals("ready")) throw new ApiError(409, "SOURCE_NOT_READY", "来源尚未保存完成");
        if (!sameSource(it.url(), pageUrl)) throw new ApiError(404, "PAGE_MISMATCH", "当前网页与这条收藏不一致");
        String sha = sha256(html);
        if (sha.equals(it.captureSha) && it.reader != null) {
            return StubServer.ok(new JSONObject().put("state", "ready").put("input_sha256", sha).put("unchanged", true));
        }
        Reader.Result result = Reader.parse(new String(html, StandardCharsets.UTF_8), pageUrl, saver(a, it));
        if (result.blocks.length() == 0) {
            // An empty page leaves an earlier reader as it was.
            if (it.reader == null) it.captureStatus = "retry_later";
            throw new ApiError(422, "NO_CONTENT", "页面里没有找到正文");
        }
        applyReader(a, it, result, "client");
        it.captureSha = sha;
        it.captureStatus = "applied";
        return StubServer.ok(new JSONObject().put("state", "ready").put("input_sha256", sha).put("unchanged", false));
    }

    /** Same host (ignoring www. and m.) and the same path (ignoring a trailing slash). */
    private static boolean sameSource(String saved, String page) {
        try {
            URI left = URI.create(saved);
            URI right = URI.create(page);
            return host(left).equals(host(right)) && path(left).equals(path(right));
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String host(URI uri) { return String.valueOf(uri.getHost()).toLowerCase(Locale.ROOT).replaceFirst("^(www|m)\\.", ""); }

    private static String path(URI uri) { return String.valueOf(uri.getPath()).replaceFirst("/$", ""); }

    /** A picture the phone fetched for a reader image that had only its src. */
    private Resp readerImage(Account a, Item it, byte[] body) throws Exception {
        Object[] parts = split(body);
        JSONObject meta = (JSONObject) parts[0];
        byte[] image = (byte[]) parts[1];
        String wanted = meta.getString("reader_image_url");
        meta.getString("image_url");
        if (image.length == 0 || image.length > 20 * 1024 * 1024) throw new ApiError(413, "IMAGE_TOO_LARGE", "图片过大");
        String mime = Assets.sniff(image);
        if (mime == null) throw new ApiError(415, "NOT_IMAGE", "不是图片");
        if (!it.kind.equals("link") || it.reader == null) throw new ApiError(409, "READER_NOT_READY", "阅读版尚未就绪");
        if (!sameSource(it.url(), meta.getString("page_url"))) throw new ApiError(404, "PAGE_MISMATCH", "当前网页与这条收藏不一致");
        List<JSONObject> targets = new ArrayList<>();
        JSONArray blocks = it.reader.getJSONArray("blocks");
        for (int i = 0; i < blocks.length(); i++) {
            JSONObject block = blocks.getJSONObject(i);
            images(block, wanted, targets);
            JSONArray runs = block.optJSONArray("runs");
            for (int j = 0; runs != null && j < runs.length(); j++) images(runs.getJSONObject(j), wanted, targets);
            JSONArray rows = block.optJSONArray("rows");
            for (int row = 0; rows != null && row < rows.length(); row++) {
                JSONArray cells = rows.getJSONArray(row);
                for (int c = 0; c < cells.length(); c++) {
                    JSONArray cellRuns = cells.getJSONObject(c).optJSONArray("runs");
                    for (int j = 0; cellRuns != null && j < cellRuns.length(); j++) images(cellRuns.getJSONObject(j), wanted, targets);
                }
            }
        }
        if (targets.isEmpty()) return StubServer.ok(new JSONObject().put("state", "unmatched"));
        String id = server.assets.add(a.id, mime, "reader-image", image).id;
        it.savedImages.put(wanted, id);
        for (JSONObject target : targets) target.put("asset_id", id);
        it.readerVersion++;
        it.readerFeedback = null;
        if (it.thumbnail == null) { it.thumbnail = id; it.revision++; }
        return StubServer.ok(new JSONObject().put("state", "ready").put("asset_id", id));
    }

    private static void images(JSONObject node, String src, List<JSONObject> out) {
        String id = node.optString("asset_id");
        if (node.optString("tag").equals("img") && node.optString("src").equals(src) && (id.isBlank() || id.equals("null"))) out.add(node);
    }

    private Resp readerFeedback(Item it, JSONObject body) throws Exception {
        String rating = body.getString("rating");
        if (!Set.of("up", "down", "clear").contains(rating)) throw new ApiError(400, "BAD_REQUEST", "评价只能是 up、down 或 clear");
        if (it.reader == null || !body.getString("reader_version").equals("v" + it.readerVersion)) {
            throw new ApiError(409, "READER_CHANGED", "阅读版已更新，请重新评价");
        }
        it.readerFeedback = rating.equals("clear") ? null : rating;
        return StubServer.ok(new JSONObject().put("rating", it.readerFeedback == null ? JSONObject.NULL : it.readerFeedback)
            .put("reader_version", "v" + it.readerVersion));
    }

    // ---- documents and voice ----

    private Assets.Asset original(Item it) {
        return it.assets.isEmpty() ? null : server.assets.all.get(it.assets.get(0));
    }

    private Resp document(Item it) throws Exception {
        if (!it.kind.equals("file")) throw new ApiError(404, "NOT_FOUND", "这条收藏没有文档");
        Assets.Asset asset = original(it);
        JSONArray segments = asset == null || !it.saveState.equals("ready") ? new JSONArray() : server.assets.segments(asset);
        JSONArray shown = new JSONArray();
        for (int i = 0; i < Math.min(200, segments.length()); i++) shown.put(segments.get(i));
        return StubServer.ok(new JSONObject().put("state", shown.length() > 0 ? "ready" : "unavailable")
            .put("source", shown.length() > 0 ? "extracted" : "none").put("segments", shown));
    }

    /** Converts the voice original to a WAV the phone can play, once, on first request. */
    private JSONObject voicePlayback(Item it) throws Exception {
        if (!it.kind.equals("voice")) throw new ApiError(404, "NOT_FOUND", "这条收藏不是语音");
        Assets.Asset asset = original(it);
        if (asset == null || !it.saveState.equals("ready")) {
            return new JSONObject().put("state", "waiting_for_original").put("can_retry", false);
        }
        if (it.voiceState == null) {
            try {
                it.playback = server.assets.playable(asset).id;
                it.voiceState = "ready";
            } catch (javax.sound.sampled.UnsupportedAudioFileException e) {
                it.voiceState = "unsupported";
            } catch (Exception e) {
                it.voiceState = "failed";
            }
        }
        JSONObject out = new JSONObject().put("state", it.voiceState).put("can_retry", it.voiceState.equals("failed"));
        if (it.playback != null) out.put("playback_asset_id", it.playback);
        return out;
    }

    // ---- AI analysis ----
    // A plain stand-in, not a model: the summary is the text's first sentences, the evidence its
    // first sentence, and relations are other items sharing the most two-character terms.

    /** The text the analysis reads, or null when the item has none yet. */
    private String sourceText(Item it) throws Exception {
        switch (it.kind) {
            case "text": return it.original.optString("text");
            case "link": return it.reader == null ? null : it.readerText;
            case "file": {
                Assets.Asset asset = original(it);
                if (asset == null) return null;
                JSONArray segments = server.assets.segments(asset);
                StringBuilder text = new StringBuilder();
                for (int i = 0; i < segments.length(); i++) text.append(segments.getJSONObject(i).getString("text")).append('\n');
                return text.length() == 0 ? null : text.toString();
            }
            default: return null;
        }
    }

    private String waitingState(Item it) {
        if (!ANALYSIS_KINDS.contains(it.kind)) return "unavailable";
        if (it.kind.equals("link")) return it.webState.equals("failed") ? "reader_unavailable" : "waiting_for_reader";
        return "document_unavailable";
    }

    private void analyze(Account a, Item it) throws Exception {
        String text = sourceText(it);
        it.aiFeedback = "";
        it.relationFeedback.clear();
        if (text == null) { it.analysis = new JSONObject().put("state", waitingState(it)); it.analysisInput = null; return; }
        it.analysisInput = sha256(text.getBytes(StandardCharsets.UTF_8));
        String body = text.length() > 4000 ? text.substring(0, 4000) : text;
        List<String> sentences = sentences(body);
        // Headings and other lines without closing punctuation are passed over when there are sentences.
        List<String> full = sentences.stream().filter(line -> line.matches("(?s).*[。！？!?；.]$")).toList();
        if (!full.isEmpty()) sentences = full;
        if (body.replaceAll("\\s", "").length() < 20 || sentences.isEmpty()) {
            it.analysis = new JSONObject().put("state", "insufficient");
            return;
        }
        StringBuilder summary = new StringBuilder();
        for (String sentence : sentences) {
            if (summary.length() > 0 && summary.length() + sentence.length() > 140) break;
            summary.append(sentence);
            if (summary.length() >= 60) break;
        }
        String evidence = sentences.get(0).length() > 80 ? sentences.get(0).substring(0, 80) + "…" : sentences.get(0);
        it.analysis = new JSONObject().put("state", text.length() > 4000 ? "partial" : "ready")
            .put("summary", summary.toString()).put("evidence", evidence).put("relations", relations(a, it, body));
    }

    private JSONArray relations(Account a, Item it, String text) throws Exception {
        Map<String, Integer> mine = terms(text);
        List<Object[]> scored = new ArrayList<>();
        for (Item other : a.items.values()) {
            if (other == it || !other.lifecycle.equals("active") || !ANALYSIS_KINDS.contains(other.kind)) continue;
            String otherText = sourceText(other);
            if (otherText == null) continue;
            Map<String, Integer> theirs = terms(otherText);
            List<String> shared = new ArrayList<>();
            for (String term : mine.keySet()) if (theirs.containsKey(term)) shared.add(term);
            if (shared.size() < 3) continue;
            shared.sort(Comparator.comparingInt((String term) -> -mine.get(term) * theirs.get(term)));
            scored.add(new Object[] {other, shared, otherText});
        }
        scored.sort(Comparator.comparingInt((Object[] row) -> -((List<?>) row[1]).size()));
        JSONArray out = new JSONArray();
        for (Object[] row : scored.subList(0, Math.min(2, scored.size()))) {
            Item other = (Item) row[0];
            @SuppressWarnings("unchecked") List<String> shared = (List<String>) row[1];
            String term = extend(shared.get(0), shared, text, (String) row[2]);
            String second = shared.stream().filter(t -> t.length() == 2 ? t.chars().noneMatch(ch -> term.indexOf(ch) >= 0)
                : !term.contains(t) && !t.contains(term)).findFirst().map(t -> extend(t, shared, text, (String) row[2])).orElse(null);
            String evidence = "";
            for (String sentence : sentences((String) row[2])) if (sentence.contains(term)) { evidence = sentence; break; }
            out.put(new JSONObject().put("item_id", other.id)
                .put("reason", "都谈到「" + term + (second == null ? "" : "」「" + second) + "」")
                .put("evidence", evidence.length() > 80 ? evidence.substring(0, 80) + "…" : evidence));
        }
        return out;
    }

    /** Grows a shared two-character term while the longer term appears in both texts, e.g. 图书 to 图书馆. */
    private static String extend(String term, List<String> shared, String left, String right) {
        for (boolean grown = true; grown && term.length() < 8; ) {
            grown = false;
            for (String next : shared) {
                String longer = term + next.charAt(1);
                if (next.charAt(0) == term.charAt(term.length() - 1) && left.contains(longer) && right.contains(longer)) {
                    term = longer;
                    grown = true;
                    break;
                }
            }
        }
        return term;
    }

    /** Two-character Chinese terms and longer Latin words, with their counts. */
    private static Map<String, Integer> terms(String text) {
        Map<String, Integer> out = new LinkedHashMap<>();
        for (String run : text.split("[^\\p{IsHan}]+")) {
            for (int i = 0; i + 2 <= run.length(); i++) {
                String term = run.substring(i, i + 2);
                if (!COMMON.contains(term)) out.merge(term, 1, Integer::sum);
            }
        }
        for (String word : text.toLowerCase(Locale.ROOT).split("[^a-z]+")) if (word.length() >= 5) out.merge(word, 1, Integer::sum);
        return out;
    }

    private static List<String> sentences(String text) {
        List<String> out = new ArrayList<>();
        for (String part : text.split("(?<=[。！？!?；])|(?<=\\.)\\s+|\\n+")) {
            String sentence = part.strip();
            if (!sentence.isEmpty()) out.add(sentence);
        }
        return out;
    }

    private JSONObject analysis(Account a, Item it) throws Exception {
        if (!a.aiEnabled) return new JSONObject().put("state", "disabled").put("processing_enabled", false);
        if (!ANALYSIS_KINDS.contains(it.kind)) return new JSONObject().put("state", "unavailable").put("processing_enabled", true);
        String text = sourceText(it);
        if (!analysed(it)) {
            return new JSONObject().put("state", text == null ? waitingState(it) : "not_started").put("processing_enabled", true);
        }
        JSONObject out = new JSONObject(it.analysis.toString()).put("processing_enabled", true);
        if (text == null || !sha256(text.getBytes(StandardCharsets.UTF_8)).equals(it.analysisInput)) {
            return new JSONObject().put("state", "outdated").put("processing_enabled", true);
        }
        if (!out.has("summary")) return out;
        out.put("feedback_state", it.aiFeedback);
        JSONArray relations = new JSONArray();
        JSONArray stored = it.analysis.getJSONArray("relations");
        for (int i = 0; i < stored.length(); i++) {
            JSONObject relation = new JSONObject(stored.getJSONObject(i).toString());
            String id = relation.getString("item_id");
            String feedback = it.relationFeedback.getOrDefault(id, "");
            // Excluded relations and relations to items no longer in the library are left out.
            if (feedback.equals("rejected") || feedback.equals("removed") || !a.items.containsKey(id)) continue;
            relations.put(relation.put("feedback_state", feedback));
        }
        return out.put("relations", relations);
    }

    /** Analysed means run over text; a stored waiting state doesn't count. */
    private static boolean analysed(Item it) { return it.analysis != null && it.analysisInput != null; }

    private JSONObject relation(Item it, String relatedId) throws Exception {
        JSONArray relations = it.analysis == null ? null : it.analysis.optJSONArray("relations");
        for (int i = 0; relations != null && i < relations.length(); i++) {
            if (relations.getJSONObject(i).getString("item_id").equals(relatedId)) return relations.getJSONObject(i);
        }
        return null;
    }

    /** Analyses up to 20 active items that have none yet. */
    private Resp processExisting(Account a, JSONObject body) throws Exception {
        if (!body.optBoolean("confirm")) throw new ApiError(400, "CONFIRM_REQUIRED", "需要确认后才能处理已有收藏");
        if (!a.aiEnabled) throw new ApiError(409, "AI_DISABLED", "请先开启 AI");
        List<Item> pending = new ArrayList<>();
        for (Item it : a.items.values()) {
            if (it.lifecycle.equals("active") && !analysed(it) && ANALYSIS_KINDS.contains(it.kind) && sourceText(it) != null) pending.add(it);
        }
        int queued = Math.min(20, pending.size());
        for (Item it : pending.subList(0, queued)) analyze(a, it);
        return StubServer.ok(new JSONObject().put("queued", queued).put("more_possible", pending.size() > queued));
    }

    static String sha256(byte[] value) throws Exception {
        return StubServer.toHex(MessageDigest.getInstance("SHA-256").digest(value));
    }
}
