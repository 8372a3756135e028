/*
 * Stand-in for the app's backend server, which can't be had here. It runs in-process on 127.0.0.1 and is
 * reached through the JVM's https proxy setting that start() sets, so the app's URLs stay as written: each
 * request arrives as CONNECT at a small tunnel that hands it on to an HttpsServer with a self-signed key, made
 * by the JDK's keytool for the app's hosts, which start() also makes the JVM's trust store. Accounts and
 * orders are kept in memory, filled
 * through the Java calls below, and every answer is computed from the request and that state.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer implements HttpHandler {

    static final String HOSTS = "dns:www.runner-api.example,dns:www.server.example,dns:api.runner.example,dns:www.host.example";
    static final String STORE_PASSWORD = "backend";
    static final int PAGE_SIZE = 10;
    private static BackendServer instance;

    private final File keystore = File.createTempFile("backend", ".p12");
    private final HttpsServer https;
    private final ServerSocket tunnel;
    private final Map<String, Map<String, String>> accounts = new LinkedHashMap<>();
    private final NavigableMap<Integer, Map<String, Object>> orders = new TreeMap<>();
    private final List<Map<String, Object>> applications = new ArrayList<>();
    private final Random random = new Random();

    /** Starts the server once in this JVM, empties its state and points the JVM's https proxy and trust at it. */
    public static synchronized BackendServer start() throws Exception {
        if (instance == null) {
            instance = new BackendServer();
        }
        synchronized (instance) {
            instance.accounts.clear();
            instance.orders.clear();
            instance.applications.clear();
        }
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(instance.tunnel.getLocalPort()));
        System.setProperty("javax.net.ssl.trustStore", instance.keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return instance;
    }

    private BackendServer() throws Exception {
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", this);
        https.start();
        tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        openTunnel(tunnel.accept());
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "backend-tunnel");
        accept.setDaemon(true);
        accept.start();
    }

    private SSLContext sslContext() throws Exception {
        keystore.delete();
        keystore.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keyalg", "RSA", "-alias", "backend", "-dname", "CN=backend", "-ext", "SAN=" + HOSTS,
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keystore.getPath(),
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD).redirectErrorStream(true).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** Answers one CONNECT with 200 and pipes the connection to the https server. */
    private void openTunnel(final Socket client) throws IOException {
        InputStream in = client.getInputStream();
        String end = "\r\n\r\n";
        for (int matched = 0; matched < end.length(); ) {
            int b = in.read();
            if (b < 0) {
                client.close();
                return;
            }
            matched = b == end.charAt(matched) ? matched + 1 : b == '\r' ? 1 : 0;
        }
        client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        Socket server = new Socket("127.0.0.1", https.getAddress().getPort());
        pipe(client, server);
        pipe(server, client);
    }

    private static void pipe(final Socket from, final Socket to) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[8192];
                try {
                    InputStream in = from.getInputStream();
                    OutputStream out = to.getOutputStream();
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                } catch (IOException ignored) {
                    // either side closed
                }
                try {
                    from.close();
                    to.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        }, "backend-pipe");
        thread.setDaemon(true);
        thread.start();
    }

    // ---- state, filled by the tests and the start command ----

    public synchronized void addAccount(String mobile, String token, String key, String name) {
        Map<String, String> account = new LinkedHashMap<>();
        account.put("id", String.valueOf(accounts.size() + 1));
        account.put("mobile", mobile);
        account.put("token", token);
        account.put("key", key);
        account.put("pwd", "");
        account.put("name", name);
        account.put("count", "0");
        account.put("lat", "");
        account.put("lng", "");
        account.put("location", "");
        accounts.put(token, account);
    }

    /** Where a rider is now, as the rider's app would report it. */
    public synchronized void locate(String token, String lat, String lng, String location) {
        accounts.get(token).put("lat", lat);
        accounts.get(token).put("lng", lng);
        accounts.get(token).put("location", location);
    }

    public synchronized String password(String mobile) {
        return byMobile(mobile).get("pwd");
    }

    public static Map<String, String> place(String address, String lat, String lng) {
        Map<String, String> place = new LinkedHashMap<>();
        place.put("address", address);
        place.put("lat", lat);
        place.put("lng", lng);
        return place;
    }

    /** A new open order; the returned map is the order's live state. */
    public synchronized Map<String, Object> addOrder(int type, String amount, Map<String, String> pickup,
                                                     Map<String, String> shipping) {
        int id = orders.isEmpty() ? 1 : orders.lastKey() + 1;
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("order_id", id);
        order.put("order_type", String.valueOf(type));
        order.put("order_status", "1");
        order.put("task_status", "0");
        order.put("is_evaluate", "0");
        order.put("order_no", String.format("RM%08d", id));
        order.put("content", "");
        order.put("remark", "");
        order.put("service_amount", amount);
        order.put("service_time", now());
        order.put("pickup_type", "0");
        order.put("pay_status", "1");
        order.put("finish_code", String.format("%04d", random.nextInt(10000)));
        order.put("created_at", now());
        order.put("rob_at", "");
        order.put("pick_at", "");
        order.put("finish_at", "");
        order.put("pickup_address", pickup);
        order.put("shipping_address", shipping);
        for (String field : new String[]{"server_id", "server_alias", "server_img", "server_mobile", "server_ease",
                "server_gender", "server_lat", "server_lng", "is_supplier", "location"}) {
            order.put(field, "");
        }
        order.put("server_score", "0");
        order.put("server_count", "0");
        orders.put(id, order);
        return order;
    }

    /** The rider with this token takes the order, as api/robOrder does. */
    public synchronized void take(Map<String, Object> order, String token) {
        rob(order, accounts.get(token));
    }

    public synchronized List<Map<String, Object>> applications() {
        return new ArrayList<>(applications);
    }

    // ---- the API ----

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        Map<String, Object> params = type != null && type.startsWith("multipart/form-data")
                ? multipart(body, type.substring(type.indexOf("boundary=") + 9)) : form(body);
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> answer;
        synchronized (this) {
            answer = answer(path, params);
        }
        if (answer == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] json = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // no keep-alive: a pooled connection would outlive a test's change of the proxy settings
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(200, json.length);
        exchange.getResponseBody().write(json);
        exchange.close();
    }

    private Map<String, Object> answer(String path, Map<String, Object> params) {
        Map<String, Object> order = orders.get(toInt(params.get("order_id")));
        Map<String, String> account = accounts.get(params.get("token"));
        switch (path) {
            case "/server.php/api/robList":
                return ok("获取成功", robList(toInt(params.get("type")), toInt(params.get("from_id"))));
            case "/server.php/api/robOrder":
                if (account == null) {
                    return fail("请先登录");
                }
                if (order == null || !"1".equals(order.get("order_status"))) {
                    return fail("该订单已被抢");
                }
                rob(order, account);
                return ok("抢单成功", null);
            case "/server.php/api/orderDetail":
                if (order == null) {
                    return fail("订单不存在");
                }
                return ok("获取成功", detail(order, (String) params.get("lat"), (String) params.get("lng")));
            case "/server.php/api/cancelOrder":
                if (order == null || "4".equals(order.get("order_status"))) {
                    return fail("订单已取消");
                }
                order.put("order_status", "4");
                return ok("取消成功", null);
            case "/server.php/api/password":
                Map<String, String> owner = byMobile((String) params.get("mobile"));
                if (owner == null || !owner.get("key").equals(params.get("key"))) {
                    return fail("验证信息有误，请重新获取验证码");
                }
                owner.put("pwd", (String) params.get("pwd"));
                return ok("修改成功", null);
            case "/server.php/knight/supplier/verify":
            case "/server.php/knight/verify":
                if (account == null) {
                    return fail("请先登录");
                }
                params.put("mobile", account.get("mobile"));
                params.put("path", path);
                applications.add(params);
                return ok("提交成功，请等待审核", null);
            default:
                return null;
        }
    }

    private List<Map<String, Object>> robList(int type, int fromId) {
        List<Map<String, Object>> page = new ArrayList<>();
        NavigableMap<Integer, Map<String, Object>> below = fromId > 0 ? orders.headMap(fromId, false) : orders;
        for (Map<String, Object> order : below.descendingMap().values()) {
            if (page.size() == PAGE_SIZE) {
                break;
            }
            if ("1".equals(order.get("order_status")) && (type == 0 || String.valueOf(type).equals(order.get("order_type")))) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("order_id", order.get("order_id"));
                row.put("order_type", toInt(order.get("order_type")));
                row.put("pickup_address", address(order, "pickup_address"));
                row.put("shipping_address", address(order, "shipping_address"));
                row.put("service_amount", order.get("service_amount"));
                page.add(row);
            }
        }
        return page;
    }

    private void rob(Map<String, Object> order, Map<String, String> rider) {
        rider.put("count", String.valueOf(toInt(rider.get("count")) + 1));
        order.put("order_status", "2");
        order.put("task_status", "1");
        order.put("rob_at", now());
        order.put("server_id", rider.get("id"));
        order.put("server_alias", rider.get("name"));
        order.put("server_mobile", rider.get("mobile"));
        order.put("server_ease", rider.get("mobile"));
        order.put("server_gender", "1");
        order.put("is_supplier", "0");
        order.put("server_score", "5.0");
        order.put("server_count", rider.get("count"));
        order.put("server_lat", rider.get("lat"));
        order.put("server_lng", rider.get("lng"));
        order.put("location", rider.get("location"));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> detail(Map<String, Object> order, String lat, String lng) {
        Map<String, String> pickup = (Map<String, String>) order.get("pickup_address");
        Map<String, String> shipping = (Map<String, String>) order.get("shipping_address");
        Map<String, Object> data = new LinkedHashMap<>(order);
        data.put("pick_distance", meters(lat, lng, pickup.get("lat"), pickup.get("lng")));
        data.put("pick_ship_distance", meters(pickup.get("lat"), pickup.get("lng"), shipping.get("lat"), shipping.get("lng")));
        return data;
    }

    /** Great-circle distance in whole metres, "0" where a point is unknown. */
    private static String meters(String lat1, String lng1, String lat2, String lng2) {
        if (isEmpty(lat1) || isEmpty(lng1) || isEmpty(lat2) || isEmpty(lng2)) {
            return "0";
        }
        double p1 = Math.toRadians(Double.parseDouble(lat1));
        double p2 = Math.toRadians(Double.parseDouble(lat2));
        double dLng = Math.toRadians(Double.parseDouble(lng2) - Double.parseDouble(lng1));
        double a = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dLng / 2), 2);
        return String.valueOf(Math.round(2 * 6371000 * Math.asin(Math.sqrt(a))));
    }

    // ---- helpers ----

    private Map<String, String> byMobile(String mobile) {
        for (Map<String, String> account : accounts.values()) {
            if (account.get("mobile").equals(mobile)) {
                return account;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static String address(Map<String, Object> order, String key) {
        return ((Map<String, String>) order.get(key)).get("address");
    }

    private static Map<String, Object> ok(String msg, Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", 1);
        answer.put("msg", msg);
        answer.put("data", data);
        return answer;
    }

    private static Map<String, Object> fail(String msg) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", 0);
        answer.put("msg", msg);
        return answer;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static int toInt(Object value) {
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, Object> form(byte[] body) throws IOException {
        Map<String, Object> params = new LinkedHashMap<>();
        for (String pair : new String(body, StandardCharsets.US_ASCII).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /** Text parts become strings, file parts their bytes. */
    private static Map<String, Object> multipart(byte[] body, String boundary) {
        Map<String, Object> params = new LinkedHashMap<>();
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : raw.split("--" + boundary.replace("\"", ""))) {
            int split = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (split < 0 || nameAt < 0 || nameAt > split) {
                continue;
            }
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            boolean file = part.substring(0, split).contains("filename=\"");
            params.put(name, file ? content : new String(content, StandardCharsets.UTF_8));
        }
        return params;
    }
}
