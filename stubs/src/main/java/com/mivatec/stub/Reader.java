// Stands in for the server's reader builder: turns a page's HTML into the reader blocks that the
// app's ReaderHtml.kt renders (h1-h6, p, blockquote, pre, li, img, figcaption, table with
// runs/text). A small tolerant tokenizer, not a full HTML parser.
package com.mivatec.stub;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import org.json.JSONArray;
import org.json.JSONObject;

final class Reader {
    /** Saves an image found at an absolute URL and returns its asset id, or null when it can't. */
    interface ImageSaver extends Function<String, String> {}

    static final class Result {
        String title = "";
        final JSONArray blocks = new JSONArray();
        final StringBuilder text = new StringBuilder();
        String firstImage;
    }

    private static final class Node {
        final String tag;
        final Map<String, String> attrs = new HashMap<>();
        final List<Node> kids = new ArrayList<>();
        final Node parent;
        String text;
        Node(String tag, Node parent) { this.tag = tag; this.parent = parent; }
    }

    private static final Set<String> VOID = Set.of("img", "br", "hr", "meta", "link", "input", "source", "wbr", "area", "col", "embed", "param", "track", "base");
    private static final Set<String> RAW = Set.of("script", "style", "noscript", "template", "textarea", "title");
    private static final Set<String> SKIP = Set.of("script", "style", "noscript", "template", "nav", "footer", "aside", "form", "button", "svg", "iframe", "head", "select", "textarea");
    private static final Set<String> TEXT_BLOCKS = Set.of("h1", "h2", "h3", "h4", "h5", "h6", "p", "pre", "figcaption");
    private static final Set<String> BLOCKS = Set.of("h1", "h2", "h3", "h4", "h5", "h6", "p", "pre", "figcaption", "blockquote", "ul", "ol", "li", "div", "section", "article", "main", "header", "figure", "table", "tr", "td", "th", "thead", "tbody", "tfoot", "dl", "dt", "dd", "hr", "body", "html", "nav", "footer", "aside", "form");
    // Opening one of these closes an open <p>, as browsers do.
    private static final Set<String> CLOSES_P = Set.of("p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "ul", "ol", "blockquote", "pre", "table", "figure", "section", "article", "header", "hr");

    private final URI base;
    private final ImageSaver images;
    private final Result result = new Result();

    private Reader(URI base, ImageSaver images) { this.base = base; this.images = images; }

    static Result parse(String html, String pageUrl, ImageSaver images) throws Exception {
        URI base;
        try { base = URI.create(pageUrl); } catch (IllegalArgumentException e) { base = null; }
        Reader reader = new Reader(base, images);
        Node root = reader.tokenize(html);
        Node main = find(root, "article");
        if (main == null) main = find(root, "main");
        if (main == null) main = find(root, "body");
        reader.walk(main == null ? root : main, null);
        // The page title is shown above the reader, so a first heading that repeats it is dropped.
        JSONArray blocks = reader.result.blocks;
        if (blocks.length() > 0) {
            JSONObject first = blocks.getJSONObject(0);
            if (first.optString("tag").equals("h1")) {
                if (reader.result.title.isBlank()) reader.result.title = first.optString("text");
                if (first.optString("text").equals(reader.result.title)) {
                    blocks.remove(0);
                    String text = reader.result.text.toString();
                    reader.result.text.setLength(0);
                    reader.result.text.append(text.substring(text.indexOf('\n') + 1));
                }
            }
        }
        return reader.result;
    }

    // ---- tokenizer ----

    private Node tokenize(String html) {
        Node root = new Node("#root", null);
        Node current = root;
        int i = 0;
        int n = html.length();
        while (i < n) {
            int lt = html.indexOf('<', i);
            if (lt < 0) lt = n;
            if (lt > i) addText(current, html.substring(i, lt));
            if (lt >= n) break;
            if (html.startsWith("<!--", lt)) {
                int end = html.indexOf("-->", lt + 4);
                i = end < 0 ? n : end + 3;
                continue;
            }
            int gt = tagEnd(html, lt);
            if (gt < 0) { addText(current, html.substring(lt)); break; }
            String inner = html.substring(lt + 1, gt);
            i = gt + 1;
            if (inner.startsWith("!") || inner.startsWith("?")) continue;
            if (inner.startsWith("/")) {
                String name = inner.substring(1).trim().toLowerCase(Locale.ROOT);
                for (Node open = current; open != null && open != root; open = open.parent) {
                    if (open.tag.equals(name)) { current = open.parent; break; }
                }
                continue;
            }
            Node element = element(inner, current);
            if (element == null) { addText(current, "<"); i = lt + 1; continue; }
            if (element.tag.equals("p") || CLOSES_P.contains(element.tag)) current = closeOpen(current, "p", root);
            if (element.tag.equals("li")) current = closeOpen(current, "li", root);
            element = reparent(element, current);
            if (RAW.contains(element.tag)) {
                int end = indexOfIgnoreCase(html, "</" + element.tag, i);
                if (end < 0) end = n;
                element.text = html.substring(i, end);
                if (element.tag.equals("title") && result.title.isBlank()) result.title = clean(decode(element.text), false).trim();
                int close = html.indexOf('>', end);
                i = close < 0 ? n : close + 1;
            } else if (!VOID.contains(element.tag) && !inner.endsWith("/")) {
                current = element;
            }
        }
        return root;
    }

    private static int indexOfIgnoreCase(String html, String needle, int from) {
        for (int i = from; i + needle.length() <= html.length(); i++) {
            if (html.regionMatches(true, i, needle, 0, needle.length())) return i;
        }
        return -1;
    }

    private static int tagEnd(String html, int from) {
        char quote = 0;
        for (int i = from + 1; i < html.length(); i++) {
            char c = html.charAt(i);
            if (quote != 0) { if (c == quote) quote = 0; }
            else if (c == '"' || c == '\'') quote = c;
            else if (c == '>') return i;
        }
        return -1;
    }

    private static Node element(String inner, Node parent) {
        int i = 0;
        while (i < inner.length() && !Character.isWhitespace(inner.charAt(i)) && inner.charAt(i) != '/') i++;
        String name = inner.substring(0, i).toLowerCase(Locale.ROOT);
        if (name.isEmpty() || !Character.isLetter(name.charAt(0))) return null;
        Node node = new Node(name, parent);
        while (i < inner.length()) {
            char c = inner.charAt(i);
            if (Character.isWhitespace(c) || c == '/') { i++; continue; }
            int start = i;
            while (i < inner.length() && "= \t\r\n/".indexOf(inner.charAt(i)) < 0) i++;
            String key = inner.substring(start, i).toLowerCase(Locale.ROOT);
            while (i < inner.length() && Character.isWhitespace(inner.charAt(i))) i++;
            String value = "";
            if (i < inner.length() && inner.charAt(i) == '=') {
                i++;
                while (i < inner.length() && Character.isWhitespace(inner.charAt(i))) i++;
                if (i < inner.length() && (inner.charAt(i) == '"' || inner.charAt(i) == '\'')) {
                    char quote = inner.charAt(i);
                    int end = inner.indexOf(quote, i + 1);
                    if (end < 0) end = inner.length();
                    value = inner.substring(i + 1, end);
                    i = end + 1;
                } else {
                    start = i;
                    while (i < inner.length() && !Character.isWhitespace(inner.charAt(i))) i++;
                    value = inner.substring(start, i);
                }
            }
            if (!key.isEmpty()) node.attrs.putIfAbsent(key, decode(value));
        }
        return node;
    }

    private static Node reparent(Node element, Node parent) {
        Node placed = new Node(element.tag, parent);
        placed.attrs.putAll(element.attrs);
        parent.kids.add(placed);
        return placed;
    }

    /** Closes an open element of the given tag, unless a list or table boundary comes first. */
    private static Node closeOpen(Node current, String tag, Node root) {
        for (Node open = current; open != null && open != root; open = open.parent) {
            if (open.tag.equals(tag)) return open.parent;
            if (Set.of("ul", "ol", "table", "blockquote", "div", "td", "th").contains(open.tag)) break;
        }
        return current;
    }

    private static void addText(Node parent, String raw) {
        Node text = new Node("#text", parent);
        text.text = decode(raw);
        parent.kids.add(text);
    }

    private static Node find(Node node, String tag) {
        if (node.tag.equals(tag)) return node;
        for (Node kid : node.kids) {
            Node found = find(kid, tag);
            if (found != null) return found;
        }
        return null;
    }

    static String decode(String value) {
        if (value.indexOf('&') < 0) return value;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            int semi = c == '&' ? value.indexOf(';', i) : -1;
            if (semi < 0 || semi - i > 10) { out.append(c); continue; }
            String name = value.substring(i + 1, semi);
            String decoded = switch (name) {
                case "amp" -> "&"; case "lt" -> "<"; case "gt" -> ">"; case "quot" -> "\""; case "apos" -> "'";
                case "nbsp" -> " "; case "mdash" -> "—"; case "ndash" -> "–"; case "hellip" -> "…";
                case "ldquo" -> "“"; case "rdquo" -> "”"; case "lsquo" -> "‘"; case "rsquo" -> "’"; case "middot" -> "·";
                default -> numeric(name);
            };
            if (decoded == null) { out.append(c); continue; }
            out.append(decoded);
            i = semi;
        }
        return out.toString();
    }

