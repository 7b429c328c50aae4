/*
 * Stand-in for the WiFi LED display, which is a device and is not rebuilt here: a small HTTP
 * server on 127.0.0.1 that serves the calls the app makes, keeps what it is sent and answers from
 * it. Start it from the project root with: java stubs/display/LedDisplay.java <port> <disptype>
 * (DispNeo is a colour display), then point GlobalVars.ipadd at 127.0.0.1:<port>.
 */
package display;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LedDisplay {
    /** The settings form: the station fields that the app skips, then apssid, appassword, disptype. */
    public final Map<String, String> values = Collections.synchronizedMap(new LinkedHashMap<>());
    /** The message of each page, as the code list the app sends. */
    public final Map<Integer, String> pages = new ConcurrentHashMap<>();
    public volatile String speed = "20";
    private HttpServer server;

    public LedDisplay(String dispType) {
        for (String field : new String[]{"stassid", "stapassword", "staenable", "stadhcp", "staip", "stanetmask",
                "stagateway", "stadns", "hostname", "apip", "apnetmask", "apgateway", "apchannel", "aphidden"})
            values.put(field, "");
        values.put("apssid", "LED-Display");
        values.put("appassword", "12345678");
        values.put("disptype", dispType);
    }

    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/admin/values", exchange -> {
            StringBuilder form = new StringBuilder();
            synchronized (values) {
                values.forEach((name, value) -> form.append("|input").append(name).append('|').append(value).append('\n'));
            }
            answer(exchange, 200, form.toString());
        });
        server.createContext("/config", exchange -> {
            form(exchange).forEach((name, value) -> values.computeIfPresent(name, (n, old) -> value));
            answer(exchange, 200, "Saved");
        });
        server.createContext("/display/SetDisplayData", exchange -> {
            Map<String, String> form = form(exchange);
            if (form.containsKey("speed")) speed = form.get("speed");
            if (form.containsKey("message")) {
                Integer page = page(form.get("page_num"));
                if (page == null) { answer(exchange, 400, "Bad page"); return; }
                pages.put(page, form.get("message"));
            }
            answer(exchange, 200, "Saved");
        });
        server.createContext("/display/GetDisplayData", exchange -> {
            Integer page = page(parse(exchange.getRequestURI().getRawQuery()).getOrDefault("page_num", "0"));
            if (page == null) answer(exchange, 400, "Bad page");
            else answer(exchange, 200, speed + "," + pages.getOrDefault(page, ""));
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static Integer page(String pageNum) {
        try {
            int page = Integer.parseInt(pageNum);
            return page >= 0 && page <= 9 ? page : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        return parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded != null)
            for (String pair : encoded.split("&")) {
                String[] nameValue = pair.split("=", 2);
                if (nameValue.length == 2)
                    fields.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        return fields;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = new LedDisplay(args.length > 1 ? args[1] : "DispNeo").start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("LED display stand-in on 127.0.0.1:" + port);
    }
}
