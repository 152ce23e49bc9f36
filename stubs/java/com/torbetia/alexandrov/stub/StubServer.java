// Stands in for the app's own servers: the catalogue host (files from stubs/data/host) and the
// account API under /api/ (the Retrofit ApiServer), on one loopback port.
package com.torbetia.alexandrov.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubServer {
    public static final int PORT = 18473;
    private static final String HOST_DIR = "stubs/data/host";
    private static final String API_URL = "http://127.0.0.1:" + PORT + "/api/";

    private static HttpServer s_server = null;

    public static synchronized void start() {
        // Robolectric loads this class anew in each sandbox (SDK, graphics mode); the JVM's first server serves all
        if (s_server != null || System.getProperties().containsKey(StubServer.class.getName())) {
            return;
        }
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.createContext("/", StubServer::serveFile);
            server.createContext("/api/", new AccountApi()::handle);
            server.start();
            s_server = server;
            System.getProperties().put(StubServer.class.getName(), server);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void stop() {
        if (s_server != null) {
            s_server.stop(0);
            s_server = null;
            System.getProperties().remove(StubServer.class.getName());
        }
    }

    // catalogue host ---------------------------------------------------------------------------

    private static void serveFile(HttpExchange exchange) throws IOException {
        readBody(exchange);
        Path root = Paths.get(HOST_DIR).toAbsolutePath().normalize();
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            send(exchange, 404, null, new byte[0]);
            return;
        }
        send(exchange, 200, getContentType(file.getFileName().toString()), Files.readAllBytes(file));
    }

    private static String getContentType(String name) {
        if (name.endsWith(".json")) return "application/json; charset=utf-8";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    // account API ------------------------------------------------------------------------------

    private static class Account {
        long id;
        String email;
        String password;
        String name;
        String nick;
        String avatarUrl;
        String token;
        String refreshToken;
    }

    /**
     * Accounts live as long as the server; stop() forgets them.
     */
    private static class AccountApi {
        private final Gson m_gson = new Gson();
        private final SecureRandom m_random = new SecureRandom();
        private final List<Account> m_accounts = new ArrayList<>();
        private final Map<String, byte[]> m_avatars = new HashMap<>();
        private final Map<String, String> m_avatarTypes = new HashMap<>();

        synchronized void handle(HttpExchange exchange) throws IOException {
            byte[] body = readBody(exchange);
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath().substring("/api/".length());
            String[] parts = path.split("/");

            if (method.equals("POST") && path.equals("register")) {
                register(exchange, parseJson(body));
            } else if (method.equals("POST") && path.equals("login")) {
                login(exchange, parseJson(body));
            } else if (method.equals("POST") && path.equals("token/refresh")) {
                refreshToken(exchange, parseJson(body));
            } else if (method.equals("GET") && path.equals("user")) {
                Account account = getAuthorized(exchange);
                if (account != null) {
                    sendUser(exchange, account);
                }
            } else if (method.equals("POST") && parts.length == 3 && parts[0].equals("user") && parts[2].equals("avatar")) {
                updateAvatar(exchange, parts[1], body);
            } else if (method.equals("GET") && parts.length == 2 && parts[0].equals("avatar")) {
                sendAvatar(exchange, parts[1]);
            } else {
                sendError(exchange, 404, "Not found");
            }
        }

        private void register(HttpExchange exchange, JsonObject request) throws IOException {
            String email = getString(request, "email");
            String password = getString(request, "password");
            String name = getString(request, "name");
            if (email.isEmpty() || password.isEmpty() || name.isEmpty()) {
                sendError(exchange, 400, "Name, e-mail and password are required");
                return;
            }
            if (findByEmail(email) != null) {
                sendError(exchange, 409, "This e-mail is already registered");
                return;
            }
            Account account = new Account();
            account.id = m_accounts.size() + 1;
            account.email = email;
            account.password = password;
            account.name = name;
            account.nick = getString(request, "nick");
            m_accounts.add(account);
            sendUser(exchange, account);
        }

        private void login(HttpExchange exchange, JsonObject request) throws IOException {
            Account account = findByEmail(getString(request, "email"));
            if (account == null || !account.password.equals(getString(request, "password"))) {
                sendError(exchange, 401, "Wrong e-mail or password");
                return;
            }
            account.token = newToken();
            account.refreshToken = newToken();
            JsonObject response = new JsonObject();
            response.addProperty("token", account.token);
            response.addProperty("refreshToken", account.refreshToken);
            sendJson(exchange, 200, response);
        }

        private void refreshToken(HttpExchange exchange, JsonObject request) throws IOException {
            String refreshToken = getString(request, "token");
            for (Account account : m_accounts) {
                if (refreshToken.equals(account.refreshToken)) {
                    account.token = newToken();
                    JsonObject response = new JsonObject();
                    response.addProperty("token", account.token);
                    sendJson(exchange, 200, response);
                    return;
                }
            }
            sendError(exchange, 401, "Session expired, please log in again");
        }

        private void updateAvatar(HttpExchange exchange, String id, byte[] body) throws IOException {
            Account account = getAuthorized(exchange);
            if (account == null) {
                return;
            }
            if (!id.equals(Long.toString(account.id))) {
                sendError(exchange, 403, "Not allowed to change another user");
                return;
            }
            String[] type = new String[1];
            byte[] image = readPart(exchange.getRequestHeaders().getFirst("Content-Type"), body, "avatar", type);
            if (image == null || image.length == 0) {
                sendError(exchange, 400, "No avatar file");
                return;
            }
            m_avatars.put(id, image);
            m_avatarTypes.put(id, type[0]);
            account.avatarUrl = API_URL + "avatar/" + account.id;
            sendUser(exchange, account);
        }

        private void sendAvatar(HttpExchange exchange, String id) throws IOException {
            if (m_avatars.containsKey(id)) {
                send(exchange, 200, m_avatarTypes.get(id), m_avatars.get(id));
            } else {
                sendError(exchange, 404, "Not found");
            }
        }

        /**
         * The account of the "Bearer <token>" header, or null after answering 401.
         */
        private Account getAuthorized(HttpExchange exchange) throws IOException {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            if (header != null && header.startsWith("Bearer ")) {
                String token = header.substring("Bearer ".length());
                for (Account account : m_accounts) {
                    if (token.equals(account.token)) {
                        return account;
                    }
                }
            }
            sendError(exchange, 401, "Not authorized");
            return null;
        }

        private Account findByEmail(String email) {
            for (Account account : m_accounts) {
                if (account.email.equalsIgnoreCase(email)) {
                    return account;
                }
            }
            return null;
        }

        private String newToken() {
            byte[] bytes = new byte[24];
            m_random.nextBytes(bytes);
            StringBuilder token = new StringBuilder();
            for (byte b : bytes) {
                token.append(String.format("%02x", b));
            }
            return token.toString();
        }

        private void sendUser(HttpExchange exchange, Account account) throws IOException {
            JsonObject user = new JsonObject();
            user.addProperty("id", account.id);
            user.addProperty("name", account.name);
            user.addProperty("nick", account.nick);
            user.addProperty("avatarUrl", account.avatarUrl);
            JsonObject response = new JsonObject();
            response.add("user", user);
            sendJson(exchange, 200, response);
        }

        private void sendError(HttpExchange exchange, int status, String message) throws IOException {
            JsonObject error = new JsonObject();
            error.addProperty("message", message);
            sendJson(exchange, status, error);
        }

        private void sendJson(HttpExchange exchange, int status, JsonObject json) throws IOException {
            send(exchange, status, "application/json; charset=utf-8", m_gson.toJson(json).getBytes(StandardCharsets.UTF_8));
        }

        private static JsonObject parseJson(byte[] body) {
            try {
                return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }

        private static String getString(JsonObject json, String name) {
            return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString().trim() : "";
        }
    }

    // multipart/form-data: the bytes of the part with the given name, its content type in type[0]
    private static byte[] readPart(String contentType, byte[] body, String name, String[] type) {
        if (contentType == null || !contentType.contains("boundary=")) {
            return null;
        }
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        // start is at "--boundary"; the part headers follow its line break
        int start = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            int dataStart = indexOf(body, headerEnd, headersStart);
            int end = indexOf(body, delimiter, headersStart);
            if (dataStart < 0 || end < 0 || dataStart > end) {
                return null;
            }
            String headers = new String(body, headersStart, dataStart - headersStart, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"" + name + "\"")) {
                type[0] = "application/octet-stream";
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) {
                        type[0] = line.substring("content-type:".length()).trim();
                    }
                }
                byte[] data = new byte[end - dataStart - headerEnd.length];
                System.arraycopy(body, dataStart + headerEnd.length, data, 0, data.length);
                return data;
            }
            start = end + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    // exchange helpers -------------------------------------------------------------------------

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