    private static String numeric(String name) {
        try {
            if (name.startsWith("#x") || name.startsWith("#X")) return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            if (name.startsWith("#")) return new String(Character.toChars(Integer.parseInt(name.substring(1))));
        } catch (IllegalArgumentException e) { return null; }
        return null;
    }

    private static String clean(String text, boolean pre) {
        return pre ? text : text.replaceAll("[\\s\\u00a0]+", " ");
    }

    // ---- blocks ----

    private void walk(Node node, String list) throws Exception {
        List<Node> inline = new ArrayList<>();
        for (Node kid : node.kids) {
            if (isInline(kid)) { inline.add(kid); continue; }
            flushInline(inline, "p");
            block(kid, list);
        }
        flushInline(inline, "p");
    }

    private boolean isInline(Node node) {
        if (node.tag.equals("#text")) return true;
        if (node.tag.equals("img")) return false;
        if (BLOCKS.contains(node.tag) || SKIP.contains(node.tag)) return false;
        for (Node kid : node.kids) if (!isInline(kid) && !kid.tag.equals("img")) return false;
        return true;
    }

    private void flushInline(List<Node> inline, String tag) throws Exception {
        if (inline.isEmpty()) return;
        Node holder = new Node("#group", null);
        holder.kids.addAll(inline);
        inline.clear();
        emit(tag, holder, null);
    }

