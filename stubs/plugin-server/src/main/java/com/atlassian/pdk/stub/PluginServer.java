/*
 * Stand-in for the server that the 022_pdk goals install plugins into (a host program of the
 * code's maker, which cannot be had). It answers the three admin actions the goals call, with the
 * credentials it was started with, on a plugins folder:
 *   /admin/uploadplugin.action    stores the multipart field file_0 in the folder
 *   /admin/uninstallplugin.action removes the jar whose atlassian-plugin.xml has the key pluginKey
 *   /admin/rescanplugins.action   lists the keys of the jars in the folder
 * Usage: java -jar plugin-server.jar <port> <user> <password> <plugins folder>
 */
package com.atlassian.pdk.stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Checks each request against the single user and password given at start, sent as the os_username
 * and os_password query parameters, and then works only on jar files in one folder: an upload
 * writes the file_0 part there, an uninstall deletes the jar whose atlassian-plugin.xml root
 * carries the given key, and a rescan only lists the keys found. Unlike the real host, which
 * installs, enables and removes plugins in its running instance, nothing here is loaded or run.
 */
public class PluginServer {
    private final String user;
    private final String password;
    private final File folder;

    private PluginServer(String user, String password, File folder) {
        this.user = user;
        this.password = password;
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        final PluginServer server = new PluginServer(args[1], args[2], new File(args[3]));
        server.folder.mkdirs();
        final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        http.createContext("/", server::handle);
        http.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            final Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            if (!user.equals(query.get("os_username")) || !password.equals(query.get("os_password"))) {
                respond(exchange, 401, "wrong credentials");
                return;
            }
            final String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/admin/uploadplugin.action")) {
                upload(exchange);
            } else if (path.endsWith("/admin/uninstallplugin.action")) {
                uninstall(exchange, query.get("pluginKey"));
            } else if (path.endsWith("/admin/rescanplugins.action")) {
                respond(exchange, 200, "plugins: " + String.join(",", installed().keySet()));
            } else {
                respond(exchange, 404, "no such action");
            }
        } catch (Exception e) {
            respond(exchange, 500, e.toString());
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        final byte[] boundary = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""))
                .getBytes(StandardCharsets.ISO_8859_1);
        final byte[] body = readAll(exchange.getRequestBody());
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            final int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            final int next = indexOf(body, boundary, headersEnd);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            final String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"file_0\"") && headers.contains("filename=\"")) {
                final int nameStart = headers.indexOf("filename=\"") + 10;
                final String name = new File(headers.substring(nameStart, headers.indexOf('"', nameStart))).getName();
                final File target = new File(folder, name);
                try (OutputStream out = Files.newOutputStream(target.toPath())) {
                    out.write(body, headersEnd + 4, next - 2 - (headersEnd + 4));
                }
                respond(exchange, 200, "uploaded " + name);
                return;
            }
            start = next;
        }
        respond(exchange, 400, "no file_0");
    }

    private void uninstall(HttpExchange exchange, String key) throws Exception {
        final File jar = installed().get(key);
        if (jar == null) {
            respond(exchange, 200, "not installed: " + key);
        } else {
            Files.delete(jar.toPath());
            respond(exchange, 200, "uninstalled " + key + " (" + jar.getName() + ")");
        }
    }

    /** Plugin key to jar, for the jars of the folder with a readable atlassian-plugin.xml. */
    private Map<String, File> installed() {
        final Map<String, File> plugins = new TreeMap<>();
        final File[] jars = folder.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            try (ZipFile zip = new ZipFile(jar)) {
                final ZipEntry descriptor = zip.getEntry("atlassian-plugin.xml");
                if (descriptor != null) {
                    try (InputStream in = zip.getInputStream(descriptor)) {
                        plugins.put(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                                .getDocumentElement().getAttribute("key"), jar);
                    }
                }
            } catch (Exception e) {
                // not a plugin
            }
        }
        return plugins;
    }

    private static Map<String, String> parseQuery(String query) throws IOException {
        final Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                final int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return values;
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

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void respond(HttpExchange exchange, int status, String message) throws IOException {
        final byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
