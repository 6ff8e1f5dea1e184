/*
 * Stand-in for the repository manager with staging and promotion that 015_staging deploys to and
 * promotes in (a server that cannot be had). It keeps items in memory, each under a repository and
 * a path, with properties:
 *   PUT  /{repo};{key}={value};.../{path}  stores an item, the matrix parameters as its properties
 *   GET or HEAD /{repo}/{path}             serves an item
 *   POST /api/search/aql                   items.find({"repo":{"$eq":..},"@{property}":{"$eq":..},..})
 *   POST /api/move/{repo}/{path}?to={target repo}/{path}   moves an item (409 when the target exists)
 * The api calls need Basic authentication with the user and password given on the command line.
 * Usage: java -jar repository-manager.jar <port> <user> <password>
 */
package com.atlassian.staging.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Keeps every item only in memory, in one map keyed "repo/path" and locked on because requests run
 * on a thread pool, so all content and properties are gone when the process ends, unlike the real
 * repository manager, which stores them persistently.
 */
public class RepositoryManager {
    /**
     * Search picks out only "key":{"$eq":"value"} pairs wherever they occur in the query and
     * requires all of them to match, so an $or is treated like an $and, and any other operators,
     * include and sort clauses of the real query language are ignored.
     */
    private static final Pattern CRITERION = Pattern.compile("\"(@?[^\"]+)\"\\s*:\\s*\\{\\s*\"\\$eq\"\\s*:\\s*\"([^\"]*)\"\\s*}");

    private static final class Item {
        final byte[] content;
        final Map<String, String> properties;

        Item(byte[] content, Map<String, String> properties) {
            this.content = content;
            this.properties = properties;
        }
    }

    /** "repo/path" to item. */
    private final Map<String, Item> items = new TreeMap<>();
    private final String authorization;

    private RepositoryManager(String user, String password) {
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        final RepositoryManager manager = new RepositoryManager(args[1], args[2]);
        final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        http.createContext("/", manager::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            final String path = exchange.getRequestURI().getRawPath();
            final String method = exchange.getRequestMethod();
            if (path.startsWith("/api/")) {
                if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"stub\"");
                    respond(exchange, 401, "unauthorized");
                } else if (path.equals("/api/search/aql") && method.equals("POST")) {
                    search(exchange, new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
                } else if (path.startsWith("/api/move/") && method.equals("POST")) {
                    move(exchange, decode(path.substring("/api/move/".length())),
                            decode(exchange.getRequestURI().getRawQuery().replaceFirst("^to=", "")));
                } else {
                    respond(exchange, 404, "no such api");
                }
            } else if (method.equals("PUT")) {
                put(exchange, path.substring(1));
            } else if (method.equals("GET") || method.equals("HEAD")) {
                final Item item;
                synchronized (items) {
                    item = items.get(decode(path.substring(1)));
                }
                if (item == null) {
                    respond(exchange, 404, "not found");
                } else if (method.equals("HEAD")) {
                    exchange.getResponseHeaders().add("Content-Length", String.valueOf(item.content.length));
                    exchange.sendResponseHeaders(200, -1);
                    exchange.close();
                } else {
                    respond(exchange, 200, item.content);
                }
            } else {
                respond(exchange, 405, "method not allowed");
            }
        } catch (Exception e) {
            respond(exchange, 500, e.toString());
        }
    }

    /** The first segment is the repository with its matrix parameters. */
    private void put(HttpExchange exchange, String rawPath) throws IOException {
        final int slash = rawPath.indexOf('/');
        final String[] repository = rawPath.substring(0, slash).split(";");
        final Map<String, String> properties = new HashMap<>();
        for (int i = 1; i < repository.length; i++) {
            final int eq = repository[i].indexOf('=');
            if (eq > 0) {
                properties.put(decode(repository[i].substring(0, eq)), decode(repository[i].substring(eq + 1)));
            }
        }
        final byte[] content = readAll(exchange.getRequestBody());
        synchronized (items) {
            items.put(decode(repository[0]) + "/" + decode(rawPath.substring(slash + 1)), new Item(content, properties));
        }
        respond(exchange, 201, "created");
    }

    private void search(HttpExchange exchange, String aql) throws IOException {
        final Map<String, String> criteria = new HashMap<>();
        final Matcher matcher = CRITERION.matcher(aql);
        while (matcher.find()) {
            criteria.put(matcher.group(1), matcher.group(2));
        }
        final List<String> results = new ArrayList<>();
        synchronized (items) {
            for (Map.Entry<String, Item> entry : items.entrySet()) {
                final String key = entry.getKey();
                final String repo = key.substring(0, key.indexOf('/'));
                boolean matches = true;
                for (Map.Entry<String, String> criterion : criteria.entrySet()) {
                    final String actual = criterion.getKey().equals("repo") ? repo
                            : entry.getValue().properties.get(criterion.getKey().substring(1));
                    matches &= criterion.getValue().equals(actual);
                }
                if (matches) {
                    final int lastSlash = key.lastIndexOf('/');
                    final String folder = lastSlash > repo.length() ? key.substring(repo.length() + 1, lastSlash) : ".";
                    results.add(String.format("{\"repo\":\"%s\",\"path\":\"%s\",\"name\":\"%s\"}",
                            repo, folder, key.substring(lastSlash + 1)));
                }
            }
        }
        // The reply lists only repo, path and name for each item and has no range object, whereas
        // the real search also returns fields such as size and dates and a range.
        respond(exchange, 200, "{\"results\":[" + String.join(",", results) + "]}");
    }

    private void move(HttpExchange exchange, String from, String to) throws IOException {
        synchronized (items) {
            if (!items.containsKey(from)) {
                respond(exchange, 404, "not found: " + from);
            } else if (items.containsKey(to)) {
                respond(exchange, 409, "already exists: " + to);
            } else {
                items.put(to, items.remove(from));
                respond(exchange, 200, "moved " + from + " to " + to);
            }
        }
    }

    private static String decode(String value) throws IOException {
        return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int status, String message) throws IOException {
        respond(exchange, status, message.getBytes(StandardCharsets.UTF_8));
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