    private void block(Node node, String list) throws Exception {
        String tag = node.tag;
        if (SKIP.contains(tag)) return;
        if (tag.equals("img")) { image(node); return; }
        if (tag.equals("table")) { table(node); return; }
        if (tag.equals("ul") || tag.equals("ol")) { walk(node, tag); return; }
        if (tag.equals("li")) {
            List<Node> nested = new ArrayList<>();
            Node holder = new Node("#group", null);
            for (Node kid : node.kids) {
                if (kid.tag.equals("ul") || kid.tag.equals("ol")) nested.add(kid); else holder.kids.add(kid);
            }
            emit("li", holder, list == null ? "ul" : list);
            for (Node kid : nested) walk(kid, kid.tag);
            return;
        }
        if (tag.equals("blockquote")) {
            boolean flat = node.kids.stream().allMatch(this::isInline);
            if (flat) { emit("blockquote", node, null); return; }
            for (Node kid : node.kids) {
                if (kid.tag.equals("#text") && kid.text.isBlank()) continue;
                if (isInline(kid) || TEXT_BLOCKS.contains(kid.tag)) emit("blockquote", kid, null); else block(kid, list);
            }
            return;
        }
        if (TEXT_BLOCKS.contains(tag)) {
            // Images inside a paragraph of their own become image blocks.
            List<Node> pictures = new ArrayList<>();
            collectImages(node, pictures);
            if (!pictures.isEmpty() && plainText(node).isBlank() && !tag.equals("figcaption")) {
                for (Node picture : pictures) image(picture);
                return;
            }
            emit(tag, node, null);
            return;
        }
        if (tag.equals("br") || tag.equals("hr")) return;
        walk(node, list);
    }

