// Stands in for the server's asset store: asset content with its type and length, image variants
// scaled with javax.imageio (the manifest the app's ImageManifest.kt checks), text segments
// extracted from PDF and .docx files, and voice originals converted to a playable WAV.
package com.mivatec.stub;

import com.mivatec.stub.StubServer.ApiError;
import com.mivatec.stub.StubServer.Resp;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.xml.parsers.DocumentBuilderFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class Assets {
    static final class Asset {
        final String id = UUID.randomUUID().toString();
        final String owner;
        final String mime;
        final String filename;
        final byte[] data;
        final String sha256;
        int width;
        int height;
        final Map<String, String> variants = new HashMap<>();
        JSONArray segments;

        Asset(String owner, String mime, String filename, byte[] data) throws Exception {
            this.owner = owner;
            this.mime = mime;
            this.filename = filename;
            this.data = data;
            this.sha256 = Library.sha256(data);
        }
    }

    /** Variant name to the longest edge it may have. */
    private static final Map<String, Integer> TIERS = new LinkedHashMap<>();
    static {
        TIERS.put("thumb-v1", 320);
        TIERS.put("preview-v1", 1280);
        TIERS.put("preview-hd-v1", 2560);
    }
    private static final List<String> VARIANT_MIMES = List.of("image/jpeg", "image/png", "image/webp", "image/gif");
    private static final String RECIPE = "scale-r1";

    final Map<String, Asset> all = new HashMap<>();

    Asset add(String owner, String mime, String filename, byte[] data) throws Exception {
        Asset asset = new Asset(owner, mime, filename, data);
        if (mime.startsWith("image/")) {
            try {
                BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
                if (image != null) { asset.width = image.getWidth(); asset.height = image.getHeight(); }
            } catch (Exception ignored) {
                // Unreadable images keep no size; they get no variants.
            }
        }
        all.put(asset.id, asset);
        return asset;
    }

    /** The owner's asset; anything else, including someone else's, reads as not found. */
    Asset owned(String owner, String id) {
        Asset asset = all.get(id);
        if (!id.matches("[a-f0-9-]{36}") || asset == null || !asset.owner.equals(owner)) {
            throw new ApiError(404, "NOT_FOUND", "资源不存在或已失效");
        }
        return asset;
    }

    void remove(Collection<String> ids) {
        for (String id : ids) {
            Asset asset = all.remove(id);
            if (asset != null) asset.variants.values().forEach(all::remove);
        }
    }

    void removeOwner(String owner) {
        all.values().removeIf(asset -> asset.owner.equals(owner));
    }

    Resp content(Asset asset, boolean inline) {
        String type = asset.mime.startsWith("text/") ? asset.mime + "; charset=utf-8" : asset.mime;
        String name = URLEncoder.encode(asset.filename, StandardCharsets.UTF_8).replace("+", "%20");
        return new Resp(200, type, asset.data)
            .header("Content-Disposition", (inline ? "inline" : "attachment") + "; filename*=UTF-8''" + name)
            .header("Cache-Control", "private, no-store")
            .header("ETag", "\"" + asset.sha256 + "\"");
    }

    static String mimeFor(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        String ext = lower.substring(lower.lastIndexOf('.') + 1);
        return switch (ext) {
            case "html", "htm" -> "text/html";
            case "txt" -> "text/plain";
            case "css" -> "text/css";
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "gif" -> "image/gif";
            case "webp" -> "image/webp";
            case "pdf" -> "application/pdf";
            case "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
            case "wav" -> "audio/wav";
            case "aif", "aiff" -> "audio/aiff";
            case "m4a" -> "audio/mp4";
            case "mp4" -> "video/mp4";
            default -> "application/octet-stream";
        };
    }

    /** The image type from the file's first bytes, or null when it is not a known image. */
    static String sniff(byte[] data) {
        if (data.length >= 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') return "image/png";
        if (data.length >= 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8 && (data[2] & 0xff) == 0xff) return "image/jpeg";
        if (data.length >= 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F' && data[3] == '8') return "image/gif";
        if (data.length >= 12 && data[0] == 'R' && data[1] == 'I' && data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P') return "image/webp";
        return null;
    }

    // ---- image variants ----

    /** The variant manifest; with a variant named, that variant is prepared first. */
    JSONObject manifest(Asset asset, String prepare) throws Exception {
        if (!asset.mime.startsWith("image/") || asset.width == 0) throw new ApiError(415, "NOT_IMAGE", "这个资源不是可预览的图片");
        if (prepare != null) {
            if (!TIERS.containsKey(prepare)) throw new ApiError(400, "BAD_REQUEST", "没有这个图片规格");
            asset.variants.computeIfAbsent(prepare, tier -> prepareVariant(asset, TIERS.get(tier)));
        }
        JSONArray variants = new JSONArray();
        for (String tier : TIERS.keySet()) {
            String ref = asset.variants.get(tier);
            JSONObject variant = new JSONObject().put("variant", tier).put("recipe_version", tier + "/" + RECIPE)
                .put("original_reference", asset.id.equals(ref)).put("animation_budget_verified", false);
            if (ref == null) variant.put("state", "missing");
            else if (ref.equals("unsupported")) variant.put("state", "unsupported");
            else variant.put("state", "ready").put("resource", resource(all.get(ref)));
            variants.put(variant);
        }
        return new JSONObject().put("schema_version", 1).put("source_asset_id", asset.id)
            .put("source_version", "sha256:" + asset.sha256.substring(0, 16)).put("original", resource(asset))
            .put("variants", variants).put("retry_after", 2);
    }

    private static JSONObject resource(Asset asset) throws Exception {
        return new JSONObject().put("asset_id", asset.id).put("mime", asset.mime).put("bytes", (long) asset.data.length)
            .put("width", asset.width).put("height", asset.height).put("sha256", asset.sha256).put("animated", false);
    }

    /**
     * The original serves as the variant when it already fits the tier and the app's limits for
     * a reused original (static, at most 256 KiB and 4,000,000 pixels); otherwise a scaled copy is
     * made: PNG for PNG sources, JPEG for the rest. Returns the asset id, or "unsupported".
     */
    private String prepareVariant(Asset asset, int edge) {
        int longest = Math.max(asset.width, asset.height);
        if (asset.mime.equals("image/gif")) return "unsupported";
        if (longest <= edge && asset.data.length <= 256 * 1024 && (long) asset.width * asset.height <= 4_000_000L
                && VARIANT_MIMES.contains(asset.mime)) {
            return asset.id;
        }
        try {
            BufferedImage source = ImageIO.read(new ByteArrayInputStream(asset.data));
            double scale = Math.min(1.0, (double) edge / longest);
            int width = Math.max(1, (int) Math.round(asset.width * scale));
            int height = Math.max(1, (int) Math.round(asset.height * scale));
            boolean png = asset.mime.equals("image/png");
            BufferedImage target = new BufferedImage(width, height, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
            Graphics2D g = target.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(source, 0, 0, width, height, java.awt.Color.WHITE, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(target, png ? "png" : "jpg", out)) return "unsupported";
            String base = asset.filename.replaceFirst("\\.[^.]*$", "");
            Asset variant = add(asset.owner, png ? "image/png" : "image/jpeg", base + "-" + edge + (png ? ".png" : ".jpg"), out.toByteArray());
            return variant.id;
        } catch (Exception e) {
            return "unsupported";
        }
    }

    // ---- voice ----

    /** A 16-bit PCM WAV made from any audio file javax.sound can read. */
    Asset playable(Asset original) throws Exception {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(original.data))) {
            AudioFormat source = in.getFormat();
            AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, source.getSampleRate(), 16,
                source.getChannels(), source.getChannels() * 2, source.getSampleRate(), false);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            AudioSystem.write(AudioSystem.getAudioInputStream(pcm, in), AudioFileFormat.Type.WAVE, out);
            String base = original.filename.replaceFirst("\\.[^.]*$", "");
            return add(original.owner, "audio/wav", base + ".wav", out.toByteArray());
        }
    }

    // ---- documents ----

    /** Text segments of a file: one per PDF page, or one per .docx paragraph; cached per asset. */
    JSONArray segments(Asset asset) throws Exception {
        if (asset.segments != null) return asset.segments;
        JSONArray out = new JSONArray();
        String name = asset.filename.toLowerCase(Locale.ROOT);
        try {
            if (asset.mime.equals("application/pdf") || name.endsWith(".pdf")) {
                List<String> pages = pdfPages(asset.data);
                for (int i = 0; i < pages.size(); i++) {
                    if (!pages.get(i).isBlank()) out.put(new JSONObject().put("locator", "第 " + (i + 1) + " 页").put("text", pages.get(i)));
                }
            } else if (name.endsWith(".docx")) {
                List<String> paragraphs = docxParagraphs(asset.data);
                for (int i = 0; i < paragraphs.size(); i++) {
                    out.put(new JSONObject().put("locator", "第 " + (i + 1) + " 段").put("text", paragraphs.get(i)));
                }
            } else if (asset.mime.startsWith("text/")) {
                String[] lines = new String(asset.data, StandardCharsets.UTF_8).split("\n");
                for (int i = 0; i < lines.length; i++) {
                    if (!lines[i].isBlank()) out.put(new JSONObject().put("locator", "第 " + (i + 1) + " 行").put("text", lines[i].strip()));
                }
            }
        } catch (Exception e) {
            // A file that can't be read gives no segments.
            out = new JSONArray();
        }
        asset.segments = out;
        return out;
    }

    private static List<String> docxParagraphs(byte[] data) throws Exception {
        byte[] xml = null;
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                if (entry.getName().equals("word/document.xml")) { xml = zip.readAllBytes(); break; }
            }
        }
        List<String> out = new ArrayList<>();
        if (xml == null) return out;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        String w = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
        NodeList paragraphs = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getElementsByTagNameNS(w, "p");
        for (int i = 0; i < paragraphs.getLength(); i++) {
            StringBuilder text = new StringBuilder();
            collectRuns(paragraphs.item(i), text);
            if (!text.toString().isBlank()) out.add(text.toString().strip());
        }
        return out;
    }

    private static void collectRuns(Node node, StringBuilder text) {
        for (Node kid = node.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
            if (!(kid instanceof Element)) continue;
            switch (kid.getLocalName()) {
                case "t" -> text.append(kid.getTextContent());
                case "tab" -> text.append('\t');
                case "br", "cr" -> text.append('\n');
                default -> collectRuns(kid, text);
            }
        }
    }

    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+\\d+\\s+R");

    /**
     * Page texts of a PDF, read from its content streams' text operators (Tj, TJ, ', "); streams
     * may be plain or FlateDecode. Text is taken as single-byte; CID-keyed fonts are not decoded.
     */
    private static List<String> pdfPages(byte[] data) throws Exception {
        String file = new String(data, StandardCharsets.ISO_8859_1);
        Map<Integer, String> objects = new HashMap<>();
        Matcher matcher = OBJECT.matcher(file);
        while (matcher.find()) objects.put(Integer.parseInt(matcher.group(1)), matcher.group(2));
        List<Integer> pages = new ArrayList<>();
        for (Map.Entry<Integer, String> entry : objects.entrySet()) {
            Matcher root = Pattern.compile("/Type\\s*/Catalog.*?/Pages\\s+(\\d+)\\s+\\d+\\s+R", Pattern.DOTALL).matcher(entry.getValue());
            if (root.find()) pageTree(objects, Integer.parseInt(root.group(1)), pages, 0);
        }
        List<String> out = new ArrayList<>();
        for (int page : pages) {
            Matcher contents = Pattern.compile("/Contents\\s*(\\[[^\\]]*\\]|\\d+\\s+\\d+\\s+R)").matcher(objects.get(page));
            StringBuilder text = new StringBuilder();
            if (contents.find()) {
                Matcher ref = REF.matcher(contents.group(1));
                while (ref.find()) {
                    String stream = stream(objects.get(Integer.parseInt(ref.group(1))));
                    if (stream != null) text.append(pdfText(stream));
                }
            }
            out.add(text.toString().replaceAll("[ \\t]+\\n", "\n").replaceAll("\\n{2,}", "\n").strip());
        }
        return out;
    }

    private static void pageTree(Map<Integer, String> objects, int id, List<Integer> pages, int depth) {
        String body = objects.get(id);
        if (body == null || depth > 32) return;
        if (body.matches("(?s).*/Type\\s*/Pages\\b.*")) {
            Matcher kids = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]").matcher(body);
            if (!kids.find()) return;
            Matcher ref = REF.matcher(kids.group(1));
            while (ref.find()) pageTree(objects, Integer.parseInt(ref.group(1)), pages, depth + 1);
        } else if (body.matches("(?s).*/Type\\s*/Page\\b.*")) {
            pages.add(id);
        }
    }

    private static String stream(String object) throws Exception {
        if (object == null) return null;
        int start = object.indexOf("stream");
        int end = object.lastIndexOf("endstream");
        if (start < 0 || end < start) return null;
        start += "stream".length();
        if (object.charAt(start) == '\r') start++;
        if (object.charAt(start) == '\n') start++;
        byte[] raw = object.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
        if (!object.substring(0, start).contains("/FlateDecode")) return new String(raw, StandardCharsets.ISO_8859_1);
        Inflater inflater = new Inflater();
        inflater.setInput(raw);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!inflater.finished()) {
            int n = inflater.inflate(buffer);
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
            out.write(buffer, 0, n);
        }
        inflater.end();
        return out.toString(StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(String content) {
        StringBuilder out = new StringBuilder();
        List<Object> operands = new ArrayList<>();
        Deque<List<Object>> arrays = new ArrayDeque<>();
        int i = 0;
        int n = content.length();
        while (i < n) {
            char c = content.charAt(i);
            Object token = null;
            if (Character.isWhitespace(c)) { i++; continue; }
            if (c == '%') { while (i < n && content.charAt(i) != '\n' && content.charAt(i) != '\r') i++; continue; }
            if (c == '(') {
                StringBuilder value = new StringBuilder();
                i = literal(content, i + 1, value);
                token = value.toString();
            } else if (c == '<' && i + 1 < n && content.charAt(i + 1) != '<') {
                int end = content.indexOf('>', i);
                if (end < 0) end = n;
                String hex = content.substring(i + 1, end).replaceAll("\\s", "");
                if (hex.length() % 2 == 1) hex += "0";
                StringBuilder value = new StringBuilder();
                for (int k = 0; k + 2 <= hex.length(); k += 2) value.append((char) Integer.parseInt(hex.substring(k, k + 2), 16));
                token = value.toString();
                i = end + 1;
            } else if (c == '[') { arrays.push(new ArrayList<>()); i++; continue; }
            else if (c == ']') {
                List<Object> array = arrays.isEmpty() ? new ArrayList<>() : arrays.pop();
                token = array;
                i++;
            } else if (c == '<' || c == '>' || c == '{' || c == '}') { i++; continue; }
            else {
                int start = i;
                while (i < n && !Character.isWhitespace(content.charAt(i)) && "()<>[]{}/%".indexOf(content.charAt(i)) < 0) i++;
                if (c == '/') { i++; while (i < n && !Character.isWhitespace(content.charAt(i)) && "()<>[]{}/%".indexOf(content.charAt(i)) < 0) i++; }
                String word = content.substring(start, Math.max(i, start + 1));
                if (i == start) i++;
                if (c == '/' || word.matches("[+-]?[0-9.]+")) {
                    token = word.startsWith("/") ? word : (Object) parseNumber(word);
                } else if (arrays.isEmpty()) {
                    operate(word, operands, out);
                    operands.clear();
                    continue;
                } else continue;
            }
            if (!arrays.isEmpty()) arrays.peek().add(token); else operands.add(token);
        }
        return out.toString();
    }

    private static double parseNumber(String word) {
        try { return Double.parseDouble(word); } catch (NumberFormatException e) { return 0; }
    }

    private static void operate(String op, List<Object> operands, StringBuilder out) {
        Object last = operands.isEmpty() ? null : operands.get(operands.size() - 1);
        switch (op) {
            case "Tj" -> { if (last instanceof String s) out.append(s); }
            case "'", "\"" -> { out.append('\n'); if (last instanceof String s) out.append(s); }
            case "TJ" -> {
                if (last instanceof List<?> parts) {
                    for (Object part : parts) {
                        if (part instanceof String s) out.append(s);
                        else if (part instanceof Double d && d < -200) out.append(' ');
                    }
                }
            }
            case "Td", "TD" -> {
                if (operands.size() >= 2 && operands.get(1) instanceof Double y && y != 0) out.append('\n');
                else out.append(' ');
            }
            case "T*", "ET", "Tm" -> out.append('\n');
            default -> { }
        }
    }

    /** Reads a literal string after its '('; returns the index after the closing ')'. */
    private static int literal(String content, int i, StringBuilder value) {
        int depth = 0;
        while (i < content.length()) {
            char c = content.charAt(i++);
            if (c == '\\' && i < content.length()) {
                char e = content.charAt(i++);
                switch (e) {
                    case 'n' -> value.append('\n');
                    case 'r' -> value.append('\r');
                    case 't' -> value.append('\t');
                    case 'b' -> value.append('\b');
                    case 'f' -> value.append('\f');
                    case '\r', '\n' -> { if (e == '\r' && i < content.length() && content.charAt(i) == '\n') i++; }
                    default -> {
                        if (e >= '0' && e <= '7') {
                            int code = e - '0';
                            for (int k = 0; k < 2 && i < content.length() && content.charAt(i) >= '0' && content.charAt(i) <= '7'; k++) {
                                code = code * 8 + (content.charAt(i++) - '0');
                            }
                            value.append((char) (code & 0xff));
                        } else value.append(e);
                    }
                }
            } else if (c == '(') { depth++; value.append(c); }
            else if (c == ')') { if (depth-- == 0) return i; value.append(c); }
            else value.append(c);
        }
        return i;
    }
}
