// Stand-in for the fastshare web API (api_json2.php and file downloads), for tests on this machine.
// Files come from the data file stubserver/data.json; accounts live in memory, with no credit
// unless a test calls giveCredit.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves two HTTP paths from one JDK HttpServer on a free loopback port, backed by a four-thread
 * pool. API requests are parsed from the query string and answered by process in answer(), then
 * written as JSON with the status it returns. Download requests check the file id, the byte range
 * and the cookie hash, and charge() bills the account before the content is generated byte by
 * byte. Accounts read at construction get fresh random hashes on each start, so a client learns
 * one only by logging in or registering. answer(), charge() and giveCredit() are synchronized on
 * the server, so credit and the account list change under one lock while handlers run on pool
 * threads.
 */
public class ApiServer {

    private static final long MB = 1024 * 1024;

    /** One entry of the data file; sizes in bytes, duration in seconds. */
    static class FileEntry {
        long id;
        String filename;
        long size;
        long duration;
        String resolution;
        String uploaded;
        String thumbnail;
        int downloads;
    }

    static class Account {
        int id;
        String login;
        String password;
        String email;
        String fbUid;
        String hash;
        long credit;
        Set<Long> paidFiles = new HashSet<>();
    }

    static class Data {
        List<Account> accounts;
        List<FileEntry> files;
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<FileEntry> files;
    private final List<Account> accounts = new ArrayList<>();

    private ApiServer() throws IOException {
        Data data;
        try (Reader reader = new InputStreamReader(ApiServer.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8)) {
            data = new Gson().fromJson(reader, Data.class);
        }
        files = data.files;
        for (Account a : data.accounts) {
            addAccount(a.login, a.password, a.email, null);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/api/api_json2.php", this::handleApi);
        server.createContext("/download/", this::handleDownload);
    }

    /** Starts the server on a free port of 127.0.0.1. */
    public static ApiServer start() throws IOException {
        ApiServer s = new ApiServer();
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start().baseUrl());
    }