    private void emit(String tag, Node node, String list) throws Exception {
        JSONArray runs = new JSONArray();
        StringBuilder text = new StringBuilder();
        boolean pre = tag.equals("pre");
        runs(node, List.of(), null, pre, runs, text);
        trim(runs, text);
        if (text.toString().isBlank() && !hasImage(runs)) return;
        JSONObject block = new JSONObject().put("tag", tag).put("runs", runs).put("text", text.toString().trim());
        if (list != null) block.put("list", list);
        result.blocks.put(block);
        result.text.append(text.toString().trim()).append('\n');
    }

    private void runs(Node node, List<String> marks, String href, boolean pre, JSONArray runs, StringBuilder text) throws Exception {
        for (Node kid : node.kids) {
            switch (kid.tag) {
                case "#text" -> addRun(runs, text, clean(kid.text, pre), marks, href);
                case "br" -> addRun(runs, text, "\n", marks, href);
                case "img" -> {
                    JSONObject picture = picture(kid);
                    if (picture != null) runs.put(picture.put("tag", "img"));
                }
                default -> {
                    if (SKIP.contains(kid.tag)) continue;
                    List<String> inner = new ArrayList<>(marks);
                    String mark = switch (kid.tag) {
                        case "strong", "b" -> "strong";
                        case "em", "i" -> "em";
                        case "code", "kbd", "samp" -> "code";
                        case "sup" -> "sup";
                        case "sub" -> "sub";
                        default -> null;
                    };
                    if (mark != null && !inner.contains(mark)) inner.add(mark);
                    String link = kid.tag.equals("a") ? absolute(kid.attrs.get("href")) : null;
                    if (link != null && !link.startsWith("http")) link = null;
                    runs(kid, inner, link != null ? link : href, pre || kid.tag.equals("pre"), runs, text);
                }
            }
        }
    }

    private static void addRun(JSONArray runs, StringBuilder text, String value, List<String> marks, String href) throws Exception {
        if (value.isEmpty()) return;
        // Whitespace between runs collapses to one space.
        if (value.equals(" ") && (text.length() == 0 || Character.isWhitespace(text.charAt(text.length() - 1)))) return;
        text.append(value);
        JSONObject last = runs.length() > 0 ? runs.getJSONObject(runs.length() - 1) : null;
        JSONArray markArray = new JSONArray(marks);
        if (last != null && !last.has("tag") && last.optString("href").equals(href == null ? "" : href)
                && String.valueOf(last.optJSONArray("marks")).equals(String.valueOf(marks.isEmpty() ? null : markArray))) {
            last.put("text", last.getString("text") + value);
            return;
        }
        JSONObject run = new JSONObject().put("text", value);
        if (!marks.isEmpty()) run.put("marks", markArray);
        if (href != null) run.put("href", href);
        runs.put(run);
    }

