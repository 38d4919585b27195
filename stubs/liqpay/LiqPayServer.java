/*
 * Stand-in for LiqPay's server (www.liqpay.ua), which can't be reached here: the two calls the app makes.
 * The checkout call checks the signature, records the order and redirects to this server's checkout page
 * for it; only that page's Pay form marks the order paid. The status call answers the order's recorded
 * status, or "error" for an unknown order or a bad signature.
 * Start: java stubs/liqpay/LiqPayServer.java <port> <public key> <private key>
 * and point the app at it with -Dliqpay.url=http://localhost:<port>/
 */
package liqpay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class LiqPayServer {

    /** order_id -> {data, signature, status} of its checkout. */
    public final Map<String, String[]> orders = new ConcurrentHashMap<>();

    private final String publicKey;
    private final String privateKey;
    private final HttpServer server;

    public LiqPayServer(int port, String publicKey, String privateKey) throws IOException {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/3/checkout", this::checkout);
        server.createContext("/api/request", this::status);
        server.createContext("/checkout/", this::page);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        LiqPayServer liqPay = new LiqPayServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("LiqPay stand-in on http://localhost:" + liqPay.port() + "/");
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void checkout(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String orderId = field(decode(form), "order_id");
        if (orderId == null) {
            reply(exchange, 400, "application/json", "{\"status\":\"error\"}");
            return;
        }
        orders.put(orderId, new String[]{form.get("data"), form.get("signature"), "processing"});
        exchange.getResponseHeaders().add("Location", "/checkout/" + URLEncoder.encode(orderId, UTF_8));
        reply(exchange, 302, "text/plain", "");
    }

    private void status(HttpExchange exchange) throws IOException {
        String orderId = field(decode(form(exchange)), "order_id");
        String[] order = orderId == null ? null : orders.get(orderId);
        reply(exchange, 200, "application/json", "{\"status\":\"" + (order == null ? "error" : order[2]) + "\"}");
    }

    /** The checkout page of an order: its Pay form, posted, marks the order paid. */
    private void page(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String[] order = orders.get(URLDecoder.decode(path.substring("/checkout/".length()), UTF_8));
        if (order == null) {
            reply(exchange, 404, "text/plain", "Unknown order");
            return;
        }
        if ("POST".equals(exchange.getRequestMethod())) {
            order[2] = "success";
        }
        reply(exchange, 200, "text/html; charset=utf-8", "success".equals(order[2]) ? "<p>Paid</p>"
                : "<form method=\"post\"><button>Pay</button></form>");
    }

    /** The decoded JSON of the form's data, or null when its signature or public key is wrong. */
    private String decode(Map<String, String> form) {
        String data = form.get("data");
        if (data == null || !sign(data).equals(form.get("signature"))) {
            return null;
        }
        String json = new String(Base64.getDecoder().decode(data), UTF_8);
        return publicKey.equals(field(json, "public_key")) ? json : null;
    }

    private String sign(String data) {
        try {
            byte[] text = (privateKey + data + privateKey).getBytes(UTF_8);
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(text));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String field(String json, String name) {
        if (json == null) {
            return null;
        }
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], UTF_8), URLDecoder.decode(keyValue[1], UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
