package server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.utils.Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import timber.log.Timber;

/**
 * Stand-in for the three servers the app talks to, in one process: the account server (TLS),
 * the session server (TLS, named in the session auth as gss+ssl://host:port) and the HTTP
 * endpoint POST /auth/federate that tells how an email signs in (it also serves the avatars
 * that were set, and the identity provider's page where an OAuth2 account signs in). The
 * certificate is made at start ({@link Tls}); the enterprise, its users, groups, call tags and
 * disclaimer come from the data file (stubs/server/data.json).
 *
 * Start it with {@link #start} (ports 0 pick free ones) or {@link #main}.
 */
public final class Server {
    public static final File DATA = new File("stubs/server/data.json");

    private final World world;
    private final Tls tls;
    private final String host;
    private final ServerSocket galdr, gss;
    private final HttpServer http;
    private final List<Connection> connections = new ArrayList<>();

    private Server(String host, int galdrPort, int gssPort, int httpPort, File data) throws Exception {
        this.host = host;
        try (Reader reader = new FileReader(data, StandardCharsets.UTF_8)) {
            world = new World(JsonParser.parseReader(reader).getAsJsonObject());
        }
        tls = Tls.make();
        galdr = tls.listen(host, galdrPort);
        gss = tls.listen(host, gssPort);
        http = HttpServer.create(new InetSocketAddress(host, httpPort), 0);
        http.createContext("/auth/federate", this::federate);
        http.createContext("/avatars/", this::avatar);
        http.createContext("/oauth/authorize", this::authorize);
        world.gssUrl = "gss+ssl://" + host + ":" + gss.getLocalPort();
        world.webUrl = "http://" + host + ":" + http.getAddress().getPort();
        acceptOn(galdr, "421", Galdr::new);
        acceptOn(gss, "110", Gss::new);
        http.start();
    }

    public static Server start(String host, int galdrPort, int gssPort, int httpPort, File data) throws Exception {
        return new Server(host, galdrPort, gssPort, httpPort, data);
    }

    public Tls tls() { return tls; }

    public int galdrPort() { return galdr.getLocalPort(); }

    public int gssPort() { return gss.getLocalPort(); }

    public int httpPort() { return http.getAddress().getPort(); }

    public void stop() throws IOException {
        galdr.close();
        gss.close();
        http.stop(0);
        synchronized (connections) {
            for (Connection connection : connections) connection.stop();
        }
    }

    private void acceptOn(ServerSocket socket, String apiVersion, Function<World, Connection> make) {
        ConnectionConfiguration config = new ConnectionConfiguration(host, socket.getLocalPort(), true, "401",
                apiVersion, "stand-in");
        Thread accepting = new Thread(() -> {
            while (!socket.isClosed()) {
                Connection connection = make.apply(world);
                try {
                    connection.accept(socket, config);
                    synchronized (connections) {
                        connections.add(connection);
                    }
                } catch (IOException e) {
                    if (!socket.isClosed()) Timber.w(e, "Failed to accept a connection");
                }
            }
        }, "stand-in-accept-" + socket.getLocalPort());
        accepting.setDaemon(true);
        accepting.start();
    }

