/*
 * Stand-in for the app-config server, which can't be had: a JDK HttpServer that answers the form
 * POST of com.talnono.Controller (bundle, sub_bundle) with {"data": ENTRY}, where ENTRY is the
 * value of the posted bundle in the JSON file it is given, and 404 for a bundle that file lacks.
 *
 *   java stubs/appconfig/AppConfigServer.java PORT FILE
 */

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class AppConfigServer {
    public static void main(String[] args) throws IOException {
        Map<String, String> entries = topLevelEntries(Files.readString(Path.of(args[1])));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                }
            }
            String entry = entries.get(form.get("bundle"));
            byte[] answer = (entry == null ? "{}" : "{\"data\": " + entry + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(entry == null ? 404 : 200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("app-config stand-in on port " + args[0] + ", bundles " + entries.keySet());
    }

    /** The keys of a JSON object and the raw text of each value. */
    static Map<String, String> topLevelEntries(String json) {
        Map<String, String> entries = new HashMap<>();
        int i = json.indexOf('{') + 1;
        while (true) {
            int keyStart = json.indexOf('"', i);
            if (keyStart < 0) {
                return entries;
            }
            int keyEnd = json.indexOf('"', keyStart + 1);
            int valueStart = json.indexOf(':', keyEnd) + 1;
            i = valueEnd(json, valueStart);
            entries.put(json.substring(keyStart + 1, keyEnd), json.substring(valueStart, i).trim());
        }
    }

    /** Where the value that starts at from ends: the ',' or '}' outside strings and brackets. */
    private static int valueEnd(String json, int from) {
        int depth = 0;
        boolean inString = false;
        for (int i = from; i < json.length(); i++) {
            char c = json.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if ((c == '}' || c == ']') && depth > 0) {
                depth--;
            } else if ((c == ',' || c == '}') && depth == 0) {
                return i;
            }
        }
        return json.length();
    }
}
