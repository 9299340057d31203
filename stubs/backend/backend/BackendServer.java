// Stand-in for the monitoring company's server: the HTTP server that the app's requests reach.
package backend;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the endpoints the app calls on 127.0.0.1, from the data in {@link Store}. Tests start it
 * in-process on a free port; {@link #main} runs it on a given port.
 */
public class BackendServer {

    /** The route groups, one line per area. */
    static List<Routes> routeGroups() {
        return Arrays.asList(
                new LoginRoutes(),
                new AlarmsRoutes(),
                new EnvironmentRoutes(),
                new AccountDataRoutes(),
                new AccountsRoutes(),
                new NotificationsRoutes(),
                new UserPictureRoutes(),
                new GroupsRoutes(),
                new AlertsRoutes(),
                new SettingsRoutes());
    }

    public static final Path SEED = Paths.get("stubs", "backend", "seed.json");

    public final Store store;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    private HttpServer http;
    private RequestLineRelay relay;
    private ExecutorService threads;

    public BackendServer() throws IOException {
        this(SEED);
    }

    public BackendServer(Path seed) throws IOException {
        store = new Store(seed);
        for (Routes group : routeGroups()) {
            group.register(this);
        }
    }

    /** Registers a handler for a method and a path pattern (a regex over the whole path, case ignored). */
    public void on(String method, String pathPattern, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathPattern, Pattern.CASE_INSENSITIVE), handler));
    }

    public BackendServer start() throws IOException {
        return start(0);
    }

    public BackendServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        threads = Executors.newCachedThreadPool();
        http.setExecutor(threads);
        http.createContext("/", this::serve);
        http.start();
        relay = new RequestLineRelay(port, http.getAddress().getPort(), threads);
        return this;
    }

    public int getPort() {
        return relay.getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        try {
            relay.close();
        } catch (IOException ignored) {
            // already closed
        }
        http.stop(0);
        threads.shutdownNow();
    }

    // --- sessions: tokens issued by login ---

    /** A new token for this user record; later calls carry it. */
    public String issueToken(JsonObject user) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        return token;
    }

    /** The user the request's token belongs to, or a 401 reply. */
    public JsonObject requireUser(Request request) {
        String token = request.token();
        JsonObject user = token == null ? null : sessions.get(token);
        if (user == null) {
            throw new Response.Failure(Response.text(401, "Invalid or missing token"));
        }
        return user;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            response = Response.notFound();
            for (Route route : routes) {
                Matcher match = route.pattern.matcher(path);
                if (route.method.equalsIgnoreCase(exchange.getRequestMethod()) && match.matches()) {
                    Request request = new Request(exchange.getRequestMethod(), path, exchange.getRequestURI().getRawQuery(),
                            body, exchange.getRequestHeaders(), match);
                    response = route.handler.handle(request);
                    break;
                }
            }
        } catch (Response.Failure failure) {
            response = failure.response;
        } catch (Exception e) {
            response = Response.text(400, String.valueOf(e));
        }
        byte[] bytes = response.data != null ? response.data : response.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    /** Runs the server on the port given (default 8080) until the process ends. */
    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in on " + server.baseUrl());
    }
}