    /**
     * {"email": ..} answers {"type": "password"} for an account that signs in with a password, and
     * {"type": "oauth2", "oauth2": {"url", "email", "parameters": {"login_hint": name}}} for one that
     * signs in at its identity provider (the page below).
     */
    private void federate(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Utils.transferTo(exchange.getRequestBody(), body);
        JsonObject answer = new JsonObject();
        int status;
        try {
            String email = JsonParser.parseString(body.toString("UTF-8")).getAsJsonObject().get("email").getAsString();
            synchronized (world) {
                World.User user = world.byLogin(email);
                status = user == null ? 404 : 200;
                answer.addProperty(user == null ? "error" : "type", user == null ? "No such account" : user.oauth ? "oauth2" : "password");
                if (user != null && user.oauth) {
                    answer.add("oauth2", JsonParser.parseString("{\"url\": \"" + world.webUrl + "/oauth/authorize\", \"email\": \""
                            + user.email + "\", \"parameters\": {\"login_hint\": \"login_hint\"}}"));
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            answer.addProperty("error", "Expected {\"email\": ..}");
        }
        reply(exchange, status, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The identity provider's sign-in page, answered as if the user (named by login_hint) signed in
     * there: a redirect to the redirect_uri named in the state, with the account server's tokens
     * and the state.
     */
    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            query.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
        }
        String state = query.get("state");
        String back = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(state), StandardCharsets.UTF_8))
                .getAsJsonObject().get("redirect_uri").getAsString();
        Object[] tokens;
        synchronized (world) {
            World.User user = world.byLogin(query.get("login_hint"));
            if (user == null || !user.oauth) {
                reply(exchange, 400, "text/plain", "No such account".getBytes(StandardCharsets.UTF_8));
                return;
            }
            tokens = world.issueTokens(user);
        }
        exchange.getResponseHeaders().set("Location", back + "?token=" + tokens[0] + "&refresh=" + tokens[1]
                + "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /** The account the account server holds for this email or username, as the app reads its own; null for none. */
    public Map<String, Object> account(String login) {
        synchronized (world) {
            World.User user = world.byLogin(login);
            return user == null ? null : world.accountMap(user);
        }
    }

    /** What the account server keeps after this call: its tags, comments and the ratings by user id; null for none. */
    public Map<String, Object> call(String id) {
        synchronized (world) {
            World.Call call = world.calls.get(id);
            return call == null ? null : World.map("tags", new ArrayList<>(call.tags), "comments", new ArrayList<>(call.comments),
                    "ratings", new HashMap<>(call.ratings));
        }
    }

    /** The names of the contacts and groups this user starred, as the account server keeps them. */
    public List<String> favorites(String login) {
        synchronized (world) {
            World.User user = world.byLogin(login);
            List<String> names = new ArrayList<>();
            for (World.User other : world.users.values()) if (user.favorites.contains(other.id)) names.add(other.name);
            for (World.Group group : world.groups.values()) if (user.favoriteGroups.contains(group.id)) names.add(group.name);
            return names;
        }
    }

    /** What the servers sent out for the users (invites by email or SMS, analytics, logs), oldest first. */
    public List<Map<String, Object>> sent() {
        synchronized (world) {
            return new ArrayList<>(world.sent);
        }
    }

    /** The files attached to a call (description, name, type, data, user), as the account server keeps them. */
    public List<Map<String, Object>> attachments(String callId) {
        synchronized (world) {
            return new ArrayList<>(world.calls.get(callId).attachments);
        }
    }

    private void avatar(HttpExchange exchange) throws IOException {
        byte[] avatar = null;
        try {
            synchronized (world) {
                avatar = world.user(exchange.getRequestURI().getPath().substring("/avatars/".length())).avatar;
            }
        } catch (Exception ignored) {
            // an unknown user has no avatar
        }
        reply(exchange, avatar == null ? 404 : 200, "image/jpeg", avatar == null ? new byte[0] : avatar);
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Arguments (all optional): host, account port, session port, HTTP port, data file, trust
     * store file. Defaults: 127.0.0.1 8443 8444 8080 stubs/server/data.json
     * target/stand-in-trust.p12 (the app's ballyhoo_host, ballyhoo_host_port and fermata_host).
     */
    public static void main(String[] args) throws Exception {
        String[] a = {"127.0.0.1", "8443", "8444", "8080", DATA.getPath(), "target/stand-in-trust.p12"};
        System.arraycopy(args, 0, a, 0, Math.min(args.length, a.length));
        Server server = start(a[0], Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), new File(a[4]));
        File trustStore = new File(a[5]);
        server.tls().writeTrustStore(trustStore);
        System.out.println("Account server  " + a[0] + ":" + server.galdrPort() + " (TLS)");
        System.out.println("Session server  " + server.world.gssUrl);
        System.out.println("auth/federate   " + server.world.webUrl + "/auth/federate");
        System.out.println("Trust with -Djavax.net.ssl.trustStore=" + trustStore.getAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + Tls.PASSWORD);
        Thread.currentThread().join();
    }
}
