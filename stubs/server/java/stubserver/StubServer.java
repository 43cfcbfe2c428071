// Stand-in for the publisher's web service (not part of the project): an HTTP server on 127.0.0.1 that answers the
// app's endpoints and serves its files, computed from the catalog in stubs/server/data.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class StubServer {

    /** A message the app posted to the monitoring service. */
    public record Monitoring(String type, String message) {
    }

    /** A refused call: answered with status 1 and this message. */
    static final class Refusal extends RuntimeException {
        Refusal(String message) {
            super(message);
        }
    }

    private static final String PREFIX = "/api58/";
    private static final List<String> SERVICES = List.of("fetchApplicationData", "fetchContentContainers", "fetchContents",
            "monitoring", "fetchAd", "purchaseGoogleProduct", "restorePurchases", "loginToEditor", "loginToKiosk",
            "loginToKioskByProfile", "fetchSearchContents");
    private static final int SEARCH_PAGE_SIZE = 10;

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "stub-server");
        thread.setDaemon(true);
        return thread;
    });
    private final File data = new File(System.getProperty("basedir", "."), "stubs/server/data");
    private final List<Monitoring> monitoring = new CopyOnWriteArrayList<>();
    /** The first day of each subscription the verification accepted, by purchase token. */
    private final Map<String, LocalDate> subscriptionStarts = new ConcurrentHashMap<>();
    private volatile boolean down;

    private StubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static StubServer start(int port) {
        try {
            StubServer server = new StubServer(port);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** While down, every connection is closed without an answer. */
    public void setDown(boolean down) {
        this.down = down;
    }

    public List<Monitoring> monitoringMessages() {
        return new ArrayList<>(monitoring);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (down) return;
            try {
                route(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
            }
        }
    }

    /** Services by their last path segment; anything else is a file, the same under spare/. */
    private void route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith(PREFIX)) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String name = path.substring(PREFIX.length());
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + http.getAddress().getPort()) + PREFIX;
        if (SERVICES.contains(name)) {
            answer(exchange, name, base);
        } else {
            serveFile(exchange, name.startsWith("spare/") ? name.substring(6) : name, base);
        }
    }

    // ---- web services: form POST in, {"status":0|1,"data":{...}} out

    private void answer(HttpExchange exchange, String name, String base) throws Exception {
        Map<String, String> params = form(exchange);
        JSONObject answer = new JSONObject();
        try {
            checkToken(base + name, params);
            answer.put("data", service(name, params, base)).put("status", 0);
        } catch (Refusal refusal) {
            answer.put("status", 1).put("data", new JSONObject().put("message", refusal.getMessage())
                    .put("alertMsg", refusal.getMessage()));
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(UTF_8));
    }

    private JSONObject service(String name, Map<String, String> params, String base) throws Exception {
        switch (name) {
            case "fetchApplicationData":
                return applicationData(base);
            case "fetchContentContainers":
                return containers(params, base);
            case "fetchContents":
                return contents(params, base);
            case "monitoring":
                monitoring.add(new Monitoring(params.get("type"), params.get("message")));
                return new JSONObject();
            case "fetchAd":
                return ads(params, base);
            case "purchaseGoogleProduct":
                return verifyPurchase(params, base);
            case "restorePurchases":
                return restore(params, base);
            case "loginToEditor":
                return editorLogin(params, base);
            case "fetchSearchContents":
                return search(params, base);
            default:
                return corporateLogin(name, params, base);
        }
    }

    /** The token is the SHA-1 of the native stand-in's value for (url, currentTs, appId, random). */
    private static void checkToken(String url, Map<String, String> params) {
        String expected = sha1(fnv("ws", url, params.get("currentTs"), params.get("appId"), params.get("random")));
        if (!expected.equals(params.get("token"))) throw new Refusal("Jeton invalide");
    }

    private JSONObject applicationData(String base) throws Exception {
        JSONObject feed = json("app.json", base);
        JSONObject params = feed.getJSONObject("params");
        for (String service : SERVICES) {
            if (!service.equals("fetchApplicationData")) params.put(service + "WS", base + service);
        }
        JSONObject catalog = json("catalog.json", base);
        feed.getJSONObject("display").put("rubricIds", catalog.getJSONObject("rubrics").names())
                .put("categoryIds", catalog.getJSONObject("categories").names());
        return feed;
    }

    /** A corporate session (kioskUserToken) gets the issues of its account's rubrics as offered issues. */
    private JSONObject containers(Map<String, String> params, String base) throws Exception {
        JSONObject catalog = json("catalog.json", base);
        if (params.containsKey("kioskUserToken")) {
            JSONObject account = account("corporate", "token", params.get("kioskUserToken"), null, base);
            JSONArray rubrics = account.getJSONArray("rubrics");
            for (int i = 0; i < rubrics.length(); i++) {
                JSONObject rubric = catalog.getJSONObject("rubrics").getJSONObject(rubrics.getString(i));
                rubric.put("offeredIssues", rubric.getJSONArray("issues"));
            }
        }
        return new JSONObject().put("rubrics", pick(catalog.getJSONObject("rubrics"), params.get("rubricIds")))
                .put("categories", pick(catalog.getJSONObject("categories"), params.get("categoryIds")));
    }

    private static JSONObject pick(JSONObject all, String askedIds) throws Exception {
        JSONObject picked = new JSONObject();
        JSONArray asked = array(askedIds);
        for (int i = 0; i < asked.length(); i++) {
            if (all.has(asked.getString(i))) picked.put(asked.getString(i), all.getJSONObject(asked.getString(i)));
        }
        return picked;
    }

    private JSONObject contents(Map<String, String> params, String base) throws Exception {
        Map<String, JSONObject> issues = issues(base);
        JSONArray asked = array(params.get("contentIds"));
        JSONArray answer = new JSONArray();
        for (int i = 0; i < asked.length(); i++) {
            JSONObject issue = issues.get(asked.getString(i));
            if (issue != null) answer.put(issueJson(issue, issues, base));
        }
        return new JSONObject().put("issues", answer);
    }

    /** The catalog issue with its URLs, sizes and times, as Issue.fillObjectFromJSON reads it. */
    private JSONObject issueJson(JSONObject source, Map<String, JSONObject> issues, String base) throws Exception {
        JSONObject issue = new JSONObject(source.toString());
        String id = issue.getString("contentId");
        long time = issue.optLong("timestamp");
        issue.remove("summary");
        issue.remove("pagesText");
        issue.put("coverURL", base + "covers/" + id + ".png").put("coverSpareURL", base + "spare/covers/" + id + ".png")
                .put("coverHDURL", base + "covers/" + id + ".png").put("coverHDSpareURL", base + "spare/covers/" + id + ".png")
                .put("coverTimestamp", time);
        String[][] parts = {{"pdf", "document", id + ".pdf"}, {"summary", "summary", "summary.json"}, {"reflow", "reflow", "reflow.zip"}};
        for (String[] part : parts) {
            byte[] file = issueFile(id, part[2], base);
            if (file == null) continue;
            issue.put(part[0] + "FileSize", file.length).put(part[0] + "FileTime", time)
                    .put(part[1] + "URL", base + "files/" + id + "/" + part[2])
                    .put(part[1] + "SpareURL", base + "spare/files/" + id + "/" + part[2]);
        }
        JSONArray articles = issue.optJSONArray("articles");
        for (int i = 0; articles != null && i < articles.length(); i++) {
            JSONObject article = articles.getJSONObject(i);
            article.put("audioURL", base + "audio/" + id + "/" + article.getString("articleId") + ".mp3");
        }
        JSONArray supplementIds = (JSONArray) issue.remove("supplements");
        if (supplementIds != null) {
            JSONArray supplements = new JSONArray();
            for (int i = 0; i < supplementIds.length(); i++) {
                supplements.put(issueJson(issues.get(supplementIds.getString(i)), issues, base));
            }
            issue.put("supplements", supplements);
        }
        return issue;
    }

    private JSONObject ads(Map<String, String> params, String base) throws Exception {
        JSONObject all = json("ads.json", base);
        JSONArray ads = new JSONArray();
        String id = params.get("adId");
        if (id != null && all.has(id)) ads.put(all.getJSONObject(id).put("id", id));
        return new JSONObject().put("ads", ads);
    }

    // ---- purchases: the store stand-in sells the products of products.json, with tokens "token-<productId>-<n>"

    private JSONObject verifyPurchase(Map<String, String> params, String base) throws Exception {
        String productId = params.get("productId");
        String token = params.get("purchaseToken");
        boolean subscription = "2".equals(params.get("productType"));
        if (!sold(productId, token, subscription ? "subs" : "inapp")) throw new Refusal("Achat non reconnu");
        return subscription ? subscription(productId, token, base) : new JSONObject().put("productId", productId);
    }

    /** Answers both keys always: the in-app product ids and the subscriptions whose purchase is genuine. */
    private JSONObject restore(Map<String, String> params, String base) throws Exception {
        JSONArray products = new JSONArray();
        JSONArray subscriptions = new JSONArray();
        JSONArray inApps = array(params.get("inAppsHistory"));
        for (int i = 0; i < inApps.length(); i++) {
            JSONObject purchase = inApps.getJSONObject(i);
            if (sold(purchase.optString("productId"), purchase.optString("purchaseToken"), "inapp")) products.put(purchase.getString("productId"));
        }
        JSONArray subs = array(params.get("subsHistory"));
        for (int i = 0; i < subs.length(); i++) {
            JSONObject purchase = subs.getJSONObject(i);
            String productId = purchase.optString("productId");
            String token = purchase.optString("purchaseToken");
            if (sold(productId, token, "subs")) subscriptions.put(subscription(productId, token, base));
        }
        return new JSONObject().put("products", products).put("subscriptions", subscriptions);
    }

    private boolean sold(String productId, String token, String type) throws Exception {
        JSONArray products = new JSONArray(new String(bytes("products.json"), UTF_8));
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.getJSONObject(i);
            if (product.getString("productId").equals(productId) && product.getString("type").equals(type)) {
                return token != null && token.matches("token-" + Pattern.quote(productId) + "-\\d+");
            }
        }
        return false;
    }

    /** A subscription runs from the day its token was first verified, for the periodicity of its offer. */
    private JSONObject subscription(String productId, String token, String base) throws Exception {
        String periodicity = "m1";
        JSONArray offers = json("app.json", base).getJSONObject("display").getJSONArray("subscriptions");
        for (int i = 0; i < offers.length(); i++) {
            if (offers.getJSONObject(i).getString("productId").equals(productId)) periodicity = offers.getJSONObject(i).getString("periodicity");
        }
        LocalDate start = subscriptionStarts.computeIfAbsent(token, t -> LocalDate.now());
        int count = Integer.parseInt(periodicity.substring(1));
        LocalDate end = periodicity.startsWith("d") ? start.plusDays(count)
                : periodicity.startsWith("y") ? start.plusYears(count) : start.plusMonths(count);
        return new JSONObject().put("productId", productId).put("purchaseToken", token).put("startDate", start.toString())
                .put("endDate", end.toString()).put("autoRenewing", true);
    }

    // ---- accounts (accounts.json): publisher subscribers and corporate accounts

    private JSONObject account(String kind, String key, String value, String password, String base) throws Exception {
        JSONArray accounts = json("accounts.json", base).getJSONArray(kind);
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            if (account.getString(key).equals(value) && (password == null || account.getString("password").equals(password))) {
                return account;
            }
        }
        throw new Refusal(password != null ? "Identifiant ou mot de passe incorrect." : "Compte inconnu.");
    }

    /** The subscriber's rights: its periods (also as the first period's startDate, endDate and sections) or its issues. */
    private JSONObject editorLogin(Map<String, String> params, String base) throws Exception {
        JSONObject account = account("editor", "login", params.get("login"), String.valueOf(params.get("password")), base);
        JSONObject answer = new JSONObject().put("alertMsg", "").put("userId", account.getString("userId"))
                .put("profile", account.getString("profile")).put("rssArticleAccessAllowed", account.getInt("rssArticleAccessAllowed"));
        JSONArray periods = account.optJSONArray("periods");
        if (periods != null) {
            JSONObject first = periods.getJSONObject(0);
            answer.put("periods", periods).put("startDate", first.getString("startDate")).put("endDate", first.getString("endDate"))
                    .put("sections", first.getJSONArray("rubrics"));
        } else {
            answer.put("issues", account.getJSONArray("issues"));
        }
        return answer;
    }

    /** loginToKiosk checks login and password, loginToKioskByProfile the profile; both answer the account's session. */
    private JSONObject corporateLogin(String name, Map<String, String> params, String base) throws Exception {
        JSONObject account = name.equals("loginToKiosk")
                ? account("corporate", "login", params.get("login"), String.valueOf(params.get("password")), base)
                : account("corporate", "profile", params.get("profile"), null, base);
        JSONObject rubrics = json("catalog.json", base).getJSONObject("rubrics");
        JSONArray contentIds = new JSONArray();
        for (int i = 0; i < account.getJSONArray("rubrics").length(); i++) {
            JSONArray issues = rubrics.getJSONObject(account.getJSONArray("rubrics").getString(i)).getJSONArray("issues");
            for (int k = 0; k < issues.length(); k++) contentIds.put(issues.getString(k));
        }
        return new JSONObject().put("token", account.getString("token")).put("userId", account.getString("userId"))
                .put("profile", account.getString("profile")).put("rubrics", account.getJSONArray("rubrics")).put("contentIds", contentIds);
    }

    // ---- search over the pages' text of the catalog

    private JSONObject search(Map<String, String> params, String base) throws Exception {
        String mode = params.getOrDefault("searchMode", "AND");
        JSONArray phrases = array(params.get("keywords"));
        List<String> words = new ArrayList<>();
        for (int i = 0; i < phrases.length(); i++) {
            String phrase = phrases.getString(i).toLowerCase(Locale.ROOT).trim();
            if (mode.equals("EQUAL")) words.add(phrase);
            else for (String word : phrase.split("\\s+")) if (!word.isEmpty()) words.add(word);
        }
        List<JSONObject> results = new ArrayList<>();
        for (JSONObject issue : issues(base).values()) {
            JSONArray texts = issue.optJSONArray("pagesText");
            JSONArray pages = new JSONArray();
            Set<String> found = new HashSet<>();
            int hits = 0;
            for (int page = 0; texts != null && page < texts.length(); page++) {
                String text = texts.getString(page);
                int pageHits = 0;
                for (String word : words) {
                    if (text.toLowerCase(Locale.ROOT).contains(word)) {
                        found.add(word);
                        pageHits++;
                    }
                }
                if (pageHits > 0) pages.put(new JSONObject().put("page", page + 1).put("context", text));
                hits += pageHits;
            }
            // OR: any word in the issue; AND and EQUAL: every word (EQUAL has one, the whole phrase) somewhere in it
            if (hits > 0 && (mode.equals("OR") || found.size() == words.size())) {
                results.add(new JSONObject().put("contentId", issue.getString("contentId")).put("contentName", issue.getString("name"))
                        .put("pages", pages).put("hits", hits).put("publicationDate", issue.optString("publicationDate")));
            }
        }
        Comparator<JSONObject> byDate = Comparator.comparing(result -> result.optString("publicationDate"));
        results.sort("date".equals(params.get("sortBy")) ? byDate.reversed()
                : Comparator.<JSONObject>comparingInt(result -> result.optInt("hits")).reversed().thenComparing(byDate.reversed()));
        int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
        JSONArray contents = new JSONArray();
        for (int i = offset; i < Math.min(results.size(), offset + SEARCH_PAGE_SIZE); i++) {
            results.get(i).remove("hits");
            results.get(i).remove("publicationDate");
            contents.put(results.get(i));
        }
        String searchId = params.getOrDefault("searchId", sha1(mode + "|" + params.get("sortBy") + "|" + words).substring(0, 12));
        return new JSONObject().put("searchId", searchId).put("total", results.size()).put("filteredKeywords", new JSONArray(words))
                .put("contents", contents);
    }

    // ---- files (GET, with Range); any path under spare/ serves the same file

    private void serveFile(HttpExchange exchange, String name, String base) throws Exception {
        String[] segments = name.split("/");
        String type = contentType(name);
        byte[] body = null;
        if (segments.length == 3 && segments[0].equals("files")) {
            body = issueFile(segments[1], segments[2], base);
        } else if (segments.length == 3 && segments[0].equals("previews")) {
            body = bytes("covers/" + segments[1] + ".png");
            type = "image/png";
        } else if (segments[0].equals("podcast")) {
            body = bytes("audio/silence.mp3");
        } else if (segments.length == 3 && segments[0].equals("audio")) {
            if (!audioAllowed(exchange, segments[1], segments[2].replace(".mp3", ""), base)) {
                send(exchange, 403, "text/plain", new byte[0]);
                return;
            }
            body = bytes("audio/silence.mp3");
        } else if (List.of("covers", "img", "web", "rss").contains(segments[0])) {
            body = bytes(name);
            if (body != null && (name.endsWith(".html") || name.endsWith(".xml"))) {
                body = new String(body, UTF_8).replace("{base}", base).getBytes(UTF_8);
            }
        }
        if (body == null) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] bounds = range.substring(6).split("-", -1);
            int from = Integer.parseInt(bounds[0]);
            int to = bounds[1].isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(bounds[1]), body.length - 1);
            if (from >= body.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                send(exchange, 416, type, new byte[0]);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            byte[] slice = new byte[to - from + 1];
            System.arraycopy(body, from, slice, 0, slice.length);
            send(exchange, 206, type, slice);
            return;
        }
        send(exchange, 200, type, body);
    }

    /** The parts of an issue download: its PDF, its table of contents and its reflow archive (null if none). */
    private byte[] issueFile(String id, String file, String base) throws Exception {
        JSONObject issue = issues(base).get(id);
        if (issue == null) return null;
        if (file.equals(id + ".pdf")) return bytes("issues/sample.pdf");
        if (file.equals("summary.json")) return issue.has("summary") ? issue.getJSONArray("summary").toString().getBytes(UTF_8) : null;
        File reflow = new File(data, "reflow/" + id);
        if (!file.equals("reflow.zip") || !reflow.isDirectory()) return null;
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            zipFolder(out, reflow, "");
        }
        return zip.toByteArray();
    }

    private static void zipFolder(ZipOutputStream out, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        java.util.Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory()) {
                zipFolder(out, file, prefix + file.getName() + "/");
                continue;
            }
            ZipEntry entry = new ZipEntry(prefix + file.getName());
            entry.setTime(0);
            out.putNextEntry(entry);
            out.write(Files.readAllBytes(file.toPath()));
            out.closeEntry();
        }
    }

    /** Article audio is served only with the token headers the app computes for that article. */
    private boolean audioAllowed(HttpExchange exchange, String contentId, String articleId, String base) throws Exception {
        JSONObject issue = issues(base).get(contentId);
        String token = exchange.getRequestHeaders().getFirst("X-MOZZO-TOKEN");
        String sign = exchange.getRequestHeaders().getFirst("X-MOZZO-SIGN");
        String time = exchange.getRequestHeaders().getFirst("X-MOZZO-TS");
        if (issue == null || token == null || sign == null || time == null) return false;
        String appId = json("catalog.json", base).getString("appId");
        boolean tokenOk = token.equals(sha1(fnv("audio", appId, contentId, articleId, time)))
                || token.equals(sha1(appId + "|" + contentId + "|" + articleId + "|" + time));
        String key = fnv("pdf", issue.optString("pdfDecryptionKey"));
        return tokenOk && (sign.equals(hmacSha256(token, key)) || sign.equals(hmacSha256(token, fnv("pdf", key))));
    }

    // ---- helpers

    private Map<String, JSONObject> issues(String base) throws Exception {
        JSONArray all = json("catalog.json", base).getJSONArray("issues");
        Map<String, JSONObject> issues = new HashMap<>();
        for (int i = 0; i < all.length(); i++) issues.put(all.getJSONObject(i).getString("contentId"), all.getJSONObject(i));
        return issues;
    }

    private JSONObject json(String file, String base) throws Exception {
        return new JSONObject(new String(bytes(file), UTF_8).replace("{base}", base));
    }

    private byte[] bytes(String file) throws IOException {
        File path = new File(data, file);
        return path.isFile() ? Files.readAllBytes(path.toPath()) : null;
    }

    private static JSONArray array(String text) throws Exception {
        return text == null || text.isEmpty() ? new JSONArray() : new JSONArray(text);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : (body + "&" + (query == null ? "" : query)).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), UTF_8), URLDecoder.decode(pair.substring(equals + 1), UTF_8));
            }
        }
        return params;
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1);
        switch (extension) {
            case "png": return "image/png";
            case "pdf": return "application/pdf";
            case "mp3": return "audio/mpeg";
            case "xml": return "application/rss+xml; charset=utf-8";
            case "html": return "text/html; charset=utf-8";
            case "json": return "application/json; charset=utf-8";
            case "zip": return "application/zip";
            default: return "application/octet-stream";
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }

    /** The native stand-in's value: 16 hex digits of FNV-1a 64 over the prefix, then "|" + each argument. */
    static String fnv(String prefix, String... args) {
        long hash = mix(0xcbf29ce484222325L, prefix);
        for (String arg : args) {
            hash = mix(hash, "|");
            if (arg != null) hash = mix(hash, arg);
        }
        return String.format("%016x", hash);
    }

    private static long mix(long hash, String text) {
        for (byte b : text.getBytes(UTF_8)) {
            hash ^= b & 0xff;
            hash *= 0x100000001b3L;
        }
        return hash;
    }

    static String sha1(String text) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hmacSha256(String text, String key) throws Exception {
        javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
        mac.init(new javax.crypto.spec.SecretKeySpec(key.getBytes(UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(text.getBytes(UTF_8)));
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
