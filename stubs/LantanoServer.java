// Stand-in for the Lantano web services (a server that can't be had here), JDK only.
// Run: java stubs/LantanoServer.java PORT [OFFERS_FILE]; it listens on 127.0.0.1 and reads its
// offers, one a market, from stubs/offers.tsv unless another file is given.
//   GET  /register?reg=&app=&user=  keeps the registration and answers 1; a missing one answers 0.
//   GET  /incent?token=&mkt=        the market's offer as JSON, counted for the token.
//   POST /incent (token=)           how many offers the token has been served.
// Unknown markets and tokens never served answer {"result":"KO"}.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LantanoServer {
    private static final String KO = "{\"result\":\"KO\"}";
    private static final Map<String, String[]> offers = new HashMap<>();
    private static final Map<String, Integer> servedOffers = new ConcurrentHashMap<>();
    private static final Map<String, String> registrations = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String offersFile = args.length > 1 ? args[1] : "stubs/offers.tsv";
        for (String line : Files.readAllLines(Paths.get(offersFile), StandardCharsets.UTF_8)) {
            String[] offer = line.split("\t");
            if (!line.startsWith("#") && offer.length == 4) offers.put(offer[0], offer);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/register", LantanoServer::register);
        server.createContext("/incent", LantanoServer::incent);
        server.start();
        System.out.println("Lantano stand-in on http://127.0.0.1:" + port + " (/register, /incent), "
                + offers.size() + " markets from " + offersFile);
    }

    private static void register(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        String reg = params.get("reg"), app = params.get("app"), user = params.get("user");
        if (reg == null || app == null || user == null) {
            answer(exchange, "0");
            return;
        }
        registrations.put(reg, app + " " + user);
        System.out.println("kept registration reg=" + reg + " app=" + app + " user=" + user
                + " (" + registrations.size() + " kept)");
        answer(exchange, "1");
    }

    private static void incent(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("POST")) {
            String token = parse(read(exchange.getRequestBody())).get("token");
            Integer served = token == null ? null : servedOffers.get(token);
            answer(exchange, served == null ? KO : "{\"result\":\"OK\",\"tokens\":\"" + served + "\"}");
            return;
        }
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        String token = params.get("token");
        String[] offer = offers.get(params.get("mkt"));
        if (token == null || offer == null) {
            answer(exchange, KO);
            return;
        }
        servedOffers.merge(token, 1, Integer::sum);
        answer(exchange, "{\"result\":\"OK\",\"model\":201,\"url\":" + quote(offer[1])
                + ",\"img\":" + quote(offer[2]) + ",\"titulo\":" + quote(offer[3]) + "}");
    }

    /** Form or query parameters; empty values count as missing. */
    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && eq < pair.length() - 1) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        return new String(body.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
