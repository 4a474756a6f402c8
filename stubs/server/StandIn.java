/*
 * Stand-in for the two servers the app talks to, which can't be had here: the platform's API
 * (https on port 443 for platform.example and platform.acme.example) and a Bramelix box's set-up
 * web server (http on port 80 for setup.acme.example and setup.device.example). JDK only.
 *
 *   java stubs/server/StandIn.java KEYSTORE.p12 STOREPASS SERIAL USER PASSWORD [SSID:FREQUENCY:LEVEL ...]
 *
 * The box's serial, the one user the platform knows and the Wi-Fi networks the box sees are given
 * here. Each request is printed as one line; "ready" is printed once both servers listen.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs two JDK HTTP servers that share one object: a plain-HTTP box server on port 80 and an HTTPS
 * platform server on port 443, keyed from a PKCS12 keystore. A box request to save_ssid_pass.sh
 * with both ssid and pass adds the configured serial to connectedBoxes. Only after that does the
 * platform's isboxconnected report true for that serial. Login succeeds only for a POST whose form
 * body matches the given user and password, and returns a fresh random UUID each time. Every reply
 * is printed as one line, and a HEAD request gets headers without a body.
 */
public class StandIn {

    private final String serial;
    private final String user;
    private final String password;
    private final String[] networks;
    /** Serials of the boxes that have stored a home network, which the platform then sees. */
    private final Set<String> connectedBoxes = ConcurrentHashMap.newKeySet();

    StandIn(String serial, String user, String password, String[] networks) {
        this.serial = serial;
        this.user = user;
        this.password = password;
        this.networks = networks;
    }

    public static void main(String[] args) throws Exception {
        StandIn standIn = new StandIn(args[2], args[3], args[4], Arrays.copyOfRange(args, 5, args.length));

        HttpServer box = HttpServer.create(new InetSocketAddress(80), 0);
        box.createContext("/", standIn::box);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, args[1].toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, args[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer platform = HttpsServer.create(new InetSocketAddress(443), 0);
        platform.setHttpsConfigurator(new HttpsConfigurator(ssl));
        platform.createContext("/", standIn::platform);

        box.start();
        platform.start();
        System.out.println("ready");
    }

    /** The box's set-up web server. */
    private void box(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        switch (exchange.getRequestURI().getPath()) {
            case "/dynamic/uid.json":
                reply(exchange, 200, "{\"uid\": \"" + serial + "\"}");
                break;
            case "/dynamic/foundNetworks.json":
                StringBuilder json = new StringBuilder("{\"networks\": [");
                for (int i = 0; i < networks.length; i++) {
                    String[] network = networks[i].split(":");
                    json.append(i > 0 ? ", " : "").append("{\"ssid\": \"").append(network[0])
                            .append("\", \"frequency\": ").append(network[1])
                            .append(", \"level\": ").append(network[2]).append("}");
                }
                reply(exchange, 200, json.append("]}").toString());
                break;
            case "/cgi-bin/save_ssid_pass.sh":
                if (query.get("ssid") == null || query.get("pass") == null) {
                    reply(exchange, 400, "ssid and pass are needed");
                    break;
                }
                connectedBoxes.add(serial);
                reply(exchange, 200, "OK");
                break;
            case "/cgi-bin/rm_result_file.sh":
                reply(exchange, 200, "OK");
                break;
            default:
                reply(exchange, 404, "Not found");
        }
    }

    /** The platform's API; its paths are matched without regard to case. */
    private void platform(HttpExchange exchange) throws IOException {
        switch (exchange.getRequestURI().getPath().toLowerCase()) {
            case "/api/v1/ping":
                reply(exchange, 200, "OK");
                break;
            case "/api/v1/isboxconnected":
                String box = form(exchange.getRequestURI().getRawQuery()).get("serial");
                reply(exchange, 200, Boolean.toString(connectedBoxes.contains(box)));
                break;
            case "/api/v1/login":
                Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (exchange.getRequestMethod().equals("POST")
                        && user.equals(body.get("username")) && password.equals(body.get("password"))) {
                    reply(exchange, 200, UUID.randomUUID().toString());
                } else {
                    reply(exchange, 401, "Unauthorized");
                }
                break;
            default:
                reply(exchange, 404, "Not found");
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            String[] keyValue = pair.split("=", 2);
            fields.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status + " " + text);
        exchange.sendResponseHeaders(status, head ? -1 : bytes.length);
        if (!head) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