    private static void trim(JSONArray runs, StringBuilder text) throws Exception {
        for (int i = 0; i < runs.length(); i++) {
            JSONObject run = runs.getJSONObject(i);
            if (run.has("tag")) continue;
            run.put("text", run.getString("text").replaceAll("^[ \\t]+", ""));
            break;
        }
        for (int i = runs.length() - 1; i >= 0; i--) {
            JSONObject run = runs.getJSONObject(i);
            if (run.has("tag")) continue;
            run.put("text", run.getString("text").replaceAll("[\\s]+$", ""));
            break;
        }
        for (int i = runs.length() - 1; i >= 0; i--) {
            if (!runs.getJSONObject(i).has("tag") && runs.getJSONObject(i).getString("text").isEmpty()) runs.remove(i);
        }
        String trimmed = text.toString().trim();
        text.setLength(0);
        text.append(trimmed);
    }

    private static boolean hasImage(JSONArray runs) throws Exception {
        for (int i = 0; i < runs.length(); i++) if (runs.getJSONObject(i).has("tag")) return true;
        return false;
    }

    private static void collectImages(Node node, List<Node> out) {
        for (Node kid : node.kids) {
            if (kid.tag.equals("img")) out.add(kid); else collectImages(kid, out);
        }
    }

    private static String plainText(Node node) {
        if (node.tag.equals("#text")) return node.text;
        StringBuilder out = new StringBuilder();
        for (Node kid : node.kids) out.append(plainText(kid));
        return out.toString().replace('\u00a0', ' ');
    }

    private void image(Node node) throws Exception {
        JSONObject picture = picture(node);
        if (picture != null) result.blocks.put(picture.put("tag", "img"));
    }

    /** The image's source (lazy-loading attributes first when src is a placeholder), saved when possible. */
    private JSONObject picture(Node node) throws Exception {
        String src = node.attrs.getOrDefault("src", "");
        if (src.isBlank() || src.startsWith("data:")) src = node.attrs.getOrDefault("data-src", node.attrs.getOrDefault("data-original", ""));
        String url = absolute(src);
        if (url == null || !url.startsWith("http")) return null;
        JSONObject picture = new JSONObject().put("src", url).put("alt", node.attrs.getOrDefault("alt", ""));
        String id = images.apply(url);
        if (id != null) {
            picture.put("asset_id", id);
            if (result.firstImage == null) result.firstImage = id;
        }
        return picture;
    }

    private void table(Node node) throws Exception {
        List<Node> rows = new ArrayList<>();
        collect(node, "tr", rows);
        JSONArray out = new JSONArray();
        StringBuilder text = new StringBuilder();
        for (Node row : rows) {
            JSONArray cells = new JSONArray();
            for (Node cell : row.kids) {
                if (!cell.tag.equals("td") && !cell.tag.equals("th")) continue;
                JSONArray runs = new JSONArray();
                StringBuilder cellText = new StringBuilder();
                runs(cell, List.of(), null, false, runs, cellText);
                trim(runs, cellText);
                JSONObject value = new JSONObject().put("tag", cell.tag).put("runs", runs).put("text", cellText.toString());
                for (String span : List.of("colspan", "rowspan")) {
                    try {
                        int count = Integer.parseInt(cell.attrs.getOrDefault(span, "1").trim());
                        if (count > 1) value.put(span, count);
                    } catch (NumberFormatException ignored) {
                        // A malformed span counts as one cell.
                    }
                }
                cells.put(value);
                text.append(cellText).append(' ');
            }
            if (cells.length() > 0) out.put(cells);
            text.append('\n');
        }
        if (out.length() == 0) return;
        JSONObject block = new JSONObject().put("tag", "table").put("rows", out).put("text", text.toString().trim());
        Node caption = find(node, "caption");
        if (caption != null) block.put("caption", clean(plainText(caption), false).trim());
        result.blocks.put(block);
        result.text.append(text.toString().trim()).append('\n');
    }

    private static void collect(Node node, String tag, List<Node> out) {
        for (Node kid : node.kids) {
            if (kid.tag.equals(tag)) out.add(kid);
            else if (!kid.tag.equals("table")) collect(kid, tag, out);
        }
    }

    private String absolute(String value) {
        if (value == null || value.isBlank()) return null;
        try {
            URI uri = base == null ? URI.create(value.trim()) : base.resolve(value.trim());
            return uri.toString();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