    /** The base the app's API client uses, e.g. http://127.0.0.1:PORT/api/ */
    public String baseUrl() {
        return root() + "/api/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The only way an account gets credit (megabytes). */
    public synchronized void giveCredit(String login, int megabytes) {
        for (Account a : accounts) {
            if (a.login.equals(login)) {
                a.credit += megabytes;
                return;
            }
        }
        throw new IllegalArgumentException("No account " + login);
    }

    private String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ------------------------------------------------------------------------
    // API
    // ------------------------------------------------------------------------

    private void handleApi(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        JsonObject body = new JsonObject();
        int status = answer(q, body);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Fills body and returns the HTTP status. */
    private synchronized int answer(Map<String, String> q, JsonObject body) {
        String process = String.valueOf(q.get("process"));
        switch (process) {
            case "top":
            case "search": {
                if (byHash(q.get("hash")) == null) {
                    return error(body, 401, "INVALID_TOKEN");
                }
                List<FileEntry> found = new ArrayList<>(files);
                if (process.equals("top")) {
                    Collections.sort(found, (a, b) -> b.downloads != a.downloads
                            ? Integer.compare(b.downloads, a.downloads) : Long.compare(a.id, b.id));
                } else {
                    String term = q.get("term");
                    if (term == null || term.trim().isEmpty()) {
                        return error(body, 400, "MISSING_SEARCH_TERM");
                    }
                    found = matching(term);
                }
                body.add("search", page(found, number(q.get("pagination"), 30), number(q.get("page"), 1)));
                return 200;
            }
            case "search_alter": {
                if (q.get("id") == null || q.get("id").isEmpty()) {
                    return error(body, 400, "MISSING_FILE_URL");
                }
                FileEntry file = byId(q.get("id"));
                if (file == null) {
                    return error(body, 404, "MISSING_FILE");
                }
                Set<String> words = words(file.filename);
                List<FileEntry> related = new ArrayList<>();
                for (FileEntry f : files) {
                    if (f != file && !Collections.disjoint(words, words(f.filename))) {
                        related.add(f);
                    }
                }
                body.add("search_alter", page(related, Math.max(related.size(), 1), 1));
                return 200;
            }
            case "naseptavac": {
                String term = q.get("term");
                if (term == null || term.trim().isEmpty()) {
                    return error(body, 400, "MISSING_SEARCH_TERM");
                }
                JsonArray names = new JsonArray();
                for (FileEntry f : matching(term)) {
                    if (names.size() < 10) {
                        names.add(f.filename);
                    }
                }
                body.add("result", names);
                return 200;
            }
            case "login": {
                Account a = byLogin(q.get("login"));
                if (a == null || a.password == null || !a.password.equals(q.get("password"))) {
                    return error(body, 401, "INVALID_LOGIN");
                }
                body.add("user", user(a));
                return 200;
            }
            case "register": {
                String login = q.get("login");
                String password = q.get("password");
                String email = q.get("email");
                if (blank(login) || blank(password) || blank(email)) {
                    return error(body, 400, "INCOMPLETE_REGISTRATION_DATA");
                }
                if (byLogin(login) != null) {
                    body.addProperty("response", "LOGIN_EXISTS");
                } else if (byEmail(email) != null) {
                    body.addProperty("response", "EMAIL_EXISTS");
                } else {
                    body.add("user", user(addAccount(login, password, email, null)));
                }
                return 200;
            }
            case "fblogin": {
                String uid = q.get("uid");
                if (blank(uid)) {
                    return error(body, 401, "INVALID_LOGIN");
                }
                Account found = null;
                for (Account a : accounts) {
                    if (uid.equals(a.fbUid)) {
                        found = a;
                        break;
                    }
                }
                if (found == null) {
                    String name = q.get("name");
                    String login = blank(name) || byLogin(name) != null ? "fb" + uid : name;
                    found = addAccount(login, null, q.get("email"), uid);
                }
                body.add("user", user(found));
                return 200;
            }
            case "password_reset":
                body.addProperty("response", byEmail(q.get("email")) != null ? "EMAIL_SENT" : "EMAIL_NOT_FOUND");
                return 200;
            case "credit": {
                Account a = byHash(q.get("hash"));
                if (a == null) {
                    return error(body, 401, "INVALID_TOKEN");
                }
                body.add("user", user(a));
                return 200;
            }
            default:
                return error(body, 404, "UNKNOWN_PROCESS");
        }
    }

    private static int error(JsonObject body, int status, String code) {
        body.addProperty("response", code);
        return status;
    }

    /** One page (1-based) of files as the app's SearchResult. */
    private JsonObject page(List<FileEntry> found, int perPage, int page) {
        if (perPage < 1) {
            perPage = 30;
        }
        JsonObject result = new JsonObject();
        result.addProperty("total", found.size());
        result.addProperty("total_pages", (found.size() + perPage - 1) / perPage);
        JsonArray list = new JsonArray();
        int from = Math.max(page - 1, 0) * perPage;
        for (int i = from; i < found.size() && i < from + perPage; i++) {
            list.add(fileInfo(found.get(i), i + 1));
        }
        result.add("file", list);
        return result;
    }

    private JsonObject fileInfo(FileEntry f, int position) {
        JsonObject o = new JsonObject();
        o.addProperty("id", f.id);
        o.addProperty("position", position);
        o.addProperty("filename", f.filename);
        o.add("data", value(String.valueOf(f.size), "B"));
        o.addProperty("download_url", downloadUrl(f));
        o.addProperty("resolution", f.resolution);
        o.addProperty("uploaded_date", f.uploaded);
        o.add("duration", value(String.valueOf(f.duration), "s"));
        o.addProperty("thumbnail", f.thumbnail);
        return o;
    }

    private String downloadUrl(FileEntry f) {
        try {
            return root() + "/download/" + f.id + "/" + URLEncoder.encode(f.filename, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject user(Account a) {
        JsonObject o = new JsonObject();
        o.addProperty("email", a.email);
        o.addProperty("id", a.id);
        o.addProperty("hash", a.hash);
        o.add("data", value(String.valueOf(a.credit), "MB"));
        return o;
    }

    private static JsonObject value(String value, String unit) {
        JsonObject o = new JsonObject();
        o.addProperty("value", value);
        o.addProperty("unit", unit);
        return o;
    }

    // ------------------------------------------------------------------------
    // DOWNLOADS
    // ------------------------------------------------------------------------

    /** GET /download/ID/NAME with Cookie FASTSHARE=hash; honours Range: bytes=N- and bytes=N-M. */
    private void handleDownload(HttpExchange ex) throws IOException {
        String[] parts = ex.getRequestURI().getPath().split("/");
        FileEntry file = parts.length > 2 ? byId(parts[2]) : null;
        if (file == null) {
            plain(ex, 404, "MISSING_FILE");
            return;
        }
        long start = 0;
        long end = file.size - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            start = number(r[0], 0);
            if (r.length > 1 && !r[1].isEmpty()) {
                end = Math.min(number(r[1], (int) end), end);
            }
            if (start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + file.size);
                plain(ex, 416, "");
                return;
            }
        }
        String refusal = charge(cookieHash(ex.getRequestHeaders().getFirst("Cookie")), file, start);
        if (refusal != null) {
            plain(ex, refusal.equals("NO_CREDIT") ? 402 : 403, refusal);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.size);
        }
        ex.sendResponseHeaders(range != null ? 206 : 200, end - start + 1);
        try (OutputStream out = ex.getResponseBody()) {
            byte[] buf = new byte[8192];
            for (long pos = start; pos <= end; ) {
                int n = (int) Math.min(buf.length, end - pos + 1);
                for (int i = 0; i < n; i++) {
                    buf[i] = contentByte(file, pos + i);
                }
                out.write(buf, 0, n);
                pos += n;
            }
        }
    }

    /** Byte at offset pos of a file's content: a repeating pattern that depends on the file id. */
    private static byte contentByte(FileEntry file, long pos) {
        return (byte) ((file.id + pos) % 251);
    }

    /**
     * Returns null when the download may go on, else the refusal text. A request from byte 0 costs
     * the file size rounded up to whole MB; a later range needs that file paid for before.
     */
    private synchronized String charge(String hash, FileEntry file, long start) {
        Account a = byHash(hash);
        if (a == null) {
            return "INVALID_TOKEN";
        }
        if (start > 0) {
            return a.paidFiles.contains(file.id) ? null : "NO_CREDIT";
        }
        long cost = (file.size + MB - 1) / MB;
        if (a.credit < cost) {
            return "NO_CREDIT";
        }
        a.credit -= cost;
        a.paidFiles.add(file.id);
        return null;
    }

    private static String cookieHash(String cookie) {
        if (cookie != null) {
            for (String c : cookie.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("FASTSHARE")) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private static void plain(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    // ------------------------------------------------------------------------
    // LOOKUPS
    // ------------------------------------------------------------------------

    private Account addAccount(String login, String password, String email, String fbUid) {
        Account a = new Account();
        a.id = accounts.size() + 1;
        a.login = login;
        a.password = password;
        a.email = email;
        a.fbUid = fbUid;
        a.hash = UUID.randomUUID().toString().replace("-", "");
        accounts.add(a);
        return a;
    }

    private Account byLogin(String login) {
        for (Account a : accounts) {
            if (a.login.equals(login)) {
                return a;
            }
        }
        return null;
    }

    private Account byEmail(String email) {
        for (Account a : accounts) {
            if (a.email != null && a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    private Account byHash(String hash) {
        for (Account a : accounts) {
            if (a.hash.equals(hash)) {
                return a;
            }
        }
        return null;
    }

    private FileEntry byId(String id) {
        for (FileEntry f : files) {
            if (String.valueOf(f.id).equals(id)) {
                return f;
            }
        }
        return null;
    }

    /** Files whose name contains the term, ignoring case. */
    private List<FileEntry> matching(String term) {
        String t = term.trim().toLowerCase(Locale.ROOT);
        List<FileEntry> found = new ArrayList<>();
        for (FileEntry f : files) {
            if (f.filename.toLowerCase(Locale.ROOT).contains(t)) {
                found.add(f);
            }
        }
        return found;
    }

    /** Lower-case words of a file name without its extension. */
    private static Set<String> words(String filename) {
        int dot = filename.lastIndexOf('.');
        String name = dot > 0 ? filename.substring(0, dot) : filename;
        Set<String> words = new HashSet<>(Arrays.asList(name.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
        words.remove("");
        return words;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return q;
    }

    private static int number(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
