/*
 * Stand-in for fisheyeboot.jar of the FishEye distribution of the code's maker, which cannot be
 * had: "run" starts an HTTP server on the port of <http bind=":port"/> in the config.xml beside
 * the jar, and answers every request with that config.xml and the libraries in lib/.
 */
package com.atlassian.testharness.fisheye;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

/**
 * Reads only the port of the first <http bind=":port"> in the config.xml beside the jar, then
 * answers every path with that file's text plus one sorted "lib <name>" line per lib/ entry,
 * unlike the real server, which serves its web application.
 */
public class FisheyeBoot {
    public static void main(String[] args) throws Exception {
        if (args.length == 0 || !"run".equals(args[0])) {
            System.err.println("usage: java -jar fisheyeboot.jar run [--debug]");
            System.exit(2);
        }
        final File home = new File(FisheyeBoot.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        final File config = new File(home, "config.xml");
        final Matcher bind = Pattern.compile("<http\\s+bind=\":(\\d+)\"").matcher(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
        if (!bind.find()) {
            throw new IllegalStateException("No <http bind=\":port\"/> in " + config);
        }
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(bind.group(1))), 0);
        server.createContext("/", exchange -> {
            final String[] libs = new File(home, "lib").list();
            final StringBuilder body = new StringBuilder(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8));
            if (libs != null) {
                Arrays.sort(libs);
                for (String lib : libs) {
                    body.append("\nlib ").append(lib);
                }
            }
            final byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        if (Arrays.asList(args).contains("--debug")) {
            System.out.println("FishEye stand-in serving " + config + " on port " + bind.group(1));
        }
    }
}
