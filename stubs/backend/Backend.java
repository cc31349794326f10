/*
 * Stand-in for the app's own backend server, which cannot be had. Used by the tests and by the
 * run command: it keeps users and their uploaded database files in memory and answers the app's
 * calls (sign-up, login, forgot password, profile update, cloud sync upload/download, error
 * reports, which GET /error_handling lists) over HTTPS on 127.0.0.1:443 for every host name the
 * app uses; requests are routed by path only. The host names reach it through a JVM hosts file,
 * the certificate through a trust store (see pom.xml).
 *
 * JDK 17 and Gson. The key store (PKCS12, alias "backend", password "changeit") is made by the
 * build with openssl; its path is the system property backend.keystore (default target/backend.p12).
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend {

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final int PORT = 443;

    private static boolean started;
    private static HttpsServer server;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    /** One account. Guarded by the Backend.class lock like the maps below. */
    private static final class User {
        String id, token, email, name, phone, salt, passwordHash;
        byte[] dbFile;
        String dbFileName;
    }

    private static final Map<String, User> BY_EMAIL = new HashMap<>(); // lower-case e-mail
    private static final Map<String, User> BY_ID = new HashMap<>();
    private static final Map<String, User> BY_TOKEN = new HashMap<>();
    private static final List<Map<String, String>> ERROR_REPORTS = new ArrayList<>();

    private Backend() {
    }

    /**
     * Starts the server once per JVM. If the port is already bound (another class loader of this
     * JVM started it), it is taken as running. All threads are daemons.
     */
    public static synchronized void start() {
        if (started) return;
        String path = System.getProperty("backend.keystore", "target/backend.p12");
        try {
            KeyStore ks = KeyStore.getInstance(new File(path), PASSWORD);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            HttpsServer s;
            try {
                s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
            } catch (BindException alreadyBound) {
                started = true;
                return;
            }
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-worker");
                t.setDaemon(true);
                return t;
            }));
            s.createContext("/", Backend::handle);
            // The server's dispatcher thread inherits the daemon flag of the thread that starts it.
            Thread starter = new Thread(s::start, "backend-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
            started = true;
        } catch (Exception e) {
            throw new IllegalStateException("backend: cannot start on 127.0.0.1:" + PORT
                    + " with key store " + path + ": " + e, e);
        }
    }

    /** Starts the server and blocks, for running it by hand. */
    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("backend listening on https://127.0.0.1:" + PORT + "/ (server "
                + (server != null ? "started here" : "already running") + ")");
        new CountDownLatch(1).await();
    }

    // ------------------------------------------------------------------ routing

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            switch (path) {
                case "/user":
                    if (!method.equals("POST")) { notAllowed(ex); return; }
                    signUp(ex);
                    return;
                case "/user/login":
                    if (!method.equals("POST")) { notAllowed(ex); return; }
                    login(ex);
                    return;
                case "/user/forgot-password":
                    if (!method.equals("POST")) { notAllowed(ex); return; }
                    forgotPassword(ex);
                    return;
                case "/user/update":
                    if (!method.equals("POST")) { notAllowed(ex); return; }
                    update(ex);
                    return;
                case "/sync":
                    if (!method.equals("POST")) { notAllowed(ex); return; }
                    upload(ex);
                    return;
                case "/sync/download":
                    if (!method.equals("GET")) { notAllowed(ex); return; }
                    download(ex);
                    return;
                case "/error_handling":
                    if (method.equals("GET")) { listErrorReports(ex); return; }
                    if (!method.equals("POST")) { notAllowed(ex); return; }
                    errorReport(ex);
                    return;
                default:
                    sendJson(ex, 404, obj("success", false, "message", "Not found: " + path));
            }
        } catch (BadRequest e) {
            sendJson(ex, 400, obj("success", false, "message", e.getMessage()));
        } catch (RuntimeException e) {
            sendJson(ex, 500, obj("success", false, "message", "Server error: " + e));
        } finally {
            ex.close();
        }
    }

    private static void notAllowed(HttpExchange ex) throws IOException {
        sendJson(ex, 405, obj("success", false, "message", "Method not allowed"));
    }

    // ------------------------------------------------------------------ users

    /** POST /user, JSON {email, password, name, phone}. 200 with success true/false. */
    private static void signUp(HttpExchange ex) throws IOException {
        Map<String, String> in = readFields(ex);
        String email = val(in, "email").trim();
        String password = val(in, "password");
        String name = val(in, "name").trim();
        String phone = val(in, "phone").trim();
        Map<String, Object> out;
        synchronized (Backend.class) {
            if (email.isEmpty() || !email.contains("@")) {
                out = userReply(false, "Please enter a valid email address", null);
            } else if (password.isEmpty()) {
                out = userReply(false, "Please enter a password", null);
            } else if (BY_EMAIL.containsKey(email.toLowerCase(Locale.ROOT))) {
                out = userReply(false, "An account with this email already exists", null);
            } else {
                User u = new User();
                u.id = hex(12);
                u.token = hex(32);
                u.email = email;
                u.name = name;
                u.phone = phone;
                u.salt = hex(16);
                u.passwordHash = hash(u.salt, password);
                BY_EMAIL.put(email.toLowerCase(Locale.ROOT), u);
                BY_ID.put(u.id, u);
                BY_TOKEN.put(u.token, u);
                out = userReply(true, "Registration successful", u);
            }
        }
        sendJson(ex, 200, out);
    }

    /** POST /user/login, JSON {email, password}. 200 with success true/false. */
    private static void login(HttpExchange ex) throws IOException {
        Map<String, String> in = readFields(ex);
        String email = val(in, "email").trim().toLowerCase(Locale.ROOT);
        String password = val(in, "password");
        Map<String, Object> out;
        synchronized (Backend.class) {
            User u = BY_EMAIL.get(email);
            if (u != null && MessageDigest.isEqual(
                    hash(u.salt, password).getBytes(StandardCharsets.UTF_8),
                    u.passwordHash.getBytes(StandardCharsets.UTF_8))) {
                out = userReply(true, "Login successful", u);
            } else {
                out = userReply(false, "Invalid email or password", null);
            }
        }
        sendJson(ex, 200, out);
    }

    /** POST /user/forgot-password, JSON {email}. 200 with {success, message}. */
    private static void forgotPassword(HttpExchange ex) throws IOException {
        Map<String, String> in = readFields(ex);
        String email = val(in, "email").trim();
        boolean known;
        synchronized (Backend.class) {
            known = BY_EMAIL.containsKey(email.toLowerCase(Locale.ROOT));
        }
        Map<String, Object> out;
        if (email.isEmpty()) out = obj("success", false, "message", "Please enter your email address");
        else if (known) out = obj("success", true, "message", "Password reset instructions have been sent to " + email);
        else out = obj("success", false, "message", "No account found with this email address");
        sendJson(ex, 200, out);
    }

    /** POST /user/update, JSON {_id, token, name, phone}. 200 with {success, message, ...}. */
    private static void update(HttpExchange ex) throws IOException {
        Map<String, String> in = readFields(ex);
        String id = val(in, "_id");
        String token = val(in, "token");
        Map<String, Object> out;
        synchronized (Backend.class) {
            User u = BY_ID.get(id);
            if (u == null || token.isEmpty() || !u.token.equals(token)) {
                out = userReply(false, "Invalid user or token", null);
            } else {
                if (in.containsKey("name")) u.name = val(in, "name").trim();
                if (in.containsKey("phone")) u.phone = val(in, "phone").trim();
                out = userReply(true, "Profile updated successfully", u);
            }
        }
        sendJson(ex, 200, out);
    }

    /** success, message, then _id, token, email, phone, name when there is a user. */
    private static Map<String, Object> userReply(boolean success, String message, User u) {
        if (u == null) return obj("success", success, "message", message);
        return obj("success", success, "message", message,
                "_id", u.id, "token", u.token, "email", u.email, "phone", u.phone, "name", u.name);
    }

    // ------------------------------------------------------------------ sync

    /** The user whose token is in Authorization: the raw token, or "Bearer <token>". */
    private static User authorised(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null) return null;
        auth = auth.trim();
        if (auth.regionMatches(true, 0, "Bearer ", 0, 7)) auth = auth.substring(7).trim();
        synchronized (Backend.class) {
            return BY_TOKEN.get(auth);
        }
    }

    /** POST /sync/, multipart/form-data with the file in part "dbFile". */
    private static void upload(HttpExchange ex) throws IOException {
        User u = authorised(ex);
        if (u == null) {
            ex.getRequestBody().readAllBytes();
            sendJson(ex, 401, obj("success", false, "message", "Invalid or missing token"));
            return;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher m = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("multipart/") || !m.find()) {
            throw new BadRequest("Expected multipart/form-data with a dbFile part");
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        Part part = findPart(body, m.group(1), "dbFile");
        if (part == null) throw new BadRequest("Missing multipart part dbFile");
        synchronized (Backend.class) {
            u.dbFile = part.data;
            u.dbFileName = part.fileName != null ? part.fileName : "debt.db";
        }
        sendJson(ex, 200, obj("success", true, "message", "File uploaded", "size", part.data.length));
    }

    /** GET /sync/download/: the caller's stored file bytes, 404 when there is none. */
    private static void download(HttpExchange ex) throws IOException {
        User u = authorised(ex);
        if (u == null) {
            sendJson(ex, 401, obj("success", false, "message", "Invalid or missing token"));
            return;
        }
        byte[] data;
        String name;
        synchronized (Backend.class) {
            data = u.dbFile;
            name = u.dbFileName;
        }
        if (data == null) {
            sendJson(ex, 404, obj("success", false, "message", "No file stored for this user"));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name.replace("\"", "") + "\"");
        send(ex, 200, data);
    }

    private static final class Part {
        String fileName;
        byte[] data;
    }

    private static Part findPart(byte[] body, String boundary, String wanted) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern namePat = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");
        Pattern filePat = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"");
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing
            int hEnd = indexOf(body, headEnd, start);
            if (hEnd < 0) break;
            String headers = new String(body, start, hEnd - start, StandardCharsets.UTF_8);
            int dataStart = hEnd + headEnd.length;
            int next = indexOf(body, delim, dataStart);
            if (next < 0) break;
            int dataEnd = next;
            if (dataEnd >= 2 && body[dataEnd - 2] == '\r' && body[dataEnd - 1] == '\n') dataEnd -= 2;
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0 || !line.substring(0, colon).trim().equalsIgnoreCase("Content-Disposition")) continue;
                String value = line.substring(colon + 1).trim();
                Matcher n = namePat.matcher(value);
                if (n.find() && n.group(1).equals(wanted)) {
                    Part p = new Part();
                    Matcher f = filePat.matcher(value);
                    p.fileName = f.find() ? f.group(1) : null;
                    p.data = java.util.Arrays.copyOfRange(body, dataStart, Math.max(dataStart, dataEnd));
                    return p;
                }
            }
            pos = next;
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ------------------------------------------------------------------ error reports

    /** POST /error_handling, form fields message, tag, type (ErrorUtils). Answers JSON true. */
    private static void errorReport(HttpExchange ex) throws IOException {
        Map<String, String> in = readFields(ex);
        Map<String, String> report = new LinkedHashMap<>();
        report.put("message", val(in, "message"));
        report.put("tag", val(in, "tag"));
        report.put("type", val(in, "type"));
        synchronized (Backend.class) {
            ERROR_REPORTS.add(report);
        }
        send(ex, 200, "true".getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    /** GET /error_handling: the reports received so far, oldest first, as a JSON array. */
    private static void listErrorReports(HttpExchange ex) throws IOException {
        String json;
        synchronized (Backend.class) {
            json = GSON.toJson(ERROR_REPORTS);
        }
        send(ex, 200, json.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    // ------------------------------------------------------------------ request and response

    private static final class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BadRequest(String message) {
            super(message);
        }
    }

    /** The body's fields: form-urlencoded when the Content-Type says so, else a flat JSON object. */
    private static Map<String, String> readFields(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
            Map<String, String> out = new HashMap<>();
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
            return out;
        }
        if (body.isBlank()) throw new BadRequest("Missing JSON body");
        JsonElement json;
        try {
            json = JsonParser.parseString(body);
        } catch (JsonParseException e) {
            throw new BadRequest("Malformed JSON: " + e.getMessage());
        }
        if (!json.isJsonObject()) throw new BadRequest("Expected a JSON object");
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet()) {
            if (e.getValue().isJsonNull()) continue;
            if (!e.getValue().isJsonPrimitive()) throw new BadRequest("Nested JSON values are not accepted");
            out.put(e.getKey(), e.getValue().getAsString());
        }
        return out;
    }

    private static String val(Map<String, String> in, String key) {
        String v = in.get(key);
        return v == null ? "" : v;
    }

    private static void sendJson(HttpExchange ex, int status, Map<String, Object> body) throws IOException {
        send(ex, status, GSON.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange ex, int status, byte[] data, String contentType) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        send(ex, status, data);
    }

    private static void send(HttpExchange ex, int status, byte[] data) throws IOException {
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    // ------------------------------------------------------------------ small helpers

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String hex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    private static String hash(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte x : d) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
